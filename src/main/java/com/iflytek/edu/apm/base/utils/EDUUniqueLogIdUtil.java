/*
 * Returns the ID from EDULogBaseUtils.getCommonId for use as a log ID.
 */
package com.iflytek.edu.apm.base.utils;

/**
 * 日志唯一ID
 */
public class EDUUniqueLogIdUtil {

    public static String getLogid() {
        return EDULogBaseUtils.getCommonId();
    }
}
