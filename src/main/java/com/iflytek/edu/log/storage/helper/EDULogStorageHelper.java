/*
 * Holds the storage configuration as a process-wide singleton. init and updateConfig replace it,
 * and getConfig hands it to readers, or a fresh default object when nothing has been set.
 */
package com.iflytek.edu.log.storage.helper;

import android.content.Context;

import com.iflytek.edu.apm.base.utils.EDULog;
import com.iflytek.edu.log.storage.config.EDULogStorageConfig;

/**
 * 存储配置管理
 */
public class EDULogStorageHelper {

    private static final String TAG = "EDULogStorageHelper";
    private static EDULogStorageHelper INSTANCE;
    /**
     * Volatile so a config set on one thread is seen by readers on other threads without locking.
     */
    private volatile EDULogStorageConfig mConfig;

    private EDULogStorageHelper() {
    }

    public static synchronized EDULogStorageHelper getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new EDULogStorageHelper();
        }
        return INSTANCE;
    }

    public void init(Context context, EDULogStorageConfig config) {
        mConfig = config;
        // init reads config right away, so a null config throws here; updateConfig accepts null,
        // and getConfig then falls back to defaults.
        EDULog.i(TAG, "init maxCacheNum=" + config.getMaxCacheNum());
    }

    /**
     * 未初始化时返回默认配置
     */
    public EDULogStorageConfig getConfig() {
        // Read once into a local so the null check and the return see the same value, even if
        // another thread replaces it in between.
        EDULogStorageConfig config = mConfig;
        return config == null ? new EDULogStorageConfig() : config;
    }

    public void updateConfig(Context context, EDULogStorageConfig config) {
        mConfig = config;
    }
}
