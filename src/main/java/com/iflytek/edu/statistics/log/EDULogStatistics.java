/*
 * Static entry point to the statistics SDK. It checks arguments, process and init state, then
 * passes the work to the EDULogConfigManager singleton: setup, user id, common extension
 * parameters, exception reports and runtime logs. extendLogInfo, unInit, exception posting,
 * getRemoteService and file upload each log an error and stop when isInit() is false, so init must
 * run first, and only in the main process. initLogPrinter builds a separate file/text log printer.
 * uploadFileAndSendLog uploads a file, then posts a runtime log that points at the stored URL.
 */
package com.iflytek.edu.statistics.log;

import android.content.Context;
import android.text.TextUtils;

import com.iflytek.edu.apm.base.IEDUOut;
import com.iflytek.edu.apm.base.IEDURemoteServiceProxy;
import com.iflytek.edu.apm.base.core.APMCore;
import com.iflytek.edu.apm.base.fileupload.FileUploadManager;
import com.iflytek.edu.apm.base.fileupload.base.FileUploadResult;
import com.iflytek.edu.apm.base.http.utils.EDULogNetUtils;
import com.iflytek.edu.apm.base.logprinter.EDULogPrinter;
import com.iflytek.edu.apm.base.utils.EDULog;
import com.iflytek.edu.apm.base.utils.EDULogFileUtils;
import com.iflytek.edu.apm.base.utils.EDUProcessUtil;
import com.iflytek.edu.apm.center.collect.logprinter.IEDULogPrinter;
import com.iflytek.edu.apm.center.collect.logprinter.PrinterConfig;
import com.iflytek.edu.log.bizbase.config.EDULogCommonData;
import com.iflytek.edu.statistics.log.common.EDULogConfig;
import com.iflytek.edu.statistics.log.config.EDULogConfigManager;
import com.iflytek.edu.statistics.log.logprinter.DefLogFileReporter;
import com.iflytek.edu.statistics.log.logprinter.DefLogPrintSupporter;
import com.iflytek.edu.statistics.log.logprinter.DefLogTextReporter;

import java.io.File;
import java.util.Map;

/**
 * @description edu统计元信息采集类
 */
public class EDULogStatistics {

    private static final String TAG = "EDULogStatistics";

    private static final String APM_VERSION_CODE = "APM_VERSION_CODE";

    /**
     * 默认检测
     */
    public static final int FLAG_DEFAULT = 1;
    /**
     * 检测服务上报
     */
    public static final int FLAG_CHECK_SERVICE_UPLOAD = 2;
    /**
     * 检测本地上报
     */
    public static final int FLAG_CHECK_LOCAL_UPLOAD = 4;

    /**
     * Runs in any process, with no init check. It always passes the application context, not the
     * caller's own context.
     */
    public static void preInit(Context context) {
        if (context == null) {
            EDULog.e(TAG, "context can not null");
            return;
        }
        EDULogConfigManager.getInstance().preInit(context.getApplicationContext());
    }

    /**
     * 初始化，只能在主进程调用
     */
    public static void init(Context context, EDULogConfig logConfig) {
        // In any process other than the main one, init logs an error and returns, so the SDK stays
        // uninitialised there and every call gated on isInit() keeps stopping early.
        if (!EDUProcessUtil.isMainProcess(context.getApplicationContext())) {
            EDULog.e(TAG, "init must in main process");
            return;
        }
        EDULogConfigManager.getInstance().init(context.getApplicationContext(), logConfig);
    }

    /**
     * @param logcatEnable Logcat是否打印
     */
    public static void setLogcatEnable(boolean logcatEnable) {
        EDULogConfigManager.getInstance().setLogcatEnable(logcatEnable);
    }

    public static void setUserId(String userId) {
        // Example: a 150-character id is cut to its first 100 characters and then trimmed, so the
        // stored id can be shorter than 100. The log shows the already cut id. Null or empty ids
        // pass through unchanged.
        if (!TextUtils.isEmpty(userId) && userId.length() > 100) {
            userId = userId.substring(0, 100);
            EDULog.e(TAG, "userId length is over limit " + userId);
        }
        userId = !TextUtils.isEmpty(userId) ? userId.trim() : userId;
        EDULogConfigManager.getInstance().setUserId(userId);
    }

    private static final int MAX_LEN = 64;

    /**
     * 设置schoolId
     */
    public static void setSchoolId(String schoolId) {
        // Same 100-character cut and trim as setUserId, but the value goes to EDULogCommonData,
        // with no init check.
        if (!TextUtils.isEmpty(schoolId) && schoolId.length() > 100) {
            schoolId = schoolId.substring(0, 100);
            EDULog.e(TAG, "schoolId length is over limit " + schoolId);
        }
        schoolId = !TextUtils.isEmpty(schoolId) ? schoolId.trim() : schoolId;
        EDULogCommonData.getInstance().setSchoolId(schoolId);
    }

    /**
     * 追加公参
     */
    public static void extendLogInfo(Map<String, String> extData) {
        if (!EDULogConfigManager.getInstance().isInit()) {
            EDULog.e(TAG, "sdk not initialized");
            return;
        }
        EDULogConfigManager.getInstance().setExtendLogInfo(extData);
    }

    /**
     * 日志开关配置
     */
    public static void setLogBoolProp(EDULogConfig.LogPropKey propKey, boolean value) {
        EDULogConfigManager.getInstance().setLogBoolProp(propKey, value);
    }

    public static void unInit() {
        if (!EDULogConfigManager.getInstance().isInit()) {
            EDULog.e(TAG, "sdk not initialized");
            return;
        }
        EDULogConfigManager.getInstance().unInit();
    }

    /**
     * 可用于统计自定义异常,比如非法参数等
     *
     * @param e   异常
     * @param tag 异常归类标识，一般是业务异常区分
     * @param msg 文本描述，可以明显的描述当前异常
     * @param lvl 异常等级
     */
    public static void postException(Throwable e, String tag, String msg, int lvl) {
        // Forwards with no attached file url.
        postException(e, tag, msg, lvl, null);
    }

    /**
     * 可用于统计自定义异常,比如非法参数等
     *
     * @param e   异常
     * @param tag 异常归类标识，一般是业务异常区分
     * @param msg 文本描述，可以明显的描述当前异常
     * @param lvl 异常等级
     * @param url 附带的文件url
     */
    public static void postException(Throwable e, String tag, String msg, int lvl, String url) {
        if (!EDULogConfigManager.getInstance().isInit()) {
            EDULog.e(TAG, "sdk not initialized");
            return;
        }
        // Records the thread that calls postException, which may differ from the thread that threw
        // e.
        EDULogConfigManager.getInstance().packException(e, tag, msg, lvl, Thread.currentThread(), "", url);
    }

    public static void postException(Throwable throwable) {
        // Defaults: empty tag and message, level 6.
        postException(throwable, "", "", 6);
    }


    public static boolean isStorageComponentExist(Context context) {
        return isStorageComponentExist(context, FLAG_DEFAULT);
    }

    /**
     * 根据传入的某个flag来检测当前组件所依赖的存储组件是否存在
     */
    public static boolean isStorageComponentExist(Context context, int checkFlag) {
        if (context == null) {
            EDULog.e(TAG, "invalid context");
            return false;
        }
        Context appContext = context.getApplicationContext();
        // checkFlag is passed on unchanged. FLAG_DEFAULT, FLAG_CHECK_SERVICE_UPLOAD and
        // FLAG_CHECK_LOCAL_UPLOAD are 1, 2 and 4, separate bits that can be OR-ed together.
        return EDULogConfigManager.getInstance().isStorageComponentExist(appContext, checkFlag);
    }

    public static IEDURemoteServiceProxy getRemoteService() {
        if (!EDULogConfigManager.getInstance().isInit()) {
            EDULog.e(TAG, "sdk not initialized");
            return null;
        }
        // Returns null when the SDK isn't initialised, so callers must null-check the proxy.
        return EDULogConfigManager.getInstance().getRemoteService();
    }

    //---------------------记录日志--------------------
    public static IEDULogPrinter initLogPrinter(Context context, PrinterConfig builder) {
        if (context == null) {
            EDULog.e(TAG, "initRecordLog | context is null");
            return null;
        }
        if (!PrinterConfig.isValid(builder)) {
            // The ternary keeps the log line itself from dereferencing a null config.
            EDULog.d(TAG, "initLogPrinter | printerConfig is invalid, bizId is " + (builder != null ? builder.getBizId() : ""));
            return null;
        }

        // Each call builds a new, independent printer, with the three default components attached
        // before init receives the config. The call doesn't require the SDK to be initialised.
        EDULogPrinter logPrinter = new EDULogPrinter();
        logPrinter.setLogFileReporter(new DefLogFileReporter());
        logPrinter.setLogPrintSupporter(new DefLogPrintSupporter());
        logPrinter.setLogTextReporter(new DefLogTextReporter());
        logPrinter.init(context.getApplicationContext(), builder);
        return logPrinter;
    }

    /**
     * 上报某个bizId的运行日志
     */
    public static void postRuntimeLog(String content, String zipFileUrl, String bizId, Map<String, String> extMap) {
        // No init check here. The record type is fixed to "runtime" and the level to 2.
        EDULogConfigManager.getInstance().postRuntimeLog(content, zipFileUrl, extMap, "runtime", bizId, 2);
    }

    public static void uploadFileAndSendLog(String filePath, IEDUOut<String> out) {
        // Defaults: level 2, bizId "def_biz", no extra map.
        uploadFileAndSendLog(filePath, 2, "def_biz", null, out);
    }

    public static void uploadFileAndSendLog(String filePath, int logLvl, String bizId, Map<String, String> extMap, IEDUOut<String> out) {
        if (!EDULogConfigManager.getInstance().isInit()) {
            EDULog.e(TAG, "uploadFileAndSendLog | sdk not initialized");
            if (out != null) {
                out.onError(-1, "sdk not initialized");
            }
            return;
        }
        //文件不存或不是文件
        if (TextUtils.isEmpty(filePath) || !EDULogFileUtils.isFileExist(filePath) || !EDULogFileUtils.isFileType(filePath)) {
            EDULog.e(TAG, "uploadFile | file not exist " + filePath);
            if (out != null) {
                out.onError(-2, "file not exist or file is dir" + filePath);
            }
            return;
        }
        // Network state is read through APMCore's context, because this method takes no context of
        // its own.
        if (!EDULogNetUtils.isNetworkAvailableStatus(APMCore.getContext())) {
            EDULog.e(TAG, "uploadFile | network not available ");
            if (out != null) {
                out.onError(-3, "network not available");
            }
            return;
        }

        File file = new File(filePath);
        // 50 * 1024 * 1024 = 52,428,800 bytes, which fits in an int. A file of exactly that size
        // is still accepted.
        if (file.length() > 50 * 1024 * 1024) {
            EDULog.e(TAG, "uploadFile | file size is too large ");
            if (out != null) {
                out.onError(-4, "file size is too large");
            }
            return;
        }

        FileUploadManager.getInstance().uploadFile("EDULOGAPM", file, new IEDUOut<FileUploadResult>() {
            @Override
            public void onSuccess(FileUploadResult result) {
                String uploadUrl = result.getFileStoreUrl();
                if (!TextUtils.isEmpty(uploadUrl)) {
                    //整理成现在统一的log结构
                    int uploadLevel = logLvl == 1 ? 1 : 2;
                    // Example content: "filePath:/sdcard/a.log,uploadLevel:2".
                    String content = "filePath:" + filePath + ",uploadLevel:" + uploadLevel;
                    EDULogConfigManager.getInstance()
                            .postRuntimeLog(content, uploadUrl, extMap, "runtime", bizId, uploadLevel);
                    if (out != null) {
                        out.onSuccess(uploadUrl);
                    }
                } else {
                    EDULog.e(TAG, "uploadFileAndSendLog | upload url is empty");
                    if (out != null) {
                        // Uses -3, the same code as the no-network case above.
                        out.onError(-3, "upload url is empty");
                    }
                }
            }

            @Override
            public void onError(int code, String msg) {
                EDULog.e(TAG, "uploadFileAndSendLog | " + msg);
                if (out != null) {
                    // Passes the uploader's own error code and message through unchanged.
                    out.onError(code, msg);
                }
            }
        });
    }

}
