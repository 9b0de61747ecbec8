/*
 * Singleton that holds the scene-collection settings. It keeps a main switch and a component
 * switch read from a flat config map, plus the app id, keys and host copied from EDULogCommonData
 * on each non-empty update. isComponentUsable combines the base class check with the main switch.
 * reset restores the defaults and clears the identity fields; the collector calls it from unInit.
 */
package com.iflytek.edu.apm.scenecollect;

import android.text.TextUtils;

import com.iflytek.edu.log.bizbase.config.EDUBaseConfigManager;
import com.iflytek.edu.log.bizbase.config.EDUDefStrategyHelper;
import com.iflytek.edu.log.bizbase.config.EDULogCommonData;

import java.util.HashMap;
import java.util.Map;

/**
 * 场景化日志采集配置信息
 */
public class SceneLogCollectorConfig extends EDUBaseConfigManager {
    private static final String TAG = "SceneLogCollectorConfig";
    private String mHost;

    /**
     * Created lazily inside the synchronized getInstance; that lock guards only creation, while
     * the fields are read and written without it.
     */
    private static SceneLogCollectorConfig INSTANCE;

    public synchronized static SceneLogCollectorConfig getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new SceneLogCollectorConfig();
        }
        return INSTANCE;
    }

    private String mAppId;
    private String mPublicKey;
    private String mSecretKey;
    private String mUserId;

    /**
     * Final map whose contents are replaced in place; getGlobalExtMap returns this live map, so
     * callers see later changes.
     */
    private final Map<String, Object> mGlobalExtMap = new HashMap<>();


    public String getPublicKey() {
        return mPublicKey;
    }

    public String getSecretKey() {
        return mSecretKey;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        this.mUserId = userId;
    }

    public Map<String, Object> getGlobalExtMap() {
        return mGlobalExtMap;
    }

    public String getAppId() {
        return mAppId;
    }

    public void setAppId(String appId) {
        this.mAppId = appId;
    }

    /**
     * A null or empty argument leaves the map empty rather than keeping the old entries.
     */
    public void setGlobalExtMap(Map<String, String> globalExtMap) {
        this.mGlobalExtMap.clear();
        if(globalExtMap != null && !globalExtMap.isEmpty()) {
            mGlobalExtMap.putAll(globalExtMap);
        }
    }

    //总开关
    private boolean mMainSwitch;



    @Override
    public boolean isComponentUsable() {
        // mMainSwitch starts false, so this returns false until allCollect.allSwitch is set to
        // true or reset applies the default.
        return super.isComponentUsable() && mMainSwitch;
    }

    @Override
    public void updateConfig(Map<String, Object> configMap) {
        super.updateConfig(configMap);
        // The base update always runs first; a null or empty map then leaves the switches and keys
        // as they were.
        if (configMap == null || configMap.isEmpty()) {
            return;
        }
        Object object = configMap.get("allCollect.allSwitch");
        // A missing key keeps the previous value; a present one goes through validBool, which is
        // given the enum default as its fallback.
        if (object != null) {
            mMainSwitch = validBool(object, EDUDefStrategyHelper.ApmEnum.ALL_SWITCH_COLLECT.valueBool);
        }

        object = configMap.get("allCollect.scene.logSwitch");
        if(object != null) { // 优先取实时配置
            setComponentSwitch(validBool(object, EDUDefStrategyHelper.ApmEnum.SWITCH_CHILD_COMPONENT.valueBool));
        }
        // Identity and host values are refreshed on every non-empty update, whichever keys the map
        // contained.
        mAppId = EDULogCommonData.getInstance().getApmAppId();
        mSecretKey = EDULogCommonData.getInstance().getApmAppSecret();
        mPublicKey = EDULogCommonData.getInstance().getApmPublicKey();
        mHost = EDULogCommonData.getInstance().getApmHost();
    }

    private String getDefaultHost() {
        // Any stage other than exactly "RELEASE", including null, gives the test host.
        if (TextUtils.equals(EDULogCommonData.getInstance().getStage(), "RELEASE")) {
            return EDUDefStrategyHelper.ApmEnum.APM_RELEASE_HOST.value;
        }
        return EDUDefStrategyHelper.ApmEnum.APM_TEST_HOST.value;
    }

    @Override
    public void reset() {
        // Turns the component switch back on and puts the main switch at its enum default.
        setComponentSwitch(true);
        mMainSwitch = EDUDefStrategyHelper.ApmEnum.ALL_SWITCH_COLLECT.valueBool;
        mAppId = null;
        mGlobalExtMap.clear();
        mUserId = null;
        mHost = null;
        mSecretKey = null;
        mPublicKey = null;
    }
}
