/*
 * Thin wrappers over the shared Gson from UtilCore, so all JSON here uses its one configuration.
 */
package com.iflytek.edu.apm.base.utils;

import com.iflytek.edu.apm.base.core.UtilCore;

public class EDULogGsonUtils {

    public static String toJson(Object obj) {
        return UtilCore.getGson().toJson(obj);
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return UtilCore.getGson().fromJson(json, clazz);
    }
}
