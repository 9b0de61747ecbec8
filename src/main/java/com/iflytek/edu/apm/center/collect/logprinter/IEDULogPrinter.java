/*
 * Public contract of the business log printer and of the parts plugged into it: a file writer, a
 * file uploader with its callback, a text reporter for reflow logs, a console output and a
 * supporter that provides the device ID. The five level methods take a tag and a message, and
 * triggerUpload starts an upload outside the automatic schedule.
 */
package com.iflytek.edu.apm.center.collect.logprinter;

import java.util.Map;

/**
 * 业务日志打印器：按PrinterConfig的模式输出到控制台、日志文件、最新日志文件
 * level: 0-4 verbose, debug, info, warning, error
 */
public interface IEDULogPrinter {

    void v(String tag, String msg);

    void d(String tag, String msg);

    void i(String tag, String msg);

    void w(String tag, String msg);

    void e(String tag, String msg);

    /**
     * 立即上传满足条件的日志文件
     */
    void triggerUpload();

    /**
     * 日志文件写入器
     */
    interface ILogFileWriter {
        boolean init(String logFilePath, String fileNamePrefix, long singleFileSize, String pubKey, int logLevel);

        void writeFile(LogDataBean logDataBean);

        void flush(boolean sync);

        void release();
    }

    /**
     * 日志文件上传
     */
    interface ILogFileReporter {
        /**
         * The outcome comes back through the callback: onSuccess gets the file path and a url,
         * onError only the path.
         */
        void uploadFile(String filePath, String fileName, ILogFileReportCallback callback);
    }

    interface ILogFileReportCallback {
        void onSuccess(String logFilePath, String url);

        void onError(String logFilePath);
    }

    /**
     * 日志文件上传后的回流文本日志上报
     */
    interface ILogTextReporter {
        void uploadLog(String content, String url, String bizId, boolean reportImmediately, Map<String, String> extMap);
    }

    /**
     * 控制台输出
     */
    interface IConsolePrinter {
        void v(String tag, String msg);

        void d(String tag, String msg);

        void i(String tag, String msg);

        void w(String tag, String msg);

        void e(String tag, String msg);
    }

    /**
     * SDK为打印器补充配置中没有的信息
     */
    interface ILogPrintSupporter {
        /**
         * 设备ID，PrinterConfig未设置时用作回流日志的userId
         */
        String getDeviceId();
    }
}
