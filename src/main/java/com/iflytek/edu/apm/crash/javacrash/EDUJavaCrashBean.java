/*
 * Holds the fields of one Java crash record, which EDULogJavaContentPackHelper fills and
 * serializes to JSON; every accessor is a plain get or set except setEst, which caps the stack
 * text.
 */
package com.iflytek.edu.apm.crash.javacrash;

import android.text.TextUtils;

import com.iflytek.edu.log.bizbase.pack.ApmLogBase;

import java.util.Map;

public class EDUJavaCrashBean extends ApmLogBase {

    /**
     * Cap on est in characters (1024 × 1024 = 1,048,576); setEst keeps only the first 1,048,576
     * characters of a longer trace.
     */
    private final static int MAX_EST_LEN = 1024 * 1024;
    private String etp;// java崩溃
    private String etag;
    private String test;
    private String emsg;
    private String est;
    private String uci;//业务模块提供日志
    /**
     * Filled from packEquLog with the host's foreground flag and context, so it is a map and not
     * text like the other fields.
     */
    private Map<String, Object> equlog;
    private String alog;//用户操作日志
    private String file; // 崩溃日志链接
    private String userBehaviorLogUrl;


    public String getEtp() {
        return etp;
    }

    public void setEtp(String etp) {
        this.etp = etp;
    }

    public String getEtag() {
        return etag;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    public String getEmsg() {
        return emsg;
    }

    public void setEmsg(String emsg) {
        this.emsg = emsg;
    }

    public String getEst() {
        return est;
    }

    public void setEst(String est) {
        // Null or empty input is stored unchanged; only text longer than the cap is cut, e.g. a
        // 1,500,000-character trace keeps characters 0 to 1,048,575.
        if (!TextUtils.isEmpty(est) && est.length() > MAX_EST_LEN) {
            est = est.substring(0, MAX_EST_LEN);
        }
        this.est = est;
    }

    public String getTest() {
        return test;
    }

    public void setTest(String test) {
        this.test = test;
    }

    public String getUci() {
        return uci;
    }

    public void setUci(String uci) {
        this.uci = uci;
    }

    public Map<String, Object> getEqulog() {
        return equlog;
    }

    public void setEqulog(Map<String, Object> equlog) {
        this.equlog = equlog;
    }

    public String getAlog() {
        return alog;
    }

    public void setAlog(String alog) {
        this.alog = alog;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public String getUserBehaviorLogUrl() {
        return userBehaviorLogUrl;
    }

    public void setUserBehaviorLogUrl(String userBehaviorLogUrl) {
        this.userBehaviorLogUrl = userBehaviorLogUrl;
    }
}
