/*
 * Lists each statistics log kind with a display name, a sub type used for upload, a storage type
 * and an upload level. Active, custom, boot and close logs store under the track space, while
 * manual and automatic page enter and exit logs store under the page space. Only active, boot and
 * close use level 1.
 */
package com.iflytek.edu.statistics;

public enum EDULogStasLogEnum {

    ACTIVE("活跃日志", "track", "active", 1),

    ACTIVITY_ENTER("进入页面日志(自埋点)", "page", "autoPageStart", 2),

    ACTIVITY_EXIT("退出页面日志(自埋点)", "page", "autoPageEnd", 2),

    VIEW_ENTER("进入页面日志(手动埋点)", "page", "pageStart", 2),

    VIEW_EXIT("退出页面日志(手动埋点)", "page", "pageEnd", 2),

    CUSTOM("自定义日志", "track", "custom", 2),

    APP_BOOT("应用启动日志", "track", "boot", 1),

    APP_CLOSE("应用关闭日志", "track", "close", 1);

    public String logName;
    public String logTypeForStore;
    public String logTypeForUpload;
    public int logUploadLevel;

    /**
     * logSpaceName only builds the store type, e.g. "track" gives "edu_log_track" and "page" gives
     * "edu_log_page". logUploadLevel is either 1 or 2.
     */
    EDULogStasLogEnum(String logName, String logSpaceName, String logSubTypeName, int logUploadLevel) {
        this.logName = logName;
        this.logTypeForUpload = logSubTypeName;
        this.logUploadLevel = logUploadLevel;
        this.logTypeForStore = "edu_log_" + logSpaceName;
    }

}
