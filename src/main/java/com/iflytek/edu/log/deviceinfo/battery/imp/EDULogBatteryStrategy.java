/*
 * Reads battery state for device logging, mostly from the sticky ACTION_BATTERY_CHANGED broadcast,
 * which registerReceiver returns when it is passed a null receiver, so no listener stays
 * registered. Each throttled getter pairs a cached string with its own last-read timestamp. When
 * isOverFrequencyV2 returns true for that timestamp and the caller's serviceInterval, the cached
 * value is served; otherwise the broadcast is read again and both fields are refreshed. Every
 * public getter is synchronized, so a value and its timestamp change together. Design capacity is
 * fetched once by reflection and then kept for the life of the object.
 */
package com.iflytek.edu.log.deviceinfo.battery.imp;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.text.TextUtils;

import com.iflytek.edu.apm.base.utils.EDULog;
import com.iflytek.edu.log.deviceinfo.base.utils.EDULogCheckSPUtils;
import com.iflytek.edu.log.deviceinfo.battery.IEDULogBatteryStrategy;

/**
 * 电池信息采集
 *
 */
public class EDULogBatteryStrategy implements IEDULogBatteryStrategy {

    private static final String TAG = "EDULogAbsBatteryStr";
    private String mBatteryLevel;
    private String mBatteryHealth;
    private String mBatteryPlugged;
    private String mBatteryStatus;
    private String mBatteryVoltage;
    private String mBatteryAverage;
    private String mBatteryCapacity;
    private String mTemperature;

    private long mTemperatureLastTime = 0;

    private long mBatteryLevelLastTime = 0;

    private long mBatteryHealthLastTime = 0;
    private long mBatteryStatusLastTime = 0;
    private long mBatteryPluggedLastTime = 0;
    private long mBatteryVoltageLastTime = 0;
    private long mBatteryAverageLastTime = 0;

    @Override
    public synchronized String getBatteryCapacity(Context context) {
        if (!TextUtils.isEmpty(mBatteryCapacity)) {
            return mBatteryCapacity;
        }
        // If reflection fails, this 0 stays and "0.0" is cached; because that string is non-empty,
        // later calls return it without retrying.
        double batteryCapacity = 0;
        try {
            // PowerProfile is reached by class name, and getBatteryCapacity's result is unboxed by
            // the double cast. Any failure, such as a missing class or method, is caught below.
            Object powerProfile = Class.forName("com.android.internal.os.PowerProfile")
                    .getConstructor(Context.class).newInstance(context);
            batteryCapacity = (double) Class.forName("com.android.internal.os.PowerProfile")
                    .getMethod("getBatteryCapacity").invoke(powerProfile);
        } catch (Throwable throwable) {
            EDULog.d(TAG, (throwable.getMessage() == null ? "" : throwable.getMessage()));
        }
        return mBatteryCapacity = "" + batteryCapacity;
    }

    @Override
    public synchronized String getBatteryLevel(Context context, long serviceInterval) {

        if (EDULogCheckSPUtils.isOverFrequencyV2(mBatteryLevelLastTime, serviceInterval, "battery level")) {
            // A throttled call that finds no cached value reports Build.UNKNOWN rather than an
            // empty string.
            return TextUtils.isEmpty(mBatteryLevel) ? Build.UNKNOWN : mBatteryLevel;
        }

        try {
            Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Integer percentage: level 3 of scale 5 gives 300 / 5 = 60. A scale of 0 throws
            // ArithmeticException and a null intent throws NullPointerException, and both fall to
            // the catch.
            mBatteryLevel = "" + (level * 100 / scale) ;
            mBatteryLevelLastTime = EDULogCheckSPUtils.getTime();
            return mBatteryLevel;
        } catch (Throwable throwable) {
            EDULog.d(TAG, (throwable.getMessage() == null ? "" : throwable.getMessage()));
        }
        // On failure UNKNOWN is cached, but the timestamp is left as it was.
        mBatteryLevel = Build.UNKNOWN;
        return Build.UNKNOWN;
    }

    @Override
    public synchronized String getTemperature(Context context, long serviceInterval) {
        if (EDULogCheckSPUtils.isOverFrequencyV2(mTemperatureLastTime, serviceInterval, "temperature")) {
            return TextUtils.isEmpty(mTemperature) ? Build.UNKNOWN : mTemperature;
        }
        try {
            Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) ;
            // EXTRA_TEMPERATURE is in tenths of a degree Celsius, and integer division truncates,
            // so 325 becomes "32". A missing extra gives -1 / 10 = 0.
            mTemperature = "" + (temperature / 10 );
            mTemperatureLastTime = EDULogCheckSPUtils.getTime();
            return mTemperature;
        } catch (Throwable throwable) {
            EDULog.d(TAG, (throwable.getMessage() == null ? "" : throwable.getMessage()));
        }
        mTemperature = Build.UNKNOWN;
        return Build.UNKNOWN;
    }


    @Override
    public synchronized String getBatteryHealth(Context context, long serviceInterval) {
        if (EDULogCheckSPUtils.isOverFrequencyV2(mBatteryHealthLastTime, serviceInterval, "battery health")) {
            return TextUtils.isEmpty(mBatteryHealth) ? Build.UNKNOWN : mBatteryHealth;
        }
        try {
            Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
            mBatteryHealth = batteryHealth(health);
            mBatteryHealthLastTime = EDULogCheckSPUtils.getTime();
            return mBatteryHealth;
        } catch (Throwable throwable) {
            EDULog.d(TAG, (throwable.getMessage() == null ? "" : throwable.getMessage()));
        }
        mBatteryHealth = Build.UNKNOWN;
        return Build.UNKNOWN;
    }

    @Override
    public synchronized String getBatteryStatus(Context context, long serviceInterval) {
        if (EDULogCheckSPUtils.isOverFrequencyV2(mBatteryStatusLastTime, serviceInterval, "battery status")) {
            return TextUtils.isEmpty(mBatteryStatus) ? Build.UNKNOWN : mBatteryStatus;
        }
        try {
            Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            mBatteryStatus = batteryStatus(status);
            mBatteryStatusLastTime = EDULogCheckSPUtils.getTime();
            return mBatteryStatus;
        } catch (Throwable throwable) {
            EDULog.d(TAG, (throwable.getMessage() == null ? "" : throwable.getMessage()));
        }
        mBatteryStatus = Build.UNKNOWN;
        return Build.UNKNOWN;
    }

    @Override
    public synchronized String getBatteryPlugged(Context context, long serviceInterval) {
        if (EDULogCheckSPUtils.isOverFrequencyV2(mBatteryPluggedLastTime, serviceInterval, "battery plugged")) {
            return TextUtils.isEmpty(mBatteryPlugged) ? Build.UNKNOWN : mBatteryPlugged;
        }
        try {
            Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            // Resolves by argument type to the private int overload, not to this method.
            mBatteryPlugged = getBatteryPlugged(plugged);
            mBatteryPluggedLastTime = EDULogCheckSPUtils.getTime();
            return mBatteryPlugged;
        } catch (Throwable throwable) {
            EDULog.d(TAG, (throwable.getMessage() == null ? "" : throwable.getMessage()));
        }
        mBatteryPlugged = Build.UNKNOWN;
        return Build.UNKNOWN;
    }

    @Override
    public synchronized String getBatteryVoltage(Context context, long serviceInterval) {
        if (EDULogCheckSPUtils.isOverFrequencyV2(mBatteryVoltageLastTime, serviceInterval, "battery voltage")) {
            return TextUtils.isEmpty(mBatteryVoltage) ? Build.UNKNOWN : mBatteryVoltage;
        }
        try {
            Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
            // Readings above 1000 are treated as millivolts and shown in volts with a fraction, so
            // 3850 becomes "3.85". Smaller readings are kept as they are, so 4 stays "4".
            if (voltage > 1000) {
                mBatteryVoltage =   "" + voltage / 1000F;
            } else {
                mBatteryVoltage =   "" + voltage ;
            }
            mBatteryVoltageLastTime = EDULogCheckSPUtils.getTime();
            return mBatteryVoltage;
        } catch (Throwable throwable) {
            EDULog.d(TAG, (throwable.getMessage() == null ? "" : throwable.getMessage()));
        }
        mBatteryVoltage = Build.UNKNOWN;
        return Build.UNKNOWN;
    }

    /**
     * 电池平均电流(除以1000)
     *
     * @param context
     * @param serviceInterval
     * @return
     */
    @Override
    @Deprecated
    public synchronized String getBatteryAverage(Context context, long serviceInterval) {
        if (EDULogCheckSPUtils.isOverFrequencyV2(mBatteryAverageLastTime, serviceInterval, "battery average")) {
            // Unlike the other getters, the fallback here is "0", both when nothing is cached and
            // after a failure.
            return TextUtils.isEmpty(mBatteryAverage) ? "0" : mBatteryAverage;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                BatteryManager mBatteryManager =
                        (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
                // BATTERY_PROPERTY_CURRENT_AVERAGE is reported in microamperes. The long division
                // turns -250000 into "-250", that is, milliamperes.
                long mAverage =
                        mBatteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE);

                mBatteryAverage = String.valueOf(mAverage / 1000);
            } else {
                // Before API 21 this property call does not exist, so "0" is cached and the
                // timestamp still advances.
                mBatteryAverage = "0";
            }

            mBatteryAverageLastTime = EDULogCheckSPUtils.getTime();
            return mBatteryAverage;

        } catch (Throwable throwable) {

            EDULog.d(TAG, (throwable.getMessage() == null ? "" : throwable.getMessage()));
        }
        mBatteryAverage = "0";
        return "0";
    }

    /**
     * Any code outside the listed constants, including -1 from a missing extra, falls through to
     * Build.UNKNOWN.
     */
    private String batteryHealth(int health) {
        switch (health) {
            case BatteryManager.BATTERY_HEALTH_COLD:
                return "Cold";
            case BatteryManager.BATTERY_HEALTH_DEAD:
                return "Dead";
            case BatteryManager.BATTERY_HEALTH_GOOD:
                return "Good";
            case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                return "Overheat";
            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                return "OverVoltage";
            case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                return "Unspecified";
            case BatteryManager.BATTERY_HEALTH_UNKNOWN:
                return Build.UNKNOWN;
        }
        return Build.UNKNOWN;
    }

    /**
     * Unlisted codes, such as -1 from a missing extra, become Build.UNKNOWN.
     */
    private String batteryStatus(int status) {
        switch (status) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                return "Charging";
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                return "DisCharging";
            case BatteryManager.BATTERY_STATUS_FULL:
                return "Full";
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                return "NotCharging";
            case BatteryManager.BATTERY_STATUS_UNKNOWN:
                return Build.UNKNOWN;
        }
        return Build.UNKNOWN;
    }

    /**
     * Only AC, USB and wireless get their own label. 0, -1 from a missing extra and every other
     * value report "Battery".
     */
    private String getBatteryPlugged(int plugged) {
        switch (plugged) {
            case BatteryManager.BATTERY_PLUGGED_AC:
                return "AC";
            case BatteryManager.BATTERY_PLUGGED_USB:
                return "USB";
            case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                return "Wireless";
            default:
                break;
        }
        return "Battery";
    }
}
