/*
 * Process-wide static holders for an application Context and a lazily created main-thread Handler,
 * plus small udid checks. getContext returns null until init has been called with a non-null
 * Context.
 */
package com.iflytek.elpmobile.apm.udid.util;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

/**
 * 全局Context与主线程Handler，以及udid的校验工具
 */
public class AppThreads {

    public static final String FALLBACK_UDID = "fffffffffffffffffffffffffffffffffffffff";

    private static Context context;
    private static Handler handler;

    public static synchronized void init(Context ctx) {
        if (ctx != null) {
            // Prefers the application context, so a short-lived Context passed in is not held by
            // this static field.
            context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        }
    }

    public static Context getContext() {
        return context;
    }

    public static synchronized Handler getHandler() {
        if (handler == null) {
            // Created on first use and bound to the main looper, so posted runnables run on the UI
            // thread whichever thread posts them.
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    public static void post(Runnable r) {
        getHandler().post(r);
    }

    public static void postDelayed(Runnable r, long delayMillis) {
        getHandler().postDelayed(r, delayMillis);
    }

    /**
     * 空值或兜底值（全f）都是无效udid
     */
    public static boolean isInvalidUdid(String udid) {
        return TextUtils.isEmpty(udid) || FALLBACK_UDID.equals(udid);
    }

    /**
     * TokenGenerator写的udid：16位头 + 4字节秒 + 4字节随机数 + 1字节版本号，版本号在第32-33位（16进制）；
     * 其他格式返回0
     */
    public static int getUdidVersion(String udid) {
        // At least 34 characters are needed, because the version is the hex pair at indexes 32 and
        // 33. For example, "0a" there gives 10, and a non-hex pair gives 0.
        if (udid == null || udid.length() < 34) {
            return 0;
        }
        try {
            return Integer.parseInt(udid.substring(32, 34), 16);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Android 10 起普通应用读不到设备序列号
     */
    public static boolean isSnAllowed() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
    }

    /**
     * Null-safe hashCode: a null string gives 0.
     */
    public static int stringHash(String s) {
        return s == null ? 0 : s.hashCode();
    }
}
