/*
 * Holds the file suffix of xlog's memory-mapped cache files.
 */
package com.iflytek.edu.apm.base.constant;

public class EDULogBaseConstant {
    /**
     * xlog内存映射缓存文件后缀
     */
    public static final String MMAP_FILE_NAME = ".mmap3";
}
