/*
 * Reports whether this app's own package has been granted one or more Android permissions by
 * asking the PackageManager. checkPermissions loops over checkPermission and stops at the first
 * permission that is denied.
 */
package com.iflytek.edu.log.deviceinfo.base.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 权限检测工具类
 *
 */
public class EDULogPermissionUtil {

    private static final String TAG = "EDULogPermissionUtil";

    /**
     * 检测权限
     * @param permission 需要检测的权限
     * @return 是否有该权限
     */
    public static boolean checkPermission(Context context, String permission) {
        boolean result = false;
        // A null context or PackageManager yields false instead of throwing.
        if (context != null) {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                result = PackageManager.PERMISSION_GRANTED == pm.checkPermission(permission, context.getPackageName());
            }
        }

        return result;
    }

    /**
     * 检测多个权限权限
     * @param permissions 需要检测的权限
     * @return 是否有该权限
     */
    public static boolean checkPermissions(Context context, String... permissions) {
        if (permissions != null) {
            for (String str : permissions) {
                if (!checkPermission(context,str)) {
                    return false;
                }
            }
        }

        // A null or empty list passes, since no check failed.
        return true;
    }
}
