/*
 * Checks whether a path can be written to. As side effects, it creates missing parent directories
 * and an empty file.
 */
package com.iflytek.elpmobile.apm.udid.util;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class FileChecker {

    /**
     * 文件已存在或可创建且可写时返回true；外部存储根目录下的文件还要求存储已挂载
     */
    public static boolean isFileReady(String path) {
        String root = StorageDirs.getExternalRoot();
        // The trailing slash means a path that only shares a prefix with the root, such as a
        // sibling directory, is not treated as external.
        if (path.startsWith(root + "/") && !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return false;
        }
        File file = new File(path);
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                return false;
            }
            // Succeeds only for an existing regular file or a newly created one, and only if it is
            // writable.
            return (file.isFile() || file.createNewFile()) && file.canWrite();
        } catch (IOException | SecurityException e) {
            UdidLogger.debug("file not ready:" + path);
            return false;
        }
    }
}
