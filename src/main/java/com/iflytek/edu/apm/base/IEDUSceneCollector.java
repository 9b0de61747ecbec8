/*
 * A collector that can also start and stop named scenes.
 */
package com.iflytek.edu.apm.base;

/**
 * 场景采集器
 */
public interface IEDUSceneCollector extends IEDUDataCollector {
    void startScene(String scene);

    void stopScene(String scene);
}
