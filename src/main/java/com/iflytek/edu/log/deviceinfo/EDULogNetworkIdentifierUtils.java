/*
 * Classifies the active connection and reads radio state through ConnectivityManager, WifiManager
 * and TelephonyManager. getNetType maps the active network's type to a label, and mobileType maps
 * the mobile subtype. getNetRSSI uses that label to choose the Wi-Fi RSSI or falls back to
 * EDULogDevNetDealUtils for the mobile signal. serviceInterval is never used beyond being passed
 * on.
 */
package com.iflytek.edu.log.deviceinfo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.iflytek.edu.apm.base.utils.EDULog;
import com.iflytek.edu.log.deviceinfo.network.utils.EDULogDevNetDealUtils;

/**
 * 网络信息；读取失败时返回默认值，不抛异常
 */
public class EDULogNetworkIdentifierUtils {
    private static final String TAG = "EDULogNetworkIdentifierUtils";

    /**
     * @return WIFI、2G、3G、4G、5G、MOBILE、ETHERNET、VPN、NONE 之一
     */
    @SuppressWarnings("deprecation")
    public static String getNetType(Context context, long serviceInterval) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing manager and a missing active network both end as NONE.
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return "NONE";
            }
            // Types not listed here, such as Bluetooth, fall to the default and report MOBILE.
            switch (info.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    return "WIFI";
                case ConnectivityManager.TYPE_ETHERNET:
                    return "ETHERNET";
                case ConnectivityManager.TYPE_VPN:
                    return "VPN";
                case ConnectivityManager.TYPE_MOBILE:
                    // Example: subtype NETWORK_TYPE_LTE gives 4G, while an unlisted subtype such
                    // as NETWORK_TYPE_UNKNOWN gives MOBILE.
                    return mobileType(info.getSubtype());
                default:
                    return "MOBILE";
            }
        } catch (Throwable t) {
            EDULog.d(TAG, String.valueOf(t.getMessage()));
        }
        // Reached only when an exception was caught above.
        return "NONE";
    }

    private static String mobileType(int subType) {
        switch (subType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            default:
                return "MOBILE";
        }
    }

    public static boolean getWifiEnable(Context context, long serviceInterval) {
        try {
            // WifiManager is looked up through the application context.
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return wm != null && wm.isWifiEnabled();
        } catch (Throwable t) {
            EDULog.d(TAG, String.valueOf(t.getMessage()));
        }
        return false;
    }

    public static boolean getMobileNetEnable(Context context, long serviceInterval) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) {
                return false;
            }
            // From Android O, isDataEnabled reports the mobile data switch. Earlier versions can
            // only see whether data is connected right now, so data that is switched on but idle
            // reads false there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return tm.isDataEnabled();
            }
            return tm.getDataState() == TelephonyManager.DATA_CONNECTED;
        } catch (Throwable t) {
            EDULog.d(TAG, String.valueOf(t.getMessage()));
        }
        return false;
    }

    /**
     * @return 信号强度（dBm）：连着 WIFI 时取 WIFI，否则取移动网络；读不到时 -1
     */
    @SuppressWarnings("deprecation")
    public static int getNetRSSI(Context context, long serviceInterval) {
        try {
            // The Wi-Fi RSSI is used only when the active network is Wi-Fi. Otherwise, or when the
            // Wi-Fi info is null or the read throws, control falls through to the mobile value.
            if ("WIFI".equals(getNetType(context, serviceInterval))) {
                WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wm == null ? null : wm.getConnectionInfo();
                if (wifiInfo != null) {
                    return wifiInfo.getRssi();
                }
            }
        } catch (Throwable t) {
            EDULog.d(TAG, String.valueOf(t.getMessage()));
        }
        // Returns the first element of the pair from getMobileSignal. The call sits outside the
        // try, so its exceptions reach the caller.
        return EDULogDevNetDealUtils.getMobileSignal(context).first;
    }

    public static boolean isVpn(Context context) {
        // The manager is passed on without a null check or try, so any exception reaches the
        // caller.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return EDULogDevNetDealUtils.isVpn(cm);
    }
}
