/*
 * Builds storable JSON records for statistics events. Each instance pack method fills a fresh log
 * bean with event-specific fields and passes it to the inherited packContentCommonData with the
 * log type from an EDULogStasLogEnum constant. It then serializes the bean with EDUJsonUtil and
 * hands that string, the type and an upload level to packForStorage. The Js variants follow the
 * same path, then let replaceWithJsTrackData overwrite app ID, user ID and global extension data
 * with values sent from script. The pack methods are synchronized on the helper instance, so
 * concurrent callers pack one record at a time, while packForRequestRemoteConfig is static and
 * only builds a version object.
 */
package com.iflytek.edu.statistics.pack.content;

import android.text.TextUtils;

import com.iflytek.edu.apm.base.utils.EDUJsonUtil;
import com.iflytek.edu.statistics.EDULogStasLogEnum;
import com.iflytek.edu.statistics.content.ActiveLogBean;
import com.iflytek.edu.statistics.content.BootLogBean;
import com.iflytek.edu.statistics.content.CloseLogBean;
import com.iflytek.edu.statistics.content.CustomLogBean;
import com.iflytek.edu.statistics.content.LogBaseBean;
import com.iflytek.edu.statistics.content.ViewTraceLogBean;
import com.iflytek.edu.statistics.utils.EDUDataCheckUtil;
import com.iflytek.edu.statistics.utils.EDULogBig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 统计报文信息
 * 
 */
public class LogContentPackHelper extends ContentCommonPackHelper {

    private static final String TAG = "LogContentPackHelper"; //$NON-NLS-1$

    /**
     * 启动上报
     * 
     * */
    public static final String APP_VERSION = "APP_VERSION"; //$NON-NLS-1$
    /**
     * Together with APP_VERSION, these are the keys of the object built by
     * packForRequestRemoteConfig.
     */
    public static final String SDK_VERSION = "SDK_VERSION"; //$NON-NLS-1$

    /**
     * 激活日志上报
     * 
     * @param moduleChildId
     * @param productId
     */
    public synchronized JSONObject packActiveLog(String moduleChildId, String productId) {
        // The module child ID becomes the bean's mod name, and both the log type and the upload
        // level come from the ACTIVE constant.
        ActiveLogBean bean = new ActiveLogBean();
        bean.setModName(moduleChildId);
        bean.setProductId(productId);
        // Common fields must be set before toJsonString, because only what the bean holds at
        // serialization reaches the stored record.
        packContentCommonData(EDULogStasLogEnum.ACTIVE.logTypeForUpload, bean);
        // packForStorage receives the serialized text, not the bean, so later changes to the bean
        // cannot alter the returned record.
        return packForStorage(EDUJsonUtil.toJsonString(bean), EDULogStasLogEnum.ACTIVE.logTypeForUpload, EDULogStasLogEnum.ACTIVE.logUploadLevel);
    }

    /**
     * 页面跟踪日志上报(进入界面)
     * 
     * @param viewName
     * @param uniqueViewId
     */
    public synchronized JSONObject packViewManualEnter(String viewName, String uniqueViewId) {
        // All four view methods build the same bean. Only the enum constant differs, and it alone
        // decides the log type and upload level.
        ViewTraceLogBean bean = new ViewTraceLogBean();
        bean.setViewUniId(uniqueViewId);
        bean.setViewPath(viewName);
        packContentCommonData(EDULogStasLogEnum.VIEW_ENTER.logTypeForUpload, bean);
        return packForStorage(EDUJsonUtil.toJsonString(bean), EDULogStasLogEnum.VIEW_ENTER.logTypeForUpload, EDULogStasLogEnum.VIEW_ENTER.logUploadLevel);
    }

    /**
     * 页面跟踪日志上报(退出界面)
     * 
     * @param viewName
     * @param uniqueViewId
     */
    public synchronized JSONObject packViewManualExit(String viewName, String uniqueViewId) {
        ViewTraceLogBean bean = new ViewTraceLogBean();
        bean.setViewUniId(uniqueViewId);
        bean.setViewPath(viewName);
        packContentCommonData(EDULogStasLogEnum.VIEW_EXIT.logTypeForUpload, bean);
        return packForStorage(EDUJsonUtil.toJsonString(bean), EDULogStasLogEnum.VIEW_EXIT.logTypeForUpload, EDULogStasLogEnum.VIEW_EXIT.logUploadLevel);
    }

    /**
     * 页面跟踪日志上报(进入界面Activity维度)
     * 
     * @param viewName
     * @param uniqueViewId
     */
    public synchronized JSONObject packViewAutoEnter(String viewName, String uniqueViewId) {
        ViewTraceLogBean bean = new ViewTraceLogBean();
        bean.setViewUniId(uniqueViewId);
        bean.setViewPath(viewName);
        packContentCommonData(EDULogStasLogEnum.ACTIVITY_ENTER.logTypeForUpload, bean);
        return packForStorage(EDUJsonUtil.toJsonString(bean), EDULogStasLogEnum.ACTIVITY_ENTER.logTypeForUpload, EDULogStasLogEnum.ACTIVITY_ENTER.logUploadLevel);
    }

    /**
     * 页面跟踪日志上报(退出界面Activity维度)
     * 
     * @param viewName
     * @param uniqueViewId
     */
    public synchronized JSONObject packViewAutoExit(String viewName, String uniqueViewId) {
        ViewTraceLogBean bean = new ViewTraceLogBean();
        bean.setViewUniId(uniqueViewId);
        bean.setViewPath(viewName);
        packContentCommonData(EDULogStasLogEnum.ACTIVITY_EXIT.logTypeForUpload, bean);
        return packForStorage(EDUJsonUtil.toJsonString(bean), EDULogStasLogEnum.ACTIVITY_EXIT.logTypeForUpload, EDULogStasLogEnum.ACTIVITY_EXIT.logUploadLevel);
    }

    /**
     * 自定义日志上报
     * 
     * @param customLogJsonStr
     */
    public synchronized JSONObject packCustomLog(String customLogJsonStr) {
        CustomLogBean bean = new CustomLogBean();
        // Starts at the CUSTOM default and stays there if parsing fails before the level line is
        // reached.
        int level = EDULogStasLogEnum.CUSTOM.logUploadLevel;
        try {
            // A malformed string, or a missing eventId, childModuleId or productId (getString
            // throws), jumps to the catch. Fields set before the failure stay on the bean, and the
            // record is still packed.
            JSONObject customerLogJsonObject = new JSONObject(customLogJsonStr);
            bean.setEvtId(customerLogJsonObject.getString("eventId")); //$NON-NLS-1$
            bean.setModId(customerLogJsonObject.getString("childModuleId")); //$NON-NLS-1$
            bean.setProductId(customerLogJsonObject.getString("productId")); //$NON-NLS-1$
            // get also throws when extDic is absent, which leaves ext data unset and the level at
            // its default. A value that is present but is not an object is treated as an empty
            // extension.
            Object obj = customerLogJsonObject.get("extDic"); //$NON-NLS-1$
            JSONObject extDicJsonObj = null;
            if (obj instanceof JSONObject) {
                extDicJsonObj = (JSONObject) obj;
            }
            if (extDicJsonObj == null) {
                extDicJsonObj = new JSONObject();
            }
            // The default ext data is the text of an empty object, used when the extension fails
            // isValidExtendInfo.
            String extData = new JSONObject().toString();
            // A non-empty string under the old-SDK key is stored as is; otherwise the whole object
            // is serialized. Example: {"EDU_LOG_APM_OLD_SDK_EXT_KEY":"a=1","k":2} gives a=1, while
            // {"k":2} gives {"k":2}.
            if (EDUDataCheckUtil.isValidExtendInfo(extDicJsonObj)) {
                extData = extDicJsonObj.optString("EDU_LOG_APM_OLD_SDK_EXT_KEY"); //$NON-NLS-1$
                if (TextUtils.isEmpty(extData)) {
                    extData = extDicJsonObj.toString();
                }
            }
            bean.setExtData(extData);
            // Without "level" the CUSTOM default is kept.
            level = customerLogJsonObject.optInt("level", level); //$NON-NLS-1$
        } catch (Throwable e) {
            EDULogBig.printStackTrace(e);
        }
        // Runs outside the try, so a record is produced even when the input could not be parsed.
        packContentCommonData(EDULogStasLogEnum.CUSTOM.logTypeForUpload, bean);
        return packForStorage(EDUJsonUtil.toJsonString(bean), EDULogStasLogEnum.CUSTOM.logTypeForUpload, level);
    }

    /**
     * 应用启动日志上报
     * 
     * @param startTime
     */
    public synchronized JSONObject packBootLog(long startTime) {
        BootLogBean bean = new BootLogBean();
        // startTime is stored as the bean's strTime; the type and level come from APP_BOOT.
        bean.setStrTime(startTime);
        packContentCommonData(EDULogStasLogEnum.APP_BOOT.logTypeForUpload, bean);
        return packForStorage(EDUJsonUtil.toJsonString(bean), EDULogStasLogEnum.APP_BOOT.logTypeForUpload, EDULogStasLogEnum.APP_BOOT.logUploadLevel);
    }

    /**
     * 应用关闭日志上报
     * 
     * @param endTime
     */
    public synchronized JSONObject packCloseLog(long endTime) {
        // endTime is stored unchanged; the type and level come from APP_CLOSE.
        CloseLogBean bean = new CloseLogBean();
        bean.setEndTime(endTime);
        packContentCommonData(EDULogStasLogEnum.APP_CLOSE.logTypeForUpload, bean);
        return packForStorage(EDUJsonUtil.toJsonString(bean), EDULogStasLogEnum.APP_CLOSE.logTypeForUpload, EDULogStasLogEnum.APP_CLOSE.logUploadLevel);
    }

    /**
     * 获取日志启动上报的Json
     */
    public static JSONObject packForRequestRemoteConfig() {
        // Any failure while putting the values is logged, and the object is returned with whatever
        // was put before the failure.
        JSONObject result = new JSONObject();
        try {
            result.put(APP_VERSION, getAppVersion());
            result.put(SDK_VERSION, getSdkVersion());
        } catch (Exception e) {
            EDULogBig.printStackTrace(e);
        }
        return result;
    }

    // Js 页面跟踪(进入界面)
    public synchronized JSONObject packJsViewManualEnter(String viewName, String uniqueViewId, JSONObject eventJsonObjFromJs) {
        ViewTraceLogBean bean = new ViewTraceLogBean();
        bean.setViewUniId(uniqueViewId);
        bean.setViewPath(viewName);
        packContentCommonData(EDULogStasLogEnum.VIEW_ENTER.logTypeForUpload, bean);
        // Called after packContentCommonData, so the script values are applied last and win over
        // any appId, uId or gExtData the common step wrote.
        replaceWithJsTrackData(bean, eventJsonObjFromJs);
        return packForStorage(EDUJsonUtil.toJsonString(bean), EDULogStasLogEnum.VIEW_ENTER.logTypeForUpload, EDULogStasLogEnum.VIEW_ENTER.logUploadLevel);
    }

    // Js 页面跟踪(退出界面)
    public synchronized JSONObject packJsViewManualExit(String viewName, String uniqueViewId, JSONObject eventJsonObjFromJs) {
        // Mirrors packViewManualExit, with the script override added after the common data.
        ViewTraceLogBean bean = new ViewTraceLogBean();
        bean.setViewUniId(uniqueViewId);
        bean.setViewPath(viewName);
        packContentCommonData(EDULogStasLogEnum.VIEW_EXIT.logTypeForUpload, bean);
        replaceWithJsTrackData(bean, eventJsonObjFromJs);
        return packForStorage(EDUJsonUtil.toJsonString(bean), EDULogStasLogEnum.VIEW_EXIT.logTypeForUpload, EDULogStasLogEnum.VIEW_EXIT.logUploadLevel);
    }

    // Js页面跟踪(进入界面Activity维度)
    public synchronized JSONObject packJsViewAutoEnter(String viewName, String uniqueViewId, JSONObject eventJsonObjFromJs) {
        ViewTraceLogBean bean = new ViewTraceLogBean();
        bean.setViewUniId(uniqueViewId);
        bean.setViewPath(viewName);
        packContentCommonData(EDULogStasLogEnum.ACTIVITY_ENTER.logTypeForUpload, bean);
        replaceWithJsTrackData(bean, eventJsonObjFromJs);
        return packForStorage(EDUJsonUtil.toJsonString(bean), EDULogStasLogEnum.ACTIVITY_ENTER.logTypeForUpload, EDULogStasLogEnum.ACTIVITY_ENTER.logUploadLevel);
    }

    // Js 页面跟踪(退出界面Activity维度)
    public synchronized JSONObject packJsViewAutoExit(String viewName, String uniqueViewId, JSONObject eventJsonObjFromJs) {
        ViewTraceLogBean bean = new ViewTraceLogBean();
        bean.setViewUniId(uniqueViewId);
        bean.setViewPath(viewName);
        packContentCommonData(EDULogStasLogEnum.ACTIVITY_EXIT.logTypeForUpload, bean);
        replaceWithJsTrackData(bean, eventJsonObjFromJs);
        return packForStorage(EDUJsonUtil.toJsonString(bean), EDULogStasLogEnum.ACTIVITY_EXIT.logTypeForUpload, EDULogStasLogEnum.ACTIVITY_EXIT.logUploadLevel);
    }

    // Js自定义日志上报
    public synchronized JSONObject packJsCustomLog(JSONObject eventJsonObjectFromJs) {
        CustomLogBean bean = new CustomLogBean();
        // The custom event arrives as a JSON string under "event". When that key is missing,
        // optString gives an empty string, which the JSONObject constructor rejects, so control
        // lands in the catch.
        String eventJsonString = eventJsonObjectFromJs.optString("event"); //$NON-NLS-1$
        try {
            JSONObject customerLogJsonObject = new JSONObject(eventJsonString);
            // Unlike packCustomLog, a missing ID becomes an empty string, the module key is
            // moduleId, there is no old-SDK key lookup and there is no level override, so the
            // CUSTOM default level always applies.
            bean.setEvtId(customerLogJsonObject.optString("eventId")); //$NON-NLS-1$
            bean.setModId(customerLogJsonObject.optString("moduleId")); //$NON-NLS-1$
            bean.setProductId(customerLogJsonObject.optString("productId")); //$NON-NLS-1$
            // get throws when ext is absent, so ext data stays unset. A non-object value counts as
            // an empty extension.
            Object obj = customerLogJsonObject.get("ext");
            JSONObject extJsonObj = null;
            if (obj instanceof JSONObject) {
                extJsonObj = (JSONObject) obj;
            }
            if (extJsonObj == null) {
                extJsonObj = new JSONObject();
            }
            String extData = new JSONObject().toString();
            if (EDUDataCheckUtil.isValidExtendInfo(extJsonObj)) {
                extData = extJsonObj.toString();
            }
            bean.setExtData(extData);
        } catch (JSONException e) {
            EDULogBig.printStackTrace(e);
        }
        packContentCommonData(EDULogStasLogEnum.CUSTOM.logTypeForUpload, bean);
        // appId, userId and gExt are read from the outer object, not from the nested event string.
        replaceWithJsTrackData(bean, eventJsonObjectFromJs);
        return packForStorage(EDUJsonUtil.toJsonString(bean), EDULogStasLogEnum.CUSTOM.logTypeForUpload, EDULogStasLogEnum.CUSTOM.logUploadLevel);
    }

    /**
     * Overwrites the app ID and user ID only with values that are non-empty after trimming, so
     * null, "" or "  " keep the bean's current values. Global extension data is replaced only when
     * gExt is a JSON object that passes isValidGlobleExtendInfo; any other value, such as a
     * string, is ignored.
     */
    public <T extends LogBaseBean> void replaceWithJsTrackData(T bean, JSONObject eventJsonObjFromJs) {
        String curAppId = eventJsonObjFromJs.optString("appId"); //$NON-NLS-1$
        String curUserId = eventJsonObjFromJs.optString("userId"); //$NON-NLS-1$
        Object gExt = eventJsonObjFromJs.opt("gExt"); //$NON-NLS-1$
        if (!TextUtils.isEmpty(curAppId) && !TextUtils.isEmpty(curAppId.trim())) {
            bean.setAppId(curAppId);
        }
        if (!TextUtils.isEmpty(curUserId) && !TextUtils.isEmpty(curUserId.trim())) {
            bean.setuId(curUserId);
        }
        if (gExt != null) {
            JSONObject gExtJsonObject = null;
            if (gExt instanceof JSONObject) {
                gExtJsonObject = (JSONObject) gExt;
            }
            if (gExtJsonObject != null && EDUDataCheckUtil.isValidGlobleExtendInfo(gExtJsonObject)) {
                bean.setgExtData(gExtJsonObject.toString());
            }
        }
    }
}
