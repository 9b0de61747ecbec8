/*
 * Holds the application context for the APM base layer and initialises the base utilities with it.
 */
package com.iflytek.edu.apm.base.core;

import android.content.Context;

import com.iflytek.edu.apm.base.utils.EDULogBaseUtils;

/**
 * APM基础层入口，持有Application上下文
 */
public class APMCore {

    private static Context sContext;

    private APMCore() {
    }

    /**
     * SDK初始化时调用，同时初始化基础工具
     */
    public static void init(Context context) {
        if (context == null) {
            return;
        }
        sContext = context.getApplicationContext();
        EDULogBaseUtils.init(sContext);
    }

    public static Context getContext() {
        // Before init, or when init got a null context, this falls back to the context
        // EDULogBaseUtils holds.
        return sContext != null ? sContext : EDULogBaseUtils.getAppContext();
    }
}
