/*
 * Setter-only holder of the V3 common APM fields. It mirrors ApmLogBase but uses logType and
 * eventTime in place of type and crtTs, and it has no appPkg. No field has a getter, so values can
 * leave the object only by reflection over its private fields.
 */
package com.iflytek.edu.log.bizbase.pack;

import java.util.Map;

/**
 * APM 日志公共字段（V3），由 BasePacker.packApmContentCommonV3 填充，按字段名序列化
 */
public class ApmLogBaseV3 {
    private String logType;
    private String logId;
    /**
     * eventTime is a primitive long, so it reads as 0 when never set.
     */
    private long eventTime;
    private String osVer;
    private String netOpr;
    private String netType;
    private String uId;
    private String appId;
    private String appVer;
    private String idxId;
    /**
     * setExtData keeps the caller's map reference, not a copy.
     */
    private Map<String, Object> extData;
    private String colDownCnl;

    public void setLogType(String logType) {
        this.logType = logType;
    }

    public void setLogId(String logId) {
        this.logId = logId;
    }

    public void setEventTime(long eventTime) {
        this.eventTime = eventTime;
    }

    public void setOsVer(String osVer) {
        this.osVer = osVer;
    }

    public void setNetOpr(String netOpr) {
        this.netOpr = netOpr;
    }

    public void setNetType(String netType) {
        this.netType = netType;
    }

    public void setuId(String uId) {
        this.uId = uId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppVer(String appVer) {
        this.appVer = appVer;
    }

    public void setIdxId(String idxId) {
        this.idxId = idxId;
    }

    public void setExtData(Map<String, Object> extData) {
        this.extData = extData;
    }

    public void setColDownCnl(String colDownCnl) {
        this.colDownCnl = colDownCnl;
    }
}
