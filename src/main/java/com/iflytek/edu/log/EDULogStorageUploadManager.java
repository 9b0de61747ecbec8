/*
 * Connects the storage-and-upload component interfaces to the storage manager, the upload helper
 * and manager, and the offline log manager. init sets mIsInit only when storage init succeeds, and
 * every other entry point except setGlobalExtendLogInfo does nothing until then. Incoming log JSON
 * is stored as fields or as an EDULogSQLBean, and each successful store triggers an upload with
 * false. setConfig and uploadHistoryLogs trigger it with true. The first setConfig that carries
 * entries initializes the offline manager, and later calls update it.
 */
package com.iflytek.edu.log;

import android.content.Context;
import android.os.Bundle;

import com.iflytek.edu.apm.base.IEDUConfigurableComponent;
import com.iflytek.edu.apm.base.IEDUOut;
import com.iflytek.edu.apm.base.IEDUStorage;
import com.iflytek.edu.apm.base.IEDUStorageUploadManager;
import com.iflytek.edu.apm.base.utils.EDULog;
import com.iflytek.edu.apm.base.utils.EDULogBaseUtils;
import com.iflytek.edu.log.offlinelog.OfflineLogManager;
import com.iflytek.edu.log.storage.EDULogStorageManager;
import com.iflytek.edu.log.storage.bean.EDULogSQLBean;
import com.iflytek.edu.log.storage.callback.IEDUSQLExecCallback;
import com.iflytek.edu.log.storage.config.EDULogStorageConfig;
import com.iflytek.edu.log.upload.EDULogUploadManager;
import com.iflytek.edu.log.upload.bean.EDULogUploadConfig;
import com.iflytek.edu.log.upload.helper.EDULogUploadHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 本地存储上传组件（由EDUUploadHelper按类名创建）：日志写入本地加密库后上传，不能上传时转为离线文件。
 * 日志为 packForStorage 的格式 {PKG_NAME, LOG_CONTENT, LOG_LEVEL, LOG_TYPE, LOG_SOURCE, LOG_IS_CRASH}
 */
public class EDULogStorageUploadManager implements IEDUStorageUploadManager, IEDUStorage, IEDUConfigurableComponent {

    private static final String TAG = "EDULogStorageUploadManager";
    private static final String OFFLINE_UPLOAD_ENABLE = "OFFLINE_UPLOAD_ENABLE";

    private Context mAppContext;
    /**
     * Volatile because the unsynchronized add and upload methods read it.
     */
    private volatile boolean mIsInit;
    private boolean mIsOfflineInit;

    public EDULogStorageUploadManager() {
    }

    @Override
    public synchronized void init(Context context) {
        if (context == null) {
            EDULog.e(TAG, "init context == null");
            return;
        }
        mAppContext = context.getApplicationContext();
        // If storage init fails, mIsInit stays false and the upload side is never initialized.
        if (!EDULogStorageManager.getInstance().init(mAppContext, new EDULogStorageConfig())) {
            return;
        }
        EDULogUploadHelper.getInstance().init(mAppContext, new EDULogUploadConfig());
        EDULogUploadManager.getInstance().init(mAppContext);
        mIsInit = true;
    }

    /**
     * 接收上传策略（upload.*、addr.*）与加密参数，随后上传历史日志
     */
    @Override
    public synchronized void setConfig(Map<String, Object> config) {
        if (!mIsInit || config == null || config.isEmpty()) {
            return;
        }
        // The incoming entries update the helper's current config object, which is then passed
        // back through updateConfig.
        EDULogUploadConfig uploadConfig = EDULogUploadHelper.getInstance().getConfig();
        uploadConfig.update(config);
        EDULogUploadHelper.getInstance().updateConfig(mAppContext, uploadConfig);
        if (mIsOfflineInit) {
            OfflineLogManager.getInstance().updateConfig(uploadConfig.toOfflineConfig());
        } else {
            OfflineLogManager.getInstance().init(uploadConfig.toOfflineConfig());
            mIsOfflineInit = true;
        }
        EDULogUploadManager.getInstance().triggerUpload(true);
    }

    @Override
    public void setLogBoolProp(String key, boolean value) {
        // OFFLINE_UPLOAD_ENABLE is the only key handled; all others are ignored.
        if (!mIsInit || !OFFLINE_UPLOAD_ENABLE.equals(key)) {
            return;
        }
        EDULogUploadConfig uploadConfig = EDULogUploadHelper.getInstance().getConfig();
        uploadConfig.setOfflineUploadEnable(value);
        EDULogUploadHelper.getInstance().updateConfig(mAppContext, uploadConfig);
    }

    @Override
    public void addLogItem(String itemId, JSONObject logObject) {
        if (!mIsInit || logObject == null) {
            return;
        }
        // Absent fields take the org.json defaults: strings become empty, LOG_LEVEL becomes 0, and
        // LOG_TYPE falls back to itemId.
        EDULogStorageManager.getInstance().addItem(logObject.optString("LOG_CONTENT"), logObject.optInt("LOG_LEVEL"),
                logObject.optString("LOG_TYPE", itemId), logObject.optString("PKG_NAME"), logObject.optString("LOG_SOURCE"),
                new AddCallback<>());
    }

    @Override
    public void addHighLevelItemWithoutThread(String itemId, JSONObject logObject) {
        if (!mIsInit || logObject == null) {
            return;
        }
        EDULogStorageManager.getInstance().addItemWithoutThread(toBean(itemId, logObject), new AddCallback<>());
    }

    @Override
    public void addLogItemsForResult(JSONArray data, IEDUOut<String> rtnValue) {
        // rtnValue, when given, gets code -1 if the component is not ready or data is null.
        if (!mIsInit || data == null) {
            if (rtnValue != null) {
                rtnValue.onError(-1, "storage not ready");
            }
            return;
        }
        List<EDULogSQLBean> beans = new ArrayList<>();
        // Entries that are not objects are skipped. LOG_TYPE is read from the item and then reused
        // as its own fallback, so a missing LOG_TYPE ends up empty.
        for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.optJSONObject(i);
            if (item != null) {
                beans.add(toBean(item.optString("LOG_TYPE"), item));
            }
        }
        EDULogStorageManager.getInstance().addMulItems(beans, new AddCallback<List<EDULogSQLBean>>() {
            @Override
            public void onSuccess(List<EDULogSQLBean> list) {
                // The super call keeps the shared behavior of triggering an upload before rtnValue
                // hears of the result.
                super.onSuccess(list);
                if (rtnValue != null) {
                    // Reports the stored list's size as text, for example "3" for three beans.
                    rtnValue.onSuccess(String.valueOf(list.size()));
                }
            }

            @Override
            public void onFail() {
                super.onFail();
                if (rtnValue != null) {
                    rtnValue.onError(-1, "store failed");
                }
            }
        });
    }

    @Override
    public void uploadHistoryLogs() {
        if (mIsInit) {
            EDULogUploadManager.getInstance().triggerUpload(true);
        }
    }

    @Override
    public void setGlobalExtendLogInfo(Bundle globalInfo) {
        // Not gated on mIsInit. Each value goes through String.valueOf, so a null value becomes
        // "null", and a null Bundle sets an empty map.
        Map<String, String> ext = new HashMap<>();
        if (globalInfo != null) {
            for (String key : globalInfo.keySet()) {
                ext.put(key, String.valueOf(globalInfo.get(key)));
            }
        }
        EDULogUploadManager.getInstance().setGlobalExt(ext);
    }

    @Override
    public synchronized void unInit() {
        // Only clears the gate. The storage, upload and offline managers are left as they are, and
        // a later init runs their init again.
        mIsInit = false;
    }

    /**
     * Each bean gets a new id and the current time, with content type and status 0. Field defaults
     * match those of addLogItem.
     */
    private static EDULogSQLBean toBean(String itemId, JSONObject logObject) {
        EDULogSQLBean bean = new EDULogSQLBean();
        bean.setLogId(EDULogBaseUtils.getCommonId());
        bean.setLogContent(logObject.optString("LOG_CONTENT"));
        bean.setLogLevel(logObject.optInt("LOG_LEVEL"));
        bean.setLogType(logObject.optString("LOG_TYPE", itemId));
        bean.setPackageName(logObject.optString("PKG_NAME"));
        bean.setLogSource(logObject.optString("LOG_SOURCE"));
        bean.setTime(System.currentTimeMillis());
        bean.setLogContentType(0);
        bean.setLogStatus(0);
        return bean;
    }

    /**
     * 写入成功后尝试上传
     */
    private static class AddCallback<T> implements IEDUSQLExecCallback<T> {
        @Override
        public void onSuccess(T t) {
            EDULogUploadManager.getInstance().triggerUpload(false);
        }

        @Override
        public void onFail() {
            EDULog.e(TAG, "store log failed");
        }
    }
}
