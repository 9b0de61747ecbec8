package com.iflytek.edu.log.agent.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import java.util.List;

public class PackageUtil {

    public static boolean isPackageInstalled(Context context, String packageName) {
        if (!TextUtils.isEmpty(packageName)) {
            try {
                // Any lookup failure, not only NameNotFoundException, is reported as not
                // installed.
                context.getPackageManager().getApplicationInfo(packageName, 0);
                return true;
            } catch (Exception ignore) {
                return false;
            }
        }
        return false;
    }

    // 显式创建服务（兼容处理）
    public static Intent createExplicitFromImplicitIntent(Context context, Intent implicit) {
        // Retrieve all services that can match the given intent
        PackageManager pm = context.getPackageManager();
        // Returns null when no service matches, so callers must check. When several services
        // match, the first in the list is used.
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicit, 0);
        // Make sure at least one match was found
        if (resolveInfo == null || resolveInfo.size() <= 0) {
            return null;
        }
        // Get component info of the first match and create ComponentName
        ResolveInfo serviceInfo = resolveInfo.get(0);
        String packageName = serviceInfo.serviceInfo.packageName;
        String className = serviceInfo.serviceInfo.name;
        ComponentName component = new ComponentName(packageName, className);
        // Create a new intent. Use the old one for extras and such reuse
        Intent explicitIntent = new Intent(implicit);
        // Set the component to be explicit
        explicitIntent.setComponent(component);
        return explicitIntent;
    }

    /**
     * Class.forName also initializes the class. Any caught exception, including a missing class,
     * gives false.
     */
    public static boolean hasPlugin(String className){
        boolean flag = false;
        try {
            Class.forName(className);
            flag = true;
        }catch (Exception ignore){
        }
        return flag;
    }
}
