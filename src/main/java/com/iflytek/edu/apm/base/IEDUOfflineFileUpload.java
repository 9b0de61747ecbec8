/*
 * Lets a component upload files it cached while offline.
 */
package com.iflytek.edu.apm.base;

/**
 * 上传离线缓存的文件
 */
public interface IEDUOfflineFileUpload {
    void uploadOfflineCacheData();
}
