/*
 * Immutable caller context of one log entry: source file and method, process ID, current and main
 * thread IDs, and a stack trace. These match the file, function, pid and thread arguments of
 * IXlog's log calls.
 */
package com.iflytek.edu.apm.center.collect.logprinter;

/**
 * 日志的调用方信息
 */
public class LogExtBean {
    private final String fileName;
    private final String methodName;
    private final int pId;
    private final long threadId;
    private final long mainThreadId;
    private final StackTraceElement[] stackTraceElements;

    public LogExtBean(String fileName, String methodName, int pId, long threadId, long mainThreadId,
                      StackTraceElement[] stackTraceElements) {
        this.fileName = fileName;
        this.methodName = methodName;
        this.pId = pId;
        this.threadId = threadId;
        this.mainThreadId = mainThreadId;
        this.stackTraceElements = stackTraceElements;
    }

    public String getFileName() {
        return fileName;
    }

    public String getMethodName() {
        return methodName;
    }

    public int getPId() {
        return pId;
    }

    public long getThreadId() {
        return threadId;
    }

    public long getMainThreadId() {
        return mainThreadId;
    }

    /**
     * Returns the stored array itself, so changes made by a caller show in this bean.
     */
    public StackTraceElement[] getStackTraceElements() {
        return stackTraceElements;
    }
}
