/*
 * Immutable pair of a float sample and the long time it was taken; both values are fixed in the
 * constructor.
 */
package com.iflytek.edu.log.deviceinfo_collector.beans;

/**
 * 带采集时间的数值
 */
public class DataWithTime {
    private final float data;
    private final long time;

    public DataWithTime(float data, long time) {
        this.data = data;
        this.time = time;
    }

    public float getData() {
        return data;
    }

    public long getTime() {
        return time;
    }
}
