/*
 * Finds a storage/upload manager class by name at runtime, creates it reflectively, and forwards
 * configuration and log items to it through IEDUStorageUploadManager. The usual path is this:
 * createUploadInstance picks the in-process manager or the agent manager, initUpload then calls
 * its init(Context) by reflection, and dispatchStrategy hands over a flat config map built by the
 * convert and uploadAdd methods. The helper keeps no state apart from its log tag, and the
 * forwarding methods do nothing when given a null manager. isStorageComponentExist reports whether
 * either variant is reachable, checking the service side through a content provider query.
 */
package com.iflytek.edu.statistics.log.config.component;

import android.app.ActivityManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.iflytek.edu.apm.base.IEDUConfigurableComponent;
import com.iflytek.edu.apm.base.IEDUOut;
import com.iflytek.edu.apm.base.IEDURemoteServiceProxy;
import com.iflytek.edu.apm.base.IEDUStorage;
import com.iflytek.edu.apm.base.IEDUStorageAgent;
import com.iflytek.edu.apm.base.IEDUStorageUploadManager;
import com.iflytek.edu.apm.base.utils.EDULog;
import com.iflytek.edu.apm.base.utils.EDULogBaseUtils;
import com.iflytek.edu.apm.base.utils.EDUReflectionUtil;
import com.iflytek.edu.statistics.log.EDULogStatistics;
import com.iflytek.edu.statistics.log.common.EDULogConfig;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class EDUUploadHelper {

    private static final String TAG = "EDUUploadHelper";

    /**
     * Returns null when neither manager class loads, when the app context is null, when the
     * created object is not an IEDUStorageUploadManager, or when loading or construction throws.
     * True selects the agent manager class, false the in-process one, so true with only the
     * in-process class present still ends in null through the catch.
     */
    public IEDUStorageUploadManager createUploadInstance(boolean useStoUpAidlManager) {
        if (isPluginInvalid() || EDULogBaseUtils.getAppContext() == null) {
            EDULog.e(TAG, "createUploadInstance error");
            return null;
        }

        try {
            String clzName;
            if(useStoUpAidlManager) {
                clzName = "com.iflytek.edu.log.agent.EDULogStorageUploadAgentManager";
            } else {
                clzName = "com.iflytek.edu.log.EDULogStorageUploadManager";
            }
            Class<?> aClass = Class.forName(clzName);
            // newInstance needs an accessible no-argument constructor; any exception it raises is
            // logged by the catch below.
            Object instance = aClass.newInstance();
            if (!(instance instanceof IEDUStorageUploadManager)) {
                return null;
            }
            EDULog.d(TAG, "create StoUpInstance:" + instance.getClass().getSimpleName());
            return (IEDUStorageUploadManager) instance;
        } catch (Exception e) {
            EDULog.printStackTrace(e);
        }
        return null;
    }

    /**
     * True only when both manager classes are missing, so one loadable variant is enough to pass.
     */
    private boolean isPluginInvalid() {
        if (!hasPlugin("com.iflytek.edu.log.EDULogStorageUploadManager")
                && !hasPlugin("com.iflytek.edu.log.agent.EDULogStorageUploadAgentManager")) {
            return true;
        }
        return false;
    }

    /**
     * Class.forName also runs the class's static initializer, and any Exception while loading,
     * such as ClassNotFoundException, counts as absent.
     */
    public static boolean hasPlugin(String clzName) {
        try {
            Class.forName(clzName);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Matches this process's pid against the running-app list; returns null when the service, the
     * list or a matching entry is unavailable.
     */
    public static String getCurrentProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null ) {
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo info : processes) {
                    if (info.pid == pid) {
                        return info.processName;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Looks up the public init(Context), including inherited ones, and invokes it with the app
     * context. Returns false on a null manager or when the method is missing or throws, and any
     * Throwable is logged rather than rethrown.
     */
    public boolean initUpload(IEDUStorageUploadManager storageUploadManager) {
        if (storageUploadManager == null) {
            return false;
        }
        try {
            Method method = storageUploadManager.getClass().getMethod("init", Context.class);
            method.setAccessible(true);
            method.invoke(storageUploadManager, EDULogBaseUtils.getAppContext());
            return true;
        } catch (Throwable e) {
            EDULog.printStackTrace(e);
            return false;
        }
    }

    /**
     * A manager implementing IEDUConfigurableComponent receives an unmodifiable view of the map,
     * so it cannot alter the caller's entries. A null manager or an empty map only logs, and only
     * when addInitFlag is false, while a manager without that interface is skipped without a log.
     */
    public void dispatchStrategy(boolean addInitFlag, IEDUStorageUploadManager storageUploadManager, Map<String, Object> map) {
        if(storageUploadManager == null || (map == null || map.isEmpty())) {
            if(!addInitFlag) {
                EDULog.d(TAG, "no need to update upload strategy");
            }
        } else if(!(storageUploadManager instanceof IEDUConfigurableComponent)) {
            return;
        } else {
            EDULog.d(TAG, "dispatchStrategy stoUp config:" + map);
            ((IEDUConfigurableComponent)storageUploadManager).setConfig(Collections.unmodifiableMap(map));
        }
    }

    /**
     * Copies each key starting with upload. into a new flat map and skips null or empty keys, then
     * always adds addr.apmHost and addr.bigDataHost with the given hosts, even when they are null.
     * A null or empty input returns an empty map without the host entries. For example,
     * {upload.a=1, log.b=2} with hosts A and B yields {upload.a=1, addr.apmHost=A,
     * addr.bigDataHost=B}.
     */
    public Map<String, Object> convertInitUploadNoNestedMap(Map<String, Object> uploadNestedMap, String apmHttp, String bigHttp) {
        Map<String, Object> noNestedMap = new HashMap<>();
        if(uploadNestedMap != null && !uploadNestedMap.isEmpty()) {
            Iterator<String> iterator = uploadNestedMap.keySet().iterator();

            while(true) {
                String key;
                do {
                    if(!iterator.hasNext()) {
                        noNestedMap.put("addr.apmHost", apmHttp);
                        noNestedMap.put("addr.bigDataHost", bigHttp);
                        return noNestedMap;
                    }

                    key = iterator.next();
                } while(TextUtils.isEmpty(key));

                // The length check keeps substring from throwing on keys shorter than the prefix,
                // so this is a plain starts-with test.
                if(key.length() >= "upload.".length()
                        && TextUtils.equals("upload.", key.substring(0, "upload.".length()))) {
                    noNestedMap.put(key, uploadNestedMap.get(key));
                }
            }
        } else {
            return noNestedMap;
        }
    }

    /**
     * Uses the same prefix filter as convertInitUploadNoNestedMap, but never adds addr.apmHost and
     * adds addr.bigDataHost only when the input already has that key. For example, {upload.a=1,
     * addr.bigDataHost=x} with host B yields {upload.a=1, addr.bigDataHost=B}, while {upload.a=1}
     * yields just {upload.a=1}.
     */
    public Map<String, Object> convertUploadNoNestedMap(Map<String, Object> uploadNestedMap, String apmHttp, String bigHttp) {
        Map<String, Object> noNestedMap = new HashMap<>();
        if(uploadNestedMap != null && !uploadNestedMap.isEmpty()) {
            Iterator<String> iterator = uploadNestedMap.keySet().iterator();

            while(true) {
                String key;
                do {
                    if(!iterator.hasNext()) {
                        if(uploadNestedMap.containsKey("addr.bigDataHost")) {
                            noNestedMap.put("addr.bigDataHost", bigHttp);
                        }

                        return noNestedMap;
                    }

                    key = iterator.next();
                } while(TextUtils.isEmpty(key));

                if(key.length() >= "upload.".length()
                        && TextUtils.equals("upload.", key.substring(0, "upload.".length()))) {
                    noNestedMap.put(key, uploadNestedMap.get(key));
                }
            }
        } else {
            return noNestedMap;
        }
    }

    /**
     * Upload is off only when upload.allSwitch is a non-empty String other than 1. A missing key,
     * an empty string or a non-String value such as an Integer 0 leaves it on, while the String 0
     * turns it off.
     */
    public boolean enableUpload(Map<String, Object> allMap) {
        boolean enable = true;
        Object obj = allMap.get("upload.allSwitch");
        if(obj instanceof String && !TextUtils.isEmpty((String)obj) && !TextUtils.equals((String)obj, "1")) {
            enable = false;
        }

        return enable;
    }

    /**
     * Returns a copy with INIT_FLAG set to 1, so the caller's map is left unchanged; null or empty
     * input comes back as is, without the flag.
     */
    public Map<String, Object> uploadAddInitFlag(Map<String, Object> allMap) {
        if(allMap == null || allMap.isEmpty()) {
            return allMap;
        }
        Map<String, Object> newMap = new HashMap<>(allMap);
        newMap.put("INIT_FLAG", "1");
        return newMap;
    }

    /**
     * Returns a copy with the channel, the app flag, and the app id, secret and public key of both
     * the APM and the statistics side added from logConfig. A null or empty map, or a null config,
     * returns the input unchanged.
     */
    public Map<String, Object> uploadAddCommonData(Map<String, Object> allMap, EDULogConfig logConfig) {
        if(allMap == null || allMap.isEmpty() || logConfig == null) {
            return allMap;
        }
        Map<String, Object> newMap = new HashMap<>(allMap);
        newMap.put("COM_DOWN_CHANNEL", logConfig.getChannel());
        newMap.put("COM_IS_APP", logConfig.isApp());
        newMap.put("APM_APP_ID", logConfig.getApmAppId());
        newMap.put("APM_APP_SECRET", logConfig.getApmAppSecret());
        newMap.put("APM_PUBLIC_KEY", logConfig.getApmPublicKey());
        newMap.put("BIGDATA_APP_ID", logConfig.getStatisticsAppId());
        newMap.put("BIGDATA_APP_SECRET", logConfig.getStatisticsAppSecret());
        newMap.put("BIGDATA_PUBLIC_KEY", logConfig.getStatisticsPublicKey());
        return newMap;
    }

    public void unInit(IEDUStorageUploadManager storageUploadManager) {
        if (storageUploadManager == null) {
            return;
        }
        storageUploadManager.unInit();
    }

    /**
     * Add high priority items without thread
     */
    public void addHighLevelItemWithoutThread(IEDUStorageUploadManager storageUploadManager, String logPath, JSONObject logObject) {
        if (storageUploadManager == null) {
            return;
        }
        storageUploadManager.addHighLevelItemWithoutThread(logPath, logObject);
    }

    public void addLogItem(IEDUStorageUploadManager storageUploadManager, String logPath, JSONObject logObject) {
        if (storageUploadManager == null) {
            return;
        }
        storageUploadManager.addLogItem(logPath, logObject);
    }

    /**
     * On a null manager the call is skipped, so rtnValue receives nothing from here.
     */
    public void addLogItemsForResult(IEDUStorageUploadManager storageUploadManager, JSONArray data, IEDUOut<String> rtnValue) {
        if (storageUploadManager == null) {
            return;
        }
        storageUploadManager.addLogItemsForResult(data, rtnValue);
    }

    public void uploadHistoryLogs(IEDUStorageUploadManager storageUploadManager) {
        if (storageUploadManager == null) {
            return;
        }
        storageUploadManager.uploadHistoryLogs();
    }

    /**
     * set a boolean log property
     */
    public void setLogBoolProp(IEDUStorageUploadManager storageUploadManager, EDULogConfig.LogPropKey boolPropKey, boolean value) {
        if (storageUploadManager == null) {
            return;
        }
        // The key sent is the enum constant's name, not its ordinal, and boolPropKey must be
        // non-null because only the manager is checked.
        storageUploadManager.setLogBoolProp(boolPropKey.name(), value);
    }

    /**
     * checkFlag is a bit mask checked in the order FLAG_CHECK_LOCAL_UPLOAD (4),
     * FLAG_CHECK_SERVICE_UPLOAD (2), FLAG_DEFAULT (1). 4 means the in-process class only, 2 the
     * provider only, and 1 either of them. For example, 6 acts like 4, and 0 gives false.
     */
    public boolean isStorageComponentExist(Context context, int checkFlag) {
        // The class check runs for every flag, but the provider query runs only in the branch that
        // needs it; in the default branch, || skips the query when the class is present.
        boolean isLocalStorageExist = EDUReflectionUtil.isClassExist("com.iflytek.edu.log.EDULogStorageUploadManager");
        if (enableFlag(EDULogStatistics.FLAG_CHECK_LOCAL_UPLOAD, checkFlag)) {
            return isLocalStorageExist;
        } else if (enableFlag(EDULogStatistics.FLAG_CHECK_SERVICE_UPLOAD, checkFlag)) {
            return isServiceExist(context);
        } else if (enableFlag(EDULogStatistics.FLAG_DEFAULT, checkFlag)) {
            return isLocalStorageExist || isServiceExist(context);
        }else{
            return false;
        }
    }

    /**
     * Queries the provider's storage path with two fixed selection arguments and reads one value
     * per row. Row one must be the text true, row two gives the module version code (default -1)
     * and row three the version name (default null). A null cursor, a missing or different first
     * row, or any Throwable counts as absent, and try-with-resources closes the cursor.
     */
    private boolean isServiceExist(Context context) {
        Uri uri = new Uri.Builder()
                .scheme("content")
                .authority("com.iflytek.edu.apm.hd.service.LogService")
                .path("storage")
                .build();
        try (final Cursor cursor = context.getContentResolver().query(uri,
                null, null,
                new String[]{String.valueOf(1), "1.0"},
                null)) {
            if (cursor == null) {
                return false;
            }
            if (!cursor.moveToFirst() || !TextUtils.equals(cursor.getString(0), Boolean.TRUE.toString())) {
                return false;
            }
            int moduleVersionCode = -1;
            if (cursor.moveToNext()) {
                moduleVersionCode = cursor.getInt(0);
            }
            String moduleVersionName = null;
            if (cursor.moveToNext()) {
                moduleVersionName = cursor.getString(0);
            }
            return isCompatibleVersion(moduleVersionCode, moduleVersionName);

        } catch (Throwable e) {
            EDULog.printStackTrace(e);
            return false;
        }
    }

    private boolean isCompatibleVersion(int moduleVersionCode, String moduleVersionName) {
        return true;
    }

    /**
     * Only managers that also implement IEDUStorage take the info; other managers and null are
     * logged and ignored.
     */
    public void setGlobalExtendLogInfo(IEDUStorageUploadManager storageUploadManager, Bundle globalInfo) {
        if (storageUploadManager instanceof IEDUStorage) {
            ((IEDUStorage) storageUploadManager).setGlobalExtendLogInfo(globalInfo);
        } else {
            EDULog.w(TAG, "setGlobalExtendLogInfo | do nothing for wrong storage instance");
        }
    }

    /**
     * Only managers implementing IEDUStorageAgent expose a remote service proxy; any other
     * manager, or null, yields null after a warning.
     */
    public IEDURemoteServiceProxy getRemoteService(IEDUStorageUploadManager storageUploadManager) {
        if (storageUploadManager instanceof IEDUStorageAgent) {
            return ((IEDUStorageAgent)storageUploadManager).getRemoteService();
        }
        EDULog.w(TAG, "getRemoteService | do nothing for wrong storage instance");
        return null;
    }

    /**
     * True when any bit of flag is also set in mask; for flag 4 and mask 6, 4 & 6 = 4, so the
     * result is true.
     */
    private boolean enableFlag(int flag, int mask) {
        return (flag & mask) != 0;
    }
}
