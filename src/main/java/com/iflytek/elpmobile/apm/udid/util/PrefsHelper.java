/*
 * Lazy singleton wrapping a private SharedPreferences file for udid values. Each call looks up the
 * file through AppThreads' Context, so until AppThreads.init has run, reads return the default and
 * writes are dropped.
 */
package com.iflytek.elpmobile.apm.udid.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * udid的SharedPreferences读写，Context取自AppThreads
 */
public class PrefsHelper {

    private static final String PREFS_NAME = "edu_udid";
    /**
     * Volatile so that double-checked locking never exposes a partly built instance to another
     * thread.
     */
    private static volatile PrefsHelper instance;

    public static PrefsHelper getInstance() {
        if (instance == null) {
            synchronized (PrefsHelper.class) {
                if (instance == null) {
                    instance = new PrefsHelper();
                }
            }
        }
        return instance;
    }

    private SharedPreferences prefs() {
        Context context = AppThreads.getContext();
        return context == null ? null : context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        SharedPreferences sp = prefs();
        return sp == null ? defValue : sp.getString(key, defValue);
    }

    /**
     * @param commit true时同步写入，否则异步apply
     */
    public void putString(String key, String value, boolean commit) {
        SharedPreferences sp = prefs();
        if (sp == null) {
            return;
        }
        SharedPreferences.Editor editor = sp.edit().putString(key, value);
        if (commit) {
            // commit blocks until the value is written to disk, while apply returns at once and
            // writes in the background.
            editor.commit();
        } else {
            editor.apply();
        }
    }
}
