/*
 * Immutable record kept when an event begins, holding its module id, event id, traceId and begin
 * timestamp. Only traceId and beginTs have getters, so the matching end event can reuse them.
 */
package com.iflytek.edu.statistics.log.apm.beans;

/**
 * 事件开始埋点的缓存：结束埋点据此取回 traceId 与开始时间
 */
public class EventCachedBean {
    private final String moduleId;
    private final String eventId;
    private final String traceId;
    private final long beginTs;

    public EventCachedBean(String moduleId, String eventId, String traceId, long beginTs) {
        this.moduleId = moduleId;
        this.eventId = eventId;
        this.traceId = traceId;
        this.beginTs = beginTs;
    }

    public String getTraceId() {
        return traceId;
    }

    public long getBeginTs() {
        return beginTs;
    }
}
