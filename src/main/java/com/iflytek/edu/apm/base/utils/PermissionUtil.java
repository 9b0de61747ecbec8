/*
 * Reports whether the app's own package holds a permission, or every permission in a set. A null
 * context or package manager counts as not granted.
 */
package com.iflytek.edu.apm.base.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 权限检查工具类
 */
public class PermissionUtil {
    private PermissionUtil() {}

    public static boolean checkPermission(Context context, String permission) {
        if (context != null) {
            PackageManager pm = context.getPackageManager();
            if (pm != null && pm.checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED){
                return true;
            }
        }
        return false;
    }

    /**
     * Stops at the first permission that is not granted; a null or empty array returns true.
     */
    public static boolean checkPermissions(Context context, String... permissions) {
        if (permissions != null) {
            for (String per : permissions) {
                if (!checkPermission(context, per)) {
                    return false;
                }
            }
        }
        return true;
    }
}
