/*
 * Reports whether the device is charging, either once through the static isCharging or
 * continuously through an instance that listens for the sticky ACTION_BATTERY_CHANGED broadcast
 * and forwards each update to OnBatteryChangeListener. Both paths count the CHARGING and FULL
 * statuses as charging. An instance registers its receiver in the constructor and stays registered
 * until unregisterReceiver is called.
 */
package com.iflytek.edu.apm.scenecollect.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.iflytek.edu.apm.base.utils.EDULog;

/**
 * 电源管理
 */
public class BatteryUtils {

    private static final String TAG = "BatteryUtils";

    private Context mContext;
    private OnBatteryChangeListener mOnBatteryChangeListener;
    private BroadcastReceiver mBatteryBroadcastReceiver;

    /**
     * 判断是否正在充电状态
     */
    public static boolean isCharging(Context context) {
        // Passing a null receiver returns the current sticky battery intent without leaving a
        // registration behind.
        Intent batteryInfoIntent = context.getApplicationContext().registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = batteryInfoIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        EDULog.d(TAG, "BatteryUtils#isCharging status= " + status + ", intent= " + batteryInfoIntent);

        // FULL counts as charging; any other status gives false, including the -1 default when the
        // extra is absent.
        return status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    /**
     * 监听电池充电状态
     */
    public BatteryUtils(Context context, OnBatteryChangeListener onBatteryChangeListener) {
        // The application context is kept so the registration is not tied to the lifetime of the
        // caller's activity or service.
        this.mContext = context.getApplicationContext();
        this.mOnBatteryChangeListener = onBatteryChangeListener;
        initBroadcastReceiver();
    }

    private void initBroadcastReceiver() {
        //1.实例化BroadcastReceiver子类 &重写onReceive方法
        mBatteryBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
                        || status == BatteryManager.BATTERY_STATUS_FULL;
                EDULog.d(TAG, "BatteryUtils#onReceive isCharging= " + isCharging + ", intent= " + intent);
                if (mOnBatteryChangeListener != null) {
                    mOnBatteryChangeListener.onBatteryChanged(isCharging);
                }
            }
        };
        //2.通过Context.registerReceiver（）方法进行动态注册
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Because the broadcast is sticky, onReceive runs right after registration with the
        // current state and again on every battery change, so the listener can get the same value
        // several times.
        mContext.registerReceiver(mBatteryBroadcastReceiver, intentFilter);
    }

    //取消注册监听
    public void unregisterReceiver() {
        // Clearing the receiver turns a second call into a no-op instead of a second unregister.
        if (mContext != null && mBatteryBroadcastReceiver != null) {
            mContext.unregisterReceiver(mBatteryBroadcastReceiver);
            mBatteryBroadcastReceiver = null;
        }
    }

    public interface OnBatteryChangeListener {

        /**
         * 电池状态改变
         *
         * @param isCharging 是否正在充电
         */
        void onBatteryChanged(boolean isCharging);
    }
}
