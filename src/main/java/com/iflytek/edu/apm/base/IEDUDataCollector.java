/*
 * Log collector contract: init with a context, register the callback that receives logs, then
 * start, stop and unInit.
 */
package com.iflytek.edu.apm.base;

import android.content.Context;

import java.util.Map;

/**
 * 日志采集器
 */
public interface IEDUDataCollector {
    void init(Context context);

    void registerCollectionCallback(IEDULogDataCollectCallback callback);

    void setExtendInfoMap(Map<String, String> map);

    void start();

    void stop();

    void unInit();
}
