/*
 * Per-slice callback. Success carries the slice result; failure carries the exception plus the
 * part number, so the caller knows which slice failed.
 */
package com.iflytek.edu.upload.newer.task.uploader.iFly.callback;

import com.iflytek.edu.upload.http.exception.EDUUploadException;
import com.iflytek.edu.upload.newer.task.uploader.iFly.bean.EDUiFlySliceResult;

/**
 * 单个分片上传回调
 */
public interface EDUiFlyPartUploadCallBack {
    void onSuccess(EDUiFlySliceResult result);

    void onFailed(EDUUploadException e, int partNumber);
}
