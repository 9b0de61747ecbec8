/*
 * Collects Java crashes through KCrash and reports each as a packed JSON record. init registers
 * this object as KCrash's Java callback, and setConfig starts or stops collection from the
 * component's usability flag. start scans the KCrash log directory for leftover crash files and
 * enables catching. onCrash and uploadOfflineCacheData run the same scan. For each ".java.kcrash"
 * file the scan zips the LatestLogFiles folder and uploads the zip, then uploadJavaCrashLog
 * uploads the crash file. uploadJavaCrashLog packs the record with the helper and hands it to the
 * registered collect callback. mIsInit, mIsStart and the static sContext are shared across these
 * paths, and init must run before start, since the scan uses sContext and the helper.
 */
package com.iflytek.edu.apm.crash.javacrash;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.iflytek.edu.apm.base.IEDUConfigurableComponent;
import com.iflytek.edu.apm.base.IEDUCrashCallback;
import com.iflytek.edu.apm.base.IEDUCrashCallbackHolder;
import com.iflytek.edu.apm.base.IEDUDataCollector;
import com.iflytek.edu.apm.base.IEDULogDataCollectCallback;
import com.iflytek.edu.apm.base.IEDUNeedUserIdComponent;
import com.iflytek.edu.apm.base.IEDUOfflineFileUpload;
import com.iflytek.edu.apm.base.IEDUOut;
import com.iflytek.edu.apm.base.fileupload.FileUploadManager;
import com.iflytek.edu.apm.base.fileupload.base.FileUploadResult;
import com.iflytek.edu.apm.base.thread.EDULogThreadManager;
import com.iflytek.edu.apm.base.utils.EDULog;
import com.iflytek.edu.apm.base.utils.EDULogBaseUtils;
import com.iflytek.edu.apm.base.utils.EDULogFileUtils;
import com.iflytek.edu.apm.base.utils.FileUtil;
import com.iflytek.edu.apm.crash.commen.AppLifecycleCallback;
import com.iflytek.edu.apm.crash.commen.EDULogApmLogEnum;
import com.iflytek.edu.apm.crash.commen.kcrash.ICrashCallback;
import com.iflytek.edu.apm.crash.commen.kcrash.KCrash;
import com.iflytek.edu.apm.crash.commen.kcrash.TombstoneParser;
import com.iflytek.edu.log.bizbase.util.DiskSpaceCheckUtil;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

public class EDULogJavaCrashCollector implements IEDUCrashCallbackHolder, IEDUDataCollector, IEDUConfigurableComponent, IEDUNeedUserIdComponent, IEDUOfflineFileUpload, ICrashCallback {
    private final static String TAG = "EDULogJavaCrashCollector";
    //上层接口调用相关 start
    private static Context sContext;
    /**
     * mIsStart makes start and stop no-ops when repeated and gates onCrash. mIsInit lets setConfig
     * run init only once.
     */
    private boolean mIsStart = false;
    private boolean mIsInit = false;
    // 日志回调
    private IEDUCrashCallback mIEDUCrashCallback;
    private IEDULogDataCollectCallback mIEDULogDataCollectCallback;
    //上层接口调用相关 end
    private EDULogJavaContentPackHelper mLogContentPackHelper;
    /**
     * Only files in the KCrash log directory with this ending are processed; other files there are
     * skipped.
     */
    private static final String javaLogSuffix = ".java.kcrash";

    //sdk初始化
    @Override
    public void init(Context context) {
        // With a null context, init returns and mIsInit stays false, so a later setConfig tries
        // init again.
        if (context == null) {
            EDULog.d(TAG, "context can not null");
            return;
        }
        EDULog.d(TAG, "init");
        sContext = context.getApplicationContext();
        mLogContentPackHelper = new EDULogJavaContentPackHelper();
        KCrash.InitParameters initParameters = new KCrash.InitParameters();
        initParameters.setJavaCallback(this);
        // KCrash calls back into onCrash for Java crashes through this registration.
        KCrash.javaCrashInit(context, initParameters);
        mIsInit = true;
    }

    @Override
    public void setConfig(Map<String, Object> configMap) {
        EDULog.d(TAG, "setConfig");
        // The config is updated first so that the usability check sees the new values. A usable
        // component is started and an unusable one stopped; repeated calls are harmless because
        // start and stop check mIsStart.
        EDULogJavaCrashConfig.getInstance().updateConfig(configMap);
        if (EDULogJavaCrashConfig.getInstance().isComponentUsable()) {
            if (!mIsInit){
                init(EDULogBaseUtils.getAppContext());
            }
            start();
        } else {
            stop();
        }
    }

    @Override
    public void registerCollectionCallback(IEDULogDataCollectCallback eduLogDataCollectCallback) {
        if (eduLogDataCollectCallback == null) {
            EDULog.d(TAG, "IEDULogDataCollectCallback can not null");
            return;
        }
        EDULog.d(TAG, "registDataCallback");
        mIEDULogDataCollectCallback = eduLogDataCollectCallback;
    }

    /**
     * 启动日志收集流程.
     */
    @Override
    public void start() {
        if (mIsStart) {
            EDULog.d(TAG, "already start");
            return;
        }
        EDULog.d(TAG, "start");
        mIsStart = true;
        // Crash files left from earlier runs are scanned on a worker thread before catching is
        // switched on.
        EDULogThreadManager.getInstance().getCusThreadRun(this::handleJavaCrashFiles);
        startCatchException();
        //注册生命周期监听，动态更新用于上报的前台运行状态
        AppLifecycleCallback.getInstance().register(sContext);
    }

    /**
     * start catch java_crash Exception
     */
    private void startCatchException() {
        EDULog.d(TAG, "start collect java-crash");
        KCrash.startJavaCrash();
    }

    @Override
    public void stop() {
        if (!mIsStart) {
            EDULog.d(TAG, "already stop");
            return;
        }
        EDULog.d(TAG, "stop: EDULogJavaCrashCollector");
        mIsStart = false;
        // Lifecycle listening stops before KCrash catching is turned off.
        AppLifecycleCallback.getInstance().unRegister(sContext);
        stopCatchException();
    }

    private void stopCatchException() {
        EDULog.d(TAG, "stop collector: EDULogJavaCrashCollector");
        KCrash.stopJavaCrash();
    }

    @Override
    public void setUserId(String userId) {
        EDULog.d(TAG, "setUserId: " + userId);
        EDULogJavaCrashConfig.getInstance().setUserId(userId);
    }

    @Override
    public void setExtendInfoMap(Map<String, String> mapValue) {
        EDULog.d(TAG, "extendLogInfo: " + mapValue);
        EDULogJavaCrashConfig.getInstance().setGlobalExtMap(mapValue);
    }

    /**
     * 注销sdk，清理资源，重置状态
     */
    @Override
    public void unInit() {
        EDULog.d(TAG, "unInit: ");
        // The native uninit and the lifecycle unregister run only when the collector was both
        // initialised and started.
        if (mIsInit && mIsStart) {
            KCrash.javaUnInit();
            AppLifecycleCallback.getInstance().unRegister(sContext);
        }
        // The state is reset before unInit returns, so callbacks or config set right after it
        // are kept.
        mIsStart = false;
        mIsInit = false;
        EDULogJavaCrashConfig.getInstance().reset();
        mIEDULogDataCollectCallback = null;
        mIEDUCrashCallback = null;
    }

    public static Context getApplicationContext() {
        return sContext;
    }

    /**
     * 获取上报不为null的日志收集器
     *
     * @return 上报不为null的日志收集器
     */
    public IEDULogDataCollectCallback getCollectCallback() {
        // With no callback registered, a do-nothing callback is returned, so records packed then
        // are dropped and callers never need a null check.
        IEDULogDataCollectCallback eduLogDataCollectCallback = mIEDULogDataCollectCallback;
        if (eduLogDataCollectCallback == null) {
            EDULog.i(TAG, "mIEDULogDataCollectCallback is null");
            eduLogDataCollectCallback = (logType, logJSON) -> {
            };
        }
        return eduLogDataCollectCallback;
    }

    /**
     * 获取应用程序崩溃回调，确保不为null
     *
     * @return 永远不会为null的崩溃回调
     */
    public IEDUCrashCallback getIEDUCrashCallback() {
        // With no host callback, onAppCrash yields "", so uci ends up empty.
        IEDUCrashCallback crashCallback = mIEDUCrashCallback;
        if (crashCallback == null) {
            EDULog.i(TAG, "mIEDUCrashCallback is null");
            crashCallback = () -> "";
        }
        return crashCallback;
    }

    @Override
    public void setIEDUCrashCallback(IEDUCrashCallback crashCallback) {
        EDULog.d(TAG, "setCrashCallback");
        mIEDUCrashCallback = crashCallback;
    }


    @Override
    public void uploadOfflineCacheData() {
        // The offline-cache path reruns the same directory scan that start and onCrash use.
        handleJavaCrashFiles();
    }

    //-------------------------ICrashCallback-start---------------------------
    @Override
    public void onCrash(String logPath, String emergency) {
        // Crashes reported while stopped are not handled now; the scan is not run.
        if (!mIsStart) {
            return;
        }
        EDULog.e(TAG, "java_crash日志路径:" + logPath);
        //判断日志是否已满
        DiskSpaceCheckUtil.deleteOldestFileIfNeed(sContext, logPath);
        handleJavaCrashFiles();
    }

    private void handleJavaCrashFiles() {
        EDULog.d(TAG, "handleJavaCrashFiles | start");

        Runnable runnable = () -> {
            //触发未上报文件的上传
            FileUploadManager.getInstance().triggerUpload();
            String logDir = KCrash.getLogDir();
            File logDirFile = new File(logDir);
            if (EDULogFileUtils.isFileExist(logDir)) {
                File[] crashFiles = logDirFile.listFiles();
                // A missing or empty log directory ends the scan.
                if (null == crashFiles || crashFiles.length == 0) {
                    return;
                }
                EDULog.i(TAG, "handleJavaCrashFiles | 待处理crash文件数 " + crashFiles.length);
                for (File crashFile : crashFiles) {
                    if (crashFile.getName().endsWith(javaLogSuffix)) {
                        //保存文件压缩，并压缩为zip
                        EDULog.d(TAG, "handleJavaCrashFiles | uncaughtException startTime:" + System.currentTimeMillis());
                        // Without external storage there is no log folder to zip; the crash
                        // goes up with an empty log link.
                        if (sContext.getExternalFilesDir(null) == null) {
                            uploadJavaCrashLog(crashFile, "");
                            continue;
                        }
                        // 获取用户最近操作日志
                        String zipPath = sContext.getExternalFilesDir(null).getAbsolutePath() + File.separator + "LatestLogZips" + File.separator + System.currentTimeMillis() + ".zip";
                        // The LatestLogFiles folder is zipped again for each crash file, so three
                        // crash files give three zips and three uploads.
                        FileUtil.compressFolder(sContext.getExternalFilesDir(null).getAbsolutePath() + File.separator + "LatestLogFiles", zipPath);
                        // The zip's existence is the only success check; if it is missing, the
                        // crash is reported with an empty log link.
                        if (new File(zipPath).exists()) {
                            // The zip upload is asynchronous; the crash file is uploaded from its
                            // result, with the zip URL on success and "" on error.
                            FileUploadManager.getInstance().storeAndUploadFileFasterAsync(zipPath,new IEDUOut<FileUploadResult>() {

                                @Override
                                public void onSuccess(FileUploadResult result) {
                                    EDULog.d(TAG, "handleJavaCrashFiles | zip url" + result.getFileStoreUrl());
                                    uploadJavaCrashLog(crashFile, result.getFileStoreUrl());
                                }

                                @Override
                                public void onError(int code, String msg) {
                                    EDULog.d(TAG, "handleJavaCrashFiles | zip url upload error " + msg);
                                    uploadJavaCrashLog(crashFile, "");
                                }
                            });
                        } else {
                            //失败时zip文件链接为空
                            uploadJavaCrashLog(crashFile, "");
                        }
                    }
                }
            }
        };

        // On the main thread the scan moves to a worker. Otherwise it runs inline and blocks the
        // caller, as on the worker that start posts to or on KCrash's callback thread.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            EDULogThreadManager.getInstance().getCusThreadRun(runnable::run);
        } else {
            runnable.run();
        }
    }

    /**
     * Parses the crash file, then uploads it. A record is packed and delivered only when the
     * upload returns a non-empty URL and the parse produced a non-empty map. A parse failure still
     * uploads the file but sends no record.
     */
    final void uploadJavaCrashLog(File fileLog, String logMd5Url) {
        String logPath = fileLog.getAbsolutePath();
        EDULog.d(TAG, "uploadJavaCrashLog | logPath = " + logPath);
        Map<String, String> tombstoneMap = null;
        try {
            tombstoneMap = TombstoneParser.parse(logPath, null);
        } catch (IOException e) {
            EDULog.e(TAG, "uploadJavaCrashLog | crash log analysis error ", e);
        }
        // Effectively final copy, needed because the anonymous callback captures it.
        Map<String, String> finalTombstoneMap = tombstoneMap;
        FileUploadManager.getInstance().storeAndUploadFileFasterAsync(fileLog.getAbsolutePath(),new IEDUOut<FileUploadResult>() {

            @Override
            public void onSuccess(FileUploadResult result) {
                EDULog.d(TAG, "uploadJavaCrashLog | java_crash files url " + result.getFileStoreUrl());
                if (!TextUtils.isEmpty(result.getFileStoreUrl())) {
                    if (finalTombstoneMap != null && !finalTombstoneMap.isEmpty()) {
                        // The foreground flag is read when the upload finishes, not when the crash
                        // happened.
                        JSONObject crashJSONObject = mLogContentPackHelper.packJavaCrash(finalTombstoneMap, getIEDUCrashCallback(), AppLifecycleCallback.getInstance().isFront(), logMd5Url, result.getFileStoreUrl());
                        EDULog.d(TAG, "uploadJavaCrashLog | java crash content " + crashJSONObject);
                        // The record is delivered under the store log type, while the helper
                        // packed it with the upload log type.
                        getCollectCallback().onLogCallback(EDULogApmLogEnum.CRASH_JAVA.logTypeForStore, crashJSONObject);
                    }
                }
            }

            @Override
            public void onError(int code, String msg) {
                // On upload error the failure is only logged, and no record is packed or
                // delivered.
                EDULog.d(TAG, "uploadJavaCrashLog | java_crash files upload error " + msg);
            }
        });
    }
    //-------------------------ICrashCallback-end---------------------------
}
