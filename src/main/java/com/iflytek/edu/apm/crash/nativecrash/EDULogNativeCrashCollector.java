/*
 * Collects native crashes through KCrash and turns each crash file into an uploaded log record.
 * init registers this object as KCrash's native callback, and start then arms capture and
 * schedules a pass over crash files left on disk. Each pass, also run from onCrash and
 * uploadOfflineCacheData, zips the recent behaviour logs and uploads them. It then uploads the
 * crash file itself and hands the packed JSON to the registered collect callback. mIsInit and
 * mIsStart make repeated init, start and stop calls no-ops, and setConfig drives start or stop
 * from the config's usable flag.
 */
package com.iflytek.edu.apm.crash.nativecrash;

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

/**
 * Native-Crash 崩溃捕获器
 */
public class EDULogNativeCrashCollector implements IEDUCrashCallbackHolder, IEDUDataCollector, IEDUConfigurableComponent, IEDUNeedUserIdComponent, IEDUOfflineFileUpload, ICrashCallback {
    static final String TAG = "EDULogNativeCrashCollector";

    /**
     * Holds the application context from init. start, onCrash and the file pass all read it, so
     * init must run before them.
     */
    private Context mContext;

    private EDULogNativeContentPackHelper mLogContentPackHelper;  /*native崩溃日志打包器*/
    private IEDULogDataCollectCallback mIEDULogDataCollectCallback;  /*日志数据回调*/
    private IEDUCrashCallback mIEDUCrashCallback; /*自定义崩溃数据回调器*/

    /**
     * onCrash drops crashes while this is false, even if KCrash is still delivering them.
     */
    private boolean mIsStart = false;
    private boolean mIsInit = false;

    /**
     * Only files in the KCrash log dir whose names end with this suffix are processed; other files
     * there are skipped.
     */
    private static final String nativeLogSuffix = ".native.kcrash";  /*native日志后缀*/

    @Override
    public void init(Context context) {
        // With a null context nothing is set up and mIsInit stays false, so a later setConfig will
        // try init again.
        if(context == null){
            EDULog.d(TAG,"context can not null");
            return;
        }
        EDULog.d(TAG, "init");
        this.mContext = context.getApplicationContext();
        this.mLogContentPackHelper = new EDULogNativeContentPackHelper();

        //崩溃捕获初始化
        KCrash.InitParameters initParameters = new KCrash.InitParameters();
        // KCrash reports each new crash file back through onCrash on this object.
        initParameters.setNativeCallback(this);
        KCrash.nativeCrashInit(context, initParameters);
        this.mIsInit = true;
    }

    @Override
    public void setConfig(Map<String, Object> config) {
        EDULog.d(TAG, "setConfig");
        EDULogNativeCrashConfig.getInstance().updateConfig(config);
        // When the component is usable, init runs first if needed so that mContext and the pack
        // helper exist before start. When it is not usable, stop tears capture down; stop is a
        // no-op if capture was never started.
        if(EDULogNativeCrashConfig.getInstance().isComponentUsable() ){
            if(!mIsInit){ /*未初始化时，启动时要先初始化*/
               init(EDULogBaseUtils.getAppContext());
            }
            start();
        }else{
            stop();
        }
    }

    @Override
    public void registerCollectionCallback(IEDULogDataCollectCallback callback) {
        EDULog.d(TAG, "registerDataCallback");
        if(callback == null){
            EDULog.d(TAG,"IEDULogDataCollectCallback can not null");
            return;
        }
        this.mIEDULogDataCollectCallback = callback;
    }

    @Override
    public void start() {
        // A second start returns early, so the startup file pass and lifecycle registration happen
        // once per start/stop cycle.
        if (this.mIsStart) {
            EDULog.d(TAG, "already start");
            return;
        }
        EDULog.d(TAG, "start");
        this.mIsStart = true;
        // The startup pass runs on a worker thread so the caller is not blocked by zipping and
        // file listing.
        EDULogThreadManager.getInstance().getCusThreadRun(() -> {
            handleNativeCrashFiles(); /*启动时先处理一次缓存的崩溃文件*/
        });

        startCatchException(); /*开始拦截线程异常*/
        // The lifecycle callback supplies the foreground/background flag used when packing.
        AppLifecycleCallback.getInstance().register(mContext);
    }

    /**************************************************************************************************************/
    /*开始拦截线程异常(开始监听崩溃)*/
    private void startCatchException(){
        EDULog.d(TAG, "start collect native-crash");
        KCrash.startNativeCrash();
    }

    @Override
    public void stop() {
        if (!this.mIsStart) {
            EDULog.d(TAG, "already stop");
            return;
        }
        EDULog.d(TAG, "stop: " + TAG);
        this.mIsStart = false;

        stopCatchException(); /*停止拦截线程异常*/
        AppLifecycleCallback.getInstance().unRegister(mContext);
    }

    /*停止拦截线程异常(停止监听崩溃)*/
    private void stopCatchException(){
        EDULog.d(TAG, "stop collect native-crash");
        KCrash.stopNativeCrash();
    }

    /**************************************************************************************************************/
    @Override
    public void setUserId(String userId) {
        EDULog.d(TAG, "setUserId: "+userId);
        EDULogNativeCrashConfig.getInstance().setUserId(userId);
    }

    @Override
    public void setExtendInfoMap(Map<String, String> logInfo) {
        EDULog.d(TAG, "extendLogInfo: "+logInfo);
        EDULogNativeCrashConfig.getInstance().setGlobalExtMap(logInfo);
    }

    @Override
    public void unInit() {
        EDULog.d(TAG, "unInit: ");
        if(!this.mIsInit){
            return;
        }
        // stop runs before nativeUnInit so capture is disarmed before KCrash is torn down.
        stop();
        KCrash.nativeUnInit();

        this.mIsStart = false;
        this.mIsInit = false;

        // Config and both callbacks are cleared, so after a later init, user id, extension map and
        // callbacks must be set again.
        EDULogNativeCrashConfig.getInstance().reset();
        mIEDULogDataCollectCallback = null;
        mIEDUCrashCallback = null;
    }

    @Override
    public void setIEDUCrashCallback(IEDUCrashCallback callback) {
        EDULog.d(TAG, "setCrashCallback");
        this.mIEDUCrashCallback = callback;
    }
    @Override
    public void uploadOfflineCacheData() {
        //处理一次缓存的 崩溃文件
        handleNativeCrashFiles();
    }

    /**************************************************************************************************************/
    /**
     * 结果数据回调器
     */
    public IEDULogDataCollectCallback getCollectCallback() {
        // Returns a no-op callback when none is registered, so callers never need a null check.
        // Packed records are then dropped.
        return this.mIEDULogDataCollectCallback == null ? (object, data) -> {} : this.mIEDULogDataCollectCallback;
    }
    /**
     * 获取崩溃处理类
     */
    public IEDUCrashCallback getIEDUCrashCallback() {
        // Falls back to a callback returning "", so uci is empty when the host supplies no custom
        // data.
        return this.mIEDUCrashCallback == null ? new IEDUCrashCallback() {
            @Override
            public String onAppCrash() throws Exception {
                return ""; /*自定义崩溃数据*/
            }
        } : this.mIEDUCrashCallback;
    }

    /**
     * 当崩溃会返回 本地崩溃信息 路径;
     */
    @Override
    public void onCrash(String logPath, String emergency) {
        // Crash files written while stopped stay on disk and are picked up by the next pass.
        if (!this.mIsStart) {
            return;
        }

        EDULog.e(TAG, "native_crash log path: " + logPath);
        // Disk-space trimming runs before the pass so the file list it reads already reflects any
        // deletion.
        DiskSpaceCheckUtil.deleteOldestFileIfNeed(mContext, logPath);
        //有崩溃信息就去处理它
        handleNativeCrashFiles();
    }

    /**
     * 处理本地缓存的崩溃文件
     */
    private void handleNativeCrashFiles() {
        EDULog.d(TAG, "handleNativeCrashFiles | start");

        // 将崩溃文件转化为 崩溃日志上传打包内容
        Runnable nativeCrashLogPackRunnable = () -> {
            //同步所有 文件上传；
            FileUploadManager.getInstance().triggerUpload();

            //查找 待处理的 崩溃文件
            String crashDirPath = KCrash.getLogDir();
            // The dir comes from KCrash at run time, so every pass reads its current log dir.
            File dir = new File(crashDirPath);
            if (!EDULogFileUtils.isFileExist(crashDirPath)) {
                // 目录不存在，则结束
                return;
            }
            File[] crashFiles = dir.listFiles();
            if (crashFiles == null || crashFiles.length == 0) {
                // 文件为空，则结束
                return;
            }
            EDULog.i(TAG, "handleNativeCrashFiles | 待处理crash文件数 " + crashFiles.length);

            // 将本地的crash文件转化为 日志上报
            for (final File logFile : crashFiles) {
                // No file is deleted here, so a file stays eligible for later passes as long as it
                // remains in the dir.
                if (!logFile.getName().endsWith(nativeLogSuffix)) {
                    continue;
                }

                // The timing covers only zipping and starting the uploads. Both uploads finish
                // asynchronously afterwards.
                long startTime = System.currentTimeMillis();

                //压缩最近的日志目录，并上传获取URL
                EDULog.d(TAG,"uncaughtException startTime:" + startTime);
                // Without external storage there is no log folder to zip, so the crash is packed
                // with "" as the behavior-log URL.
                if (mContext.getExternalFilesDir(null) == null) {
                    // Without an external files dir, the crash is still packed, with "" as the
                    // behaviour-log URL.
                    uploadNativeCrashLog(logFile, "");
                    continue;
                }
                // The zip name uses the current millis, so each crash file in a pass gets its own
                // archive of the same LatestLogFiles folder.
                String zipLogPath = mContext.getExternalFilesDir(null).getAbsolutePath() + File.separator
                        + "LatestLogZips" + File.separator
                        + System.currentTimeMillis() + ".zip";
                String latestLogDir = mContext.getExternalFilesDir(null).getAbsolutePath()
                        + File.separator + "LatestLogFiles";
                FileUtil.compressFolder(latestLogDir, zipLogPath);
                // If compression produced no file, the crash is packed with "" instead of waiting
                // for an upload.
                if(new File(zipLogPath).exists() ){
                    //上传压缩包，获取存储地址
                    FileUploadManager.getInstance().storeAndUploadFileFasterAsync(zipLogPath, new IEDUOut<FileUploadResult>() {
                        @Override
                        public void onSuccess(FileUploadResult res) {
                            // The crash is packed on either outcome. On success it gets the zip's
                            // store URL, and on error (414) it gets "".
                            EDULog.d(TAG,"handleNativeCrashFiles | zip url"+res.getFileStoreUrl());
                            //准备上传 native-crash日志
                            uploadNativeCrashLog(logFile, res.getFileStoreUrl());
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            EDULog.d(TAG,"handleNativeCrashFiles | zip url upload error "+errorMsg);
                            //准备上传 native-crash日志
                            uploadNativeCrashLog(logFile, "");
                        }
                    });
                }else{
                    //准备上传 native-crash日志
                    uploadNativeCrashLog(logFile, "");
                }

                long endTime = System.currentTimeMillis();
                EDULog.d(TAG,"uncaughtException pack endTime:" + System.currentTimeMillis()+",timeCost:"+(endTime-startTime));
            }
        };

        // On the main thread the work moves to a worker thread. Any other caller, such as the
        // startup pass already on a worker or the KCrash callback thread, runs it inline.
        if(Looper.getMainLooper() == Looper.myLooper()){
            EDULogThreadManager.getInstance().getCusThreadRun(nativeCrashLogPackRunnable::run);
        }else{
            nativeCrashLogPackRunnable.run();
        }
    }

    /**
     * 把 native-crash-log 打包成上传格式日志，并落库
     */
    final void uploadNativeCrashLog(File fileLog, String userBehaviorLogUrl) {
        // Parses the tombstone, uploads the raw crash file, and packs the record only once that
        // upload returns a non-empty URL.
        String logPath = fileLog.getPath();
        EDULog.d(TAG, "uploadNativeCrashLog | logPath = "+logPath);

        //解析 本地 native-crash日志
        Map<String, String> tombstoneMap = null;
        try {
            // A parse failure leaves the map null. The file is still uploaded, but no record is
            // produced.
            tombstoneMap = TombstoneParser.parse(logPath, null);
        } catch (IOException e) {
            EDULog.e(TAG, "uploadNativeCrashLog | crash log analysis error", e);
        }

        // An effectively final copy is needed because the anonymous callback captures it, and
        // tombstoneMap is assigned twice.
        Map<String, String> finalTombstoneMap = tombstoneMap;

        //native-crash文件 准备上传一次，并返回url；后续 自动填充进 日志上报字段中
        FileUploadManager.getInstance().storeAndUploadFileFasterAsync(fileLog.getAbsolutePath(), new IEDUOut<FileUploadResult>() {
            @Override
            public void onSuccess(FileUploadResult storeRes) {
                EDULog.d(TAG, "uploadNativeCrashLog | native crash files url "+storeRes.getFileStoreUrl());
                // A record needs both a stored file URL and a non-empty parsed map. If either is
                // missing, nothing is emitted.
                if(!TextUtils.isEmpty(storeRes.getFileStoreUrl()) && finalTombstoneMap != null && !finalTombstoneMap.isEmpty()) {
                    //把 nativeCrash打包后落库
                    JSONObject nativeCrashContentObj = mLogContentPackHelper.packNativeCrash(mContext, finalTombstoneMap, getIEDUCrashCallback(), AppLifecycleCallback.getInstance().isFront(), userBehaviorLogUrl, storeRes.getFileStoreUrl());
                    // The JSON goes to the collect callback under the store log type. With no
                    // callback registered it is discarded by the no-op fallback.
                    getCollectCallback().onLogCallback(EDULogApmLogEnum.CRASH_NATIVE.logTypeForStore, nativeCrashContentObj);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                // On upload error no record is emitted for this crash.
                EDULog.d(TAG, "uploadNativeCrashLog | native crash files upload error "+errorMsg);
            }
        });

    }
}
