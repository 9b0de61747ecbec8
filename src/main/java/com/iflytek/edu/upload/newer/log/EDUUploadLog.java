/*
 * Static helpers that write upload-library messages to Android logcat under one fixed tag, at
 * debug, info, warn or error level.
 */
package com.iflytek.edu.upload.newer.log;

import android.util.Log;

/**
 * 上传库日志
 */
public class EDUUploadLog {
    private static final String TAG = "EDUUpload";

    public static void debug(String msg) {
        // String.valueOf turns a null message into the text "null", so Log never receives null.
        Log.d(TAG, String.valueOf(msg));
    }

    public static void info(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void warn(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void error(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
