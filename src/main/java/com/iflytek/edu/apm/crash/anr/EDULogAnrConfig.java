/*
 * Single lazily created ANR collection config whose component switch reads the key
 * "allCollect.anr.logSwitch". getInstance is synchronized, so concurrent first calls still create
 * only one instance.
 */
package com.iflytek.edu.apm.crash.anr;

import com.iflytek.edu.apm.crash.commen.EDULogCrashBaseConfig;

/**
 * ANR采集配置信息
 */
public class EDULogAnrConfig extends EDULogCrashBaseConfig {
    private static EDULogAnrConfig INSTANCE;

    public synchronized static EDULogAnrConfig getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new EDULogAnrConfig();
        }
        return INSTANCE;
    }

    private EDULogAnrConfig() {
        super("allCollect.anr.logSwitch");
    }
}
