/*
 * Base for the upload tasks. Each subclass implements syncUpload for one storage channel, and
 * upload runs it on the current thread. Progress, success and failure are routed through the
 * EDUUploadMaster singleton rather than through any listener passed in. attachUploadInfo must be
 * called first so that inputBean is set, because the helpers that build results, pick the file or
 * read byte ranges all read that shared field.
 */
package com.iflytek.edu.upload.newer.task.uploader;

import android.text.TextUtils;

import com.iflytek.edu.upload.bean.EDUInUploadClientParam;
import com.iflytek.edu.upload.http.exception.EDUUploadException;
import com.iflytek.edu.upload.newer.IIterfaces.IEDUUploadListener;
import com.iflytek.edu.upload.newer.IIterfaces.IEDUUploadProgressListener;
import com.iflytek.edu.upload.newer.IIterfaces.IEDUUploadTask;
import com.iflytek.edu.upload.newer.bean.EDUUploadInput;
import com.iflytek.edu.upload.newer.bean.EDUUploadResult;
import com.iflytek.edu.upload.newer.bean.EDUUploadUniteResult;
import com.iflytek.edu.upload.newer.bus.EDUUploadMaster;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 上传任务基类
 * - 异步上传在上传线程中执行同步上传，再把结果交给 EDUUploadMaster
 * - 回调统一经 EDUUploadMaster 分发（维护任务集合），不直接调用外部 listener
 */
public abstract class AbsEDUUploadTask implements IEDUUploadTask {
    /**
     * Credentials and endpoint data from the config request; each channel reads different fields
     * from it.
     */
    protected EDUInUploadClientParam tokenBean;
    protected EDUUploadInput inputBean;

    public AbsEDUUploadTask(EDUInUploadClientParam tokenBean) {
        this.tokenBean = tokenBean;
    }

    @Override
    public void attachUploadInfo(EDUUploadInput input, IEDUUploadListener listener) {
        // listener 由分发器持有，结果经 EDUUploadMaster 回到分发器
        this.inputBean = input;
    }

    @Override
    public void upload() {
        // The progress lambda ignores its input argument and always reports the attached
        // inputBean.
        EDUUploadUniteResult result = syncUpload(inputBean, (EDUUploadInput uploadInput, int progress) -> {
            onProgress(inputBean, progress);
        });
        // A result that carries no exception counts as success.
        if (result.getUploadException() == null) {
            onSuccess(inputBean, result.getUploadResult());
        } else {
            onFail(inputBean, result.getUploadException());
        }
    }

    /**
     * Does nothing here; each uploader in this package overrides it with its own cancel flag.
     */
    @Override
    public void cancel() {
    }

    public abstract EDUUploadUniteResult syncUpload(EDUUploadInput inputBean, IEDUUploadProgressListener listener);

    public void onProgress(EDUUploadInput input, int progress) {
        EDUUploadMaster.getInstance().onProgress(input, progress);
    }

    public void onSuccess(EDUUploadInput input, EDUUploadResult result) {
        EDUUploadMaster.getInstance().onSuccess(input, result);
    }

    public void onFail(EDUUploadInput input, EDUUploadException e) {
        EDUUploadMaster.getInstance().onFail(input, e);
    }

    /**
     * 上传完成后检查远程地址，没有地址按失败处理
     */
    protected EDUUploadUniteResult syncSafetyChecker(EDUUploadResult result, String channel) {
        EDUUploadUniteResult uniteResult = new EDUUploadUniteResult();
        uniteResult.setUploadInput(inputBean);
        // A null result and a blank remotePath both become error 10009, tagged with the channel,
        // e.g. "[aliyun]".
        if (result == null || TextUtils.isEmpty(result.getRemotePath())) {
            uniteResult.setUploadException(new EDUUploadException(10009, "上传失败:返回地址为空[" + channel + "]"));
        } else {
            uniteResult.setUploadResult(result);
        }
        return uniteResult;
    }

    /**
     * 本地路径优先，其次 File；都没有时返回 null（上传字节数组）
     */
    protected File uploadFile() {
        if (!TextUtils.isEmpty(inputBean.getLocalPath())) {
            return new File(inputBean.getLocalPath());
        }
        return inputBean.getUploadFile();
    }

    /**
     * Reads exactly length bytes starting at start. readFully throws EOFException if the file is
     * shorter, and callers report that as a read failure.
     */
    protected static byte[] readPart(File file, long start, int length) throws IOException {
        byte[] data = new byte[length];
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.seek(start);
            raf.readFully(data);
        }
        return data;
    }

    protected EDUUploadUniteResult failResult(int code, String msg) {
        EDUUploadUniteResult uniteResult = new EDUUploadUniteResult();
        uniteResult.setUploadInput(inputBean);
        uniteResult.setUploadException(new EDUUploadException(code, msg));
        return uniteResult;
    }
}
