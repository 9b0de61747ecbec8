/*
 * Measures CPU load in two ways. getCurrentCpuUsage takes a baseline from the aggregate row of
 * /proc/stat, samples again FRAME_INTERVAL ms later on the main looper, and reports the busy share
 * of the elapsed ticks. That result is stored in an InfoValidWrapper built with FRAME_INTERVAL, so
 * a call made while the wrapper is still valid gets the stored value immediately. getAllAppCpuUsed
 * runs dumpsys cpuinfo and turns each per-process line into a name-to-percentage map, throttled by
 * isOverFrequencyV2.
 */
package com.iflytek.edu.log.deviceinfo.cpu;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.iflytek.edu.apm.base.utils.EDULog;
import com.iflytek.edu.log.deviceinfo.base.utils.EDULogCheckSPUtils;
import com.iflytek.edu.log.deviceinfo.base.wrapper.InfoValidWrapper;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class CpuUsageMonitor {

    private static final String TAG = "CpuUsageMonitor";
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public interface OnGetCpuUsageCallback {

        void onGetCpuUsage(float rate);
    }

    /**
     * The previous /proc/stat sample is shared by all callers and guarded by the class lock. Each
     * call to getCpuUsage overwrites it.
     */
    private static long lastTotalTime = 0;

    private static long lastIdleTime = 0;

    static final int FRAME_INTERVAL = 1000;

    private static final InfoValidWrapper<Float> cpuUsage = new InfoValidWrapper<>(FRAME_INTERVAL);
    private static final InfoValidWrapper<Map<String, String>> allCpuUsage =
            new InfoValidWrapper<>(FRAME_INTERVAL);

    public static void getCurrentCpuUsage(OnGetCpuUsageCallback callBack) {
        // While the cache is valid, the callback runs at once on the caller's thread; otherwise it
        // runs later on the main thread.
        if (!cpuUsage.isInvalid()) {
            callBack.onGetCpuUsage(cpuUsage.getInfo());
            return;
        }

        // 先采样一次作为基准，延时后再计算占用率
        getCpuUsage();

        // The delayed sample is measured against whatever baseline is current at that moment. If
        // another call sampled meanwhile, the window is shorter than FRAME_INTERVAL.
        handler.postDelayed(() -> {
            float currentCpuUsed = getCpuUsage();
            cpuUsage.update(currentCpuUsed);
            callBack.onGetCpuUsage(currentCpuUsed);
        }, FRAME_INTERVAL);
    }

    private static HashMap<String, String> allAppCpuUsedMap = new HashMap<>();
    private static long mAllAppCpuUsedLastTime = 0;

    /**
     * 获取当前各个app的cpu使用率信息
     *
     * @param context   上下文
     * @param serviceInterval 触发时间
     * @return map
     */
    public static Map<String, String> getAllAppCpuUsed(Context context, long serviceInterval) {

        EDULog.d(TAG, "getAllAppCpuUsed serviceExpireTime= " + serviceInterval);

        if (EDULogCheckSPUtils.isOverFrequencyV2(mAllAppCpuUsedLastTime, serviceInterval, "allCpuMap")) {
            // The same static map instance is returned every time and is cleared and refilled in
            // place on the next refresh, so callers holding it see its contents change.
            return allAppCpuUsedMap;
        }

        EDULog.d(TAG, "getAllAppCpuUsed 重新获取");
        allAppCpuUsedMap.clear();
        InputStreamReader mInputStreamReader = null;
        BufferedReader mBufferedReader = null;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("dumpsys cpuinfo");
            mInputStreamReader = new InputStreamReader(process.getInputStream());
            mBufferedReader = new BufferedReader(mInputStreamReader);
            String line;
            int count = 0;

            // 循环读取
            while ((line = mBufferedReader.readLine()) != null) {
                count++;
                EDULog.d(TAG, "count= " + count + ", line= " + line);
                // 跳过表头和汇总行
                if (count > 2 && !line.contains("TOTAL:")) {
                    // For example, "12% 1234/app.demo: 10% user + 2% kernel" splits into "12%" as
                    // the value and "1234/app.demo:" as the name token. The substring below keeps
                    // the text after the slash minus its last character, giving "app.demo".
                    // Without a slash, index is 0 and only the trailing character is dropped.
                    String[] all = line.trim().split("\\s+");
                    if (all == null) {
                        EDULog.d(TAG, "解析出错");
                    }
                    String cpu = all[0];
                    // A line with only one token keeps a random UUID as its key, so it cannot
                    // collide with another entry.
                    String key = UUID.randomUUID().toString();
                    String fullName = key;


                    if (all.length > 1) {
                        key = all[1];
                        fullName = key;

                        if (key.length() > 2) {
                            int index = (key.indexOf("/")) + 1;
                            int length = key.length() - 1;
                            key = (index >= length) ? key : key.substring((index), (length));
                        }
                    }

                    // A second process with the same short name is stored under its full token,
                    // pid included, so both entries survive.
                    if (allAppCpuUsedMap.containsKey(key)) {
                        key = fullName;
                    }
                    allAppCpuUsedMap.put(key, cpu);
                }
            }
        } catch (Exception e) {
            EDULog.e(TAG, Log.getStackTraceString(e));
        } finally {
            try {
                if (mInputStreamReader != null) {
                    mInputStreamReader.close();
                }
                if (mBufferedReader != null) {
                    mBufferedReader.close();
                }
                if (process != null) {
                    process.destroy();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The timestamp advances even if the command failed, so an empty map is served until the
        // interval passes.
        mAllAppCpuUsedLastTime = EDULogCheckSPUtils.getTime();
        return allAppCpuUsedMap;
    }

    /**
     * Synchronized on the class because the two baseline fields are read and replaced together
     * here. An unreadable /proc/stat returns 0 and leaves the baseline untouched.
     */
    private static synchronized float getCpuUsage() {
        String[] cpuInfos = readCpuInfo();
        if (cpuInfos == null) {
            return 0;
        }
        // The aggregate row reads "cpu", user, nice, system, idle, iowait, irq, softirq. Index 4
        // is idle, and user, nice, system, iowait, irq and softirq are summed as busy.
        long idleCpuTime = parseLong(cpuInfos[4]);
        long totalCpuTime =
                parseLong(cpuInfos[1]) + parseLong(cpuInfos[2]) + parseLong(cpuInfos[3]) + parseLong(cpuInfos[5])
                        + parseLong(cpuInfos[6]) + parseLong(cpuInfos[7]);
        // Busy delta over busy plus idle delta. For example, busy 1000→1300 and idle 5000→5700
        // gives 300/1000 = 0.3. The first call compares against zero, giving the average since
        // boot. Two samples within one clock tick give 0.
        long elapsed = totalCpuTime + idleCpuTime - lastTotalTime - lastIdleTime;
        float rate = elapsed == 0 ? 0 : 1.0f * (totalCpuTime - lastTotalTime) / elapsed;
        lastTotalTime = totalCpuTime;
        lastIdleTime = idleCpuTime;
        return rate;
    }

    /**
     * Unparsable text counts as 0 ticks.
     */
    private static long parseLong(String num) {
        long parse = 0;
        try {
            parse = Long.parseLong(num);
        } catch (NumberFormatException e) {
            return parse;
        }
        return parse;
    }

    private static String[] readCpuInfo() {
        try (FileReader fileReader = new FileReader("/proc/stat");
             BufferedReader bufferedReader = new BufferedReader(fileReader)) {
            // Only the first line, the all-CPU total row, is used. An empty file makes readLine
            // return null, and the resulting exception yields null.
            String resultLine = bufferedReader.readLine();
            return resultLine.split("\\s+");
        } catch (Exception e) {
            EDULog.d(TAG, "readCpuInfo | read failed " + e.getMessage());
        }
        return null;
    }
}
