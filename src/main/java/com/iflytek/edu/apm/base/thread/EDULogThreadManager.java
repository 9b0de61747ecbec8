/*
 * Lazily created singleton that forwards tasks to EDUThreadManager. With a thread name the task
 * goes to that name's single-thread executor; without one it goes through getThreadRun, with no
 * ordering by name.
 */
package com.iflytek.edu.apm.base.thread;

import com.iflytek.edu.thread.EDUThreadManager;

/**
 * 日志SDK的任务线程：同名任务在同一个单线程池中按提交顺序执行
 */
public class EDULogThreadManager {

    private static volatile EDULogThreadManager sInstance;

    private EDULogThreadManager() {
    }

    public static EDULogThreadManager getInstance() {
        if (sInstance == null) {
            synchronized (EDULogThreadManager.class) {
                if (sInstance == null) {
                    sInstance = new EDULogThreadManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Give the same threadName to tasks that must not overlap and must run in submission order.
     */
    public void getCusThreadRun(String threadName, EDUThreadManager.DealWithRunnable runnable) {
        EDUThreadManager.getInstance().getSingleThreadRun(threadName, runnable);
    }

    public void getCusThreadRun(EDUThreadManager.DealWithRunnable runnable) {
        EDUThreadManager.getInstance().getThreadRun(runnable);
    }
}
