/*
 * Adds APM event packing to the data collector contract: packEvent with or without a trace id,
 * packEventBegin returning a String, packEventEnd taking a trace id, and a track begin/end pair.
 */
package com.iflytek.edu.log.bizbase;

import com.iflytek.edu.apm.base.IEDUDataCollector;
import com.iflytek.edu.log.bizbase.apm.EDUApmLogEvent;

/**
 * APM 埋点采集组件
 */
public interface IEDUApmTrackCollector extends IEDUDataCollector {

    void packEvent(EDUApmLogEvent event);

    void packEvent(EDUApmLogEvent event, String traceId);

    String packEventBegin(EDUApmLogEvent event);

    void packEventEnd(EDUApmLogEvent event, String traceId);

    void packEventTrackBegin(EDUApmLogEvent event);

    void packEventTrackEnd(EDUApmLogEvent event);
}
