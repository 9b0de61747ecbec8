/*
 * Receives each log a collector produces, as a type and a JSON body.
 */
package com.iflytek.edu.apm.base;

import org.json.JSONObject;

/**
 * 采集器产生日志后的回调
 */
public interface IEDULogDataCollectCallback {
    void onLogCallback(String logType, JSONObject content);
}
