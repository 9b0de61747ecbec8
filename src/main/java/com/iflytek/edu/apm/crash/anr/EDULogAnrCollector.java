/*
 * Collects ANRs reported by KCrash and sends them on as stored log events. init sets up KCrash ANR
 * detection with this object as its callback, and start turns detection on. start also scans for
 * ANR files already on disk, and setConfig calls init, start or stop depending on the config. On
 * each report, onCrash trims old files, rescans the log directory and tells the app callback.
 * handleAnrFiles reads each matching file's main-thread stack, uploads the file, and on a
 * non-empty URL passes a packed JSON event to the collect callback. init must run before any scan,
 * because it creates mLogContentPackHelper.
 */
package com.iflytek.edu.apm.crash.anr;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.iflytek.edu.apm.base.IEDUAnrCallback;
import com.iflytek.edu.apm.base.IEDUAnrCallbackHolder;
import com.iflytek.edu.apm.base.IEDUConfigurableComponent;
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
import com.iflytek.edu.apm.base.utils.RomUtils;
import com.iflytek.edu.apm.crash.commen.EDULogApmLogEnum;
import com.iflytek.edu.apm.crash.commen.kcrash.ICrashCallback;
import com.iflytek.edu.apm.crash.commen.kcrash.KCrash;
import com.iflytek.edu.log.bizbase.util.DiskSpaceCheckUtil;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

public class EDULogAnrCollector implements IEDUAnrCallbackHolder, IEDUDataCollector, IEDUConfigurableComponent,
        IEDUNeedUserIdComponent, IEDUOfflineFileUpload, ICrashCallback {

    static final String TAG = "EDULogAnrCollector";

    /**
     * This is the application context, kept so that onCrash can pass it to DiskSpaceCheckUtil.
     */
    private static Context sContext;

    private boolean mIsStart = false;

    private boolean mIsInit = false;

    /**
     * Only files in the KCrash log directory that end in one of these two suffixes are parsed and
     * uploaded.
     */
    private static final String anrLogSuffix = ".anr.kcrash";
    private static final String traceLogSuffix = ".trace.kcrash";
    private IEDUAnrCallback mIEDUAnrCallback;
    EDULogAnrContentPackHelper mLogContentPackHelper;
    private IEDULogDataCollectCallback mIEDULogDataCollectCallback;

    public EDULogAnrCollector() {
    }

    @Override
    public void init(Context context) {
        // On a null context mIsInit stays false, so a later setConfig with a usable config tries
        // init again.
        if (context == null) {
            EDULog.d(TAG, "context can not null");
            return;
        }
        EDULog.d(TAG, "ANR init");

        sContext = context.getApplicationContext();

        mLogContentPackHelper = new EDULogAnrContentPackHelper();

        KCrash.InitParameters initParameters = new KCrash.InitParameters();
        //部分ROM上关闭ANR的进程状态检查
        if (RomUtils.isOppo() || RomUtils.isHuawei() || RomUtils.isMeizu() || RomUtils.isIflytek()) {
            initParameters.setAnrCheckProcessState(false);
        }
        // Registering this object makes KCrash deliver each ANR to onCrash.
        initParameters.setAnrCallback(this);
        KCrash.anrInit(context, initParameters);

        mIsInit = true;
    }

    @Override
    public void start() {
        // This guard means repeated setConfig calls do not rescan files or restart native
        // detection.
        if (mIsStart) {
            EDULog.d(TAG, "already ANR start");
            return;
        }
        EDULog.d(TAG, "ANR start");

        mIsStart = true;
        // Files left over from earlier runs are uploaded on a worker thread before new ANRs are
        // watched for.
        EDULogThreadManager.getInstance().getCusThreadRun(this::handleAnrFiles);
        //开始进行采集
        KCrash.startNativeAnr();
    }

    @Override
    public void stop() {
        // A stop without a matching start does nothing, so setConfig can call stop safely while
        // the component is off.
        if (!mIsStart) {
            EDULog.d(TAG, "already ANR stop");
            return;
        }
        EDULog.d(TAG, "ANR stop");

        mIsStart = false;
        KCrash.stopNativeAnr();
    }

    @Override
    public void setConfig(Map<String, Object> config) {
        EDULog.d(TAG, "ANR setConfig");

        EDULogAnrConfig.getInstance().updateConfig(config);

        // When the config is usable, init runs once with the app context and start then runs;
        // start ignores repeat calls. Otherwise detection stops but the init state is kept.
        if (EDULogAnrConfig.getInstance().isComponentUsable()) {

            if (!mIsInit) {
                init(EDULogBaseUtils.getAppContext());
            }

            start();
        } else {
            stop();
        }
    }

    @Override
    public void registerCollectionCallback(IEDULogDataCollectCallback callback) {
        if (callback == null) {
            EDULog.d(TAG, "IEDULogDataCollectCallback can not null");
            return;
        }
        EDULog.d(TAG, "registDataCallback");
        this.mIEDULogDataCollectCallback = callback;
    }

    @Override
    public void setUserId(String uid) {
        EDULog.d(TAG, "setUserId: " + uid);
        EDULogAnrConfig.getInstance().setUserId(uid);
    }

    @Override
    public void setExtendInfoMap(Map<String, String> map) {
        EDULog.d(TAG, "extendLogInfo: " + map);

        EDULogAnrConfig.getInstance().setGlobalExtMap(map);
    }

    @Override
    public void unInit() {
        EDULog.d(TAG, "ANR unInit");

        stop();

        // The flags, config and callback are cleared before unInit returns, so a callback or
        // config set right after it is kept.
        mIsStart = false;
        mIsInit = false;
        EDULogAnrConfig.getInstance().reset();
        mIEDULogDataCollectCallback = null;
    }

    /**
     * When no callback is registered, this returns a no-op, so events from finished uploads are
     * dropped instead of failing.
     */
    public IEDULogDataCollectCallback getCollectCallback() {
        IEDULogDataCollectCallback callback = this.mIEDULogDataCollectCallback;
        if (callback == null) {
            EDULog.i(TAG, "mIEDULogDataCollectCallback is null");
            return (s, object) -> {
                //donothing
            };
        }
        return callback;
    }

    /**
     * 上传离线缓存的ANR文件
     */
    @Override
    public void uploadOfflineCacheData() {
        // This uses the same scan as start, so every matching file still in the log directory is
        // uploaded again.
        handleAnrFiles();
    }

    /**
     * 提供callback
     *
     * @param anrCallback ANR发生时的回调
     */
    @Override
    public void setIEDUAnrCallback(IEDUAnrCallback anrCallback) {
        EDULog.d(TAG, "setAnrCallback");

        this.mIEDUAnrCallback = anrCallback;
    }

    @Override
    public void onCrash(String logPath, String emergency) {
        // While stopped, a report is not processed here. Its file is only picked up by a later
        // scan from start or uploadOfflineCacheData.
        if (!mIsStart) {
            return;
        }
        EDULog.e(TAG, "anr日志路径:" + logPath);

        //清理老文件 超过上限就删最老的
        DiskSpaceCheckUtil.deleteOldestFileIfNeed(sContext, logPath);

        //处理日志文件
        handleAnrFiles();

        // The callback is read once into a local, so a concurrent setIEDUAnrCallback(null) cannot
        // clear it between the check and the call.
        IEDUAnrCallback anrCallback = this.mIEDUAnrCallback;
        if (anrCallback != null) {
            anrCallback.onAppAnr();
        }
    }

    private void handleAnrFiles() {
        EDULog.d(TAG, "handleAnrFiles | start");

        Runnable runnable = () -> {
            FileUploadManager.getInstance().triggerUpload();
            String dir = KCrash.getLogDir();
            if (!EDULogFileUtils.isFileExist(dir)) {
                EDULog.d(TAG, "handleAnrFiles | file not exist ");
                return;
            }

            File logDirFile = new File(dir);
            // listFiles returns null when the path is not a directory or cannot be read, which is
            // treated the same as an empty directory.
            File[] files = logDirFile.listFiles();
            if (files == null || files.length == 0) {
                EDULog.d(TAG, "handleAnrFiles | anr files size is 0");
                return;
            }

            EDULog.d(TAG, "handleAnrFiles | anr files size is " + files.length);

            // Matching files are not deleted or renamed here, so each scan hands every one of them
            // to FileUploadManager.
            for (File traceFile : files) {
                if (traceFile.getName().endsWith(anrLogSuffix) || traceFile.getName().endsWith(traceLogSuffix)) {
                    EDULog.d(TAG, "handleAnrFiles | anr files path " + traceFile.getPath());
                    //解析.anr文件
                    String msg = mLogContentPackHelper.findMainTraceStack(traceFile);

                    // The time is read before the async upload, and packAnrEvent uses it as the
                    // event's crtTs instead of the upload time.
                    final long lastModified = traceFile.lastModified();
                    //FileUploadManager  文件的上传和回调通知 IEDUOut<FileUploadResult>
                    FileUploadManager.getInstance().storeAndUploadFileFasterAsync(traceFile.getAbsolutePath(), new IEDUOut<FileUploadResult>() {
                        @Override
                        public void onSuccess(FileUploadResult data) {
                            EDULog.d(TAG, "handleAnrFiles | anr files url " + data.getFileStoreUrl());
                            // An upload that returns an empty URL produces no event, and neither
                            // does onError.
                            if (!TextUtils.isEmpty(data.getFileStoreUrl())) {
                                JSONObject json = mLogContentPackHelper.packAnrEvent(msg, lastModified, data.getFileStoreUrl());
                                getCollectCallback().onLogCallback(EDULogApmLogEnum.CRASH_JAVA.logTypeForStore, json);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            EDULog.d(TAG, "handleAnrFiles | anr files upload error " + errorMessage);
                        }
                    });
                }
            }
        };

        // Called on the main thread, the file I/O moves to a worker thread. On any other thread,
        // such as a KCrash callback, it runs in place.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            EDULogThreadManager.getInstance().getCusThreadRun(runnable::run);
        } else {
            runnable.run();
        }
    }
}
