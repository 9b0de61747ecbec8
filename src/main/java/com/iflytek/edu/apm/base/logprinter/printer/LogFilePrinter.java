/*
 * Configures the shared file-printer base for regular log files. The directory, single-file size
 * and name prefix come from PrinterConfig, with the biz id appended to the prefix. An upload check
 * is triggered with false after init and after each printed record, and with true by
 * triggerUpload(). Cleanup compares the summed size of the files directly in the log directory
 * with the configured total threshold, and each deleted file is reported as a back-flow log.
 */
package com.iflytek.edu.apm.base.logprinter.printer;

import android.content.Context;

import com.iflytek.edu.apm.base.logprinter.base.AbsBaseFilePrinter;
import com.iflytek.edu.apm.center.collect.base.EDULogC;
import com.iflytek.edu.apm.center.collect.logprinter.LogExtBean;
import com.iflytek.edu.apm.center.collect.logprinter.PrinterConfig;

import java.io.File;

/**
 * description:正常日志文件打印器
 */

public class LogFilePrinter extends AbsBaseFilePrinter {

    @Override
    protected int getPrinterMode() {
        return PrinterConfig.MODE_LOG_FILE;
    }

    @Override
    public boolean init(Context context, PrinterConfig printerConfig) {
        boolean init = super.init(context, printerConfig);
        TAG = "LogFilePrinter." + mPrinterConfig.getBizId();
        // Runs whatever init returned, so a failed init still triggers the check.
        triggerUpload(false);
        return init;
    }

    @Override
    public void triggerUpload() {
        triggerUpload(true);
    }

    @Override
    public void printLog(int level, String tag, String msg, LogExtBean logExtBean) {
        super.printLog(level, tag, msg, logExtBean);
        // Called after super.printLog, so the record is already handed to the file before the
        // upload check.
        triggerUpload(false);
    }

    @Override
    protected String getFileNamePrefix() {
        // Example: prefix "app" and biz id "math" give "app_math".
        return mPrinterConfig.getLogFileNamePrefix() + "_" + mPrinterConfig.getBizId();
    }

    @Override
    protected void reportDeleteFileLog(String filePath) {
        reportBackFlowLog(filePath, "delete because log file is full", true);
    }

    @Override
    public String getFilePath() {
        return mPrinterConfig.getLogPath();
    }

    @Override
    protected long getFileSizeThreshold() {
        return mPrinterConfig.getSingleLogFileSize();
    }

    @Override
    protected boolean shouldDeleteFile() {
        File logFileRoot = new File(getFilePath());
        if (!logFileRoot.exists() || !logFileRoot.isDirectory()) {
            EDULogC.d(TAG, "shouldDeleteFile | path not exist");
            return false;
        }
        // 目录本身的length不是其中文件的总大小，需逐个累加
        long totalSize = 0;
        // Only direct children are summed. If listFiles returns null, the total stays 0 and no
        // deletion is requested.
        File[] files = logFileRoot.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file != null) {
                    totalSize += file.length();
                }
            }
        }
        // Strictly greater, so a directory exactly at the threshold is kept.
        return totalSize > mPrinterConfig.getTotalFileSizeThreshold();
    }

}
