/*
 * Collects storage and memory figures for device logs. The disk and system-memory getters first
 * call checkDiskInfoValid or checkMemoryInfoValid. These refresh a shared InfoValidWrapper only
 * when its isInvalid returns true for the caller's expire time. The getter then derives free, used
 * or total values from the cached File or MemoryInfo. The two per-app maps are throttled instead
 * by a last-refresh timestamp passed to EDULogCheckSPUtils.isOverFrequencyV2. Data sizes are
 * summed recursively under /data/data, and memory comes from each running process's total PSS. The
 * disk and memory getters are synchronized, the map getters are not.
 */
package com.iflytek.edu.log.deviceinfo.storage.imp;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.iflytek.edu.apm.base.utils.EDULog;
import com.iflytek.edu.log.deviceinfo.base.utils.EDULogCheckSPUtils;
import com.iflytek.edu.log.deviceinfo.base.wrapper.InfoValidWrapper;
import com.iflytek.edu.log.deviceinfo.storage.IEDULogStorageStrategy;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class EDULogStorageStrategy implements IEDULogStorageStrategy
{
    private static final String TAG = "EDULogStorageStrategy";

    /**
     * Both maps are created on first use and then reused. Each refresh clears and refills the same
     * instance, so a map returned earlier changes in place.
     */
    private HashMap<String, String> allAppDataMap, allAppMemoryUsedMap;

    /**
     * Hold the EDULogCheckSPUtils.getTime value of the last refresh, starting at 0. They are set
     * even when that refresh threw.
     */
    private long mAllAppDataLastTime = 0;  // 获取所有应用appData存储大小
    private long mAllAppMemoryUsedLastTime = 0;  // 所有应用内存使用大小

    private final InfoValidWrapper<ActivityManager.MemoryInfo> memoryInfoWrapper = new InfoValidWrapper<>(3000);
    private final InfoValidWrapper<File> diskInfoWrapper = new InfoValidWrapper<>(3000);

    public EDULogStorageStrategy()
    {
    }

    @Override
    public synchronized long getFreeDiskSpace(Context context)
    {
        // Passes -1 as the expire time and a null tag, so this call never writes the debug log
        // line.
        checkDiskInfoValid(context, -1, null);
        // A null cached File yields 0. Otherwise free space is read from the filesystem at call
        // time, in bytes.
        return  diskInfoWrapper.getInfo() == null ? 0 : diskInfoWrapper.getInfo().getFreeSpace();
    }

    @Override
    public synchronized long getUsedDiskStore(Context context, long serviceExpireTime)
    {
        checkDiskInfoValid(context, serviceExpireTime, "used disk");
        // Used space is total minus free. For example, a 64 GB total with 20 GB free gives 44 GB
        // used.
        return diskInfoWrapper.getInfo() == null ? 0 : (diskInfoWrapper.getInfo().getTotalSpace() - diskInfoWrapper.getInfo().getFreeSpace());
    }

    @Override
    public synchronized long getDiskSpace(Context context, long serviceExpireTime)
    {
        checkDiskInfoValid(context, serviceExpireTime, "total disk");
        return diskInfoWrapper.getInfo() == null ? 0 : diskInfoWrapper.getInfo().getTotalSpace();
    }

    /**
     * 获取系统内存剩余空间
     *
     * @param context 上下文
     * @return 剩余空间
     */
    @Override
    public synchronized long getFreeMemory(Context context)
    {
        // The value is read from the MemoryInfo that checkMemoryInfoValid filled or kept.
        checkMemoryInfoValid(context, -1, null);
        return memoryInfoWrapper.getInfo().availMem;
    }

    /**
     * 获取系统内存空间使用大小
     *
     * @param context 上下文
     * @return 内存空间
     */
    @Override
    public synchronized long getUsedMemory(Context context, long serviceExpireTime)
    {
        checkMemoryInfoValid(context, serviceExpireTime, "used memory");
        // Used memory is totalMem minus availMem. For example, 4096 MB total with 1536 MB
        // available gives 2560 MB used.
        return memoryInfoWrapper.getInfo().totalMem - memoryInfoWrapper.getInfo().availMem;
    }

    /**
     * 获取系统物理内存空间大小
     *
     * @param context 上下文
     * @return 内存空间
     */
    @Override
    public synchronized long getTotalMemory(Context context, long serviceExpireTime)
    {
        checkMemoryInfoValid(context, serviceExpireTime, "total memory");
        return memoryInfoWrapper.getInfo().totalMem;
    }

    @Override
    public Map<String, String> getAllAppDataSize(Context context, long serviceExpireTime)
    {
        if (allAppDataMap == null)
            allAppDataMap = new HashMap<>();
        boolean itemOverFrequency = EDULogCheckSPUtils.isOverFrequencyV2(mAllAppDataLastTime, serviceExpireTime, "allDiskMap");
        if (itemOverFrequency)
            return allAppDataMap;
        // The map is cleared before refilling. If the scan throws partway, the entries gathered so
        // far are kept, and the timestamp below still advances, so no retry happens until the
        // frequency check allows one.
        allAppDataMap.clear();
        try {
            HashMap<String, String> dataDataDirsSize = getDataDataDirsSize();
            allAppDataMap.putAll(dataDataDirsSize);
        } catch (Exception ex) {
            EDULog.e(TAG, Log.getStackTraceString(ex));
        }
        mAllAppDataLastTime = EDULogCheckSPUtils.getTime();
        return allAppDataMap;
    }

    @Override
    public Map<String, String> getAllAppMemoryUsed(Context context, long serviceExpireTime)
    {
        if (allAppMemoryUsedMap == null)
            allAppMemoryUsedMap = new HashMap<>();
        boolean itemOverFrequency = EDULogCheckSPUtils.isOverFrequencyV2(mAllAppMemoryUsedLastTime, serviceExpireTime, "allMemoryMap");
        if (itemOverFrequency)
            return allAppMemoryUsedMap;
        allAppMemoryUsedMap.clear();
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // getRunningAppProcesses can return null. That throws in the loop and is caught,
            // leaving the map empty or partly filled.
            for (ActivityManager.RunningAppProcessInfo appProcessInfo : activityManager.getRunningAppProcesses()) {
                String processName = appProcessInfo.processName;
                int pid = appProcessInfo.pid;
                // Queries one pid per call and reads the single returned entry.
                android.os.Debug.MemoryInfo[] memInfo = activityManager.getProcessMemoryInfo(new int[]{pid});
                // getTotalPss is in kilobytes, and the long multiply converts it to bytes without
                // int overflow. For example, 51200 KB becomes 52,428,800 bytes.
                long memSize = memInfo[0].getTotalPss() * 1024L;
                allAppMemoryUsedMap.put(processName, String.valueOf(memSize));
            }
        } catch (Exception ex) {
            EDULog.e(TAG, Log.getStackTraceString(ex));
        }
        mAllAppMemoryUsedLastTime = EDULogCheckSPUtils.getTime();
        return allAppMemoryUsedMap;
    }

    public static HashMap<String, String> getDataDataDirsSize()
    {
        // 获取data/data目录下所有应用的存储空间大小
        File dataDir = new File("/data/data/");
        HashMap<String, String> map = new HashMap<String, String>();
        // listFiles returns null when the directory is unreadable or missing, and that yields an
        // empty map.
        if (dataDir.listFiles() == null) {
            return map;
        }
        for (File f : dataDir.listFiles()) {
            long size = getDirSize(f);
            // Keyed by directory entry name, with the byte total as a decimal string.
            map.put(f.getName(), Long.toString(size));
        }
        return map;
    }

    /**
     * Sums file lengths recursively. A plain file passed as dir has a null listFiles, so it counts
     * as 0, and so does any unreadable subdirectory.
     */
    private static long getDirSize(File dir)
    {
        if (dir.exists()) {
            long result = 0;
            File[] fileList = dir.listFiles();
            if (fileList == null) {
                return result;
            }
            for (int i = 0; i < fileList.length; i++) {
                // Recursive call if it's a directory
                if (fileList[i].isDirectory()) {
                    result += getDirSize(fileList[i]);
                } else {
                    // Sum the file size in bytes
                    result += fileList[i].length();
                }
            }
            return result; // return the file size
        }
        return 0;
    }

    private void checkDiskInfoValid(Context context, long serviceExpireTime, String tag)
    {
        boolean isInvalid = diskInfoWrapper.isInvalid(serviceExpireTime);
        if (isInvalid) 
        {
            // An already cached File is kept, so a refresh only re-stamps the wrapper. The space
            // figures stay live because they are queried from the File on each getter call.
            File file = diskInfoWrapper.getInfo();
            // 手机内置存储器
            if(file == null){
                // With no context, API 30 and above use the storage root and older versions use
                // external storage. With a context, both use the app's files directory.
                if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    file = context == null ? Environment.getStorageDirectory() : context.getFilesDir();
                } else {
                    file = context == null ? Environment.getExternalStorageDirectory() : context.getFilesDir();
                }
            }
            diskInfoWrapper.update(file);
        }

        // Only callers that pass a tag get this debug line, showing whether the value was
        // refetched, the cache time and the expire time.
        if (!TextUtils.isEmpty(tag)) {
            EDULog.d(TAG, "指标：" + tag +
                    (isInvalid ? "已经过期，重新获取" : "没有过期，使用缓存数据") +
                    "  缓存数据时间：" + diskInfoWrapper.getUpdateTime() +
                    "  过期时间：" + serviceExpireTime);
        }
    }

    private void checkMemoryInfoValid(Context context, long serviceExpireTime, String tag)
    {
        boolean isInvalid = memoryInfoWrapper.isInvalid(serviceExpireTime);
        if (isInvalid) 
        {
            ActivityManager.MemoryInfo memoryInfo = memoryInfoWrapper.getInfo();
            // Any existing MemoryInfo is reused and refilled in place by getMemoryInfo, instead of
            // allocating a new one on each refresh.
            if (memoryInfo == null)
                memoryInfo = new ActivityManager.MemoryInfo();
            // Unlike the disk path, this needs a non-null context.
            ActivityManager systemService = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            systemService.getMemoryInfo(memoryInfo);
            memoryInfoWrapper.update(memoryInfo);
        }
        if (!TextUtils.isEmpty(tag)) {
            EDULog.d(TAG, "指标：" + tag +
                    (isInvalid ? "已经过期，重新获取" : "没有过期，使用缓存数据") +
                    "  缓存数据时间：" + memoryInfoWrapper.getUpdateTime() +
                    "  过期时间：" + serviceExpireTime);
        }
    }
}
