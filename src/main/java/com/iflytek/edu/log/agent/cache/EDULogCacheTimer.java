/*
 * Process-wide singleton around an Android CountDownTimer that runs 5000 ms with a 1000 ms tick.
 * When the countdown finishes, it clears the uploading flag on EDULogMMapCacheManager. Creating,
 * starting and cancelling the timer are each posted to the UI thread through EDUThreadManager.
 */
package com.iflytek.edu.log.agent.cache;

import android.os.CountDownTimer;

import com.iflytek.edu.apm.base.utils.EDULog;
import com.iflytek.edu.thread.EDUThreadManager;

public class EDULogCacheTimer {
    private static final String TAG = "EDULogCacheTimer";

    private static EDULogCacheTimer INSTANCE = null;

    /**
     * Total countdown length in milliseconds; onFinish fires once this much time has passed since
     * start.
     */
    private static final Long MAX_COUNT = 5000L;
    /**
     * Tick interval in milliseconds; onTick does nothing, so this value has no effect.
     */
    private static final Long PER_COUNT = 1000L;

    private  CountDownTimer mCountDownTimer;

    public static synchronized EDULogCacheTimer getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new EDULogCacheTimer();
        }
        return INSTANCE;
    }

    public EDULogCacheTimer() {
        EDUThreadManager.getInstance().runOnUiThread(() -> {
            // The timer is built inside the posted action, so mCountDownTimer stays null until
            // that action has run on the UI thread.
            mCountDownTimer = new CountDownTimer(MAX_COUNT, PER_COUNT) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    EDULog.d(TAG, "定时结束：" + MAX_COUNT + "毫秒");
                    //重置
                    EDULogMMapCacheManager.getInstance().setUploading(false);
                }
            };
        });
    }

    public void startTimer() {
        EDUThreadManager.getInstance().runOnUiThread(() -> {
            EDULog.d(TAG, "定时开始！");
            // If the timer has not been created yet, the start request is logged and dropped.
            if(mCountDownTimer == null){
                EDULog.d(TAG, "startTimer | mCountDownTimer is null");
                return;
            }
            mCountDownTimer.start();
        });
    }

    public void cancelTimer() {
        EDUThreadManager.getInstance().runOnUiThread(() -> {
            EDULog.d(TAG, "定时取消！");
            if(mCountDownTimer == null){
                EDULog.d(TAG, "cancelTimer | mCountDownTimer is null");
                return;
            }
            // A cancelled countdown never reaches onFinish, so the uploading flag is left as it
            // was.
            mCountDownTimer.cancel();
        });
    }
}
