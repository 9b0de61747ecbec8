package com.iflytek.edu.log.bizbase.index;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * APM 日志消息序号：每次取值加一，跨进程重启保存在 SP 中
 */
public class EDUApmIndexUtil {
    private static final String SP_NAME = "EDULOG_INDEX";
    private static final String KEY_APM_INDEX = "EDULOGAPM_INDEX";

    public static synchronized String getUniqueIndex(Context context) {
        if (context == null) {
            return "";
        }
        return String.valueOf(next(context, KEY_APM_INDEX));
    }

    static long next(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        long index = sp.getLong(key, 0) + 1;
        sp.edit().putLong(key, index).apply();
        return index;
    }
}
