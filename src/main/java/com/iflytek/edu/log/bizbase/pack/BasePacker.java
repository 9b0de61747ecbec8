/*
 * Builds the shared parts of APM log records. The pack methods fill common header fields such as
 * log id, time, OS, network, user, app, index, extras and channel into a log object.
 * packForStorage wraps log text in a JSON record for storage, and packEquLog collects a device
 * snapshot for crash reports. Subclasses supply the user id and global extras and may override the
 * app version. Device and network values come from static helpers using the application context
 * held by EDULogBaseUtils, and app id and channel come from the shared EDULogCommonData instance.
 */
package com.iflytek.edu.log.bizbase.pack;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.iflytek.edu.apm.base.utils.EDUDateUtil;
import com.iflytek.edu.apm.base.utils.EDULog;
import com.iflytek.edu.apm.base.utils.EDULogBaseUtils;
import com.iflytek.edu.apm.base.utils.EDUUniqueLogIdUtil;
import com.iflytek.edu.log.bizbase.apm.CrashEquBean;
import com.iflytek.edu.log.bizbase.config.EDULogCommonData;
import com.iflytek.edu.log.bizbase.index.EDUApmIndexUtil;
import com.iflytek.edu.log.deviceinfo.EDULogBatteryIdentifierUtils;
import com.iflytek.edu.log.deviceinfo.EDULogDeviceIdentifierUtils;
import com.iflytek.edu.log.deviceinfo.EDULogNetworkIdentifierUtils;
import com.iflytek.edu.log.deviceinfo.EDULogSimIdentifierUtils;
import com.iflytek.edu.log.deviceinfo.EDULogStorageIdentifierUtils;
import com.iflytek.edu.log.upload.bean.EDULogUploadConfig;

import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public abstract class BasePacker {
    /**
     * 填充公共字段
     *
     * @param type 日志类型
     * @param result 待填充对象
     * @param <T>
     */
    public <T extends ApmLogBase> void packApmContentCommon(String type, T result) {
        // The log id and the creation time are both taken at call time.
        result.setType(type);
        result.setLogId(EDULogBaseUtils.getString(EDUUniqueLogIdUtil.getLogid()));
        result.setCrtTs(EDUDateUtil.getCurrentTime());
        // osver 操作系统版本（String）
        String osVer = EDULogDeviceIdentifierUtils.getSystemVersion(EDULogBaseUtils.getAppContext());
        result.setOsVer(EDULogBaseUtils.getString(osVer));
        // net_opr 网络运营商（String）
        String netOpr = EDULogSimIdentifierUtils.getCarrierName(EDULogBaseUtils.getAppContext(), -1);
        result.setNetOpr(EDULogBaseUtils.getString(netOpr));
        // net_type 网络类型（String）
        String netType = EDULogNetworkIdentifierUtils.getNetType(EDULogBaseUtils.getAppContext(), -1);
        result.setNetType(EDULogBaseUtils.getString(netType));
        // uid 用户ID
        String userId = getUserId();
        result.setuId(EDULogBaseUtils.getString(userId));
        // app_id 应用信息（String）
        String appId = EDULogCommonData.getInstance().getApmAppId();
        result.setAppId(EDULogBaseUtils.getString(appId));
        // app_ver（String）子应用或者业务APP的版本
        String appVer = getAppVer();
        result.setAppVer(EDULogBaseUtils.getString(appVer));
        // id_x 索引信息（String）
        String fieldIdx = EDUApmIndexUtil.getUniqueIndex(EDULogBaseUtils.getAppContext());
        // Unlike the other string fields, the index value is stored without passing through
        // getString.
        result.setIdxId(fieldIdx);
        // column_ext 全局自定义字段
        Map<String, Object> globalExt = getGlobalExt();
        // The extras map is stored just as the subclass returned it.
        result.setExtData(globalExt);

        String df = EDULogCommonData.getInstance().getDf();
        result.setColDownCnl(EDULogBaseUtils.getString(df));

        // Only this variant records the app package; the V3 variant fills every other field in the
        // same order.
        String appPkg = getAppPackage();
        result.setAppPkg(EDULogBaseUtils.getString(appPkg));
    }

    /**
     * 填充公共字段（V3）
     *
     * @param type 日志类型
     * @param result 待填充对象
     * @param <T>
     */
    public <T extends ApmLogBaseV3> void packApmContentCommonV3(String type, T result) {
        // Follows the same steps as packApmContentCommon, but uses the V3 type's setters for type
        // and time and skips the package name.
        result.setLogType(type);
        result.setLogId(EDULogBaseUtils.getString(EDUUniqueLogIdUtil.getLogid()));
        result.setEventTime(EDUDateUtil.getCurrentTime());
        // osver 操作系统版本（String）
        String osVer = EDULogDeviceIdentifierUtils.getSystemVersion(EDULogBaseUtils.getAppContext());
        result.setOsVer(EDULogBaseUtils.getString(osVer));
        // net_opr 网络运营商（String）
        String netOpr = EDULogSimIdentifierUtils.getCarrierName(EDULogBaseUtils.getAppContext(), -1);
        result.setNetOpr(EDULogBaseUtils.getString(netOpr));
        // net_type 网络类型（String）
        String netType = EDULogNetworkIdentifierUtils.getNetType(EDULogBaseUtils.getAppContext(), -1);
        result.setNetType(EDULogBaseUtils.getString(netType));
        // uid 用户ID
        String userId = getUserId();
        result.setuId(EDULogBaseUtils.getString(userId));
        // app_id 应用信息（String）
        String appId = EDULogCommonData.getInstance().getApmAppId();
        result.setAppId(EDULogBaseUtils.getString(appId));
        // app_ver（String）子应用或者业务APP的版本
        String appVer = getAppVer();
        result.setAppVer(EDULogBaseUtils.getString(appVer));
        // id_x 索引信息（String）
        String fieldIdx = EDUApmIndexUtil.getUniqueIndex(EDULogBaseUtils.getAppContext());
        result.setIdxId(fieldIdx);
        // column_ext 全局自定义字段
        Map<String, Object> globalExt = getGlobalExt();
        result.setExtData(globalExt);

        String df = EDULogCommonData.getInstance().getDf();
        result.setColDownCnl(EDULogBaseUtils.getString(df));
    }

    public JSONObject packForStorage(String logDesc, String logType, int logLevel) {
        // This overload marks the record as not a crash.
        return packForStorage(logDesc, logType, logLevel, false);
    }

    /**
     * 统一格式，用于存储到文件或数据库
     *
     * @param logDesc log描述
     * @param logType log类型
     * @param logLevel log级别
     * @param isCrashLog log是否是奔溃
     * @return JSONObject
     */
    public JSONObject packForStorage(String logDesc, String logType, int logLevel, boolean isCrashLog) {
        JSONObject logJson = new JSONObject();
        try {
            // These keys make up the stored record: the package, the text, level, type, a fixed
            // APM source and the crash flag.
            logJson.put("PKG_NAME", getAppPackage());
            logJson.put("LOG_CONTENT", logDesc);
            logJson.put("LOG_LEVEL", logLevel);
            logJson.put("LOG_TYPE", logType);
            logJson.put("LOG_SOURCE", EDULogUploadConfig.LOG_SOURCE_APM);
            logJson.put("LOG_IS_CRASH", isCrashLog);
        } catch (Throwable t) {
            // If a put fails, the error is logged and the JSON built so far is returned, so later
            // keys may be missing but an object still comes back.
            EDULog.printStackTrace(t);
        }
        return logJson;
    }

    protected abstract String getUserId();

    protected abstract Map<String, Object> getGlobalExt();

    public static String getAppVersion() {
        String appVersion = "";
        try {
            // Reads versionName from the PackageInfo of the context's own package; if the lookup
            // fails, "" is kept.
            PackageInfo pi = EDULogBaseUtils.getAppContext().getPackageManager().getPackageInfo(EDULogBaseUtils.getAppContext().getPackageName(), 0);
            appVersion = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            EDULog.printStackTrace(e);
        }
        return appVersion;
    }

    protected String getAppVer() {
        // By default this reports the host app's version, and subclasses may override it to report
        // another one.
        return getAppVersion();
    }

    protected String getAppPackage() {
        String packageName = "";
        try {
            // Reads the package name back from the app's own PackageInfo, and keeps "" if the
            // lookup fails.
            PackageInfo pi = EDULogBaseUtils.getAppContext().getPackageManager().getPackageInfo(EDULogBaseUtils.getAppContext().getPackageName(), 0);
            packageName = pi.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            EDULog.printStackTrace(e);
        }
        return packageName;
    }

    /**
     * 包装设备信息
     */
    public Map<String,Object> packEquLog(boolean isFront,Context context) {
        CrashEquBean crashEquBean = new CrashEquBean();

        //WIFI（是否开启WIFI网络）
        long priorityWIFI = -1;
        // Each reader below that takes a priority argument is given -1.
        boolean wifiEnable = EDULogNetworkIdentifierUtils.getWifiEnable(context,priorityWIFI);
        crashEquBean.setWIFI(String.valueOf(wifiEnable));
        //MNET（是否开启移动网络）
        long priorityMNET = -1;
        boolean mobileNetEnable = EDULogNetworkIdentifierUtils.getMobileNetEnable(context,priorityMNET);
        crashEquBean.setMNET(String.valueOf(mobileNetEnable));
        //NSI（网络信号强度）
        long priorityNSI = -1;
        int netRSSI = EDULogNetworkIdentifierUtils.getNetRSSI(context,priorityNSI);
        crashEquBean.setNSI(netRSSI);
        //BL（电池剩余电量）
        int priorityBL = -1;
        int batteryLevel = EDULogBatteryIdentifierUtils.getBatteryLevel(context,priorityBL);
        crashEquBean.setBL(batteryLevel);
        //CPUA（CPU占用率）
        crashEquBean.setCPUA(EDULogDeviceIdentifierUtils.getCpuUsage(context));
        //MEMA（已使用内存百分比）
        long priorityUsedMemory = -1;
        long usedMemory = EDULogStorageIdentifierUtils.getUsedMemory(context,priorityUsedMemory);
        long priorityTotalMemory = -1;
        long totalMemory = EDULogStorageIdentifierUtils.getTotalMemory(context,priorityTotalMemory);
        String stringMEMA = "0";
        if (totalMemory!=0) {
            // Used share of memory: used 3000 of total 4000 gives "75.00%". Locale.CHINA keeps "."
            // as the decimal separator, and a zero total gives "0" with no percent sign instead of
            // Infinity or NaN.
            stringMEMA = String.format(Locale.CHINA, "%.2f%%", usedMemory*100.0/totalMemory);
        }
        crashEquBean.setMEMA(stringMEMA);
        //SYSSPACEA（内部空间剩余百分比）
        long freeDiskSpace = EDULogStorageIdentifierUtils.getFreeDiskSpace(context);
        long priorityDiskSpace = -1;
        long diskSpace = EDULogStorageIdentifierUtils.getDiskSpace(context,priorityDiskSpace);
        String stringSYSSPACEA = "0";
        if (diskSpace!=0) {
            // This ratio is free over total, so 16 free of 64 gives "25.00%"; a zero total again
            // gives "0".
            stringSYSSPACEA = String.format(Locale.CHINA, "%.2f%%", freeDiskSpace*100.0/diskSpace);
        }
        crashEquBean.setSYSSPACEA(stringSYSSPACEA);
        //SDSPACEA（外置存储剩余百分比）
        crashEquBean.setSDSPACEA("");
        //NFC（NFC功能是否开启）
        long priorityNfcOpen = -1;
        boolean nfcOpen = EDULogDeviceIdentifierUtils.getNfcOpen(context,priorityNfcOpen);
        // Boolean readings are stored as the text "true" or "false".
        crashEquBean.setNFC(String.valueOf(nfcOpen));
        //SDC（是否存在SD卡）
        long priorityHasSDCard = -1;
        boolean hasSDCard = EDULogDeviceIdentifierUtils.getSdCardLoaded(context,priorityHasSDCard);
        crashEquBean.setSDC(String.valueOf(hasSDCard));
        //GPS（是否存在GPS模块）
        long priorityGpsAvailable = -1;
        boolean gpsAvailable = EDULogDeviceIdentifierUtils.getGpsAvailable(context,priorityGpsAvailable);
        crashEquBean.setGPS(String.valueOf(gpsAvailable));
        //CAM（是否存在CAMERA）
        long priorityCAM = -1;
        boolean cameraAvailable = EDULogDeviceIdentifierUtils.getCameraAvailable(context,priorityCAM);
        crashEquBean.setCAM(String.valueOf(cameraAvailable));
        //USB（是否存在USB且是否支持通讯）
        boolean usbDataAvailable = EDULogDeviceIdentifierUtils.getUsbDataAvailable(context);
        crashEquBean.setUSB(String.valueOf(usbDataAvailable));
        //ROOT（是否存在ROOT）
        crashEquBean.setROOT(EDULogDeviceIdentifierUtils.getHasRoot(context));
        //时间区（所在时间区，东八区为Asia/Shanghai）
        long priorityTimeZone = -1;
        String timeZone = EDULogDeviceIdentifierUtils.getTimeZone(context,priorityTimeZone);
        crashEquBean.setTIMEZOON(timeZone);
        //USERT（系统运行时长）
        crashEquBean.setUSERT(EDULogDeviceIdentifierUtils.getSystemUptime(context));
        //FRONTS（是否前台）
        crashEquBean.setFRONTS(String.valueOf(isFront));
        //OPLIST（当前取GPS可用状态）
        long priorityOPLIST = -1;
        // OPLIST repeats the GPS availability query instead of taking a separate reading.
        boolean gpsAvailableForOpList = EDULogDeviceIdentifierUtils.getGpsAvailable(context,priorityOPLIST);
        crashEquBean.setOPLIST(String.valueOf(gpsAvailableForOpList));
        //SIM（sim卡状态 >1 代表有2张及以上）
        long priorityHasSimCard = -1;
        long simsSate = EDULogSimIdentifierUtils.getSimsSate(context,priorityHasSimCard);
        // Only a count above 1 gives "true", so a device with a single SIM reports "false".
        crashEquBean.setSIM(String.valueOf(simsSate > 1));
        return crashEquBean;
    }
}
