package com.iflytek.edu.log.bizbase.process;

/**
 * EDULogDataProvider 提供的数据类型，val 为 UriMatcher 的匹配码
 */
public enum DataSource {
    SP(1);

    public final int val;

    DataSource(int val) {
        this.val = val;
    }
}
