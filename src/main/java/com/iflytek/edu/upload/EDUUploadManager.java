/*
 * Uploads a batch of local files one after another. startUpload checks the input, then uploadNext
 * passes each request bean to EDUUploadMaster and starts the next file from that upload's success
 * callback. Remote addresses gather in one list shared along the chain, which goes to onSuccess
 * once the index passes the end. The first failure goes to onFail and ends the chain, so the later
 * files are not sent.
 */
package com.iflytek.edu.upload;

import android.content.Context;

import com.iflytek.edu.upload.bean.EDUOutUploadConfigParam;
import com.iflytek.edu.upload.http.callback.IEDUOutUploadResultCallback;
import com.iflytek.edu.upload.http.exception.EDUUploadException;
import com.iflytek.edu.upload.http.request.EDUUploadConfigRequest;
import com.iflytek.edu.upload.newer.IIterfaces.IEDUUploadListener;
import com.iflytek.edu.upload.newer.bean.EDUUploadInput;
import com.iflytek.edu.upload.newer.bean.EDUUploadResult;
import com.iflytek.edu.upload.newer.bus.EDUUploadMaster;

import java.util.ArrayList;
import java.util.List;

/**
 * 按 EDUOutUploadConfigParam 批量上传（每个请求 bean 的 path 为本地文件），
 * 逐个经 EDUUploadMaster 上传，全部成功后按请求顺序回调远程地址，任一失败即回调失败
 */
public class EDUUploadManager {

    private static final EDUUploadManager sInstance = new EDUUploadManager();

    private EDUUploadManager() {
    }

    public static EDUUploadManager getInstance() {
        return sInstance;
    }

    public void startUpload(Context context, EDUOutUploadConfigParam config, IEDUOutUploadResultCallback callback) {
        // Without a callback there is nowhere to report, so nothing is uploaded.
        if (callback == null) {
            return;
        }
        // A null context, config or request holder, or an empty request list, fails with code
        // 10002 before onStart is called.
        if (context == null || config == null || config.getRequests() == null
                || config.getRequests().getStsTokenQueryList() == null
                || config.getRequests().getStsTokenQueryList().isEmpty()) {
            callback.onFail(new EDUUploadException(10002, "not valid input"));
            return;
        }
        callback.onStart();
        uploadNext(context, config, config.getRequests().getStsTokenQueryList(), 0, new ArrayList<>(), callback);
    }

    /**
     * Each step starts from the previous file's success callback instead of a loop. Files
     * therefore upload strictly in order, and index i+1 starts only after index i has succeeded.
     */
    private void uploadNext(Context context, EDUOutUploadConfigParam config,
                            List<EDUUploadConfigRequest.EDUUploadConfigRequestBean> requests, int index,
                            List<String> paths, IEDUOutUploadResultCallback callback) {
        // Base case: with three files, index 3 is reached and all three addresses are reported.
        if (index >= requests.size()) {
            callback.onSuccess(paths);
            return;
        }
        EDUUploadConfigRequest.EDUUploadConfigRequestBean request = requests.get(index);
        EDUUploadInput input = new EDUUploadInput();
        input.setToken(config.getToken());
        input.setRequest(request);
        input.setLocalPath(request.getPath());
        // H5 页面的回调要在 UI 线程调用 WebView
        input.setCallBackInUIThread(true);
        EDUUploadMaster.getInstance().startUpload(context, input, new IEDUUploadListener() {
            @Override
            public void onProgress(EDUUploadInput input, int progress) {
                // Progress reports a file number that starts at 1, while onItemSuccess below uses
                // the index that starts at 0.
                callback.onProgress(index + 1, progress);
            }

            @Override
            public void onSuccess(EDUUploadInput input, EDUUploadResult result) {
                // Adding the address before the next step keeps paths in the same order as
                // requests.
                paths.add(result.getRemotePath());
                callback.onItemSuccess(index, request.getPath(), result.getRemotePath());
                uploadNext(context, config, requests, index + 1, paths, callback);
            }

            @Override
            public void onFail(EDUUploadInput input, EDUUploadException e) {
                // uploadNext is not called again, so the remaining files are skipped and onSuccess
                // never fires.
                callback.onFail(e);
            }
        });
    }
}
