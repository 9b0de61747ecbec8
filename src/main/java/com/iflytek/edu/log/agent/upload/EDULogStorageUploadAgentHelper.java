/*
 * Turns the persisted upload switch and the remote config into LogAgent start and stop calls. init
 * first initializes LogAgent with the context, then starts or stops it from a shared-preference
 * flag. updateConfig parses the REMOTE_CONFIG JSON, reads upload.allSwitch, saves it for the next
 * init and applies it at once. Only init calls LogAgent.init.
 */
package com.iflytek.edu.log.agent.upload;

import android.content.Context;
import android.text.TextUtils;

import com.iflytek.edu.apm.base.utils.EDULog;
import com.iflytek.edu.apm.base.utils.EDULogSPUtils;
import com.iflytek.edu.log.agent.client.LogAgent;
import com.iflytek.edu.log.agent.constant.EDULogConstant;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>日志存储上报工具类</p>
 */
public class EDULogStorageUploadAgentHelper {

    private static final String TAG = "EDULogStorageUploadAgentHelper";
    private static final String EDU_STOUP_CAN_UPLOAD = "EDU_STOUP_CAN_UPLOAD";
    private static final String EDU_STOUP_CAN_UPLOAD_TRUE = "1";
    private static final String EDU_STOUP_REMOTE_CONFIG = "REMOTE_CONFIG";

    private static EDULogStorageUploadAgentHelper INSTANCE = null;

    private EDULogStorageUploadAgentHelper() {}

    public synchronized static EDULogStorageUploadAgentHelper getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new EDULogStorageUploadAgentHelper();
        }
        return INSTANCE;
    }

    public void init(Context context, Map<String, Object> localMap) {
        LogAgent.getInstance().init(context);
        // Defaults to "1", so uploading runs until a remote config has stored another value.
        String canUpload = (String) EDULogSPUtils.getSp(context, EDU_STOUP_CAN_UPLOAD, EDU_STOUP_CAN_UPLOAD_TRUE);
        EDULog.d(TAG, "init canUpload:" + TextUtils.equals(EDU_STOUP_CAN_UPLOAD_TRUE,canUpload));
        if (TextUtils.equals(EDU_STOUP_CAN_UPLOAD_TRUE,canUpload)) {
            LogAgent.getInstance().start(context);
        } else {
            LogAgent.getInstance().stop();
        }
    }

    public void updateConfig(Context context, Map<String, Object> remoteMap) {
        JSONObject jsonObject = null;
        // A missing key gives "", which makes the JSONObject constructor throw. The exception is
        // caught, jsonObject stays null, and the method returns below without touching the stored
        // flag.
        String remoteConfig = validStr(EDU_STOUP_REMOTE_CONFIG, remoteMap);
        try {
            jsonObject = new JSONObject(remoteConfig);
        } catch (JSONException e) {
            EDULog.printStackTrace(e);
        }
        JSONObject uploadObject = jsonObject == null ? null : jsonObject.optJSONObject(EDULogConstant.UPLOAD);
        if (uploadObject == null) {
            EDULog.e(TAG, "remoteConfig invalid");
            return;
        }
        // A missing allSwitch gives "", which is saved and is not "1", so the agent stops and
        // stays stopped on later inits. The number 1 reads as "1" and starts it; boolean true
        // reads as "true" and stops it.
        String canUpload = uploadObject.optString(EDULogConstant.ALL_SWITCH, "");
        EDULog.d(TAG, "updateConfig canUpload:" + TextUtils.equals(EDU_STOUP_CAN_UPLOAD_TRUE,canUpload));
        EDULogSPUtils.setSP(context, EDU_STOUP_CAN_UPLOAD, canUpload);
        if (TextUtils.equals(EDU_STOUP_CAN_UPLOAD_TRUE,canUpload)) {
            LogAgent.getInstance().start(context);
        } else {
            LogAgent.getInstance().stop();
        }
    }

    /**
     * Returns "" for an empty key, a null map, a missing key or a null value; anything else goes
     * through String.valueOf, e.g. Integer 5 becomes "5". Static synchronized, so it locks on the
     * class.
     */
    public static synchronized String validStr(String key, Map configMap) {
        if (TextUtils.isEmpty(key) || configMap == null || !configMap.containsKey(key)) {
            return "";
        }
        Object value = configMap.get(key);
        if (value == null) {
            return "";
        }
        return String.valueOf(value);
    }
}
