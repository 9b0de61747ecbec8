package com.iflytek.edu.apm.base.network.base;

import java.util.HashMap;

/**
 * 把请求参数包装成Body字符串
 */
public interface IBodyWrapper {
    /**
     * Implementations may throw any Throwable while building the body.
     */
    String convert(HashMap<String, Object> params, String comJsonKeyValue) throws Throwable;
}
