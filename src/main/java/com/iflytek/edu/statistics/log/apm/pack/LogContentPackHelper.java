/*
 * Turns APM track events, boot markers, exceptions and log-reflow messages into JSON records ready
 * for storage, building on BasePacker. Each track method fills an EventTrackApmTrack with module,
 * event, ext, status, tag, trace id and session id. It then lets packContentCommonData add the
 * shared fields and app package, serializes the bean, and passes the text to packForStorage. The
 * storage level comes from getRemoteConfigLevel, which can override the default from remote
 * config. packEvent can recover a trace id from a caller-supplied cache of begun events through
 * getEventCachedByTrackKey, and packBootUp() sends its record to the collector's callback instead
 * of returning it.
 */
package com.iflytek.edu.statistics.log.apm.pack;

import android.text.TextUtils;

import com.iflytek.edu.apm.base.IEDULogDataCollectCallback;
import com.iflytek.edu.apm.base.core.APMCore;
import com.iflytek.edu.apm.base.utils.EDUJsonUtil;
import com.iflytek.edu.apm.base.utils.EDULog;
import com.iflytek.edu.apm.base.utils.EDULogBaseUtils;
import com.iflytek.edu.apm.crash.javacrash.EDUJavaCrashBean;
import com.iflytek.edu.log.bizbase.apm.EDUApmLogEvent;
import com.iflytek.edu.log.bizbase.pack.ApmLogBase;
import com.iflytek.edu.log.bizbase.pack.BasePacker;
import com.iflytek.edu.statistics.log.apm.EDULogApmLogEnum;
import com.iflytek.edu.statistics.log.apm.beans.BackFlowLogBean;
import com.iflytek.edu.statistics.log.apm.beans.EventCachedBean;
import com.iflytek.edu.statistics.log.apm.beans.EventTrackApmTrack;
import com.iflytek.edu.statistics.log.apm.track.EDUApmTrackCollector;
import com.iflytek.edu.statistics.log.apm.track.EDUApmTrackConfigManager;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 *
 * 打包的入口类
 */
public class LogContentPackHelper extends BasePacker {
    private static final String TAG = "LogContentPackHelper";

    // 系统状态Track开始的模块名和事件id名
    private static final String APM_EVENTTRACK_BOOT_MODULEID = "_system_";
    private static final String APM_EVENTTRACK_BOOT_EVENTID = "_start_";

    private static final String APM_EVENTTRACK_LEVEL = "level";
    /**
     * Tag values written into track records: start on begin records, end on records that also
     * carry a duration.
     */
    private static final String APM_EVENTTRACK_TAG_START = "start";
    private static final String APM_EVENTTRACK_TAG_END = "end";
    /**
     * Exception type written into every EDUJavaCrashBean this helper packs.
     */
    private static final String EXCEPTION_ETP_WARN = "warn";

    private boolean isBootUp = false;

    /**
     * 获取埋点数据回调
     *
     * @return
     */
    public static IEDULogDataCollectCallback getCollectCallback() {
        // The callback is fetched from the collector singleton on each call rather than cached
        // here.
        return EDUApmTrackCollector.getInstance().getDataCollectCallback();
    }

    /**
     * 返回修正后的数据,如果有使用远程配置，则以远程配置为准
     *
     * @param event
     * @return
     */
    public static int getRemoteConfigLevel(EDUApmLogEvent event, int defaultLevel) {
        // 获取事件上报等级
        String levelCfg = EDUApmTrackConfigManager.getInstance().getLevelConfig();
        // With no level config at all, every event keeps the default level passed in.
        if (TextUtils.isEmpty(levelCfg)) {
            return defaultLevel;
        }
        
        // Lookup goes from most to least specific, moduleId.eventId and then moduleId alone.
        // Example: config {"login.submit":"3","login":"1"} gives 3 for login/submit and 1 for
        // login/logout.
        try {
            JSONObject levelJson = new JSONObject(levelCfg);
            Object moduleEventIdObj = levelJson.opt(event.getModuleId() + "." + event.getEventId());
            // Only string values count, so a numeric entry such as {"login":1} fails the
            // instanceof check and falls through to the default.
            if (moduleEventIdObj instanceof String) {
                String levelStr = EDULogBaseUtils.getString(moduleEventIdObj.toString());
                EDULog.i(TAG, "根据moduleId.eventId匹配level:" + levelStr);
                return Integer.parseInt(levelStr);
            }
            
            Object moduleIdObj = levelJson.opt(event.getModuleId());
            if (moduleIdObj instanceof String) {
                String levelStr = EDULogBaseUtils.getString(moduleIdObj.toString());
                EDULog.i(TAG, "根据moduleId匹配level:" + levelStr);
                return Integer.parseInt(levelStr);
            }
        } catch (Throwable e) {
            // Malformed JSON or a non-numeric level string such as "high" ends here, and the
            // default level is returned.
            EDULog.printStackTrace(e);
        }
        
        return defaultLevel;
    }



    /**
     * 根据TrackKey匹配缓存的事件信息
     */
    public synchronized EventCachedBean getEventCachedByTrackKey(Map<String, EventCachedBean> eventCachedBeanMap,
        String moduleId, String trackKey) {
        // 根据TrackKey获取缓存相关信息
        EventCachedBean cachedBean = eventCachedBeanMap.get(trackKey);
        // An exact track-key hit wins, and the prefix scan below only runs when that key is
        // absent.
        if (cachedBean == null) {
            // 通过每个EventId的开始时间信息，匹配对应的TraceId
            // 根据moduleId获取出时间匹配最近的一个TraceId
            EventCachedBean resultBean = null;
            Iterator<Map.Entry<String, EventCachedBean>> entries = eventCachedBeanMap.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry<String, EventCachedBean> entry = entries.next();
                String key = entry.getKey();
                // The # separator keeps the prefix exact: for moduleId pay, the key pay#x matches
                // but payment#x does not.
                if (key.startsWith(moduleId + "#")) {
                    EventCachedBean tmp = eventCachedBeanMap.get(key);
                    // Keeps the latest begin. Keys pay#a (beginTs 100) and pay#b (beginTs 200)
                    // give pay#b. On equal beginTs the first entry met in iteration order stays,
                    // because the comparison is strict.
                    if (resultBean == null || resultBean.getBeginTs() < tmp.getBeginTs()) {
                        resultBean = tmp;
                    }
                }
            }
            // Null when the map holds neither the key nor any key with the module prefix,
            // including an empty map.
            cachedBean = resultBean;
        }
        return cachedBean;
    }

    /**
     * 打包事件开始Track
     *
     * @param event 日志事件
     * @param traceId 事件跟踪Id，与返回给调用方的一致
     * @return
     */
    public synchronized JSONObject packEventBegin(EDUApmLogEvent event, String traceId) {
        // 封装事件开始的日志上传Track
        String logType = EDULogApmLogEnum.TRACK_JAVA.logTypeForUpload;
        EventTrackApmTrack eventTrackApmTrack = new EventTrackApmTrack();
        eventTrackApmTrack.setEvtId(event.getEventId());
        eventTrackApmTrack.setModId(event.getModuleId());
        eventTrackApmTrack.setExt(event.getExt());
        eventTrackApmTrack.setStatus(event.getStatus());
        eventTrackApmTrack.setTag(APM_EVENTTRACK_TAG_START);
        eventTrackApmTrack.setTraceId(traceId);
        // Session id is read from the collector at pack time, unlike packBootUp(String), which
        // takes it from the caller.
        eventTrackApmTrack.setSid(EDUApmTrackCollector.getInstance().getSessionId());

        // Must run before toJsonString, otherwise the common fields and app package would be
        // missing from logContent.
        packContentCommonData(logType, eventTrackApmTrack);

        String logContent = EDUJsonUtil.toJsonString(eventTrackApmTrack);
        // 获取记录等级
        int level = getRemoteConfigLevel(event, EDULogApmLogEnum.TRACK_JAVA.logUploadLevel);
        // The level is the remote override for this module or event if one is configured, else the
        // TRACK_JAVA upload level.
        return packForStorage(logContent, logType, level);
    }

    /**
     * 打包系统开机状态Track
     *
     * @param sid
     * @return
     */
    public synchronized JSONObject packBootUp(String sid) {

        // 封装应用启动事件
        EDUApmLogEvent systemBootEvent = new EDUApmLogEvent(APM_EVENTTRACK_BOOT_MODULEID, APM_EVENTTRACK_BOOT_EVENTID);
        String logType = EDULogApmLogEnum.TRACK_JAVA.logTypeForUpload;
        EventTrackApmTrack eventTrackApmTrack = new EventTrackApmTrack();
        eventTrackApmTrack.setEvtId(systemBootEvent.getEventId());
        eventTrackApmTrack.setModId(systemBootEvent.getModuleId());
        eventTrackApmTrack.setExt(systemBootEvent.getExt());
        eventTrackApmTrack.setStatus(systemBootEvent.getStatus());
        // The trace id comes from the freshly built boot event rather than from a caller, and no
        // start or end tag is set.
        eventTrackApmTrack.setTraceId(systemBootEvent.getTraceId());
        // The session id is the argument, not the collector's current session.
        eventTrackApmTrack.setSid(sid);

        packContentCommonData(logType, eventTrackApmTrack);

        String logContent = EDUJsonUtil.toJsonString(eventTrackApmTrack);
        // 获取记录等级
        int level = getRemoteConfigLevel(systemBootEvent, EDULogApmLogEnum.TRACK_JAVA.logUploadLevel);
        return packForStorage(logContent, logType, level);
    }

    /**
     * 打包事件Track
     *
     * @param event 日志事件
     * @param traceId 用户定义的TraceId
     * @param eventCachedBeanMap 事件缓存
     * @return
     */
    public synchronized JSONObject packEvent(EDUApmLogEvent event,
        String traceId, Map<String, EventCachedBean> eventCachedBeanMap) {

        String logType = EDULogApmLogEnum.TRACK_JAVA.logTypeForUpload;
        // No tag is set here, so this record is neither a start nor an end record.
        EventTrackApmTrack eventTrackApmTrack = new EventTrackApmTrack();
        eventTrackApmTrack.setEvtId(event.getEventId());
        eventTrackApmTrack.setModId(event.getModuleId());
        eventTrackApmTrack.setExt(event.getExt());
        eventTrackApmTrack.setStatus(event.getStatus());
        eventTrackApmTrack.setSid(EDUApmTrackCollector.getInstance().getSessionId());

        // Trace id resolution order: a non-empty caller trace id first. Next is the cached begin
        // record found by track key, or the newest begin for the same module. Last is the event's
        // own auto trace id.
        if (TextUtils.isEmpty(traceId)) {
            // 根据TrackKey获取缓存相关信息
            EventCachedBean beginCached = getEventCachedByTrackKey(eventCachedBeanMap,event.getModuleId(), event.getTrackKey());
            if (beginCached == null) {
                // 如果出现匹不到，则使用AutoTrackId
                eventTrackApmTrack.setTraceId(event.getAutoTraceId());
            } else {
                // The cached begin's trace id is used, so this record shares the trace id of the
                // begin it matched.
                traceId = beginCached.getTraceId();
                eventTrackApmTrack.setTraceId(traceId);
            }
        } else {
            eventTrackApmTrack.setTraceId(traceId);
        }

        packContentCommonData(logType, eventTrackApmTrack);

        String logContent = EDUJsonUtil.toJsonString(eventTrackApmTrack);
        // 获取记录等级
        int level = getRemoteConfigLevel(event, EDULogApmLogEnum.TRACK_JAVA.logUploadLevel);
        return packForStorage(logContent, logType, level);

    }

    /**
     * 打包事件结束Track
     *
     * @param event 日志事件
     * @param traceId 开始事件的时候,获取到TraceId用于匹配
     * @param beginTsText 开始事件的时候,获取到的ts用于计算事件耗时
     * @return
     */
    public synchronized JSONObject packEventEnd(EDUApmLogEvent event, String traceId, String beginTsText) {

        String logType = EDULogApmLogEnum.TRACK_JAVA.logTypeForUpload;
        EventTrackApmTrack eventTrackApmTrack = new EventTrackApmTrack();
        eventTrackApmTrack.setEvtId(event.getEventId());
        eventTrackApmTrack.setModId(event.getModuleId());
        eventTrackApmTrack.setExt(event.getExt());
        eventTrackApmTrack.setStatus(event.getStatus());
        eventTrackApmTrack.setTag(APM_EVENTTRACK_TAG_END);
        // The trace id is taken as given, with no cache lookup, unlike packEvent.
        eventTrackApmTrack.setTraceId(traceId);

        // beginTsText carries the begin timestamp in milliseconds as text. The elapsed time is
        // computed here, e.g. begin "1000" and now 1250 gives dur 250. A missing, "0" or
        // unreadable begin gives dur 0.
        long beginTs = 0L;
        try {
            beginTs = Long.parseLong(beginTsText);
        } catch (Throwable t) {
            EDULog.printStackTrace(t);
        }
        long dur = beginTs == 0L ? 0L : System.currentTimeMillis() - beginTs;
        eventTrackApmTrack.setDur(dur);
        eventTrackApmTrack.setSid(EDUApmTrackCollector.getInstance().getSessionId());

        packContentCommonData(logType, eventTrackApmTrack);

        // 获取记录等级
        String logContent = EDUJsonUtil.toJsonString(eventTrackApmTrack);
        int level = getRemoteConfigLevel(event, EDULogApmLogEnum.TRACK_JAVA.logUploadLevel);
        return packForStorage(logContent, logType, level);

    }

    /**
     * 打包事件轨迹跟踪开始Track
     *
     * @param event 日志事件
     * @param traceId 事件的TraceId
     */
    public synchronized JSONObject packEventTrackBegin(EDUApmLogEvent event,
        String traceId) {
        // Builds the same record shape as packEventBegin: start tag, caller trace id and collector
        // session id.
        String logType = EDULogApmLogEnum.TRACK_JAVA.logTypeForUpload;
        EventTrackApmTrack eventTrackApmTrack = new EventTrackApmTrack();
        eventTrackApmTrack.setEvtId(event.getEventId());
        eventTrackApmTrack.setModId(event.getModuleId());
        eventTrackApmTrack.setExt(event.getExt());
        eventTrackApmTrack.setStatus(event.getStatus());
        eventTrackApmTrack.setTag(APM_EVENTTRACK_TAG_START);
        eventTrackApmTrack.setTraceId(traceId);
        eventTrackApmTrack.setSid(EDUApmTrackCollector.getInstance().getSessionId());

        packContentCommonData(logType, eventTrackApmTrack);

        // 获取记录等级
        String logContent = EDUJsonUtil.toJsonString(eventTrackApmTrack);
        int level = getRemoteConfigLevel(event, EDULogApmLogEnum.TRACK_JAVA.logUploadLevel);
        return packForStorage(logContent, logType, level);
    }

    /**
     * 打包事件轨迹跟踪结束Track
     *
     * @param event 日志事件
     * @param traceId 开始事件的时候,获取到TraceId用于匹配
     * @param beginTs 开始事件时间戳，用于计算事件耗时
     * @return
     */
    public synchronized JSONObject packEventTrackEnd(EDUApmLogEvent event, String traceId,
        long beginTs) {
        String logType = EDULogApmLogEnum.TRACK_JAVA.logTypeForUpload;
        EventTrackApmTrack eventTrackApmTrack = new EventTrackApmTrack();
        eventTrackApmTrack.setEvtId(event.getEventId());
        eventTrackApmTrack.setModId(event.getModuleId());
        eventTrackApmTrack.setExt(event.getExt());
        eventTrackApmTrack.setStatus(event.getStatus());
        eventTrackApmTrack.setTag(APM_EVENTTRACK_TAG_END);
        eventTrackApmTrack.setTraceId(traceId);
        eventTrackApmTrack.setSid(EDUApmTrackCollector.getInstance().getSessionId());

        // Zero is not special-cased here as it is in packEventEnd. A beginTs of 5000 with the
        // clock at 5400 gives dur 400.
        long dur = (System.currentTimeMillis() - beginTs);
        eventTrackApmTrack.setDur(dur);

        packContentCommonData(logType, eventTrackApmTrack);

        String logContent = EDUJsonUtil.toJsonString(eventTrackApmTrack);
        // 获取记录等级
        int level = getRemoteConfigLevel(event, EDULogApmLogEnum.TRACK_JAVA.logUploadLevel);
        return packForStorage(logContent, logType, level);

    }

    /**
     * 打包系统开机状态Track并回调
     */
    public synchronized void packBootUp() {
        // 封装应用启动事件
        EDUApmLogEvent systemBootEvent = new EDUApmLogEvent(APM_EVENTTRACK_BOOT_MODULEID, APM_EVENTTRACK_BOOT_EVENTID);
        String logType = EDULogApmLogEnum.TRACK_JAVA.logTypeForUpload;
        EventTrackApmTrack eventTrackApmTrack = new EventTrackApmTrack();
        eventTrackApmTrack.setEvtId(systemBootEvent.getEventId());
        eventTrackApmTrack.setModId(systemBootEvent.getModuleId());
        eventTrackApmTrack.setExt(systemBootEvent.getExt());
        eventTrackApmTrack.setStatus(systemBootEvent.getStatus());
        eventTrackApmTrack.setTraceId(systemBootEvent.getTraceId());
        // Same record as packBootUp(String), except that the session id comes from the collector.
        eventTrackApmTrack.setSid(EDUApmTrackCollector.getInstance().getSessionId());

        packContentCommonData(logType, eventTrackApmTrack);

        String logContent = EDUJsonUtil.toJsonString(eventTrackApmTrack);

        // 获取记录等级
        int level = getRemoteConfigLevel(systemBootEvent, EDULogApmLogEnum.TRACK_JAVA.logUploadLevel);

        JSONObject json = packForStorage(logContent, logType, level);
        IEDULogDataCollectCallback collectCallback = getCollectCallback();
        // The record goes to the callback under the TRACK_JAVA store type, while the type inside
        // the record is the upload type, and nothing is returned.
        collectCallback.onLogCallback(EDULogApmLogEnum.TRACK_JAVA.logTypeForStore, json);
    }

    public <T extends ApmLogBase> void packContentCommonData(String logType, T logBean) {
        // Base common fields come first and the app package second, so getAppPackage replaces any
        // appPkg the base step wrote. packException depends on this order, setting apmAppPkg only
        // after this call.
        super.packApmContentCommon(logType, logBean);
        logBean.setAppPkg(getAppPackage());
    }

    @Override
    protected String getUserId() {
        // Supplies BasePacker with the user id held by the track config manager.
        return EDUApmTrackConfigManager.getInstance().getUserId();
    }

    @Override
    protected Map<String, Object> getGlobalExt() {
        // Supplies BasePacker with the global ext map held by the track config manager.
        return EDUApmTrackConfigManager.getInstance().getGlobalExtMap();
    }

    /**
     * 打包异常日志
     *
     * @param crashThrowable 异常(可能是异常也可能是崩溃)
     * @param apmTag
     * @param apmMsg
     * @param apmLogLevel
     * @return
     */
    public synchronized JSONObject packException(Throwable crashThrowable, String apmTag, String apmMsg,
        int apmLogLevel, Thread thread, String apmAppPkg, String logUrl) {
        
        // Uses a fixed storage level of 2 when the caller gives none.
        return packException(crashThrowable, apmTag, apmMsg, apmLogLevel, thread, apmAppPkg, logUrl, 2);
    }

    /**
     * 打包异常日志
     *
     * @param crashThrowable  异常(可能是异常也可能是崩溃)
     * @param apmTag          标签
     * @param apmMsg          异常追加信息
     * @param apmLogLevel     APM日志等级
     * @param logLevel        记录等级
     */
    public synchronized JSONObject packException(Throwable crashThrowable, String apmTag, String apmMsg,
            int apmLogLevel, Thread thread, String apmAppPkg, String logUrl, int logLevel) {
        // A null thread still produces a record, with UNKNOWN for both the thread name and the id.
        String threadId = thread != null ? String.valueOf(thread.getId()) : "UNKNOWN";
        String threadName = thread != null ? thread.getName() : "UNKNOWN";

        String st = EDULog.getStackTraceString(crashThrowable);
        String emsg = "";
        if (!TextUtils.isEmpty(st)) {
            // Colons become spaces across the whole trace, which is stored in est as well as used
            // for emsg.
            st = st.replace(':', ' ');
            // emsg is the first line of the trace. For example, "java.lang.IllegalStateException:
            // bad\n\tat ..." becomes "java.lang.IllegalStateException  bad". A trace without a
            // newline leaves emsg empty.
            if (st.contains("\n")) {
                emsg = st.substring(0, st.indexOf("\n"));
            }
        }
        String etp = EXCEPTION_ETP_WARN;
        String etag = getETag(crashThrowable);


        // An empty or single-line trace ends up with emsg set to unknown.
        if (TextUtils.isEmpty(emsg)) {
            emsg = "unknown";
        }

        // 封装异常
        EDUJavaCrashBean javaCrashBean = new EDUJavaCrashBean();
        javaCrashBean.setEtp(etp);
        javaCrashBean.setEtag(etag);
        javaCrashBean.setEmsg(emsg);
        javaCrashBean.setEst(st);
        // For example, a thread named main with id 1 gives "main,1".
        javaCrashBean.setTest(String.format("%s,%s", threadName, threadId)); // 异常发生的线程名称和线程id
        javaCrashBean.setEqulog(packEquLog(true, APMCore.getContext()));

        // 文件
        if (!TextUtils.isEmpty(logUrl)) {
            javaCrashBean.setFile(logUrl);
        }
        // Common data is packed after the crash fields and before the app package and ext changes
        // below.
        packContentCommonData(EDULogApmLogEnum.EXCEPTION_JAVA.logTypeForUpload, javaCrashBean);

        // A non-empty apmAppPkg overrides the package that packContentCommonData just set.
        if (!TextUtils.isEmpty(apmAppPkg)) {
            javaCrashBean.setAppPkg(apmAppPkg);
        }

        // apmTag and apmMsg are added only when non-empty, while apmLogLevel is added every time.
        Map<String, Object> ext = javaCrashBean.getExtData();

        // APM异常原因
        if (!TextUtils.isEmpty(apmTag)) {
            ext.put("apmTag", apmTag);
        }

        // APM异常信息
        if (!TextUtils.isEmpty(apmMsg)) {
            ext.put("apmMsg", apmMsg);
        }

        // apmLogLevel is stored in the record and is separate from logLevel, which sets the
        // storage level below.
        ext.put("apmLogLevel", apmLogLevel);

        String logContent = EDUJsonUtil.toJsonString(javaCrashBean);
        // No remote override applies here, so the caller's logLevel is used as is.
        return packForStorage(logContent, EDULogApmLogEnum.EXCEPTION_JAVA.logTypeForUpload, logLevel);
    }


    public synchronized JSONObject packLogReflow(String msg, String logUrl, Map<String, String> extData,
                                                 String sourceType, String bizId, int uploadLevel) {
        // This record is built without packContentCommonData, so only the log type and the fields
        // set on data are filled here.
        BackFlowLogBean log = new BackFlowLogBean();
        log.setLogType(EDULogApmLogEnum.BACK_FLOW.logTypeForUpload);
        BackFlowLogBean.Data data = new BackFlowLogBean.Data();
        // Serialization goes through a separate new helper instance rather than this one.
        LogContentPackHelper packHelper = new LogContentPackHelper();
        data.setUserId(EDUApmTrackConfigManager.getInstance().getUserId());
        data.setLogText(msg);
        data.setLogUrl(logUrl);
        data.setExtData(extData);
        data.setSourceType(sourceType);
        data.setBizId(bizId);
        log.setData(data);
        // uploadLevel is passed straight through, with no remote level lookup.
        return packHelper.packForStorage(
                EDUJsonUtil.toJsonString(log), EDULogApmLogEnum.BACK_FLOW.logTypeForUpload, uploadLevel);
    }

    private String getETag(Throwable crashThrowable) {
        // Every exception tag is custom, whatever the throwable.
        return "custom";
    }

}
