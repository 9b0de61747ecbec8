/*
 * Single entry point that picks one IEDUStorageUploadManager implementation by reflection and
 * forwards logging calls to it. init chooses between the local storage class and the agent class,
 * based on the current process name, which plugin classes are present and the
 * IS_FORCE_AIDL_STORAGE flag. It then instantiates the chosen class and calls its init. The other
 * methods do nothing until that has succeeded, except addLogItemsForResult, which reports an error
 * to its callback. unInit shuts the manager down and clears the field, so init can run again. Only
 * getInstance is synchronized.
 */
package com.iflytek.edu.log.agent.upload;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import com.iflytek.edu.apm.base.IEDUConfigurableComponent;
import com.iflytek.edu.apm.base.IEDUOut;
import com.iflytek.edu.apm.base.IEDUStorageUploadManager;
import com.iflytek.edu.apm.base.utils.EDULog;
import com.iflytek.edu.log.agent.utils.PackageUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class EDUStorageUploadProxy {

    private static final String TAG = "EDUStorageUploadProxy";
    private static final String IS_FORCE_AIDL_STORAGE = "IS_FORCE_AIDL_STORAGE";
    private static final String PLUGIN_STORAGE_UPLOAD_AGENT = "com.iflytek.edu.log.agent.EDULogStorageUploadAgentManager"; // Agent存储实现
    private static final String PLUGIN_STORAGE_UPLOAD = "com.iflytek.edu.log.EDULogStorageUploadManager"; //本地存储实现
    private static final String PLUGIN_LOG_SERVICE = "com.iflytek.edu.apm.hd.service.LogService";

    private IEDUStorageUploadManager mStorageUploadManager;
    private static EDUStorageUploadProxy INSTANCE;

    private EDUStorageUploadProxy() {}

    public static synchronized EDUStorageUploadProxy getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new EDUStorageUploadProxy();
        }
        return INSTANCE;
    }

    public void init(Context context, Map<String, Object> localMap) {
        // isPluginInvalid is true only when neither implementation class is present.
        if (isPluginInvalid() || context == null || localMap == null) {
            EDULog.e(TAG, "config invalid");
            return;
        }
        // A second init is ignored while a manager exists.
        if (mStorageUploadManager != null) {
            EDULog.e(TAG, "StorageUploadManager has been initialized");
            return;
        }
        try {
            //强制Agent
            boolean isForceAgent = TextUtils.equals(String.valueOf(localMap.get(IS_FORCE_AIDL_STORAGE)),"true");
            // Null when the process cannot be found, which makes isLogServiceProcess false.
            String curProcessName = getCurProcessName(context);
            boolean isLogServiceProcess = TextUtils.equals(PLUGIN_LOG_SERVICE, curProcessName);

            EDULog.d(TAG,"isLogServiceProcess:" + isLogServiceProcess
                    +",isForceAidl:" + isForceAgent
                    + ",hasStorage:" + PackageUtil.hasPlugin(PLUGIN_STORAGE_UPLOAD)
                    + ",hasLogService:" + PackageUtil.hasPlugin(PLUGIN_LOG_SERVICE));
            // 非日志进程且无Storage类或强制Agent时,初始化Agent
            Class<?> storageClass;
            // The local class is chosen in the log service process, or when it is present unless
            // LogService is present and the agent is forced. Forced with LogService absent gives
            // local; local absent gives agent. Because isPluginInvalid passed, the agent class
            // must then be present. In the log service process without the local class, forName
            // throws, the catch runs and the field stays null.
            if (isLogServiceProcess || (PackageUtil.hasPlugin(PLUGIN_STORAGE_UPLOAD)
                    && !(PackageUtil.hasPlugin(PLUGIN_STORAGE_UPLOAD)
                    && PackageUtil.hasPlugin(PLUGIN_LOG_SERVICE) && isForceAgent))) {
                //本地实现
                storageClass = Class.forName(PLUGIN_STORAGE_UPLOAD);
            } else {
                //Agent实现
                storageClass = Class.forName(PLUGIN_STORAGE_UPLOAD_AGENT);
            }
            // Needs an accessible no-arg constructor; a failure is caught below.
            Object instance = storageClass.newInstance();
            // Returns silently and the field stays null, so later calls do nothing.
            if (!(instance instanceof IEDUStorageUploadManager)) {
                return;
            }
            EDULog.d(TAG, "current storage class:" + instance.getClass() + ",process:" + android.os.Process.myPid());
            // The field is set before init; if init throws, the catch clears it again.
            mStorageUploadManager = (IEDUStorageUploadManager) instance;
            mStorageUploadManager.init(context);
        } catch (Exception e) {
            EDULog.printStackTrace(e);
            mStorageUploadManager = null;
        }
    }
    /**
     * Returns null when ActivityManager is unavailable, the process list is null or no entry has
     * this pid.
     */
    public static String getCurrentProcessNameByActivityManager(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (mActivityManager != null) {
            List<ActivityManager.RunningAppProcessInfo> runningAppList = mActivityManager.getRunningAppProcesses();
            if (runningAppList == null) {
                return null;
            }
            for (ActivityManager.RunningAppProcessInfo runningAppInfo : runningAppList) {
                if (runningAppInfo.pid == pid) {
                    return runningAppInfo.processName;
                }
            }
        }
        return null;
    }

    //获取当前进程名称
    public static String getCurProcessName(Context context){
        return getCurrentProcessNameByActivityManager(context);
    }

    //当前进程是否是日志进程
    public static boolean isCurProcessLogService(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (mActivityManager != null) {
            List<ActivityManager.RunningAppProcessInfo> runningAppList = mActivityManager.getRunningAppProcesses();
            if (runningAppList == null) {
                return false;
            }
            for (ActivityManager.RunningAppProcessInfo runningAppInfo : runningAppList) {
                if (runningAppInfo.pid == pid) {
                    String processName = runningAppInfo.processName;
                    if(processName.equals(PLUGIN_LOG_SERVICE)){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    //判断是否是主进程
    public static boolean isCurProcessMain(Context context){
        // The main process is the one named after the package; a null process name gives false.
        String packageName = context.getApplicationContext().getPackageName();
        return packageName.equals(getCurProcessName(context));
    }

    public void updateConfig(Context context, Map<String, Object> remoteMap) {
        if (isPluginInvalid()
                || !isPluginInit()
                || context == null
                || remoteMap == null) {
            EDULog.e(TAG, "run updateConfig ,but invalid params");
            return;
        }
        // Managers that do not implement IEDUConfigurableComponent ignore remoteMap.
        if(mStorageUploadManager instanceof IEDUConfigurableComponent){
            ((IEDUConfigurableComponent)mStorageUploadManager).setConfig(remoteMap);
        }
    }

    public void addLogItem(String type, JSONObject jsonObject) {
        if (isPluginInvalid() || !isPluginInit()) {
            return;
        }
        mStorageUploadManager.addLogItem(type, jsonObject);
    }

    public void addLogItemsForResult(JSONArray jsonArray, IEDUOut<String> callback) {
        if (isPluginInvalid() || !isPluginInit()) {
            // Reports code -1 at once instead of calling the manager.
            callback.onError(-1, "插件不可用");
            return;
        }
        mStorageUploadManager.addLogItemsForResult(jsonArray, callback);
    }

    public void addHighLevelItemWithoutThread(String type, JSONObject jsonObject) {
        if (isPluginInvalid() || !isPluginInit()) {
            return;
        }
        mStorageUploadManager.addHighLevelItemWithoutThread(type, jsonObject);
    }

    public void uploadHistoryLogs() {
        if (isPluginInvalid() || !isPluginInit()) {
            EDULog.d(TAG, "UploadPlugin is invalid or unInit");
            return;
        }
        mStorageUploadManager.uploadHistoryLogs();
    }

    public void unInit() {
        if (isPluginInvalid() || !isPluginInit()) {
            return;
        }
        mStorageUploadManager.unInit();
        // Cleared so that isPluginInit turns false and a later init can build a new manager.
        mStorageUploadManager = null;
    }

    public void setLogBoolProp(String k, boolean v) {
        if (isPluginInvalid() || !isPluginInit()) {
            return;
        }
        mStorageUploadManager.setLogBoolProp(k,v);
    }

    private boolean isPluginInvalid() {
        // Valid when either implementation class is present.
        return !(PackageUtil.hasPlugin(PLUGIN_STORAGE_UPLOAD) || PackageUtil.hasPlugin(PLUGIN_STORAGE_UPLOAD_AGENT));
    }

    private boolean isPluginInit() {
        return mStorageUploadManager != null;
    }

}
