/*
 * Mutable holder for a custom big-data event. It keeps ids set through setters and a map of extra
 * string fields that grows with each addExtMap call.
 */
package com.iflytek.edu.statistics.log.user;

import java.util.HashMap;
import java.util.Map;

/**
 * 大数据自定义事件，以JSON交给大数据采集（createCustomEvent）
 */
public class EDUUserLogEvent {
    private String eventId;
    private String childModuleId;
    private String productId;
    /**
     * Fields accumulate across addExtMap calls, and a later key replaces an earlier one with the
     * same name.
     */
    private final Map<String, String> extDic = new HashMap<>();
    // 记录等级，与大数据自定义日志默认一致
    private final int level = 2;

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getChildModuleId() {
        return childModuleId;
    }

    public void setChildModuleId(String childModuleId) {
        this.childModuleId = childModuleId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    /**
     * A null map is ignored, and returning this lets calls be chained.
     */
    public EDUUserLogEvent addExtMap(Map<String, String> value) {
        if (value != null) {
            extDic.putAll(value);
        }
        return this;
    }
}
