/*
 * Shared config for crash and ANR collection, built on EDUBaseConfigManager. updateConfig reads
 * the global switch and the subclass's own switch key from a config map. isComponentUsable needs
 * both the base check and the global switch. reset restores the switch defaults and clears the
 * user ID and the extension map.
 */
package com.iflytek.edu.apm.crash.commen;

import com.iflytek.edu.log.bizbase.config.EDUBaseConfigManager;
import com.iflytek.edu.log.bizbase.config.EDUDefStrategyHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 崩溃/ANR 采集配置的公共部分：总开关 allCollect.allSwitch、组件开关 allCollect.&lt;模块&gt;.logSwitch、
 * 用户ID与全局扩展字段。
 */
public abstract class EDULogCrashBaseConfig extends EDUBaseConfigManager {
    /**
     * Set once by each subclass, e.g. "allCollect.anr.logSwitch".
     */
    private final String mSwitchKey;
    //总开关
    private boolean mMainSwitch;
    private String mUserId;
    private final Map<String, Object> mGlobalExtMap = new HashMap<>();

    protected EDULogCrashBaseConfig(String switchKey) {
        this.mSwitchKey = switchKey;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        this.mUserId = userId;
    }

    public Map<String, Object> getGlobalExtMap() {
        // Returns the live map, so callers see later replacements and their own edits land here.
        return mGlobalExtMap;
    }

    public void setGlobalExtMap(Map<String, String> globalExtMap) {
        // Replaces rather than merges: the old entries are cleared first, and null or empty input
        // leaves the map empty.
        this.mGlobalExtMap.clear();
        if (globalExtMap != null && !globalExtMap.isEmpty()) {
            mGlobalExtMap.putAll(globalExtMap);
        }
    }

    @Override
    public boolean isComponentUsable() {
        // mMainSwitch starts false, so the component stays unusable until updateConfig or reset
        // sets the global switch.
        return super.isComponentUsable() && mMainSwitch;
    }

    @Override
    public void updateConfig(Map<String, Object> configMap) {
        // super runs first, so the base settings update even when the map is empty and this method
        // returns early.
        super.updateConfig(configMap);
        if (configMap == null || configMap.isEmpty()) {
            return;
        }
        Object object = configMap.get("allCollect.allSwitch");
        // Absent keys leave the current switch values unchanged, and validBool gets the ApmEnum
        // default as its fallback.
        if (object != null) {
            mMainSwitch = validBool(object, EDUDefStrategyHelper.ApmEnum.ALL_SWITCH_COLLECT.valueBool);
        }
        object = configMap.get(mSwitchKey);
        if (object != null) {
            setComponentSwitch(validBool(object, EDUDefStrategyHelper.ApmEnum.SWITCH_CHILD_COMPONENT.valueBool));
        }
    }

    @Override
    public void reset() {
        // The component switch goes back to true, while the main switch takes its enum default.
        setComponentSwitch(true);
        mMainSwitch = EDUDefStrategyHelper.ApmEnum.ALL_SWITCH_COLLECT.valueBool;
        mGlobalExtMap.clear();
        mUserId = null;
    }
}
