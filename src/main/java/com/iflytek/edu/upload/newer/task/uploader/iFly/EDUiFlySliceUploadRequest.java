/*
 * Pairs an upload input with a callback that receives the bytes sent so far and the total size.
 */
package com.iflytek.edu.upload.newer.task.uploader.iFly;

import com.iflytek.edu.upload.newer.bean.EDUUploadInput;

/**
 * 资源中心分片上传请求：要上传的文件和进度回调
 */
public class EDUiFlySliceUploadRequest {

    public interface ProgressCallback {
        void onProgress(EDUUploadInput input, long currentSize, long totalSize);
    }

    private final EDUUploadInput uploadInput;
    /**
     * Package-private so classes in this package can invoke it directly; nothing here rejects
     * null.
     */
    final ProgressCallback progressCallback;

    public EDUiFlySliceUploadRequest(EDUUploadInput uploadInput, ProgressCallback progressCallback) {
        this.uploadInput = uploadInput;
        this.progressCallback = progressCallback;
    }

    public EDUUploadInput getUploadInput() {
        return uploadInput;
    }
}
