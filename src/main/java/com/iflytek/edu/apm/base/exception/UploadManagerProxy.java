/*
 * Forwards SDK-internal exceptions to an uploader that the SDK core installs through
 * setExceptionUploader; until one is set, posts are dropped. A thread-local flag stops re-entry:
 * if reporting an exception leads to another post on the same thread, that post is ignored, so
 * reporting cannot loop.
 */
package com.iflytek.edu.apm.base.exception;

/**
 * SDK内部异常上报代理：基础层只转发，由SDK核心通过setExceptionUploader接入真正的上报
 */
public class UploadManagerProxy {

    public interface IExceptionUploader {
        void postException(Throwable throwable, int level);
    }

    private static volatile UploadManagerProxy sInstance;

    private volatile IExceptionUploader mUploader;

    /**
     * 上报过程中再次打印的异常不再上报，避免循环
     */
    private final ThreadLocal<Boolean> mPosting = new ThreadLocal<>();

    private UploadManagerProxy() {
    }

    public static UploadManagerProxy getInstance() {
        if (sInstance == null) {
            synchronized (UploadManagerProxy.class) {
                if (sInstance == null) {
                    sInstance = new UploadManagerProxy();
                }
            }
        }
        return sInstance;
    }

    public void setExceptionUploader(IExceptionUploader uploader) {
        mUploader = uploader;
    }

    public void postException(Throwable throwable, int level) {
        IExceptionUploader uploader = mUploader;
        if (uploader == null || throwable == null || Boolean.TRUE.equals(mPosting.get())) {
            return;
        }
        mPosting.set(true);
        // Anything the uploader throws is swallowed, and the finally block clears the flag so
        // later posts on this thread still go through.
        try {
            uploader.postException(throwable, level);
        } catch (Throwable ignore) {
        } finally {
            mPosting.set(false);
        }
    }
}
