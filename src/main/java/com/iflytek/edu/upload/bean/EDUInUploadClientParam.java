/*
 * Plain holder for the settings one upload needs. It carries the provider to use, the credentials
 * and address of the target bucket, and fields used by the resource centre, including a list of
 * slice beans for chunked uploads.
 */
package com.iflytek.edu.upload.bean;

import java.util.List;

/**
 * 上传配置（配置接口返回，或免鉴权上传时由调用方构造）
 * - provider: aliyun / cystorage / huawei 或其他已注册的通道名
 * - keyId、keySecret、token、endPoint、bucket: 存储服务的临时凭证和地址
 * - appKey、contextId、expires、chunksUpload: 资源中心（cystorage）上传用
 */
public class EDUInUploadClientParam {
    /**
     * When this names a non-built-in provider, it is the key used to find a registered
     * EDUUploadChannel.
     */
    private String provider;
    private String keyId;
    private String keySecret;
    private String token;
    private String endPoint;
    private String bucket;
    private String appKey;
    private String contextId;
    private String expires;
    /**
     * Each element describes the endpoint, token and expiry for one chunk.
     */
    private List<EDUiFlySliceUploadBean> chunksUpload;

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getKeyId() {
        return keyId;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public String getKeySecret() {
        return keySecret;
    }

    public void setKeySecret(String keySecret) {
        this.keySecret = keySecret;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getEndPoint() {
        return endPoint;
    }

    public void setEndPoint(String endPoint) {
        this.endPoint = endPoint;
    }

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getContextId() {
        return contextId;
    }

    public String getExpires() {
        return expires;
    }

    public List<EDUiFlySliceUploadBean> getChunksUpload() {
        return chunksUpload;
    }
}
