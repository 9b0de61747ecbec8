/*
 * Fluent builder that collects a URL, body parameters, an optional encryptor with its EncryptBean,
 * a body wrapper and a callback, then passes them all to a new HttpClient in build(). Each setter
 * returns the same builder, so calls can be chained in any order before build.
 */
package com.iflytek.edu.apm.base.network;

import com.iflytek.edu.apm.base.network.base.IBodyWrapper;
import com.iflytek.edu.apm.base.network.base.IHttpCallback;
import com.iflytek.edu.apm.base.network.encrypt.IEncryptor;

import java.util.HashMap;

/**
 * HttpClient构建器
 */
public class HttpBuilder {
    private String mUrl;
    private final HashMap<String, Object> mHeaders = new HashMap<>();
    private final HashMap<String, Object> mParams = new HashMap<>();
    private IHttpCallback mCallback;
    private IEncryptor mEncryptor;
    private EncryptBean mEncryptBean;
    private IBodyWrapper mBodyWrapper;

    public HttpBuilder url(String url) {
        mUrl = url;
        return this;
    }

    public HttpBuilder bodyParam(String key, Object value) {
        // A repeated key replaces the earlier value, because the parameters live in a HashMap.
        mParams.put(key, value);
        return this;
    }

    public HttpBuilder encrypt(IEncryptor encryptor, EncryptBean encryptBean) {
        // Encryptor and bean are always set together in one call.
        mEncryptor = encryptor;
        mEncryptBean = encryptBean;
        return this;
    }

    public HttpBuilder bodyWrapper(IBodyWrapper bodyWrapper) {
        mBodyWrapper = bodyWrapper;
        return this;
    }

    public HttpBuilder callback(IHttpCallback callback) {
        mCallback = callback;
        return this;
    }

    /**
     * 回调在子线程，默认请求标识，不重试
     */
    public HttpClient build() {
        // Each call makes a new HttpClient. The null and false literals fill the fixed options
        // named in the method comment, and builder fields left unset arrive as null.
        return new HttpClient(mUrl, mHeaders, mParams, mCallback, null, false,
                mEncryptor, mEncryptBean, mBodyWrapper, null, false);
    }
}
