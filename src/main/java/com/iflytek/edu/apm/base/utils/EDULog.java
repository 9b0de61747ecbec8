/*
 * A static logger on top of android.util.Log. It prefixes tags with "EDU.LogStas.", writes to
 * Logcat and passes each entry to an optional listener. The enableLog flag is false until
 * setEnableLog(true) is called. It gates the i, d, w and json methods and exception reporting,
 * while e always logs. printStackTrace also hands the throwable to UploadManagerProxy along with a
 * level.
 */
package com.iflytek.edu.apm.base.utils;

import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.iflytek.edu.apm.base.core.UtilCore;
import com.iflytek.edu.apm.base.exception.UploadManagerProxy;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 日志工具测
 *
 */
public final class EDULog {
    private static final String D = "d";
    private static final String I = "i";
    private static final String W = "w";
    private static final String E = "e";
    private final static String TAG_PRE = "EDU.LogStas.";
    private static final String EX_PRE = "Exception.";

    private static final int CHUNK_SIZE = 4000;

    /**
     * Starts false, so only the e methods produce output until setEnableLog(true) is called.
     */
    private static boolean enableLog;

    /**
     * Holds a single listener; setting it again replaces the old one, and null removes it.
     */
    private static ILogListener mListener;

    public static void setListener(ILogListener listener) {
        mListener = listener;
    }

    /**
     * Don't allow EDULog instances.
     */
    private EDULog() {
    }

    /**
     * Returns a string containing a stack trace.
     */
    public static String getStackTraceString(Throwable tr) {
        if (tr == null) {
            // A null throwable gives placeholder text instead of an exception.
            return "[warn] Throwable is null, not any message!";
        }
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        tr.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    public static void i(String tag, String msg) {
        if (enableLog) info(tag, msg, null, I);
    }

    public static void i(String tag, Throwable tr) {
        if (enableLog) info(tag, "", tr, I);
    }

    public static void i(String tag, String msg, Throwable tr) {
        if (enableLog) info(tag, msg, tr, I);
    }

    public static void d(String tag, String msg) {
        if (enableLog) info(tag, msg, null, D);
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (enableLog) info(tag, msg, tr, D);
    }

    public static void w(String tag, String msg) {
        if (enableLog) info(tag, msg, null, W);
    }

    /**
     * Not gated by enableLog, so errors reach Logcat and the listener even when logging is off.
     */
    public static void e(String tag, String msg) {
        info(tag, msg, null, E);
    }

    public static void e(String tag, String msg, Throwable tr) {
        info(tag, msg, tr, E);
    }

    /**
     * Pretty-prints through UtilCore's Gson. If parsing fails, the exception is reported and the
     * raw text is logged at debug level instead.
     */
    public static void json(String tag, String json) {
        if (!enableLog) return;
        try {
            final JsonElement parsed = JsonParser.parseString(json);
            final String pretty = UtilCore.getPrettyGson().toJson(parsed);
            info(tag, pretty, null, D);
        } catch (Throwable throwable) {
            printStackTrace(throwable);
            info(tag, json, null, D);
        }
    }

    /**
     * The level is passed through as given; printStackTrace(Throwable) uses 2.
     */
    private static void postException(Throwable throwable, int level) {
        UploadManagerProxy.getInstance().postException(throwable, level);
    }

    /**
     * Logs a message at the given level and notifies the listener
     *
     * @param tag       tag name
     * @param msg       log message
     * @param throwable error
     * @param level     level
     */
    public static void info(String tag, String msg, Throwable throwable, String level) {
        try {
            // For example, the tag "Net" becomes "EDU.LogStas.Net", and the listener receives the
            // prefixed tag.
            String realTag = String.format("%s%s", TAG_PRE, tag);
            // Logcat is written first. If that throws, the listener is not notified, and the error
            // goes to printStackTrace, which does nothing while logging is off.
            realLog(realTag, msg, throwable, level);
            notifyLog(realTag, msg, throwable, level);
        } catch (Exception e) {
            printStackTrace(e);
        }
    }


    public static void notifyLog(String tag, String msg, Throwable throwable, String level) {
        if (mListener != null) {
            mListener.log(tag, msg, throwable, level);
        }
    }

    /**
     * Real log
     *
     * @param tag       tag name
     * @param msg       log message
     * @param throwable error
     * @param level     level
     */
    private static void realLog(String tag, String msg, Throwable throwable, String level) {
        // Only the four level constants reach Logcat, and any other string is skipped here. A null
        // level throws in the switch, and info catches it.
        switch (level) {
            case I:
                Log.i(tag, msg, throwable);
                break;
            case D:
                Log.d(tag, msg, throwable);
                break;
            case W:
                Log.w(tag, msg, throwable);
                break;
            case E:
                Log.e(tag, msg, throwable);
                break;
            default:
                break;
        }
    }

    /**
     * Log up errors
     *
     * @param throwable error
     */
    public static void printStackTrace(Throwable throwable) {
        // Does nothing when logging is off or the throwable is null. Otherwise it logs under
        // "EDU.LogStas.Exception.", notifies the listener at level "e", then uploads.
        if (enableLog && throwable != null) {
            Log.e(TAG_PRE + EX_PRE, "", throwable);
            notifyLog(TAG_PRE + EX_PRE, "", throwable, E);
            postException(throwable, 2);
        }
    }

    public static void printStackTrace(Throwable throwable, int level) {
        if (enableLog && throwable != null) {
            Log.e(TAG_PRE + EX_PRE, "", throwable);
            notifyLog(TAG_PRE + EX_PRE, "", throwable, E);
            postException(throwable, level);
        }
    }

    public static void setEnableLog(boolean enable) {
        enableLog = enable;
    }

    public static boolean isLogEnabled() {
        return enableLog;
    }

    public static interface ILogListener {
        void log(String tag, String msg, Throwable throwable, String level);
    }


}
