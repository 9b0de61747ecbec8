/*
 * Reads device identifiers through the app context from EDULogBaseUtils, and each getter wraps its
 * work in try and logs failures at debug level. TelephonyManager reads go through getPhoneManager
 * first, which yields null when READ_PHONE_STATE is not granted. Each found value passes through
 * EDULogBaseUtils.getString before it is returned.
 */
package com.iflytek.edu.log.deviceinfo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.iflytek.edu.apm.base.utils.EDULog;
import com.iflytek.edu.apm.base.utils.EDULogBaseUtils;
import com.iflytek.edu.log.deviceinfo.base.utils.EDULogPermissionUtil;

import java.net.NetworkInterface;
import java.util.Collections;

/**
 * 设备标识：没有权限、系统不允许或读取失败时返回 ""，不抛异常
 */
@SuppressLint({"HardwareIds", "MissingPermission"})
public class EDULogSafelyInfoUtil {
    private static final String TAG = "EDULogSafelyInfoUtil";

    public static String getAndroidIdSafely() {
        try {
            Context context = EDULogBaseUtils.getAppContext();
            // A null app context throws inside the try and so falls through to the end of the
            // method.
            return EDULogBaseUtils.getString(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        } catch (Throwable t) {
            EDULog.d(TAG, String.valueOf(t.getMessage()));
        }
        return "";
    }

    @SuppressWarnings("deprecation")
    public static String getImeiSafely() {
        try {
            TelephonyManager tm = getPhoneManager();
            if (tm != null) {
                // getImei exists from API 26; older devices use getDeviceId.
                return EDULogBaseUtils.getString(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? tm.getImei() : tm.getDeviceId());
            }
        } catch (Throwable t) {
            EDULog.d(TAG, String.valueOf(t.getMessage()));
        }
        return "";
    }

    public static String getImsiSafely() {
        try {
            TelephonyManager tm = getPhoneManager();
            if (tm != null) {
                // The permission is already checked by getPhoneManager; any SecurityException the
                // system still raises is caught below.
                return EDULogBaseUtils.getString(tm.getSubscriberId());
            }
        } catch (Throwable t) {
            EDULog.d(TAG, String.valueOf(t.getMessage()));
        }
        return "";
    }

    @SuppressWarnings("deprecation")
    public static String getSnCodeSafely() {
        try {
            // Below API 26, Build.SERIAL is read without a permission check. From API 26,
            // getSerial is called only when READ_PHONE_STATE is granted, and otherwise the method
            // falls through to the end.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                return EDULogBaseUtils.getString(Build.SERIAL);
            }
            if (EDULogPermissionUtil.checkPermission(EDULogBaseUtils.getAppContext(), Manifest.permission.READ_PHONE_STATE)) {
                return EDULogBaseUtils.getString(Build.getSerial());
            }
        } catch (Throwable t) {
            EDULog.d(TAG, String.valueOf(t.getMessage()));
        }
        return "";
    }

    /**
     * wlan0 的硬件地址，形如 "02:00:00:00:00:00"
     */
    public static String getMacSafely() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = nif.getHardwareAddress();
                // Only wlan0 is used, matched ignoring case, and interfaces without a hardware
                // address are skipped. If none qualifies, the loop ends and the method falls
                // through.
                if (!"wlan0".equalsIgnoreCase(nif.getName()) || mac == null) {
                    continue;
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    if (sb.length() > 0) {
                        sb.append(':');
                    }
                    // %02X formats a byte as two upper-case hex digits of its unsigned value, so
                    // byte -1 becomes FF.
                    sb.append(String.format("%02X", b));
                }
                return sb.toString();
            }
        } catch (Throwable t) {
            EDULog.d(TAG, String.valueOf(t.getMessage()));
        }
        return "";
    }

    private static TelephonyManager getPhoneManager() {
        Context context = EDULogBaseUtils.getAppContext();
        // Without READ_PHONE_STATE this returns null, and each caller then skips the service and
        // falls through to the end.
        if (!EDULogPermissionUtil.checkPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            return null;
        }
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
