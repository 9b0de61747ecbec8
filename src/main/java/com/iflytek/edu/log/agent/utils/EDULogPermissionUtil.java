/*
 * Checks whether the app's own package holds Android permissions by asking the PackageManager
 * about the context's package name; checkPermissions needs every listed one granted.
 */
package com.iflytek.edu.log.agent.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class EDULogPermissionUtil {

    private static final String TAG = EDULogPermissionUtil.class.getSimpleName();

    public static boolean checkPermission(Context context, String permission) {
        boolean result = false;
        // A null context or null PackageManager gives false rather than an exception.
        if (context != null) {
            PackageManager pm = context.getPackageManager();
            if (pm != null && pm.checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                result = true;
            }
        }
        return result;
    }

    public static boolean checkPermissions(Context context, String... permissions) {
        // Null or empty varargs count as granted, and the loop stops at the first denied
        // permission.
        if (permissions != null) {
            for (String p : permissions) {
                if (!checkPermission(context, p)) {
                    return false;
                }
            }

        }
        return true;
    }
}
