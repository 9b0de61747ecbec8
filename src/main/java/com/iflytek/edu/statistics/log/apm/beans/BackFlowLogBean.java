/*
 * Shape of a back-flow log: a logType plus a nested Data that holds the user id, the log text, the
 * address of an uploaded file, extra fields, a source type and a business id. Only setters are
 * defined, on both classes.
 */
package com.iflytek.edu.statistics.log.apm.beans;

import java.util.Map;

/**
 * 回流日志：文本与上传文件的地址
 */
public class BackFlowLogBean {
    private String logType;
    private Data data;

    public void setLogType(String logType) {
        this.logType = logType;
    }

    public void setData(Data data) {
        this.data = data;
    }

    /**
     * Static nested class, so a Data can be built without an enclosing bean and attached later
     * with setData.
     */
    public static class Data {
        private String userId;
        private String logText;
        private String logUrl;
        private Map<String, String> extData;
        private String sourceType;
        private String bizId;

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public void setLogText(String logText) {
            this.logText = logText;
        }

        public void setLogUrl(String logUrl) {
            this.logUrl = logUrl;
        }

        public void setExtData(Map<String, String> extData) {
            this.extData = extData;
        }

        public void setSourceType(String sourceType) {
            this.sourceType = sourceType;
        }

        public void setBizId(String bizId) {
            this.bizId = bizId;
        }
    }
}
