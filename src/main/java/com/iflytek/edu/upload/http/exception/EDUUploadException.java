/*
 * Error value with a code and a message, passed to upload callbacks.
 */
package com.iflytek.edu.upload.http.exception;

/**
 * 上传失败信息：错误码 + 描述。
 * 只作为回调参数传递（也会被 Gson 序列化输出），不会被抛出。
 */
public class EDUUploadException {
    private int code;
    private String msg;

    /**
     * The no-argument form gives code -1 with a generic failure message.
     */
    public EDUUploadException() {
        this(-1, "上传失败");
    }

    public EDUUploadException(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
