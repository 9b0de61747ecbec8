/*
 * Reads one map entry as a string or boolean, returning a fallback when the key is empty, the map
 * is null or the key is absent.
 */
package com.iflytek.edu.log.agent.utils;

import android.text.TextUtils;

import java.util.Map;

public class MapUtil {

    /**
     * 防止key为空&map为空
     *
     * @param key
     * @param map
     * @return
     */
    public synchronized static String validStr(String key, Map map) {
        if (TextUtils.isEmpty(key) || map == null || !map.containsKey(key)) {
            return "";
        }
        Object o = map.get(key);
        // A key present but mapped to null also gives "", so it reads the same as a missing key.
        return o == null ? "" : String.valueOf(o);
    }

    /**
     * 防止key为空&map为空
     *
     * @param key
     * @param map
     * @return
     */
    public synchronized static boolean validBool(String key, Map map) {
        // Defaults to true, so a missing or non-Boolean value reads as enabled.
        return validBool(key, map, true);
    }

    /**
     * 防止key为空&map为空
     *
     * @param key
     * @param map
     * @return
     */
    public synchronized static boolean validBool(String key, Map map, boolean defValue) {
        if (TextUtils.isEmpty(key) || map == null || !map.containsKey(key)) {
            return defValue;
        }
        Object boolObj = map.get(key);
        // Only real Boolean objects count; a String "false" or Integer 0 still returns defValue.
        if (boolObj instanceof Boolean) {
            return Boolean.parseBoolean(String.valueOf(boolObj));
        }
        return defValue;
    }
}
