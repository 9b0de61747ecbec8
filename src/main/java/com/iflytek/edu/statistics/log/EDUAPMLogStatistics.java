/*
 * Static entry points for APM custom tracking that forward each call to the EDUApmTrackCollector
 * singleton. Two pairing styles exist. onEventBegin returns a traceId that the caller passes to
 * onEvent or onEventEnd. onEventTrackBegin and onEventTrackEnd instead match begin and end by
 * moduleId#eventId, so the caller keeps no id.
 */
package com.iflytek.edu.statistics.log;

import com.iflytek.edu.log.bizbase.apm.EDUApmLogEvent;
import com.iflytek.edu.statistics.log.apm.track.EDUApmTrackCollector;

/**
 * APM 自定义埋点入口
 */
public class EDUAPMLogStatistics {

    /**
     * 事件埋点
     */
    public static void onEvent(EDUApmLogEvent event) {
        EDUApmTrackCollector.getInstance().packEvent(event);
    }

    /**
     * 事件埋点，traceId 与 onEventBegin 返回的一致
     */
    public static void onEvent(EDUApmLogEvent event, String traceId) {
        EDUApmTrackCollector.getInstance().packEvent(event, traceId);
    }

    /**
     * 事件开始埋点
     *
     * @return 事件跟踪Id，传给 onEvent、onEventEnd
     */
    public static String onEventBegin(EDUApmLogEvent event) {
        return EDUApmTrackCollector.getInstance().packEventBegin(event);
    }

    /**
     * 事件结束埋点
     */
    public static void onEventEnd(EDUApmLogEvent event, String traceId) {
        EDUApmTrackCollector.getInstance().packEventEnd(event, traceId);
    }

    /**
     * 按 moduleId#eventId 配对的开始埋点
     */
    public static void onEventTrackBegin(EDUApmLogEvent event) {
        EDUApmTrackCollector.getInstance().packEventTrackBegin(event);
    }

    /**
     * 按 moduleId#eventId 配对的结束埋点
     */
    public static void onEventTrackEnd(EDUApmLogEvent event) {
        EDUApmTrackCollector.getInstance().packEventTrackEnd(event);
    }
}
