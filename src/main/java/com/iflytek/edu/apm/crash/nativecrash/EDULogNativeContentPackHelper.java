/*
 * Packs one native crash into a storage record. packNativeCrash fills an EDUNativeCrashBean from a
 * parsed tombstone map, a dump of the JVM thread stacks, the host's custom crash text and device
 * state. It then lets the BasePacker superclass add common fields and wrap the JSON for storage.
 * User id and global extension fields are read from the EDULogNativeCrashConfig singleton through
 * the overridden hooks, so they hold whatever was set there at packing time.
 */
package com.iflytek.edu.apm.crash.nativecrash;

import android.content.Context;
import android.text.TextUtils;

import com.iflytek.edu.apm.base.IEDUCrashCallback;
import com.iflytek.edu.apm.base.utils.EDUJsonUtil;
import com.iflytek.edu.apm.base.utils.EDULog;
import com.iflytek.edu.apm.crash.commen.EDULogApmLogEnum;
import com.iflytek.edu.log.bizbase.pack.BasePacker;

import java.util.Map;

import org.json.JSONObject;

public class EDULogNativeContentPackHelper extends BasePacker {
    private static final String TAG = "NativeCrash-EDULogNativeContentPackHelper";

    /**
     * Counted in UTF-16 chars, not bytes.
     */
    public static final int END_INDEX = 256;  /*只取 自定义崩溃数据 前256个字符*/

    /**
     * 把 crash数据 打包成 JSONObject 对象（堆栈、自定义业务数据、userId等）
     *
     * @param nativeInfoMap   堆栈
     * @param crashCallback   自定义业务数据
     * @param isFrontTask     是前台还是后台
     */
    public synchronized JSONObject packNativeCrash(Context context, Map<String, String> nativeInfoMap, IEDUCrashCallback crashCallback, boolean isFrontTask, String userBehaviorLogUrl, String crashFileUrl) {

        // The method is synchronized on this helper, so upload callbacks that finish on different
        // threads pack one crash at a time.
        EDUNativeCrashBean nativeCrashBean = new EDUNativeCrashBean();
        nativeCrashBean.setEtp("crash");
        nativeCrashBean.setEtag("native");

        // The dump is taken at packing time, not at crash time. For crash files cached by an
        // earlier launch, it shows the threads of the process doing the upload.
        String threadStackInfo = getAllThread();
        nativeCrashBean.setEmsg(getNameFromFile(nativeInfoMap));
        nativeCrashBean.setEst(getMessageFromFile(nativeInfoMap));
        nativeCrashBean.setTest(threadStackInfo);
        nativeCrashBean.setUserBehaviorLogUrl(userBehaviorLogUrl);

        try {
            // Any exception from the host callback is caught and leaves uci as "". A null callback
            // is covered too, since its NullPointerException is caught the same way.
            String crashMsg = crashCallback.onAppCrash();  /*自定义的 检测点 数据*/
            // Example: a 300-char string keeps chars 0 to 255; a null or empty string is passed
            // through unchanged.
            if(!TextUtils.isEmpty(crashMsg) && crashMsg.length() > END_INDEX){
                crashMsg = crashMsg.substring(0, END_INDEX);
            }
            nativeCrashBean.setUci(crashMsg);
        }catch (Exception e){
            nativeCrashBean.setUci("");
            EDULog.printStackTrace(e);
        }

        nativeCrashBean.setEqulog(packEquLog(isFrontTask, context));
        nativeCrashBean.setAlog(packActiveLog());
        nativeCrashBean.setFile(crashFileUrl); /*压缩包文件地址*/

        //追加 公共内容（存储需要）
        packApmContentCommon(EDULogApmLogEnum.CRASH_NATIVE.logTypeForUpload,nativeCrashBean);

        //源数据打包 给存储
        return packForStorage(EDUJsonUtil.toJsonString(nativeCrashBean), EDULogApmLogEnum.CRASH_NATIVE.logTypeForUpload, EDULogApmLogEnum.CRASH_NATIVE.logUploadLevel, true);
    }

    @Override
    protected String getUserId() {
        return EDULogNativeCrashConfig.getInstance().getUserId();
    }

    /**
     * Returns "", so alog is empty in every record unless a subclass overrides this method.
     */
    protected String packActiveLog() {
        return "";
    }

    @Override
    protected Map<String, Object> getGlobalExt() {
        return EDULogNativeCrashConfig.getInstance().getGlobalExtMap();
    }

    /**
     * Takes the first backtrace line and keeps the text after its last '/'. For example, "#00 pc
     * 0001 /system/lib/libc.so (abort+58)" gives "libc.so (abort+58)". A missing or empty
     * backtrace gives "".
     */
    private String getNameFromFile(Map<String, String> nativeInfoMap) {
        String result = "";
        String stackTrace = nativeInfoMap.get("backtrace");
        if (TextUtils.isEmpty(stackTrace)) {
            return result;
        }
        String[] lines = stackTrace.split("\n");
        String line = "";
        if (lines.length > 0) {
            line = lines[0];
        }

        if (!TextUtils.isEmpty(line)) {
            String[] words = line.split("/");
            int len = words.length;
            if (len > 0) {
                result = result + words[len - 1];
            }
        }
        return result;
    }

    /**
     * Builds the readable crash text stored as est. Lines are joined with the platform line
     * separator. A key absent from the map is written as the text "null" by StringBuilder.append
     * and String.format.
     */
    private String getMessageFromFile(Map<String, String> nativeInfo) {
        StringBuilder sb = new StringBuilder();
        sb.append("Process Name: ").append(nativeInfo.get("pname")).append(System.getProperty("line.separator"));
        sb.append("Thread Name: ").append(nativeInfo.get("tname")).append(System.getProperty("line.separator"));
        String format = String.format("pid: %s, tid: %s >>> %s <<<", nativeInfo.get("pid"), nativeInfo.get("tid"), nativeInfo.get("tname"));
        sb.append(format).append(System.getProperty("line.separator"));
        format = String.format("signal: %s, code: %s, fault addr: %s", nativeInfo.get("signal"), nativeInfo.get("code"), nativeInfo.get("fault addr"));
        sb.append(format).append(System.getProperty("line.separator"));
        sb.append(nativeInfo.get("registers")).append(System.getProperty("line.separator"));
        sb.append("backtrace:").append(System.getProperty("line.separator"));
        sb.append(nativeInfo.get("backtrace")).append(System.getProperty("line.separator"));
        sb.append("--- --- --- ---").append(System.getProperty("line.separator"));
        sb.append("stack:").append(System.getProperty("line.separator"));
        sb.append(nativeInfo.get("stack")).append(System.getProperty("line.separator"));
        sb.append("--- --- --- ---").append(System.getProperty("line.separator"));
        sb.append("build id:").append(System.getProperty("line.separator"));
        sb.append(nativeInfo.get("build id")).append(System.getProperty("line.separator"));
        return sb.toString();
    }

    //获取所有线程信息
    private String getAllThread() {
        // Each thread is written as a "#name(id)" line followed by one line per stack frame.
        // Thread order follows the map returned by Thread.getAllStackTraces. Any exception makes
        // the whole dump "".
        try {
            Map<Thread, StackTraceElement[]> threadMap = Thread.getAllStackTraces();
            StringBuilder threadInfo = new StringBuilder();

            EDULog.d(TAG, "线程总数 " + threadMap.size());
            for (Map.Entry<Thread, StackTraceElement[]> entry : threadMap.entrySet()) {
                Thread thread = entry.getKey();
                StackTraceElement[] stackTraceElement = entry.getValue();

                threadInfo.append("#").append(thread.getName()).append("(").append(thread.getId()).append(")").append("\n");

                for (StackTraceElement traceElement : stackTraceElement) {
                    threadInfo.append(traceElement.toString()).append("\n");
                }
            }

            return threadInfo.toString();
        } catch (Exception e) {
            EDULog.printStackTrace(e);
        }

        return "";
    }
}
