/*
 * Reads and writes preference values through a content provider rather than directly. init builds
 * a content URI for the spData path under the package's .EDULogDataProvider authority and keeps
 * the ContentResolver. Every putSp method then inserts a row holding SP_KEY and SP_VAL, and every
 * getSp method queries that URI. Reads pass their parameters through the query arguments: the
 * projection holds a type name and the default as text, and the selection holds the key. Until
 * init has run with a non-null context, every call only logs a warning and either writes nothing
 * or returns the caller's default.
 */
package com.iflytek.edu.log.bizbase.process;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.iflytek.edu.apm.base.utils.EDULog;

public class EDUProcessSyncManager {
    /**
     * Lazily created in getInstance; the synchronized accessor keeps two threads from each
     * creating an instance.
     */
    private static EDUProcessSyncManager INSTANCE;

    private static final String TAG = "EDUProcessSyncManager";
    private Context mContext;
    private Uri mSpUri;

    /**
     * Assigned by init in the same call as mSpUri and mContext; the methods check only those two
     * before using it.
     */
    ContentResolver mContentResolver;


    public static synchronized EDUProcessSyncManager getInstance() {
        if (null == INSTANCE) {
            INSTANCE = new EDUProcessSyncManager();
        }

        return INSTANCE;
    }

    private EDUProcessSyncManager() {
    }

    /**
     * A null context returns early and keeps any earlier state, while a repeat call with a new
     * context replaces the URI and resolver. The authority uses the application context's package
     * name, matching the one EDULogSPHelper registers.
     */
    public void init(Context context) {
        if (context == null) {
            return;
        }

        mContext = context;
        mSpUri = new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(mContext.getApplicationContext().getPackageName() + ".EDULogDataProvider")
                .path("spData")
                .build();
        mContentResolver = context.getContentResolver();
    }

    /**
     * Requires a non-empty key and a non-null value; an insert failure is logged and swallowed, so
     * callers get no signal that the write failed.
     */
    public void putSpString(String key, String value) {
        if (mSpUri != null && mContext != null && !TextUtils.isEmpty(key) && value != null) {
            try {
                ContentValues contentValues = new ContentValues();
                contentValues.put("SP_KEY", key);
                contentValues.put("SP_VAL", value);
                mContentResolver.insert(mSpUri, contentValues);
            } catch (Throwable e) {
                EDULog.printStackTrace(e);
            }

            return;
        }

        EDULog.w(TAG, "putSpData invalid data");
    }

    /**
     * Same insert as putSpString, with the long stored in SP_VAL as a Long; a primitive needs no
     * null check on the value.
     */
    public void putSpLong(String key, long value) {
        if (mSpUri != null && mContext != null && !TextUtils.isEmpty(key)) {
            try {
                ContentValues contentValues = new ContentValues();
                contentValues.put("SP_KEY", key);
                contentValues.put("SP_VAL", value);
                mContentResolver.insert(mSpUri, contentValues);
            } catch (Throwable e) {
                EDULog.printStackTrace(e);
            }

            return;
        }

        EDULog.w(TAG, "putSpData invalid data");
    }

    /**
     * Same insert, with SP_VAL stored as an Integer.
     */
    public void putSpInt(String key, int value) {
        if (mSpUri != null && mContext != null && !TextUtils.isEmpty(key)) {
            try {
                ContentValues contentValues = new ContentValues();
                contentValues.put("SP_KEY", key);
                contentValues.put("SP_VAL", value);
                mContentResolver.insert(mSpUri, contentValues);
            } catch (Throwable e) {
                EDULog.printStackTrace(e);
            }

            return;
        }

        EDULog.w(TAG, "putSpData invalid data");
    }

    public void putSpFloat(String key, float value) {
        if (mSpUri != null && mContext != null && !TextUtils.isEmpty(key)) {
            try {
                ContentValues contentValues = new ContentValues();
                contentValues.put("SP_KEY", key);
                contentValues.put("SP_VAL", value);
                mContentResolver.insert(mSpUri, contentValues);
            } catch (Throwable e) {
                EDULog.printStackTrace(e);
            }

            return;
        }

        EDULog.w(TAG, "putSpData invalid data");
    }

    public void putSpBoolean(String key, boolean value) {
        if (mSpUri != null && mContext != null && !TextUtils.isEmpty(key)) {
            try {
                ContentValues contentValues = new ContentValues();
                contentValues.put("SP_KEY", key);
                contentValues.put("SP_VAL", value);
                mContentResolver.insert(mSpUri, contentValues);
            } catch (Throwable e) {
                EDULog.printStackTrace(e);
            }

            return;
        }

        EDULog.w(TAG, "putSpData invalid data");
    }

    /**
     * Returns defaultValue when not initialised, when the key is empty, when the resolver returns
     * no cursor, or when the query or read throws; otherwise it returns column 0 of the first row.
     */
    public String getSpString(String key, String defaultValue) {
        String result = defaultValue;
        if (mSpUri != null && mContext != null && !TextUtils.isEmpty(key)) {
            try {
                // The projection carries "String" and the default as text, and the selection
                // carries the key; a null default travels as the text "null" because
                // String.valueOf is used.
                try (Cursor cursor = mContentResolver.query(mSpUri, new String[]{"String", String.valueOf(defaultValue)}, key, null,
                        null)) {
                    if (cursor == null) {
                        return result;
                    }

                    // The result of moveToFirst is not checked; on an empty cursor the read below
                    // throws, and the catch returns defaultValue.
                    cursor.moveToFirst();
                    result = cursor.getString(0);
                }
            } catch (Throwable e) {
                EDULog.printStackTrace(e);
                return defaultValue;
            }

            return result;
        }

        EDULog.w(TAG, "getSpData invalid data");
        return result;
    }

    /**
     * Same flow as getSpString with type name "Integer"; the default travels as decimal text, so 5
     * becomes "5", and column 0 is read with getInt.
     */
    public int getSpInt(String key, int defaultValue) {
        int result = defaultValue;
        if (mSpUri != null && mContext != null && !TextUtils.isEmpty(key)) {
            try {
                try (Cursor cursor = mContentResolver.query(mSpUri, new String[]{"Integer", String.valueOf(defaultValue)}, key, null,
                        null)) {
                    if (cursor == null) {
                        return result;
                    }

                    cursor.moveToFirst();
                    result = cursor.getInt(0);
                }
            } catch (Throwable e) {
                EDULog.printStackTrace(e);
                return defaultValue;
            }

            return result;
        }

        EDULog.w(TAG, "getSpData invalid data");
        return result;
    }

    /**
     * Type name "Long"; for example -1 is sent as "-1" and the result is read with getLong.
     */
    public long getSpLong(String key, long defaultValue) {
        long result = defaultValue;
        if (mSpUri != null && mContext != null && !TextUtils.isEmpty(key)) {
            try {
                try (Cursor cursor = mContentResolver.query(mSpUri, new String[]{"Long", String.valueOf(defaultValue)}, key, null,
                        null)) {
                    if (cursor == null) {
                        return result;
                    }

                    cursor.moveToFirst();
                    result = cursor.getLong(0);
                }
            } catch (Throwable e) {
                EDULog.printStackTrace(e);
                return defaultValue;
            }

            return result;
        }

        EDULog.w(TAG, "getSpData invalid data");
        return result;
    }

    /**
     * Type name "Float"; String.valueOf gives text such as "1.5", and the result is read with
     * getFloat.
     */
    public float getSpFloat(String key, float defaultValue) {
        float result = defaultValue;
        if (mSpUri != null && mContext != null && !TextUtils.isEmpty(key)) {
            try {
                try (Cursor cursor = mContentResolver.query(mSpUri, new String[]{"Float", String.valueOf(defaultValue)}, key, null,
                        null)) {
                    if (cursor == null) {
                        return result;
                    }

                    cursor.moveToFirst();
                    result = cursor.getFloat(0);
                }
            } catch (Throwable e) {
                EDULog.printStackTrace(e);
                return defaultValue;
            }

            return result;
        }

        EDULog.w(TAG, "getSpData invalid data");
        return result;
    }

    /**
     * Type name "Boolean", with the default sent as "true" or "false".
     */
    public boolean getSpBoolean(String key, boolean defaultValue) {
        boolean result = defaultValue;
        if (mSpUri != null && mContext != null && !TextUtils.isEmpty(key)) {
            try {
                try (Cursor cursor = mContentResolver.query(mSpUri, new String[]{"Boolean", String.valueOf(defaultValue)}, key, null,
                        null)) {
                    if (cursor == null) {
                        return result;
                    }

                    cursor.moveToFirst();
                    // Column 0 is read as text and compared with "true", so only that exact string
                    // yields true; "TRUE", "1" or null all yield false.
                    result = TextUtils.equals(cursor.getString(0), Boolean.TRUE.toString());
                }
            } catch (Throwable e) {
                EDULog.printStackTrace(e);
                return defaultValue;
            }

            return result;
        }

        EDULog.w(TAG, "getSpData invalid data");
        return result;
    }
}
