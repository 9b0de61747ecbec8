/*
 * Turns one parsed crash map into the stored JSON for a Java crash. packJavaCrash reads the thread
 * id, thread name and stack trace from the map and fills an EDUJavaCrashBean. It adds the host
 * callback's text, a device-state map and the two upload links, then passes the bean through
 * BasePacker's common and storage packing. The user id and global extras come from the
 * EDULogJavaCrashConfig singleton through the two overrides. The method is synchronized, so
 * concurrent calls on one helper run one at a time.
 */
package com.iflytek.edu.apm.crash.javacrash;

import android.text.TextUtils;

import com.iflytek.edu.apm.base.IEDUCrashCallback;
import com.iflytek.edu.apm.base.core.APMCore;
import com.iflytek.edu.apm.base.utils.EDUJsonUtil;
import com.iflytek.edu.apm.base.utils.EDULog;
import com.iflytek.edu.apm.crash.commen.EDULogApmLogEnum;
import com.iflytek.edu.log.bizbase.pack.BasePacker;

import java.util.Map;

import org.json.JSONObject;

/**
 * Java Crash数据结构体封装组件.
 */
public class EDULogJavaContentPackHelper extends BasePacker {
    //业务日志最大长度，超过将裁剪
    public final static int END_INDEX = 256;

    /**
     * Returns an empty string here, so alog in records built by this helper is empty.
     */
    protected String packActiveLog() {
        return "";
    }

    public synchronized JSONObject packJavaCrash(Map<String, String> crashInfoMap,
                                                 IEDUCrashCallback crashCallback,
                                                 boolean isForeground,
                                                 String logMd5Url,
                                                 String crashFileUrl
    ) {
        // A missing or empty "tid" or "tname" entry becomes "UNKNOWN", so test always has both
        // parts.
        String tid = TextUtils.isEmpty(crashInfoMap.get("tid")) ? "UNKNOWN" : crashInfoMap.get("tid");
        String tName = TextUtils.isEmpty(crashInfoMap.get("tname")) ? "UNKNOWN" : crashInfoMap.get("tname");

        String etSt = crashInfoMap.get("java stacktrace");
        String emsg = "";
        if (!TextUtils.isEmpty(etSt)) {
            // Every colon in the trace becomes a space before emsg is cut, so neither emsg nor est
            // contains a colon.
            etSt = etSt.replace(':', ' ');
            // emsg is the trace's first line: "java.lang.NullPointerException: x\n\tat ..." gives
            // "java.lang.NullPointerException  x". A one-line trace with no newline leaves emsg
            // empty.
            if (etSt.contains("\n")) {
                emsg = etSt.substring(0, etSt.indexOf("\n"));
            }
        }

        EDUJavaCrashBean contentBean = new EDUJavaCrashBean();
        //crash类型使用固定值 crash
        contentBean.setEtp("crash");
        //java_crash
        contentBean.setEtag("java");
        //日志地址
        contentBean.setUserBehaviorLogUrl(logMd5Url);
        //异常简述
        contentBean.setEmsg(emsg);
        //异常栈
        contentBean.setEst(etSt);
        // Thread name first, then id, e.g. name "main" and id "1" give "main,1".
        contentBean.setTest(String.format("%s,%s", tName, tid));
        try {
            // Host text longer than END_INDEX (256) is cut to 256 characters. Any exception from
            // the callback gives an empty uci, so the record is still built.
            String uci = crashCallback.onAppCrash();
            if (!TextUtils.isEmpty(uci) && uci.length() > END_INDEX) {
                uci = uci.substring(0, END_INDEX);
            }

            //定位日志
            contentBean.setUci(uci);
        } catch (Exception e) {
            contentBean.setUci("");
            EDULog.printStackTrace(e);
        }

        //设备状态日志，将每个宿主的程序状态封装成 equLog参与上传
        contentBean.setEqulog(packEquLog(isForeground, APMCore.getContext()));
        //用户最新操作日志
        contentBean.setAlog(packActiveLog());
        //崩溃日志文件的链接
        contentBean.setFile(crashFileUrl);
        // Runs before toJsonString, so whatever it sets on the bean is part of the serialized
        // JSON.
        packApmContentCommon(EDULogApmLogEnum.CRASH_JAVA.logTypeForUpload, contentBean);
        //数据库存储格式打包
        return packForStorage(EDUJsonUtil.toJsonString(contentBean), EDULogApmLogEnum.CRASH_JAVA.logTypeForUpload, EDULogApmLogEnum.CRASH_JAVA.logUploadLevel, true);
    }

    /**
     * User id and global extras are read from the config singleton at each packing, so values set
     * after init are used.
     */
    @Override
    protected String getUserId() {
        return EDULogJavaCrashConfig.getInstance().getUserId();
    }

    @Override
    protected Map<String, Object> getGlobalExt() {
        return EDULogJavaCrashConfig.getInstance().getGlobalExtMap();
    }
}
