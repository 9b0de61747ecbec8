/*
 * Uploads a local log file through the shared FileUploadManager under the "EDULOGAPM" tag and
 * answers through the printer's callback. On success the callback gets the remote address, and on
 * failure or an empty path it gets the original path.
 */
package com.iflytek.edu.statistics.log.logprinter;

import android.text.TextUtils;

import com.iflytek.edu.apm.base.IEDUOut;
import com.iflytek.edu.apm.base.fileupload.FileUploadManager;
import com.iflytek.edu.apm.base.fileupload.base.FileUploadResult;
import com.iflytek.edu.apm.base.utils.EDULog;
import com.iflytek.edu.apm.center.collect.logprinter.IEDULogPrinter;

import java.io.File;

/**
 * 日志文件上传：通过文件上传组件上传，回调文件地址
 */
public class DefLogFileReporter implements IEDULogPrinter.ILogFileReporter {

    private static final String TAG = "DefLogFileReporter";

    @Override
    public void uploadFile(String filePath, String fileName, IEDULogPrinter.ILogFileReportCallback callback) {
        // An empty or null path fails at once and no upload starts. The callback is called without
        // a null check, so it must be non-null.
        if (TextUtils.isEmpty(filePath)) {
            callback.onError(filePath);
            return;
        }
        FileUploadManager.getInstance().uploadFile("EDULOGAPM", new File(filePath), new IEDUOut<FileUploadResult>() {
            @Override
            public void onSuccess(FileUploadResult result) {
                // A null result still counts as success, and the callback then gets a null URL.
                callback.onSuccess(filePath, result != null ? result.getFileStoreUrl() : null);
            }

            @Override
            public void onError(int code, String msg) {
                // The file name appears only in this log line; the callback identifies the file by
                // its path.
                EDULog.e(TAG, "uploadFile | " + fileName + " " + code + " " + msg);
                callback.onError(filePath);
            }
        });
    }
}
