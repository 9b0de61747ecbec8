/*
 * Keeps one partial wake lock for the app behind a lazily created singleton. init switches the
 * feature on or off, and while it is off, lock and release do nothing. lock acquires with a
 * 90-second timeout, so the lock drops on its own if release is never called.
 */
package com.iflytek.edu.apm.base.utils;

import android.Manifest;
import android.content.Context;
import android.os.PowerManager;

public class WakeLockManager {
    private boolean effective = false;
    private PowerManager.WakeLock wakeLock;

    public static String TAG = "WakeLockManager";

    private WakeLockManager() {
    }

    private static WakeLockManager instance;

    public static WakeLockManager getInstance() {
        if (instance == null) {
            instance = new WakeLockManager();
        }
        return instance;
    }

    public void init(boolean effective) {
        this.effective = effective;
        EDULog.i(TAG, "电源锁初始化 " + effective);
    }

    public void lock(Context context) {
        if (!effective) {
            return;
        }

        // A lock that is still held is reused, so repeated lock calls don't stack.
        if (wakeLock != null && wakeLock.isHeld()) {
            EDULog.i(TAG, "获取电源锁 isHeld ");
            return;
        }

        if (PermissionUtil.checkPermission(context, Manifest.permission.WAKE_LOCK)) {
            EDULog.i(TAG, "获取电源锁 ");
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // The new WakeLock replaces any previous one, which at this point is not held.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp::MyWakelockTag");
            wakeLock.acquire(90000L); // 90s
        } else {
            EDULog.i(TAG, "电源锁权限缺失：" + Manifest.permission.WAKE_LOCK);
        }
    }

    public void release() {
        if (!effective) {
            return;
        }
        EDULog.i(TAG, "释放电源锁 ");
        // The isHeld check skips a lock that its timeout has already released, since Android
        // throws when an under-held lock is released.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
