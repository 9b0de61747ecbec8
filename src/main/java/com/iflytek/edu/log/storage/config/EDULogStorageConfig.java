/*
 * Fixed storage limits: maxCacheNum is a constant 500 with no setter.
 */
package com.iflytek.edu.log.storage.config;

/**
 * 存储配置
 */
public class EDULogStorageConfig {

    /**
     * 单次批量写入的建议上限
     */
    private final int maxCacheNum = 500;

    public int getMaxCacheNum() {
        return maxCacheNum;
    }
}
