/*
 * Timed Work keyed by scene id, which packs one scene's base info and passes it to a log callback.
 * init copies the interval, the expiry and the service ids from the Scene, and updateParam reruns
 * it only for a scene with the same id. doWork asks the pack helper to build the log, forwards the
 * resulting pair to the callback, then reports the start time and expiry to the listener.
 */
package com.iflytek.edu.apm.scenecollect.scene;

import android.text.TextUtils;

import com.iflytek.edu.apm.base.IEDULogDataCollectCallback;
import com.iflytek.edu.apm.base.utils.EDULog;
import com.iflytek.edu.apm.scenecollect.configparse.Scene;
import com.iflytek.edu.apm.scenecollect.timed.Work;
import com.iflytek.edu.log.deviceinfo_collector.pack.content.LogContentPackHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Describe：单个场景的任务
 */
public class SceneWork extends Work<Scene> {
    private static final String TAG = "SceneWork";
    private final LogContentPackHelper mHelper;
    /**
     * Filled from the scene's serviceList by init and passed to every pack request.
     */
    private List<String> mServiceIds  = new ArrayList<>();
    private final IEDULogDataCollectCallback mCallback;

    /**
     * 创建单个场景的任务，采集结果通过callback回调
     * @param scene
     * @param callback
     */
    public SceneWork(Scene scene, IEDULogDataCollectCallback callback) {
        // Work is given the scene first; init then sets the zero delay, the key, the interval and
        // the expiry on top of it.
        super(scene);
        init(scene);
        mHelper = new LogContentPackHelper();
        mCallback = callback;
    }

    private void init(Scene scene) {
        mDelay = 0;
        mKey = scene.getSceneId();
        // A null or non-numeric acquisition is logged and leaves mInterval unchanged; "abc" keeps
        // whatever interval was there before.
        try {
            // 获取数据间隔
            mInterval = Long.parseLong(scene.getAcquisition());
        } catch (Exception e) {
            EDULog.e(TAG, e.getMessage());
        }
        // The expiry is parsed the same way, and a bad value leaves mSceneExpireTime unchanged.
        try {
            mSceneExpireTime = Long.parseLong(scene.getSceneExpireTime());
        } catch (Exception e) {
            EDULog.e(TAG, e.getMessage());
        }
        // Clearing first makes an update replace the service ids; a scene without a serviceList
        // has none.
        mServiceIds.clear();
        if (scene.getServiceList() != null) {
            for (Scene.ServiceList service : scene.getServiceList()) {
                mServiceIds.add(service.getServiceId());
            }
        }
    }


    @Override
    public boolean updateParam(Scene task) {
        EDULog.d(TAG,TAG + "#updateParam scene= " + task);
        // A scene with another id returns false and leaves this work untouched; a matching id
        // reruns init and stores the new scene as the parameter.
        if(TextUtils.equals(task.getSceneId(),getKey())) {
            init(task);
            setParam(task);
            return true;
        }
        return false;
    }

    @Override
    public void doWork(Scene task) {
        EDULog.d(TAG,TAG + "#doWork scene= " + task + ", mCallback= " + mCallback);
        // The helper hands back a pair whose first and second parts go to onLogCallback; without a
        // callback the result is only logged.
        mHelper.packSceneBaseInfoLogV3(task.getSceneId(), task.getSceneName(), mServiceIds, result -> {
            EDULog.d(TAG,TAG + "#doWork onResultCallback= " + result);
            if(mCallback != null) {
                mCallback.onLogCallback(result.first, result.second);
            }
        });
        // Runs on every doWork whether or not a callback is set, passing this work's start time
        // and parsed expiry.
        if(mListener != null) {
            mListener.timeout(this, mStartTime, mSceneExpireTime);
        }
    }
}
