/*
 * Base for pluggable upload channels. Each subclass reports a name, which EDUUploadChannelManager
 * uses as its key, and provides an asynchronous upload that returns a task and a blocking upload
 * that returns a combined result.
 */
package com.iflytek.edu.upload.newer.bus;

import com.iflytek.edu.upload.bean.EDUInUploadClientParam;
import com.iflytek.edu.upload.newer.IIterfaces.IEDUUploadProgressListener;
import com.iflytek.edu.upload.newer.bean.EDUUploadInput;
import com.iflytek.edu.upload.newer.bean.EDUUploadUniteResult;
import com.iflytek.edu.upload.newer.task.uploader.AbsEDUUploadTask;

/**
 * 扩展上传通道：配置返回的 provider 不是内置的 aliyun / cystorage 时，
 * 按 provider 名从 EDUUploadChannelManager 找到通道上传
 */
public abstract class EDUUploadChannel {

    /**
     * @return 上传任务；没有可上传的内容时已通过 EDUUploadMaster.onFail 回调，返回 null
     */
    public abstract AbsEDUUploadTask asyncUpload(EDUUploadInput inputBean, EDUInUploadClientParam outTokenBean);

    public abstract EDUUploadUniteResult syncUpload(EDUUploadInput inputBean, EDUInUploadClientParam uploadBean,
                                                    IEDUUploadProgressListener uploadProgressListener);

    /**
     * Must be non-null for registerChannel to accept the channel. A name that is already
     * registered is replaced.
     */
    public abstract String getChannelName();
}
