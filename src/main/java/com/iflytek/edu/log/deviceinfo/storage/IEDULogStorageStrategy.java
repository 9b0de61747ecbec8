/*
 * Contract for storage and memory figures as longs, plus per-app maps from String to String. Only
 * getFreeDiskSpace and getFreeMemory take no expiry argument, and EDULogStorageIdentifierUtils
 * forwards five of these methods.
 */
package com.iflytek.edu.log.deviceinfo.storage;

import android.content.Context;

import java.util.Map;

/**
 * 存储与内存信息采集
 */
public interface IEDULogStorageStrategy {

    long getFreeDiskSpace(Context context);

    long getUsedDiskStore(Context context, long serviceExpireTime);

    long getDiskSpace(Context context, long serviceExpireTime);

    long getFreeMemory(Context context);

    long getUsedMemory(Context context, long serviceExpireTime);

    long getTotalMemory(Context context, long serviceExpireTime);

    Map<String, String> getAllAppDataSize(Context context, long serviceExpireTime);

    Map<String, String> getAllAppMemoryUsed(Context context, long serviceExpireTime);
}
