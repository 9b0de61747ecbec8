/*
 * Contract for a manager of many collection scenes: a config map is parsed, and scenes are started
 * or stopped by id or all at once.
 */
package com.iflytek.edu.apm.scenecollect.scenemgr;

import com.iflytek.edu.apm.base.IEDULogDataCollectCallback;

import java.util.Map;

public interface IMultiSceneManager {
    void setIEDULogDataCollectCallback(IEDULogDataCollectCallback callback);

    void startScene(String sceneid);

    void stopScene(String sceneid);

    void startAll();

    void stopAll();

    void parse(Map<String, Object> config);

}
