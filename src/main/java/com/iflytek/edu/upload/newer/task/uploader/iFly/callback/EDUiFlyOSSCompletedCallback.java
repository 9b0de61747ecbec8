/*
 * Generic callback reporting that a whole slice upload, including the merge step, succeeded with a
 * result or failed with an EDUUploadException. Both methods receive the original request back.
 */
package com.iflytek.edu.upload.newer.task.uploader.iFly.callback;

import com.iflytek.edu.upload.http.exception.EDUUploadException;

/**
 * 分片上传（含合并）完成回调
 */
public interface EDUiFlyOSSCompletedCallback<Request, Result> {
    void onSuccess(Request request, Result result);

    void onFailure(Request request, EDUUploadException exception);
}
