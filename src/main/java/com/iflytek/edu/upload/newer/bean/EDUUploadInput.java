/*
 * Describes one file to upload. It holds the source as a path, a File or raw bytes, the
 * configuration request bean, the user token, and whether callbacks should arrive on the UI
 * thread.
 */
package com.iflytek.edu.upload.newer.bean;

import com.iflytek.edu.upload.http.request.EDUUploadConfigRequest;

import java.io.File;

/**
 * 一个要上传的文件：本地路径、File 或字节数组三选一（按此顺序优先），
 * 加上配置请求信息和用户 token
 */
public class EDUUploadInput {
    private String localPath;
    private File uploadFile;
    private byte[] uploadFileBytes;
    private EDUUploadConfigRequest.EDUUploadConfigRequestBean request;
    private String token;
    /**
     * Defaults to false; EDUUploadManager sets it to true for every file it uploads.
     */
    private boolean callBackInUIThread;

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public File getUploadFile() {
        return uploadFile;
    }

    public void setUploadFile(File uploadFile) {
        this.uploadFile = uploadFile;
    }

    public byte[] getUploadFileBytes() {
        return uploadFileBytes;
    }

    public void setUploadFileBytes(byte[] uploadFileBytes) {
        this.uploadFileBytes = uploadFileBytes;
    }

    public EDUUploadConfigRequest.EDUUploadConfigRequestBean getRequest() {
        return request;
    }

    public void setRequest(EDUUploadConfigRequest.EDUUploadConfigRequestBean request) {
        this.request = request;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Returns an empty string when no request bean is set, so callers do not need a null check for
     * a missing bean. Otherwise it returns whatever the bean holds.
     */
    public String getObjectKey() {
        return request == null ? "" : request.getObjectKey();
    }

    public boolean isCallBackInUIThread() {
        return callBackInUIThread;
    }

    public void setCallBackInUIThread(boolean callBackInUIThread) {
        this.callBackInUIThread = callBackInUIThread;
    }
}
