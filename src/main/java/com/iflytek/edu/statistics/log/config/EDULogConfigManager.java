/*
 * Central coordinator of the SDK. init is guarded against repeats and bad parameters. It prepares
 * the shared context, merges the default and app strategies, resolves the APM and big-data hosts
 * into common data, sets up file upload, chooses a storage-upload component, and then creates,
 * initializes and wires each enabled collector. Collectors report logs back through onLogCallback,
 * which forwards them to the storage component. The user id, extension info and crash callback may
 * be set before or after init: they are kept in fields and pushed to the collectors present now
 * and to those that init creates later. unInit tears down collectors and storage and allows init
 * to run again.
 */
package com.iflytek.edu.statistics.log.config;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.iflytek.edu.apm.base.IEDUConfigurableComponent;
import com.iflytek.edu.apm.base.IEDUCrashCallback;
import com.iflytek.edu.apm.base.IEDUCrashCallbackHolder;
import com.iflytek.edu.apm.base.IEDUDataCollector;
import com.iflytek.edu.apm.base.IEDULogDataCollectCallback;
import com.iflytek.edu.apm.base.IEDUNeedUserIdComponent;
import com.iflytek.edu.apm.base.IEDURemoteServiceProxy;
import com.iflytek.edu.apm.base.IEDUStorageUploadManager;
import com.iflytek.edu.apm.base.core.APMCore;
import com.iflytek.edu.apm.base.exception.UploadManagerProxy;
import com.iflytek.edu.apm.base.core.APMEnv;
import com.iflytek.edu.apm.base.utils.EDULog;
import com.iflytek.edu.apm.base.utils.EDUReflectionUtil;
import com.iflytek.edu.apm.base.utils.NetworkChangeReceiver;
import com.iflytek.edu.log.bizbase.IEDUBigDataCollector;
import com.iflytek.edu.log.bizbase.config.EDUDefStrategyHelper;
import com.iflytek.edu.log.bizbase.config.EDULogCommonData;
import com.iflytek.edu.log.bizbase.process.EDUProcessSyncManager;
import com.iflytek.edu.log.deviceinfo_collector.EDULogDeviceInfoConfig;
import com.iflytek.edu.statistics.log.EDULogStatistics;
import com.iflytek.edu.statistics.log.apm.EDULogApmLogEnum;
import com.iflytek.edu.statistics.log.apm.pack.LogContentPackHelper;
import com.iflytek.edu.statistics.log.apm.track.EDUApmTrackCollector;
import com.iflytek.edu.statistics.log.common.EDULogConfig;
import com.iflytek.edu.statistics.log.config.component.EDUUploadHelper;
import com.iflytek.edu.upload.newer.bean.EDUUploadParams;
import com.iflytek.edu.upload.newer.bus.EDUUploadMaster;
import com.iflytek.elpmobile.apm.udid.EDUDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * SDK核心：按配置初始化公共数据、策略、存储上传组件与各采集组件，并把采集到的日志交给存储上传组件
 */
public class EDULogConfigManager implements IEDULogDataCollectCallback, IEDUCrashCallbackHolder {

    private static final String TAG = "EDULogConfigManager";

    /**
     * 模块开关与采集组件类名；类不存在的模块不创建
     */
    private static final Object[][] MODULE_COLLECTORS = {
            {EDULogConfig.MOD_BIGDATA, "com.iflytek.edu.statistics.EDULogStasDataCollector"},
            {EDULogConfig.MOD_CRASH_JAVA, "com.iflytek.edu.apm.crash.javacrash.EDULogJavaCrashCollector"},
            {EDULogConfig.MOD_CRASH_NATIVE, "com.iflytek.edu.apm.crash.nativecrash.EDULogNativeCrashCollector"},
            {EDULogConfig.MOD_ANR, "com.iflytek.edu.apm.crash.anr.EDULogAnrCollector"},
            {EDULogConfig.MOD_SCENE, "com.iflytek.edu.apm.scenecollect.SceneLogCollector"},
    };

    private static EDULogConfigManager INSTANCE;

    /**
     * Volatile so isInit, which is not synchronized, sees the value set at the end of init.
     */
    private volatile boolean mIsInit = false;
    /**
     * Final and created together with the manager, so helper calls work before init and after
     * unInit.
     */
    private final EDUUploadHelper mUploadHelper = new EDUUploadHelper();
    /**
     * Null until init chooses a component, and also null when strategy disables upload, when the
     * component's init fails, and after unInit. Every use either checks it or passes it to the
     * helper unchanged.
     */
    private volatile IEDUStorageUploadManager mStorageUploadManager;
    /**
     * Filled only by init and cleared by unInit; the setters loop over it under the same lock.
     */
    private final List<IEDUDataCollector> mCollectors = new ArrayList<>();
    /**
     * The last collector in list order that implements IEDUBigDataCollector; EDUUserLogStatistics
     * reads it without locking.
     */
    private IEDUBigDataCollector mBigDataCollector;
    private String mUserId;
    private Map<String, String> mExtendInfo;
    private IEDUCrashCallback mCrashCallback;
    // 网络不可用->可用时上传历史日志
    private final NetworkChangeReceiver.OnNetworkChangeCallback mNetworkChangeCallback =
            () -> mUploadHelper.uploadHistoryLogs(mStorageUploadManager);

    public static synchronized EDULogConfigManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new EDULogConfigManager();
        }
        return INSTANCE;
    }

    private EDULogConfigManager() {
    }

    /**
     * 预初始化：只准备上下文与进程间数据，不采集
     */
    public void preInit(Context context) {
        APMCore.init(context);
        EDUProcessSyncManager.getInstance().init(context);
    }

    public synchronized void init(Context context, EDULogConfig logConfig) {
        // A second call is only logged and does not read the new config; unInit must run first for
        // a different config to take effect.
        if (mIsInit) {
            EDULog.w(TAG, "already init");
            return;
        }
        // Failing validation returns before any state changes, so init can be retried with good
        // values.
        if (context == null || !EDULogConfig.isParamsValid(logConfig)) {
            EDULog.e(TAG, "init | invalid params " + logConfig);
            return;
        }
        preInit(context);

        // 策略：默认策略之上覆盖应用配置的策略
        Map<String, Object> strategy = new HashMap<>(new EDUDefStrategyHelper().getDefStrategyMap());
        if (logConfig.getStrategyConfig() != null) {
            // putAll runs later, so an app key replaces the default of the same name.
            strategy.putAll(logConfig.getStrategyConfig());
        }
        // Host order: a non-empty string under addr.apmHost in the merged strategy, then the app's
        // apmHost, then a built-in host (the release host for RELEASE or PRE, the test host for
        // any other env). For example, no strategy key, an empty app host and env PRE give the
        // release host.
        String apmHost = firstNotEmpty(strategy.get("addr.apmHost"), logConfig.getApmHost(),
                logConfig.getApmEnv() == APMEnv.RELEASE || logConfig.getApmEnv() == APMEnv.PRE
                        ? EDUDefStrategyHelper.ApmEnum.APM_RELEASE_HOST.value : EDUDefStrategyHelper.ApmEnum.APM_TEST_HOST.value);
        // The big-data host has no built-in fallback and may stay null.
        String bigDataHost = firstNotEmpty(strategy.get("addr.bigDataHost"), logConfig.getStatisticsHost(), null);
        // The resolved hosts, not the raw app values, go into common data.
        fillCommonData(logConfig, apmHost, bigDataHost);

        // 文件上传（崩溃文件、日志文件）使用的上传库
        EDUUploadParams uploadParams = new EDUUploadParams();
        // The file-upload library is set up whether or not strategy enables log upload.
        uploadParams.setDeviceId(EDUDevice.getUdid(context));
        uploadParams.setProductKey(logConfig.getProductKey());
        // Only RELEASE sets the release flag here, even though PRE already picked the release host
        // above.
        uploadParams.setRelease(logConfig.getApmEnv() == APMEnv.RELEASE);
        uploadParams.setEpasAppId(logConfig.getApmAppId());
        // Set only when the strategy value is a String; any other type leaves the config URL
        // unset.
        if (strategy.get("addr.uploadConfigUrl") instanceof String) {
            uploadParams.setConfigUrl((String) strategy.get("addr.uploadConfigUrl"));
        }
        EDUUploadMaster.getInstance().init(uploadParams);

        // 存储上传组件：装有日志服务时交给服务，否则本地存储上传
        if (mUploadHelper.enableUpload(strategy)) {
            // When a log service component is installed, the service-backed instance is tried
            // first; if none is created, the local instance is used instead.
            boolean useAgent = mUploadHelper.isStorageComponentExist(context, EDULogStatistics.FLAG_CHECK_SERVICE_UPLOAD);
            mStorageUploadManager = mUploadHelper.createUploadInstance(useAgent);
            if (mStorageUploadManager == null && useAgent) {
                mStorageUploadManager = mUploadHelper.createUploadInstance(false);
            }
            // If the chosen component's init fails, it is dropped, and onLogCallback then sees
            // null and discards logs.
            if (mUploadHelper.initUpload(mStorageUploadManager)) {
                Map<String, Object> uploadMap = mUploadHelper.convertInitUploadNoNestedMap(strategy, apmHost, bigDataHost);
                // The strategy is flattened, has the hosts and common data added, and is marked as
                // the initial dispatch before the component receives it.
                mUploadHelper.dispatchStrategy(true, mStorageUploadManager,
                        mUploadHelper.uploadAddInitFlag(mUploadHelper.uploadAddCommonData(uploadMap, logConfig)));
            } else {
                mStorageUploadManager = null;
            }
            // Pushes a user id set before init, if there is one; otherwise it pushes null.
            if (mStorageUploadManager instanceof IEDUNeedUserIdComponent) {
                ((IEDUNeedUserIdComponent) mStorageUploadManager).setUserId(mUserId);
            }
        } else {
            EDULog.w(TAG, "init | upload disabled by strategy");
        }

        // Registered against the context held by APMCore, which preInit set up above.
        NetworkChangeReceiver.getInstance().registerReceiver(APMCore.getContext());
        NetworkChangeReceiver.getInstance().addNetworkChangeCallback(mNetworkChangeCallback);
        EDULogDeviceInfoConfig.getInstance().setUserId(mUserId);

        // 采集组件：APM自定义埋点始终创建，其余按模块开关
        mCollectors.add(EDUApmTrackCollector.getInstance());
        // Each row pairs a module flag bit with a collector class name, and the row's collector is
        // built only when that bit is set in getEnableModuleFlag.
        for (Object[] module : MODULE_COLLECTORS) {
            if ((logConfig.getEnableModuleFlag() & (int) module[0]) == 0) {
                continue;
            }
            Object collector = createCollector((String) module[1]);
            // The instanceof check also rejects null, so a class that cannot be created is logged
            // and skipped.
            if (collector instanceof IEDUDataCollector) {
                mCollectors.add((IEDUDataCollector) collector);
            } else {
                EDULog.w(TAG, "init | module not exist " + module[1]);
            }
        }
        // Collectors receive the merged strategy with the init mark added, not the flattened
        // upload map.
        Map<String, Object> collectorStrategy = mUploadHelper.uploadAddInitFlag(strategy);
        for (IEDUDataCollector collector : mCollectors) {
            // Each collector is initialized before any callback or setting is handed to it.
            collector.init(context);
            // From here on, this collector's logs enter onLogCallback.
            collector.registerCollectionCallback(this);
            // A crash callback set before init is applied here.
            if (collector instanceof IEDUCrashCallbackHolder && mCrashCallback != null) {
                ((IEDUCrashCallbackHolder) collector).setIEDUCrashCallback(mCrashCallback);
            }
            if (collector instanceof IEDUConfigurableComponent) {
                ((IEDUConfigurableComponent) collector).setConfig(collectorStrategy);
            }
            if (collector instanceof IEDUNeedUserIdComponent) {
                ((IEDUNeedUserIdComponent) collector).setUserId(mUserId);
            }
            if (mExtendInfo != null) {
                collector.setExtendInfoMap(mExtendInfo);
            }
            // If several collectors implement the big-data interface, the last one in list order
            // wins.
            if (collector instanceof IEDUBigDataCollector) {
                mBigDataCollector = (IEDUBigDataCollector) collector;
            }
        }
        // SDK 内部打印的异常（EDULog.printStackTrace）作为异常日志上报
        UploadManagerProxy.getInstance().setExceptionUploader((throwable, level) ->
                packException(throwable, "", "", level, Thread.currentThread(), "", null));
        // Set only after every step above has completed.
        mIsInit = true;
        EDULog.d(TAG, "init | done, collectors " + mCollectors.size() + ", storage " + mStorageUploadManager);
    }

    /**
     * 有单例的组件取单例，否则按无参构造创建；类不存在时返回null
     */
    private static Object createCollector(String clzName) {
        try {
            // Prefers a static getInstance singleton; any failure, such as a missing class or no
            // such method, falls back to plain construction.
            return Class.forName(clzName).getMethod("getInstance").invoke(null);
        } catch (Throwable e) {
            return EDUReflectionUtil.createInstance(clzName, null, null);
        }
    }

    private static String firstNotEmpty(Object first, String second, String def) {
        // Only a non-empty String in the first slot counts; a number or any other type falls
        // through to the second slot.
        if (first instanceof String && !TextUtils.isEmpty((String) first)) {
            return (String) first;
        }
        // For example, (null, "", "d") returns "d" and (null, "b", "d") returns "b".
        return !TextUtils.isEmpty(second) ? second : def;
    }

    private static void fillCommonData(EDULogConfig logConfig, String apmHost, String bigDataHost) {
        // Copies the app credentials, resolved hosts, stage and channel into the shared
        // EDULogCommonData singleton.
        EDULogCommonData data = EDULogCommonData.getInstance();
        data.setApmAppId(logConfig.getApmAppId());
        data.setApmAppSecret(logConfig.getApmAppSecret());
        data.setApmPublicKey(logConfig.getApmPublicKey());
        data.setApmHost(apmHost);
        data.setStatisticsAppId(logConfig.getStatisticsAppId());
        data.setStatisticsAppSecret(logConfig.getStatisticsAppSecret());
        data.setStatisticsPublicKey(logConfig.getStatisticsPublicKey());
        data.setStatisticsHost(bigDataHost);
        data.setStage(logConfig.getStage());
        data.setDf(logConfig.getChannel());
        // An empty school id is skipped, so any earlier value in the shared data is kept.
        if (!TextUtils.isEmpty(logConfig.getSchoolId())) {
            data.setSchoolId(logConfig.getSchoolId());
        }
    }

    public boolean isInit() {
        return mIsInit;
    }

    public synchronized void setLogcatEnable(boolean logcatEnable) {
        EDULog.setEnableLog(logcatEnable);
        // Besides EDULog itself, only the big-data collector receives this flag.
        if (mBigDataCollector != null) {
            mBigDataCollector.setLogcatEnable(logcatEnable);
        }
    }

    public synchronized void setUserId(String userId) {
        // Stored for the collectors and storage that a later init creates, then pushed to the ones
        // present now.
        mUserId = userId;
        for (IEDUDataCollector collector : mCollectors) {
            if (collector instanceof IEDUNeedUserIdComponent) {
                ((IEDUNeedUserIdComponent) collector).setUserId(userId);
            }
        }
        if (mStorageUploadManager instanceof IEDUNeedUserIdComponent) {
            ((IEDUNeedUserIdComponent) mStorageUploadManager).setUserId(userId);
        }
        EDULogDeviceInfoConfig.getInstance().setUserId(userId);
    }

    public synchronized void setExtendLogInfo(Map<String, String> extendInfo) {
        // A defensive copy. Null clears the info on every collector and sends an empty bundle to
        // storage.
        mExtendInfo = extendInfo == null ? null : new HashMap<>(extendInfo);
        for (IEDUDataCollector collector : mCollectors) {
            collector.setExtendInfoMap(mExtendInfo);
        }
        Bundle bundle = new Bundle();
        if (mExtendInfo != null) {
            for (Map.Entry<String, String> entry : mExtendInfo.entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }
        }
        // The same copy, flattened into a Bundle of strings, goes to the storage component; the
        // current field is passed even when it is null.
        mUploadHelper.setGlobalExtendLogInfo(mStorageUploadManager, bundle);
    }

    public void setLogBoolProp(EDULogConfig.LogPropKey propKey, boolean value) {
        // Not synchronized; uses the current storage field, which is null before init and after
        // unInit.
        mUploadHelper.setLogBoolProp(mStorageUploadManager, propKey, value);
    }

    /**
     * 崩溃时向业务方取补充信息；初始化前设置的在初始化时交给崩溃采集组件
     */
    @Override
    public synchronized void setIEDUCrashCallback(IEDUCrashCallback callback) {
        // Kept so that init can hand it to collectors it creates later.
        mCrashCallback = callback;
        for (IEDUDataCollector collector : mCollectors) {
            if (collector instanceof IEDUCrashCallbackHolder) {
                ((IEDUCrashCallbackHolder) collector).setIEDUCrashCallback(callback);
            }
        }
    }

    public synchronized void unInit() {
        // Every collector is uninitialized before the list is cleared; the APM track singleton is
        // added again on the next init.
        for (IEDUDataCollector collector : mCollectors) {
            collector.unInit();
        }
        mCollectors.clear();
        mBigDataCollector = null;
        NetworkChangeReceiver.getInstance().unregisterReceiver(APMCore.getContext());
        mUploadHelper.unInit(mStorageUploadManager);
        mStorageUploadManager = null;
        // Stops SDK-internal exceptions from being reported once storage is gone.
        UploadManagerProxy.getInstance().setExceptionUploader(null);
        // Cleared last, so init may run again.
        mIsInit = false;
    }

    public IEDUBigDataCollector getBigDataCollector() {
        return mBigDataCollector;
    }

    public void packException(Throwable throwable, String tag, String msg, int lvl, Thread thread, String appPkg, String url) {
        // The packed content is stored under the exception type; without storage, onLogCallback
        // drops it.
        JSONObject json = new LogContentPackHelper().packException(throwable, tag, msg, lvl, thread, appPkg, url);
        onLogCallback(EDULogApmLogEnum.EXCEPTION_JAVA.logTypeForStore, json);
    }

    public void postRuntimeLog(String content, String fileUrl, Map<String, String> extMap, String sourceType, String bizId, int level) {
        // Packs text, a file address, extras, source, business id and level, and stores the result
        // under the back-flow type.
        JSONObject json = new LogContentPackHelper().packLogReflow(content, fileUrl, extMap, sourceType, bizId, level);
        onLogCallback(EDULogApmLogEnum.BACK_FLOW.logTypeForStore, json);
    }

    public boolean isStorageComponentExist(Context context, int checkFlag) {
        return mUploadHelper.isStorageComponentExist(context, checkFlag);
    }

    public IEDURemoteServiceProxy getRemoteService() {
        return mUploadHelper.getRemoteService(mStorageUploadManager);
    }

    /**
     * 采集组件的日志交给存储上传组件；崩溃日志不经线程立即写入
     */
    @Override
    public void onLogCallback(String logType, JSONObject content) {
        // Read once into a local so that a concurrent unInit nulling the field cannot strike
        // between the check and the call.
        IEDUStorageUploadManager storage = mStorageUploadManager;
        if (storage == null || content == null) {
            EDULog.w(TAG, "onLogCallback | no storage, drop " + logType);
            return;
        }
        // optBoolean treats a missing key as false, so ordinary logs without the flag take the
        // queued path.
        if (content.optBoolean("LOG_IS_CRASH")) {
            mUploadHelper.addHighLevelItemWithoutThread(storage, logType, content);
        } else {
            mUploadHelper.addLogItem(storage, logType, content);
        }
    }
}
