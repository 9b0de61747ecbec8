/*
 * Resolves absolute storage paths: the device-wide external storage root, and a per-app directory
 * found through the context held by AppThreads.
 */
package com.iflytek.elpmobile.apm.udid.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class StorageDirs {

    /**
     * 外部存储根目录（各应用共享）
     */
    public static String getExternalRoot() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * 应用自己的目录：优先应用的外部文件目录，没有时用内部文件目录
     */
    public static String getAppDir() {
        Context context = AppThreads.getContext();
        File dir = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when external storage is unavailable, so the internal
        // files directory is used instead.
        return (dir != null ? dir : context.getFilesDir()).getAbsolutePath();
    }
}
