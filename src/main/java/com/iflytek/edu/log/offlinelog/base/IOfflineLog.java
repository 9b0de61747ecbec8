/*
 * Per-source contract that AbsOfflineLog implements: configure, archive stored rows into files,
 * then upload the files.
 */
package com.iflytek.edu.log.offlinelog.base;

import com.iflytek.edu.log.offlinelog.OfflineLogConfig;

/**
 * 单一来源的离线日志
 */
public interface IOfflineLog {

    void init(OfflineLogConfig config);

    void updateConfig(OfflineLogConfig config);

    void queryAndStoreAsFile();

    void triggerUpload();
}
