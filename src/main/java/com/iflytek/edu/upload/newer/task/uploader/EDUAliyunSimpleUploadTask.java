/*
 * Uploads a whole file or byte array to Aliyun OSS with one PUT to endPoint/bucket/objectKey,
 * reporting progress as the body is written. send holds the steps shared with the slice subclass.
 * Those steps are the cancel check, the STS security-token header and a client with 60-second
 * timeouts. send also turns the response into a result whose remote path is the object URL.
 */
package com.iflytek.edu.upload.newer.task.uploader;

import android.text.TextUtils;

import com.iflytek.edu.upload.bean.EDUInUploadClientParam;
import com.iflytek.edu.upload.newer.IIterfaces.IEDUUploadProgressListener;
import com.iflytek.edu.upload.newer.bean.EDUUploadInput;
import com.iflytek.edu.upload.newer.bean.EDUUploadResult;
import com.iflytek.edu.upload.newer.bean.EDUUploadUniteResult;
import com.iflytek.edu.upload.newer.log.EDUUploadLog;
import com.iflytek.edu.upload.newer.net.ProgressRequestBody;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 阿里云 OSS 整体上传：PUT {endPoint}/{bucket}/{objectKey}，带 STS 临时 token
 */
public class EDUAliyunSimpleUploadTask extends AbsEDUUploadTask {

    static final String CHANNEL = "aliyun";

    /**
     * Volatile because cancel may run on another thread. The flag is only checked in send, before
     * each request, so a request already under way is not interrupted.
     */
    protected volatile boolean isCancel = false;

    public EDUAliyunSimpleUploadTask(EDUInUploadClientParam tokenBean) {
        super(tokenBean);
    }

    @Override
    public void cancel() {
        isCancel = true;
    }

    @Override
    public EDUUploadUniteResult syncUpload(EDUUploadInput inputBean, IEDUUploadProgressListener listener) {
        // Stores the argument so that uploadFile, objectUrl and failResult all see this input.
        this.inputBean = inputBean;
        byte[] data;
        try {
            File file = uploadFile();
            // The whole file is read into one in-memory array before sending.
            data = file != null ? readPart(file, 0, (int) file.length()) : inputBean.getUploadFileBytes();
        } catch (IOException e) {
            return failResult(260, "上传失败:文件不存在 " + e.getMessage());
        }
        if (data == null || data.length == 0) {
            return failResult(10010, "上传失败:参数不合规");
        }
        RequestBody body = new ProgressRequestBody(data, (written, total) -> {
            if (listener != null) {
                // Computed as written * 100 / total in long arithmetic; for example, 8192 of 20000
                // bytes gives 40. total cannot be 0 here, because empty data was rejected above.
                listener.onProgress(inputBean, (int) (written * 100 / total));
            }
        });
        return send(new Request.Builder().url(objectUrl()).put(body));
    }

    protected String objectUrl() {
        return tokenBean.getEndPoint() + "/" + tokenBean.getBucket() + "/" + inputBean.getObjectKey();
    }

    protected EDUUploadUniteResult send(Request.Builder builder) {
        if (isCancel) {
            return failResult(-1, "上传已取消");
        }
        // The security-token header is added only when the config carries a token.
        if (!TextUtils.isEmpty(tokenBean.getToken())) {
            builder.header("x-oss-security-token", tokenBean.getToken());
        }
        OkHttpClient client = new OkHttpClient().newBuilder()
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
        try (Response response = client.newCall(builder.build()).execute()) {
            if (!response.isSuccessful()) {
                String text = response.body() == null ? "" : response.body().string();
                EDUUploadLog.error("[aliyun] upload failed " + response.code() + " " + text);
                return failResult(10011, "上传失败:阿里云返回 " + response.code());
            }
            EDUUploadResult result = new EDUUploadResult();
            // The response body is not parsed; the remote path is rebuilt from the configured
            // endpoint, bucket and key.
            result.setRemotePath(objectUrl());
            return syncSafetyChecker(result, CHANNEL);
        } catch (IOException e) {
            EDUUploadLog.error("[aliyun] upload failed " + e);
            return failResult(10011, "上传失败:" + e.getMessage());
        }
    }
}
