/*
 * Stores log records in an encrypted SQLite database and serves the upload code with single-row,
 * batch and history queries. Each data method checks its input and whether init has set up the
 * DAO, then hands the database call to EDULogDBThreadHelper and posts the callback result through
 * EDUThreadManager.runOnUiThread. Input failures instead call onFail straight away on the caller's
 * thread. init must come first: it loads the SQLCipher native libraries, prepares the cache, DAO
 * and config helper, then queues removal of rows marked with status 2.
 */
package com.iflytek.edu.log.storage;

import android.content.Context;
import android.text.TextUtils;

import com.iflytek.edu.apm.base.utils.EDULog;
import com.iflytek.edu.apm.base.utils.EDULogBaseUtils;
import com.iflytek.edu.apm.base.utils.EDULogListUtils;
import com.iflytek.edu.log.cache.EDULogCacheManager;
import com.iflytek.edu.log.offlinelog.OfflineLogManager;
import com.iflytek.edu.log.storage.bean.EDULogSQLBean;
import com.iflytek.edu.log.storage.callback.IEDUBaseSQLExecCallback;
import com.iflytek.edu.log.storage.callback.IEDUSQLExecCallback;
import com.iflytek.edu.log.storage.config.EDULogStorageConfig;
import com.iflytek.edu.log.storage.dao.imp.EDULogSQLImpDao;
import com.iflytek.edu.log.storage.dao.inter.IEDULogSQLDao;
import com.iflytek.edu.log.storage.helper.EDULogDBThreadHelper;
import com.iflytek.edu.log.storage.helper.EDULogStorageHelper;
import com.iflytek.edu.log.upload.EDULogUploadManager;
import com.iflytek.edu.log.upload.bean.EDULogUploadConfig;
import com.iflytek.edu.thread.EDUThreadManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

public class EDULogStorageManager {

    private static final String TAG = "EDULogStorageManager";
    private static EDULogStorageManager INSTANCE = null;
    /**
     * Stays null until init gets past the library load, so every data method checks it first and
     * fails (or returns) rather than touching the database.
     */
    private IEDULogSQLDao mIEDULogSQL;

    private final Map<String, Boolean> statusMap = new HashMap<>();
    private long lastUpdateTime = 0L;

    private EDULogStorageManager() {

    }

    /**
     * The static lock keeps two threads from each building an instance on first use.
     */
    public static synchronized EDULogStorageManager getInstance() {
        if (null == INSTANCE) {
            INSTANCE = new EDULogStorageManager();
        }
        return INSTANCE;
    }

    /**
     * The order matters: the DAO must be assigned before deleteAllSpamData, which returns without
     * doing anything while mIEDULogSQL is null. A null context or config, or a failed library
     * load, returns false and leaves any earlier DAO and config untouched.
     */
    public synchronized boolean init(Context context, EDULogStorageConfig config) {
        if (context == null) {
            EDULog.e(TAG, "init context == null");
            return false;
        }

        if (config == null) {
            EDULog.e(TAG, "init config == null");
            return false;
        }

        //数据库初始化失败，直接返回
        if (!initDb(context)) {
            return false;
        }

        //初始化cache
        EDULogCacheManager.getInstance().init(context);

        mIEDULogSQL = EDULogSQLImpDao.getInstance(context);

        EDULogStorageHelper.getInstance().init(context, config);

        // 清理废弃日志
        deleteAllSpamData();

        return true;
    }

    /**
     * Throwable is caught rather than Exception because a native library that fails to load raises
     * an Error such as UnsatisfiedLinkError, which would otherwise escape init.
     */
    private boolean initDb(Context context) {
        try {
            SQLiteDatabase.loadLibs(context);
            EDULog.i(TAG, "数据库加密成功");
            return true;
        } catch (Throwable e) {
            EDULog.e(TAG, "数据库加密失败：" + e);
            return false;
        }
    }

    public synchronized EDULogStorageConfig getConfig() {
        return EDULogStorageHelper.getInstance().getConfig();
    }

    /**
     * A null config is logged and ignored; appContext goes on to the helper without a check.
     */
    public synchronized void updateConfig(Context appContext, EDULogStorageConfig newStorageConfig) {
        if (newStorageConfig == null) {
            EDULog.e(TAG, "updateConfig newStorageConfig == null");
            return;
        }
        EDULogStorageHelper.getInstance().updateConfig(appContext, newStorageConfig);
    }

    /**
     * Before init this is a silent no-op, since there is no DAO to switch.
     */
    @Deprecated
    public void openDB(boolean isOpen) {
        if (null == mIEDULogSQL) {
            return;
        }
        mIEDULogSQL.setDBStatus(isOpen);
    }

    /**
     * Builds a new record stamped with the current time and a fresh id from
     * EDULogBaseUtils.getCommonId, with content type 0 and status 0. Empty content is accepted but
     * null is not; a level of -1 or an empty type or package name fails at once. logSource is
     * stored as given without a check.
     */
    @SuppressWarnings("unused")
    public synchronized void addItem(final String content, final int level, final String type,
                                     final String packageName, String logSource, final IEDUSQLExecCallback<EDULogSQLBean> callback) {
        if (null == content || level < 0
                || TextUtils.isEmpty(type) || TextUtils.isEmpty(packageName) || null == callback
                || mIEDULogSQL == null) {
            if (null != callback) {
                callback.onFail();
            }
            return;
        }
        EDULogDBThreadHelper.getInstance().getCusThreadRun(() -> {
            EDULogSQLBean sqlBean = new EDULogSQLBean();
            sqlBean.setLogContent(content);
            sqlBean.setLogLevel(level);
            sqlBean.setLogType(type);
            sqlBean.setPackageName(packageName);
            sqlBean.setTime(System.currentTimeMillis());
            sqlBean.setLogId(EDULogBaseUtils.getCommonId());
            sqlBean.setLogContentType(0);
            sqlBean.setLogStatus(0);
            sqlBean.setLogSource(logSource);

            if (mIEDULogSQL.addItem(sqlBean)) {
                EDUThreadManager.getInstance().runOnUiThread(() -> callback.onSuccess(sqlBean));
            } else {
                EDUThreadManager.getInstance().runOnUiThread(callback::onFail);
            }
        });
    }

    /**
     * Stores a record the caller has already filled in, unchanged; onSuccess receives the same
     * object that was passed in.
     */
    public synchronized void addItem(EDULogSQLBean sqlBean, final IEDUSQLExecCallback<EDULogSQLBean> callback) {
        if (null == sqlBean || null == callback || mIEDULogSQL == null) {
            if (null != callback) {
                callback.onFail();
            }
            return;
        }
        EDULogDBThreadHelper.getInstance().getCusThreadRun(() -> {
            EDULog.i(TAG, "addItem");
            if (mIEDULogSQL.addItem(sqlBean)) {
                EDUThreadManager.getInstance().runOnUiThread(() -> callback.onSuccess(sqlBean));
            } else {
                EDUThreadManager.getInstance().runOnUiThread(callback::onFail);
            }
        });
    }

    /**
     * Runs the insert on the calling thread rather than the database thread, so the caller must
     * not be on a thread that should not block. The result is still delivered through
     * runOnUiThread.
     */
    public synchronized void addItemWithoutThread(EDULogSQLBean sqlBean, final IEDUSQLExecCallback<EDULogSQLBean> callback) {
        if (null == sqlBean || null == callback || mIEDULogSQL == null) {
            if (null != callback) {
                callback.onFail();
            }
            return;
        }
        if (mIEDULogSQL.addItem(sqlBean)) {
            EDUThreadManager.getInstance().runOnUiThread(() -> callback.onSuccess(sqlBean));
        } else {
            EDUThreadManager.getInstance().runOnUiThread(callback::onFail);
        }
    }

    /**
     * callback is used without a null check, so it must be non-null even on the early failure
     * path.
     */
    @SuppressWarnings("unused")
    public synchronized void deleteLogById(String logId, String tableName, final IEDUBaseSQLExecCallback callback) {
        if (mIEDULogSQL == null) {
            callback.onFail();
            return;
        }
        EDULogDBThreadHelper.getInstance().getCusThreadRun(() -> {
            if (mIEDULogSQL.deleteLogById(logId, tableName)) {
                EDUThreadManager.getInstance().runOnUiThread(callback::onSuccess);
            } else {
                EDUThreadManager.getInstance().runOnUiThread(callback::onFail);
            }
        });
    }

    @SuppressWarnings("unused")
    public synchronized void updateLogStatusById(String logId, String tableName, int logStatus, final IEDUBaseSQLExecCallback callback) {
        if (mIEDULogSQL == null) {
            callback.onFail();
            return;
        }
        EDULogDBThreadHelper.getInstance().getCusThreadRun(() -> {
            if (mIEDULogSQL.updateItemStatus(logId, logStatus, tableName)) {
                EDUThreadManager.getInstance().runOnUiThread(callback::onSuccess);
            } else {
                EDUThreadManager.getInstance().runOnUiThread(callback::onFail);
            }
        });
    }

    @SuppressWarnings("unused")
    public synchronized void updateLogLevelById(String logId, String tableName, int logLevel, final IEDUBaseSQLExecCallback callback) {
        if (mIEDULogSQL == null) {
            callback.onFail();
            return;
        }
        EDULogDBThreadHelper.getInstance().getCusThreadRun(() -> {
            if (mIEDULogSQL.updateItemLevel(logId, logLevel, tableName)) {
                EDUThreadManager.getInstance().runOnUiThread(callback::onSuccess);
            } else {
                EDUThreadManager.getInstance().runOnUiThread(callback::onFail);
            }
        });
    }

    /**
     * A row that comes back without a logId counts as not found, so the caller gets onFail rather
     * than an empty bean.
     */
    @SuppressWarnings("unused")
    public synchronized void selectLogById(String logId, String tableName, final IEDUSQLExecCallback<EDULogSQLBean> callback) {
        if (mIEDULogSQL == null) {
            callback.onFail();
            return;
        }
        EDULogDBThreadHelper.getInstance().getCusThreadRun(() -> {
            EDULogSQLBean sqlBean = mIEDULogSQL.selectLogById(logId, tableName);
            if (sqlBean != null && !TextUtils.isEmpty(sqlBean.getLogId())) {
                EDUThreadManager.getInstance().runOnUiThread(() -> callback.onSuccess(sqlBean));
            } else {
                EDUThreadManager.getInstance().runOnUiThread(callback::onFail);
            }
        });
    }

    /**
     * Exceeding the configured maximum only logs a warning; the whole list is still inserted. For
     * example, with maxCacheNum 500 and 600 beans, one warning is logged and all 600 go to
     * addMulItems. onSuccess receives the caller's own list.
     */
    public synchronized void addMulItems(final List<EDULogSQLBean> sqlBeanList,
                                         final IEDUSQLExecCallback<List<EDULogSQLBean>> callback) {
        if (mIEDULogSQL == null) {
            callback.onFail();
            return;
        }

        if (EDULogListUtils.getSize(sqlBeanList) > getConfig().getMaxCacheNum()) {
            EDULog.w(TAG, String.format(Locale.CHINA, "本次数据数量超过阈值：maxSize=%d, curSize=%d",
                    getConfig().getMaxCacheNum(),
                    EDULogListUtils.getSize(sqlBeanList)));
        }

        EDULogDBThreadHelper.getInstance().getCusThreadRun(() -> {
            if (mIEDULogSQL.addMulItems(sqlBeanList)) {
                EDUThreadManager.getInstance().runOnUiThread(() -> callback.onSuccess(sqlBeanList));
            } else {
                EDUThreadManager.getInstance().runOnUiThread(callback::onFail);
            }
        });
    }

    /**
     * Every bean in the list gets the same status value; success or failure is reported once for
     * the whole batch.
     */
    public synchronized void updateMulLogsStatus(List<EDULogSQLBean> sqlBeanList, int logStatus, final IEDUBaseSQLExecCallback callback) {
        if (mIEDULogSQL == null) {
            callback.onFail();
            return;
        }
        EDULogDBThreadHelper.getInstance().getCusThreadRun(() -> {
            if (mIEDULogSQL.updateMulLogsStatus(sqlBeanList, logStatus)) {
                EDUThreadManager.getInstance().runOnUiThread(callback::onSuccess);
            } else {
                EDUThreadManager.getInstance().runOnUiThread(callback::onFail);
            }
        });
    }

    public synchronized void deleteMulLogs(List<EDULogSQLBean> sqlBeanList, final IEDUBaseSQLExecCallback callback) {
        if (mIEDULogSQL == null) {
            callback.onFail();
            return;
        }
        EDULogDBThreadHelper.getInstance().getCusThreadRun(() -> {
            if (mIEDULogSQL.deleteMulLogs(sqlBeanList)) {
                EDUThreadManager.getInstance().runOnUiThread(callback::onSuccess);
            } else {
                EDUThreadManager.getInstance().runOnUiThread(callback::onFail);
            }
        });
    }

    /**
     * onFail covers three cases the caller cannot tell apart: no DAO, uploads not allowed right
     * now, and a query that found no rows. The query parameters pass unchanged to
     * selectNeedUploadLogs.
     */
    public synchronized void selectHistoryData(
            boolean isInit,
            long lastUploadTime,
            long maxTimeInterval,
            int status,
            int maxLevel,
            int maxLogCount,
            IEDUSQLExecCallback<List<EDULogSQLBean>> callback) {

        if (mIEDULogSQL == null) {
            callback.onFail();
            return;
        }

        // Pending rows are handed to the offline file path through checkDataCountInDb, and the
        // caller gets onFail.
        if (!EDULogUploadManager.getInstance().checkCanUpload()) {
            EDULog.i(TAG, "上传条件不满足，禁用多表查询历史数据");
            // Goes through getInstance, which returns this same object, so the lock already held
            // here is simply taken again.
            EDULogStorageManager.getInstance().checkDataCountInDb();
            callback.onFail();
            return;
        }

        EDULogDBThreadHelper.getInstance().getCusThreadRun(() -> {
            List<EDULogSQLBean> sqlBeanList = mIEDULogSQL.selectNeedUploadLogs(
                    isInit, lastUploadTime, maxTimeInterval, status, maxLevel, maxLogCount);
            if (EDULogListUtils.isEmpty(sqlBeanList)) {
                EDUThreadManager.getInstance().runOnUiThread(callback::onFail);
            } else {
                EDUThreadManager.getInstance().runOnUiThread(() -> callback.onSuccess(sqlBeanList));
            }
        });
    }

    /**
     * Gathers status-2 rows from every table into one list and removes them with a single
     * deleteMulLogs call. A table that is named but has no such rows adds nothing. If nothing is
     * found, success is logged without a delete. A null table list is logged as a failure.
     */
    private synchronized void deleteAllSpamData() {
        if (null == mIEDULogSQL) {
            return;
        }
        EDULogDBThreadHelper.getInstance().getCusThreadRun(() -> {
            List<String> tableNames = mIEDULogSQL.selectAllTableNames();
            if (null != tableNames) {
                List<EDULogSQLBean> spamSQLData = new ArrayList<>();
                for (String tableName : tableNames) {
                    // Empty table names are skipped rather than queried.
                    if (TextUtils.isEmpty(tableName)) {
                        continue;
                    }
                    // 状态为2的日志视为废弃数据
                    List<EDULogSQLBean> spamRows = mIEDULogSQL.selectLogByStatus(tableName, 2);
                    if (EDULogListUtils.isEmpty(spamRows)) {
                        continue;
                    }
                    spamSQLData.addAll(spamRows);
                }
                if (!EDULogListUtils.isEmpty(spamSQLData)) {
                    if (mIEDULogSQL.deleteMulLogs(spamSQLData)) {
                        EDULog.i(TAG, "deleteAllSpamData success");
                    } else {
                        EDULog.i(TAG, "deleteAllSpamData fail");
                    }
                } else {
                    EDULog.i(TAG, "deleteAllSpamData success");
                }
            } else {
                EDULog.i(TAG, "deleteAllSpamData fail");
            }
        });
    }

    /**
     * Only delegates to OfflineLogManager.queryAndStoreAsFile; nothing is counted here.
     * selectHistoryData calls it to move pending rows to files while uploading is blocked.
     */
    public synchronized void checkDataCountInDb() {

        OfflineLogManager.getInstance().queryAndStoreAsFile();
    }

    /**
     * 查看各类型数据写入数量
     */
    public void testDataCount() {
        EDULog.i(TAG, "data in LOG_SOURCE_STAS");
        mIEDULogSQL.queryAllDataByType(EDULogUploadConfig.LOG_SOURCE_STAS);
        EDULog.i(TAG, "data in LOG_SOURCE_APM");
        mIEDULogSQL.queryAllDataByType(EDULogUploadConfig.LOG_SOURCE_APM);
        EDULog.i(TAG, "data in cache file " + EDULogListUtils.getSize(EDULogCacheManager.getInstance().getCacheListSync()));
    }

    /**
     * The same fixed message is returned for any list, including null; the argument is never read.
     */
    private String parseIdxStr(List<Long> idxIdList) {
        return "非调试状态，不转化idxId";
    }

}
