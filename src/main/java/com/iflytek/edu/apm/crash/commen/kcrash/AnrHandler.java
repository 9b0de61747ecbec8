/*
 * Watches the main thread from a daemon thread. Each round posts a flag-setting task to the main
 * looper, sleeps ANR_TIMEOUT_MS, and then polls every CHECK_INTERVAL_MS while the flag stays
 * unset. One blocked stretch yields at most one report; when mCheckProcessState is true, the
 * report also waits for the system to mark the process NOT_RESPONDING. report sends the main
 * thread's stack through TombstoneWriter to the callback, and init should run before start.
 */
package com.iflytek.edu.apm.crash.commen.kcrash;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.iflytek.edu.apm.base.utils.EDULog;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * ANR 捕获：看门狗线程向主线程投递一个空任务，超过 {@link #ANR_TIMEOUT_MS} 未执行即视为主线程阻塞，
 * 把主线程堆栈写入 *.anr.kcrash 并回调；每次阻塞只上报一次。
 * checkProcessState 为 true 时，还要系统把本进程标为 NOT_RESPONDING 才上报。
 */
final class AnrHandler {
    private static final String TAG = "KCrash";
    static final String SUFFIX = ".anr.kcrash";
    static final long ANR_TIMEOUT_MS = 5000;
    private static final long CHECK_INTERVAL_MS = 500;
    private static final AnrHandler INSTANCE = new AnrHandler();

    private Context mContext;
    private volatile ICrashCallback mCallback;
    private volatile boolean mCheckProcessState = true;
    private Thread mWatchdog;

    static AnrHandler getInstance() {
        return INSTANCE;
    }

    void init(Context context, ICrashCallback callback, boolean checkProcessState) {
        mContext = context;
        mCallback = callback;
        mCheckProcessState = checkProcessState;
    }

    synchronized void start() {
        if (mWatchdog != null) {
            return;
        }
        mWatchdog = new Thread(this::watch, "KCrash-anr-watchdog");
        mWatchdog.setDaemon(true);
        mWatchdog.start();
    }

    /**
     * Clearing the field makes isRunning false for the old thread even if it misses the interrupt,
     * so it exits at its next check.
     */
    synchronized void stop() {
        if (mWatchdog != null) {
            mWatchdog.interrupt();
            mWatchdog = null;
        }
    }

    /**
     * The identity check lets a thread left over from a stop/start cycle quit instead of running
     * beside the new one.
     */
    private synchronized boolean isRunning(Thread self) {
        return mWatchdog == self;
    }

    private void watch() {
        Thread self = Thread.currentThread();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        try {
            while (isRunning(self)) {
                // A fresh flag per round keeps a late task from an earlier round from marking this
                // round as ticked.
                AtomicBoolean ticked = new AtomicBoolean(false);
                mainHandler.post(() -> ticked.set(true));
                Thread.sleep(ANR_TIMEOUT_MS);
                boolean reported = false;
                while (!ticked.get() && isRunning(self)) {
                    // Example: with the check off, a 9 s block reports once at about 5 s and then
                    // only polls until the tick lands.
                    if (!reported && (!mCheckProcessState || isNotResponding())) {
                        reported = true;
                        report();
                    }
                    Thread.sleep(CHECK_INTERVAL_MS);
                }
            }
        } catch (InterruptedException ignore) {
            // stop()
        }
    }

    private boolean isNotResponding() {
        // Before init there is no context, so this returns false and a watchdog with the check on
        // never reports.
        ActivityManager am = mContext == null ? null : (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        List<ActivityManager.ProcessErrorStateInfo> list;
        try {
            list = am.getProcessesInErrorState();
        } catch (Throwable t) {
            EDULog.e(TAG, "getProcessesInErrorState failed", t);
            return false;
        }
        if (list == null) {
            return false;
        }
        for (ActivityManager.ProcessErrorStateInfo info : list) {
            if (info.pid == android.os.Process.myPid() && info.condition == ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING) {
                return true;
            }
        }
        return false;
    }

    private void report() {
        Thread main = Looper.getMainLooper().getThread();
        StackTraceElement[] stack = main.getStackTrace();
        int pid = android.os.Process.myPid();
        StringBuilder trace = new StringBuilder();
        // 与系统 traces 一致：主线程记为 "main"、tid=1
        trace.append("\"main\" prio=").append(main.getPriority()).append(" tid=1 ").append(main.getState()).append('\n');
        for (StackTraceElement e : stack) {
            trace.append("  at ").append(e).append('\n');
        }
        // On Android the main thread's tid equals the pid, so pid fills both.
        String content = TombstoneWriter.header(mContext, "anr", pid, pid, "main")
                + TombstoneWriter.section("main thread", trace.toString());
        String path = TombstoneWriter.report(SUFFIX, content, mCallback);
        EDULog.e(TAG, "main thread blocked over " + ANR_TIMEOUT_MS + "ms, " + path);
    }
}
