/*
 * SceneWork variant that packs a scene only while the device is charging.
 */
package com.iflytek.edu.apm.scenecollect.scene;

import com.iflytek.edu.apm.base.IEDULogDataCollectCallback;
import com.iflytek.edu.apm.base.utils.EDULog;
import com.iflytek.edu.apm.base.utils.EDULogBaseUtils;
import com.iflytek.edu.apm.scenecollect.configparse.Scene;
import com.iflytek.edu.apm.scenecollect.utils.BatteryUtils;

/**
 * Describe：在充电情况下的单个场景的任务
 */
public class ChargingSceneWork extends SceneWork {
    private static final String TAG = "ChargingSceneWork";

    public ChargingSceneWork(Scene scene, IEDULogDataCollectCallback callback) {
        super(scene,callback);
    }

    @Override
    public void doWork(Scene task) {
        // When not charging, super.doWork is skipped entirely, so that run produces no log
        // callback and no listener timeout check.
        if(BatteryUtils.isCharging(EDULogBaseUtils.getAppContext())){
            EDULog.d(TAG,TAG + "#doWork isCharging == true scene= " + task);
            super.doWork(task);
        }else{
            EDULog.d(TAG,TAG + "#doWork isCharging == false,不采集充电指标 scene= " + task);
        }
    }
}
