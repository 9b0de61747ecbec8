/*
 * Turns an ANR trace file into a stored JSON event. findMainTraceStack pulls the frames of the
 * main thread's block out of the trace, and packAnrEvent wraps that text in an EDUAnrBean. The
 * bean gets fixed ANR/java labels, device and common fields, and the upload URL, then
 * packForStorage packs it. User id and global extras come from the EDULogAnrConfig singleton,
 * which the collector writes through setUserId and setExtendInfoMap.
 */
package com.iflytek.edu.apm.crash.anr;

import android.text.TextUtils;

import com.iflytek.edu.apm.base.core.APMCore;
import com.iflytek.edu.apm.base.utils.EDUJsonUtil;
import com.iflytek.edu.apm.base.utils.EDULog;
import com.iflytek.edu.apm.crash.commen.AppLifecycleCallback;
import com.iflytek.edu.apm.crash.commen.EDULogApmLogEnum;
import com.iflytek.edu.log.bizbase.pack.BasePacker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Map;

import org.json.JSONObject;

public class EDULogAnrContentPackHelper extends BasePacker {
    private static final String TAG = "EDULogAnrContentPackHelper";

    private static final int STACK_LEN = 50;

    @Override
    protected String getUserId() {
        return EDULogAnrConfig.getInstance().getUserId();
    }

    @Override
    protected Map<String, Object> getGlobalExt() {
        return EDULogAnrConfig.getInstance().getGlobalExtMap();
    }

    /**
     * Calls on one helper are serialized, since several upload callbacks may finish at once.
     */
    public synchronized JSONObject packAnrEvent(String msg, long collectTime, String logUrl) {
        EDUAnrBean data = new EDUAnrBean();
        data.setEtp("ANR");
        data.setEtag("java");
        data.setEst(msg);

        // 取第一行作为异常描述
        int index = msg.indexOf('\n');
        // For msg "at a.B.c(B.java:5)\nat a.D.e(D.java:9)\n", index is 18 and emsg is "at
        // a.B.c(B.java:5)". For "", indexOf gives -1 and emsg becomes "ANR_EXCEPTION".
        final String exceptionMsg = index >= 0 ? msg.substring(0, index) : TextUtils.isEmpty(msg) ? "ANR_EXCEPTION" : msg;

        data.setEmsg(exceptionMsg);

        data.setEqulog(packEquLog(AppLifecycleCallback.getInstance().isFront(), APMCore.getContext()));
        data.setAlog(packActiveLog());
        data.setFile(logUrl);

        // 添加公共字段
        packApmContentCommon(EDULogApmLogEnum.CRASH_JAVA.logTypeForUpload, data);
        // 重设时间
        data.setCrtTs(collectTime);

        return packForStorage(EDUJsonUtil.toJsonString(data), EDULogApmLogEnum.CRASH_JAVA.logTypeForUpload,
                EDULogApmLogEnum.CRASH_JAVA.logUploadLevel);
    }

    /**
     * This returns an empty alog here; it is protected, so a subclass can supply one.
     */
    protected String packActiveLog() {
        return "";
    }


    /**
     * 读取主线程的堆栈，最多取 STACK_LEN 行，遇到空行结束
     *
     * @param file trace文件
     * @return 主线程堆栈，读取失败时返回空串
     */
    public String findMainTraceStack(File file) {
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {

            StringBuilder sb = new StringBuilder();
            String line;
            boolean findMainThread = false;
            int stackCount = 0;
            while ((line = br.readLine()) != null) {
                // Once a line starting with "main" in quotes and containing tid=1 is seen, the
                // flag stays true for the rest of the read.
                if (line.startsWith("\"main\"") && line.contains("tid=1")) {
                    findMainThread = true;
                }

                if (!findMainThread) {
                    continue;
                }

                // The first blank line after the main header ends that thread's block.
                if (TextUtils.isEmpty(line)) {
                    return sb.toString();
                }

                // Only frame lines kept, so state, lock and other lines in the block are skipped.
                if (line.trim().startsWith("at")) {
                    sb.append(line);
                    sb.append("\n");
                    stackCount++;
                }
                // After 50 frames the rest of the stack is cut off.
                if (stackCount >= STACK_LEN) {
                    EDULog.e(TAG, "堆栈过长 只取 " + STACK_LEN);
                    return sb.toString();
                }
            }
            // With no main header the result is "", and at end of file whatever frames were
            // collected are returned.
            return sb.toString();
        } catch (Throwable e) {
            EDULog.e(TAG, "文件读取异常:", e);
            return "";
        }
    }
}
