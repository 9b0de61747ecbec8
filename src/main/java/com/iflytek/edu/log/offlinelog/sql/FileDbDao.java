/*
 * Stores and looks up the key tied to each offline log file in one table of an SQLCipher database,
 * in rows of file_key and file_name. Each public method first passes the shared connection and the
 * table name to DbHelper.setTableWithoutOpenClose, then runs one insert, query or delete. The
 * connection comes from openDataBase, which reopens it only when it is missing or closed.
 * closeDataBase leaves it open, so it is reused across calls.
 */
package com.iflytek.edu.log.offlinelog.sql;

import android.content.ContentValues;
import android.content.Context;

import com.iflytek.edu.apm.base.utils.EDULog;
import com.iflytek.edu.log.storage.dao.imp.EDULogSQLImpDao;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Package: com.iflytek.edu.log.offlinelog.sql
 * ClassName: FileDbDao
 */
public class FileDbDao {

    private static final String TAG = "FileDbDao";
    private static FileDbDao INSTANCE;

    private final DbHelper mEduSQLiteOpenHelper;
    /**
     * volatile so that a reopened connection is seen by other threads; it is assigned only inside
     * synchronized openDataBase.
     */
    private volatile SQLiteDatabase mSQLiteDatabase;

    private String TABLE_NAME = "file_key_name";
    public String TABLE_COL_KEY = "file_key";
    public String TABLE_COL_NAME = "file_name";

    private FileDbDao(Context context) {
        this.mEduSQLiteOpenHelper = DbHelper.getInstance(context);
    }

    public static synchronized FileDbDao getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new FileDbDao(context);
        }
        return INSTANCE;
    }

    private synchronized SQLiteDatabase openDataBase() {
        if (mSQLiteDatabase == null || !mSQLiteDatabase.isOpen()) {
            // The writable database is opened with the passphrase constant from EDULogSQLImpDao,
            // which has to match the one used when the database file was created.
            mSQLiteDatabase = mEduSQLiteOpenHelper.getWritableDatabase(EDULogSQLImpDao.MAGIC);
        }
        return mSQLiteDatabase;
    }

    private synchronized void closeDataBase() {
        //ignore
    }

    public synchronized boolean addKey(String key, String fileName) {
        boolean success = false;
        try {
            mEduSQLiteOpenHelper.setTableWithoutOpenClose(openDataBase(), TABLE_NAME);
            ContentValues cv = new ContentValues();
            cv.put(TABLE_COL_KEY, key);
            cv.put(TABLE_COL_NAME, fileName);
            // insert returns -1 on failure, so any row id above -1 counts as success.
            long res = openDataBase().insert(TABLE_NAME, null, cv);
            success = res > -1;
        } catch (Throwable throwable) {
            EDULog.printStackTrace(throwable);
        } finally {
            closeDataBase();
        }
        return success;
    }

    /**
     * 通过文件名查询密钥
     *
     * @param fileName 文件名
     * @return 密钥 key
     */
    public synchronized String selectKeyByName(String fileName) {
        String key = "";
        Cursor cursor = null;
        try {
            mEduSQLiteOpenHelper.setTableWithoutOpenClose(openDataBase(), TABLE_NAME);
            // Only the first matching row is read; if none matches or the query throws, the
            // initial empty key is returned.
            cursor = openDataBase().query(TABLE_NAME, null, TABLE_COL_NAME + "=?", new String[]{fileName}, null, null, null);
            if (null != cursor && cursor.moveToNext()) {
                key = cursor.getString(cursor.getColumnIndex(TABLE_COL_KEY));
            }
        } catch (Throwable throwable) {
            EDULog.printStackTrace(throwable);
        } finally {
            // The cursor is closed in finally, so it is released even when reading the column
            // throws.
            if (null != cursor) {
                cursor.close();
            }
            closeDataBase();
        }
        return key;
    }

    public boolean deleteKey(String key) {
        boolean success = false;
        try {
            mEduSQLiteOpenHelper.setTableWithoutOpenClose(openDataBase(), TABLE_NAME);
            long res = openDataBase().delete(TABLE_NAME, TABLE_COL_KEY + "=?", new String[]{key});
            success = res > -1;
        } catch (Throwable throwable) {
            EDULog.printStackTrace(throwable);
        } finally {
            closeDataBase();
        }
        return success;
    }
}
