/*
 * Builds the SceneWork for a parsed Scene: a ChargingSceneWork when the scene id is "charging",
 * and a plain SceneWork otherwise. Each work gets an expiry listener. The listener compares
 * wall-clock time with the work's start time and, once the limit has passed, cancels the work
 * through the TimerManager singleton.
 */
package com.iflytek.edu.apm.scenecollect.scene.factory;

import android.content.Context;

import com.iflytek.edu.apm.base.IEDULogDataCollectCallback;
import com.iflytek.edu.apm.base.utils.EDULog;
import com.iflytek.edu.apm.scenecollect.configparse.Scene;
import com.iflytek.edu.apm.scenecollect.scene.ChargingSceneWork;
import com.iflytek.edu.apm.scenecollect.scene.SceneWork;
import com.iflytek.edu.apm.scenecollect.timed.TimerManager;

public class SceneWorkFactory {
    public static final String TAG = "SceneWorkFactory";

    public static final String SCENE_CHARGING = "charging";

    public SceneWork createSceneWork(Context context, Scene scene, IEDULogDataCollectCallback callback) {
        SceneWork work;
        switch (scene.getSceneId()) {
            case SCENE_CHARGING:
                work = new ChargingSceneWork(scene, callback);
                break;
            default:
                work = new SceneWork(scene, callback);
                break;
        }
        EDULog.d(TAG, "SceneWorkFactory#createSceneWork work= " + work);
        // Example: startTime 1000 and sceneExpireTime 5000, checked at 7000, gives 6000 > 5000, so
        // the work is cancelled. Checked at 6000 it keeps running, because the comparison is
        // strict.
        work.setExpireTimeOutListener((sceneWork, startTime, sceneExpireTime) -> {
            EDULog.d(TAG, "startTime = " + startTime + ", sceneExpireTime = " + sceneExpireTime);
            // -1 表示不设置超时
            if (sceneExpireTime == -1) {
                return;
            }
            // 超时了；自动停止该场景
            if (System.currentTimeMillis() - startTime > sceneExpireTime) {
                EDULog.d(TAG, "场景超时了，自动停止该场景" + ", work = " + sceneWork);
                TimerManager.getInstance(context).cancel(sceneWork);
            }
        });
        return work;
    }
}
