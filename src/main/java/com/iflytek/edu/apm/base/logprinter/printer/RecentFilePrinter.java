/*
 * Keeps the most recent logs in a fixed "LatestLogFiles" folder under the app's external files
 * directory. Files use the fixed prefix "recent", and the size limit comes from
 * getSingleRecentLogFileSize. Automatic upload and delete reporting are both turned off. Cleanup
 * is by count rather than size: deletion is requested once the folder holds more than three files
 * that are not mmap files.
 */
package com.iflytek.edu.apm.base.logprinter.printer;

import android.content.Context;
import android.text.TextUtils;

import com.iflytek.edu.apm.base.constant.EDULogBaseConstant;
import com.iflytek.edu.apm.base.logprinter.base.AbsBaseFilePrinter;
import com.iflytek.edu.apm.center.collect.base.EDULogC;
import com.iflytek.edu.apm.center.collect.logprinter.PrinterConfig;

import java.io.File;

/**
 * description:最新日志文件打印器
 */
public class RecentFilePrinter extends AbsBaseFilePrinter {

    @Override
    public boolean init(Context context, PrinterConfig printerConfig) {
        boolean init = super.init(context, printerConfig);
        TAG = "RecentFilePrinter." + mPrinterConfig.getBizId();
        return init;
    }

    @Override
    public void triggerUpload() {
        // 该类日志，不执行文件自动上传策略
    }

    @Override
    public String getFilePath() {
        // Relies on getExternalFilesDir(null) returning a directory; the path is rebuilt on every
        // call.
        return mContext.getExternalFilesDir(null).getAbsolutePath() + File.separator + "LatestLogFiles";
    }

    @Override
    protected long getFileSizeThreshold() {
        return mPrinterConfig.getSingleRecentLogFileSize();
    }

    @Override
    protected void reportDeleteFileLog(String filePath) {
        // 最新日志不需要记录删除日志
    }

    @Override
    protected boolean shouldDeleteFile() {
        File recentFilePath = new File(getFilePath());
        if (!recentFilePath.exists() || !recentFilePath.isDirectory()) {
            EDULogC.d(TAG, "shouldDeleteFile | path not exist");
            return false;
        }
        File[] files = recentFilePath.listFiles();
        // A shortcut: with fewer than 3 entries the count below can never exceed 3.
        if (files == null || files.length < 3) {
            return false;
        }
        int normalFileCnt = 0;
        for (File file : files) {
            if (file == null || TextUtils.isEmpty(file.getName())) {
                continue;
            }
            // mmap3文件不参与该统计
            if (file.getName().endsWith(EDULogBaseConstant.MMAP_FILE_NAME)) {
                continue;
            }
            normalFileCnt++;
        }

        // Example: 4 log files plus one mmap file give 4, which is over 3, so deletion is
        // requested; 3 log files plus the mmap file give false.
        return normalFileCnt > 3;
    }

    @Override
    protected String getFileNamePrefix() {
        // Has no biz id, so every instance writes names with the same prefix into the same folder.
        return "recent";
    }

    @Override
    protected int getPrinterMode() {
        return PrinterConfig.MODE_RECENT_FILE;
    }
}
