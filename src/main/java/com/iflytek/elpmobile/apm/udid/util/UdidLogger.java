/*
 * Writes udid messages to Logcat under one shared tag. Debug lines depend on a static flag set
 * through setDebug; info and error lines are written regardless of it.
 */
package com.iflytek.elpmobile.apm.udid.util;

import android.util.Log;

public class UdidLogger {

    private static final String TAG = "EDUDevice";
    /**
     * Starts false, so debug output stays off until setDebug(true) is called.
     */
    private static boolean debug;

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    /**
     * 只在调试模式下输出
     */
    public static void debug(String msg) {
        if (debug) {
            Log.d(TAG, msg);
        }
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void error(Throwable e) {
        Log.e(TAG, "udid error", e);
    }
}
