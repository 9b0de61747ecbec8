/*
 * Mutable holder of the common APM log fields. Every field has a setter, but only logId, idxId,
 * extData and appPkg have getters, so Java code can read the other fields only by reflection over
 * the private fields.
 */
package com.iflytek.edu.log.bizbase.pack;

import java.util.Map;

/**
 * APM 日志公共字段，由 BasePacker.packApmContentCommon 填充，按字段名序列化
 */
public class ApmLogBase {
    private String type;
    private String logId;
    /**
     * crtTs is a primitive long, so it stays 0, never null, when no one sets it.
     */
    private long crtTs;
    private String osVer;
    private String netOpr;
    private String netType;
    private String uId;
    private String appId;
    private String appVer;
    private String idxId;
    /**
     * setExtData stores the caller's map reference without copying it, so later changes to that
     * map show up here.
     */
    private Map<String, Object> extData;
    private String colDownCnl;
    private String appPkg;

    public void setType(String type) {
        this.type = type;
    }

    public String getLogId() {
        return logId;
    }

    public void setLogId(String logId) {
        this.logId = logId;
    }

    public void setCrtTs(long crtTs) {
        this.crtTs = crtTs;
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

    public String getIdxId() {
        return idxId;
    }

    public void setIdxId(String idxId) {
        this.idxId = idxId;
    }

    public Map<String, Object> getExtData() {
        return extData;
    }

    public void setExtData(Map<String, Object> extData) {
        this.extData = extData;
    }

    public void setColDownCnl(String colDownCnl) {
        this.colDownCnl = colDownCnl;
    }

    public String getAppPkg() {
        return appPkg;
    }

    public void setAppPkg(String appPkg) {
        this.appPkg = appPkg;
    }
}
