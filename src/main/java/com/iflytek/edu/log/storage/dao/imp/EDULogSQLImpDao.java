/*
 * Singleton DAO over one SQLCipher database. Every public method except getInstance is
 * synchronized on the instance and opens the writable database lazily with the passphrase
 * constant. Most methods catch failures and report them as false, null or an empty list. Batch
 * writes go through inTransaction, which wraps a per-row operation in one transaction, and all row
 * reads share query, which orders rows by level, then time. Several methods take a table name and
 * fall back to edu_log_info when it is empty, while inserts, batch deletes, batch updates and
 * queryAllDataByType always use edu_log_info.
 */
package com.iflytek.edu.log.storage.dao.imp;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.iflytek.edu.apm.base.utils.EDULog;
import com.iflytek.edu.log.storage.bean.EDULogSQLBean;
import com.iflytek.edu.log.storage.dao.inter.IEDULogSQLDao;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 日志数据库（SQLCipher加密库），日志行存于表 edu_log_info
 */
public class EDULogSQLImpDao implements IEDULogSQLDao {

    private static final String TAG = "EDULogSQLImpDao";

    /**
     * 数据库口令
     */
    public static final String MAGIC = "edu_log_storage_key";

    private static final String DB_NAME = "edu_log.db";
    /**
     * onUpgrade is empty, so raising this version would run no migration.
     */
    private static final int DB_VERSION = 1;
    public static final String TABLE_NAME = "edu_log_info";

    private static final String COL_LOG_ID = "logId";
    private static final String COL_CONTENT = "logContent";
    private static final String COL_LEVEL = "logLevel";
    private static final String COL_TYPE = "logType";
    private static final String COL_PKG = "packageName";
    private static final String COL_TIME = "time";
    private static final String COL_CONTENT_TYPE = "logContentType";
    private static final String COL_STATUS = "logStatus";
    private static final String COL_SOURCE = "logSource";

    /**
     * Guarded by the class lock in getInstance.
     */
    private static EDULogSQLImpDao INSTANCE;
    private final SQLiteOpenHelper mHelper;

    private EDULogSQLImpDao(Context context) {
        // The database file is not opened here; SQLiteOpenHelper opens it, and runs onCreate for a
        // new file, on the first db() call.
        mHelper = new SQLiteOpenHelper(context.getApplicationContext(), DB_NAME, null, DB_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // logId is the primary key, so inserting an existing id fails; insert then returns
                // -1, and in a batch the whole batch rolls back.
                db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                        + COL_LOG_ID + " TEXT PRIMARY KEY, "
                        + COL_CONTENT + " TEXT, "
                        + COL_LEVEL + " INTEGER, "
                        + COL_TYPE + " TEXT, "
                        + COL_PKG + " TEXT, "
                        + COL_TIME + " INTEGER, "
                        + COL_CONTENT_TYPE + " INTEGER, "
                        + COL_STATUS + " INTEGER, "
                        + COL_SOURCE + " TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static synchronized EDULogSQLImpDao getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new EDULogSQLImpDao(context);
        }
        return INSTANCE;
    }

    /**
     * Returns the helper's cached open database, reopening it after setDBStatus(false) has closed
     * it.
     */
    private SQLiteDatabase db() {
        return mHelper.getWritableDatabase(MAGIC);
    }

    /**
     * For example, null or "" gives edu_log_info, and "other" stays "other".
     */
    private static String table(String tableName) {
        return TextUtils.isEmpty(tableName) ? TABLE_NAME : tableName;
    }

    /**
     * True opens the database early, creating the table on first use; false closes the helper
     * until the next db() call. Exceptions are not caught here.
     */
    @Override
    public synchronized void setDBStatus(boolean isOpen) {
        if (isOpen) {
            db();
        } else {
            mHelper.close();
        }
    }

    /**
     * Insert returns the new row id, or -1 when the row is rejected, for example for a duplicate
     * logId.
     */
    @Override
    public synchronized boolean addItem(EDULogSQLBean bean) {
        try {
            return db().insert(TABLE_NAME, null, toValues(bean)) > -1;
        } catch (Throwable e) {
            EDULog.printStackTrace(e);
            return false;
        }
    }

    /**
     * One failed insert rolls back all of them; for example, three beans where the second repeats
     * an existing id insert nothing and return false.
     */
    @Override
    public synchronized boolean addMulItems(List<EDULogSQLBean> beans) {
        return inTransaction(beans, (db, bean) -> db.insert(TABLE_NAME, null, toValues(bean)) > -1);
    }

    /**
     * 对每条日志执行的操作，返回false时整批回滚
     */
    private interface RowOp {
        boolean run(SQLiteDatabase db, EDULogSQLBean bean);
    }

    /**
     * 在一个事务中对每条日志执行op；op返回false或抛出异常时回滚并返回false
     */
    private boolean inTransaction(List<EDULogSQLBean> beans, RowOp op) {
        // A null list returns false. An empty list commits an empty transaction and returns true.
        if (beans == null) {
            return false;
        }
        // Opened outside the try, so a failure to open propagates to the caller instead of
        // returning false.
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            for (EDULogSQLBean bean : beans) {
                if (!op.run(db, bean)) {
                    // Returning here still runs endTransaction in finally, but without
                    // setTransactionSuccessful, so every earlier row in the batch is rolled back.
                    return false;
                }
            }
            // Marked only after all rows have passed, so that endTransaction commits the whole
            // batch together.
            db.setTransactionSuccessful();
            return true;
        } catch (Throwable e) {
            EDULog.printStackTrace(e);
            return false;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * True only when a row was removed; an unknown id gives false.
     */
    @Override
    public synchronized boolean deleteLogById(String logId, String tableName) {
        try {
            return db().delete(table(tableName), COL_LOG_ID + "=?", new String[]{logId}) > 0;
        } catch (Throwable e) {
            EDULog.printStackTrace(e);
            return false;
        }
    }

    /**
     * The delete count is ignored, so ids that are already gone do not fail the batch.
     */
    @Override
    public synchronized boolean deleteMulLogs(List<EDULogSQLBean> beans) {
        return inTransaction(beans, (db, bean) -> {
            db.delete(TABLE_NAME, COL_LOG_ID + "=?", new String[]{bean.getLogId()});
            return true;
        });
    }

    @Override
    public synchronized boolean updateItemStatus(String logId, int status, String tableName) {
        return updateColumn(logId, COL_STATUS, status, tableName);
    }

    @Override
    public synchronized boolean updateItemLevel(String logId, int level, String tableName) {
        return updateColumn(logId, COL_LEVEL, level, tableName);
    }

    /**
     * Shared by the status and level updates. It returns true only when some row with this logId
     * changed, so an unknown id gives false.
     */
    private boolean updateColumn(String logId, String column, int value, String tableName) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(column, value);
            return db().update(table(tableName), cv, COL_LOG_ID + "=?", new String[]{logId}) > 0;
        } catch (Throwable e) {
            EDULog.printStackTrace(e);
            return false;
        }
    }

    @Override
    public synchronized boolean updateMulLogsStatus(List<EDULogSQLBean> beans, int status) {
        // One ContentValues is reused for every row, and ids without a row are not treated as
        // failures.
        ContentValues cv = new ContentValues();
        cv.put(COL_STATUS, status);
        return inTransaction(beans, (db, bean) -> {
            db.update(TABLE_NAME, cv, COL_LOG_ID + "=?", new String[]{bean.getLogId()});
            return true;
        });
    }

    @Override
    public synchronized EDULogSQLBean selectLogById(String logId, String tableName) {
        // query also returns an empty list on error, so null means either a missing row or a
        // failed read.
        List<EDULogSQLBean> list = query(table(tableName), COL_LOG_ID + "=?", new String[]{logId}, null);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * 按状态与级别（不高于maxLevel）选取待上传日志，级别小的、时间早的优先；
     * 非初始化时只取上次上传前maxTimeInterval以内写入的日志
     */
    @Override
    public synchronized List<EDULogSQLBean> selectNeedUploadLogs(boolean isInit, long lastUploadTime, long maxTimeInterval,
                                                                 int status, int maxLevel, int maxLogCount) {
        // For example, status 0, maxLevel 2, lastUploadTime 10000 and maxTimeInterval 3000 select
        // rows with status 0, level at most 2 and time of at least 7000; with isInit, the time
        // bound is dropped.
        String selection = COL_STATUS + "=? AND " + COL_LEVEL + "<=?";
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(status));
        args.add(String.valueOf(maxLevel));
        if (!isInit) {
            selection += " AND " + COL_TIME + ">=?";
            args.add(String.valueOf(lastUploadTime - maxTimeInterval));
        }
        // The limit applies only when maxLogCount is positive; zero or a negative value returns
        // all matching rows.
        return query(TABLE_NAME, selection, args.toArray(new String[0]),
                maxLogCount > 0 ? String.valueOf(maxLogCount) : null);
    }

    /**
     * Checks only for edu_log_info, so the result is empty or holds that single name; null signals
     * an error.
     */
    @Override
    public synchronized List<String> selectAllTableNames() {
        List<String> names = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db().rawQuery("SELECT name FROM sqlite_master WHERE type=? AND name=?",
                    new String[]{"table", TABLE_NAME});
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        } catch (Throwable e) {
            EDULog.printStackTrace(e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return names;
    }

    @Override
    public synchronized List<EDULogSQLBean> selectLogByStatus(String tableName, int status) {
        return query(table(tableName), COL_STATUS + "=?", new String[]{String.valueOf(status)}, null);
    }

    /**
     * Counts are logged for each source queried; an error yields an empty list and a count of 0.
     */
    @Override
    public synchronized List<EDULogSQLBean> queryAllDataByType(String logSource) {
        List<EDULogSQLBean> list = query(TABLE_NAME, COL_SOURCE + "=?", new String[]{logSource}, null);
        EDULog.i(TAG, logSource + " count=" + list.size());
        return list;
    }

    /**
     * Passing null columns selects all columns. Rows come back by level ascending, then time
     * ascending, and the limit string is applied when it is not null.
     */
    private List<EDULogSQLBean> query(String tableName, String selection, String[] args, String limit) {
        List<EDULogSQLBean> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db().query(tableName, null, selection, args, null, null,
                    COL_LEVEL + " ASC, " + COL_TIME + " ASC", limit);
            while (cursor.moveToNext()) {
                EDULogSQLBean bean = new EDULogSQLBean();
                // Columns are looked up by name, so the column order in the table does not matter.
                bean.setLogId(cursor.getString(cursor.getColumnIndex(COL_LOG_ID)));
                bean.setLogContent(cursor.getString(cursor.getColumnIndex(COL_CONTENT)));
                bean.setLogLevel(cursor.getInt(cursor.getColumnIndex(COL_LEVEL)));
                bean.setLogType(cursor.getString(cursor.getColumnIndex(COL_TYPE)));
                bean.setPackageName(cursor.getString(cursor.getColumnIndex(COL_PKG)));
                bean.setTime(cursor.getLong(cursor.getColumnIndex(COL_TIME)));
                bean.setLogContentType(cursor.getInt(cursor.getColumnIndex(COL_CONTENT_TYPE)));
                bean.setLogStatus(cursor.getInt(cursor.getColumnIndex(COL_STATUS)));
                bean.setLogSource(cursor.getString(cursor.getColumnIndex(COL_SOURCE)));
                list.add(bean);
            }
        } catch (Throwable e) {
            // On an error midway, the rows already read are still returned, so the list may be
            // partial.
            EDULog.printStackTrace(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Maps all nine bean fields onto their columns; it is used for single and batch inserts.
     */
    private static ContentValues toValues(EDULogSQLBean bean) {
        ContentValues cv = new ContentValues();
        cv.put(COL_LOG_ID, bean.getLogId());
        cv.put(COL_CONTENT, bean.getLogContent());
        cv.put(COL_LEVEL, bean.getLogLevel());
        cv.put(COL_TYPE, bean.getLogType());
        cv.put(COL_PKG, bean.getPackageName());
        cv.put(COL_TIME, bean.getTime());
        cv.put(COL_CONTENT_TYPE, bean.getLogContentType());
        cv.put(COL_STATUS, bean.getLogStatus());
        cv.put(COL_SOURCE, bean.getLogSource());
        return cv;
    }
}
