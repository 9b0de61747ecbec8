/*
 * Content of one APM custom tracking log. It extends ApmLogBase with event and module ids,
 * extension fields, a status, a start or end tag, the traceId linking begin and end, the session
 * id and a duration in milliseconds. Only setters exist.
 */
package com.iflytek.edu.statistics.log.apm.beans;

import com.iflytek.edu.log.bizbase.pack.ApmLogBase;

import java.util.Map;

/**
 * APM 自定义埋点日志内容
 */
public class EventTrackApmTrack extends ApmLogBase {
    private String evtId;   // 事件id
    private String modId;   // 模块id
    private Map<String, String> ext;    // 扩展字段
    private String status;  // 事件状态 0:失败 1:成功
    private String tag;     // start / end
    private String traceId; // 事件跟踪id
    private String sid;     // 会话id
    private long dur;       // 事件耗时(ms)

    public void setEvtId(String evtId) {
        this.evtId = evtId;
    }

    public void setModId(String modId) {
        this.modId = modId;
    }

    public void setExt(Map<String, String> ext) {
        this.ext = ext;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public void setDur(long dur) {
        this.dur = dur;
    }
}
