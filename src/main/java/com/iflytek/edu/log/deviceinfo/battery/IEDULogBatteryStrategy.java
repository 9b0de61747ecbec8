/*
 * Contract for battery readings, each returned as a String. EDULogBatteryIdentifierUtils forwards
 * five of them and parses only getBatteryLevel as an integer, so that one must give plain digits
 * or the caller reports -1.
 */
package com.iflytek.edu.log.deviceinfo.battery;

import android.content.Context;

/**
 * 电池信息采集
 */
public interface IEDULogBatteryStrategy {

    String getBatteryCapacity(Context context);

    String getBatteryLevel(Context context, long serviceInterval);

    String getTemperature(Context context, long serviceInterval);

    String getBatteryHealth(Context context, long serviceInterval);

    String getBatteryStatus(Context context, long serviceInterval);

    String getBatteryPlugged(Context context, long serviceInterval);

    String getBatteryVoltage(Context context, long serviceInterval);

    String getBatteryAverage(Context context, long serviceInterval);
}
