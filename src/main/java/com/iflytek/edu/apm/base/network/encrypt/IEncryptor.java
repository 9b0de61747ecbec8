package com.iflytek.edu.apm.base.network.encrypt;

import com.iflytek.edu.apm.base.network.EncryptBean;

import java.util.HashMap;
import java.util.Map;

/**
 * 请求加密器，结果以"HTTP_HEADERS"、"HTTP_PARAMS"为键
 */
public interface IEncryptor {
    /**
     * Receives both the raw parameter map and the serialized body, and may throw any Throwable.
     * The returned map groups header values and parameter values under the two keys named above.
     */
    Map<String, HashMap<String, String>> encrypt(Map<String, Object> originParams, String bodyString,
                                                 EncryptBean encryptBean) throws Throwable;
}
