/*
 * Static facade over three singletons: JavaCrashHandler, NativeHandler and AnrHandler. Each init
 * method resolves the application context, sets the shared tombstone directory that
 * TombstoneWriter reads, and passes the matching callback from InitParameters. The start and stop
 * methods only forward. Run an init before the matching start so tombstones have a directory and a
 * callback.
 */
package com.iflytek.edu.apm.crash.commen.kcrash;

import android.content.Context;

import com.iflytek.edu.apm.base.utils.EDULog;

import java.io.File;

/**
 * 崩溃捕获库入口：Java 崩溃、Native 崩溃、ANR 各自 init / start / stop / unInit。
 * 所有 tombstone 写入 {@link #getLogDir()}，文件后缀 .java.kcrash / .native.kcrash / .anr.kcrash。
 */
public final class KCrash {
    private static final String TAG = "KCrash";
    private static final String LOG_DIR_NAME = "kcrash";
    private static volatile String sLogDir;

    private KCrash() {
    }

    /**
     * Chained setters return the same object. The fields are package-private and read by the init
     * methods; a null callback means tombstones are written without any callback.
     */
    public static class InitParameters {
        ICrashCallback javaCallback;
        ICrashCallback nativeCallback;
        ICrashCallback anrCallback;
        boolean anrCheckProcessState = true;

        public InitParameters setJavaCallback(ICrashCallback callback) {
            this.javaCallback = callback;
            return this;
        }

        public InitParameters setNativeCallback(ICrashCallback callback) {
            this.nativeCallback = callback;
            return this;
        }

        public InitParameters setAnrCallback(ICrashCallback callback) {
            this.anrCallback = callback;
            return this;
        }

        /**
         * true（默认）时，主线程阻塞还需系统把进程标为 NOT_RESPONDING 才上报 ANR。
         */
        public InitParameters setAnrCheckProcessState(boolean check) {
            this.anrCheckProcessState = check;
            return this;
        }
    }

    /**
     * Falls back to the given context when it has no application context. The directory under the
     * files dir is only computed here and is created later by TombstoneWriter.write, and every
     * init writes the same path for the same app.
     */
    private static Context initLogDir(Context context) {
        Context app = context.getApplicationContext() == null ? context : context.getApplicationContext();
        sLogDir = new File(app.getFilesDir(), LOG_DIR_NAME).getAbsolutePath();
        return app;
    }

    /**
     * tombstone 目录；任何 init 之前为空串。
     */
    public static String getLogDir() {
        return sLogDir == null ? "" : sLogDir;
    }

    /**
     * params must not be null; only its javaCallback is used.
     */
    public static void javaCrashInit(Context context, InitParameters params) {
        EDULog.d(TAG, "javaCrashInit");
        JavaCrashHandler.getInstance().init(initLogDir(context), params.javaCallback);
    }

    public static void startJavaCrash() {
        JavaCrashHandler.getInstance().start();
    }

    public static void stopJavaCrash() {
        JavaCrashHandler.getInstance().stop();
    }

    public static void javaUnInit() {
        JavaCrashHandler.getInstance().unInit();
    }

    public static void nativeCrashInit(Context context, InitParameters params) {
        EDULog.d(TAG, "nativeCrashInit");
        NativeHandler.getInstance().init(initLogDir(context), params.nativeCallback);
    }

    public static void startNativeCrash() {
        NativeHandler.getInstance().start();
    }

    public static void stopNativeCrash() {
        NativeHandler.getInstance().stop();
    }

    public static void nativeUnInit() {
        NativeHandler.getInstance().unInit();
    }

    /**
     * 触发一次 native 崩溃（测试用），仅在 native 捕获开启时产生 tombstone。
     */
    public static void testNativeCrash(boolean runInNewThread) {
        NativeHandler.getInstance().testNativeCrash(runInNewThread);
    }

    public static void anrInit(Context context, InitParameters params) {
        EDULog.d(TAG, "anrInit");
        // This is the only init that reads anrCheckProcessState, which stays true unless changed.
        AnrHandler.getInstance().init(initLogDir(context), params.anrCallback, params.anrCheckProcessState);
    }

    /**
     * Starts the AnrHandler watchdog; a call while it is already running does nothing.
     */
    public static void startNativeAnr() {
        AnrHandler.getInstance().start();
    }

    public static void stopNativeAnr() {
        AnrHandler.getInstance().stop();
    }
}
