/*
 * Mutable holder for two independent upload channels, apm and big data, each set as a group of
 * four values: url, public key, secret and app id. The static checks let callers test one channel
 * before use. A null config, or any empty value in that channel, marks the channel invalid, and
 * the other channel's values are not consulted.
 */
package com.iflytek.edu.log.offlinelog;

import android.text.TextUtils;

/**
 * 离线日志上传参数（apm与大数据两路）
 */
public class OfflineLogConfig {

    private String apmOfflineUploadUrl;
    private String apmPublicKey;
    private String apmSecret;
    private String apmAppId;
    private String bigdataOfflineUploadUrl;
    private String bigdataPublicKey;
    private String bigdataSecret;
    private String bigdataAppId;

    /**
     * Overwrites all four apm values together; a null or empty argument leaves the channel
     * invalid.
     */
    public void setApm(String url, String publicKey, String secret, String appId) {
        apmOfflineUploadUrl = url;
        apmPublicKey = publicKey;
        apmSecret = secret;
        apmAppId = appId;
    }

    /**
     * Same as setApm, but for the big data channel; the two channels never share values.
     */
    public void setBigdata(String url, String publicKey, String secret, String appId) {
        bigdataOfflineUploadUrl = url;
        bigdataPublicKey = publicKey;
        bigdataSecret = secret;
        bigdataAppId = appId;
    }

    /**
     * Static so that it also accepts a null config. TextUtils.isEmpty treats null and "" alike, so
     * an apm secret of "" makes this true even when the url, key and app id are set.
     */
    public static boolean isApmInvalid(OfflineLogConfig config) {
        return config == null || TextUtils.isEmpty(config.apmOfflineUploadUrl) || TextUtils.isEmpty(config.apmPublicKey)
                || TextUtils.isEmpty(config.apmSecret) || TextUtils.isEmpty(config.apmAppId);
    }

    public static boolean isBigDataInvalid(OfflineLogConfig config) {
        return config == null || TextUtils.isEmpty(config.bigdataOfflineUploadUrl) || TextUtils.isEmpty(config.bigdataPublicKey)
                || TextUtils.isEmpty(config.bigdataSecret) || TextUtils.isEmpty(config.bigdataAppId);
    }

    public String getApmOfflineUploadUrl() {
        return apmOfflineUploadUrl;
    }

    public String getApmPublicKey() {
        return apmPublicKey;
    }

    public String getApmSecret() {
        return apmSecret;
    }

    public String getApmAppId() {
        return apmAppId;
    }

    public String getBigdataOfflineUploadUrl() {
        return bigdataOfflineUploadUrl;
    }

    public String getBigdataPublicKey() {
        return bigdataPublicKey;
    }

    public String getBigdataSecret() {
        return bigdataSecret;
    }

    public String getBigdataAppId() {
        return bigdataAppId;
    }
}
