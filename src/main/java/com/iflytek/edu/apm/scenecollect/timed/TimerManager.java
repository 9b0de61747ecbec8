/*
 * Schedules Work objects on a main-looper Handler, with at most one pending ticker per work key.
 * Each run hands doWork to EDUThreadManager under the name "timerManager". start posts a
 * TickerRunnable after the work's delay and records it by key. The ticker reposts itself every
 * interval, or frees the key for a one-shot work. cancel marks the work stopped, drops its key and
 * removes the posted callback. A wake lock is taken before each scheduled run and released after
 * it.
 */
package com.iflytek.edu.apm.scenecollect.timed;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.iflytek.edu.apm.base.utils.EDULog;
import com.iflytek.edu.apm.base.utils.WakeLockManager;
import com.iflytek.edu.thread.EDUThreadManager;

import java.util.HashMap;
import java.util.Map;

public class TimerManager {
    private static final String TAG = "TimerManager";
    /**
     * volatile, so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile TimerManager S_Instance = null;
    private Context mContext;

    private Handler mHandler;

    /**
     * Pending ticker per work key; while a key is present, start will not schedule that work
     * again.
     */
    private HashMap<String, Runnable> mRunnableHashMap;

    private TimerManager(Context context) {
        this.mHandler = new Handler(Looper.getMainLooper());
        this.mRunnableHashMap = new HashMap<>();
        if (context != null) {
            mContext = context.getApplicationContext();
        }
    }

    /**
     * Only the context from the very first call is used, stored as its application context;
     * contexts passed later are ignored.
     */
    public static TimerManager getInstance(Context context) {
        if (S_Instance == null) {
            synchronized (TimerManager.class) {
                if (S_Instance == null) {
                    S_Instance = new TimerManager(context);
                }
            }
        }
        return S_Instance;

    }

    private void wakeLock() {
        try {
            // init is told whether Build.MODEL equals the literal; the lock itself needs a
            // context, so without one only init runs.
            WakeLockManager.getInstance().init("CB-C8-STU".equals(Build.MODEL));
            if (null != mContext) {
                WakeLockManager.getInstance().lock(mContext);
            }
        } catch (Exception e) {
            EDULog.e(TAG, e.getMessage());
        }
    }

    private void releaseWakeLock() {
        try {
            WakeLockManager.getInstance().release();
        } catch (Exception e) {
            EDULog.e(TAG, e.getMessage());
        }
    }

    /**
     * Start.
     */
    public synchronized void start(Work work) {
        if (work == null) {
            EDULog.e(TAG, "TimerManager#start work is null");
            return;
        }
        EDULog.d(TAG, "TimerManager#start mRunnableHashMap.containsKey= " + mRunnableHashMap.containsKey(work.getKey()));
        // The stop flag is cleared before the duplicate check. Calling start on an already
        // scheduled work therefore resets its start time without posting a second ticker.
        work.setStop(false);
        if (mRunnableHashMap.containsKey(work.getKey())) {
            return;
        }

        // The wake lock is taken before the first post; the ticker releases it after each run.
        wakeLock();

        TickerRunnable tickerRunnable = new TickerRunnable(work, mHandler);
        mHandler.postDelayed(tickerRunnable, work.getDelay());
        mRunnableHashMap.put(work.getKey(), tickerRunnable);
    }


    /**
     * Cancel.
     */
    public synchronized void cancel(Work work) {
        if (work == null) {
            EDULog.e(TAG, "TimerManager#cancel work is null");
            return;
        }
        EDULog.d(TAG, "TimerManager#cancel mRunnableHashMap.containsKey= " + mRunnableHashMap.containsKey(work.getKey()));
        // The flag is set first, so any ticker that still runs afterwards returns at its isStop
        // check instead of rescheduling.
        work.setStop(true);

        if (mRunnableHashMap.containsKey(work.getKey())) {
            // 释放锁
            releaseWakeLock();
            Runnable runnable = mRunnableHashMap.remove(work.getKey());
            if (runnable != null) {
                mHandler.removeCallbacks(runnable);
            }
        }
    }

    /**
     * Lists each registered key with its ticker's toString for debugging; an empty map gives only
     * the braces.
     */
    public String dump() {
        StringBuffer sb = new StringBuffer();
        sb.append("mRunnableHashMap={" + "\n");
        for (Map.Entry<String, Runnable> entry : mRunnableHashMap.entrySet()) {
            sb.append(entry.getKey());
            sb.append(": ");
            sb.append(entry.getValue());
        }
        sb.append("\n}");
        return sb.toString();
    }

    static class TickerRunnable implements Runnable {
        private Work mWork;
        /**
         * Uptime of the previous tick; 0 marks the first run, so the first logged diff is 0.
         */
        private long mLastTime = 0;
        private Handler mHandler;

        public TickerRunnable(Work work, Handler handler) {
            mWork = work;
            this.mHandler = handler;
        }

        @Override
        public String toString() {
            return "TickerRunnable{" + "mWork=" + mWork + ", mLastTime=" + mLastTime + ", mHandler=" + mHandler + '}';
        }

        @Override
        public void run() {
            // A stopped work ends the chain: the wake lock is released and the ticker is not
            // reposted.
            if (mWork.isStop()) {
                S_Instance.releaseWakeLock();
                EDULog.e(TAG, "TickerRunnable#run mWork.isStop= " + mWork.isStop());
                return;
            }
            long currentTime = SystemClock.uptimeMillis();
            if (mLastTime == 0) {
                mLastTime = currentTime;
            }
            long currentDiff = currentTime - mLastTime;
            // currentDiff is captured only for the log line inside the handed-off task.
            EDUThreadManager.getInstance().getSingleThreadRun("timerManager", () -> {
                if (mWork == null) {
                    return;
                }
                EDULog.d(TAG, "[" + Thread.currentThread().getName() + "]" + " - diffTime: " + currentDiff + " ,TickerRunnable#run mWork= " + mWork);
                mWork.doWork(mWork.getParam());
            });
            S_Instance.releaseWakeLock();
            // 下一次执行时间
            if (mWork.getInterval() > 0) {
                S_Instance.wakeLock();
                // The next run is timed from this tick's start in uptime millis, the clock
                // postAtTime uses. For example, currentTime 100000 with interval 60000 posts at
                // 160000, and a fresh wake lock covers the wait.
                long nextTime = currentTime + mWork.getInterval();
                mHandler.postAtTime(this, nextTime);
            } else {
                // A one-shot work frees its key, so a later start runs it again.
                synchronized (S_Instance) {
                    // Locking the instance shares the monitor of the synchronized start and
                    // cancel, so this removal cannot interleave with them.
                    S_Instance.mRunnableHashMap.remove(mWork.getKey());
                }
            }
            mLastTime = currentTime;
        }
    }


}
