/*
 * Implements the statistics collector as a process-wide singleton that turns tracking calls into
 * JSON log records and hands them to a registered callback. init prepares the base utilities and
 * cross-process sync, and marks the collector initialised only when the big-data parameters are
 * valid. setConfig applies a config map, then runs init if needed followed by start, or runs stop
 * when the component is not usable. start and stop flip a started flag, mirror it to the plugin
 * entry and register or unregister this object for Activity lifecycle events, whose resume and
 * pause drive session and automatic page tracking. Each logging method checks usability, start
 * state, parameters and input, then packs the record on a worker thread and delivers it on the UI
 * thread.
 */
package com.iflytek.edu.statistics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.iflytek.edu.apm.base.IEDUConfigurableComponent;
import com.iflytek.edu.apm.base.IEDULogDataCollectCallback;
import com.iflytek.edu.apm.base.IEDUNeedUserIdComponent;
import com.iflytek.edu.apm.base.thread.EDULogThreadManager;
import com.iflytek.edu.apm.base.utils.EDULog;
import com.iflytek.edu.apm.base.utils.EDULogBaseUtils;
import com.iflytek.edu.log.bizbase.IEDUBigDataCollector;
import com.iflytek.edu.log.bizbase.config.EDULogCommonData;
import com.iflytek.edu.log.bizbase.process.EDUProcessSyncManager;
import com.iflytek.edu.statistics.autotrack.AutoTrackHelper;
import com.iflytek.edu.statistics.config.EDUBigDataConfigManager;
import com.iflytek.edu.statistics.helper.EDULogViewIdHelper;
import com.iflytek.edu.statistics.pack.content.LogContentPackHelper;
import com.iflytek.edu.statistics.plugin.EDULogStasPluginEntry;
import com.iflytek.edu.statistics.session.SessionHelper;
import com.iflytek.edu.statistics.utils.EDULogBig;
import com.iflytek.edu.thread.EDUThreadManager;

import java.util.Map;

import org.json.JSONObject;

/**
 * 接口实现类
 */

public class EDULogStasDataCollector implements IEDUBigDataCollector, IEDUConfigurableComponent, IEDUNeedUserIdComponent, Application.ActivityLifecycleCallbacks {

    /**
     * Created lazily under the class lock in getInstance.
     */
    private static EDULogStasDataCollector INSTANCE;
    private static final String TAG = "EDULogStasDataCollector";
    /**
     * Logged whenever isBdParamsInvalid reports true: in init, start, each logging method and the
     * resume and pause handlers.
     */
    public static final String PROBLEM_TIP = "current bigdata params invalid,check your Bigdata Host,AppId,PublicKey,SecretKey to fix this problem !!!";
    /**
     * One packer is shared by the logging methods and passed to the session and auto-track
     * helpers.
     */
    private final LogContentPackHelper mLogContentPackHelper = new LogContentPackHelper();
    /**
     * Set by registerCollectionCallback and cleared by unInit; read only through
     * getCollectCallback.
     */
    private IEDULogDataCollectCallback mIEDULogDataCollectCallback;

    /**
     * True between a successful start and the next stop; isDisableSdkOrNotStart reads it to gate
     * every logging method and lifecycle handler.
     */
    private boolean mIsStart = false;

    /**
     * Becomes true only when init finds valid parameters; setConfig uses it to decide whether to
     * call init, and unInit returns early while it is false.
     */
    private boolean mIsInit = false;

    public static synchronized EDULogStasDataCollector getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new EDULogStasDataCollector();
        }
        return INSTANCE;
    }

    /**
     * Reads the context stored by EDULogBaseUtils.init; the lifecycle registration methods cast
     * its application context to Application.
     */
    public static Context getApplicationContext() {
        return EDULogBaseUtils.getAppContext();
    }

    @Override
    public void init(Context context) {
        // Later steps read the context through EDULogBaseUtils.getAppContext, and the session
        // through EDUProcessSyncManager, so both are made ready here.
        if (context == null) {
            EDULogBig.d(TAG, "context can not null");
            return;
        }
        EDULogBaseUtils.init(context);
        EDUProcessSyncManager.getInstance().init(context);


        // Invalid parameters leave mIsInit false while the base utilities and sync manager above
        // stay initialised, so a later setConfig tries init again.
        if (isBdParamsInvalid()) {
            EDULogBig.e(TAG, "================================");
            EDULogBig.e(TAG, "init | " + PROBLEM_TIP);
            EDULogBig.e(TAG, "================================");
            return;
        }

        EDULogBig.d(TAG, "init");
        mIsInit = true;
    }

    private boolean isBdParamsInvalid() {
        return EDULogCommonData.isBdParamsInValid();
    }


    @Override
    public void setConfig(Map<String, Object> configMap) {
        EDULog.d(TAG, "setConfig");
        // The map is applied first because the logcat switch and the usability check below read
        // the updated config.
        EDUBigDataConfigManager.getInstance().updateConfig(configMap);
        //为了控制内部组件局部日志,执行到此处设置即可
        EDULogBig.enableLog(EDUBigDataConfigManager.getInstance().enableLogcat());
        // Example: on a fresh instance, a map that makes the component usable runs init with the
        // stored context and then start; a map that makes it unusable runs stop, which only logs
        // when the collector was never started.
        if (EDUBigDataConfigManager.getInstance().isComponentUsable()) {
            if (!mIsInit) {
                init(getApplicationContext());
            }
            start();
        } else {
            stop();
        }
    }

    @Override
    public void registerCollectionCallback(IEDULogDataCollectCallback callback) {
        EDULogBig.d(TAG, "registDataCallback");
        if (callback == null) {
            EDULogBig.d(TAG, "IEDULogDataCollectCallback can not null");
            return;
        }
        mIEDULogDataCollectCallback = callback;
        // Kept locally for getCollectCallback and also handed to the plugin entry.
        EDULogStasPluginEntry.getInstance().registeCollectionCallback(mIEDULogDataCollectCallback);
    }

    @Override
    public void start() {
        // Repeated calls return here, so lifecycle callbacks are registered at most once per
        // start.
        if (mIsStart) {
            EDULogBig.d(TAG, "already start");
            return;
        }
        EDULogBig.d(TAG, "start");
        // With invalid parameters the started flag stays false, so every logging method keeps
        // returning early.
        if (isBdParamsInvalid()) {
            EDULogBig.e(TAG, PROBLEM_TIP);
            return;
        }
        mIsStart = true;
        // The plugin entry keeps its own start flag; start, stop and unInit keep it in step with
        // mIsStart.
        EDULogStasPluginEntry.getInstance().setStart(true);

        //组件开启时检查session是否有效
        SessionHelper.getInstance().checkSessionValid(mLogContentPackHelper, getCollectCallback());

        //组件开启时注册生命周期回调
        registerLifecycleCallbacks();
    }

    @Override
    public void stop() {
        // Only a started collector unregisters, which keeps registration and unregistration
        // paired.
        if (!mIsStart) {
            EDULogBig.d(TAG, "already stop");
            return;
        }

        EDULogBig.d(TAG, "stop");

        mIsStart = false;
        EDULogStasPluginEntry.getInstance().setStart(false);
        //组件关闭时注销生命周期回调
        unRegisterLifecycleCallbacks();
    }

    @Override
    public void setLogcatEnable(boolean enable) {
        // The flag is passed to the config manager as the text "true" or "false".
        EDUBigDataConfigManager.getInstance().setEnableLogLocal(String.valueOf(enable));
    }


    private void unRegisterLifecycleCallbacks() {
        // The cast expects the application context to be the Application instance, as Android
        // supplies for an app.
        Context appContext = getApplicationContext().getApplicationContext();
        Application application = (Application) appContext;
        application.unregisterActivityLifecycleCallbacks(this);


    }

    private void registerLifecycleCallbacks() {
        Context appContext = getApplicationContext().getApplicationContext();
        Application application = (Application) appContext;
        application.registerActivityLifecycleCallbacks(this);
    }


    //------------------IEDUNeedUserIdComponent-----------------------------------------------

    @Override
    public void setUserId(String userId) {
        EDULogBig.d(TAG, "setUserId: " + userId);
        EDUBigDataConfigManager.getInstance().setUserId(userId);
    }

    @Override
    public void setExtendInfoMap(Map<String, String> extendInfoMap) {
        EDULogBig.d(TAG, "extendLogInfo: " + extendInfoMap);
        EDUBigDataConfigManager.getInstance().setGlobalExtMap(extendInfoMap);
    }

    /**
     * 释放资源,清理工作在调用线程中执行
     */
    @Override
    public void unInit() {
        EDULogBig.d(TAG, "unInit: ");

        // Does nothing unless init succeeded at least once.
        if (!mIsInit) {
            return;
        }
        // stop and the rest of the cleanup run synchronously, so a setConfig, start or callback
        // registration that follows is not undone later.
        stop();
        EDUBigDataConfigManager.getInstance().reset();

        // These repeat what stop does, so the flags end false even when stop returned early
        // because the collector was already stopped.
        mIsStart = false;
        EDULogStasPluginEntry.getInstance().setStart(false);
        // After both callbacks are cleared, getCollectCallback returns the no-op, including for
        // records still queued on the worker thread.
        EDULogStasPluginEntry.getInstance().clearCallback();
        mIEDULogDataCollectCallback = null;
        //解除注册
        unRegisterLifecycleCallbacks();
    }

    @Override
    public JSONObject getInfoForStrategy() {
        EDULogBig.d(TAG, "getInfoForStrategy");
        // A static packer call, so it answers whether or not the collector is initialised or
        // started.
        return LogContentPackHelper.packForRequestRemoteConfig();
    }

    //------------------IEDUBigDataCollector-----------------------------------------------


    /**
     * 创建活跃日志
     */
    @Override
    public void createActiveLog(String moduleName, String productId) {
        //关闭时禁止调用相关埋点方法
        if (isDisableSdkOrNotStart()) {
            return;
        }
        EDULogBig.d(TAG, "createActiveLog: " + moduleName + "," + productId);
        if (isBdParamsInvalid()) {
            EDULogBig.e(TAG, PROBLEM_TIP);
            return;
        }
        // Only productId is checked; moduleName is passed to the packer as given, null included.
        if (TextUtils.isEmpty(productId)) {
            EDULogBig.d(TAG, "productId can not empty");
            return;
        }
        //放到子线程中去创建日志
        EDULogThreadManager.getInstance().getCusThreadRun ("EDULOGSTAS", () -> {
            // Runs on the worker obtained under the name EDULOGSTAS; the callback is looked up
            // only when the UI-thread task runs, so a record packed before unInit is delivered to
            // the no-op.
            JSONObject object = mLogContentPackHelper.packActiveLog(moduleName, productId);
            //回调要在UI线程中执行
            EDUThreadManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // ACTIVE stores under "edu_log_track".
                    getCollectCallback().onLogCallback(EDULogStasLogEnum.ACTIVE.logTypeForStore, object);
                }
            });
        });
    }

    @Override
    public void loadJsTrackBridge(View webView, String loadUrl) {
        //关闭时禁止调用相关埋点方法
        if (isDisableSdkOrNotStart()) {
            return;
        }
        EDULogBig.d(TAG, "loadJsTrackBridge: " + loadUrl);
        if (isBdParamsInvalid()) {
            EDULogBig.e(TAG, PROBLEM_TIP);
            return;
        }
        if (TextUtils.isEmpty(loadUrl)) {
            EDULogBig.d(TAG, "loadUrl can not empty");
            return;
        }
        if (webView == null) {
            EDULogBig.d(TAG, "webView can not null");
            return;
        }
        // Only a non-empty URL and a non-null view reach the plugin entry.
        EDULogStasPluginEntry.loadUrl2(webView, loadUrl);
    }

    /**
     * 进入手动页面日志
     */
    @Override
    public void onViewManualEnter(String viewName) {
        //关闭时禁止调用相关埋点方法
        if (isDisableSdkOrNotStart()) {
            return;
        }
        EDULogBig.d(TAG, "onViewManualEnter: " + viewName);
        if (isBdParamsInvalid()) {
            EDULogBig.e(TAG, PROBLEM_TIP);
            return;
        }
        if (TextUtils.isEmpty(viewName)) {
            EDULogBig.d(TAG, "viewName can not empty");
            return;
        }

        //放到子线程中去创建日志
        EDULogThreadManager.getInstance().getCusThreadRun ("EDULOGSTAS", () -> {
            // The id comes from putView here and from getViewIdByPath on exit, both keyed by the
            // same viewName string.
            String viewId = EDULogViewIdHelper.getInstance().putView(viewName);
            JSONObject object = mLogContentPackHelper.packViewManualEnter(viewName, viewId);
            //回调要在UI线程中执行
            EDUThreadManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // VIEW_ENTER stores under "edu_log_page".
                    getCollectCallback().onLogCallback(EDULogStasLogEnum.VIEW_ENTER.logTypeForStore, object);
                }
            });
        });

    }

    /**
     * 退出手动页面日志
     */
    @Override
    public void onViewManualExit(String viewName) {
        //关闭时禁止调用相关埋点方法
        if (isDisableSdkOrNotStart()) {
            return;
        }

        EDULogBig.d(TAG, "onViewManualExit  viewName: " + viewName);
        if (isBdParamsInvalid()) {
            EDULogBig.e(TAG, PROBLEM_TIP);
            return;
        }
        if (TextUtils.isEmpty(viewName)) {
            EDULogBig.d(TAG, "viewName can not empty");
            return;
        }
        //放到子线程中去创建日志
        EDULogThreadManager.getInstance().getCusThreadRun ("EDULOGSTAS", () -> {
            // An exit looks up the id by view name instead of creating one, so it carries whatever
            // id the helper holds for that name.
            String viewId = EDULogViewIdHelper.getInstance().getViewIdByPath(viewName);
            JSONObject object = mLogContentPackHelper.packViewManualExit(viewName, viewId);
            //回调要在UI线程中执行
            EDUThreadManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getCollectCallback().onLogCallback(EDULogStasLogEnum.VIEW_EXIT.logTypeForStore, object);
                }
            });
        });
    }

    /**
     * 自定义日志
     */
    @Override
    public void createCustomEvent(String customData) {
        //关闭时禁止调用相关埋点方法
        if (isDisableSdkOrNotStart()) {
            return;
        }

        EDULogBig.d(TAG, "createCustomEvent: " + customData);
        if (isBdParamsInvalid()) {
            EDULogBig.e(TAG, PROBLEM_TIP);
            return;
        }
        if (TextUtils.isEmpty(customData)) {
            EDULogBig.d(TAG, "customData can not empty");
            return;
        }

        //放到子线程中去创建日志
        EDULogThreadManager.getInstance().getCusThreadRun ("EDULOGSTAS", () -> {
            // The custom string goes to the packer unchanged and the record stores under
            // "edu_log_track".
            JSONObject object = mLogContentPackHelper.packCustomLog(customData);
            //回调要在UI线程中执行
            EDUThreadManager.getInstance().runOnUiThread(() -> getCollectCallback().onLogCallback(EDULogStasLogEnum.CUSTOM.logTypeForStore, object));
        });
    }


    /**
     * True when the config manager reports the component unusable or when start has not completed;
     * for example, a usable but stopped collector still returns true.
     */
    private boolean isDisableSdkOrNotStart() {
        return !EDUBigDataConfigManager.getInstance().isComponentUsable() || !mIsStart;
    }

    public IEDULogDataCollectCallback getCollectCallback() {
        // Never returns null: with no registered callback, logs go to a no-op lambda. The field is
        // read once, as unInit may clear it on another thread.
        IEDULogDataCollectCallback callback = mIEDULogDataCollectCallback;
        return callback == null ? (logType, logContent) -> {
        } : callback;
    }

    /**
     * Only resume and pause are handled; the other lifecycle methods are left empty.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        //先处理session
        if (!isDisableSdkOrNotStart()) {
            if (isBdParamsInvalid()) {
                EDULogBig.e(TAG, PROBLEM_TIP);
                return;
            }
            SessionHelper.getInstance().appResume(mLogContentPackHelper, getCollectCallback());
        }

        //组件可用且开启自动页面感知时处理页面切换
        if (!isDisableSdkOrNotStart() && EDUBigDataConfigManager.getInstance().isAutoPageSwitch()) {
            if (isBdParamsInvalid()) {
                EDULogBig.e(TAG, PROBLEM_TIP);
                return;
            }
            // Page tracking receives the same packer and callback as the session helper, so its
            // records reach the same consumer.
            AutoTrackHelper.getInstance().onActivityResumed(activity, mLogContentPackHelper, getCollectCallback());
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        //先处理session
        if (!isDisableSdkOrNotStart()) {
            if (isBdParamsInvalid()) {
                EDULogBig.e(TAG, PROBLEM_TIP);
                return;
            }
            // Pause only notifies the session helper; unlike resume it passes no packer or
            // callback.
            SessionHelper.getInstance().appPause();
        }
        //组件可用且开启自动页面感知时处理页面切换
        if (!isDisableSdkOrNotStart() && EDUBigDataConfigManager.getInstance().isAutoPageSwitch()) {
            if (isBdParamsInvalid()) {
                EDULogBig.e(TAG, PROBLEM_TIP);
                return;
            }
            // Runs after the session pause and only when automatic page switching is enabled.
            AutoTrackHelper.getInstance().onActivityPaused(activity, mLogContentPackHelper, getCollectCallback());
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

}
