/*
 * Immutable holder for the resource-center credentials and endpoint. EDUiFlyTekSliceUploadTask
 * copies these values from the config before building the slice client.
 */
package com.iflytek.edu.upload.newer.task.uploader.iFly.bean;

/**
 * 资源中心上传凭证，合并分片请求使用
 */
public class EDUiFlyOSSCredentialProvider {
    private final String contextId;
    private final String appKey;
    private final String token;
    private final String expires;
    private final String endpoint;

    /**
     * Arguments come in the order contextId, appKey, token, expires, endpoint. All five are
     * strings, so swapping two of them still compiles.
     */
    public EDUiFlyOSSCredentialProvider(String contextId, String appKey, String token, String expires, String endpoint) {
        this.contextId = contextId;
        this.appKey = appKey;
        this.token = token;
        this.expires = expires;
        this.endpoint = endpoint;
    }

    public String getContextId() {
        return contextId;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getToken() {
        return token;
    }

    public String getExpires() {
        return expires;
    }

    public String getEndpoint() {
        return endpoint;
    }
}
