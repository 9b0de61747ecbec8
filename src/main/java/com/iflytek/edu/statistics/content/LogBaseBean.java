/*
 * Holds the fields that every log record shares: record id, timestamp, user, debug flag, sequence
 * number, session, channel, device identifiers, network details, app details and a global
 * extension string. They are plain getter/setter pairs that check nothing, so any value, null
 * included, is stored as given. The subclasses shown add their own type-specific fields on top.
 * toString prints only some of these fields, and renames a few of them.
 */
package com.iflytek.edu.statistics.content;

/**
 * @description 日志基础数据类
 */
public class LogBaseBean {
    private String logId;//记录id
    /**
     * Boxed Long, unlike the primitive idxId, so it stays null until set.
     */
    private Long crtTs;//时间戳
    private String uId;//用户id
    /**
     * Stored as a plain int with no range check, so values other than 0 and 1 are kept as given.
     */
    private int dbgMdl;//0 正常模式；1调试模式
    /**
     * Primitive, so an unset sequence number reads as 0 and can't be told apart from a real 0.
     */
    private long idxId;//消息序号
    private String type;    //日志类型
    private String sid;//会话标识
    private String colDownCnl; //安装渠道
    private String ardId; //设备标识
    private String imei; //手机串号
    private String imsi; //SIM卡标识
    private String sn; //设备序列号
    private String mac; //硬件地址
    private String oldDevId; //旧设备id
    private String osVer;//操作系统与版本
    private String netOpr;//当前运营商
    private String netType;//当前网络类型
    private String appId;//app编号
    private String appVer;//应用版本
    private String appPkg;//应用包名
    private String appName;//应用名
    private String sdkVer;//sdk版本
    private String gExtData;//全局扩展字段

    public String getColDownCnl() {
        return colDownCnl;
    }

    public void setColDownCnl(String colDownCnl) {
        this.colDownCnl = colDownCnl;
    }

    public String getArdId() {
        return ardId;
    }

    public void setArdId(String ardId) {
        this.ardId = ardId;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getImsi() {
        return imsi;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public long getIdxId() {
        return idxId;
    }

    public void setIdxId(long idxId) {
        this.idxId = idxId;
    }

    public int getDbgMdl() {
        return dbgMdl;
    }

    public void setDbgMdl(int dbgMdl) {
        this.dbgMdl = dbgMdl;
    }

    public String getOldDevId() {
        return oldDevId;
    }

    public void setOldDevId(String oldDevId) {
        this.oldDevId = oldDevId;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLogId() {
        return logId;
    }

    public void setLogId(String logId) {
        this.logId = logId;
    }

    /**
     * May return null; a caller that unboxes the result into a long throws NullPointerException
     * when no timestamp was set.
     */
    public Long getCrtTs() {
        return crtTs;
    }

    public void setCrtTs(Long crtTs) {
        this.crtTs = crtTs;
    }

    public String getOsVer() {
        return osVer;
    }

    public void setOsVer(String osVer) {
        this.osVer = osVer;
    }

    public String getNetOpr() {
        return netOpr;
    }

    public void setNetOpr(String netOpr) {
        this.netOpr = netOpr;
    }

    public String getNetType() {
        return netType;
    }

    public void setNetType(String netType) {
        this.netType = netType;
    }

    /**
     * Accessor names keep the field's lowercase second letter (getuId, setuId, getgExtData,
     * setgExtData), so callers have to use these exact spellings.
     */
    public String getuId() {
        return uId;
    }

    public void setuId(String uId) {
        this.uId = uId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppVer() {
        return appVer;
    }

    public void setAppVer(String appVer) {
        this.appVer = appVer;
    }

    public String getAppPkg() {
        return appPkg;
    }

    public void setAppPkg(String appPkg) {
        this.appPkg = appPkg;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getSdkVer() {
        return sdkVer;
    }

    public void setSdkVer(String sdkVer) {
        this.sdkVer = sdkVer;
    }

    public String getgExtData() {
        return gExtData;
    }

    public void setgExtData(String gExtData) {
        this.gExtData = gExtData;
    }

    @Override
    public String toString() {
        // Prints 13 of the 23 fields. It leaves out dbgMdl, idxId, sid, colDownCnl and every
        // device identifier, and labels osVer, uId and gExtData as sysVer, userUniId and extData.
        // The prefix is always "LogBaseBean", and subclass fields don't appear because the
        // subclasses shown don't override this method.
        return "LogBaseBean{" +
                "type='" + type + '\'' +
                ", logId='" + logId + '\'' +
                ", crtTs=" + crtTs +
                ", sysVer='" + osVer + '\'' +
                ", netOpr='" + netOpr + '\'' +
                ", netType='" + netType + '\'' +
                ", userUniId='" + uId + '\'' +
                ", appId='" + appId + '\'' +
                ", appVer='" + appVer + '\'' +
                ", appPkg='" + appPkg + '\'' +
                ", appName='" + appName + '\'' +
                ", sdkVer='" + sdkVer + '\'' +
                ", extData='" + gExtData + '\'' +
                '}';
    }
}
