/*
 * The environments the APM can run in, from development to release.
 */
package com.iflytek.edu.apm.base.core;

/**
 * APM运行环境
 */
public enum APMEnv {
    DEV, TEST, PRE, RELEASE
}
