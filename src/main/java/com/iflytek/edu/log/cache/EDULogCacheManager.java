/*
 * Keeps a file-based cache of EDULogSQLBean records: putCache appends one bean, getCacheListSync
 * reads them all back, and removeTargetList rewrites the file without the given beans. putCache,
 * cleanCache, removeTargetList and getCacheListSync are synchronized on the single instance, so
 * within one process reads, appends and rewrites do not interleave. init must supply a context
 * first, since getPath passes the stored application context to
 * EDULogCacheHelper.generateCachePath.
 */
package com.iflytek.edu.log.cache;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.iflytek.edu.apm.base.utils.EDULog;
import com.iflytek.edu.apm.base.utils.EDULogFileUtils;
import com.iflytek.edu.log.cache.helper.EDULogCacheHelper;
import com.iflytek.edu.log.storage.bean.EDULogSQLBean;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class EDULogCacheManager {
    private static final String TAG = "EDULogCacheHelper";
    private String mLogPath;
    private Context mAppContext;
    private static EDULogCacheManager INSTANCE;

    public static synchronized EDULogCacheManager getInstance() {
        if (null == INSTANCE) {
            INSTANCE = new EDULogCacheManager();
        }
        return INSTANCE;
    }

    private EDULogCacheManager() {
    }

    /**
     * Reuses the cached path while it is non-empty and the file exists; after cleanCache deletes
     * the file, the next call asks EDULogCacheHelper for a path again.
     */
    private String getPath() {
        if (TextUtils.isEmpty(mLogPath) || !EDULogFileUtils.isFileExist(mLogPath)) {
            mLogPath = EDULogCacheHelper.generateCachePath(mAppContext);
            EDULog.i(TAG, "cachePath:" + mLogPath);
        }

        return mLogPath;
    }

    public void init(Context context) {
        if (context == null) {
            return;
        }

        this.mAppContext = context.getApplicationContext();
    }

    public synchronized void putCache(EDULogSQLBean data) {
        if (data == null) {
            EDULog.e(TAG, "putCache data == null");
            return;
        }

        EDULog.i(TAG, "putCache," + "isMainThread:" + (Looper.getMainLooper() == Looper.myLooper()));
        putCurrentData(data);
    }

    public synchronized void cleanCache() {
        EDULog.i(TAG, "cleanCache");
        EDULogFileUtils.deleteFile(getPath());
    }

    /**
     * Reads the whole cache, drops every entry equal to one in list (by EDULogSQLBean's equals),
     * deletes the file and appends the rest one by one; a null or empty list just rewrites the
     * same entries.
     */
    public synchronized void removeTargetList(List<EDULogSQLBean> list) {
        EDULog.i(TAG, "removeTargetList");
        List<EDULogSQLBean> localFiles = getCacheListSync();

        // 移除
        if (list != null && !list.isEmpty()) {
            localFiles.removeAll(list);
        }
        // 重新写入文件
        cleanCache();

        for (EDULogSQLBean bean : localFiles) {
            putCurrentData(bean);
        }
    }

    private synchronized void putCurrentData(EDULogSQLBean bean) {
        // 追加
        RandomAccessFile randomFile = null;
        try {
            // Opening with "rw" creates the file if it is missing. Any failure deletes the whole
            // cache file, losing earlier entries as well as this one.
            randomFile = new RandomAccessFile(getPath(), "rw");
            EDULogCacheHelper.putNewData(bean, randomFile.getChannel());
            randomFile.close();
        } catch (Throwable e) {
            EDULog.e(TAG, "获取缓存数据异常，进行清除");
            cleanCache();
            EDULog.printStackTrace(e);
        } finally {
            try {
                if (randomFile != null) {
                    randomFile.close();
                }
            } catch (Throwable e) {
                EDULog.printStackTrace(e);
            }
        }
    }

    public synchronized List<EDULogSQLBean> getCacheListSync() {
        List<EDULogSQLBean> list;
        RandomAccessFile randomFile = null;
        try {
            randomFile = new RandomAccessFile(getPath(), "rw");
            list = EDULogCacheHelper.getAfterExcludeData(randomFile.getChannel());
        } catch (Throwable e) {
            EDULog.e(TAG, "获取缓存数据异常，进行清除");
            cleanCache();
            EDULog.printStackTrace(e);
            return new ArrayList<>();
        } finally {
            try {
                if (randomFile != null) {
                    randomFile.close();
                }
            } catch (Throwable e) {
                EDULog.printStackTrace(e);
            }
        }

        return list;
    }
}
