/*
 * Asks the app for extra crash-time text; the callback may throw.
 */
package com.iflytek.edu.apm.base;

/**
 * 崩溃时由业务方补充的信息
 */
public interface IEDUCrashCallback {
    String onAppCrash() throws Exception;
}
