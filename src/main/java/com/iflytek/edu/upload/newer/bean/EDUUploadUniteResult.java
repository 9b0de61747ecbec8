/*
 * Result of a blocking upload that pairs the input with either a result or an error. A caller
 * checks which of the two is set, where an asynchronous upload would use listener callbacks
 * instead.
 */
package com.iflytek.edu.upload.newer.bean;

import com.iflytek.edu.upload.http.exception.EDUUploadException;

/**
 * 同步上传的结果：成功时 uploadResult 非空，失败时 uploadException 非空
 */
public class EDUUploadUniteResult {
    /**
     * Kept so a caller handling several files can tell which one this result belongs to.
     */
    private EDUUploadInput uploadInput;
    private EDUUploadResult uploadResult;
    private EDUUploadException uploadException;

    public EDUUploadInput getUploadInput() {
        return uploadInput;
    }

    public void setUploadInput(EDUUploadInput uploadInput) {
        this.uploadInput = uploadInput;
    }

    public EDUUploadResult getUploadResult() {
        return uploadResult;
    }

    public void setUploadResult(EDUUploadResult uploadResult) {
        this.uploadResult = uploadResult;
    }

    public EDUUploadException getUploadException() {
        return uploadException;
    }

    public void setUploadException(EDUUploadException uploadException) {
        this.uploadException = uploadException;
    }
}
