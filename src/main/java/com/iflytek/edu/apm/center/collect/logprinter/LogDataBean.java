/*
 * Immutable record of one log entry on its way to ILogFileWriter.writeFile. It holds a level on
 * the 0-4 scale, a tag, the message, and caller details in LogExtBean.
 */
package com.iflytek.edu.apm.center.collect.logprinter;

/**
 * 一条待写入文件的日志
 */
public class LogDataBean {
    private final int level;
    private final String tag;
    private final String msg;
    private final LogExtBean logExtBean;

    public LogDataBean(int level, String tag, String msg, LogExtBean logExtBean) {
        this.level = level;
        this.tag = tag;
        this.msg = msg;
        this.logExtBean = logExtBean;
    }

    public int getLevel() {
        return level;
    }

    public String getTag() {
        return tag;
    }

    public String getMsg() {
        return msg;
    }

    public LogExtBean getLogExtBean() {
        return logExtBean;
    }
}
