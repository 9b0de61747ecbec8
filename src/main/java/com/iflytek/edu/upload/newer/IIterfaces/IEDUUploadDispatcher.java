/*
 * Drives a single upload job. refreshToken fetches a configuration, doUpload starts the upload
 * with it, cancel stops it, and the three callbacks receive the outcome.
 */
package com.iflytek.edu.upload.newer.IIterfaces;

import com.iflytek.edu.upload.bean.EDUInUploadClientParam;
import com.iflytek.edu.upload.http.exception.EDUUploadException;
import com.iflytek.edu.upload.newer.bean.EDUUploadInput;
import com.iflytek.edu.upload.newer.bean.EDUUploadResult;

/**
 * 单个上传任务的分发器：拉取配置、开始上传、取消，并接收上传回调
 */
public interface IEDUUploadDispatcher {
    void refreshToken();

    void doUpload(EDUInUploadClientParam param);

    void cancel();

    void onSuccess(EDUUploadInput input, EDUUploadResult result);

    void onFail(EDUUploadInput input, EDUUploadException e);

    void onProgress(EDUUploadInput input, int progress);
}
