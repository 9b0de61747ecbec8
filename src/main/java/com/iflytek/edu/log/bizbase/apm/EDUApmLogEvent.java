/*
 * Holds one reported event: module and event ids, a status kept to "0", "1" or "", and string
 * extras. The add methods return the same instance so calls can be chained, and trace ids are made
 * from the track key plus a random part.
 */
package com.iflytek.edu.log.bizbase.apm;

import com.iflytek.edu.apm.base.utils.EDULogBaseUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 上报数据结构
 */
public class EDUApmLogEvent {
    /**
     * 自动命令之前加载这个前缀，用以分别自动跟踪和自定义跟踪
     */
    public static final String EVENT_AUTO_MARK = "auto_";
    /**
     * md5的时候增加的混淆
     */
    public static final String EVENT_CLASS_MARK = EDUApmLogEvent.class.getSimpleName();
    /**
     * 后面拼接的moduleId和eventId的分隔符
     */
    public static final String EVENT_TRACKKEY_MARK = "#";
    /**
     * 固定值
     */
    public static final String EVENT_STATUS_FAILURE = "0";
    /**
     * 固定值
     */
    public static final String EVENT_STATUS_SUCCESS = "1";
    /**
     * 必要参数，事件所在模块的ID
     */
    private String moduleId;
    /**
     * 必要参数，事件标识
     */
    private String eventId;
    /**
     * 状态标识，0：失败，1：成功，根据实参值自适应，默认""<br/>
     */
    private String status = "";
    /**
     * 属性信息
     */
    private Map<String, String > ext;

    /**
     * This constructor leaves moduleId and eventId null, but ext starts empty so addExtItem can
     * put into it directly.
     */
    public EDUApmLogEvent() {
        this.ext = new HashMap<String, String>();
    }

    /**
     * @param moduleId 模块id
     * @param eventId 事件码
     */
    public EDUApmLogEvent(String moduleId, String eventId) {
        this.moduleId = moduleId;
        this.eventId = eventId;
        this.ext = new HashMap<String, String>();
        this.status = "";
    }

    public String getEventId() {
        return EDULogBaseUtils.getString(eventId);
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getModuleId() {
        return EDULogBaseUtils.getString(moduleId);
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    public Map<String, String > getExt() {
        return ext;
    }

    public void setExt(Map<String, String > ext) {
        this.ext = ext;
    }

    /**
     * Joins the raw fields, so module "m1" and event "e2" give "m1#e2"; an unset field appears as
     * the text "null" because this skips getString.
     */
    public String getTrackKey(){
        return moduleId + EVENT_TRACKKEY_MARK + eventId;
    }

    /**
     * @return 根据实例对象生成随机标识
     */
    public String getTraceId(){
        // A new random UUID goes in on every call, so two calls on the same event give different
        // digests.
        return EDULogBaseUtils.md5(EDULogBaseUtils.getString(getTrackKey()) + UUID.randomUUID().toString() + EVENT_CLASS_MARK);
    }

    /**
     * @return 根据实例对象生成随机标识，并增加自动标识前缀
     */
    public String getAutoTraceId(){
        // The "auto_" prefix marks automatically tracked events apart from custom ones.
        return EVENT_AUTO_MARK + getTraceId();
    }

    /**
     *
     * @param status 形参，参考固定值，其他状态参数一律""
     */
    public void setStatus(String status) {
        // Any other value, including null or "2", resets status to "" instead of keeping the old
        // one.
        if (EVENT_STATUS_FAILURE.equals(status) || EVENT_STATUS_SUCCESS.equals(status)) {
            this.status = status;
        } else {
            this.status = "";
        }
    }

    /**
     *
     * @return 返回状态码，参考固定值，""表示没有设置
     */
    public String getStatus() {
        return EDULogBaseUtils.getString(this.status);
    }

    /**
     * 添加自定义属性（值为null时忽略）
     *
     * @param key 属性名称
     * @param value 属性值（toString）
     * @return EDUApmLogEvent
     */
    public EDUApmLogEvent addExtItem(String key, Object value) {
        // Null is dropped rather than stored as the text "null" that String.valueOf would give.
        if (value == null) {
            return this;
        }
        this.ext.put(key, String.valueOf(value));
        return this;
    }

    /**
     * 添加自定义属性列表（集合为null时忽略）
     *
     * @param value 属性值集合（Map<String, String>）
     * @return EDUApmLogEvent
     */
    public EDUApmLogEvent addExtMap(Map<String, String> value) {
        if (value == null) {
            return this;
        }
        // Incoming entries overwrite existing keys of the same name.
        this.ext.putAll(value);
        return this;
    }
}
