/*
 * Turns connectivity broadcasts into a three-state machine (common at start, then success or
 * fail). When the network returns after being unavailable, it notifies every registered
 * OnNetworkChangeCallback. One shared instance is both the registered receiver and the holder of
 * the callback list. registerReceiver and unregisterReceiver always pass getInstance(), whichever
 * object they are called on, and unregistering also clears all callbacks. refreshLastRequestTime
 * writes the current time to shared preferences through the application context captured by the
 * latest broadcast.
 */
package com.iflytek.edu.apm.base.utils;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.iflytek.edu.apm.base.http.utils.EDULogNetUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NetworkChangeReceiver extends BroadcastReceiver {
    private static final String TAG = "NetworkChangeReceiver";

    /**
     * These are the values of mLastNetStatus; they are compared only with one another.
     */
    private static final String EDU_LOG_NET_STATUS_SUCCESS = "edu_log_net_status_success";
    private static final String EDU_LOG_NET_STATUS_FAIL = "edu_log_net_status_fail";
    private static final String EDU_LOG_NET_STATUS_COMMON = "edu_log_net_status_common";

    private static final String ANDROID_NET_CONN_CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";

    /**
     * 当前网络信息
     */
    private NetworkInfo mNetworkInfo;
    /**
     * 是否有网络
     */
    private boolean mHasNet;
    /**
     * 上一次网络状态
     */
    private String mLastNetStatus = EDU_LOG_NET_STATUS_COMMON;

    /**
     * Set on the first line of every onReceive and null until a broadcast has been delivered;
     * refreshLastRequestTime writes through it.
     */
    private Context mAppContext;

    /**
     * Created lazily under the class lock by getInstance.
     */
    private static NetworkChangeReceiver instance;

    public static synchronized NetworkChangeReceiver getInstance() {
        if (instance == null) {
            instance = new NetworkChangeReceiver();
        }
        return instance;
    }

    private NetworkChangeReceiver() {
    }

    /**
     * 上次请求配置时间的存储key
     */
    private static final String LAST_REQUEST_CONFIG_TIME = "LAST_REQUEST_CONFIG_TIME";


    /**
     * 最大请求时间间隔 1小时
     */
    private static final long MAX_REQUEST_INTERVAL = 1000 * 60 * 60;

    /**
     * Transitions: unavailable from any state sets FAIL. Available after FAIL notifies the
     * callbacks and sets SUCCESS. Available after COMMON or SUCCESS only sets SUCCESS. Example:
     * off, on, on notifies once, on the second broadcast.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        mAppContext = context.getApplicationContext();

        // Without ACCESS_NETWORK_STATE, every broadcast is dropped and mLastNetStatus never
        // changes.
        if (!PermissionUtil.checkPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
            // no permission
            return;
        }

        // Broadcasts with other actions are ignored, though the permission check has already run.
        if (!TextUtils.equals(intent.getAction(), ANDROID_NET_CONN_CONNECTIVITY_CHANGE)) {
            return;
        }


        if (EDULogNetUtils.isNetworkAvailableStatus(mAppContext)) {
            if (TextUtils.equals(mLastNetStatus, EDU_LOG_NET_STATUS_FAIL)) {
                // Returns before mLastNetStatus is updated, so the state stays FAIL. The next
                // available broadcast still fires once callbacks are registered.
                if (mNetworkChangeCallbackList.size() == 0) {
                    return;
                }
                //网络不可用->可用->上传历史数据

                EDULog.i(TAG, "网络不可用->可用->上传历史数据");
                // CopyOnWriteArrayList iterates over a snapshot, so a callback can add or remove
                // callbacks during onChanged without a ConcurrentModificationException.
                for (OnNetworkChangeCallback onNetworkChangeCallback : mNetworkChangeCallbackList) {
                    onNetworkChangeCallback.onChanged();
                }
            } else if (TextUtils.equals(mLastNetStatus, EDU_LOG_NET_STATUS_COMMON)) {
                //普通 第一次状态
                EDULog.i(TAG, "普通网络状态，当前为第一次启动收到网络变化，不做处理");
            } else if (TextUtils.equals(mLastNetStatus, EDU_LOG_NET_STATUS_SUCCESS)) {
                EDULog.i(TAG, "网络可用状态，但前后都是可用状态，不做处理（会因为wifi+手机流量操作刷新多次）");
            }
            mLastNetStatus = EDU_LOG_NET_STATUS_SUCCESS;
        } else {
            EDULog.i(TAG, "网络依旧不可用，不做处理");
            mLastNetStatus = EDU_LOG_NET_STATUS_FAIL;
        }
    }

    /**
     * 用于注册网络广播接收器
     *
     * @param context
     */
    public void registerReceiver(Context context) {
        if (context == null) {
            return;
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ANDROID_NET_CONN_CONNECTIVITY_CHANGE);
        // Registers the shared instance from getInstance with the given context.
        context.registerReceiver(getInstance(), intentFilter);
    }

    /**
     * 反注册广播
     *
     * @param context
     */
    public void unregisterReceiver(Context context) {
        if (context == null) {
            return;
        }
        // Callbacks are cleared before unregistering, so no later broadcast can reach them.
        // Android throws IllegalArgumentException if the instance is not registered on this
        // context.
        clearNetworkChangeCallback();
        context.unregisterReceiver(getInstance());
    }

    /**
     * 刷新上次请求配置时间
     */
    public void refreshLastRequestTime() {
        // Uses mAppContext, which was captured by the most recent onReceive.
        EDULogSPUtils.setSP(mAppContext, LAST_REQUEST_CONFIG_TIME, EDUDateUtil.getCurrentTime());
    }

    /**
     * 网络变化通知list
     */
    private final List<OnNetworkChangeCallback> mNetworkChangeCallbackList = new CopyOnWriteArrayList<>();

    /**
     * 添加网络变化通知回调
     *
     * @param onNetworkChangeCallback
     */
    public void addNetworkChangeCallback(OnNetworkChangeCallback onNetworkChangeCallback) {
        if (onNetworkChangeCallback == null) {
            EDULog.w(TAG, "addNetworkChangeCallback | because callback == null, so return.");
            return;
        }

        // contains compares with equals, so a callback equal to one already listed is not added a
        // second time.
        if (mNetworkChangeCallbackList.contains(onNetworkChangeCallback)) {
            EDULog.w(TAG, "addNetworkChangeCallback | because callback obj is already in list ,no need to add, so return.");
            return;
        }
        mNetworkChangeCallbackList.add(onNetworkChangeCallback);
        EDULog.d(TAG, "addNetworkChangeCallback | mNetworkChangeCallbackList size : " + mNetworkChangeCallbackList.size());
    }

    /**
     * 移除网络变化通知回调
     *
     * @param onNetworkChangeCallback
     */
    public void removeNetworkChangeCallback(OnNetworkChangeCallback onNetworkChangeCallback) {
        if (onNetworkChangeCallback == null) {
            EDULog.w(TAG, "removeNetworkChangeCallback | because callback == null, so return.");
            return;
        }

        if (!mNetworkChangeCallbackList.contains(onNetworkChangeCallback)) {
            EDULog.w(TAG, "removeNetworkChangeCallback | because callback obj not in the list ,no need to remove, so return.");
            return;
        }
        mNetworkChangeCallbackList.remove(onNetworkChangeCallback);
        EDULog.d(TAG, "removeNetworkChangeCallback | mNetworkChangeCallbackList size : " + mNetworkChangeCallbackList.size());
    }

    /**
     * 清除网络变化通知list
     */
    private void clearNetworkChangeCallback() {
        // Clearing an empty list is skipped; the size is logged in both cases.
        if (mNetworkChangeCallbackList.size() > 0) {
            EDULog.d(TAG, "clearNetworkChangeCallback | clear mNetworkChangeCallbackList");
            mNetworkChangeCallbackList.clear();
        }

        EDULog.d(TAG, "clearNetworkChangeCallback | mNetworkChangeCallbackList size : " + mNetworkChangeCallbackList.size());
    }

    /**
     * 网络变化状态变化通知事件回调
     */
    public interface OnNetworkChangeCallback {

        /**
         * 回调事件
         */
        void onChanged();
    }
}
