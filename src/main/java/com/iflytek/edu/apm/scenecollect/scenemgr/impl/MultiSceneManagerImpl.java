/*
 * Keeps timed scene works in step with the scene configuration. parse stores the full scene list
 * and works out which known scenes have dropped out. startAll then updates or creates one
 * SceneWork per scene id and cancels the dropped ones. Works live in a map keyed by scene id,
 * which startScene, stopScene and stopAll look up before handing the work to the TimerManager
 * singleton for scheduling. When a charging scene is present, a battery listener starts its work
 * on charging and cancels it otherwise.
 */
package com.iflytek.edu.apm.scenecollect.scenemgr.impl;

import android.content.Context;

import com.iflytek.edu.apm.base.IEDULogDataCollectCallback;
import com.iflytek.edu.apm.base.utils.EDUJsonUtil;
import com.iflytek.edu.apm.base.utils.EDULog;
import com.iflytek.edu.apm.scenecollect.configparse.Scene;
import com.iflytek.edu.apm.scenecollect.scene.SceneWork;
import com.iflytek.edu.apm.scenecollect.scene.factory.SceneWorkFactory;
import com.iflytek.edu.apm.scenecollect.scenemgr.IMultiSceneManager;
import com.iflytek.edu.apm.scenecollect.timed.TimerManager;
import com.iflytek.edu.apm.scenecollect.utils.BatteryUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiSceneManagerImpl implements IMultiSceneManager {
    private static final String TAG = "MultiSceneManagerImpl";
    private static final String DATA_ALLCOLLECT_SCENE = "allCollect.scene.sceneList";

    private IEDULogDataCollectCallback mCallback;

    /**
     * Scenes whose works startAll cancels and drops from the map; parse rebuilds this list on
     * every call, and startAll only reads it.
     */
    private List<Scene> mRemoveSceneList;

    // 场景配置列表：全量的
    private List<Scene> mSceneList;
    private BatteryUtils mBatteryUtil;

    /**
     * Live works keyed by scene id; entries stay after stopAll, so startScene can restart them.
     */
    private Map<String, SceneWork> mSceneWorkMap;

    private Context mContext;

    private SceneWorkFactory factory;


    public MultiSceneManagerImpl(Context context) {
        this.mContext = context;
        factory = new SceneWorkFactory();
        mRemoveSceneList = new ArrayList<>();
        mSceneList = new ArrayList<>();
        mSceneWorkMap = new HashMap<>();
    }

    /**
     * Returns the scenes of sceneList whose id does not appear in excludedSceneList, matching by
     * id only and keeping sceneList's order and duplicates. Example: [A,B,C] minus [B] gives
     * [A,C]; an empty exclusion list returns a new list with every scene.
     */
    public static List<Scene> subList(List<Scene> sceneList, List<Scene> excludedSceneList) {
        Map<String, Scene> excludedSceneMap = new HashMap<>();
        for (Scene scene : excludedSceneList) {
            excludedSceneMap.put(scene.getSceneId(), scene);
        }
        List<Scene> trimList = new ArrayList<>();
        for (Scene scene : sceneList) {
            if (!excludedSceneMap.containsKey(scene.getSceneId())) {
                trimList.add(scene);
            }
        }
        return trimList;
    }

    @Override
    public void parse(Map<String, Object> map) {
        if (map == null) {
            EDULog.e(TAG, "MultiSceneManagerImpl#parse map is null");
            return;
        }
        Object o = map.get(DATA_ALLCOLLECT_SCENE);
        if (o == null) {
            EDULog.e(TAG, "MultiSceneManagerImpl#parse map.get(DATA_ALLCOLLECT_SCENE) == null");
            return;
        }
        // The stored value is turned back into text with toString and parsed as a JSON list of
        // Scene.
        List<Scene> sceneList = EDUJsonUtil.jsonToList(o.toString(), Scene.class);
        EDULog.d(TAG, "MultiSceneManagerImpl#parse sceneList= " + sceneList);
        // 待移除的任务列表: removals that startAll has not applied yet stay unless the scene is back
        List<Scene> pendingList = subList(mRemoveSceneList, sceneList);
        mRemoveSceneList.clear();
        mRemoveSceneList.addAll(pendingList);
        // Example: old list [A,B], pending removals [C], new list [B,C]. C is back, so the pending
        // list becomes empty; A dropped out, so the removal list ends as [A]; mSceneList becomes
        // [B,C].
        mRemoveSceneList.addAll(subList(mSceneList, sceneList));
        EDULog.d(TAG, "MultiSceneManagerImpl#parse mRemoveSceneList= " + mRemoveSceneList);

        // 场景配置列表：全量的
        mSceneList.clear();
        mSceneList.addAll(sceneList);
    }

    @Override
    public void setIEDULogDataCollectCallback(IEDULogDataCollectCallback callback) {
        mCallback = callback;
    }

    @Override
    public void startScene(String sceneid) {
        EDULog.d(TAG, "MultiSceneManagerImpl#startScene scene= " + sceneid);
        // An unknown id, or one startAll has not created yet, gives null from the map, which
        // TimerManager.start logs and ignores.
        TimerManager.getInstance(mContext).start(mSceneWorkMap.get(sceneid));
    }

    @Override
    public void startAll() {
        EDULog.d(TAG, "MultiSceneManagerImpl#startAll");

        // A known id reuses its existing work and hands it the new Scene via updateParam; a new id
        // gets a work from the factory. No work is started in this loop.
        for (Scene scene : mSceneList) {
            SceneWork sceneWork;
            if (mSceneWorkMap.containsKey(scene.getSceneId())) {
                // 更新参数
                sceneWork = mSceneWorkMap.get(scene.getSceneId());
                sceneWork.updateParam(scene);
            } else {
                // 创建任务
                sceneWork = factory.createSceneWork(mContext, scene, mCallback);
                mSceneWorkMap.put(scene.getSceneId(), sceneWork);
            }
        }
        // Removals run after the create/update loop. An id that is no longer in the map yields
        // null, which cancel only logs.
        for (Scene scene : mRemoveSceneList) {
            // 移除任务
            SceneWork sceneWork = mSceneWorkMap.remove(scene.getSceneId());
            // 停止任务
            TimerManager.getInstance(mContext).cancel(sceneWork);
        }

        // The battery listener is set up last, so its check sees the map after this round of
        // additions and removals.
        registerReceiver();
    }

    private void registerReceiver() {
        EDULog.d(TAG, "MultiSceneManagerImpl#registerReceiver");
        // 包含充电场景：开启充电广播监听
        if (!mSceneWorkMap.containsKey(SceneWorkFactory.SCENE_CHARGING)) {
            return;
        }
        // Any earlier BatteryUtils is unregistered before the field is replaced, since the old
        // instance would otherwise no longer be reachable.
        unregisterReceiver();
        mBatteryUtil = new BatteryUtils(mContext, isCharging -> {
            // 充电：启动充电场景
            if (isCharging) {
                // 充电
                if (mSceneWorkMap.containsKey(SceneWorkFactory.SCENE_CHARGING)) {
                    SceneWork sceneWork = mSceneWorkMap.get(SceneWorkFactory.SCENE_CHARGING);
                    TimerManager.getInstance(mContext).start(sceneWork);
                }
            } else {
                if (mSceneWorkMap.containsKey(SceneWorkFactory.SCENE_CHARGING)) {
                    SceneWork sceneWork = mSceneWorkMap.get(SceneWorkFactory.SCENE_CHARGING);
                    TimerManager.getInstance(mContext).cancel(sceneWork);
                }
            }
        });
    }

    @Override
    public void stopAll() {
        EDULog.d(TAG, "MultiSceneManagerImpl#stopAll");
        // Works are cancelled but kept in the map, so startScene can restart them later.
        for (SceneWork sceneWork : mSceneWorkMap.values()) {
            // 停止所有任务
            TimerManager.getInstance(mContext).cancel(sceneWork);
        }
        unregisterReceiver();
    }

    private void unregisterReceiver() {
        EDULog.d(TAG, "MultiSceneManagerImpl#unregisterReceiver");
        // 注销充电广播监听
        if (mBatteryUtil != null) {
            mBatteryUtil.unregisterReceiver();
        }
    }

    @Override
    public void stopScene(String sceneid) {
        EDULog.d(TAG, "MultiSceneManagerImpl#stopScene scene= " + sceneid);
        // An unknown id passes null to cancel, which logs and returns.
        TimerManager.getInstance(mContext).cancel(mSceneWorkMap.get(sceneid));
    }
}
