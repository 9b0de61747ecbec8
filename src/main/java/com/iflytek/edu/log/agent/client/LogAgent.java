/*
 * Client-side bridge that queues log records in a memory-mapped cache and forwards them to a
 * remote log-collection service over AIDL, along with a user id, extra-info maps and scene
 * switches. init must come first to set the application context, cache and proxy; start then binds
 * the service, and stop or unInit unbind it. Log items are always cached first and sent in batches
 * through sendCacheLogs once the binding is live; while it is not, the calls retry the bind.
 * LogServiceConnection owns the shared static service handle, and on each connect the stored user
 * id and info maps are replayed and the listener registered through RemoteServiceProxy is
 * notified.
 */
package com.iflytek.edu.log.agent.client;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.iflytek.edu.apm.base.IEDURemoteServiceProxy;
import com.iflytek.edu.apm.base.IEDUServiceListener;
import com.iflytek.edu.apm.base.utils.EDULog;
import com.iflytek.edu.log.agent.cache.EDULogCacheTimer;
import com.iflytek.edu.log.agent.cache.EDULogMMapCacheManager;
import com.iflytek.edu.log.agent.cache.EDULogServiceCallback;
import com.iflytek.edu.log.agent.constant.EDULogConstant;
import com.iflytek.edu.log.agent.utils.PackageUtil;
import com.iflytek.edu.statistics.log.ILogCollectAidlInterface;
import com.iflytek.edu.thread.EDUThreadManager;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 日志上传控制类
 */
public class LogAgent {
    private static final String TAG = "LogAgent";
    /**
     * Set by init and cleared by unInit; bindLogService does nothing while it is null, so no bind
     * can happen before init.
     */
    private static Application sAppContext; // 全局的 application context
    /**
     * The shared live handle: set only in onServiceConnected and cleared on stop, disconnect or
     * binder death; readers copy it into a local first, so one check-then-use sees a single value.
     */
    private static ILogCollectAidlInterface sLogCollectAidlInterface; // 远程 服务实例
    private static final LogServiceConnection sLogServiceConnection = new LogServiceConnection(); // 远程服务连接监听器

    private static LogAgent instance;

    /**
     * Gates the log-item and upload paths; while false, addLogItem drops items rather than caching
     * them.
     */
    private boolean mIsStart = false;

    //===================================上层服务接口逻辑 start==================================//
    private IEDURemoteServiceProxy mRemoteServiceProxy;
    /**
     * connect and disconnect copy this into a local inside their task, so an unRegister on another
     * thread cannot null it between the check and the call.
     */
    private IEDUServiceListener mServiceCallback;
    /**
     * Holds the last id given with isTryReconnect false; connect resends it after every new
     * binding.
     */
    private volatile String mUserId; // 上报日志的用户 id
    /**
     * Copies of the last global-ext and business maps, kept so connect can replay them;
     * ConcurrentHashMap rejects null keys and values, so a map with a null entry throws from the
     * caching call.
     */
    private final ConcurrentHashMap<String, String> mGExtInfo = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, String> mBizInfo = new ConcurrentHashMap<>();
    //===================================上层服务接口逻辑 end====================================//


    private LogAgent() {
    }

    /**
     * Lazy singleton; synchronized so two first callers cannot create separate instances, which
     * matters because the nested classes reach all state through getInstance.
     */
    public static synchronized LogAgent getInstance() {
        if (instance == null) {
            instance = new LogAgent();
        }
        return instance;
    }

    public void init(Context context) {
        if (null == context) {
            return;
        }
        // Stored statically so binds and unbinds use a context that outlives any activity.
        sAppContext = (Application) context.getApplicationContext();
        EDULogMMapCacheManager.getInstance().init(context);
        // getRemoteService returns null until this runs and again after unInit.
        mRemoteServiceProxy = new RemoteServiceProxy(); // 初始化日志远程服务句柄
    }

    public void start(Context context) {
        if (mIsStart) {
            EDULog.d(TAG, "already start");
            return;
        }
        EDULog.d(TAG, "start");
        // The flag is set before binding, so a failed bind still counts as started and later log
        // calls keep retrying the bind.
        mIsStart = true;
        bindLogService(context);
    }

    public void stop() {
        if (!mIsStart) {
            EDULog.d(TAG, "already stop");
            return;
        }
        EDULog.d(TAG, "stop");
        mIsStart = false;
        // Unbinds whether or not the binding is connected, so a bind still pending or a service
        // that went away is not kept or restarted after stop.
        if (sAppContext != null) {
            try {
                EDULog.d(TAG, "unbindService");
                // unbindService throws IllegalArgumentException for a connection that was never
                // bound, such as when no explicit intent could be built; the catch keeps stop
                // going in that case.
                sAppContext.unbindService(sLogServiceConnection);
            } catch (Throwable t) {
                t.printStackTrace();
            }
            // 可能服务还活着，但是仅仅是连接断开
            if (sLogCollectAidlInterface != null) {
                sLogCollectAidlInterface = null;
                LogAgent.getInstance().disconnect();
            }
        }
    }

    // 终止
    public void unInit() {
        EDULog.d(TAG, "unInit");
        stop();
        LogAgent.getInstance().delayClearCallback();
        mRemoteServiceProxy = null;
        sAppContext = null;
    }

    /**
     * 绑定Service
     */
    private static boolean bindLogService(Context context) {
        // Binding only when there is a context and no live handle keeps retries from rebinding an
        // already connected service.
        if (sAppContext != null && null == sLogCollectAidlInterface) {
            Intent intent = new Intent();
            intent.setAction(EDULogConstant.ACTION_LOG_SERVICE);
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            // Android requires an explicit intent for bindService; a null result is treated as no
            // usable service app, so nothing is bound and false is returned.
            Intent eintent = PackageUtil.createExplicitFromImplicitIntent(context, intent);
            if (null == eintent) {
                EDULog.e(TAG, "service app invalid");
                return false;
            }
            // The flag is added again because the explicit intent may be a new object that did not
            // carry the first one over.
            eintent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            // BIND_AUTO_CREATE starts the service if needed; the result only says the request was
            // accepted, and the handle arrives later in LogServiceConnection.onServiceConnected.
            boolean result = sAppContext.bindService(eintent, sLogServiceConnection, Context.BIND_AUTO_CREATE);
            EDULog.d(TAG, "connect service result :" + result);
            return result;
        } else {
            EDULog.e(TAG, "service app not installed or invalid state ");
        }
        return false;
    }

    public boolean isStart() {
        return mIsStart;
    }

    public void setStart(boolean start) {
        // Changes the flag without binding or unbinding, unlike start and stop.
        this.mIsStart = start;
    }

    //////////////////////////////////////上传接口//////////////////////////////////////////////

    public void uploadHistoryLogs() {
        // Asks the service to upload what it already holds; ignored until start.
        if (!mIsStart) {
            return;
        }
        uploadLogs();
    }

    /**
     * 在当前线程直接上报日志
     * @param logType  日志类型
     * @param logContent 日志内容
     */
    public void addHighLevelItemWithoutThread(String logType, JSONObject logContent) {
        if (!mIsStart) {
            EDULog.d(TAG, "上报模块关闭，数据丢弃");
            return;
        }
        if (TextUtils.isEmpty(logType) || logContent == null) {
            EDULog.e(TAG, "invalid params when addLogItem");
            return;
        }
        // Same checks as addLogItem, but caching and sending run on the caller's thread, so the
        // caller waits for the cache write and for sendCacheLogs.
        addLogItemWithoutThread(logContent);
    }

    private void addLogItemWithoutThread(JSONObject logContent) {
        // An empty JSON object is dropped here, so only items with at least one field reach the
        // cache.
        if (logContent == null || logContent.length() == 0) {
            EDULog.d(TAG, "invalid logContent");
            return;
        }
        // The item is cached before any send so it survives an unbound service; sendCacheLogs then
        // ships the first cached batch, which need not contain this item.
        EDULogMMapCacheManager.getInstance().addLogItemToCache(logContent);
        if (null == sLogCollectAidlInterface) {
            EDULog.d(TAG, "service not bound,cache current log and retry bind");
            bindLogService(sAppContext);
        } else {
            sendCacheLogs();
        }
    }

    /**
     * 事件上报
     * @param logType  日志类型
     * @param logContent 日志内容
     */
    public void addLogItem(String logType, JSONObject logContent) {
        if (!mIsStart) {
            EDULog.d(TAG, "上报模块关闭，数据丢弃");
            return;
        }
        // logType is only checked for emptiness and is not stored; only logContent goes into the
        // cache.
        if (TextUtils.isEmpty(logType) || logContent == null) {
            EDULog.e(TAG, "invalid params when addLogItem");
            return;
        }
        addLogItem(logContent);
    }

    private void addLogItem(JSONObject logContent) {
        if (logContent == null || logContent.length() == 0) {
            EDULog.d(TAG, "invalid logContent");
            return;
        }
        // Caching and sending run as a task on the thread named by CACHE_THREAD_NAME, off the
        // caller's thread.
        EDUThreadManager.getInstance().getSingleThreadRun(EDULogConstant.CACHE_THREAD_NAME, new EDUThreadManager.DealWithRunnable() {
            @Override
            public void dealWithCallBack() {
                EDULogMMapCacheManager.getInstance().addLogItemToCache(logContent);
                if (null == sLogCollectAidlInterface) {
                    EDULog.d(TAG, "service not bound,cache current log and retry bind");
                    bindLogService(sAppContext);
                } else {
                    sendCacheLogs();
                }
            }
        });
    }

    /**
     * 将第一批缓存的日志发送到服务
     */
    public synchronized void sendCacheLogs() {
        // synchronized plus the uploading flag lets one batch be in flight at a time: a second
        // call returns at once while the flag is set.
        try {
            if (!LogAgent.getInstance().isStart()) {
                return;
            }
            if (EDULogMMapCacheManager.getInstance().isUploading()) {
                EDULog.d(TAG, "already sending !");
                return;
            }
            // Copied to a local so a disconnect on another thread cannot null the handle between
            // the check and onLogV2.
            final ILogCollectAidlInterface logCollectAidlInterface = sLogCollectAidlInterface;
            if (null != logCollectAidlInterface) {
                // Within this method the flag is cleared only on the empty-batch path; after a
                // send it stays set, so later calls return early until it is cleared elsewhere.
                EDULogMMapCacheManager.getInstance().setUploading(true);
                JSONArray allCacheDataArray = EDULogMMapCacheManager.getInstance().getFistBatchData();
                if (null == allCacheDataArray || allCacheDataArray.length() == 0) {
                    EDULog.d(TAG, "no cache logs");
                    EDULogMMapCacheManager.getInstance().setUploading(false);
                    return;
                }
                EDULog.d(TAG, "current batch logs size:" + allCacheDataArray.length());
                // 超时定时器
                EDULogCacheTimer.getInstance().startTimer();
                Bundle logBundle = EDULogMMapCacheManager.parseBundle(allCacheDataArray);
                // When the parsed bundle is empty no remote call is made.
                if (!logBundle.isEmpty()) {
                    logCollectAidlInterface.onLogV2(logBundle, EDULogServiceCallback.getInstance());
                }
            }
        } catch (Throwable t) {
            // Throwable is caught so a RemoteException or cache error never escapes to the calling
            // thread; the uploading flag keeps whatever value it had.
            EDULog.printStackTrace(t);
        }
    }

    //////////////////////////////////////上传接口//////////////////////////////////////////////


    /**
     * 触发服务端的上传
     */
    private void uploadLogs() {
        // Read once into a local so the posted task uses the handle seen now, even if the field is
        // cleared before the task runs.
        final ILogCollectAidlInterface logCollectAidlInterface = sLogCollectAidlInterface;
        if (null == logCollectAidlInterface) {
            EDULog.d(TAG, "service not bound,retry bind");
            bindLogService(sAppContext);
        } else {
            EDUThreadManager.getInstance().getSingleThreadRun(TAG, () -> {
                try {
                    // uploadLog runs in a posted task so the binder call does not block the
                    // caller.
                    logCollectAidlInterface.uploadLog();
                } catch (Throwable t) {
                    EDULog.printStackTrace(t);
                }
            });
        }
    }

    public void setUserId(String userId, boolean isTryReconnect) {
        // isTryReconnect true marks a replay from connect, which passes the stored value back in;
        // only fresh values from callers overwrite mUserId.
        if (!isTryReconnect) {
            mUserId = userId;
        }
        // The AtomicReference is a holder the lambda can write; its first value only decides
        // whether to retry the bind, and the task re-reads the static handle so a bind finished in
        // between is used.
        final AtomicReference<ILogCollectAidlInterface> refService = new AtomicReference<>(sLogCollectAidlInterface);
        if (refService.get() == null) {
            EDULog.d(TAG, "setUserId | service not bound,retry bind");
            bindLogService(sAppContext);
        }
        // If still unbound when the task runs, the id is not sent now; connect sends mUserId once
        // the binding arrives.
        EDUThreadManager.getInstance().getSingleThreadRun(TAG, () -> {
            try {
                refService.set(sLogCollectAidlInterface);
                if (refService.get() != null) {
                    EDULog.d(TAG, "send userId:" + userId);
                    refService.get().setUserId(userId);
                }
            } catch (Throwable t) {
                EDULog.printStackTrace(t);
            }
        });
    }

    /**
     *
     * 开启一个方案
     *
     * @param scene 方案 名字
     */
    public void startScene(String scene) {
        // Unlike the user id and info maps, scene names are not stored, so a scene started while
        // unbound is not replayed by connect.
        final AtomicReference<ILogCollectAidlInterface> refService = new AtomicReference<>(sLogCollectAidlInterface);
        if (refService.get() == null) {
            EDULog.d(TAG, "startScene | service not bound,retry bind");
            bindLogService(sAppContext);
        }
        EDUThreadManager.getInstance().getSingleThreadRun(TAG, () -> {
            try {
                refService.set(sLogCollectAidlInterface);
                if ((refService.get()) != null) {
                    refService.get().startScene(scene);
                }
            } catch (Throwable t) {
                EDULog.printStackTrace(t);
            }
        });
    }

    /**
     *
     * 停止一个方案
     *
     * @param scene 方案 名字
     */
    public void stopScene(String scene) {
        final AtomicReference<ILogCollectAidlInterface> refService = new AtomicReference<>(sLogCollectAidlInterface);
        if (refService.get() == null) {
            EDULog.d(TAG, "stopScene | service not bound,retry bind");
            bindLogService(sAppContext);
        }
        EDUThreadManager.getInstance().getSingleThreadRun(TAG, () -> {
            try {
                refService.set(sLogCollectAidlInterface);
                if (refService.get() != null) {
                    refService.get().stopScene(scene);
                }
            } catch (Throwable t) {
                EDULog.printStackTrace(t);
            }
        });
    }


    /**
     * 设置一些需要全局透传的额外信息
     *
     * @param exts 额外设置的信息
     */
    public void setGlobalExtendLogInfo(Map<String, String> exts, boolean isTryReconnect) {
        // Skipped on replay because connect passes mGExtInfo itself, and cacheGlobalExt would
        // clear that map before copying it, so an empty map would be sent.
        if (!isTryReconnect) {
            cacheGlobalExt(exts);
        }
        final AtomicReference<ILogCollectAidlInterface> refService = new AtomicReference<>(sLogCollectAidlInterface);
        if (refService.get() == null) {
            EDULog.d(TAG, "setGlobalExtendLogInfo | service not bound,retry bind");
            bindLogService(sAppContext);
        }
        EDUThreadManager.getInstance().getSingleThreadRun(TAG, () -> {
            try {
                Bundle data = new Bundle();
                if (null != exts) {
                    Iterator<Map.Entry<String, String>> it = exts.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, String> entry = it.next();
                        data.putString(entry.getKey(), entry.getValue());
                    }
                }
                Application appContext = sAppContext;
                if (appContext != null) {
                    // Written after the caller's entries, so the package name replaces any caller
                    // value stored under this key.
                    data.putString("com.iflytek.edu.apm.hd.service.global.ext", appContext.getPackageName());
                }
                refService.set(sLogCollectAidlInterface);
                if (refService.get() != null) {
                    EDULog.d(TAG, "setGlobalExtendLogInfo | send globalFieldsForAllApps");
                    refService.get().setGlobalExtendLogInfo(data);
                }
            } catch (Throwable t) {
                EDULog.printStackTrace(t);
            }
        });
    }

    private void cacheGlobalExt(Map<String, String> exts) {
        // Replaces rather than merges: a null or empty map leaves the cache empty, so the next
        // replay sends only the package-name entry.
        mGExtInfo.clear();
        if (null != exts && !exts.isEmpty()) {
            Iterator<Map.Entry<String, String>> it = exts.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> entry = it.next();
                mGExtInfo.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * 设置业务额外信息
     * @param exts 额外设置的信息
     */
    public void setBusinessInfo(Map<String, String> exts, boolean isTryReconnect) {
        if (!isTryReconnect) {
            cacheBizInfo(exts);
        }
        final AtomicReference<ILogCollectAidlInterface> refService = new AtomicReference<>(sLogCollectAidlInterface);
        if (refService.get() == null) {
            EDULog.d(TAG, "setBusinessInfo | service not bound,retry bind");
            bindLogService(sAppContext);
            // Unlike the other setters, this returns without posting a task while unbound; values
            // cached above are sent by connect once the service binds.
            return;
        }
        EDUThreadManager.getInstance().getSingleThreadRun(TAG, () -> {
            try {
                Bundle data = new Bundle();
                if (null != exts) {
                    Iterator<Map.Entry<String, String>> it = exts.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, String> entry = it.next();
                        data.putString(entry.getKey(), entry.getValue());
                    }
                }
                Application appContext = sAppContext;
                if (appContext != null) {
                    // Same package-name key as the global info, again overriding a caller entry
                    // with that key.
                    data.putString("com.iflytek.edu.apm.hd.service.global.ext", appContext.getPackageName());
                }
                refService.set(sLogCollectAidlInterface);
                if (refService.get() != null) {
                    EDULog.d(TAG, "setBusinessInfo | send bizInfo");
                    refService.get().setBusinessInfo(data);
                }
            } catch (Throwable t) {
                EDULog.printStackTrace(t);
            }
        });
    }

    private void cacheBizInfo(Map<String, String> exts) {
        // Same replace-not-merge rule as cacheGlobalExt, applied to the business map.
        mBizInfo.clear();
        if (null != exts && !exts.isEmpty()) {
            Iterator<Map.Entry<String, String>> it = exts.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> entry = it.next();
                mBizInfo.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /////////////////////////////////////远程服务接口////////////////////////////////////////////////

    public IEDURemoteServiceProxy getRemoteService() {
        return mRemoteServiceProxy;
    }

    /**
     * Adapter handed to the layer above: the user-id and info setters pass isTryReconnect false so
     * their values are cached for replay as well as sent, while scene calls are forwarded
     * unchanged.
     */
    static class RemoteServiceProxy implements IEDURemoteServiceProxy {

        @Override
        public void setServiceConnectionListener(IEDUServiceListener callback) {
            LogAgent.getInstance().register(callback);
        }

        @Override
        public void removeServiceConnectionListener() {
            LogAgent.getInstance().unRegister();
        }

        @Override
        public void setUserId(String userId) {
            LogAgent.getInstance().setUserId(userId, false);
        }

        @Override
        public void setBusinessInfo(Map<String, String> commonExtInfo) {
            LogAgent.getInstance().setBusinessInfo(commonExtInfo, false);
        }

        @Override
        public void setGlobalExtendLogInfo(Map<String, String> perAppExtInfo) {
            LogAgent.getInstance().setGlobalExtendLogInfo(perAppExtInfo, false);
        }

        @Override
        public void startScene(String scene) {
            EDULog.d(TAG, "LogAgent#startScene scene= " + scene);
            LogAgent.getInstance().startScene(scene);
        }

        @Override
        public void stopScene(String scene) {
            EDULog.d(TAG, "LogAgent#stopScene scene= " + scene);
            LogAgent.getInstance().stopScene(scene);
        }
    }

    /**
     * Replays stored state to a freshly bound service with isTryReconnect true so it is not
     * re-cached, then tells the listener; posted as a task off the thread running
     * onServiceConnected.
     */
    private void connect() {
        EDUThreadManager.getInstance().getSingleThreadRun(TAG, ()-> {
            // Each of these posts its own task and re-reads the live handle, so if the binding
            // drops in between they send nothing.
            LogAgent.getInstance().setUserId(mUserId, true);
            LogAgent.getInstance().setGlobalExtendLogInfo(mGExtInfo, true);
            LogAgent.getInstance().setBusinessInfo(mBizInfo, true);
            IEDUServiceListener callback = mServiceCallback;
            if (callback != null) {
                callback.onServiceConnected();
            }
        });
    }

    /**
     * Posted like connect, so the listener is told of the loss from a worker task rather than from
     * the binder or main thread.
     */
    private void disconnect() {
        EDUThreadManager.getInstance().getSingleThreadRun(TAG, ()-> {
            IEDUServiceListener callback = mServiceCallback;
            if (callback != null) {
                callback.onServiceDisconnected();
            }
        });
    }

    private void delayClearCallback() {
        // Clears only the listener held at unInit, so one registered after a new init is kept.
        final IEDUServiceListener callback = mServiceCallback;
        EDUThreadManager.getInstance().getSingleThreadRun(TAG, ()-> {
            if (mServiceCallback == callback) {
                mServiceCallback = null;
            }
        });
    }

    private void unRegister() {
        // register and unRegister only swap the field; connect and disconnect use whichever
        // listener is set when their task runs.
        mServiceCallback = null;
    }

    private void register(IEDUServiceListener callback) {
        mServiceCallback = callback;
    }

    /////////////////////////////////////远程服务接口////////////////////////////////////////////////

    ////////////////////////////////////远程服务连接监听器//////////////////////////////////////////

    static class LogServiceConnection implements ServiceConnection {
        /**
         * Runs on a binder thread when the service process dies; clearing the shared handle makes
         * the next log or setter call retry the bind.
         */
        IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
            @Override
            public void binderDied() {
                EDULog.d(TAG, "onBindingDied:");
                sLogCollectAidlInterface = null;
                LogAgent.getInstance().disconnect();
            }
        };

        private LogServiceConnection() {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            EDULog.d(TAG, "onServiceConnected:" + name);
            try {
                // If the binder is already dead, linkToDeath throws RemoteException, the catch
                // below logs it, and the handle stays unset.
                service.linkToDeath(deathRecipient, 0);
                sLogCollectAidlInterface = ILogCollectAidlInterface.Stub.asInterface(service);
                LogAgent.getInstance().connect();
                //每次连接成功后，发送缓存的日志
                EDUThreadManager.getInstance().getSingleThreadRun(EDULogConstant.CACHE_THREAD_NAME, new EDUThreadManager.DealWithRunnable() {
                    @Override
                    public void dealWithCallBack() {
                        // Flushes logs cached while unbound; each call sends only the first batch,
                        // so later batches wait for further sendCacheLogs calls.
                        LogAgent.getInstance().sendCacheLogs();
                    }
                });
            } catch (Throwable t) {
                EDULog.printStackTrace(t);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            EDULog.d(TAG, "onServiceDisconnected:" + name);
            try {
                // Called when the service process goes away while bound; Android keeps the binding
                // and may call onServiceConnected again, which replays state and resends the
                // cache.
                sLogCollectAidlInterface = null;
                LogAgent.getInstance().disconnect();
            } catch (Throwable t) {
                EDULog.printStackTrace(t);
            }
        }
    }

    ////////////////////////////////////远程服务连接监听器//////////////////////////////////////////
}
