/*
 * Receives the outcome of a log upload from the remote log service and drives the upload loop.
 * Both outcomes cancel the cache timer and clear the manager's uploading flag. On success, work
 * moves to the named cache thread, where the uploaded batch is deleted before the flag is cleared
 * and the next batch is requested, so the same records are not sent twice. On failure the batch is
 * kept, and the next readBatchData reads it again from the front of the cache.
 */
package com.iflytek.edu.log.agent.cache;

import com.iflytek.edu.apm.base.utils.EDULog;
import com.iflytek.edu.log.agent.client.LogAgent;
import com.iflytek.edu.log.agent.constant.EDULogConstant;
import com.iflytek.edu.statistics.log.LogServiceCallback;
import com.iflytek.edu.thread.EDUThreadManager;

public class EDULogServiceCallback extends LogServiceCallback.Stub {
    private static final String TAG = "EDULogServiceCallback";
    private static EDULogServiceCallback INSTANCE;

    private EDULogServiceCallback() {
    }

    public static synchronized EDULogServiceCallback getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new EDULogServiceCallback();
        }
        return INSTANCE;
    }

    @Override
    public void onSuccess(String param) {
        EDULog.d(TAG, "aidl logV2 success");
        // 关闭定时器
        EDULogCacheTimer.getInstance().cancelTimer();
        EDUThreadManager.getInstance().getSingleThreadRun(EDULogConstant.CACHE_THREAD_NAME, () -> {
            // 上传成功，删除已上传的首批数据
            if (EDULogMMapCacheManager.getInstance().needDeleteBatch()) {
                EDULogMMapCacheManager.getInstance().deleteFirstBatch(); // 删除首批数据
            }
            EDULogMMapCacheManager.getInstance().setUploading(false); // 修改状态
            LogAgent.getInstance().sendCacheLogs();// 发送下一批
        });
    }

    @Override
    public void onFailure(int code, String msg) {
        EDULog.d(TAG, "onFailure code:" + code + ",msg:" + msg);
        // 关闭定时器
        EDULogCacheTimer.getInstance().cancelTimer();
        EDULogMMapCacheManager.getInstance().setUploading(false); // 修改状态
    }
}
