/*
 * Holds the fields of one native crash log entry. Common fields come from ApmLogBase. The packer
 * fills it through setters and serialises it to JSON. The est and test setters cut oversized text
 * to a fixed char limit. The other setters store values as given.
 */
package com.iflytek.edu.apm.crash.nativecrash;

import android.text.TextUtils;

import com.iflytek.edu.log.bizbase.pack.ApmLogBase;

import java.util.Map;

//emsg	Y	string	错误提示信息
//est	Y	string	堆栈信息,最大1M
//test	N	string	所有线程堆栈信息,最大1M
//file	Y	string	native崩溃的文件(压缩后上传)

/**
 * 公共字段封装在 ApmLogBase 中
 */
public class EDUNativeCrashBean extends ApmLogBase {
    private String etp;  /*崩溃类型*/
    private String etag; /*崩溃标签*/
    private String emsg; /*崩溃错误信息*/
    private String est;  /*崩溃堆栈信息*/
    private String test; /*所有线程堆栈*/
    /**
     * Not limited here; the packer already cuts it to 256 chars before setting it.
     */
    private String uci;  /*自定义崩溃数据*/

    private String file; /*native崩溃的文件压缩包地址*/
    private Map<String,Object> equlog;  /*崩溃采集设备状态*/
    private String alog;   /* 最近操作步骤*/
    private String userBehaviorLogUrl;  /*本地缓存的操作流数据的 fileStore文件地址*/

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
     * One mebi of chars (1,048,576 UTF-16 units), not bytes, so the encoded size can be larger.
     */
    private static final int MAX_EST_LEN = 1024 * 1024; /*1M*/
    /**
     * A longer text keeps chars 0 to 1,048,575; null or empty values are stored unchanged.
     */
    public void setEst(String est) {
        if( !TextUtils.isEmpty(est) && est.length() > MAX_EST_LEN ){
            est = est.substring(0, MAX_EST_LEN);
        }
        this.est = est;
    }
    public String getTest() {
        return test;
    }

    /**
     * Uses the same limit as est, so the thread dump is cut to 1,048,576 chars in the same way.
     */
    public void setTest(String test) {
        if( !TextUtils.isEmpty(test) && test.length() > MAX_EST_LEN ){
            test = test.substring(0, MAX_EST_LEN);
        }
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
