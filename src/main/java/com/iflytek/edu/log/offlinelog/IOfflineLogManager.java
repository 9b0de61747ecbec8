/*
 * Configures the offline upload parameters, archives stored logs into files and uploads those
 * files on request.
 */
package com.iflytek.edu.log.offlinelog;

/**
 * 离线日志管理：不能上传的日志存为加密文件，之后再上传
 */
public interface IOfflineLogManager {

    void init(OfflineLogConfig config);

    void updateConfig(OfflineLogConfig config);

    void queryAndStoreAsFile();

    void triggerUpload();
}
