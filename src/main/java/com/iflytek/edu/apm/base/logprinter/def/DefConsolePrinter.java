/*
 * Sends each of the five levels to the matching android.util.Log call, prefixing the tag so all
 * output can be filtered under one logcat prefix.
 */
package com.iflytek.edu.apm.base.logprinter.def;

import android.util.Log;

import com.iflytek.edu.apm.center.collect.logprinter.IEDULogPrinter;

/**
 * 默认控制台输出：logcat，tag为"APM."+tag
 */
public class DefConsolePrinter implements IEDULogPrinter.IConsolePrinter {

    /**
     * Example: tag "Net" logs as "APM.Net", and a null tag becomes "APM.null" by string
     * concatenation.
     */
    private static final String PREFIX = "APM.";

    @Override
    public void v(String tag, String msg) {
        Log.v(PREFIX + tag, msg);
    }

    @Override
    public void d(String tag, String msg) {
        Log.d(PREFIX + tag, msg);
    }

    @Override
    public void i(String tag, String msg) {
        Log.i(PREFIX + tag, msg);
    }

    @Override
    public void w(String tag, String msg) {
        Log.w(PREFIX + tag, msg);
    }

    @Override
    public void e(String tag, String msg) {
        Log.e(PREFIX + tag, msg);
    }
}
