package com.iflytek.edu.apm.base.network.base;

/**
 * HTTP结果回调。须以带具体泛型参数的子类使用，HttpCallback据此转换结果类型
 */
public abstract class IHttpCallback<T> {

    /**
     * Does nothing by default, so subclasses override it only when they need a start hook.
     */
    public void onStart() {
    }

    public abstract void onSuccess(T result);

    public abstract void onFailure(int code, String msg, Throwable throwable);
}
