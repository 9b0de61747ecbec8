/*
 * Input to EDUUploadManager.startUpload. It holds the user token, which is copied into every
 * EDUUploadInput, and the request holder whose sts token query list names the files to upload.
 */
package com.iflytek.edu.upload.bean;

import com.iflytek.edu.upload.http.request.EDUUploadConfigRequest;

/**
 * 外部传入的上传配置：用户 token 和要上传的文件请求
 */
public class EDUOutUploadConfigParam {
    private String token;
    private EDUUploadConfigRequest requests;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public EDUUploadConfigRequest getRequests() {
        return requests;
    }

    public void setRequests(EDUUploadConfigRequest requests) {
        this.requests = requests;
    }
}
