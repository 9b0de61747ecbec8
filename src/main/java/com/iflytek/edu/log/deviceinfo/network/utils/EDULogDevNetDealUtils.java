/*
 * Reads mobile network state for device logs. getMobileSignal walks the telephony cell list to get
 * a dBm value and a signal level. isVpn decides whether a VPN is active: before Android Q it asks
 * ConnectivityManager, and from Q on it checks network interface names. Both methods are static
 * and keep no state. Each catches any Throwable, logs its message and returns whatever default or
 * partial value it holds.
 */
package com.iflytek.edu.log.deviceinfo.network.utils;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.TelephonyManager;
import android.util.Pair;

import com.iflytek.edu.apm.base.utils.EDULog;
import com.iflytek.edu.log.deviceinfo.base.utils.EDULogPermissionUtil;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class EDULogDevNetDealUtils
{
    private static final String TAG = "EDULogDevNetDealUtils";

    // 获取移动网络信号强度（dBm）和信号等级
    public static Pair<Integer,Integer> getMobileSignal(Context context){

        // -1 dBm and level 0 are what the caller gets below API 17, without fine location
        // permission, on a null or empty cell list, or when no cell matches a handled type.
        int rsrp = -1;
        int sign = 0;
        // 移动网络
        try
        {
            TelephonyManager mTelephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // getAllCellInfo exists only from API 17 (JELLY_BEAN_MR1), so older devices skip
            // straight to the defaults.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
                if (mTelephonyManager == null)
                    return new Pair<>(-1, 0);
                // Cell info needs fine location permission, so without it the lookup is skipped
                // instead of being attempted.
                boolean isLocationVaild = EDULogPermissionUtil.checkPermission(context,
                        Manifest.permission.ACCESS_FINE_LOCATION);
                if(isLocationVaild){
                    List<CellInfo> infoList = mTelephonyManager.getAllCellInfo();
                    if(infoList != null){
                        // Each recognised cell overwrites the previous pair, so the result is the
                        // last matching cell in list order. For example, a GSM cell followed by an
                        // LTE cell yields the LTE dBm and level.
                        for (final CellInfo info : infoList) {
                            if (info instanceof CellInfoGsm) {
                                final CellSignalStrengthGsm gsm = ((CellInfoGsm) info).getCellSignalStrength();
                                rsrp = gsm.getDbm();
                                sign = gsm.getLevel();
                            } else if (info instanceof CellInfoCdma) {
                                final CellSignalStrengthCdma cdma = ((CellInfoCdma) info).getCellSignalStrength();
                                rsrp = cdma.getDbm();
                                sign = cdma.getLevel();
                            } else if (info instanceof CellInfoLte) {
                                final CellSignalStrengthLte lte = ((CellInfoLte) info).getCellSignalStrength();
                                rsrp = lte.getDbm();
                                sign = lte.getLevel();
                            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                if (info instanceof CellInfoWcdma) {
                                    final CellSignalStrengthWcdma wcdma = ((CellInfoWcdma) info).getCellSignalStrength();
                                    rsrp = wcdma.getDbm();
                                    sign = wcdma.getLevel();
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable th) {
            // A Throwable with no message is logged as an empty string.
            EDULog.d(TAG, th.getMessage() == null ? "" : th.getMessage());
        }
        return new Pair<>(rsrp, sign);
    }

    /**
     * Returns true when a VPN is detected. Any failure during the check yields false.
     */
    public static boolean isVpn(ConnectivityManager connectivityManager){
        try {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
                // A null NetworkInfo throws here and is reported as false by the catch.
                return connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_VPN).isConnected();
            } else {
                boolean isVpn = false;
                // The loop does not stop at the first hit. The trailing space in "tun0 " and "ppp0
                // " means only those exact names match, so an interface such as "tun01" or "tun1"
                // is not counted.
                for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    // tun类型的VPN网络接口名称为tun0，PPTP类型的VPN为ppp0
                    if (networkInterface.toString().contains("tun0 ") || networkInterface.toString().contains("ppp0 ")) {
                        isVpn = true;
                    }
                }
                return isVpn;
            }

        } catch (Throwable th) {
            EDULog.d(TAG, th.getMessage() == null ? "" : th.getMessage());
            // This also covers a null interface enumeration, which makes Collections.list throw.
            return false;
        }
    }
}
