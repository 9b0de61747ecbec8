/*
 * Holds one cached value and the wall-clock time it was stored. update sets both, and isInvalid
 * reports staleness against a period given by the caller or, failing that, its own.
 */
package com.iflytek.edu.log.deviceinfo.base.wrapper;

import com.iflytek.edu.log.deviceinfo.base.utils.EDULogCheckSPUtils;

/**
 * 带有效期的缓存数据
 *
 * @param <T> 数据类型
 */
public class InfoValidWrapper<T> {
    private final long mValidTime;
    private volatile T mInfo;
    private volatile long mUpdateTime;

    /**
     * @param validTime 自身有效期（毫秒）
     */
    public InfoValidWrapper(long validTime) {
        mValidTime = validTime;
    }

    public T getInfo() {
        return mInfo;
    }

    public long getUpdateTime() {
        return mUpdateTime;
    }

    public void update(T info) {
        mInfo = info;
        mUpdateTime = EDULogCheckSPUtils.getTime();
    }

    /**
     * 按自身有效期判断是否过期；没有数据也算过期
     */
    public boolean isInvalid() {
        return isInvalid(-1);
    }

    /**
     * @param serviceExpireTime 调用方给的有效期（毫秒），小于 0 时用自身有效期
     */
    public boolean isInvalid(long serviceExpireTime) {
        long validTime = serviceExpireTime < 0 ? mValidTime : serviceExpireTime;
        // Example: validity 1000, updated at 5000: still valid at 5999 and invalid at 6000. A
        // validTime of 0 makes every value invalid at once.
        return mInfo == null || EDULogCheckSPUtils.getTime() - mUpdateTime >= validTime;
    }
}
