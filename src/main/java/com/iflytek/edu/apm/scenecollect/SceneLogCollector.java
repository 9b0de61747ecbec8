/*
 * Forwards scene start and stop requests and configuration to a multi-scene manager, which it
 * builds once an application context is available. setConfig initializes on first use with the app
 * context and hands the raw map to the manager. It then updates the shared SceneLogCollectorConfig
 * singleton and starts or stops all scenes depending on whether the component is usable. The
 * registered callback is kept in a field, so a manager created later still receives it. unInit
 * stops everything, drops the manager and resets the flags, the config singleton and the callback.
 */
package com.iflytek.edu.apm.scenecollect;

import android.content.Context;

import com.iflytek.edu.apm.base.IEDUConfigurableComponent;
import com.iflytek.edu.apm.base.IEDULogDataCollectCallback;
import com.iflytek.edu.apm.base.IEDUSceneCollector;
import com.iflytek.edu.apm.base.utils.EDULog;
import com.iflytek.edu.apm.base.utils.EDULogBaseUtils;
import com.iflytek.edu.apm.scenecollect.scenemgr.IMultiSceneManager;
import com.iflytek.edu.apm.scenecollect.scenemgr.impl.MultiSceneManagerImpl;
import com.iflytek.edu.log.deviceinfo_collector.EDULogDeviceInfoConfig;

import java.util.Map;

/**
 * Describe：场景化日志采集控制器
 */
public class SceneLogCollector implements IEDUConfigurableComponent, IEDUSceneCollector {
    private static final String TAG = "SceneLogCollector";
    private IMultiSceneManager mMultiSceneManager;
    /**
     * Becomes true only when doInit actually built a manager; setConfig reads it to initialize
     * lazily.
     */
    private boolean mIsInit = false;
    /**
     * Keeps stop from running twice: a repeated stop returns early without calling stopAll again,
     * and start clears it.
     */
    private boolean mIsStop = false;
    private Context mContext;
    private IEDULogDataCollectCallback mCallback;

    @Override
    public void startScene(String scene) {
        EDULog.d(TAG, TAG + "#startScene scene= " + scene);
        // Before a successful init the manager is null, so the request is dropped with only the
        // log line above.
        if (mMultiSceneManager != null) {
            mMultiSceneManager.startScene(scene);
        }
    }

    @Override
    public void stopScene(String scene) {
        EDULog.d(TAG, TAG + "#stopScene scene= " + scene);
        if (mMultiSceneManager != null) {
            mMultiSceneManager.stopScene(scene);
        }
    }

    @Override
    public void setConfig(Map<String, Object> configMap) {
        EDULog.d(TAG, TAG + "#setConfig configMap= " + configMap);
        // If the app context is null, doInit bails out and mIsInit stays false, so the next
        // setConfig tries again.
        if (!mIsInit) {
            init(EDULogBaseUtils.getAppContext());
        }
        EDULog.d(TAG, TAG + "#setConfig mMultiSceneManager= " + mMultiSceneManager);
        if (mMultiSceneManager != null) {
            mMultiSceneManager.parse(configMap);
        }
        SceneLogCollectorConfig.getInstance().updateConfig(configMap);
        // Usable needs both the base component switch and the main switch; start runs startAll on
        // every usable config, even if scenes are already running.
        if (SceneLogCollectorConfig.getInstance().isComponentUsable()) {
            start();
        } else {
            stop();
        }
    }

    @Override
    public void init(Context context) {
        // Holds the application context rather than the passed one, so a short-lived context such
        // as an Activity is not retained; a null context leaves mContext null.
        this.mContext = context == null ? null : context.getApplicationContext();
        doInit();
    }

    private void doInit() {
        if (mContext == null) {
            EDULog.d(TAG, "context can not null");
            return;
        }
        // Each successful doInit replaces any earlier manager, and the callback stored earlier is
        // handed over, so registering before or after init both work.
        mMultiSceneManager = new MultiSceneManagerImpl(mContext);
        EDULog.d(TAG, TAG + "#doInit mCallback= " + mCallback);
        mMultiSceneManager.setIEDULogDataCollectCallback(mCallback);
        mIsInit = true;
    }

    @Override
    public void registerCollectionCallback(IEDULogDataCollectCallback callback) {
        // Stored even when no manager exists yet, so doInit can pass it on later.
        this.mCallback = callback;
        if (mMultiSceneManager != null) {
            mMultiSceneManager.setIEDULogDataCollectCallback(callback);
        }
    }


    @Override
    public void setExtendInfoMap(Map<String, String> extendInfoMap) {
        EDULog.d(TAG, "extendLogInfo: " + extendInfoMap);
        // The extension map goes to the device-info config singleton, not to
        // SceneLogCollectorConfig.
        EDULogDeviceInfoConfig.getInstance().setGlobalExtMap(extendInfoMap);
    }

    @Override
    public void start() {
        EDULog.d(TAG, "start");
        mIsStop = false;
        if (mMultiSceneManager != null) {
            mMultiSceneManager.startAll();
        }
    }

    @Override
    public void stop() {
        if (mIsStop) {
            EDULog.d(TAG, "already stop");
            return;
        }
        EDULog.d(TAG, "stop");
        if (mMultiSceneManager != null) {
            mMultiSceneManager.stopAll();
        }
        mIsStop = true;
    }

    @Override
    public void unInit() {
        EDULog.d(TAG, "unInit: ");
        // Without a prior init there is nothing to stop, and the config singleton is not reset
        // either.
        if (!mIsInit)
            return;
        // Stopping first lets the manager halt all scenes through stopAll before the reference is
        // dropped.
        stop();
        mMultiSceneManager = null;
        // Flags, config and callback are reset before unInit returns, so a callback or config set
        // right after it is kept.
        mIsStop = false;
        mIsInit = false;
        SceneLogCollectorConfig.getInstance().reset();
        mCallback = null;

    }

}
