/*
 * Immutable carrier for one upload request. It holds the app id, secret and public key of a log
 * source, the full URL built as host plus path, and the list of log content strings for that
 * source. EDULogUploadConfig.requestFor builds it and EDULogUploadManager sends it.
 */
package com.iflytek.edu.log.upload.bean;

import java.util.List;

/**
 * 一次日志上传请求：同一来源的日志内容及其加密参数
 */
public class EDULogRequestBean {

    private final String appId;
    private final String appSecret;
    private final String publicKey;
    private final String logSource;
    private final String completePath;
    /**
     * Keeps the caller's list as given, without copying it; in the probe done by hasUploadTarget
     * it is null.
     */
    private final List<String> jsonContent;

    public EDULogRequestBean(String appId, String appSecret, String publicKey, String logSource,
                             String completePath, List<String> jsonContent) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.publicKey = publicKey;
        this.logSource = logSource;
        this.completePath = completePath;
        this.jsonContent = jsonContent;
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

    public String getLogSource() {
        return logSource;
    }

    public String getCompletePath() {
        return completePath;
    }

    public List<String> getJsonContent() {
        return jsonContent;
    }
}
