/*
 * Collects custom APM tracking events as a process-wide singleton and hands each packed JSON
 * record to one registered callback. setConfig pushes the configuration into
 * EDUApmTrackConfigManager, initializes once, and then starts or stops the collector; the first
 * start after init also emits a boot-up record. Every pack method first checks usability under the
 * instance lock. It then runs the packing through EDULogThreadManager under a tag with
 * LogContentPackHelper and delivers the result via EDUThreadManager.runOnUiThread. Begin/end pairs
 * are matched either by traceId in eventTrackMap or by track key in eventCachedMap.
 */
package com.iflytek.edu.statistics.log.apm.track;

import android.content.Context;
import android.text.TextUtils;

import com.iflytek.edu.apm.base.IEDUConfigurableComponent;
import com.iflytek.edu.apm.base.IEDULogDataCollectCallback;
import com.iflytek.edu.apm.base.IEDUNeedUserIdComponent;
import com.iflytek.edu.apm.base.thread.EDULogThreadManager;
import com.iflytek.edu.apm.base.utils.EDULog;
import com.iflytek.edu.apm.base.utils.EDULogBaseUtils;
import com.iflytek.edu.log.bizbase.IEDUApmTrackCollector;
import com.iflytek.edu.log.bizbase.apm.EDUApmLogEvent;
import com.iflytek.edu.statistics.log.apm.EDULogApmLogEnum;
import com.iflytek.edu.statistics.log.apm.beans.EventCachedBean;
import com.iflytek.edu.statistics.log.apm.pack.LogContentPackHelper;
import com.iflytek.edu.thread.EDUThreadManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * APM自定义埋点采集
 */
public class EDUApmTrackCollector implements IEDUApmTrackCollector, IEDUConfigurableComponent, IEDUNeedUserIdComponent {

    /**
     * log tag
     */
    private static final String TAG = "EDUApmTrackCollector";

    /**
     * Created lazily by getInstance and never cleared, not even by unInit.
     */
    private static EDUApmTrackCollector INSTANCE;

    /**
     * 是否开启
     */
    private boolean mIsStart = false;

    /**
     * 是否初始化
     */
    private boolean mIsInit = false;

    /**
     * 是否已经执行过首次启动
     */
    private boolean mIsFirstStart = false;

    /**
     * 日志数据回调
     */
    private IEDULogDataCollectCallback mLogDataCollectCallback;

    /**
     * 所有的日志信息封装类
     */
    private LogContentPackHelper mLogContentPackHelper;

    /**
     * Maps a traceId to its begin time in milliseconds as a string. packEventBegin writes it on
     * the caller's thread, and packEventEnd reads and removes it inside its submitted task, so the
     * two sides run on different threads.
     */
    private final Map<String, String> eventTrackMap = new ConcurrentHashMap<>();

    /**
     * Maps a track key to the begin record of packEventTrackBegin. Entries are added and removed
     * only inside submitted tasks, and the map is also passed to the helper by packEvent.
     */
    private final Map<String, EventCachedBean> eventCachedMap = new HashMap<>();


    /**
     * The class-level lock makes concurrent first calls share one instance.
     */
    public static synchronized EDUApmTrackCollector getInstance(){
        if(INSTANCE==null){
            INSTANCE =  new EDUApmTrackCollector();
        }
        return INSTANCE;
    }

    /**
     * 设置配置信息
     *
     * @param configMap 配置信息
     */
    @Override
    public synchronized void setConfig(Map<String, Object> configMap) {
        EDULog.d(TAG, "setConfig");
        // The config is updated before the usability check so the check reflects the new values.
        // start is a no-op when already started, so repeated setConfig calls never re-emit the
        // boot-up record.
        EDUApmTrackConfigManager.getInstance().updateConfig(configMap);
        if (EDUApmTrackConfigManager.getInstance().isComponentUsable()) {
            if (!mIsInit) {
                init(EDULogBaseUtils.getAppContext());
            }
            start();
        } else {
            stop();
        }
    }

    /**
     * 初始化组件
     *
     * @param context 上下文
     */
    @Override
    public synchronized void init(Context context) {
        // A null context leaves mIsInit false, so the next usable setConfig tries init again.
        if (context == null) {
            EDULog.d(TAG, "context can not null");
            return;
        }
        EDULog.d(TAG, "init");
        // Replaces any earlier helper; the pack tasks read this field when they run.
        mLogContentPackHelper = new LogContentPackHelper();
        mIsInit = true;
    }

    /**
     * 注册日志采集回调
     *
     * @param callback 回调
     */
    @Override
    public synchronized void registerCollectionCallback(IEDULogDataCollectCallback callback) {
        EDULog.d(TAG, "registDataCallback");
        // A null callback is ignored and any earlier registration is kept.
        if (callback == null) {
            EDULog.d(TAG, "IEDULogDataCollectCallback can not null");
            return;
        }

        mLogDataCollectCallback = callback;
    }

    /**
     * 启动组件
     */
    @Override
    public synchronized void start() {
        if (mIsStart) {
            EDULog.d(TAG, "already start");
            return;
        }
        EDULog.d(TAG, "start");
        mIsStart = true;
        // mIsStart is set before this point because packBootUp returns early unless
        // isComponentUsable, which needs mIsStart true. With the order reversed, no boot record
        // would be packed, yet mIsFirstStart would still become true.
        if (!mIsFirstStart) {
            //第一次启动
            packBootUp();
            mIsFirstStart = true;
        }
    }

    /**
     * 停止组件
     */
    @Override
    public synchronized void stop() {
        if (!mIsStart) {
            EDULog.d(TAG, "already stop");
            return;
        }
        EDULog.d(TAG, "stop");
        mIsStart = false;
    }

    /**
     * 注销组件
     */
    @Override
    public synchronized void unInit() {
        if (!mIsInit) {
            return;
        }
        stop();
        // Resetting mIsFirstStart lets the next start after a new setConfig emit a boot-up record
        // again. The event maps are left as they are.
        EDUApmTrackConfigManager.getInstance().reset();
        mIsStart = false;
        mIsInit = false;
        mIsFirstStart = false;
    }

    /**
     * 日志采集是否有效
     *
     * @return true:有效 false:无效
     */
    private synchronized boolean isComponentUsable() {
        // Both gates must hold: the config allows collection and start has run without a later
        // stop.
        return EDUApmTrackConfigManager.getInstance().isComponentUsable() && mIsStart;
    }

    /**
     * 获取数据回调
     *
     * @return 已注册的回调，未注册时返回空实现
     */
    public synchronized IEDULogDataCollectCallback getCollectCallback() {
        // A no-op fallback means tasks never need a null check. The callback is looked up at
        // delivery time, so one registered after packing still receives the record.
        return mLogDataCollectCallback == null ? (logType, jsonContent) -> {
        } : mLogDataCollectCallback;
    }

    /**
     * 启动埋点
     */
    public synchronized void packBootUp() {
        if (!isComponentUsable()) {
            EDULog.d(TAG, "APM自定义埋点采集已关闭");
            return;
        }
        // The session id is read inside the task, so it is the value current when the task runs.
        EDULogThreadManager.getInstance().getCusThreadRun(TAG, () ->
        {
            final String sessionId = EDUApmTrackConfigManager.getInstance().getSessionId();
            final JSONObject jsonContent = mLogContentPackHelper.packBootUp(sessionId);
            EDUThreadManager.getInstance().runOnUiThread(() ->
                    getCollectCallback().onLogCallback(EDULogApmLogEnum.TRACK_JAVA.logTypeForStore, jsonContent));
        });
    }

    /**
     * APM 自定义事件埋点
     *
     * @param event 埋点事件
     */
    @Override
    public synchronized void packEvent(EDUApmLogEvent event) {
        // The empty traceId means packEventEnd can never be paired with this event.
        packEvent(event, "");
    }

    /**
     * APM 自定义事件埋点
     *
     * @param event   埋点事件
     * @param traceId 事件跟踪Id，event_begin、event、event_end 一致
     */
    @Override
    public synchronized void packEvent(EDUApmLogEvent event, String traceId) {

        if (!isComponentUsable()) {
            EDULog.d(TAG, "APM自定义埋点采集已关闭");
            return;
        }

        EDULogThreadManager.getInstance().getCusThreadRun("LOG_SOURCE_APMTRACK", () -> {
            // The cached track map is passed along so the helper can consult begin records cached
            // by packEventTrackBegin.
            final JSONObject jsonContent = mLogContentPackHelper.packEvent(event, traceId, eventCachedMap);
            EDUThreadManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getCollectCallback().onLogCallback(EDULogApmLogEnum.TRACK_JAVA.logTypeForStore, jsonContent);
                }
            });
        });
    }

    /**
     * 事件开始埋点,从事件产生到事件结束的一段时间内，同一事件ID产生的事件
     *
     * @return 事件跟踪Id，event_begin、event、event_end 一致
     */
    @Override
    public synchronized String packEventBegin(EDUApmLogEvent event) {

        if (!isComponentUsable()) {
            EDULog.d(TAG, "APM自定义埋点采集已关闭");
            return "";
        }
        String eventTraceId = event.getTraceId();
        //缓存开始时间，供事件结束埋点使用
        eventTrackMap.put(eventTraceId, String.valueOf(System.currentTimeMillis()));
        // The begin time is stored before the task is submitted. A packEventEnd called right after
        // this method returns therefore already finds the traceId.
        EDULogThreadManager.getInstance().getCusThreadRun("LOG_SOURCE_APMTRACK", () -> {
            final JSONObject jsonContent = mLogContentPackHelper.packEventBegin(event, eventTraceId);
            EDUThreadManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getCollectCallback().onLogCallback(EDULogApmLogEnum.TRACK_JAVA.logTypeForStore, jsonContent);
                }
            });
        });
        // The caller must pass this value to packEventEnd; an empty string from the disabled path
        // makes that end call return early.
        return eventTraceId;
    }

    /**
     * 事件结束埋点,从事件产生到事件结束的一段时间内，同一事件ID产生的事件
     *
     * @param event   事件结束埋点
     * @param traceId 事件跟踪Id，需要将该参数与 event_begin、event、一致
     */
    @Override
    public synchronized void packEventEnd(EDUApmLogEvent event, String traceId) {

        if (!isComponentUsable()) {
            EDULog.d(TAG, "APM自定义埋点采集已关闭");
            return;
        }

        // An end is packed only when this map already holds the traceId. The entry is written by
        // packEventBegin before it returns, and an empty traceId (a disabled begin or the
        // one-argument packEvent) always stops here.
        if (TextUtils.isEmpty(traceId) || !eventTrackMap.containsKey(traceId)) {
            EDULog.i(TAG, "未查询到相关事件的开始埋点");
            return;
        }

        EDULogThreadManager.getInstance().getCusThreadRun("LOG_SOURCE_APMTRACK", () -> {
            // Falls back to "0" when the entry is gone by the time the task runs. This happens,
            // for example, when two ends for one traceId both pass the check before the first task
            // removes it.
            final String beginTs = eventTrackMap.containsKey(traceId) ? eventTrackMap.get(traceId) : "0";
            final JSONObject jsonContent = mLogContentPackHelper.packEventEnd(event, traceId, beginTs);
            // 移除事件缓存数据
            eventTrackMap.remove(traceId);
            // Delivery happens after removal, so the traceId is already free for reuse when the
            // callback runs.
            EDUThreadManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getCollectCallback().onLogCallback(EDULogApmLogEnum.TRACK_JAVA.logTypeForStore, jsonContent);
                }
            });
        });
    }

    /**
     * 事件开始埋点
     *
     * @param event 事件埋点
     */
    @Override
    public synchronized void packEventTrackBegin(EDUApmLogEvent event) {

        if (!isComponentUsable()) {
            EDULog.d(TAG, "APM自定义埋点采集已关闭");
            return;
        }

        EDULogThreadManager.getInstance().getCusThreadRun("LOG_SOURCE_APMTRACK", () -> {
            //埋点唯一Id
            final String autoTraceId = event.getAutoTraceId();
            // The auto trace id is read once and used for both the packed record and the cached
            // bean, so the later end record carries the same id.
            final JSONObject jsonContent = mLogContentPackHelper.packEventTrackBegin(event, autoTraceId);
            // 缓存事件数据
            final EventCachedBean cacheBean = new EventCachedBean(event.getModuleId(), event.getEventId(), autoTraceId, System.currentTimeMillis());
            eventCachedMap.put(event.getTrackKey(), cacheBean);
            EDUThreadManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getCollectCallback().onLogCallback(EDULogApmLogEnum.TRACK_JAVA.logTypeForStore, jsonContent);
                }
            });
        });
    }

    /**
     * 事件结束埋点
     *
     * @param event 事件结束埋点
     */
    @Override
    public synchronized void packEventTrackEnd(EDUApmLogEvent event) {

        if (!isComponentUsable()) {
            EDULog.d(TAG, "APM自定义埋点采集已关闭");
            return;
        }

        EDULogThreadManager.getInstance().getCusThreadRun("LOG_SOURCE_APMTRACK", () -> {
            // The helper looks the begin up by module id and track key. When nothing matches, no
            // record is produced and the callback is not called.
            final EventCachedBean eventCached = mLogContentPackHelper.getEventCachedByTrackKey(eventCachedMap, event.getModuleId(), event.getTrackKey());
            if (eventCached == null) {
                EDULog.i(TAG, "未查询到相关事件的开始埋点");
                return;
            }
            // The end record reuses the begin's trace id and timestamp, so the pair shares one id
            // and the duration spans from the cached begin.
            final JSONObject jsonContent = mLogContentPackHelper.packEventTrackEnd(event, eventCached.getTraceId(), eventCached.getBeginTs());
            // 移除事件缓存数据（按匹配到的开始埋点移除，它可能缓存在同模块的其他TrackKey下）
            eventCachedMap.values().remove(eventCached);

            // Delivered after the cache entry is removed, matching the order in packEventEnd.
            EDUThreadManager.getInstance().runOnUiThread(() ->
                    getCollectCallback().onLogCallback(EDULogApmLogEnum.TRACK_JAVA.logTypeForStore, jsonContent));
        });
    }

    /**
     * 获取apm appId
     *
     * @return apm appId
     */
    public String getApmAppId() {
        // Not synchronized, unlike most accessors; it only reads through the config manager.
        return EDUApmTrackConfigManager.getInstance().getAppId();
    }

    /**
     * 获取用户Id
     *
     * @return 用户Id
     */
    public synchronized String getUserId() {
        return EDUApmTrackConfigManager.getInstance().getUserId();
    }

    /**
     * 设置用户标识
     *
     * @param userId 用户标识
     */
    @Override
    public synchronized void setUserId(String userId) {
        // The user id passes through EDULogBaseUtils.getString before it is stored in the config
        // manager.
        EDUApmTrackConfigManager.getInstance().setUserId(EDULogBaseUtils.getString(userId));
    }

    /**
     * 获取扩展数据
     *
     * @return Map<String, Object>
     * 全局扩展字段
     */
    public synchronized Map<String, Object> getExtendInfoMap() {
        // Returns whatever map the config manager holds for the global extension fields.
        return EDUApmTrackConfigManager.getInstance().getGlobalExtMap();
    }

    /**
     * 设置扩展数据
     *
     * @param extendInfoMap 全局扩展字段
     */
    @Override
    public synchronized void setExtendInfoMap(Map<String, String> extendInfoMap) {
        // Stored in the config manager, so reset in unInit also affects it.
        EDUApmTrackConfigManager.getInstance().setGlobalExtMap(extendInfoMap);
    }

    /**
     * 获取当前Session
     *
     * @return String
     */
    public String getSessionId() {
        //获取当前sessionId
        return EDUApmTrackConfigManager.getInstance().getSessionId();
    }

    /**
     * 获取当前回调
     *
     * @return IEDULogDataCollectCallback
     */
    public IEDULogDataCollectCallback getDataCollectCallback() {
        // Returns the raw field, which is null before any registration, unlike getCollectCallback.
        return mLogDataCollectCallback;
    }

    /**
     * 获取缓存eventTrack
     *
     * @return traceId 与开始时间的缓存
     */
    public Map<String, String> getApmEventTrackMap() {
        // Returns the live concurrent map, so changes by the caller affect begin/end matching.
        return eventTrackMap;
    }
}
