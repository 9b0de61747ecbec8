/*
 * A process-wide singleton that takes upload requests and routes their callbacks. Async starts
 * register an EDUUploadDispatcher per input in runTasks, then submit a pool job that has it
 * refresh the token or upload with a supplied config. Results arrive through onSuccess, onProgress
 * and onFail, which find the dispatcher by input, remove it on success or failure, and can first
 * hop to the UI thread. Sync starts fetch the config and upload on the caller's thread, return
 * EDUUploadUniteResult objects and never touch runTasks. The master also holds shared settings:
 * init params, slice sizes and a weak context reference.
 */
package com.iflytek.edu.upload.newer.bus;

import android.content.Context;

import com.iflytek.edu.thread.EDUThreadManager;
import com.iflytek.edu.upload.bean.EDUInUploadClientParam;
import com.iflytek.edu.upload.http.exception.EDUUploadException;
import com.iflytek.edu.upload.newer.IIterfaces.IEDUUploadDispatcher;
import com.iflytek.edu.upload.newer.IIterfaces.IEDUUploadListener;
import com.iflytek.edu.upload.newer.IIterfaces.IEDUUploadProgressListener;
import com.iflytek.edu.upload.newer.bean.EDUUploadInput;
import com.iflytek.edu.upload.newer.bean.EDUUploadParams;
import com.iflytek.edu.upload.newer.bean.EDUUploadResult;
import com.iflytek.edu.upload.newer.bean.EDUUploadUniteResult;
import com.iflytek.edu.upload.newer.log.EDUUploadLog;
import com.iflytek.edu.upload.newer.task.EDURefreshTokenRequest;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * - 收发所有上传请求
 * - 收发所有上传回调
 */

public class EDUUploadMaster {
    /**
     * Set by init. While it is unset, getParams returns a fresh default object.
     */
    private EDUUploadParams params;
    /**
     * Created lazily by initThreadExecutor and shared by all async uploads; shutdown sets it back
     * to null.
     */
    private ThreadPoolExecutor executor;
    /**
     * Read only when a new pool is built, so changing it does not resize a pool that already
     * exists.
     */
    private int parallelismNum = 1;
    /**
     * Weak, so the master does not keep the caller's context alive. Each start call replaces it.
     */
    private WeakReference<Context> contextRef;

    private static final EDUUploadMaster sBus = new EDUUploadMaster();

    /**
     * 20 * 1024 * 1024 = 20971520 bytes.
     */
    private long iFlyUploadSliceSize = 20 * 1024 * 1024L;

    //华为 4M*25
    private long huaweiUploadSliceSize = 25 * 1024 * 1024 * 4L;

    //每片 10M
    private long huaweiEachSliceSize = 10 * 1024 * 1024L;

    private EDUUploadMaster() {

    }

    /**
     * Async uploads that are running, keyed by input equality. An input equal to one already here
     * replaces its dispatcher. It is read and changed from pool threads, the UI thread and
     * callers.
     */
    private ConcurrentHashMap<EDUUploadInput, IEDUUploadDispatcher> runTasks = new ConcurrentHashMap<>();

    public static EDUUploadMaster getInstance() {
        return sBus;
    }

    public EDUUploadMaster setParallelismNum(int num) {
        // Zero or negative values are ignored and the previous count is kept.
        if (num > 0) {
            this.parallelismNum = num;
        }
        return this;
    }

    public long getIFlyUploadSliceSize() {
        return iFlyUploadSliceSize;
    }

    public void setIFlyUploadSliceSize(long iFlyUploadSliceSize) {
        this.iFlyUploadSliceSize = iFlyUploadSliceSize;
    }

    public long getHuaweiUploadSliceSize() {
        return huaweiUploadSliceSize;
    }

    public void setHuaweiUploadSliceSize(long huaweiUploadSliceSize) {
        this.huaweiUploadSliceSize = huaweiUploadSliceSize;
    }

    public long getHuaweiEachSliceSize() {
        return huaweiEachSliceSize;
    }

    public void setHuaweiEachSliceSize(long huaweiEachSliceSize) {
        this.huaweiEachSliceSize = huaweiEachSliceSize;
    }

    //处理单个要上传的 bean
    public synchronized void startUpload(Context context, final EDUUploadInput bean, IEDUUploadListener listener) {
        // The listener must not be null, because invalid input is reported to it with a null input
        // and code 10002. The dispatcher is registered before the job is submitted, and the whole
        // method is synchronized, so registering and creating the pool do not interleave with
        // other starts.
        if (bean == null || context == null || bean.getRequest() == null) {
            listener.onFail(null, new EDUUploadException(10002, "not valid input"));
            return;
        }

        // Any earlier stored context is overwritten by the latest caller's.
        contextRef = new WeakReference<>(context);
        runTasks.put(bean, new EDUUploadDispatcher(bean, listener, null));
        initThreadExecutor();
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // The map is read again here: if cancel or destroy removed the entry before the
                // job ran, no token refresh starts.
                IEDUUploadDispatcher dispatcher = runTasks.get(bean);
                if (dispatcher != null) {
                    dispatcher.refreshToken();
                }
            }
        });
    }

    private void initThreadExecutor() {
        // A pool that is null (for example after shutdown) or shutting down is replaced by a new
        // one.
        if (executor == null || executor.isTerminating() || executor.isShutdown() || executor.isTerminated()) {
            EDUUploadLog.debug("executor core " + parallelismNum);
            // Core and max size are both parallelismNum, and the queue is unbounded, so extra
            // uploads wait instead of being rejected. Idle threads, core ones included, end after
            // 60 ms.
            executor = new ThreadPoolExecutor(parallelismNum, parallelismNum, 60, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
            executor.allowCoreThreadTimeOut(true);
        }
    }

    public void init(EDUUploadParams params) {
        this.params = params;
    }

    public EDUUploadParams getParams() {
        // The fallback is a new object on every call, so changes made to it are not kept.
        return params == null ? new EDUUploadParams() : params;
    }

    //要上传的集合
    public void startUpload(Context context, List<EDUUploadInput> list, IEDUUploadListener listener) {
        // An empty or null list fails once with a default exception. Otherwise each element goes
        // through the single-input start, so one invalid element fails alone and the rest still
        // start.
        if (list == null || list.isEmpty()) {
            listener.onFail(null, new EDUUploadException());
            return;
        }

        for (final EDUUploadInput input : list) {
            startUpload(context, input, listener);
        }
    }

    //清空任务集
    public void destroy() {
        // Cancelling each dispatcher clears its listener, so no callbacks follow. The pool itself
        // is not shut down.
        Set<Map.Entry<EDUUploadInput, IEDUUploadDispatcher>> sets = runTasks.entrySet();
        for (Map.Entry<EDUUploadInput, IEDUUploadDispatcher> task : sets) {
            task.getValue().cancel();
        }
        runTasks.clear();
    }

    //取消某个任务
    public void cancel(EDUUploadInput uploadInput) {
        // The entry is removed before cancelling, so a late callback for this input finds no
        // dispatcher.
        final IEDUUploadDispatcher dispatcher = runTasks.remove(uploadInput);
        if (dispatcher != null) {
            dispatcher.cancel();
        }
    }

    /*
     * 下面三个方法是回调对象的处理
     * - 根据设置，可以统一分发到 ui 线程
     * - 无论上传成功、进度、还是失败，逻辑都是一样
     * 1、维护 runtask 任务集合
     * 2、每个结束的 task 都要从列表中移除
     * */
    public void onSuccess(final EDUUploadInput bean, final EDUUploadResult result) {
        // The bean must not be null, since its flag is read first. With the UI-thread flag, lookup
        // and removal both happen inside the posted job. Removing the entry means a second final
        // report for the same input finds nothing.
        if (bean.isCallBackInUIThread()) {
            EDUThreadManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    IEDUUploadDispatcher dispatcher = runTasks.remove(bean);
                    if (dispatcher != null) {
                        dispatcher.onSuccess(bean, result);
                    }
                }
            });
        } else {
            IEDUUploadDispatcher dispatcher = runTasks.remove(bean);
            if (dispatcher != null) {
                dispatcher.onSuccess(bean, result);
            }
        }
    }

    /**
     * Uses get rather than remove, so the entry stays registered for the final callback.
     */
    public void onProgress(final EDUUploadInput bean, final int progress) {
        if (bean.isCallBackInUIThread()) {
            EDUThreadManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    IEDUUploadDispatcher dispatcher = runTasks.get(bean);
                    if (dispatcher != null) {
                        dispatcher.onProgress(bean, progress);
                    }
                }
            });
        } else {
            IEDUUploadDispatcher dispatcher = runTasks.get(bean);
            if (dispatcher != null) {
                dispatcher.onProgress(bean, progress);
            }
        }
    }

    /**
     * Also reached from the dispatcher when the input or provider is rejected. Removal follows the
     * same rules as onSuccess.
     */
    public void onFail(final EDUUploadInput bean, final EDUUploadException exception) {
        if (bean.isCallBackInUIThread()) {
            EDUThreadManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    IEDUUploadDispatcher dispatcher = runTasks.remove(bean);
                    if (dispatcher != null) {
                        dispatcher.onFail(bean, exception);
                    }
                }
            });
        } else {
            IEDUUploadDispatcher dispatcher = runTasks.remove(bean);
            if (dispatcher != null) {
                dispatcher.onFail(bean, exception);
            }
        }
    }

    /**
     * With isNow, running jobs are interrupted and queued ones dropped; without it, queued jobs
     * still run. runTasks is left as is, and the next start builds a new pool.
     */
    public synchronized void shutdown(boolean isNow) {
        if (executor != null) {
            if (isNow) {
                executor.shutdownNow();
            } else {
                executor.shutdown();
            }
            executor = null;
        }
    }

    public Context getContext() {
        // Returns the application context of the last stored context, or null if none was stored
        // or it has been collected.
        return (contextRef == null || contextRef.get() == null) ? null : contextRef.get().getApplicationContext();
    }


    /*
     *同步上传方式
     * */
    public EDUUploadUniteResult startUploadSync(Context context, final EDUUploadInput bean, IEDUUploadProgressListener listener) {
        // Fetches the config with syncGetConfig and then runs a dispatcher built with the sync
        // constructor. Nothing is registered in runTasks, so cancel and the async callbacks do not
        // apply here. A null config gives code 10012.
        if (bean == null || context == null || bean.getRequest() == null) {
            EDUUploadUniteResult result = new EDUUploadUniteResult();
            result.setUploadInput(bean);
            result.setUploadException(new EDUUploadException(10010, "上传失败:参数不合规"));
            return result;
        }

        contextRef = new WeakReference<>(context);
        EDURefreshTokenRequest refreshTokenRequest = new EDURefreshTokenRequest();
        EDUInUploadClientParam resultClient = refreshTokenRequest.syncGetConfig(bean);
        if (resultClient != null) {
            return new EDUUploadDispatcher(bean).syncDoUpload(resultClient, listener);
        } else {
            EDUUploadUniteResult result = new EDUUploadUniteResult();
            result.setUploadInput(bean);
            result.setUploadException(new EDUUploadException(10012, "上传失败:没有拉取到配置"));
            return result;
        }
    }

    /**
     * Inputs are uploaded one after another in list order. A null or empty list returns null
     * rather than an empty list.
     */
    public List<EDUUploadUniteResult> startSyncUpload(Context context, List<EDUUploadInput> list, IEDUUploadProgressListener listener) {
        if (list == null || list.isEmpty()) {
            return null;
        } else {
            List<EDUUploadUniteResult> results = new ArrayList<>();
            for (final EDUUploadInput input : list) {
                EDUUploadUniteResult result = startUploadSync(context, input, listener);
                if (result != null) {
                    results.add(result);
                }
            }
            return results;
        }
    }

    /*
     * 从外部带上 clientParam （token）上传文件，不需要鉴权
     * */
    public EDUUploadUniteResult startUploadSyncNoAuthentication(Context context, final EDUUploadInput bean, EDUInUploadClientParam
            param, IEDUUploadProgressListener listener) {
        // Uses the supplied config as is, with no token fetch. Only "huawei" is accepted; it is
        // neither aliyun nor cystorage, so syncDoUpload looks up a registered channel and returns
        // 10008 if there is none.
        if (bean == null || context == null || bean.getRequest() == null || param == null) {
            EDUUploadUniteResult result = new EDUUploadUniteResult();
            result.setUploadInput(bean);
            result.setUploadException(new EDUUploadException(10010, "上传失败:参数不合规"));
            return result;
        }

        contextRef = new WeakReference<>(context);
        if ("huawei".equals(param.getProvider())) {
            return new EDUUploadDispatcher(bean).syncDoUpload(param, listener);
        } else {
            EDUUploadUniteResult result = new EDUUploadUniteResult();
            result.setUploadInput(bean);
            result.setUploadException(new EDUUploadException(10008, "上传失败:未知的上传方式"));
            return result;
        }
    }

    public List<EDUUploadUniteResult> startSyncUploadNoAuthentication(Context context, List<EDUUploadInput> list,
                                                                      EDUInUploadClientParam param, IEDUUploadProgressListener listener) {
        // Each input is uploaded in turn with the same config. A null or empty list returns null.
        if (list == null || list.isEmpty()) {
            return null;
        } else {
            List<EDUUploadUniteResult> results = new ArrayList<>();
            for (final EDUUploadInput input : list) {
                EDUUploadUniteResult result = startUploadSyncNoAuthentication(context, input, param, listener);
                if (result != null) {
                    results.add(result);
                }
            }
            return results;
        }
    }

    /*
     * 以下两个方法用于客户端外部带入 clientParam （token）直接上传，目前只支持华为，其他直接返回失败
     * 复用其他已有逻辑
     * */
    public synchronized void startUploadNoAuthentication(Context context, final EDUUploadInput bean, EDUInUploadClientParam
            param, IEDUUploadListener listener) {
        // Input is checked before anything is registered: bad input gets 10002, and any provider
        // but "huawei" gets 10008. Both are reported with a null input.
        if (bean == null || context == null || bean.getRequest() == null || param == null) {
            listener.onFail(null, new EDUUploadException(10002, "not valid input"));
            return;
        }

        if (!"huawei".equals(param.getProvider())) {
            listener.onFail(null, new EDUUploadException(10008, "上传失败:未知的上传方式"));
            return;
        }

        contextRef = new WeakReference<>(context);
        runTasks.put(bean, new EDUUploadDispatcher(bean, listener, null));
        initThreadExecutor();
        // Calls doUpload directly with the given config, skipping refreshToken. doUpload then
        // takes its channel branch for "huawei", and a missing channel fails through onFail.
        executor.submit(() -> {
            IEDUUploadDispatcher dispatcher = runTasks.get(bean);
            if (dispatcher != null) {
                dispatcher.doUpload(param);
            }
        });
    }

    public void startUploadNoAuthentication(Context context, List<EDUUploadInput> list, EDUInUploadClientParam
            param, IEDUUploadListener listener) {
        // An empty or null list fails once. Otherwise every input shares the same config and
        // listener.
        if (list == null || list.isEmpty()) {
            listener.onFail(null, new EDUUploadException());
            return;
        }

        for (final EDUUploadInput input : list) {
            startUploadNoAuthentication(context, input, param, listener);
        }
    }

}
