/*
 * Holds the fields of one ANR event: its type, tag, first-line message, stack text, device data,
 * activity log and uploaded file URL. EDULogAnrContentPackHelper.packAnrEvent fills an instance
 * through the setters, then converts it to a JSON string with EDUJsonUtil. The setters store their
 * values as given, except setEst, which shortens over-long stacks.
 */
package com.iflytek.edu.apm.crash.anr;

import android.text.TextUtils;

import com.iflytek.edu.log.bizbase.pack.ApmLogBase;

import java.util.Map;

public class EDUAnrBean extends ApmLogBase {

    /**
     * 最大字符上限
     */
    private static final int MAX_EST_LEN = 1024 * 1024;

    /**
     * 异常类型
     */
    private String etp;

    /**
     * 异常标签
     * anr ： java
     */
    private String etag;

    /**
     * 异常的描述
     */
    private String emsg;

    /**
     * 堆栈，超过 MAX_EST_LEN 时截断
     */
    private String est;

    /**
     * 自定义堆栈信息
     */
    private String test;

    /**
     * 通用alog
     */
    private String alog;

    /**
     * 用户的behavior_log 文件地址
     */
    private String userBehaviorLogUrl;

    /**
     * 上传后的文件地址
     */
    private String file;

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

    /**
     * A 2,000,000-char stack keeps its first 1,048,576 chars; null, empty or shorter values are
     * stored unchanged.
     */
    public void setEst(String est) {
        if (!TextUtils.isEmpty(est) && est.length()>MAX_EST_LEN) {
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

    private String uci;

    public String getUci() {
        return uci;
    }

    public void setUci(String uci) {
        this.uci = uci;
    }

    /**
     * packAnrEvent fills this with the packEquLog result for the foreground state and app context.
     */
    private Map<String, Object> equlog;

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
