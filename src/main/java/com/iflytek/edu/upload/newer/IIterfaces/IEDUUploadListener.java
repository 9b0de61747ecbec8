/*
 * Asynchronous outcome of one upload: progress updates, then either success with the result or
 * failure with the error. EDUUploadManager starts the next batch step from onSuccess.
 */
package com.iflytek.edu.upload.newer.IIterfaces;

import com.iflytek.edu.upload.http.exception.EDUUploadException;
import com.iflytek.edu.upload.newer.bean.EDUUploadInput;
import com.iflytek.edu.upload.newer.bean.EDUUploadResult;

/**
 * 异步上传回调
 */
public interface IEDUUploadListener {
    void onProgress(EDUUploadInput input, int progress);

    void onSuccess(EDUUploadInput input, EDUUploadResult result);

    void onFail(EDUUploadInput input, EDUUploadException e);
}
