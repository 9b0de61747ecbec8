/*
 * Tells whether the device has a connected active network. It answers false for a null context, a
 * missing ConnectivityManager or no active network. It also answers false for any throwable raised
 * along the way, such as a SecurityException when the network-state permission is absent.
 */
package com.iflytek.edu.apm.base.http.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态工具
 */
public class EDULogNetUtils {

    /**
     * 当前是否有已连接的网络
     */
    public static boolean isNetworkAvailableStatus(Context context) {
        if (context == null) {
            return false;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            }
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Throwable e) {
            return false;
        }
    }
}
