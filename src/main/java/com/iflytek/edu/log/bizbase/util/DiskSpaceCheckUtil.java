/*
 * Frees room for log writes. When reported free space is positive but under MIN_FREE_SPACE, it
 * deletes the oldest file in the directory of the log just written, and it removes at most one
 * file per call.
 */
package com.iflytek.edu.log.bizbase.util;

import android.content.Context;
import android.text.TextUtils;

import com.iflytek.edu.apm.base.utils.EDULog;
import com.iflytek.edu.apm.base.utils.EDULogFileUtils;
import com.iflytek.edu.log.deviceinfo.EDULogStorageIdentifierUtils;

import java.io.File;

/**
 * 磁盘空间检查：剩余空间不足时删除日志目录下最早的文件
 */
public class DiskSpaceCheckUtil {
    private static final String TAG = "DiskSpaceCheckUtil";
    /**
     * 剩余空间低于该值（字节）视为已满
     */
    public static final long MIN_FREE_SPACE = 50L * 1024 * 1024;

    /**
     * @param context 上下文
     * @param path    刚写入的日志文件路径，其所在目录为日志目录；该文件本身不删
     * @return 是否删除了文件
     */
    public static boolean deleteOldestFileIfNeed(Context context, String path) {
        if (context == null || TextUtils.isEmpty(path)) {
            return false;
        }
        long freeSpace = EDULogStorageIdentifierUtils.getFreeDiskSpace(context);
        // A reading of 0 or less is treated as unknown and skips deletion. For example, 30 MB free
        // (31457280 bytes) is under 52428800, so the method goes on.
        if (freeSpace <= 0 || freeSpace >= MIN_FREE_SPACE) {
            return false;
        }
        File current = new File(path);
        File oldest = EDULogFileUtils.getOldestFile(current.getParentFile());
        // The file just written is never deleted, even when it is the oldest in the directory.
        if (oldest == null || oldest.equals(current)) {
            return false;
        }
        EDULog.w(TAG, "free space " + freeSpace + " too low, delete " + oldest.getAbsolutePath());
        return EDULogFileUtils.deleteFile(oldest);
    }
}
