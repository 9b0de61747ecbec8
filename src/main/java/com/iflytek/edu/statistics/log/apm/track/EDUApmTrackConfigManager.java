/*
 * Keeps the APM custom tracking settings in a singleton whose methods mostly synchronize on it.
 * updateConfig runs the base class handling and then reads three strategy keys: the master switch,
 * the component switch and the level map. isComponentUsable requires both the base check and the
 * master switch. The class also holds per-run state (a lazily made session id, the user id and
 * global extension fields), which reset restores to defaults or clears.
 */
package com.iflytek.edu.statistics.log.apm.track;

import com.iflytek.edu.log.bizbase.config.EDUBaseConfigManager;
import com.iflytek.edu.log.bizbase.config.EDUDefStrategyHelper;
import com.iflytek.edu.log.bizbase.config.EDULogCommonData;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * APM自定义埋点配置：总开关 allCollect.allSwitch、组件开关 allCollect.apmTrack.logSwitch、
 * 按事件的记录等级 level，以及会话、用户ID与全局扩展字段。
 */
public class EDUApmTrackConfigManager extends EDUBaseConfigManager {

    private static EDUApmTrackConfigManager INSTANCE;

    //总开关
    private boolean mMainSwitch = EDUDefStrategyHelper.ApmEnum.ALL_SWITCH_COLLECT.valueBool;
    // 记录等级配置 {"moduleId.eventId":"n","moduleId":"n"}
    private String mLevelConfig;
    private String mSessionId;
    private String mUserId;
    private final Map<String, Object> mGlobalExtMap = new HashMap<>();

    public static synchronized EDUApmTrackConfigManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new EDUApmTrackConfigManager();
        }
        return INSTANCE;
    }

    private EDUApmTrackConfigManager() {
    }

    @Override
    public synchronized void updateConfig(Map<String, Object> configMap) {
        super.updateConfig(configMap);
        // Base handling runs first even for a null or empty map; only after that does this class
        // skip its own keys.
        if (configMap == null || configMap.isEmpty()) {
            return;
        }
        Object object = configMap.get("allCollect.allSwitch");
        // A key that is missing or mapped to null leaves the current value. A present value is
        // validated, with the default as the fallback.
        if (object != null) {
            mMainSwitch = validBool(object, EDUDefStrategyHelper.ApmEnum.ALL_SWITCH_COLLECT.valueBool);
        }
        object = configMap.get("allCollect.apmTrack.logSwitch");
        if (object != null) {
            setComponentSwitch(validBool(object, EDUDefStrategyHelper.ApmEnum.SWITCH_CHILD_COMPONENT.valueBool));
        }
        object = configMap.get("level");
        if (object != null) {
            mLevelConfig = validString(object, null);
        }
    }

    @Override
    public synchronized boolean isComponentUsable() {
        // Both must hold: a true component switch alone does not enable tracking while the master
        // switch is off.
        return super.isComponentUsable() && mMainSwitch;
    }

    @Override
    public synchronized void reset() {
        setComponentSwitch(EDUDefStrategyHelper.ApmEnum.SWITCH_CHILD_COMPONENT.valueBool);
        mMainSwitch = EDUDefStrategyHelper.ApmEnum.ALL_SWITCH_COLLECT.valueBool;
        // Clearing the session id makes the next getSessionId generate a new one.
        mLevelConfig = null;
        mSessionId = null;
        mUserId = null;
        mGlobalExtMap.clear();
    }

    public synchronized String getLevelConfig() {
        return mLevelConfig;
    }

    /**
     * 一次初始化内不变，reset 后重新生成
     */
    public synchronized String getSessionId() {
        if (mSessionId == null) {
            // A random UUID with its four dashes removed, leaving 32 hex characters.
            mSessionId = UUID.randomUUID().toString().replace("-", "");
        }
        return mSessionId;
    }

    /**
     * Not synchronized; reads the APM app id from the shared common data on each call.
     */
    public String getAppId() {
        return EDULogCommonData.getInstance().getApmAppId();
    }

    public synchronized String getUserId() {
        return mUserId;
    }

    public synchronized void setUserId(String userId) {
        mUserId = userId;
    }

    public synchronized Map<String, Object> getGlobalExtMap() {
        // Returns a copy, so callers cannot change the stored map, and a later setGlobalExtMap
        // does not change what they hold.
        return new HashMap<>(mGlobalExtMap);
    }

    public synchronized void setGlobalExtMap(Map<String, String> globalExtMap) {
        // Replaces rather than merges; a null map just empties the fields.
        mGlobalExtMap.clear();
        if (globalExtMap != null) {
            mGlobalExtMap.putAll(globalExtMap);
        }
    }
}
