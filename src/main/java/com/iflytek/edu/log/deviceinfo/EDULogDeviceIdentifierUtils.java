/*
 * Reads device facts from Android APIs, one static method per fact. Methods that wrap their calls
 * in try log failures at debug level and return a fixed fallback. CPU usage is the only stateful
 * reading: it keeps the last rate delivered by CpuUsageMonitor in a volatile field. No method here
 * reads serviceInterval.
 */
package com.iflytek.edu.log.deviceinfo;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;

import com.iflytek.edu.apm.base.utils.EDULog;
import com.iflytek.edu.log.deviceinfo.cpu.CpuUsageMonitor;

import java.io.File;
import java.util.TimeZone;

/**
 * 设备信息；读取失败时返回默认值，不抛异常
 */
public class EDULogDeviceIdentifierUtils {
    private static final String TAG = "EDULogDeviceIdentifierUtils";
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/data/local/xbin/su",
            "/data/local/bin/su", "/su/bin/su"};
    /**
     * Written by the CpuUsageMonitor callback, possibly on another thread, and read by
     * getCpuUsage; volatile makes the latest write visible to readers.
     */
    private static volatile double sLastCpuUsage;

    public static String getSystemVersion(Context context) {
        return Build.VERSION.RELEASE;
    }

    /**
     * CPU 占用率（0~1）。CpuUsageMonitor 异步采样，这里返回最近一次的结果并触发下一次采样；
     * 首次调用前没有结果时为 0。
     */
    public static double getCpuUsage(Context context) {
        try {
            // Catching Throwable means a failing monitor still leaves the last stored rate to
            // return.
            CpuUsageMonitor.getCurrentCpuUsage(rate -> sLastCpuUsage = rate);
        } catch (Throwable t) {
            EDULog.d(TAG, String.valueOf(t.getMessage()));
        }
        return sLastCpuUsage;
    }

    public static boolean getNfcOpen(Context context, long serviceInterval) {
        try {
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
            // getDefaultAdapter returns null on devices without NFC, and that case is reported as
            // false.
            return adapter != null && adapter.isEnabled();
        } catch (Throwable t) {
            EDULog.d(TAG, String.valueOf(t.getMessage()));
        }
        return false;
    }

    public static boolean getSdCardLoaded(Context context, long serviceInterval) {
        // Only MEDIA_MOUNTED counts, so a read-only mount reports false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean getGpsAvailable(Context context, long serviceInterval) {
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Throwable t) {
            EDULog.d(TAG, String.valueOf(t.getMessage()));
        }
        return false;
    }

    public static boolean getCameraAvailable(Context context, long serviceInterval) {
        try {
            // FEATURE_CAMERA_ANY is true for a front, back or external camera.
            return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
        } catch (Throwable t) {
            EDULog.d(TAG, String.valueOf(t.getMessage()));
        }
        return false;
    }

    /**
     * USB 是否已连接（系统粘性广播 android.hardware.usb.action.USB_STATE 的 connected）
     */
    public static boolean getUsbDataAvailable(Context context) {
        try {
            // Passing a null receiver registers nothing; it only returns the current sticky
            // intent, or null if none has been sent.
            Intent intent = context.registerReceiver(null, new IntentFilter("android.hardware.usb.action.USB_STATE"));
            return intent != null && intent.getBooleanExtra("connected", false);
        } catch (Throwable t) {
            EDULog.d(TAG, String.valueOf(t.getMessage()));
        }
        return false;
    }

    /**
     * @return "true"：常见位置存在 su
     */
    public static String getHasRoot(Context context) {
        // Paths are tested in order and the loop stops at the first one that exists. It checks
        // only that the file exists, not that it can run.
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return String.valueOf(true);
            }
        }
        return String.valueOf(false);
    }

    public static String getTimeZone(Context context, long serviceInterval) {
        return TimeZone.getDefault().getID();
    }

    /**
     * @return 开机以来的时长（毫秒）
     */
    public static long getSystemUptime(Context context) {
        // elapsedRealtime includes time spent in deep sleep.
        return SystemClock.elapsedRealtime();
    }
}
