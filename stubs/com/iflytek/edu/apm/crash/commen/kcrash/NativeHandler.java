/*
 * STAND-IN for KCrash's native part. The real one is a native library that installs signal
 * handlers and writes a tombstone when native code crashes; no native library can load here.
 * This class keeps the same on/off switches and, for testNativeCrash, writes the *.native.kcrash
 * tombstone such a handler would write for the current thread (SIGABRT, the thread's frames as
 * the backtrace) and calls the native callback. Real signals are never caught.
 */
package com.iflytek.edu.apm.crash.commen.kcrash;

import android.content.Context;

import com.iflytek.edu.apm.base.utils.EDULog;

final class NativeHandler {
    private static final String TAG = "KCrash";
    static final String SUFFIX = ".native.kcrash";
    private static final NativeHandler INSTANCE = new NativeHandler();

    private Context mContext;
    private volatile ICrashCallback mCallback;
    private volatile boolean mEnabled;

    static NativeHandler getInstance() {
        return INSTANCE;
    }

    void init(Context context, ICrashCallback callback) {
        mContext = context;
        mCallback = callback;
    }

    void start() {
        mEnabled = true;
    }

    void stop() {
        mEnabled = false;
    }

    void unInit() {
        mEnabled = false;
        mCallback = null;
    }

    void testNativeCrash(boolean runInNewThread) {
        if (!runInNewThread) {
            crash();
            return;
        }
        Thread thread = new Thread(this::crash, "KCrash-test");
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void crash() {
        if (!mEnabled) {
            EDULog.d(TAG, "native crash capture is off");
            return;
        }
        Thread thread = Thread.currentThread();
        StringBuilder backtrace = new StringBuilder();
        StackTraceElement[] frames = thread.getStackTrace();
        // frames[0] is Thread.getStackTrace itself
        for (int i = 1; i < frames.length; i++) {
            StackTraceElement e = frames[i];
            backtrace.append(String.format("    #%02d pc %016x  %s (%s)\n", i - 1, 0L,
                    e.getClassName().replace('.', '/'), e.getMethodName()));
        }
        String content = TombstoneWriter.header(mContext, "native", android.os.Process.myPid(), android.os.Process.myTid(), thread.getName())
                + "signal 6 (SIGABRT), code -6 (SI_TKILL), fault addr --------\n\n"
                + TombstoneWriter.section("backtrace", backtrace.toString());
        TombstoneWriter.report(SUFFIX, content, mCallback);
    }
}
