/*
 * Decides which of the app's processes the caller is running in by matching the current pid
 * against ActivityManager's list of running app processes. The main-process check reads the
 * expected name from the package's ApplicationInfo. If that name can't be read, it compares the
 * current process name with the package name instead. The service and named-process checks compare
 * the current name with a fixed or a given string. Every check returns false on a null context
 * instead of throwing, and getCurrentProcessName returns null when the pid is not in the list.
 */
package com.iflytek.edu.apm.base.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.util.List;

public class EDUProcessUtil {
    private static final String TAG = "EDUProcessUtil";

    private static boolean sIsApp;

    public static void init(boolean app) {
        sIsApp = app;
    }

    /**
     * 判断指定pid的进程是否为指定进程名。
     *
     * @param context     上下文
     * @param pid         进程pid值
     * @param processName 进程名
     * @return 指定pid的进程是否为指定进程名。
     */
    public static boolean isPidOfProcessName(Context context, int pid, String processName) {
        // A null name can never match, so the system list is not queried at all.
        if (processName == null) {
            return false;
        }

        //1.获取当前进程管理器
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            EDULog.d(TAG, "isPidOfProcessName | am is null");
            return false;
        }

        //2.获取当前运行的进程列表
        List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfos = am.getRunningAppProcesses();
        if(runningAppProcessInfos == null || runningAppProcessInfos.isEmpty()){
            EDULog.d(TAG, "isPidOfProcessName | runningAppProcessInfos is null");
            return false;
        }

        final int size = runningAppProcessInfos.size();
        for (int i = 0; i < size; i++) {
            ActivityManager.RunningAppProcessInfo info = runningAppProcessInfos.get(i);
            if(info == null){
                continue;
            }

            // The first entry with this pid decides the answer. TextUtils.equals counts two nulls
            // as equal and one null as a mismatch.
            if (info.pid == pid) {
                return TextUtils.equals(info.processName, processName);
            }
        }

        // Reached when no listed process has the given pid.
        return false;
    }

    /**
     * 获取应用所属主进程名
     *
     * @param context
     * @return 应用所属主进程名
     */
    public static String getMainProcessName(Context context) throws PackageManager.NameNotFoundException {
        // Throws NameNotFoundException if the package manager can't find the caller's own package;
        // isMainProcess catches it. The returned name is the one declared for the application,
        // which defaults to the package name.
        return context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).processName;
    }

    /**
     * 是否是应用所属主进程
     *
     * @param context
     * @return 如果是则返回true，否则返回false
     */
    public static boolean isMainProcess(Context context) {
        if (context == null) {
            return false;
        }

        try {
            // Example: a main name of "com.example.app" against a current pid listed as
            // "com.example.app:push" gives false.
            return isPidOfProcessName(context, android.os.Process.myPid(), getMainProcessName(context));
        } catch (PackageManager.NameNotFoundException e) {
            // 取不到主进程名时，退回按包名比较当前进程名
        }

        // The fallback relies on the default main process name being the package name. A null
        // current name gives false.
        return TextUtils.equals(context.getPackageName(), getCurrentProcessName(context));
    }
    /**
     * 是否是持久化服务所属log进程
     *
     * @param context
     * @return 如果是则返回true, 否则返回false
     */
    public static boolean isServiceProcess(Context context) {
        if (context == null) {
            return false;
        }

        // The whole process name is compared, so this is true only in a process declared with
        // exactly this name.
        String logServiceProcessName = "com.iflytek.edu.apm.hd.service.LogService";

        return TextUtils.equals(logServiceProcessName, getCurrentProcessName(context));
    }

    /**
     * 是否是指定进程名的进程，自行适用在项目内部定义的sdk进程或task进程（不是主进程）
     *
     * @param context
     * @param processName 进程名
     * @return
     */
    public static boolean isProcess(Context context, String processName) {
        if (context == null) {
            return false;
        }

        return TextUtils.equals(processName, getCurrentProcessName(context));
    }

    /**
     * 获取当前进程名
     *
     * @return 进程名
     */
    public static String getCurrentProcessName(Context context) {
        int pid = android.os.Process.myPid();
        String processName = null;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfos = activityManager.getRunningAppProcesses();
            if (runningAppProcessInfos != null) {
                // Returns on the first pid match. If the loop ends without one, processName is
                // still null and null is returned.
                for (ActivityManager.RunningAppProcessInfo info : runningAppProcessInfos) {
                    if (info.pid == pid) {
                        processName = info.processName;
                        return processName;
                    }
                }
            }
        }
        return processName;
    }

}
