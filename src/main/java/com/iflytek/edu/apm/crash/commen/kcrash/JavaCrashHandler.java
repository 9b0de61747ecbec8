/*
 * Chains into the process-wide uncaught-exception handling. start installs this object as the
 * default handler and remembers the handler it replaced. On a crash, while enabled, it writes the
 * stack trace as a tombstone and calls the callback. It then always forwards to that previous
 * handler, or prints the trace when there is none.
 */
package com.iflytek.edu.apm.crash.commen.kcrash;

import android.content.Context;

import com.iflytek.edu.apm.base.utils.EDULog;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Java 崩溃捕获：作为进程默认的 UncaughtExceptionHandler，写 *.java.kcrash，回调，再交给之前的 handler。
 */
final class JavaCrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "KCrash";
    static final String SUFFIX = ".java.kcrash";
    private static final JavaCrashHandler INSTANCE = new JavaCrashHandler();

    private Context mContext;
    private volatile ICrashCallback mCallback;
    private Thread.UncaughtExceptionHandler mPrevious;
    private volatile boolean mEnabled;

    static JavaCrashHandler getInstance() {
        return INSTANCE;
    }

    void init(Context context, ICrashCallback callback) {
        mContext = context;
        mCallback = callback;
    }

    synchronized void start() {
        mEnabled = true;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Skipping when already installed keeps a second start from storing this object as
        // mPrevious, which would make it forward to itself forever.
        if (current != this) {
            mPrevious = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    synchronized void stop() {
        mEnabled = false;
        // 仍是默认 handler 时还原；已被他人包在外层时留在链中，只做转交
        if (Thread.getDefaultUncaughtExceptionHandler() == this) {
            Thread.setDefaultUncaughtExceptionHandler(mPrevious);
            mPrevious = null;
        }
    }

    void unInit() {
        stop();
        mCallback = null;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        if (mEnabled) {
            try {
                handle(thread, throwable);
            } catch (Throwable t) {
                EDULog.e(TAG, "handle java crash failed", t);
            }
        }
        // Read once so that a concurrent stop clearing mPrevious cannot null it between the check
        // and the call.
        Thread.UncaughtExceptionHandler previous = mPrevious;
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        } else {
            throwable.printStackTrace();
        }
    }

    private void handle(Thread thread, Throwable throwable) {
        StringWriter sw = new StringWriter();
        throwable.printStackTrace(new PrintWriter(sw));
        // myTid is taken here because the handler runs on the thread that died.
        String content = TombstoneWriter.header(mContext, "java", android.os.Process.myPid(), android.os.Process.myTid(), thread.getName())
                + TombstoneWriter.section("java stacktrace", sw.toString());
        TombstoneWriter.report(SUFFIX, content, mCallback);
    }
}
