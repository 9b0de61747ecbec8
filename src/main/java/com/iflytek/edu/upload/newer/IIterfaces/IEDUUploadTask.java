/*
 * One upload job. attachUploadInfo supplies the file and the listener that upload then works with,
 * and cancel stops the job.
 */
package com.iflytek.edu.upload.newer.IIterfaces;

import com.iflytek.edu.upload.newer.bean.EDUUploadInput;

/**
 * 一次上传任务
 */
public interface IEDUUploadTask {
    void attachUploadInfo(EDUUploadInput input, IEDUUploadListener listener);

    void upload();

    void cancel();
}
