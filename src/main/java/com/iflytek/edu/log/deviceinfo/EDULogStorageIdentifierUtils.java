/*
 * Static front over one shared EDULogStorageStrategy: each method passes its arguments on
 * unchanged and returns the strategy's result. Three interface methods, getFreeMemory,
 * getAllAppDataSize and getAllAppMemoryUsed, are not exposed here.
 */
package com.iflytek.edu.log.deviceinfo;

import android.content.Context;

import com.iflytek.edu.log.deviceinfo.storage.IEDULogStorageStrategy;
import com.iflytek.edu.log.deviceinfo.storage.imp.EDULogStorageStrategy;

/**
 * 存储与内存信息（字节），交给 {@link EDULogStorageStrategy}
 */
public class EDULogStorageIdentifierUtils {
    /**
     * Created once at class load, so any state held inside the strategy is shared by every caller.
     */
    private static final IEDULogStorageStrategy sStrategy = new EDULogStorageStrategy();

    public static long getFreeDiskSpace(Context context) {
        return sStrategy.getFreeDiskSpace(context);
    }

    public static long getUsedDiskStore(Context context, long serviceExpireTime) {
        return sStrategy.getUsedDiskStore(context, serviceExpireTime);
    }

    public static long getDiskSpace(Context context, long serviceExpireTime) {
        return sStrategy.getDiskSpace(context, serviceExpireTime);
    }

    public static long getUsedMemory(Context context, long serviceExpireTime) {
        return sStrategy.getUsedMemory(context, serviceExpireTime);
    }

    public static long getTotalMemory(Context context, long serviceExpireTime) {
        return sStrategy.getTotalMemory(context, serviceExpireTime);
    }
}
