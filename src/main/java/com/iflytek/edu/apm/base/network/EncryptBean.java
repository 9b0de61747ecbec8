/*
 * Holds the app credentials and public key that an IEncryptor receives. The four constructor
 * values are fixed, and url is supplied afterwards through setUrl.
 */
package com.iflytek.edu.apm.base.network;

/**
 * 请求加密参数
 */
public class EncryptBean {
    private String appId;
    private String appSecret;
    private String publicKey;
    private String logSource;
    /**
     * The constructor does not set this, so it stays null until setUrl is called.
     */
    private String url;

    public EncryptBean(String appId, String appSecret, String publicKey, String logSource) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.publicKey = publicKey;
        this.logSource = logSource;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
