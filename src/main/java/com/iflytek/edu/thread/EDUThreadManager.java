/*
 * Runs callbacks either on background pools from EDUThreadPoolHelp's builder (cached or
 * single-thread, optionally named) or on the Android main thread. One lazily created, process-wide
 * instance holds the only state: a main-looper Handler that runOnUiThread creates on first use and
 * then reuses. The pool methods keep nothing between calls. Each one asks the builder for an
 * executor and hands it a lambda that forwards to the caller's DealWithRunnable.
 */
package com.iflytek.edu.thread;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.iflytek.edu.thread.builder.EDUThreadPoolHelp;

/**
 * 功能描述：线程池管理
 */
public class EDUThreadManager {

    private static final String TAG = "教育BG统一线程池管理";

    private static EDUThreadManager instance;

    private EDUThreadManager() {
    }

    /**
     * The outer null test avoids taking the lock once the instance exists. The inner test stops
     * two threads that both saw null from each creating an instance.
     */
    public static EDUThreadManager getInstance() {
        if (instance == null) {
            synchronized (EDUThreadManager.class) {
                if (instance == null) {
                    instance = new EDUThreadManager();
                }
            }
        }
        return instance;
    }

    /**
     * Work item for the pool methods; dealWithCallBack runs on a pool thread, not on the caller's
     * thread.
     */
    public interface DealWithRunnable {
        void dealWithCallBack();
    }

    /**
     * @param runnable 可缓存线程池
     */
    public void getThreadRun(final DealWithRunnable runnable) {
        EDUThreadPoolHelp.Builder.cached().builder().execute(() -> runnable.dealWithCallBack());
    }

    /**
     * @param runnable 可缓存线程池
     */
    public void getThreadRun(String threadName, final DealWithRunnable runnable) {
        EDUThreadPoolHelp.Builder.cached().name(threadName).builder().execute(() -> runnable.dealWithCallBack());
    }

    /**
     * @param runnable 单线程线程池
     */
    public void getSingleThreadRun(String threadName, final DealWithRunnable runnable) {
        EDUThreadPoolHelp.Builder.single().name(threadName).builder().execute(() -> runnable.dealWithCallBack());
    }

    /**
     * @param runnable 单线程线程池
     */
    public void getSingleThreadRun(final DealWithRunnable runnable) {
        EDUThreadPoolHelp.Builder.single().builder().execute(() -> runnable.dealWithCallBack());
    }

    /**
     * Created on the first runOnUiThread call and bound to the main looper, so every post lands on
     * the main thread.
     */
    private Handler mHandler;
    /**
     * 在主线程执行，当前已是主线程时直接运行
     */
    public void runOnUiThread(Runnable action) {
        try {
            if (mHandler == null) {
                mHandler = new Handler(Looper.getMainLooper());
            }
            // Comparing loopers detects the main thread. There the action runs synchronously
            // before this method returns; from any other thread it is queued and runs later.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                action.run();
            } else {
                mHandler.post(action);
            }
        } catch (Exception exception) {
            // String.valueOf turns a null message into the text "null", so Log.e always gets a
            // string; the exception is then rethrown to the caller unchanged.
            Log.e(TAG, String.valueOf(exception.getMessage()));
            throw exception;
        }
    }
}
