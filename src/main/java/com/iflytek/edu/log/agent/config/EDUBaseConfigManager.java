/*
 * Base class for per-module configuration managers. updateConfig checks a config map for an
 * INIT_FLAG entry and, when that entry reads as true, calls the subclass's reset. The validX
 * helpers turn loosely typed map values into booleans, strings, ints and longs, and fall back to
 * the caller's default when they cannot. A component switch, on by default, is kept alongside but
 * is not read by the update path.
 */
package com.iflytek.edu.log.agent.config;

import android.text.TextUtils;

import java.util.Map;

public abstract class EDUBaseConfigManager {

    private static final String TAG = "EDUBaseConfigManager";
    private boolean mComponentSwitch = true; // 模块开关

    public static final String INIT_FLAG = "INIT_FLAG";
    public static final String TRUE_STR = "1";
    public static final String FALSE_STR = "0";
    public static final int TRUE_INT = 1;
    public static final int FALSE_INT = 0;

    /**
     * 判断是否要做reset处理
     */
    public synchronized boolean hasInitFlag(Map<String, Object> configMap) {
        boolean hasInitFlag = false;
        if (configMap == null || configMap.isEmpty()) {
            return false;
        }
        // A missing key gives false. The String "1" or "true", or the Integer 1, gives true. Any
        // other type falls through to the default false.
        Object flag = configMap.get(INIT_FLAG);
        if (flag != null) {
            hasInitFlag = validBool(flag, false);
        }
        return hasInitFlag;
    }

    /**
     * 重置对应模块的数据
     */
    public abstract void reset();

    public void updateConfig(Map<String, Object> configMap) {
        if (hasInitFlag(configMap)) {
            reset();
        }
    }
    public boolean isComponentUsable() {
        return mComponentSwitch;
    }
    public void setComponentSwitch(boolean isUsable) {
        mComponentSwitch = isUsable;
    }

    public boolean validBool(Object val, boolean defValue) {
        if (val instanceof String) {
            String str = (String) val;
            // A String never reaches defValue: only an exact "1" or "true" counts, so "TRUE" or "
            // 1" return false. A Long 1L is not an Integer and returns defValue.
            return TextUtils.equals(str, TRUE_STR) || TextUtils.equals(str, Boolean.TRUE.toString());
        } else if (val instanceof Integer) {
            return ((Integer) val).intValue() == TRUE_INT;
        }
        return defValue;
    }

    public String validString(Object val, String defValue) {
        if (val instanceof String) {
            return (String) val;
        }
        return defValue;
    }

    public int validInt(Object val, int defValue) {
        if (val instanceof Integer) {
            return ((Integer) val).intValue();
        }
        try {
            // Values that are not Integers go through String.valueOf, so "42" or a Long 42L both
            // give 42. A null becomes "null", which fails to parse, as does "3.5"; both return
            // defValue.
            return Integer.parseInt(String.valueOf(val));
        } catch (Exception e) {
            return defValue;
        }
    }

    public long validLong(Object val, long defValue) {
        if (val instanceof Long) {
            return ((Long) val).longValue();
        }
        try {
            // An Integer 7 reaches here as "7" and parses to 7L. Null and non-numeric text return
            // defValue.
            return Long.parseLong(String.valueOf(val));
        } catch (Exception e) {
            return defValue;
        }
    }
}
