package com.iflytek.edu.statistics.log.apm;

/**
 * APM 环境（由 EDULogConfig.setStage / setAPMEnv 设置）
 */
public enum EDUApmEnv {
    DEV,
    TEST,
    PRE,
    RELEASE
}
