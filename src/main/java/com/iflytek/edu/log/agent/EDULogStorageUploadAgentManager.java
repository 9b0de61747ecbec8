/*
 * Adapts the storage, upload, config and user-id component interfaces onto the LogAgent singleton,
 * and most calls are passed straight through to it. init hands the application context to
 * LogAgent. setConfig first loads the map into EDUAgentConfigManager, then initializes with the
 * global app context if that has not happened, then starts the agent. addLogItemsForResult only
 * accepts items once the agent is started. unInit tears down both the agent and its config, so the
 * next setConfig runs init again.
 */
package com.iflytek.edu.log.agent;

import android.content.Context;

import com.iflytek.edu.apm.base.IEDUConfigurableComponent;
import com.iflytek.edu.apm.base.IEDUNeedUserIdComponent;
import com.iflytek.edu.apm.base.IEDUOut;
import com.iflytek.edu.apm.base.IEDURemoteServiceProxy;
import com.iflytek.edu.apm.base.IEDUStorageAgent;
import com.iflytek.edu.apm.base.IEDUStorageUploadManager;
import com.iflytek.edu.apm.base.utils.EDULog;
import com.iflytek.edu.apm.base.utils.EDULogBaseUtils;
import com.iflytek.edu.log.agent.client.LogAgent;
import com.iflytek.edu.log.agent.config.EDUAgentConfigManager;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class EDULogStorageUploadAgentManager implements IEDUStorageAgent, IEDUStorageUploadManager, IEDUConfigurableComponent, IEDUNeedUserIdComponent {

    private static final String TAG = "EDULogStorageUploadAgentManager";

    /**
     * Set only by a successful init and cleared by unInit; setConfig reads it to decide whether
     * init must run before start.
     */
    private boolean mIsInit;

    @Override
    public synchronized void init(Context appContext) {
        // A null context returns without setting mIsInit, so a later setConfig retries init with
        // the global app context.
        if (appContext == null) {
            EDULog.e(TAG, "init appContext == null");
            return;
        }

        LogAgent.getInstance().init(appContext);
        mIsInit = true;
    }

    @Override
    public void setLogBoolProp(String key, boolean b) {

    }

    @Override
    public void setConfig(Map<String, Object> config) {
        EDULog.d(TAG, "setConfig");
        if (config == null || config.isEmpty()) {
            EDULog.e(TAG, "remoteConfig == null");
            return;
        }

        // update
        EDUAgentConfigManager.getInstance().updateConfig(config);
        // start runs on every non-empty config, including repeated ones; init runs only when no
        // earlier init has succeeded.
        if (!mIsInit) {
            init(EDULogBaseUtils.getAppContext());
        }
        LogAgent.getInstance().start(EDULogBaseUtils.getAppContext());
    }

    @Override
    public synchronized void addLogItem(String itemId, JSONObject jsonObject) {
        LogAgent.getInstance().addLogItem(itemId, jsonObject);
    }

    @Override
    public synchronized void addHighLevelItemWithoutThread(String itemId, JSONObject jsonObject) {
        LogAgent.getInstance().addHighLevelItemWithoutThread(itemId, jsonObject);
    }

    @Override
    public void addLogItemsForResult(JSONArray items, IEDUOut<String> out) {
        // A null array or an agent that has not started reports error code -1 and queues nothing.
        if (items == null || !LogAgent.getInstance().isStart()) {
            if (out != null) {
                out.onError(-1, "log agent not started");
            }
            return;
        }
        int count = 0;
        // Entries that are not JSON objects are skipped and not counted, so [obj, 3, obj] reports
        // "2"; each object goes to the queue named by its own LOG_TYPE field.
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null) {
                LogAgent.getInstance().addLogItem(item.optString("LOG_TYPE"), item);
                count++;
            }
        }
        if (out != null) {
            out.onSuccess(String.valueOf(count));
        }
    }

    @Override
    public synchronized void uploadHistoryLogs() {
        LogAgent.getInstance().uploadHistoryLogs();
    }

    @Override
    public synchronized void unInit() {
        LogAgent.getInstance().unInit();
        // The config is reset together with the agent, so a restart needs a fresh setConfig.
        EDUAgentConfigManager.getInstance().reset();
        mIsInit = false;
    }

    @Override
    public void setUserId(String userId) {
        LogAgent.getInstance().setUserId(userId, false);
    }

    @Override
    public IEDURemoteServiceProxy getRemoteService() {
        return LogAgent.getInstance().getRemoteService();
    }

}
