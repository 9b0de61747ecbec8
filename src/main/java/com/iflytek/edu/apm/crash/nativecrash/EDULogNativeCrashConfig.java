/*
 * Single lazily created instance of the base crash config, bound to the switch key
 * allCollect.nativeCrash.logSwitch. The synchronized getInstance keeps concurrent first calls to
 * one instance.
 */
package com.iflytek.edu.apm.crash.nativecrash;

import com.iflytek.edu.apm.crash.commen.EDULogCrashBaseConfig;

/**
 * Native崩溃采集配置信息
 */
public class EDULogNativeCrashConfig extends EDULogCrashBaseConfig {
    private static EDULogNativeCrashConfig INSTANCE;

    public synchronized static EDULogNativeCrashConfig getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new EDULogNativeCrashConfig();
        }
        return INSTANCE;
    }

    private EDULogNativeCrashConfig() {
        super("allCollect.nativeCrash.logSwitch");
    }
}
