/*
 * Static entry points for big-data user behaviour logging. Each call fetches the collector that
 * EDULogConfigManager selected during init and forwards the call to it. Before init, after unInit,
 * or when no collector implementing the big-data interface was created, each call logs an error
 * and does nothing.
 */
package com.iflytek.edu.statistics.log;

import com.iflytek.edu.apm.base.utils.EDUJsonUtil;
import com.iflytek.edu.apm.base.utils.EDULog;
import com.iflytek.edu.log.bizbase.IEDUBigDataCollector;
import com.iflytek.edu.statistics.log.config.EDULogConfigManager;
import com.iflytek.edu.statistics.log.user.EDUUserLogEvent;

/**
 * 大数据（用户行为）统计入口，交给初始化时创建的大数据采集组件
 */
public class EDUUserLogStatistics {

    private static final String TAG = "EDUUserLogStatistics";

    /**
     * 活跃日志
     */
    public static void onActiveLog(String moduleId, String productId) {
        IEDUBigDataCollector collector = getCollector();
        if (collector != null) {
            collector.createActiveLog(moduleId, productId);
        }
    }

    /**
     * 进入页面（手动埋点）
     */
    public static void onPageStart(String viewName) {
        IEDUBigDataCollector collector = getCollector();
        if (collector != null) {
            collector.onViewManualEnter(viewName);
        }
    }

    /**
     * 退出页面（手动埋点）
     */
    public static void onPageEnd(String viewName) {
        IEDUBigDataCollector collector = getCollector();
        if (collector != null) {
            collector.onViewManualExit(viewName);
        }
    }

    /**
     * 自定义事件
     */
    public static void trackEvent(EDUUserLogEvent event) {
        IEDUBigDataCollector collector = getCollector();
        // A null event is dropped without a log line; any other event is serialized to a JSON
        // string before it is handed over.
        if (collector != null && event != null) {
            collector.createCustomEvent(EDUJsonUtil.toJsonString(event));
        }
    }

    private static IEDUBigDataCollector getCollector() {
        // Read on every call rather than cached, so a collector set by a later init or cleared by
        // unInit is picked up.
        IEDUBigDataCollector collector = EDULogConfigManager.getInstance().getBigDataCollector();
        if (collector == null) {
            EDULog.e(TAG, "bigdata module not initialized");
        }
        return collector;
    }
}
