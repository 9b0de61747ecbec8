/*
 * Log storage and upload component: init with a context, then add items singly or as a JSON array
 * with a result callback, upload history logs, and unInit.
 */
package com.iflytek.edu.apm.base;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 日志存储上传组件
 */
public interface IEDUStorageUploadManager {
    void init(Context context);

    void setLogBoolProp(String key, boolean value);

    void addLogItem(String itemId, JSONObject content);

    void addHighLevelItemWithoutThread(String itemId, JSONObject content);

    void addLogItemsForResult(JSONArray items, IEDUOut<String> out);

    void uploadHistoryLogs();

    void unInit();
}
