/*
 * Serializes the parameter map as a JSON object string. comJsonKeyValue takes no part in the
 * result, and null params yield "{}".
 */
package com.iflytek.edu.apm.base.network.base;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 默认包装：参数转为Json对象字符串
 */
public class DefBodyWrapper implements IBodyWrapper {
    @Override
    public String convert(HashMap<String, Object> params, String comJsonKeyValue) {
        return params == null ? "{}" : new JSONObject(params).toString();
    }
}
