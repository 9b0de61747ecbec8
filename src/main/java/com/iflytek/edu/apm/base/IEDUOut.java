/*
 * Asynchronous result: onSuccess with the data, or onError with a code and message.
 */
package com.iflytek.edu.apm.base;

/**
 * 异步结果回调
 */
public interface IEDUOut<T> {
    void onSuccess(T data);

    void onError(int code, String msg);
}
