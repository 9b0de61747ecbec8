/*
 * Progress-only callback for a blocking upload, as passed to EDUUploadChannel.syncUpload.
 */
package com.iflytek.edu.upload.newer.IIterfaces;

import com.iflytek.edu.upload.newer.bean.EDUUploadInput;

/**
 * 同步上传的进度回调，progress 为 0-100
 */
public interface IEDUUploadProgressListener {
    void onProgress(EDUUploadInput input, int progress);
}
