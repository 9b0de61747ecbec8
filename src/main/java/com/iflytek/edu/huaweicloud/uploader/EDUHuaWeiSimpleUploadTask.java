/*
 * Uploads one input to Huawei OBS with a single PutObject request and wraps the outcome as an
 * EDUUploadUniteResult. syncUpload does the work: it builds an ObsClient from the token bean's
 * credentials and endpoint, then uploads either a byte array as a stream or a file with a progress
 * listener, turning OBS exceptions into code 10014. upload() runs syncUpload on the task's own
 * input and routes the result to the base class's onSuccess, onFail and onProgress callbacks.
 * cancel() only sets a flag that upload() checks before it starts.
 */
package com.iflytek.edu.huaweicloud.uploader;

import android.text.TextUtils;

import com.iflytek.edu.upload.bean.EDUInUploadClientParam;
import com.iflytek.edu.upload.http.exception.EDUUploadException;
import com.iflytek.edu.upload.newer.IIterfaces.IEDUUploadProgressListener;
import com.iflytek.edu.upload.newer.bean.EDUUploadInput;
import com.iflytek.edu.upload.newer.bean.EDUUploadResult;
import com.iflytek.edu.upload.newer.bean.EDUUploadUniteResult;
import com.iflytek.edu.upload.newer.log.EDUUploadLog;
import com.iflytek.edu.upload.newer.task.uploader.AbsEDUUploadTask;
import com.obs.services.ObsClient;
import com.obs.services.exception.ObsException;
import com.obs.services.model.ProgressListener;
import com.obs.services.model.ProgressStatus;
import com.obs.services.model.PutObjectRequest;
import com.obs.services.model.PutObjectResult;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

/**
 * HuaWei OBS 文件整体上传
 */
public class EDUHuaWeiSimpleUploadTask extends AbsEDUUploadTask {

    //是否取消上传
    private volatile boolean isCancel = false;

    public EDUHuaWeiSimpleUploadTask(EDUInUploadClientParam input) {
        super(input);
    }

    @Override
    public void upload() {
        // Cancellation is only observed here; once syncUpload has begun, the request runs to
        // completion.
        if (isCancel) {
            EDUUploadLog.debug("[huawei] not upload when cancel!");
            return;
        }

        // The lambda reports the percentage against the task's own input and ignores the input
        // passed back to it.
        EDUUploadUniteResult result = syncUpload(inputBean, (EDUUploadInput uploadInput, int progress) -> {
            onProgress(inputBean, progress);
        });

        if (result.getUploadException() == null) {
            onSuccess(inputBean, result.getUploadResult());
        } else {
            onFail(inputBean, result.getUploadException());
        }
    }

    @Override
    public void cancel() {
        isCancel = true;
        EDUUploadLog.debug(inputBean.getObjectKey() + "[huawei] simple upload cancel.");
    }

    public EDUUploadUniteResult syncUpload(EDUUploadInput inputBean,
                                           IEDUUploadProgressListener uploadProgressListener) {
        // Storing the argument overwrites the task's input, so later logging and callbacks use
        // this call's input.
        this.inputBean = inputBean;
        String objectKey = this.inputBean.getObjectKey();
        //构造新的 ObsClient 实例
        String token = tokenBean.getToken();
        // An empty token is passed as null so the client is built without a security token.
        if (TextUtils.isEmpty(token)) {
            token = null;
        }
        ObsClient obsClient = new ObsClient(tokenBean.getKeyId(),
                tokenBean.getKeySecret(), token, tokenBean.getEndPoint());

        // Byte-array input is used only when there is neither a local path nor a File; further
        // down, a path takes precedence over a File.
        if (TextUtils.isEmpty(this.inputBean.getLocalPath())
                && this.inputBean.getUploadFile() == null) {
            if (this.inputBean.getUploadFileBytes() != null
                    && this.inputBean.getUploadFileBytes().length > 0) {
                try {
                    InputStream inputStream = new ByteArrayInputStream(this.inputBean.getUploadFileBytes());
                    // The stream variant sets no progress listener, so byte uploads report no
                    // progress.
                    PutObjectResult result = obsClient.putObject(tokenBean.getBucket(), objectKey,
                            inputStream);
                    EDUUploadLog.debug(this.inputBean.getObjectKey()
                            + "[huawei] upload success. result =" + result.toString());
                    EDUUploadResult uploadResult = new EDUUploadResult();
                    uploadResult.setRemotePath(result.getObjectUrl());
                    // The object URL returned by OBS becomes the remote path, and the result is
                    // then passed through syncSafetyChecker with the channel name.
                    return syncSafetyChecker(uploadResult, "huawei");
                } catch (ObsException e) {
                    EDUUploadUniteResult errResult = new EDUUploadUniteResult();
                    errResult.setUploadInput(inputBean);
                    // OBS errors become code 10014 with the exception text as the message, while
                    // invalid input below uses 10010.
                    EDUUploadException ue = new EDUUploadException(
                            10014,
                            e.toString());
                    errResult.setUploadException(ue);
                    return errResult;
                }
            } else {
                EDUUploadUniteResult errResult = new EDUUploadUniteResult();
                errResult.setUploadInput(inputBean);
                EDUUploadException ue = new EDUUploadException(
                        10010,
                        "上传失败:参数不合规");
                errResult.setUploadException(ue);
                return errResult;
            }
        }

        PutObjectRequest request = new PutObjectRequest();
        request.setBucketName(tokenBean.getBucket());
        request.setObjectKey(objectKey);
        //上传文件
        if (!TextUtils.isEmpty(this.inputBean.getLocalPath())) {
            request.setFile(new File(this.inputBean.getLocalPath()));
        } else {
            request.setFile(this.inputBean.getUploadFile());
        }

        request.setProgressListener(new ProgressListener() {
            @Override
            public void progressChanged(ProgressStatus progressStatus) {
                EDUUploadLog.debug("[huawei] AverageSpeed:" + progressStatus.getAverageSpeed());
                EDUUploadLog.debug("[huawei] TransferPercentage:" + progressStatus.getTransferPercentage());

                // The OBS transfer percentage is passed through unchanged, together with this
                // call's input.
                uploadProgressListener.onProgress(inputBean, progressStatus.getTransferPercentage());
            }
        });

        try {
            PutObjectResult result = obsClient.putObject(request);
            EDUUploadLog.debug(this.inputBean.getObjectKey()
                    + "[huawei] upload success. result=" + result.toString());
            EDUUploadResult uploadResult = new EDUUploadResult();
            uploadResult.setRemotePath(result.getObjectUrl());
            return syncSafetyChecker(uploadResult, "huawei");
        } catch (ObsException e) {
            EDUUploadUniteResult result = new EDUUploadUniteResult();
            result.setUploadInput(inputBean);
            EDUUploadException ue = new EDUUploadException(
                    10014,
                    e.toString());
            result.setUploadException(ue);
            return result;
        }
    }
}
