/*
 * Runs database work on one named worker thread through EDUThreadManager's single-thread runner,
 * so submitted tasks execute one after another. The helper is a lazily created singleton behind a
 * synchronized getter.
 */
package com.iflytek.edu.log.storage.helper;

import com.iflytek.edu.thread.EDUThreadManager;

/**
 * 数据库操作线程：所有数据库任务在同一条线程上依次执行
 */
public class EDULogDBThreadHelper {

    private static final String DB_THREAD_NAME = "EDULogDB";
    private static EDULogDBThreadHelper INSTANCE;

    private EDULogDBThreadHelper() {
    }

    public static synchronized EDULogDBThreadHelper getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new EDULogDBThreadHelper();
        }
        return INSTANCE;
    }

    public void getCusThreadRun(EDUThreadManager.DealWithRunnable runnable) {
        EDUThreadManager.getInstance().getSingleThreadRun(DB_THREAD_NAME, runnable);
    }
}
