/*
 * Checks whether the current process holds a given permission, using the Context stored in
 * AppThreads.
 */
package com.iflytek.elpmobile.apm.udid.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionChecker {

    public static final String EXTERNAL_STORAGE_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * 用AppThreads的全局Context检查；未初始化时视为没有权限
     */
    public static boolean hasPermission(String permission) {
        Context context = AppThreads.getContext();
        // Checks against this process's pid and uid. Before AppThreads.init the context is null,
        // so the result is false.
        return context != null && context.checkPermission(permission, android.os.Process.myPid(),
                android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }
}
