/*
 * Holds the settings the upload code is configured with: device id, product key, release flag, app
 * id and the address of the upload-config endpoint. Getters never return null: the string fields
 * fall back to an empty string, and the config address falls back to a built-in default.
 */
package com.iflytek.edu.upload.newer.bean;

public class EDUUploadParams {
    private String deviceId;//设备id
    private String productKey;// 产品 key
    private boolean isRelease;//是否是正式环境
    private String epasAppId;//应用ID
    private String configUrl;//上传配置（token）接口地址

    public String getDeviceId() {
        return deviceId == null ? "" : deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getProductKey() {
        return productKey == null ? "" : productKey;
    }

    public void setProductKey(String productKey) {
        this.productKey = productKey;
    }

    public boolean isRelease() {
        return isRelease;
    }

    public void setRelease(boolean release) {
        isRelease = release;
    }

    public String getEpasAppId() {
        return epasAppId == null ? "" : epasAppId;
    }

    public void setEpasAppId(String epasAppId) {
        this.epasAppId = epasAppId;
    }

    public String getConfigUrl() {
        // Only null selects the default address; an empty string passed to setConfigUrl is
        // returned unchanged.
        return configUrl == null ? "https://upload.example.invalid/upload/config" : configUrl;
    }

    public void setConfigUrl(String configUrl) {
        this.configUrl = configUrl;
    }
}
