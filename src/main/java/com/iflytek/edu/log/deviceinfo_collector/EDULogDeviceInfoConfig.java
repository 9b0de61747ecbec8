/*
 * Holds the process-wide user id and global custom fields behind a lazily created singleton, and
 * LogContentPackHelper reads both when it packs scene logs. Access to the map is synchronized on
 * the instance, and the getter returns a copy, so callers never touch the shared map. The user id
 * is a volatile field that is read and written without locking.
 */
package com.iflytek.edu.log.deviceinfo_collector;

import java.util.HashMap;
import java.util.Map;

/**
 * 设备信息（场景）采集的公共配置：用户 id 与全局自定义字段，打包时写入每条日志
 */
public class EDULogDeviceInfoConfig {
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile EDULogDeviceInfoConfig sInstance;
    /**
     * Guarded by the instance lock and never handed out directly; values put here are only
     * Strings, though the map is typed to Object.
     */
    private final Map<String, Object> mGlobalExtMap = new HashMap<>();
    private volatile String mUserId;

    public static EDULogDeviceInfoConfig getInstance() {
        if (sInstance == null) {
            synchronized (EDULogDeviceInfoConfig.class) {
                if (sInstance == null) {
                    sInstance = new EDULogDeviceInfoConfig();
                }
            }
        }
        return sInstance;
    }

    private EDULogDeviceInfoConfig() {
    }

    /**
     * 整体替换全局自定义字段；null 表示清空
     */
    public synchronized void setGlobalExtMap(Map<String, String> globalExtMap) {
        mGlobalExtMap.clear();
        if (globalExtMap != null) {
            mGlobalExtMap.putAll(globalExtMap);
        }
    }

    /**
     * @return 全局自定义字段的副本
     */
    public synchronized Map<String, Object> getGlobalExtMap() {
        return new HashMap<>(mGlobalExtMap);
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }
}
