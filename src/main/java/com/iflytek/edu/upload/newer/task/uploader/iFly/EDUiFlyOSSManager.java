/*
 * Singleton that hands out a fresh thread pool for each resource-center slice upload.
 */
package com.iflytek.edu.upload.newer.task.uploader.iFly;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 资源中心分片上传的线程池
 */
public class EDUiFlyOSSManager {

    private static final int PART_THREADS = 5;

    private static final EDUiFlyOSSManager sInstance = new EDUiFlyOSSManager();

    private EDUiFlyOSSManager() {
    }

    public static EDUiFlyOSSManager getInstance() {
        return sInstance;
    }

    /**
     * 每次上传用完即 shutdown，所以每次返回一个新的线程池
     */
    public ThreadPoolExecutor getExecutor() {
        // Five core and five maximum threads with an unbounded queue, so at most five slices run
        // at once and the rest wait. The 60-second keep-alive does not apply to core threads by
        // default.
        return new ThreadPoolExecutor(PART_THREADS, PART_THREADS, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
    }
}
