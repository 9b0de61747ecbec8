/*
 * Process-wide entry point to the mapped log cache. init resolves the cache file path and has an
 * EDULogMMapCacheHelper2 map it, addLogItemToCache stores JSON logs there, and the upload path
 * takes the first batch with getFistBatchData and calls deleteFirstBatch once the upload is
 * confirmed. Cache operations are synchronized on the single instance, so appends, reads and
 * deletions made through it do not interleave. A volatile flag records whether an upload is in
 * flight, and parseBundle turns a batch into the Bundle sent for upload.
 */
package com.iflytek.edu.log.agent.cache;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import com.iflytek.edu.apm.base.utils.EDULog;
import com.iflytek.edu.apm.base.utils.EDULogFileUtils;
import com.iflytek.edu.log.agent.constant.EDULogConstant;
import com.iflytek.edu.log.agent.utils.EDULogPermissionUtil;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 内存映射模式缓存管理
 */
public class EDULogMMapCacheManager {
    private static final String TAG = "EDULogMMapCacheManager";
    private static final int APP_CODE = 1001;
    private static EDULogMMapCacheManager INSTANCE;
    private Context mAppContext;
    private String mPath;
    /**
     * Volatile because it is read and written outside the synchronized methods, e.g. from the
     * service callback.
     */
    private volatile boolean mIsUploading = false;
    private final boolean isPlan1 = false;
    /**
     * Created once in the constructor, so every cache call goes to the same mapped file.
     */
    private final IEDULogMMapCacheHelper logMMapCacheHelper;

    private EDULogMMapCacheManager(){
        logMMapCacheHelper = new EDULogMMapCacheHelper2();
    }

    /**
     * Lazily creates the single instance; synchronized so concurrent first calls share one.
     */
    public static synchronized EDULogMMapCacheManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new EDULogMMapCacheManager();
        }
        return INSTANCE;
    }

    public synchronized void init(Context context) {
        if (context == null) return;
        // If the path is empty or mapping fails, the helper stays unmapped and later cache calls
        // return early or give empty results.
        mPath = generateCachePath(context);
        logMMapCacheHelper.init(mPath);
        this.mAppContext = context.getApplicationContext();
    }
    /**
     * 新建日志存储
     */
    public synchronized void addLogItemToCache(JSONObject logContent) {
        if (logContent == null || logContent.length() == 0) {
            EDULog.d(TAG, "invalid logContent");
            return;
        }
        // If the cache file has been removed since init, the path is resolved and mapped again
        // before writing; mPath itself is not updated.
        if (mAppContext != null && !TextUtils.isEmpty(mPath) && !EDULogFileUtils.isFileExist(mPath)) {
            logMMapCacheHelper.init(generateCachePath(mAppContext));// 当文件不存在的时候，重新初始化
        }
        // The JSON text is what readBatchData later parses back, one record at a time.
        logMMapCacheHelper.addLogItemToCache(logContent.toString());
    }


    /**
     * 获取缓存的首批数据
     */
    public synchronized JSONArray getFistBatchData() {
        // The helper remembers this batch's length, so a later deleteFirstBatch removes exactly
        // these records; calling this again before deletion returns the same records.
        return logMMapCacheHelper.readBatchData();
    }

    /**
     * 是否需要删除已上传的数据
     */
    public synchronized boolean needDeleteBatch() {
       return logMMapCacheHelper.needDeleteBatch();
    }

    /**
     * 删除已经成功上传的首批数据
     */
    public synchronized void deleteFirstBatch() {
        logMMapCacheHelper.deleteFirstBatch();
    }

    /**
     * 把日志列表转换成 LogV2 上传能用的数据格式
     */
    public static Bundle parseBundle(JSONArray logList) {
        Bundle bundle = new Bundle();
        if (logList == null || logList.length() == 0) return bundle;
        try {
            // Payload shape: an object with APP_CODE under the list-code key and a copy of the
            // records under the list-value key, stored as a string in the Bundle.
            JSONObject logTotal = new JSONObject();
            logTotal.put(EDULogConstant.EDU_LOG_LIST_CODE, APP_CODE);
            JSONArray logData = new JSONArray();
            for (int i = 0; i < logList.length();i++){
                logData.put(logList.get(i));
            }
            logTotal.put(EDULogConstant.EDU_LOG_LIST_VALUE, logData);
            bundle.putString(EDULogConstant.EDU_BUNDLE_LOG_SET, logTotal.toString());
        } catch (Throwable t) {
            EDULog.printStackTrace(t);
        }
        return bundle;
    }


    /**
     * 生成缓存路径,优先内部沙盒
     */
    public synchronized String generateCachePath(Context context) {
        // Tries the internal cache directory first, creating the file if needed. It falls back to
        // a per-package directory on external storage only when both storage permissions are
        // granted. If nothing could be created, the last path tried is returned anyway, so the
        // file may not exist.
        if (context == null) {
            return "";
        }
        // 默认值
        String path = context.getCacheDir() + EDULogConstant.DEFAULT_PATH + File.separator + EDULogConstant.DEFAULT_NAME2;
        if (EDULogFileUtils.isFileExist(path)) {
            EDULog.i(TAG, "内部沙盒目录，已存在，直接返回");
            return path;
        }
        // 内部沙盒目录
        EDULogFileUtils.createFile(context.getCacheDir() + EDULogConstant.DEFAULT_PATH, EDULogConstant.DEFAULT_NAME2);
        if (EDULogFileUtils.isFileExist(path)) {
            EDULog.i(TAG, "内部沙盒目录，创建成功，直接返回");
            return path;
        }
        // 外部存储目录
        if (EDULogPermissionUtil.checkPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            path = Environment.getExternalStorageDirectory() + File.separator + context.getPackageName() + File.separator + EDULogConstant.DEFAULT_PATH + File.separator + EDULogConstant.DEFAULT_NAME2;
            if (EDULogFileUtils.isFileExist(path)) {
                EDULog.i(TAG, "外部存储目录，已存在，直接返回");
                return path;
            }
            EDULogFileUtils.createFile(Environment.getExternalStorageDirectory() + File.separator + context.getPackageName() + File.separator + EDULogConstant.DEFAULT_PATH, EDULogConstant.DEFAULT_NAME2);
            if (EDULogFileUtils.isFileExist(path)) {
                EDULog.i(TAG, "外部存储目录，创建成功，直接返回");
                return path;
            }
        }
        return path;
    }

    public boolean isUploading() {
        return mIsUploading;
    }

    public void setUploading(boolean uploading) {
        this.mIsUploading = uploading;
    }

    public Context getAppContext() {
        return mAppContext;
    }

    public void setAppContext(Context mAppContext) {
        this.mAppContext = mAppContext;
    }


}
