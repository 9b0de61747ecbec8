/*
 * Persisted per-key counter: next reads the stored value through EDULogSPUtils (default 0), adds
 * one, writes it back and returns it, so a fresh key yields 1.
 */
package com.iflytek.edu.log.bizbase.index;

import android.content.Context;

import com.iflytek.edu.apm.base.utils.EDULogSPUtils;

/**
 * APM 日志消息序号：每次取值加一，保存在 SP 中，进程重启后接着计数
 */
public class EDUApmIndexUtil {
    private static final String KEY_APM_INDEX = "EDULOGAPM_INDEX";

    /**
     * The class lock serializes the read, add and write steps of next.
     */
    public static synchronized String getUniqueIndex(Context context) {
        if (context == null) {
            return "";
        }
        return String.valueOf(next(context, KEY_APM_INDEX));
    }

    static long next(Context context, String key) {
        long index = (long) EDULogSPUtils.getSp(context, key, 0L) + 1;
        EDULogSPUtils.setSP(context, key, index);
        return index;
    }
}
