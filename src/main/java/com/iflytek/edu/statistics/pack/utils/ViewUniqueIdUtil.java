/*
 * Builds a page id for each visit by hashing the view path with a random UUID and the current
 * time, so two calls for the same path give different ids.
 */
package com.iflytek.edu.statistics.pack.utils;

import com.iflytek.edu.apm.base.utils.EDULogBaseUtils;

import java.util.UUID;

/**
 * 页面唯一ID生成工具类：每次进入页面生成一个新的ID，进入和退出日志共用
 */
public class ViewUniqueIdUtil {

    private ViewUniqueIdUtil() {
    }

    /**
     * 32位小写十六进制，由页面路径、随机UUID和当前时间计算
     */
    public static String getUniqueId(String viewPath) {
        // A null viewPath is joined as the text "null" by string concatenation and does not fail.
        return EDULogBaseUtils.md5(viewPath + UUID.randomUUID() + System.currentTimeMillis());
    }
}
