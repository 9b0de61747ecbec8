/*
 * Drives one upload: it fetches an upload config (token), then picks an uploader task from the
 * provider named in that config and starts it. The async path runs refreshToken, whose request is
 * given a listener built from this dispatcher and its bean, and then doUpload, which attaches the
 * bean and caller listener to the chosen task. Results come back through onSuccess, onFail and
 * onProgress and are forwarded to the caller's listener. A success or failure clears the listener,
 * and so does cancel, so the caller gets at most one final callback. syncDoUpload applies the same
 * provider selection on the calling thread and returns errors in a result object instead of
 * callbacks.
 */
package com.iflytek.edu.upload.newer.bus;

import android.text.TextUtils;

import com.iflytek.edu.upload.bean.EDUInUploadClientParam;
import com.iflytek.edu.upload.http.exception.EDUUploadException;
import com.iflytek.edu.upload.newer.IIterfaces.IEDUTokenValidChecker;
import com.iflytek.edu.upload.newer.IIterfaces.IEDUUploadDispatcher;
import com.iflytek.edu.upload.newer.IIterfaces.IEDUUploadListener;
import com.iflytek.edu.upload.newer.IIterfaces.IEDUUploadProgressListener;
import com.iflytek.edu.upload.newer.IIterfaces.IEDUUploadTask;
import com.iflytek.edu.upload.newer.bean.EDUUploadInput;
import com.iflytek.edu.upload.newer.bean.EDUUploadResult;
import com.iflytek.edu.upload.newer.bean.EDUUploadUniteResult;
import com.iflytek.edu.upload.newer.log.EDUUploadLog;
import com.iflytek.edu.upload.newer.task.EDURefreshTokenRequest;
import com.iflytek.edu.upload.newer.task.uploader.EDUAliyunSimpleUploadTask;
import com.iflytek.edu.upload.newer.task.uploader.EDUAliyunSliceUploadTask;
import com.iflytek.edu.upload.newer.task.uploader.EDUIflytekSimpleUploadTask;
import com.iflytek.edu.upload.newer.task.uploader.EDUiFlyTekSliceUploadTask;

import java.io.File;

/**
 * 上传分发器
 * 1、token刷新
 * 2、触发上传
 */
class EDUUploadDispatcher implements IEDUUploadDispatcher {
    /**
     * Every callback to the listener passes this bean, not the input argument the callback
     * receives.
     */
    protected EDUUploadInput bean;///上传入参 bean
    /**
     * Cleared after the first success or failure and on cancel, so later reports are dropped; it
     * stays null for the sync constructor.
     */
    private IEDUUploadListener listener;///上传回调
    /**
     * Holds the task made by the latest doUpload so that cancel can stop it.
     */
    private IEDUUploadTask uploadTask;///上传任务
    private IEDUTokenValidChecker checker;///token 检查兼容用

    public EDUUploadDispatcher(EDUUploadInput bean, IEDUUploadListener listener, IEDUTokenValidChecker tokenValidChecker) {
        this.bean = bean;
        this.listener = listener;
        // Without a supplied checker, a fallback is used that reports every param as not valid.
        if (tokenValidChecker == null) {
            checker = new IEDUTokenValidChecker() {
                @Override
                public boolean isValid(EDUInUploadClientParam param) {
                    return false;
                }
            };
        } else {
            checker = tokenValidChecker;
        }
    }

    /**
     * 此构造方法用于同步上传
     */
    public EDUUploadDispatcher(EDUUploadInput bean) {
        // Listener, task and checker stay null, so only syncDoUpload, which takes its own progress
        // listener, produces output for the caller.
        this.bean = bean;
    }

    @Override
    public void refreshToken() {
        EDUUploadLog.debug("refresh token");
        // The refresh listener gets this dispatcher and the bean, which ties the fetched config
        // back to this upload.
        EDURefreshTokenRequest refreshTokenRequest = new EDURefreshTokenRequest(new EDUUploadRefreshTokenListener(this, bean));
        refreshTokenRequest.execute(bean);
    }

    @Override
    public void doUpload(EDUInUploadClientParam param) {
        // A null param does not fail the upload: it falls through to refreshToken at the end and
        // requests the config again.
        if (param != null) {
            String provider = param.getProvider();
            EDUUploadLog.debug("upload provider " + provider);
            // For aliyun the input source is chosen in order: local path, then File object, then
            // in-memory bytes. A file longer than SLICE_SIZE is sliced and anything up to
            // SLICE_SIZE is sent whole, while bytes are always sent whole whatever their size.
            if ("aliyun".equals(provider)) {
                if (!TextUtils.isEmpty(bean.getLocalPath())) {
                    // File.length() returns 0 for a path that does not exist, so a missing file
                    // selects the simple task here instead of failing.
                    if (new File(bean.getLocalPath()).length() > EDUAliyunSliceUploadTask.SLICE_SIZE) {
                        uploadTask = new EDUAliyunSliceUploadTask(param);
                    } else {
                        uploadTask = new EDUAliyunSimpleUploadTask(param);
                    }
                } else if (bean.getUploadFile() != null) {
                    if (bean.getUploadFile().length() > EDUAliyunSliceUploadTask.SLICE_SIZE) {
                        uploadTask = new EDUAliyunSliceUploadTask(param);
                    } else {
                        uploadTask = new EDUAliyunSimpleUploadTask(param);
                    }
                } else if (bean.getUploadFileBytes() != null && bean.getUploadFileBytes().length > 0) {
                    uploadTask = new EDUAliyunSimpleUploadTask(param);
                } else {
                    // The failure goes through EDUUploadMaster, which removes this bean from its
                    // task map and then calls this dispatcher's onFail.
                    EDUUploadMaster.getInstance().onFail(bean, new EDUUploadException(10010,
                            "上传失败:参数不合规"));
                    return;
                }
            } else if ("cystorage".equals(provider)) {
                // For cystorage a non-empty chunk list in the config selects the sliced upload,
                // and a null or empty list selects a single upload.
                if (param.getChunksUpload() != null && param.getChunksUpload().size() > 0) {
                    uploadTask = new EDUiFlyTekSliceUploadTask(param);
                } else {
                    uploadTask = new EDUIflytekSimpleUploadTask(param);
                }
            } else {
                // Any other provider name is looked up among the registered channels. A name with
                // no channel fails with code 10008.
                final EDUUploadChannel channel = EDUUploadChannelManager.getInstance().channels.get(provider);
                if (channel == null) {
                    EDUUploadMaster.getInstance().onFail(bean, new EDUUploadException(10008, "no support provider " + provider));
                    return;
                }
                uploadTask = channel.asyncUpload(bean, param);
                if (uploadTask == null) {
                    // 通道已通过 EDUUploadMaster 回调失败
                    return;
                }
            }
            // The bean and listener are attached before upload() runs, so the task has both when
            // it starts.
            uploadTask.attachUploadInfo(bean, listener);
            uploadTask.upload();
        } else {
            refreshToken();
        }
    }

    @Override
    public void cancel() {
        // Dropping the listener means nothing reaches the caller after cancel, even if the task
        // still reports.
        if (uploadTask != null) {
            uploadTask.cancel();
        }
        uploadTask = null;
        listener = null;
    }

    @Override
    public void onSuccess(EDUUploadInput input, EDUUploadResult result) {
        // The listener is cleared after delivery, so a second success or a later failure becomes a
        // no-op.
        if (listener != null) {
            EDUUploadLog.info("success " + (input != null ? input.getLocalPath() : "null") + ',' + (result != null ? result.getRemotePath() : "null"));
            listener.onSuccess(bean, result);
            listener = null;
        }
    }

    @Override
    public void onFail(EDUUploadInput input, EDUUploadException e) {
        if (listener != null) {
            EDUUploadLog.info("fail code " + e.getCode() + ",error " + e.getMsg());
            listener.onFail(bean, e);
            listener = null;
        }
    }

    @Override
    public void onProgress(EDUUploadInput input, int progress) {
        // Progress leaves the listener in place, so any number of updates can come before the
        // final callback.
        if (listener != null) {
            EDUUploadLog.debug("progress " + (input != null ? input.getLocalPath() : "null") + ", progress " + progress);
            listener.onProgress(bean, progress);
        }
    }

    /**
     * Blocks on the calling thread and returns the outcome instead of using callbacks. Here a
     * missing input gives code 260 and a null config gives code 10012, whereas doUpload uses 10010
     * and a token refresh for those cases.
     */
    public EDUUploadUniteResult syncDoUpload(EDUInUploadClientParam param, IEDUUploadProgressListener listener) {
        if (param != null) {
            String provider = param.getProvider();
            EDUUploadLog.debug("upload provider " + provider);
            if ("aliyun".equals(provider)) {
                if (!TextUtils.isEmpty(bean.getLocalPath())) {
                    if (new File(bean.getLocalPath()).length() > EDUAliyunSliceUploadTask.SLICE_SIZE) {
                        return new EDUAliyunSliceUploadTask(param).syncUpload(bean, listener);
                    } else {
                        return new EDUAliyunSimpleUploadTask(param).syncUpload(bean, listener);
                    }
                } else if (bean.getUploadFile() != null) {
                    if (bean.getUploadFile().length() > EDUAliyunSliceUploadTask.SLICE_SIZE) {
                        return new EDUAliyunSliceUploadTask(param).syncUpload(bean, listener);
                    } else {
                        return new EDUAliyunSimpleUploadTask(param).syncUpload(bean, listener);
                    }
                } else if (bean.getUploadFileBytes() != null && bean.getUploadFileBytes().length > 0) {
                    return new EDUAliyunSimpleUploadTask(param).syncUpload(bean, listener);
                } else {
                    EDUUploadUniteResult result = new EDUUploadUniteResult();
                    result.setUploadInput(bean);
                    EDUUploadException exception = new EDUUploadException(260,
                            "上传失败:文件不存在");
                    result.setUploadException(exception);
                    return result;
                }
            } else if ("cystorage".equals(provider)) {
                if (param.getChunksUpload() != null && param.getChunksUpload().size() > 0) {
                    return new EDUiFlyTekSliceUploadTask(param).syncUpload(bean, listener);
                } else {
                    return new EDUIflytekSimpleUploadTask(param).syncUpload(bean, listener);
                }
            } else {
                final EDUUploadChannel channel = EDUUploadChannelManager.getInstance().channels.get(provider);
                if (channel != null) {
                    return channel.syncUpload(bean, param, listener);
                } else {
                    EDUUploadUniteResult result = new EDUUploadUniteResult();
                    result.setUploadInput(bean);
                    EDUUploadException exception = new EDUUploadException(10008,
                            "上传失败:未知的上传方式");
                    result.setUploadException(exception);
                    return result;
                }
            }
        } else {
            EDUUploadUniteResult result = new EDUUploadUniteResult();
            result.setUploadInput(bean);
            EDUUploadException exception = new EDUUploadException(10012,
                    "上传失败:没有拉取到配置");
            result.setUploadException(exception);
            return result;
        }
    }
}
