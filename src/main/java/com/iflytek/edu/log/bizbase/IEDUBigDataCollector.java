/*
 * Adds statistics calls to the data collector contract: a logcat switch, strategy info as JSON,
 * active logs, a JS track bridge on a View, manual view enter and exit, and custom events.
 */
package com.iflytek.edu.log.bizbase;

import android.view.View;

import com.iflytek.edu.apm.base.IEDUDataCollector;

import org.json.JSONObject;

/**
 * 大数据统计采集组件
 */
public interface IEDUBigDataCollector extends IEDUDataCollector {

    void setLogcatEnable(boolean enable);

    JSONObject getInfoForStrategy();

    void createActiveLog(String moduleName, String productId);

    void loadJsTrackBridge(View webView, String loadUrl);

    void onViewManualEnter(String viewName);

    void onViewManualExit(String viewName);

    void createCustomEvent(String customData);
}
