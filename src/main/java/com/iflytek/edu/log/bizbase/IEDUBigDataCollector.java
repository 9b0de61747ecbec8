package com.iflytek.edu.log.bizbase;

import android.content.Context;
import android.view.View;

import com.iflytek.edu.apm.base.IEDULogDataCollectCallback;

import java.util.Map;

import org.json.JSONObject;

/**
 * 大数据统计组件接口
 */
public interface IEDUBigDataCollector {

    void init(Context context);

    void registerCollectionCallback(IEDULogDataCollectCallback callback);

    void start();

    void stop();

    void setLogcatEnable(boolean enable);

    void setExtendInfoMap(Map<String, String> extendInfoMap);

    void unInit();

    /**
     * 请求远端配置时携带的信息
     */
    JSONObject getInfoForStrategy();

    /**
     * 活跃日志
     */
    void createActiveLog(String moduleName, String productId);

    /**
     * 给WebView注入H5埋点桥
     */
    void loadJsTrackBridge(View webView, String loadUrl);

    /**
     * 手动页面进入/退出
     */
    void onViewManualEnter(String viewName);

    void onViewManualExit(String viewName);

    /**
     * 自定义事件，json格式
     */
    void createCustomEvent(String customData);
}
