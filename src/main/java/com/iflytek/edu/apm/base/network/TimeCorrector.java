/*
 * Keeps one offset between the server clock and the local clock. triggerRefreshTime updates it
 * from a response's Date, and getValidTime reads it back as corrected time for signing.
 */
package com.iflytek.edu.apm.base.network;

import android.os.SystemClock;

import java.util.Date;

/**
 * 以服务端Date头校正本地时间，签名时间戳使用校正后的时间
 */
public class TimeCorrector {

    private static volatile TimeCorrector sInstance;

    /**
     * 服务端时间与本地时间的差值，毫秒
     */
    private volatile long mOffset;

    private TimeCorrector() {
    }

    public static TimeCorrector getInstance() {
        if (sInstance == null) {
            synchronized (TimeCorrector.class) {
                if (sInstance == null) {
                    sInstance = new TimeCorrector();
                }
            }
        }
        return sInstance;
    }

    /**
     * @param serverDate           响应头中的服务端时间，可为空
     * @param startElapsedRealtime 请求发出前的开机时间
     */
    public void triggerRefreshTime(Date serverDate, long startElapsedRealtime) {
        // A null Date leaves the previous offset untouched.
        if (serverDate == null) {
            return;
        }
        // 服务端时间取请求往返的中点
        long halfTrip = Math.max(0, SystemClock.elapsedRealtime() - startElapsedRealtime) / 2;
        // elapsedRealtime does not jump when the wall clock changes, and max clamps a negative
        // span to 0. Example: sent at elapsed 1000 ms and answered at 1400 ms gives halfTrip 200;
        // with server 10,000,000 and local 10,000,500 the offset is -300.
        mOffset = serverDate.getTime() + halfTrip - System.currentTimeMillis();
    }

    public long getValidTime() {
        // Before any refresh mOffset is 0, so this equals the local time.
        return System.currentTimeMillis() + mOffset;
    }
}
