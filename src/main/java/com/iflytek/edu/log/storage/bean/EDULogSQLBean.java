/*
 * Plain row model mirroring the edu_log_info columns: EDULogSQLImpDao fills it from a cursor and
 * turns it back into ContentValues. Identity rests on logId alone. Two beans with the same id but
 * different content are equal, and beans whose ids are both null are also equal.
 */
package com.iflytek.edu.log.storage.bean;

import android.text.TextUtils;

/**
 * 数据库中的一条日志
 */
public class EDULogSQLBean {

    /**
     * Stored as the table's primary key, so a second row with the same id cannot be inserted.
     */
    private String logId;
    private String logContent;
    private int logLevel;
    private String logType;
    private String packageName;
    private long time;
    private int logContentType;
    private int logStatus;
    private String logSource;

    public String getLogId() {
        return logId;
    }

    public void setLogId(String logId) {
        this.logId = logId;
    }

    public String getLogContent() {
        return logContent;
    }

    public void setLogContent(String logContent) {
        this.logContent = logContent;
    }

    public int getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    public String getLogType() {
        return logType;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getLogContentType() {
        return logContentType;
    }

    public void setLogContentType(int logContentType) {
        this.logContentType = logContentType;
    }

    public int getLogStatus() {
        return logStatus;
    }

    public void setLogStatus(int logStatus) {
        this.logStatus = logStatus;
    }

    public String getLogSource() {
        return logSource;
    }

    public void setLogSource(String logSource) {
        this.logSource = logSource;
    }

    /**
     * 同一logId即同一条日志（缓存按此移除）
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EDULogSQLBean)) {
            return false;
        }
        // TextUtils.equals treats two null ids as equal, which matches the hashCode below.
        return TextUtils.equals(logId, ((EDULogSQLBean) o).logId);
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, keeping hashCode consistent with equals.
        return logId == null ? 0 : logId.hashCode();
    }
}
