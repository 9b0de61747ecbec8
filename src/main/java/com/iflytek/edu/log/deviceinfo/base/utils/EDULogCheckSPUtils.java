/*
 * Time gate for sampling. getTime is the wall-clock source, also used by InfoValidWrapper, and
 * isOverFrequencyV2 compares it with the time of the last sample.
 */
package com.iflytek.edu.log.deviceinfo.base.utils;

import com.iflytek.edu.apm.base.utils.EDULog;

/**
 * 采集频率控制
 */
public class EDULogCheckSPUtils {
    private static final String TAG = "EDULogCheckSPUtils";

    /**
     * @param lastTime 上次采集时间（{@link #getTime()}）
     * @param interval 采集间隔（毫秒），不大于 0 表示不限频
     * @param tag      指标名，用于日志
     * @return true：仍在间隔内，使用缓存
     */
    public static boolean isOverFrequencyV2(long lastTime, long interval, String tag) {
        if (interval <= 0) {
            return false;
        }
        // Example: lastTime 1000, interval 500, now 1400 gives 400 < 500, so true; at now 1500 it
        // is false.
        boolean over = getTime() - lastTime < interval;
        if (over) {
            EDULog.d(TAG, "指标：" + tag + " 采集过于频繁，使用缓存数据");
        }
        return over;
    }

    public static long getTime() {
        return System.currentTimeMillis();
    }
}
