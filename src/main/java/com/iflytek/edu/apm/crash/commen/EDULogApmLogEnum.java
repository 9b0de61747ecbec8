/*
 * Describes the two crash log kinds, Java and native. Each has a display name, a store type, an
 * upload type and an upload level, and both use type "error" with level 2.
 */
package com.iflytek.edu.apm.crash.commen;

/**
 * 存储和上传的日志类型枚举（崩溃类）
 */
public enum EDULogApmLogEnum {
    CRASH_JAVA("Java崩溃", "error", "error", 2),
    CRASH_NATIVE("Native崩溃", "error", "error", 2);

    public final String logName;    //日志名称
    public final String logTypeForStore;    //存储日志类型
    public final String logTypeForUpload;    //上传日志类型
    public final int logUploadLevel;     //日志上传级别

    EDULogApmLogEnum(String logName, String logTypeForStore, String logTypeForUpload, int logUploadLevel) {
        this.logName = logName;
        this.logTypeForStore = logTypeForStore;
        this.logTypeForUpload = logTypeForUpload;
        this.logUploadLevel = logUploadLevel;
    }
}
