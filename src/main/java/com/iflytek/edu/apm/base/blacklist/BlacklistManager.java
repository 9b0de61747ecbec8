/*
 * Counts consecutive failed big-data uploads in shared preferences, so that after three failures
 * offline files can be skipped for 24 hours from the last failure. A success resets the count to
 * zero, and each failure adds one and stamps the time. Both methods synchronize on the single
 * instance, so one call's read and write of the count cannot interleave with another's in this
 * process.
 */
package com.iflytek.edu.apm.base.blacklist;

import com.iflytek.edu.apm.base.core.APMCore;
import com.iflytek.edu.apm.base.utils.EDULogSPUtils;

/**
 * 大数据上传黑名单：连续上传失败达到次数后，一段时间内不再生成大数据离线文件
 */
public class BlacklistManager {

    private static final String KEY_FAIL_COUNT = "EDU_BLACKLIST_FAIL_COUNT";
    private static final String KEY_FAIL_TIME = "EDU_BLACKLIST_FAIL_TIME";
    private static final int MAX_FAIL_COUNT = 3;
    private static final long BLACKLIST_DURATION = 24 * 60 * 60 * 1000L;

    private static volatile BlacklistManager sInstance;

    private BlacklistManager() {
    }

    public static BlacklistManager getInstance() {
        if (sInstance == null) {
            synchronized (BlacklistManager.class) {
                if (sInstance == null) {
                    sInstance = new BlacklistManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * 记录一次上传结果，success为1表示成功
     */
    public synchronized boolean insertOrReplace(int success) {
        if (success == 1) {
            EDULogSPUtils.setSP(APMCore.getContext(), KEY_FAIL_COUNT, 0);
            return true;
        }
        int count = (Integer) EDULogSPUtils.getSp(APMCore.getContext(), KEY_FAIL_COUNT, 0);
        EDULogSPUtils.setSP(APMCore.getContext(), KEY_FAIL_COUNT, count + 1);
        EDULogSPUtils.setSP(APMCore.getContext(), KEY_FAIL_TIME, System.currentTimeMillis());
        return true;
    }

    public synchronized boolean isOnBlacklist() {
        int count = (Integer) EDULogSPUtils.getSp(APMCore.getContext(), KEY_FAIL_COUNT, 0);
        long time = (Long) EDULogSPUtils.getSp(APMCore.getContext(), KEY_FAIL_TIME, 0L);
        // Example: a count of 3 with the last failure 2 hours ago is blocked; at 25 hours it is
        // not, though the count stays 3 until a success resets it.
        return count >= MAX_FAIL_COUNT && System.currentTimeMillis() - time < BLACKLIST_DURATION;
    }
}
