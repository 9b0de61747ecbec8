/*
 * Process-wide lazy singleton made of volatile fields, so values set on one thread are visible to
 * readers on other threads. Setters store values as given without checks, and every field stays
 * null until it is set. The statistics secret, public key and host are set here but read only by
 * isBdParamsInValid.
 */
package com.iflytek.edu.log.bizbase.config;

import android.text.TextUtils;

/**
 * 进程内公共数据：初始化时由配置填入的应用 id、密钥、公钥、服务地址、环境、渠道（df）与学校 id，
 * 各采集、打包与上传模块从这里读取。
 */
public class EDULogCommonData {
    /**
     * Volatile so that, together with the double check in getInstance, no thread sees a partly
     * built instance.
     */
    private static volatile EDULogCommonData sInstance;
    private volatile String apmAppId;
    private volatile String apmAppSecret;
    private volatile String apmPublicKey;
    private volatile String apmHost;  // APM 服务地址
    private volatile String statisticsAppId;
    private volatile String statisticsAppSecret;
    private volatile String statisticsPublicKey;
    private volatile String statisticsHost;  // 大数据服务地址
    private volatile String stage;  // 环境（RELEASE、PRE…）
    private volatile String df;  // 渠道
    private volatile String schoolId;

    /**
     * The first check skips the lock once the instance exists. The second check, under the class
     * lock, ensures two racing first calls create only one instance.
     */
    public static EDULogCommonData getInstance() {
        if (sInstance == null) {
            synchronized (EDULogCommonData.class) {
                if (sInstance == null) {
                    sInstance = new EDULogCommonData();
                }
            }
        }
        return sInstance;
    }

    private EDULogCommonData() {
    }

    /**
     * 大数据参数（地址、AppId、密钥、公钥）任一为空即无效
     */
    public static boolean isBdParamsInValid() {
        // Returns true when any of the four fields is null or empty. Example: host, secret and key
        // set but appId "" gives true.
        EDULogCommonData data = getInstance();
        return TextUtils.isEmpty(data.statisticsHost) || TextUtils.isEmpty(data.statisticsAppId)
                || TextUtils.isEmpty(data.statisticsAppSecret) || TextUtils.isEmpty(data.statisticsPublicKey);
    }

    public String getApmAppId() {
        return apmAppId;
    }

    public void setApmAppId(String apmAppId) {
        this.apmAppId = apmAppId;
    }

    public String getApmAppSecret() {
        return apmAppSecret;
    }

    public void setApmAppSecret(String apmAppSecret) {
        this.apmAppSecret = apmAppSecret;
    }

    public String getApmPublicKey() {
        return apmPublicKey;
    }

    public void setApmPublicKey(String apmPublicKey) {
        this.apmPublicKey = apmPublicKey;
    }

    public String getApmHost() {
        return apmHost;
    }

    public void setApmHost(String apmHost) {
        this.apmHost = apmHost;
    }

    public String getStatisticsAppId() {
        return statisticsAppId;
    }

    public void setStatisticsAppId(String statisticsAppId) {
        this.statisticsAppId = statisticsAppId;
    }

    public void setStatisticsAppSecret(String statisticsAppSecret) {
        this.statisticsAppSecret = statisticsAppSecret;
    }

    public void setStatisticsPublicKey(String statisticsPublicKey) {
        this.statisticsPublicKey = statisticsPublicKey;
    }

    public void setStatisticsHost(String statisticsHost) {
        this.statisticsHost = statisticsHost;
    }

    public String getStage() {
        return stage;
    }

    public void setStage(String stage) {
        this.stage = stage;
    }

    public String getDf() {
        return df;
    }

    public void setDf(String df) {
        this.df = df;
    }

    public String getSchoolId() {
        return schoolId;
    }

    public void setSchoolId(String schoolId) {
        this.schoolId = schoolId;
    }
}
