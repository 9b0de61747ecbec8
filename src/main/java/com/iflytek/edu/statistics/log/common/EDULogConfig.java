/*
 * Holds the setup for a logging and statistics SDK: credentials and hosts for an APM backend and a
 * statistics backend, a stage string that also selects the APM environment, a bit mask of enabled
 * modules, and region and school identifiers. Most setters return the same instance so calls can
 * be chained. isParamsValid should run after all values are set, because it both checks the config
 * and rewrites the APM and statistics app ids from appId. getApmEnv converts the internal
 * environment enum into the APM library's APMEnv.
 */
package com.iflytek.edu.statistics.log.common;

import android.text.TextUtils;
import android.util.Patterns;

import com.iflytek.edu.apm.base.core.APMEnv;
import com.iflytek.edu.statistics.log.apm.EDUApmEnv;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 初始化配置。
 */
public class EDULogConfig {

    /**
     * Module flags are single bits starting at bit 1 (value 2), so bit 0 is never used; test a
     * module with (flags & MOD_X) != 0 and combine modules with |.
     */
    public static final int MOD_NONE = 0;
    public static final int MOD_BIGDATA = 1 << 1;              // 手动打点日志
    public static final int MOD_DEVICE_INFO = 1 << 2;          // 系统设备信息
    public static final int MOD_CRASH_JAVA = 1 << 3;           // Java Crash
    public static final int MOD_CRASH_NATIVE = 1 << 4;         // Android Native Crash
    public static final int MOD_DIAGNOSIS = 1 << 5;            // 软件感知/NotDestroyActivity/RequestTimeout...
    public static final int MOD_STORAGE = 1 << 6;              // 上传 日志数据大小
    public static final int MOD_SYS_LOG = 1 << 7;              // 系统日志上传
    public static final int MOD_ANR = 1 << 8;                  // ANR
    /**
     * MOD_SCENE is left out of both MOD_ALL and the default enableModuleFlag, so it must be OR-ed
     * in explicitly to be on.
     */
    public static final int MOD_SCENE = 1 << 9;                // 场景

    public static final int MOD_NETWORK_MONITOR = 1 << 10;          // 网络监听 主要监听 request_start，connect，send，receive
    public static final int MOD_CANARY = 1 << 11;
    public static final int MOD_BLOCK = 1 << 12;           // block 监听
    // 不包含 MOD_SCENE
    public static final int MOD_ALL = MOD_BIGDATA | MOD_DEVICE_INFO | MOD_CRASH_JAVA | MOD_CRASH_NATIVE
            | MOD_DIAGNOSIS | MOD_STORAGE | MOD_SYS_LOG | MOD_ANR | MOD_NETWORK_MONITOR| MOD_CANARY |
            MOD_BLOCK;

    /**
     * setStage compares against these exact, case-sensitive strings; isParamsValid treats only
     * RELEASE and PRE as a valid stage.
     */
    public static final String DEFAULT_STAGE_ONLINE = "RELEASE";
    public static final String DEFAULT_STAGE_PRE = "PRE";
    public static final String DEFAULT_STAGE_TEST = "TEST";
    public static final String DEFAULT_STAGE_DEV = "DEV";

    /**
     * Starts as PRE until setStage or setAPMEnv runs; the later of those two calls decides the
     * environment, since each overwrites this field.
     */
    private EDUApmEnv apmEnv = EDUApmEnv.PRE;

    private String appId;           //  edu App id

    private String apmAppId;
    private String apmAppSecret;
    private String apmPublicKey;
    private String apmHost;

    private String statisticsAppId;
    private String statisticsAppSecret;
    private String statisticsPublicKey;
    private String statisticsHost;

    private String stage;           // 环境

    private boolean forceAidlStorage = false;

    /**
     * Default mask equals MOD_ALL without MOD_CANARY, so canary monitoring is off unless the
     * caller sets the flags.
     */
    private int enableModuleFlag = (MOD_BIGDATA | MOD_DEVICE_INFO | MOD_CRASH_JAVA | MOD_CRASH_NATIVE | MOD_DIAGNOSIS
            | MOD_STORAGE | MOD_SYS_LOG | MOD_ANR | MOD_NETWORK_MONITOR | MOD_BLOCK);

    /**
     * Within this class the flag is only stored and printed by toString.
     */
    @Deprecated
    public boolean isForceAidlStorage() {
        return forceAidlStorage;
    }

    @Deprecated
    public EDULogConfig setForceAidlStorage(boolean forceAidlStorage) {
        this.forceAidlStorage = forceAidlStorage;
        return this;
    }

    private String mProductKey;
    private String mProductLineCode;
    private String channel;          // 渠道

    private Map<String, String> strategyConfig;

    private String provinceId;

    private String cityId;

    private String districtId;

    private String schoolId;

    private String classId;

    private boolean isApp = true;

    /**
     * Returns true only when the channel is set, all three APM credentials are set, the three
     * statistics credentials are either all empty or all set, and either the stage is RELEASE or
     * PRE or a valid APM host is given with a statistics host that is valid or empty. It mutates
     * the passed config, so calling it is not a pure check.
     */
    public static boolean isParamsValid(EDULogConfig config) {
        if (config == null) {
            return false;
        }

        boolean isChannelValid = !TextUtils.isEmpty(config.getChannel());

        // 统计相关的 AppId、AppSecret、PublicKey 是否都未配置
        boolean isStatisticsUnset = TextUtils.isEmpty(config.getStatisticsAppId())
                && TextUtils.isEmpty(config.getStatisticsAppSecret())
                && TextUtils.isEmpty(config.getStatisticsPublicKey());

        // 配置了 AppId 时，覆盖 APM 的 AppId；统计已有配置时也覆盖统计的 AppId
        String appId = config.getAppId();
        // isStatisticsUnset is computed before this overwrite, so statistics left fully
        // unconfigured stay unset. Example: appId "A" with only a statistics secret set gives
        // statisticsAppId "A", and the check then fails unless the statistics public key is also
        // set.
        if (!TextUtils.isEmpty(appId)) {
            if (!isStatisticsUnset) {
                config.setStatisticsAppId(appId);
            }
            config.setApmAppId(appId);
        }

        // 统计相关
        boolean isStatisticsAIDValid = !TextUtils.isEmpty(config.getStatisticsAppId())
                && !TextUtils.isEmpty(config.getStatisticsAppSecret())
                && !TextUtils.isEmpty(config.getStatisticsPublicKey());

        // APM 相关
        boolean isApmValid = !TextUtils.isEmpty(config.getApmAppId())
                && !TextUtils.isEmpty(config.getApmAppSecret())
                && !TextUtils.isEmpty(config.getApmPublicKey());

        // 服务器地址
        boolean isApmHostValid = !TextUtils.isEmpty(config.getApmHost()) && validHost(config.getApmHost());

        // A statistics host is optional here: empty passes through isStatisticHostEmpty, but a
        // non-empty value must match the URL pattern.
        boolean isStatisticHostValid = !TextUtils.isEmpty(config.getStatisticsHost()) && validHost(config.getStatisticsHost());

        boolean isStatisticHostEmpty = TextUtils.isEmpty(config.getStatisticsHost());

        // setStage stores "" for TEST and DEV and keeps unknown strings as given, so both cases
        // fail here and then need explicit hosts to pass.
        boolean isStageValid = !TextUtils.isEmpty(config.getStage())
                && (TextUtils.equals(DEFAULT_STAGE_ONLINE, config.getStage()) || TextUtils.equals(DEFAULT_STAGE_PRE, config.getStage()));

        return isChannelValid && isApmValid && (isStatisticsUnset || isStatisticsAIDValid)
                && (isStageValid || (isApmHostValid && (isStatisticHostValid || isStatisticHostEmpty)));
    }

    /**
     * Uses matches() rather than find(), so the whole string must be a URL per Patterns.WEB_URL;
     * leading or trailing extra text makes it fail.
     */
    private static boolean validHost(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Pattern p = Patterns.WEB_URL;
        Matcher m = p.matcher(url);
        return m.matches();
    }

    // 是否是app
    public EDULogConfig setIsApp(boolean isApp) {
        this.isApp = isApp;
        return this;
    }

    public String getAppId() {
        return appId;
    }

    public EDULogConfig setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public boolean isApp() {
        return isApp;
    }

    public String getApmAppId() {
        return apmAppId;
    }

    public EDULogConfig setApmAppId(String apmAppId) {
        this.apmAppId = apmAppId;
        return this;
    }

    public String getApmAppSecret() {
        return apmAppSecret;
    }

    public EDULogConfig setApmAppSecret(String apmAppSecret) {
        this.apmAppSecret = apmAppSecret;
        return this;
    }

    public String getApmPublicKey() {
        return apmPublicKey;
    }

    public EDULogConfig setApmPublicKey(String apmPublicKey) {
        this.apmPublicKey = apmPublicKey;
        return this;
    }

    public String getApmHost() {
        return apmHost;
    }

    public EDULogConfig setApmHost(String apmHost) {
        this.apmHost = apmHost;
        return this;
    }

    public String getStatisticsAppId() {
        return statisticsAppId;
    }

    public EDULogConfig setStatisticsAppId(String statisticsAppId) {
        this.statisticsAppId = statisticsAppId;
        return this;
    }

    public String getStatisticsAppSecret() {
        return statisticsAppSecret;
    }

    public EDULogConfig setStatisticsAppSecret(String statisticsAppSecret) {
        this.statisticsAppSecret = statisticsAppSecret;
        return this;
    }

    public String getStatisticsPublicKey() {
        return statisticsPublicKey;
    }

    public EDULogConfig setStatisticsPublicKey(String statisticsPublicKey) {
        this.statisticsPublicKey = statisticsPublicKey;
        return this;
    }

    public String getStatisticsHost() {
        return statisticsHost;
    }

    public EDULogConfig setStatisticsHost(String statisticsHost) {
        this.statisticsHost = statisticsHost;
        return this;
    }

    public EDULogConfig setAPMEnv(EDUApmEnv env) {
        this.apmEnv = env;
        return this;
    }

    public String getStage() {
        return stage;
    }

    public EDULogConfig setStage(String stage) {
        // A null stage is ignored and the previous stage and APM environment are kept.
        if (stage == null) {
            return this;
        }
        switch (stage) {
            case DEFAULT_STAGE_ONLINE:
                this.stage = stage;
                apmEnv = EDUApmEnv.RELEASE;
                break;
            case DEFAULT_STAGE_PRE:
                this.stage = stage;
                apmEnv = EDUApmEnv.PRE;
                break;
            // TEST and DEV clear the stage to "", so isParamsValid then depends on the configured
            // hosts rather than the stage.
            case DEFAULT_STAGE_TEST:
                this.stage = "";
                apmEnv = EDUApmEnv.TEST;
                break;
            case DEFAULT_STAGE_DEV:
                this.stage = "";
                apmEnv = EDUApmEnv.DEV;
                break;
            // Any other string is stored unchanged but maps to the RELEASE environment; for
            // example "GRAY" gives stage "GRAY" and RELEASE, yet isParamsValid does not accept it
            // as a stage.
            default:
                this.stage = stage;
                apmEnv = EDUApmEnv.RELEASE;
                break;
        }
        return this;
    }

    public String getChannel() {
        return channel;
    }

    public EDULogConfig setChannel(String channel) {
        this.channel = channel;
        return this;
    }

    public Map<String, String> getStrategyConfig() {
        return strategyConfig;
    }

    /**
     * Returns void, so unlike most setters it cannot be chained.
     */
    public void setStrategyConfig(Map<String, String> strategyConfig) {
        this.strategyConfig = strategyConfig;
    }

    public enum LogPropKey {
        /**
         * The constructor drops its key argument, so the constant carries no readable string.
         */
        OFFLINE_UPLOAD_ENABLE("offLineUploadEnable"),;

        LogPropKey(String key) {
        }
    }

    public String getProductKey() {
        return mProductKey;
    }

    public EDULogConfig setProductKey(String productKey) {
        mProductKey = productKey;
        return this;
    }

    /**
     * Maps each internal value to the APMEnv of the same name; any value not listed falls to
     * RELEASE.
     */
    public APMEnv getApmEnv() {
        switch (apmEnv) {
            case DEV:
                return APMEnv.DEV;
            case TEST:
                return APMEnv.TEST;
            case PRE:
                return APMEnv.PRE;
            case RELEASE:
            default:
                return APMEnv.RELEASE;
        }
    }

    public String getProductLineCode() {
        return mProductLineCode;
    }

    public EDULogConfig setProductLineCode(String productLineCode) {
        mProductLineCode = productLineCode;
        return this;
    }

    public int getEnableModuleFlag() {
        return enableModuleFlag;
    }

    /**
     * Replaces the whole mask rather than adding bits; to enable one more module pass
     * getEnableModuleFlag() | MOD_X. Returns void, so it cannot be chained.
     */
    public void setEnableModuleFlag(int enableModuleFlag) {
        this.enableModuleFlag = enableModuleFlag;
    }

    /**
     * Unlike the city, district, school and class getters, this returns the raw field, which can
     * be null.
     */
    public String getProvinceId() {
        return provinceId;
    }

    public EDULogConfig setProvinceId(String provinceId) {
        this.provinceId = provinceId;
        return this;
    }

    /**
     * Null and empty both come back as "", so callers never see null here.
     */
    public String getCityId() {
        return TextUtils.isEmpty(cityId) ? "" : cityId;
    }

    public EDULogConfig setCityId(String cityId) {
        this.cityId = cityId;
        return this;
    }

    public String getDistrictId() {
        return TextUtils.isEmpty(districtId) ? "" : districtId;
    }

    public EDULogConfig setDistrictId(String districtId) {
        this.districtId = districtId;
        return this;
    }

    public String getSchoolId() {
        return TextUtils.isEmpty(schoolId) ? "" : schoolId;
    }

    public EDULogConfig setSchoolId(String schoolId) {
        this.schoolId = schoolId;
        return this;
    }

    public String getClassId() {
        return TextUtils.isEmpty(classId) ? "" : classId;
    }

    public EDULogConfig setClassId(String classId) {
        this.classId = classId;
        return this;
    }

    @Override
    public String toString() {
        // Prints every field, credentials included, and labels the channel as "df".
        return "EDULogConfig{" +
                "apmEnv=" + apmEnv +
                ", appId='" + appId + '\'' +
                ", apmAppId='" + apmAppId + '\'' +
                ", apmAppSecret='" + apmAppSecret + '\'' +
                ", apmPublicKey='" + apmPublicKey + '\'' +
                ", apmHost='" + apmHost + '\'' +
                ", statisticsAppId='" + statisticsAppId + '\'' +
                ", statisticsAppSecret='" + statisticsAppSecret + '\'' +
                ", statisticsPublicKey='" + statisticsPublicKey + '\'' +
                ", statisticsHost='" + statisticsHost + '\'' +
                ", stage='" + stage + '\'' +
                ", forceAidlStorage=" + forceAidlStorage +
                ", enableModuleFlag=" + enableModuleFlag +
                ", mProductKey='" + mProductKey + '\'' +
                ", mProductLineCode='" + mProductLineCode + '\'' +
                ", df='" + channel + '\'' +
                ", isApp=" + isApp +
                ", provinceId=" + provinceId +
                ", cityId=" + cityId +
                ", districtId=" + districtId +
                ", schoolId=" + schoolId +
                ", classId=" + classId +
                ", strategyConfig=" + strategyConfig +
                '}';
    }
}
