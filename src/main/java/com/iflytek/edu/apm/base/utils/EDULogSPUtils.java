/*
 * Reads and writes single values in the private "edu_log_sp" preferences file. The typed
 * SharedPreferences call is chosen from the runtime type of the value on write and of the default
 * on read. A null context or key makes setSP do nothing and getSp return the default.
 */
package com.iflytek.edu.apm.base.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences工具，按默认值/写入值的类型存取
 */
public class EDULogSPUtils {

    public static final String SP_FILE_NAME = "edu_log_sp";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void setSP(Context context, String key, Object value) {
        if (context == null || key == null) {
            return;
        }
        SharedPreferences.Editor editor = getPreferences(context).edit();
        // Integer, Long, Boolean and Float keep their type, and a null value removes the key.
        // Anything else is stored as its String.valueOf text, e.g. Double 1.5 as "1.5".
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, String.valueOf(value));
        }
        // apply updates memory at once and writes to disk in the background without reporting
        // failure.
        editor.apply();
    }

    /**
     * 读取失败或类型不符时返回默认值
     */
    public static Object getSp(Context context, String key, Object defaultValue) {
        if (context == null || key == null) {
            return defaultValue;
        }
        try {
            SharedPreferences sp = getPreferences(context);
            // The default's type must match the stored type. An int key read with a Long default
            // makes getLong throw ClassCastException, and the catch turns that into the default.
            if (defaultValue instanceof Integer) {
                return sp.getInt(key, (Integer) defaultValue);
            } else if (defaultValue instanceof Long) {
                return sp.getLong(key, (Long) defaultValue);
            } else if (defaultValue instanceof Boolean) {
                return sp.getBoolean(key, (Boolean) defaultValue);
            } else if (defaultValue instanceof Float) {
                return sp.getFloat(key, (Float) defaultValue);
            }
            // Defaults of any other type, and null, are read as String. So a Double written
            // earlier comes back as the String "1.5", not a Double.
            return sp.getString(key, defaultValue == null ? null : String.valueOf(defaultValue));
        } catch (Throwable e) {
            EDULog.printStackTrace(e);
            return defaultValue;
        }
    }
}
