/*
 * Uploads a file to Huawei OBS as a multipart upload. syncUpload first initiates the upload to get
 * an uploadId. It then cuts the file into parts of the master's slice size, uploads them on a
 * five-thread pool, waits for every task and completes the upload with the collected ETags. The
 * parts share currentUploadSize for progress and a synchronized list for ETags. A failed part is
 * only logged, and the count check after the pool ends turns any missing part into error 10014.
 * cancel() sets a flag that stops submission and makes queued parts return, and it aborts the
 * upload on OBS once an uploadId exists.
 */
package com.iflytek.edu.huaweicloud.uploader;

import android.text.TextUtils;

import com.iflytek.edu.upload.bean.EDUInUploadClientParam;
import com.iflytek.edu.upload.http.exception.EDUUploadException;
import com.iflytek.edu.upload.newer.IIterfaces.IEDUUploadProgressListener;
import com.iflytek.edu.upload.newer.bean.EDUUploadInput;
import com.iflytek.edu.upload.newer.bean.EDUUploadResult;
import com.iflytek.edu.upload.newer.bean.EDUUploadUniteResult;
import com.iflytek.edu.upload.newer.bus.EDUUploadMaster;
import com.iflytek.edu.upload.newer.log.EDUUploadLog;
import com.iflytek.edu.upload.newer.task.uploader.AbsEDUUploadTask;
import com.obs.services.ObsClient;
import com.obs.services.exception.ObsException;
import com.obs.services.model.AbortMultipartUploadRequest;
import com.obs.services.model.CompleteMultipartUploadRequest;
import com.obs.services.model.CompleteMultipartUploadResult;
import com.obs.services.model.InitiateMultipartUploadRequest;
import com.obs.services.model.PartEtag;
import com.obs.services.model.UploadPartRequest;
import com.obs.services.model.UploadPartResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * HuaWei OBS 文件分段上传
 */
public class EDUHuaWeiSliceUploadTask extends AbsEDUUploadTask {

    //链接对象
    //此链接对象，用于block块上传，合并块完成
    private ObsClient obsClient;

    //是否取消上传
    private volatile boolean isCancel = false;

    //初始化分段上传后得到的唯一id，用于确认此次上传
    private String uploadId = null;

    //文件总大小
    long totalSize = 0;

    /**
     * Bytes of parts uploaded so far, added under the class lock by each part thread; progress is
     * this value divided by totalSize.
     */
    long currentUploadSize = 0;

    public EDUHuaWeiSliceUploadTask(EDUInUploadClientParam outTokenBean) {
        super(outTokenBean);
    }

    @Override
    public void upload() {
        // Cancellation is checked here, again before each part is submitted, and again when each
        // queued part starts.
        if (isCancel) {
            EDUUploadLog.debug("[huawei] not upload when cancel.");
            return;
        }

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
        // Aborting needs both the client and the uploadId, which syncUpload sets only when it
        // initiates the upload; before that, cancel only sets the flag.
        if (obsClient != null
                && !TextUtils.isEmpty(uploadId)) {
            String objectKey = getReallyObjectKey();
            AbortMultipartUploadRequest abortMultipartUploadRequest =
                    new AbortMultipartUploadRequest(tokenBean.getBucket(),
                            objectKey, uploadId);
            obsClient.abortMultipartUpload(abortMultipartUploadRequest);
        }
    }

    private String getReallyObjectKey() {
        return inputBean.getObjectKey();
    }

    public EDUUploadUniteResult syncUpload(EDUUploadInput inputBean,
                                           IEDUUploadProgressListener uploadProgressListener) {
        // Overwrites the task's input so getReallyObjectKey, cancel and the callbacks all refer to
        // this call's input.
        this.inputBean = inputBean;

        String reallyObjectKey = getReallyObjectKey();

        //构造新的 ObsClient 实例
        String token = tokenBean.getToken();
        if (TextUtils.isEmpty(token)) {
            token = null;
        }
        obsClient = new ObsClient(tokenBean.getKeyId(),
                tokenBean.getKeySecret(), token, tokenBean.getEndPoint());

        //第一步初始化
        if (TextUtils.isEmpty(this.inputBean.getLocalPath())
                && this.inputBean.getUploadFile() == null) {
            // Only a path or a File can be split by offset, so byte-array input is rejected here
            // with 10010 before anything starts on OBS.
            EDUUploadUniteResult errResult = new EDUUploadUniteResult();
            errResult.setUploadInput(inputBean);
            EDUUploadException ue = new EDUUploadException(
                    10010,
                    "上传失败:参数不合规");
            errResult.setUploadException(ue);
            return errResult;
        }

        InitiateMultipartUploadRequest initiateMultipartUploadRequest = new InitiateMultipartUploadRequest(
                tokenBean.getBucket(), reallyObjectKey);
        // uploadId must be set before any part is submitted, and cancel() also uses it.
        try {
            // If initiation fails, error 10014 is returned before any thread pool is created.
            uploadId = obsClient.initiateMultipartUpload(initiateMultipartUploadRequest).getUploadId();
        } catch (ObsException e) {
            EDUUploadLog.error("[huawei] InitiateMultipartUpload failed. " + e.getXmlMessage());
            return failResult(10014, e.toString());
        }
        EDUUploadLog.debug("[huawei] InitiateMultipartUpload. uploadId=" + uploadId);

        //第二步：分段上传，5个线程并发上传各分片
        final ThreadPoolExecutor pool = new ThreadPoolExecutor(5, 5,
                60, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        // With core timeout allowed, the five threads end after 60 ms of idleness, and the
        // unbounded queue holds every part submitted beyond the first five.
        pool.allowCoreThreadTimeOut(true);

        File file;
        if (!TextUtils.isEmpty(this.inputBean.getLocalPath())) {
            file = new File(this.inputBean.getLocalPath());
        } else {
            file = this.inputBean.getUploadFile();
        }

        //接收回应
        final List<PartEtag> partEtagList = Collections.synchronizedList(new ArrayList<PartEtag>());

        //获取当前块最大字节
        long maxPartSize = EDUUploadMaster.getInstance().getHuaweiEachSliceSize();

        //获取文件的总长度
        totalSize = file.length();

        //总块数
        long partCount = totalSize / maxPartSize;
        // The count rounds up: a 10 MB file with 4 MB slices gives 2 full parts plus one, so 3
        // parts at offsets 0, 4 and 8 MB, the last one 2 MB long.
        if (totalSize % maxPartSize != 0) {
            partCount++;
        }

        for (int i = 0; i < partCount; i++) {
            if (isCancel) {
                EDUUploadLog.debug("[huawei] [UploadPart] not upload when cancel.");
                break;
            }

            //当前块在文件中的偏移
            long offset = i * maxPartSize;

            //获取需要上传的块的大小；如果是最后一块数据，则只上传剩余流大小
            long partSize = i + 1 == partCount ? totalSize - offset : maxPartSize;

            // OBS part numbers start at 1, so loop index i becomes part number i + 1.
            final int partNumber = i + 1;
            //开始上传
            pool.submit(() -> {
                try {
                    if (isCancel) {
                        EDUUploadLog.debug("[huawei] [UploadPart] not upload when cancel.");
                        return;
                    }
                    UploadPartRequest request = new UploadPartRequest();
                    request.setBucketName(tokenBean.getBucket());
                    request.setObjectKey(reallyObjectKey);
                    request.setUploadId(uploadId);
                    request.setFile(file);
                    request.setPartSize(partSize);
                    request.setOffset(offset);
                    request.setPartNumber(partNumber);

                    try {
                        UploadPartResult uploadPartResult = obsClient.uploadPart(request);
                        EDUUploadLog.debug("[huawei] [UploadPart] Part#" + partNumber + " done.");

                        //构造一组用于表示段信息的对象列表
                        PartEtag tag = new PartEtag(uploadPartResult.getEtag(),
                                uploadPartResult.getPartNumber());
                        // The list is synchronized because parts finish concurrently; entries are
                        // added in completion order, not by part number.
                        partEtagList.add(tag);

                        // The class-level lock serializes the size update and the progress call
                        // across all part threads; in the 10 MB example, the first 4 MB part to
                        // finish reports 4 * 100 / 10 = 40.
                        synchronized (EDUHuaWeiSliceUploadTask.class) {
                            currentUploadSize += partSize;
                            //单片成功
                            uploadProgressListener.onProgress(inputBean, (int) (currentUploadSize * 100 / totalSize));
                        }

                    } catch (ObsException e) {
                        // A failed part is left out of partEtagList, and the count check below
                        // turns that into a failure after all parts have ended.
                        EDUUploadLog.error("[huawei] [UploadPart] failed. msg=" + e.getMessage());
                    }
                } catch (Exception e) {
                    EDUUploadLog.error("[huawei] [UploadPart] exception" + e.getMessage());
                    // Any other exception sets the cancel flag, so parts that have not started yet
                    // skip their upload.
                    isCancel = true;
                }
            });
        }

        //该方法会在提交的任务执行完成后关闭线程池，已提交的任务会继续执行，但不再接收新的任务。
        pool.shutdown();
        // shutdown does not wait on its own, so this loop blocks in 5-second steps until every
        // queued part has finished or returned; an interrupt is logged and the wait goes on.
        while (true) {
            if (pool.isTerminated()) {
                break;
            }
            try {
                pool.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                EDUUploadLog.error("[huawei] UploadPart failed. msg=" + e.getMessage());
            }
        }

        // Fewer ETags than parts means a part failed, was skipped after cancel or was never
        // submitted, so the upload is not completed.
        if (partEtagList.size() < partCount) {
            EDUUploadLog.error("[huawei] PartUpload failed.");
            EDUUploadUniteResult errResult = new EDUUploadUniteResult();
            errResult.setUploadInput(inputBean);
            EDUUploadException ue = new EDUUploadException(
                    10014,
                    "上传失败:华为云内部错误[part upload failed.]");
            errResult.setUploadException(ue);
            return errResult;
        }

        //第三步：合并分段
        //构造合并段请求
        CompleteMultipartUploadRequest request = new CompleteMultipartUploadRequest(
                tokenBean.getBucket(),
                reallyObjectKey, uploadId, partEtagList);
        try {
            //完成分段上传
            CompleteMultipartUploadResult result = obsClient.completeMultipartUpload(request);
            EDUUploadLog.debug(this.inputBean.getObjectKey()
                    + "[huawei] upload success. result=" + result);
            EDUUploadResult uploadResult = new EDUUploadResult();
            // The remote path is the object URL of the completed upload, checked through
            // syncSafetyChecker in the same way as the simple task's result.
            uploadResult.setRemotePath(result.getObjectUrl());

            return syncSafetyChecker(uploadResult, "huawei");
        } catch (ObsException e) {
            e.printStackTrace();
            EDUUploadLog.error(this.inputBean.getObjectKey()
                    + "[huawei] upload failed. result="
                    + e.getXmlMessage());
            EDUUploadUniteResult errResult = new EDUUploadUniteResult();
            errResult.setUploadInput(inputBean);
            EDUUploadException ue = new EDUUploadException(
                    10014,
                    e.toString());
            errResult.setUploadException(ue);
            return errResult;
        }
    }
}
