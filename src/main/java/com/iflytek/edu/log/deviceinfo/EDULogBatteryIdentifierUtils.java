/*
 * Static front over one shared EDULogBatteryStrategy. Each call goes straight to the strategy with
 * the caller's interval, and only the battery level is turned from the strategy's text into a
 * number.
 */
package com.iflytek.edu.log.deviceinfo;

import android.content.Context;

import com.iflytek.edu.log.deviceinfo.battery.IEDULogBatteryStrategy;
import com.iflytek.edu.log.deviceinfo.battery.imp.EDULogBatteryStrategy;

/**
 * 电池信息，交给 {@link EDULogBatteryStrategy}
 */
public class EDULogBatteryIdentifierUtils {
    /**
     * Created once at class load and shared by all callers.
     */
    private static final IEDULogBatteryStrategy sStrategy = new EDULogBatteryStrategy();

    /**
     * @return 电量百分比，读不到时 -1
     */
    public static int getBatteryLevel(Context context, int serviceInterval) {
        try {
            // The int interval widens to long for the strategy. Any text that parseInt rejects,
            // including null, becomes -1.
            return Integer.parseInt(sStrategy.getBatteryLevel(context, serviceInterval));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static String getTemperature(Context context, long serviceInterval) {
        return sStrategy.getTemperature(context, serviceInterval);
    }

    public static String getBatteryStatus(Context context, long serviceInterval) {
        return sStrategy.getBatteryStatus(context, serviceInterval);
    }

    public static String getBatteryPlugged(Context context, long serviceInterval) {
        return sStrategy.getBatteryPlugged(context, serviceInterval);
    }

    public static String getBatteryVoltage(Context context, long serviceInterval) {
        return sStrategy.getBatteryVoltage(context, serviceInterval);
    }
}
