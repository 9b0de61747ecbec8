/*
 * Uploads a whole file or byte array to the resource-center endpoint as one multipart form. The
 * form carries appKey, token, contextId and expires from the config, plus a file part whose body
 * reports progress. A successful response must be a JSON object: its url field becomes the remote
 * path, and its full text is kept as extra. On an error response, the code and message fields
 * become the failure.
 */
package com.iflytek.edu.upload.newer.task.uploader;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 资源中心（cystorage）整体上传：一个 multipart 请求（appKey、token、contextId、expires、file）
 * 发到 endPoint，返回 {url}
 */
public class EDUIflytekSimpleUploadTask extends AbsEDUUploadTask {

    /**
     * Checked once before the request is built; a cancel after that point does not stop the upload
     * already under way.
     */
    private volatile boolean isCancel = false;

    public EDUIflytekSimpleUploadTask(EDUInUploadClientParam tokenBean) {
        super(tokenBean);
    }

    @Override
    public void cancel() {
        isCancel = true;
    }

    @Override
    public EDUUploadUniteResult syncUpload(EDUUploadInput inputBean, IEDUUploadProgressListener listener) {
        this.inputBean = inputBean;
        if (isCancel) {
            return failResult(-1, "上传已取消");
        }
        byte[] data;
        String fileName;
        File file = uploadFile();
        if (file != null) {
            fileName = file.getName();
            try {
                data = readPart(file, 0, (int) file.length());
            } catch (IOException e) {
                return failResult(260, "上传失败:文件不存在 " + e.getMessage());
            }
        } else {
            data = inputBean.getUploadFileBytes();
            // For byte arrays the file name comes from the request bean; if it is empty, the
            // object key is used below.
            fileName = inputBean.getRequest().getFileName();
        }
        if (data == null || data.length == 0) {
            return failResult(10010, "上传失败:参数不合规");
        }
        if (TextUtils.isEmpty(fileName)) {
            fileName = inputBean.getObjectKey();
        }

        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("appKey", String.valueOf(tokenBean.getAppKey()))
                .addFormDataPart("token", String.valueOf(tokenBean.getToken()))
                .addFormDataPart("contextId", String.valueOf(tokenBean.getContextId()))
                .addFormDataPart("expires", String.valueOf(tokenBean.getExpires()))
                .addFormDataPart("file", fileName, new ProgressRequestBody(data, (written, total) -> {
                    if (listener != null) {
                        listener.onProgress(inputBean, (int) (written * 100 / total));
                    }
                }))
                .build();
        OkHttpClient client = new OkHttpClient().newBuilder()
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder().url(tokenBean.getEndPoint()).post(body).build();
        try (Response response = client.newCall(request).execute()) {
            String text = response.body() == null ? "" : response.body().string();
            // The body is parsed before the status is checked. A non-JSON body therefore throws,
            // whether or not the call succeeded, and the catch below reports it as 10013.
            JsonObject json = new JsonParser().parse(text).getAsJsonObject();
            if (response.isSuccessful()) {
                EDUUploadResult result = new EDUUploadResult();
                JsonElement url = json.get("url");
                // A missing url leaves remotePath null, which syncSafetyChecker turns into error
                // 10009.
                result.setRemotePath(url == null ? null : url.getAsString());
                result.setExtra(json.toString());
                return syncSafetyChecker(result, "cystorage");
            }
            JsonElement code = json.get("code");
            JsonElement message = json.get("message");
            // A missing code defaults to 10013, and a missing message to an empty string.
            return failResult(code == null ? 10013 : code.getAsInt(), message == null ? "" : message.getAsString());
        } catch (Exception e) {
            EDUUploadLog.error("[iFly] simple upload failed " + e);
            return failResult(10013, "上传失败:" + e.getMessage());
        }
    }
}
