/*
 * Fluent configuration of the log printer. Each setter returns this so calls chain, and defaults
 * cover everything except bizId, logPath, publicKey, deviceId and extMap. isValid checks the
 * minimum needed before use. printerMode is a bit mask of the three MODE constants and defaults to
 * 2|4 = 6, console plus log file. File sizes are in bytes and intervals in milliseconds.
 */
package com.iflytek.edu.apm.center.collect.logprinter;

import android.text.TextUtils;

import java.util.Map;

/**
 * 日志打印器配置
 */
public class PrinterConfig {
    /**
     * Each constant is a distinct single bit, so modes combine with | and are tested with &. For
     * example, 2|8 = 10 enables the console and the recent file.
     */
    public static final int MODE_CONSOLE = 2;
    public static final int MODE_LOG_FILE = 4;
    public static final int MODE_RECENT_FILE = 8;

    /**
     * 打印模式，按位：2 控制台，4 日志文件，8 最新日志文件
     */
    private int printerMode = MODE_CONSOLE | MODE_LOG_FILE;
    /**
     * 业务ID
     */
    private String bizId;
    /**
     * 日志文件目录
     */
    private String logPath;
    /**
     * 日志文件名前缀
     */
    private String logFileNamePrefix = "app";
    /**
     * 日志文件加密公钥
     */
    private String publicKey;
    /**
     * 写入文件的最低级别 0-4
     */
    private int fileWriteLevel = 0;
    /**
     * 单个日志文件大小
     */
    private long singleLogFileSize = 1024 * 1024;
    /**
     * 日志目录总大小上限，超过删除最旧文件
     */
    private long totalFileSizeThreshold = 50 * 1024 * 1024;
    /**
     * 单个最新日志文件大小
     */
    private long singleRecentLogFileSize = 1024 * 1024;
    /**
     * 两次自动上传的最小间隔，毫秒
     */
    private long triggerReportInterval = 10 * 60 * 1000;
    /**
     * 文件存在超过该时长即上传，毫秒
     */
    private long singleFileReportTimeDiff = 60 * 60 * 1000;
    /**
     * 文件超过该大小即上传
     */
    private long singleFileReportSize = 1024 * 1024;
    /**
     * 回流文本日志是否立即上报
     */
    private boolean logReflowTextReportImmediately = false;
    /**
     * 设备ID，回流日志的userId
     */
    private String deviceId;
    /**
     * 回流日志附加信息
     */
    private Map<String, String> extMap;

    /**
     * 需要业务ID；写日志文件时还需要日志目录
     */
    public static boolean isValid(PrinterConfig config) {
        // bizId is required in every mode, and an empty string fails just like null.
        if (config == null || TextUtils.isEmpty(config.bizId)) {
            return false;
        }
        // Only the log-file bit demands logPath. Mode 2 with a bizId passes without a path and
        // mode 6 without a path fails. Mode 8 alone also passes, since the recent-file bit is not
        // checked here.
        return (config.printerMode & MODE_LOG_FILE) == 0 || !TextUtils.isEmpty(config.logPath);
    }

    public int getPrinterMode() {
        return printerMode;
    }

    /**
     * The value is not checked; any int is accepted, including 0 with no mode bit set.
     */
    public PrinterConfig setPrinterMode(int printerMode) {
        this.printerMode = printerMode;
        return this;
    }

    public String getBizId() {
        return bizId;
    }

    public PrinterConfig setBizId(String bizId) {
        this.bizId = bizId;
        return this;
    }

    public String getLogPath() {
        return logPath;
    }

    public PrinterConfig setLogPath(String logPath) {
        this.logPath = logPath;
        return this;
    }

    public String getLogFileNamePrefix() {
        return logFileNamePrefix;
    }

    public PrinterConfig setLogFileNamePrefix(String logFileNamePrefix) {
        this.logFileNamePrefix = logFileNamePrefix;
        return this;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public PrinterConfig setPublicKey(String publicKey) {
        this.publicKey = publicKey;
        return this;
    }

    public int getFileWriteLevel() {
        return fileWriteLevel;
    }

    /**
     * Uses the 0-4 scale of IEDULogPrinter. The default 0 is verbose, so every level reaches the
     * file.
     */
    public PrinterConfig setFileWriteLevel(int fileWriteLevel) {
        this.fileWriteLevel = fileWriteLevel;
        return this;
    }

    public long getSingleLogFileSize() {
        return singleLogFileSize;
    }

    /**
     * In bytes; the default 1024*1024 is 1,048,576.
     */
    public PrinterConfig setSingleLogFileSize(long singleLogFileSize) {
        this.singleLogFileSize = singleLogFileSize;
        return this;
    }

    public long getTotalFileSizeThreshold() {
        return totalFileSizeThreshold;
    }

    /**
     * In bytes; the default 50*1024*1024 is 52,428,800.
     */
    public PrinterConfig setTotalFileSizeThreshold(long totalFileSizeThreshold) {
        this.totalFileSizeThreshold = totalFileSizeThreshold;
        return this;
    }

    public long getSingleRecentLogFileSize() {
        return singleRecentLogFileSize;
    }

    /**
     * In bytes; the default is 1,048,576, the same as the main file size.
     */
    public PrinterConfig setSingleRecentLogFileSize(long singleRecentLogFileSize) {
        this.singleRecentLogFileSize = singleRecentLogFileSize;
        return this;
    }

    public long getTriggerReportInterval() {
        return triggerReportInterval;
    }

    /**
     * In milliseconds; the default 10*60*1000 is 600,000, ten minutes.
     */
    public PrinterConfig setTriggerReportInterval(long triggerReportInterval) {
        this.triggerReportInterval = triggerReportInterval;
        return this;
    }

    public long getSingleFileReportTimeDiff() {
        return singleFileReportTimeDiff;
    }

    /**
     * In milliseconds; the default 60*60*1000 is 3,600,000, one hour.
     */
    public PrinterConfig setSingleFileReportTimeDiff(long singleFileReportTimeDiff) {
        this.singleFileReportTimeDiff = singleFileReportTimeDiff;
        return this;
    }

    public long getSingleFileReportSize() {
        return singleFileReportSize;
    }

    /**
     * In bytes; the default is 1,048,576.
     */
    public PrinterConfig setSingleFileReportSize(long singleFileReportSize) {
        this.singleFileReportSize = singleFileReportSize;
        return this;
    }

    public boolean isLogReflowTextReportImmediately() {
        return logReflowTextReportImmediately;
    }

    public PrinterConfig setLogReflowTextReportImmediately(boolean logReflowTextReportImmediately) {
        this.logReflowTextReportImmediately = logReflowTextReportImmediately;
        return this;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Left null by default; then ILogPrintSupporter.getDeviceId supplies the reflow userId.
     */
    public PrinterConfig setDeviceId(String deviceId) {
        this.deviceId = deviceId;
        return this;
    }

    public Map<String, String> getExtMap() {
        return extMap;
    }

    /**
     * Stores the caller's map itself, so later changes to that map show here.
     */
    public PrinterConfig setExtMap(Map<String, String> extMap) {
        this.extMap = extMap;
        return this;
    }
}
