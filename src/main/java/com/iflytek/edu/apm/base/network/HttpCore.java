/*
 * Process-wide holder of one OkHttpClient with 30-second connect, read and write timeouts and a
 * single RetryInterceptor. getInstance creates it lazily with double-checked locking. addRetry
 * registers URLs on the same interceptor instance the client already holds, so the client never
 * has to be rebuilt.
 */
package com.iflytek.edu.apm.base.network;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * 共享的OkHttpClient，带重试拦截器
 */
public class HttpCore {

    /**
     * volatile keeps the double-checked locking in getInstance from handing a half-built instance
     * to another thread.
     */
    private static volatile HttpCore sInstance;

    /**
     * This instance is both installed in the client and the one that addRetry feeds.
     */
    private final RetryInterceptor mRetryInterceptor = new RetryInterceptor();

    private final OkHttpClient mOkHttpClient;

    private HttpCore() {
        mOkHttpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(mRetryInterceptor)
                .build();
    }

    public static HttpCore getInstance() {
        if (sInstance == null) {
            synchronized (HttpCore.class) {
                if (sInstance == null) {
                    sInstance = new HttpCore();
                }
            }
        }
        return sInstance;
    }

    /**
     * 该URL的请求失败后按重试策略重试
     */
    public void addRetry(String url) {
        mRetryInterceptor.add(url);
    }

    public OkHttpClient getOkHttpClient() {
        return mOkHttpClient;
    }
}
