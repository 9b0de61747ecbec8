/*
 * Holds upload settings and per-source credentials and turns them into requests. update merges a
 * strategy map key by key. requestFor picks the APM or big-data host and keys for a log source and
 * returns null when any of them is empty, and hasUploadTarget probes both sources with that same
 * test. toOfflineConfig maps the same values onto the offline upload path.
 */
package com.iflytek.edu.log.upload.bean;

import android.text.TextUtils;

import com.iflytek.edu.log.offlinelog.OfflineLogConfig;

import java.util.Map;

/**
 * 上传配置（以JSON存于SP），由上传策略 upload.* / addr.* 及应用的加密参数更新
 */
public class EDULogUploadConfig {

    public static final String LOG_SOURCE_APM = "EDULOGAPM";
    public static final String LOG_SOURCE_STAS = "EDULOGSTAS";
    /**
     * 主机下的上传路径
     */
    public static final String UPLOAD_PATH = "/log/upload";
    public static final String OFFLINE_UPLOAD_PATH = "/log/offline/upload";

    private boolean allSwitch = true;
    private boolean offlineUploadEnable = true;
    private int maxLogCount = 50;
    private int maxLevel = 9;
    /**
     * 24 hours in milliseconds: 24*60*60*1000 = 86,400,000.
     */
    private long maxTimeInterval = 24 * 60 * 60 * 1000L;

    private String apmHost;
    private String bigDataHost;
    private String apmAppId;
    private String apmAppSecret;
    private String apmPublicKey;
    private String bigDataAppId;
    private String bigDataAppSecret;
    private String bigDataPublicKey;

    /**
     * 只更新map中出现的键；upload.allSwitch 为非空且不是"1"的字符串时关闭上传
     */
    public void update(Map<String, Object> map) {
        if (map.containsKey("upload.allSwitch")) {
            Object sw = map.get("upload.allSwitch");
            // A value that is not a String, including null, keeps uploads on, and so do an empty
            // string and "1". Any other string, such as "0" or "false", turns them off.
            allSwitch = !(sw instanceof String) || TextUtils.isEmpty((String) sw) || TextUtils.equals((String) sw, "1");
        }
        // Each field keeps its old value when its key is absent from the map.
        apmHost = str(map, "addr.apmHost", apmHost);
        bigDataHost = str(map, "addr.bigDataHost", bigDataHost);
        apmAppId = str(map, "APM_APP_ID", apmAppId);
        apmAppSecret = str(map, "APM_APP_SECRET", apmAppSecret);
        apmPublicKey = str(map, "APM_PUBLIC_KEY", apmPublicKey);
        bigDataAppId = str(map, "BIGDATA_APP_ID", bigDataAppId);
        bigDataAppSecret = str(map, "BIGDATA_APP_SECRET", bigDataAppSecret);
        bigDataPublicKey = str(map, "BIGDATA_PUBLIC_KEY", bigDataPublicKey);
    }

    private static String str(Map<String, Object> map, String key, String old) {
        // A key that is present with a null value clears the field. Any other value is
        // stringified, so Integer 123 becomes "123".
        return map.containsKey(key) ? (map.get(key) == null ? null : String.valueOf(map.get(key))) : old;
    }

    /**
     * 按日志来源生成上传请求，参数不全时返回null
     */
    public EDULogRequestBean requestFor(String logSource, String path, java.util.List<String> content) {
        // Every source other than LOG_SOURCE_STAS, including null or unknown ones, uses the APM
        // host and keys.
        boolean isStas = TextUtils.equals(LOG_SOURCE_STAS, logSource);
        String host = isStas ? bigDataHost : apmHost;
        String appId = isStas ? bigDataAppId : apmAppId;
        String secret = isStas ? bigDataAppSecret : apmAppSecret;
        String publicKey = isStas ? bigDataPublicKey : apmPublicKey;
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(appId) || TextUtils.isEmpty(secret) || TextUtils.isEmpty(publicKey)) {
            return null;
        }
        // The path is appended as is, with no slash added or removed: host "h" with UPLOAD_PATH
        // gives "h/log/upload".
        return new EDULogRequestBean(appId, secret, publicKey, logSource, host + path, content);
    }

    public boolean hasUploadTarget() {
        // Content only matters for the request body, so null is passed here just to test whether
        // host, id, secret and key are all non-empty for one source.
        return requestFor(LOG_SOURCE_APM, UPLOAD_PATH, null) != null
                || requestFor(LOG_SOURCE_STAS, UPLOAD_PATH, null) != null;
    }

    public OfflineLogConfig toOfflineConfig() {
        OfflineLogConfig config = new OfflineLogConfig();
        // A null host stays null rather than becoming "null/log/offline/upload"; an empty host
        // still gets the path appended.
        config.setApm(apmHost == null ? null : apmHost + OFFLINE_UPLOAD_PATH, apmPublicKey, apmAppSecret, apmAppId);
        config.setBigdata(bigDataHost == null ? null : bigDataHost + OFFLINE_UPLOAD_PATH, bigDataPublicKey, bigDataAppSecret, bigDataAppId);
        return config;
    }

    public boolean isAllSwitch() {
        return allSwitch;
    }

    public boolean isOfflineUploadEnable() {
        return offlineUploadEnable;
    }

    public void setOfflineUploadEnable(boolean offlineUploadEnable) {
        this.offlineUploadEnable = offlineUploadEnable;
    }

    public int getMaxLogCount() {
        return maxLogCount;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public long getMaxTimeInterval() {
        return maxTimeInterval;
    }
}
