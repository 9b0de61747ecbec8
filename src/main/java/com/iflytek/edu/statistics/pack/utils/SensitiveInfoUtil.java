/*
 * A lazily created singleton that hands out device identifiers. Each getter asks
 * EDUBigDataConfigManager whether its identifier is enabled and only then fetches it from
 * EDULogSafelyInfoUtil, returning an empty string otherwise. The switch is read on every call, so
 * a configuration change applies from the next call on.
 */
package com.iflytek.edu.statistics.pack.utils;

import com.iflytek.edu.log.deviceinfo.EDULogSafelyInfoUtil;
import com.iflytek.edu.statistics.config.EDUBigDataConfigManager;

public class SensitiveInfoUtil {

    private static SensitiveInfoUtil instance;

    /**
     * 构造函数
     */
    private SensitiveInfoUtil() {
        super();
    }

    /**
     * Synchronized so that concurrent first calls share one instance.
     */
    public synchronized static SensitiveInfoUtil getInstance() {
        if (instance == null) {
            instance = new SensitiveInfoUtil();
        }
        return instance;
    }

    /**
     * 获取Mac
     */
    public String getMac() {
        // When this is disabled the result is "", which createDeviceString joins as an empty part.
        if (EDUBigDataConfigManager.getInstance().isMac()) {
            return EDULogSafelyInfoUtil.getMacSafely();
        }
        return "";
    }

    /**
     * 获取Sn
     */
    public String getSn() {
        if (EDUBigDataConfigManager.getInstance().isSn()) {
            return EDULogSafelyInfoUtil.getSnCodeSafely();
        }
        return "";
    }

    /**
     * 获取AndroidId
     */
    public String getAndroidId() {
        if (EDUBigDataConfigManager.getInstance().isArdId()) {
            return EDULogSafelyInfoUtil.getAndroidIdSafely();
        }
        return "";
    }

    /**
     * 获取Imei
     */
    public String getImei() {
        if (EDUBigDataConfigManager.getInstance().isImei()) {
            return EDULogSafelyInfoUtil.getImeiSafely();
        }
        return "";
    }

    /**
     * 获取Imsi
     */
    public String getImsi() {
        if (EDUBigDataConfigManager.getInstance().isImsi()) {
            return EDULogSafelyInfoUtil.getImsiSafely();
        }
        return "";
    }
}
