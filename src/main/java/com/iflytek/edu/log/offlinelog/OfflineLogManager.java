/*
 * Routes offline-log work to two back ends, one for APM data and one for big-data statistics, both
 * built in the constructor. init enables a back end only when its part of the config passes the
 * validity check. Later updateConfig, collection and upload calls reach only enabled back ends.
 * Collection and upload are posted to the offline worker thread, and big-data collection is also
 * skipped while the blacklist check is true.
 */
package com.iflytek.edu.log.offlinelog;

import com.iflytek.edu.apm.base.blacklist.BlacklistManager;
import com.iflytek.edu.apm.base.thread.EDULogThreadManager;
import com.iflytek.edu.apm.base.utils.EDULog;
import com.iflytek.edu.log.offlinelog.apm.ApmOfflineLog;
import com.iflytek.edu.log.offlinelog.base.IOfflineLog;
import com.iflytek.edu.log.offlinelog.bigdata.BdOfflineLog;

/**
 * Package: com.iflytek.edu.log.offlinelog
 * ClassName: OfflineLogManager
 */
public class OfflineLogManager implements IOfflineLogManager {

    private static final String TAG = "OfflineLogManager";

    /**
     * Lazily created by getInstance; the synchronized method keeps two threads from creating
     * separate instances.
     */
    private static OfflineLogManager INSTANCE;

    /**
     * Set only after the matching init call returns, so an init that throws leaves that back end
     * off; nothing here resets them to false.
     */
    private boolean mIsApmInit = false;
    private boolean mIsBigdataInit = false;

    private IOfflineLog mApmOfflineLog;
    private IOfflineLog mBigdataOfflineLog;

    public OfflineLogManager() {
        mApmOfflineLog = new ApmOfflineLog();
        mBigdataOfflineLog = new BdOfflineLog();
    }

    public static synchronized IOfflineLogManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new OfflineLogManager();
        }
        return INSTANCE;
    }

    @Override
    public void init(OfflineLogConfig config) {
        // Each source is checked on its own: a config with valid APM fields but invalid big-data
        // fields enables APM only.
        boolean isApmValid = !OfflineLogConfig.isApmInvalid(config);
        EDULog.d(TAG, "init | isApmValid " + isApmValid);
        if (isApmValid) {
            mApmOfflineLog.init(config);
            mIsApmInit = true;
        }
        boolean isBdValid = !OfflineLogConfig.isBigDataInvalid(config);
        EDULog.d(TAG, "init | isBdValid " + isBdValid);
        if (isBdValid) {
            mBigdataOfflineLog.init(config);
            mIsBigdataInit = true;
        }
    }

    @Override
    public void updateConfig(OfflineLogConfig config) {
        boolean isApmValid = !OfflineLogConfig.isApmInvalid(config);
        EDULog.d(TAG, "updateConfig | isApmValid " + isApmValid);
        // Both conditions are needed: a source that was never initialized ignores updates, even
        // when the new config is valid for it.
        if (mIsApmInit && isApmValid) {
            mApmOfflineLog.updateConfig(config);
        }
        boolean isBdValid = !OfflineLogConfig.isBigDataInvalid(config);
        EDULog.d(TAG, "updateConfig | isBdValid " + isBdValid);
        if (mIsBigdataInit && isBdValid) {
            mBigdataOfflineLog.updateConfig(config);
        }
    }

    @Override
    public void queryAndStoreAsFile() {
        // The work runs off the caller's thread, so this method returns before any file is
        // written.
        EDULogThreadManager.getInstance().getCusThreadRun(OfflineLogConstant.OFFLINE_THREAD_NAME, () -> {
            if (mIsApmInit) {
                mApmOfflineLog.queryAndStoreAsFile();
            }
            // The blacklist only gates collection; triggerUpload still uploads big-data files that
            // are already stored.
            if (mIsBigdataInit && !BlacklistManager.getInstance().isOnBlacklist()) {
                mBigdataOfflineLog.queryAndStoreAsFile();
            }
        });
    }

    @Override
    public void triggerUpload() {
        EDULogThreadManager.getInstance().getCusThreadRun(OfflineLogConstant.OFFLINE_THREAD_NAME, () -> {
            if (mIsApmInit) {
                mApmOfflineLog.triggerUpload();
            }
            if (mIsBigdataInit) {
                mBigdataOfflineLog.triggerUpload();
            }
        });
    }
}
