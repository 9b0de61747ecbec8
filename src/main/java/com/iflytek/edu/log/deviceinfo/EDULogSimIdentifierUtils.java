/*
 * Reads the SIM operator name and the number of ready SIM cards from TelephonyManager, logging
 * failures at debug level; serviceInterval is never read.
 */
package com.iflytek.edu.log.deviceinfo;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.iflytek.edu.apm.base.utils.EDULog;

/**
 * SIM 卡信息；读取失败时返回默认值，不抛异常
 */
public class EDULogSimIdentifierUtils {
    private static final String TAG = "EDULogSimIdentifierUtils";

    /**
     * @return 运营商名称，读不到时 ""
     */
    public static String getCarrierName(Context context, long serviceInterval) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null && tm.getSimOperatorName() != null) {
                return tm.getSimOperatorName();
            }
        } catch (Throwable t) {
            EDULog.d(TAG, String.valueOf(t.getMessage()));
        }
        return "";
    }

    /**
     * @return 就绪的 SIM 卡数量
     */
    public static long getSimsSate(Context context, long serviceInterval) {
        long count = 0;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) {
                return 0;
            }
            // From API 26, every slot below getPhoneCount is checked, so a dual-slot phone with
            // one ready card gives 1. Earlier versions check only the default slot.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                for (int slot = 0; slot < tm.getPhoneCount(); slot++) {
                    if (tm.getSimState(slot) == TelephonyManager.SIM_STATE_READY) {
                        count++;
                    }
                }
            } else if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
                count = 1;
            }
        } catch (Throwable t) {
            EDULog.d(TAG, String.valueOf(t.getMessage()));
        }
        // count sits outside the try, so an exception part-way through still returns the slots
        // counted before it.
        return count;
    }
}
