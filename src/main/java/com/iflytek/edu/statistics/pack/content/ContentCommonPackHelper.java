/*
 * Fills the fields shared by every LogBaseBean (type, ids, time, device, network, app, session and
 * channel values) from config singletons, stored preferences and the PackageManager. It also wraps
 * finished log content into the JSONObject that is handed to storage. packContentCommonData calls
 * the getters once per bean, and most getters are protected instance methods that can be
 * overridden one field at a time. The package-info and JSON getters catch their lookup errors and
 * fall back to an empty string or {}.
 */
package com.iflytek.edu.statistics.pack.content;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.iflytek.edu.apm.base.utils.EDUDateUtil;
import com.iflytek.edu.apm.base.utils.EDUJsonUtil;
import com.iflytek.edu.apm.base.utils.EDULog;
import com.iflytek.edu.apm.base.utils.EDULogBaseUtils;
import com.iflytek.edu.apm.base.utils.EDULogSPUtils;
import com.iflytek.edu.apm.base.utils.EDUUniqueLogIdUtil;
import com.iflytek.edu.log.bizbase.index.EDUBigDataIndexUtil;
import com.iflytek.edu.log.deviceinfo.EDULogDeviceIdentifierUtils;
import com.iflytek.edu.log.deviceinfo.EDULogNetworkIdentifierUtils;
import com.iflytek.edu.log.deviceinfo.EDULogSimIdentifierUtils;
import com.iflytek.edu.statistics.EDULogStasDataCollector;
import com.iflytek.edu.statistics.config.EDUBigDataConfigManager;
import com.iflytek.edu.statistics.content.LogBaseBean;
import com.iflytek.edu.statistics.pack.utils.OldUniqueIDUtil;
import com.iflytek.edu.statistics.pack.utils.SensitiveInfoUtil;
import com.iflytek.edu.statistics.session.SessionHelper;
import com.iflytek.edu.statistics.utils.EDULogBig;

import java.util.Map;

import org.json.JSONObject;

class ContentCommonPackHelper {

    private static final String TAG = "ContentCommonPackHelper";

    /**
     * Every value is read again on each call, so packing the same bean twice overwrites the
     * earlier id, timestamp and index. logType is stored without checks, and the device
     * identifiers come from the SensitiveInfoUtil singleton.
     */
    public <T extends LogBaseBean> void packContentCommonData(String logType, T logBaseBean) {
        //内容相关
        logBaseBean.setType(logType);//日志类型
        logBaseBean.setLogId(EDULogBaseUtils.getString(EDUUniqueLogIdUtil.getLogid()));// 日志唯一ID
        logBaseBean.setCrtTs(getCreateTimestamp());// 时间戳
        logBaseBean.setOsVer(getSystemVersion());// 当前设备系统版本号
        logBaseBean.setNetOpr(getNetworkOperator());// 网络运营商
        logBaseBean.setNetType(getNetworkType());// 网络类型
        logBaseBean.setuId(getUserUniqueId()); //用户唯一标识
        logBaseBean.setAppId(getAppId());// 应用唯一标识
        logBaseBean.setAppVer(getAppVersion());// 应用版本
        logBaseBean.setAppPkg(getAppPackage());// 应用包名
        logBaseBean.setAppName(getAppName()); // 应用名称
        logBaseBean.setSdkVer(getSdkVersion());// SDK 版本
        logBaseBean.setgExtData(getGlobalExtData());// 全局扩展字段
        logBaseBean.setSid(getSessionId());// 会话ID
        logBaseBean.setOldDevId(getOldDeviceId());// 老设备ID
        logBaseBean.setIdxId(getIndexId());// 索引id
        logBaseBean.setDbgMdl(getDebugModel()); // 调试模式
        logBaseBean.setArdId(SensitiveInfoUtil.getInstance().getAndroidId());
        logBaseBean.setImei(SensitiveInfoUtil.getInstance().getImei());
        logBaseBean.setImsi(SensitiveInfoUtil.getInstance().getImsi());
        logBaseBean.setSn(SensitiveInfoUtil.getInstance().getSn());
        logBaseBean.setMac(SensitiveInfoUtil.getInstance().getMac());
        logBaseBean.setColDownCnl(EDULogBaseUtils.getString(EDUBigDataConfigManager.getInstance().getChannel()));
    }

    /**
     * The envelope carries the package name, the raw content, the level, the type and a fixed
     * source tag; if a put throws, the object is still returned with only the keys added before
     * it.
     */
    public JSONObject packForStorage(String content, String logType, int logLevel) {
        JSONObject logObject = new JSONObject();
        try {
            logObject.put("PKG_NAME", getAppPackage());
            logObject.put("LOG_CONTENT", content);
            logObject.put("LOG_LEVEL", logLevel);
            logObject.put("LOG_TYPE", logType);
            logObject.put("LOG_SOURCE", "EDULOGSTAS");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return logObject;
    }

    ///////////////////////////////////////////////////////////////////////////
    // 内容相关 - 计算获取包内容公共部分
    ///////////////////////////////////////////////////////////////////////////

    protected int getDebugModel() {
        // 1 when the logging switch is on, otherwise 0.
        return EDULogBig.isLogEnabled() ? 1 : 0;
    }

    protected long getIndexId() {
        return EDUBigDataIndexUtil.getUniqueIndex();
    }

    protected String getOldDeviceId() {
        return OldUniqueIDUtil.getUniqueID();
    }

    protected String getSessionId() {
        // Reads the session id stored under SessionHelper.SESSION_ID with an empty default; a
        // missing or non-String value becomes an empty string.
        Object object = EDULogSPUtils.getSp(EDULogStasDataCollector.getApplicationContext(),
                SessionHelper.SESSION_ID, "");
        return object instanceof String ? String.valueOf(object) : "";
    }

    protected String getLogId() {
        return EDULogBaseUtils.getString(EDUUniqueLogIdUtil.getLogid());
    }

    protected Long getCreateTimestamp() {
        return EDUDateUtil.getCurrentTime();
    }

    protected String getSystemVersion() {
        return EDULogDeviceIdentifierUtils.getSystemVersion(EDULogStasDataCollector.getApplicationContext());
    }

    protected String getNetworkOperator() {
        return EDULogSimIdentifierUtils.getCarrierName(EDULogStasDataCollector.getApplicationContext(),
                -1L);
    }

    protected String getNetworkType() {
        return EDULogNetworkIdentifierUtils.getNetType(EDULogStasDataCollector.getApplicationContext(),
                -1L);
    }

    protected String getUserUniqueId() {
        return EDULogBaseUtils.getString(EDUBigDataConfigManager.getInstance().getUserId());
    }

    protected String getAppId() {
        return EDULogBaseUtils.getString(EDUBigDataConfigManager.getInstance().getAppId());
    }

    /**
     * 获取程序的版本号
     */
    protected static String getAppVersion() {
        // Starts empty, so a failed lookup returns an empty string, whereas String.valueOf turns a
        // null versionName into the text null.
        String versionName = "";
        try {
            PackageManager pm = EDULogBaseUtils.getAppContext().getPackageManager();
            PackageInfo pi = pm.getPackageInfo(EDULogBaseUtils.getAppContext().getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            EDULogBig.printStackTrace(e);
        }
        return String.valueOf(versionName);
    }

    protected String getAppPackage() {
        // The name is read back from PackageInfo and stays empty on NameNotFoundException.
        String packageName = "";
        try {
            PackageManager pm = EDULogStasDataCollector.getApplicationContext().getPackageManager();
            PackageInfo pi = pm.getPackageInfo(EDULogStasDataCollector.getApplicationContext().getPackageName(), 0);
            packageName = pi.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            EDULogBig.printStackTrace(e);
        }
        return packageName;
    }

    protected String getAppName() {
        String appName = "";
        try {
            PackageManager pm = EDULogStasDataCollector.getApplicationContext().getPackageManager();
            PackageInfo pi = pm.getPackageInfo(EDULogStasDataCollector.getApplicationContext().getPackageName(), 0);
            // A label resource, a literal label, or the package name when there is none.
            appName = String.valueOf(pi.applicationInfo.loadLabel(pm));
        } catch (Throwable e) {
            // Throwable is caught here, so a failure such as a null applicationInfo leaves the
            // name empty instead of stopping packing.
            EDULogBig.printStackTrace(e);
        }
        return appName;
    }

    protected String getGlobalExtData() {
        // The global extension map is turned into JSON; a null or empty result, or a failed
        // conversion, becomes {}, so the field is never empty.
        Map<String, String> map = EDUBigDataConfigManager.getInstance().getGlobalExtMap();
        String extJson = null;
        try {
            extJson = EDULogBaseUtils.getString(EDUJsonUtil.mapToJson(map));
        } catch (Throwable e) {
            EDULog.printStackTrace(e);
        }

        if (TextUtils.isEmpty(extJson)) {
            extJson = "{}";
        }
        return extJson;
    }


   /**
    * Fixed SDK version string, reported in the common data of every log.
    */
   protected static String getSdkVersion() {
        return "2.1.2.8";
    }
}
