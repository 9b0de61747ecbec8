/*
 * Boot log record: LogBaseBean fields plus a startup time, a primitive long that reads 0 until
 * set.
 */
package com.iflytek.edu.statistics.content;

public class BootLogBean extends LogBaseBean {

    private long strTime;    //启动时间

    public long getStrTime() {
        return strTime;
    }

    public void setStrTime(long strTime) {
        this.strTime = strTime;
    }
}
