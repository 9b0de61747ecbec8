/*
 * Reports the outcome of a database operation that yields no value.
 */
package com.iflytek.edu.log.storage.callback;

/**
 * 数据库操作结果回调
 */
public interface IEDUBaseSQLExecCallback {

    void onSuccess();

    void onFail();
}
