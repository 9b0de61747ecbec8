/*
 * Uploads to the resource center in slices. It builds an EDUiFlyOSSClient from the config's
 * credentials, hands it the input and the chunk addresses from getChunksUpload, and waits for the
 * synchronous result. cancel sets a flag and also cancels the client once one exists, so a running
 * slice upload can be stopped.
 */
package com.iflytek.edu.upload.newer.task.uploader;

import com.iflytek.edu.upload.bean.EDUInUploadClientParam;
import com.iflytek.edu.upload.newer.IIterfaces.IEDUUploadProgressListener;
import com.iflytek.edu.upload.newer.bean.EDUUploadInput;
import com.iflytek.edu.upload.newer.bean.EDUUploadUniteResult;
import com.iflytek.edu.upload.newer.task.uploader.iFly.EDUiFlyOSSClient;
import com.iflytek.edu.upload.newer.task.uploader.iFly.EDUiFlySliceUploadRequest;
import com.iflytek.edu.upload.newer.task.uploader.iFly.bean.EDUiFlyClientConfiguration;
import com.iflytek.edu.upload.newer.task.uploader.iFly.bean.EDUiFlyOSSCredentialProvider;

/**
 * 资源中心（cystorage）分片上传：每个分片地址（chunksUpload）上传一片，再到 endPoint 合并
 */
public class EDUiFlyTekSliceUploadTask extends AbsEDUUploadTask {

    /**
     * Volatile so that a cancel on another thread sees the client created in syncUpload.
     */
    private volatile EDUiFlyOSSClient client;
    private volatile boolean isCancel = false;

    public EDUiFlyTekSliceUploadTask(EDUInUploadClientParam tokenBean) {
        super(tokenBean);
    }

    @Override
    public void cancel() {
        isCancel = true;
        if (client != null) {
            client.cancel();
        }
    }

    @Override
    public EDUUploadUniteResult syncUpload(EDUUploadInput inputBean, IEDUUploadProgressListener listener) {
        this.inputBean = inputBean;
        if (isCancel) {
            return failResult(-1, "上传已取消");
        }
        EDUiFlyOSSCredentialProvider provider = new EDUiFlyOSSCredentialProvider(tokenBean.getContextId(),
                tokenBean.getAppKey(), tokenBean.getToken(), tokenBean.getExpires(), tokenBean.getEndPoint());
        client = new EDUiFlyOSSClient(new EDUiFlyClientConfiguration(), provider);
        EDUiFlySliceUploadRequest request = new EDUiFlySliceUploadRequest(inputBean, (input, current, total) -> {
            // Progress is skipped while total is 0, which avoids division by zero.
            if (listener != null && total > 0) {
                listener.onProgress(input, (int) (current * 100 / total));
            }
        });
        // A null result is treated as cancellation.
        EDUUploadUniteResult result = client.syncSliceUpload(request, tokenBean.getChunksUpload(), null);
        if (result == null) {
            // 取消时返回 null
            return failResult(-1, "上传已取消");
        }
        if (result.getUploadException() != null) {
            return result;
        }
        // Even a successful slice result still goes through the remote-path check.
        return syncSafetyChecker(result.getUploadResult(), "cystorage");
    }
}
