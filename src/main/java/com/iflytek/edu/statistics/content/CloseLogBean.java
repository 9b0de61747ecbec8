/*
 * Log bean that extends LogBaseBean with a close time, endTime, which can only be set.
 */
package com.iflytek.edu.statistics.content;

public class CloseLogBean extends LogBaseBean {

    private long endTime;    //关闭时间

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
