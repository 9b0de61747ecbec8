/*
 * Reports a database outcome, passing a result of type T to onSuccess.
 */
package com.iflytek.edu.log.storage.callback;

/**
 * 数据库操作结果回调（带结果）
 */
public interface IEDUSQLExecCallback<T> {

    void onSuccess(T t);

    void onFail();
}
