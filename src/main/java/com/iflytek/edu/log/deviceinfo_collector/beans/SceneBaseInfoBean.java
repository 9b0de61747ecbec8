/*
 * Scene log body: the parent's common V3 fields plus the scene id, the scene name and a map of
 * service data.
 */
package com.iflytek.edu.log.deviceinfo_collector.beans;

import com.iflytek.edu.log.bizbase.pack.ApmLogBaseV3;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 场景采集日志：公共字段（V3）加场景与各服务的采集结果（服务 id → 数据）
 */
public class SceneBaseInfoBean extends ApmLogBaseV3 {
    private final String sceneId;
    private final String sceneName;
    /**
     * LinkedHashMap keeps services in the order they were put; getData returns this live map so
     * packers can fill it.
     */
    private final Map<String, Object> data = new LinkedHashMap<>();

    public SceneBaseInfoBean(String sceneId, String sceneName) {
        this.sceneId = sceneId;
        this.sceneName = sceneName;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
