/*
 * Reads the wall clock and formats millisecond timestamps in the default time zone and locale.
 */
package com.iflytek.edu.apm.base.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EDUDateUtil {

    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /**
     * 格式化为 yyyy-MM-dd HH:mm:ss.SSS
     */
    public static String formatDataTime(long millis) {
        // A new SimpleDateFormat is built per call, because that class is not thread-safe and must
        // not be shared across threads.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(new Date(millis));
    }
}
