/*
 * Shared constants for the log agent. They cover keys read from the remote upload JSON, keys for
 * stored log records, cache file names, the cache path and thread name, and size limits.
 */
package com.iflytek.edu.log.agent.constant;

public class EDULogConstant {

    /**
     * 上报开关接口Key值
     */
    public static final String UPLOAD = "upload";
    /**
     * EDULogStorageUploadAgentHelper reads allSwitch inside the upload object; only the value "1"
     * starts the agent.
     */
    public static final String ALL_SWITCH = "allSwitch";
    public static final String ALL_COLLECT = "allCollect";

    public static final String EDU_BUNDLE_LOG_SET = "EDU_BUNDLE_LOG_SET";
    //本地
    public static final String EDU_LOG_LIST_CODE = "code";
    public static final String EDU_LOG_LIST_VALUE = "data";
    //缓存
    public static final int MAX_FILE_RECORD_DATA_SIZE = 30;//所有文件缓存记录个数
    /**
     * Same string as PLUGIN_LOG_SERVICE in EDUStorageUploadProxy, which compares it with the
     * current process name.
     */
    public static final String ACTION_LOG_SERVICE = "com.iflytek.edu.apm.hd.service.LogService";

    public static final int FLAG_NOT_FOUND = -1;
    public static final int FLAG_NO_DATA = -2;
    public static final String CURRENT_FILE_LENGTH = "CURRENT_FILE_LENGTH";
    public static final String FILE_RECORD_KEY = "allLen";
    /**
     * 512 * 1024 = 524288 bytes.
     */
    public static final int MAX_SINGLE_FILE_SIZE = 512 * 1024;//实际控制长度
    /**
     * 10 * 1024 = 10240 bytes.
     */
    public static final int SINGLE_FILE_SIZE = 10 * 1024;
    /**
     * 1024 * 1024 = 1048576 bytes.
     */
    public static final int MAX_FILE_SIZE = 1024 * 1024;//实际控制长度

    public static final byte[] SPLIT_KEY_ARR = {5,7};
    public static final String CACHE_THREAD_NAME = "HD_CACHE";//线程名称
    public static final String DEFAULT_NAME = "edu_log_hdcache_helper.log";
    public static final String DEFAULT_NAME2 = "edu_log_hdcache_helper2.log";
    public static final String DEFAULT_PATH = "/log/storage";

    public static final String DOT = ".";

}
