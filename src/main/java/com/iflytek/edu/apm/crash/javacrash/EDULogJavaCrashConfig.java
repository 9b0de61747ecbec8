/*
 * Single lazily created instance of the base crash config, bound to the switch key
 * allCollect.javaCrash.logSwitch. The synchronized getInstance keeps concurrent first calls to one
 * instance.
 */
package com.iflytek.edu.apm.crash.javacrash;

import com.iflytek.edu.apm.crash.commen.EDULogCrashBaseConfig;

/**
 * Java崩溃采集配置信息
 */
public class EDULogJavaCrashConfig extends EDULogCrashBaseConfig {
    private static EDULogJavaCrashConfig INSTANCE;

    public synchronized static EDULogJavaCrashConfig getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new EDULogJavaCrashConfig();
        }
        return INSTANCE;
    }

    private EDULogJavaCrashConfig() {
        super("allCollect.javaCrash.logSwitch");
    }
}
