/*
 * Uploads stored logs. triggerUpload asks storage for a batch of rows, upload splits them by log
 * source and sends one encrypted request per source, and each reply decides whether that source's
 * rows are deleted. A shared in-flight flag lets only one batch run at a time. A trigger that
 * arrives meanwhile only sets mPending, and finishUpload starts one more incremental pass after
 * the last group of the batch reports back. mLastUploadTime is written each time a group is
 * accepted and bounds the time window of the next incremental selection.
 */
package com.iflytek.edu.log.upload;

import android.content.Context;

import com.iflytek.edu.apm.base.network.base.HttpBaseResult;
import com.iflytek.edu.apm.base.network.base.IHttpCallback;
import com.iflytek.edu.apm.base.utils.EDULog;
import com.iflytek.edu.log.offlinelog.OfflineLogManager;
import com.iflytek.edu.log.storage.EDULogStorageManager;
import com.iflytek.edu.log.storage.bean.EDULogSQLBean;
import com.iflytek.edu.log.storage.callback.IEDUBaseSQLExecCallback;
import com.iflytek.edu.log.storage.callback.IEDUSQLExecCallback;
import com.iflytek.edu.log.upload.bean.EDULogRequestBean;
import com.iflytek.edu.log.upload.bean.EDULogUploadConfig;
import com.iflytek.edu.log.upload.helper.EDULogUploadHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 日志上传：按级别与时间从库中选取待上传日志，按来源分组加密上传，服务端接收成功（code 0）后删除，失败的保留待下次上传。
 * 同一时间只有一批在上传。
 */
public class EDULogUploadManager {

    private static final String TAG = "EDULogUploadManager";
    /**
     * 服务端接收成功的code
     */
    public static final int SUCCESS_CODE = 0;

    private static EDULogUploadManager INSTANCE;

    private Context mAppContext;
    /**
     * True from a winning compareAndSet in triggerUpload until finishUpload; this is what keeps
     * batches from overlapping.
     */
    private final AtomicBoolean mUploading = new AtomicBoolean(false);
    // 上传中又来了日志：本次结束后再取一次
    private final AtomicBoolean mPending = new AtomicBoolean(false);
    /**
     * Wall-clock time of the last group the server accepted; starts at 0 and is passed to the
     * history query on every trigger.
     */
    private volatile long mLastUploadTime = 0L;
    /**
     * setGlobalExt always swaps in a new copy, so a reader holding the old map never sees it
     * change; the field is never null.
     */
    private volatile Map<String, String> mGlobalExt = new HashMap<>();

    private EDULogUploadManager() {
    }

    public static synchronized EDULogUploadManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new EDULogUploadManager();
        }
        return INSTANCE;
    }

    public void init(Context context) {
        mAppContext = context.getApplicationContext();
    }

    /**
     * 上传开关打开且至少一个来源的主机和加密参数齐全时可上传
     */
    public boolean checkCanUpload() {
        // Without init there is no context to send requests with.
        if (mAppContext == null) {
            return false;
        }
        EDULogUploadConfig config = EDULogUploadHelper.getInstance().getConfig();
        return config.isAllSwitch() && config.hasUploadTarget();
    }

    public Map<String, String> getGlobalExt() {
        return mGlobalExt;
    }

    public void setGlobalExt(Map<String, String> globalExt) {
        // Null becomes an empty map, so UploadBodyWrapper can call isEmpty without a null check;
        // the copy is detached from the caller's map.
        mGlobalExt = globalExt == null ? new HashMap<>() : new HashMap<>(globalExt);
    }

    /**
     * 上传库中的日志；不可上传时由存储转为离线文件
     *
     * @param isInit true 取全部历史日志并上传离线文件，false 只取上次上传前 maxTimeInterval 以来的日志
     */
    public void triggerUpload(boolean isInit) {
        if (mAppContext == null) {
            return;
        }
        EDULogUploadConfig config = EDULogUploadHelper.getInstance().getConfig();
        // 离线文件随历史上传一起上传
        if (isInit && config.isOfflineUploadEnable() && checkCanUpload()) {
            OfflineLogManager.getInstance().triggerUpload();
        }
        // Only one caller wins the flag. The others record that more work arrived and leave, and
        // finishUpload replays that as a non-initial trigger.
        if (!mUploading.compareAndSet(false, true)) {
            mPending.set(true);
            return;
        }
        // The level and count caps come from the upload config (maxLevel 9 and maxLogCount 50 by
        // default). A failed query still releases the busy flag through finishUpload.
        EDULogStorageManager.getInstance().selectHistoryData(isInit, mLastUploadTime, config.getMaxTimeInterval(),
                0, config.getMaxLevel(), config.getMaxLogCount(), new IEDUSQLExecCallback<List<EDULogSQLBean>>() {
                    @Override
                    public void onSuccess(List<EDULogSQLBean> list) {
                        upload(config, list);
                    }

                    @Override
                    public void onFail() {
                        finishUpload();
                    }
                });
    }

    private void upload(EDULogUploadConfig config, List<EDULogSQLBean> list) {
        // LinkedHashMap keeps sources in the order they first appear. For example, rows A(APM),
        // B(STAS), C(APM) give APM:[A,C] followed by STAS:[B].
        Map<String, List<EDULogSQLBean>> groups = new LinkedHashMap<>();
        for (EDULogSQLBean bean : list) {
            List<EDULogSQLBean> group = groups.get(bean.getLogSource());
            if (group == null) {
                group = new ArrayList<>();
                groups.put(bean.getLogSource(), group);
            }
            group.add(bean);
        }
        // Counts the groups still outstanding. Each group reports back once on every path
        // (skipped, rejected, failed, deleted, or delete failed), and the last one to report
        // releases the batch.
        AtomicInteger pending = new AtomicInteger(groups.size());
        for (Map.Entry<String, List<EDULogSQLBean>> entry : groups.entrySet()) {
            List<EDULogSQLBean> group = entry.getValue();
            List<String> content = new ArrayList<>();
            for (EDULogSQLBean bean : group) {
                content.add(bean.getLogContent());
            }
            EDULogRequestBean request = config.requestFor(entry.getKey(), EDULogUploadConfig.UPLOAD_PATH, content);
            // A source without a host or keys is skipped but still counted down; its rows stay in
            // storage.
            if (request == null) {
                EDULog.w(TAG, "no upload params for " + entry.getKey());
                onGroupDone(pending);
                continue;
            }
            EDULogUploadHelper.getInstance().sendRequest(mAppContext, request, new IHttpCallback<HttpBaseResult<String>>() {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(HttpBaseResult<String> result) {
                    // Only code 0 counts as accepted. Any other code, or a null result, leaves the
                    // rows for a later pass.
                    if (result != null && result.getCode() == SUCCESS_CODE) {
                        mLastUploadTime = System.currentTimeMillis();
                        // group is the same bean list that was sent, so exactly those rows are
                        // deleted. The group counts as done whether or not the delete succeeds.
                        EDULogStorageManager.getInstance().deleteMulLogs(group, new IEDUBaseSQLExecCallback() {
                            @Override
                            public void onSuccess() {
                                onGroupDone(pending);
                            }

                            @Override
                            public void onFail() {
                                onGroupDone(pending);
                            }
                        });
                    } else {
                        EDULog.e(TAG, "upload rejected: " + (result == null ? null : result.getCode() + " " + result.getMessage()));
                        onGroupDone(pending);
                    }
                }

                @Override
                public void onFailure(int code, String msg, Throwable throwable) {
                    EDULog.e(TAG, "upload failed: " + code + " " + msg);
                    onGroupDone(pending);
                }
            });
        }
    }

    private void onGroupDone(AtomicInteger pending) {
        // decrementAndGet is atomic, so even when callbacks finish concurrently only one of them
        // sees 0 and calls finishUpload.
        if (pending.decrementAndGet() == 0) {
            finishUpload();
        }
    }

    private void finishUpload() {
        // The busy flag is cleared before the pending check so that the replayed trigger can
        // acquire it.
        mUploading.set(false);
        // getAndSet reads and clears the mark in one step, so several triggers during one batch
        // lead to a single follow-up pass.
        if (mPending.getAndSet(false)) {
            triggerUpload(false);
        }
    }
}
