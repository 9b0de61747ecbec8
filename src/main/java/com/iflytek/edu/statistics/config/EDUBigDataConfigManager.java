/*
 * Holds the big-data statistics settings as a process-wide singleton. Fields are filled from a
 * remote or default config map through updateConfig, and reset restores them from
 * EDUDefStrategyHelper.BigDataEnum. Some getters add derived rules on top of the raw fields, such
 * as the logcat decision and the max ext size fallback. A global extension map shared with callers
 * also lives here.
 */
package com.iflytek.edu.statistics.config;

import android.text.TextUtils;

import com.iflytek.edu.log.bizbase.config.EDUBaseConfigManager;
import com.iflytek.edu.log.bizbase.config.EDUDefStrategyHelper;
import com.iflytek.edu.log.bizbase.config.EDULogCommonData;
import com.iflytek.edu.statistics.utils.EDULogBig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EDUBigDataConfigManager extends EDUBaseConfigManager {
    private static final String TAG = "EDUBigDataConfigManager";

    private String debugMode;
    private int maxExtSize;
    private boolean autoPageSwitch;
    private boolean jsBridgeSwitch;

    /**
     * Per-identifier collection switches, filled from the collect.detail.* keys in updateConfig.
     */
    private boolean ardId;
    private boolean imsi;
    private boolean imei;
    private boolean mac;
    private boolean sn;

    private String mAppId;
    private String mChannel;
    private String mEnableLogLocal;
    private String mUserId;
    /**
     * ConcurrentHashMap cannot hold null keys or values, so putAll throws NullPointerException if
     * the given map contains any.
     */
    private final ConcurrentHashMap<String, String> mGlobalExtMap = new ConcurrentHashMap<>();

    // region setter and getter

    public String getDebugMode() {
        return debugMode;
    }

    public void setDebugMode(String debugMode) {
        this.debugMode = debugMode;
    }

    public boolean isAutoPageSwitch() {
        return autoPageSwitch;
    }

    public void setAutoPageSwitch(boolean autoPageSwitch) {
        this.autoPageSwitch = autoPageSwitch;
    }

    public boolean isJsBridgeSwitch() {
        return jsBridgeSwitch;
    }

    public void setJsBridgeSwitch(boolean jsBridgeSwitch) {
        this.jsBridgeSwitch = jsBridgeSwitch;
    }

    public boolean isArdId() {
        return ardId;
    }

    public void setArdId(boolean ardId) {
        this.ardId = ardId;
    }

    public boolean isImsi() {
        return imsi;
    }

    public void setImsi(boolean imsi) {
        this.imsi = imsi;
    }

    public boolean isImei() {
        return imei;
    }

    public void setImei(boolean imei) {
        this.imei = imei;
    }

    public boolean isMac() {
        return mac;
    }

    public void setMac(boolean mac) {
        this.mac = mac;
    }

    public boolean isSn() {
        return sn;
    }

    public void setSn(boolean sn) {
        this.sn = sn;
    }

    public int getMaxExtSize() {
        // Zero counts as unset and is replaced by the default. A negative value is kept in the
        // field but reported as 0: setMaxExtSize(-5) makes this return 0.
        if (this.maxExtSize == 0) { //默认值
            this.maxExtSize = EDUDefStrategyHelper.BigDataEnum.MAX_EXT_SIZE.valueInt;
        }
        return Math.max(0, this.maxExtSize);
    }

    public void setMaxExtSize(int maxExtSize) {
        this.maxExtSize = maxExtSize;
    }

    public String getAppId() {
        return mAppId;
    }

    public void setAppId(String appId) {
        mAppId = appId;
    }

    public String getChannel() {
        return mChannel;
    }

    public void setChannel(String channel) {
        mChannel = channel;
    }

    // endregion

    private static EDUBigDataConfigManager instance = null;

    /**
     * Lazy singleton guarded by the class lock.
     */
    public static synchronized EDUBigDataConfigManager getInstance() {
        if (instance == null) {
            instance = new EDUBigDataConfigManager();
        }
        return instance;
    }

    /**
     * debugMode takes precedence over mEnableLogLocal. Whichever is the first non-empty one
     * decides, with true passed to validBool as the fallback, and when both are empty logcat stays
     * enabled.
     */
    public boolean enableLogcat() {
        if (!TextUtils.isEmpty(debugMode)) {
            return validBool(debugMode, true);
        }
        if (!TextUtils.isEmpty(mEnableLogLocal)) {
            return validBool(mEnableLogLocal, true);
        }
        return true;
    }

    public void setEnableLogLocal(String isOpen) {
        mEnableLogLocal = isOpen;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    /**
     * Returns the live internal map rather than a copy, so caller changes affect every later
     * reader.
     */
    public Map<String, String> getGlobalExtMap() {
        return mGlobalExtMap;
    }

    /**
     * 设置全局map参数，会清空之前所有参数
     */
    public void setGlobalExtMap(Map<String, String> globalExtMap) {
        // Clearing first means a rejected map leaves the global map empty, not the previous
        // contents.
        mGlobalExtMap.clear();

        // Only maps with 1 to 100 entries are copied. A map of 101 entries, an empty map or null
        // all end here with the map left empty and the error logged.
        if (globalExtMap != null && !globalExtMap.isEmpty() && globalExtMap.size() <= 100) {
            mGlobalExtMap.putAll(globalExtMap);
        } else {
            EDULogBig.e(TAG, "global map is too big!!!");
        }
    }

    @Override
    public void updateConfig(Map<String, Object> configs) {
        // The base class processes the same map first. A null or empty map changes nothing further
        // here, not even appId or channel.
        super.updateConfig(configs);
        if (configs != null && !configs.isEmpty()) {
            // appId 和 channel 自定义赋值
            setAppId(EDULogCommonData.getInstance().getStatisticsAppId());
            setChannel(EDULogCommonData.getInstance().getDf());

            // Each setting changes only when its key is present; absent keys keep their current
            // value. The enum default is passed as the fallback to the validBool, validString or
            // validInt helpers.
            Object allSwitchObj = configs.get("collect.allSwitch");
            if (allSwitchObj != null) {
                setComponentSwitch(validBool(allSwitchObj, EDUDefStrategyHelper.BigDataEnum.ALL_SWITCH.valueBool));
            }
            Object debugModuleObj = configs.get("debugModule");
            if (debugModuleObj != null) {
                setDebugMode(validString(debugModuleObj, EDUDefStrategyHelper.BigDataEnum.DEBUG_MODE.value));
            }
            Object maxExtSizeObj = configs.get("collect.maxExtSize");
            if (maxExtSizeObj != null) {
                setMaxExtSize(validInt(maxExtSizeObj, EDUDefStrategyHelper.BigDataEnum.MAX_EXT_SIZE.valueInt));
            }
            Object jsBridgeSwitchObj = configs.get("collect.jsBridgeSwitch");
            if (jsBridgeSwitchObj != null) {
                setJsBridgeSwitch(validBool(jsBridgeSwitchObj, EDUDefStrategyHelper.BigDataEnum.JS_BRIDGE_SWITCH.valueBool));
            }
            Object autoPageSwitchObj = configs.get("collect.autoPageSwitch");
            if (autoPageSwitchObj != null) {
                setAutoPageSwitch(validBool(autoPageSwitchObj, EDUDefStrategyHelper.BigDataEnum.AUTO_PAGE_SWITCH.valueBool));
            }

            Object ardIdSwitch = configs.get("collect.detail.ardId");
            if (ardIdSwitch != null) {
                setArdId(validBool(ardIdSwitch, EDUDefStrategyHelper.BigDataEnum.ARDID_SWITCH.valueBool));
            }

            Object imeiSwitch = configs.get("collect.detail.imei");
            if (imeiSwitch != null) {
                setImei(validBool(imeiSwitch, EDUDefStrategyHelper.BigDataEnum.IMEI_SWITCH.valueBool));
            }

            Object imsiSwitch = configs.get("collect.detail.imsi");
            if (imsiSwitch != null) {
                setImsi(validBool(imsiSwitch, EDUDefStrategyHelper.BigDataEnum.IMSI_SWITCH.valueBool));
            }

            Object snSwitch = configs.get("collect.detail.sn");
            if (snSwitch != null) {
                setSn(validBool(snSwitch, EDUDefStrategyHelper.BigDataEnum.SN_SWITCH.valueBool));
            }

            Object macSwitch = configs.get("collect.detail.mac");
            if (macSwitch != null) {
                setMac(validBool(macSwitch, EDUDefStrategyHelper.BigDataEnum.MAC_SWITCH.valueBool));
            }
        }
    }

    @Override
    public void reset() {
        // Restores every field to its BigDataEnum default, including the component switch. It also
        // clears appId, channel, userId, the local log flag and the global map, so a later
        // updateConfig starts from defaults.
        setComponentSwitch(EDUDefStrategyHelper.BigDataEnum.ALL_SWITCH.valueBool);
        mAppId = null;
        mChannel = null;
        debugMode = EDUDefStrategyHelper.BigDataEnum.DEBUG_MODE.value;
        maxExtSize = EDUDefStrategyHelper.BigDataEnum.MAX_EXT_SIZE.valueInt;
        autoPageSwitch = EDUDefStrategyHelper.BigDataEnum.AUTO_PAGE_SWITCH.valueBool;
        jsBridgeSwitch = EDUDefStrategyHelper.BigDataEnum.JS_BRIDGE_SWITCH.valueBool;
        ardId = EDUDefStrategyHelper.BigDataEnum.ARDID_SWITCH.valueBool;
        imsi = EDUDefStrategyHelper.BigDataEnum.IMSI_SWITCH.valueBool;
        imei = EDUDefStrategyHelper.BigDataEnum.IMEI_SWITCH.valueBool;
        mac = EDUDefStrategyHelper.BigDataEnum.MAC_SWITCH.valueBool;
        sn = EDUDefStrategyHelper.BigDataEnum.SN_SWITCH.valueBool;
        mGlobalExtMap.clear();
        mUserId = null;
        mEnableLogLocal = null;
    }
}
