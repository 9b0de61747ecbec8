/*
 * Null-tolerant collection checks: null counts as empty and has size 0.
 */
package com.iflytek.edu.apm.base.utils;

import java.util.Collection;

public class EDULogListUtils {

    public static boolean isEmpty(Collection<?> list) {
        return list == null || list.isEmpty();
    }

    public static int getSize(Collection<?> list) {
        return list == null ? 0 : list.size();
    }
}
