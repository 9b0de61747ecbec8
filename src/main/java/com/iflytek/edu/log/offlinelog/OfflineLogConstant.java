/*
 * Shared names: the offline worker thread name and the suffix that marks encrypted offline files.
 */
package com.iflytek.edu.log.offlinelog;

/**
 * 离线日志常量
 */
public class OfflineLogConstant {

    public static final String OFFLINE_THREAD_NAME = "EDUOfflineLog";

    /**
     * 加密文件后缀
     */
    public static final String ENCRYPT_FILE_SUFFIX = ".ifly";
}
