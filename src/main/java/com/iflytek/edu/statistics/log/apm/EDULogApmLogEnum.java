/*
 * Lists the log kinds the SDK stores and uploads. Each has a display name, the type string used
 * for storing, the type string used for uploading, and an upload level; all three share level 2.
 */
package com.iflytek.edu.statistics.log.apm;

/**
 * 存储和上传的日志类型枚举（APM 埋点、自定义异常、回流日志）
 */
public enum EDULogApmLogEnum {
    TRACK_JAVA("APM自定义埋点", "track", "track", 2),
    EXCEPTION_JAVA("自定义异常", "error", "error", 2),
    BACK_FLOW("回流日志", "backFlow", "backFlow", 2);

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
