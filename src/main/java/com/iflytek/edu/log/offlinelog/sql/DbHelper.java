/*
 * Process-wide helper for the key database edu_log_offline.db, built once from the application
 * context by getInstance. onCreate and onUpgrade do nothing, so each table is added on demand with
 * setTableWithoutOpenClose on a database the caller has already opened.
 */
package com.iflytek.edu.log.offlinelog.sql;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * 离线文件密钥库（SQLCipher加密库）
 */
public class DbHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "edu_log_offline.db";
    private static final int DB_VERSION = 1;
    private static DbHelper INSTANCE;

    private DbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static synchronized DbHelper getInstance(Context context) {
        if (INSTANCE == null) {
            // The application context keeps the singleton from holding a shorter-lived context.
            INSTANCE = new DbHelper(context.getApplicationContext());
        }
        return INSTANCE;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * 表不存在时建表（密钥, 文件名），不开关数据库
     */
    public boolean setTableWithoutOpenClose(SQLiteDatabase db, String table) {
        // The table name is concatenated into the statement. IF NOT EXISTS makes repeated calls
        // harmless, and failures surface as exceptions from execSQL rather than as false.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (file_key TEXT, file_name TEXT)");
        return true;
    }
}
