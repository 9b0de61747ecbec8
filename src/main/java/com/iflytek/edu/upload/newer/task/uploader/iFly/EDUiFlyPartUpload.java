/*
 * Sends one file slice as a multipart form POST to its host's endpoint on the calling thread and
 * reports the parsed reply to the given callback. The form carries the app key, the host's token,
 * context id and expiry, and the slice bytes as the "file" part. An IOException triggers one retry
 * by calling upload again on the same instance, since retryCount is kept per instance. The host's
 * cancel flag is checked before sending and after a response or IOException, and a canceled host
 * causes a silent return with no callback.
 */
package com.iflytek.edu.upload.newer.task.uploader.iFly;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.iflytek.edu.upload.bean.EDUiFlySliceUploadBean;
import com.iflytek.edu.upload.http.exception.EDUUploadException;
import com.iflytek.edu.upload.newer.log.EDUUploadLog;
import com.iflytek.edu.upload.newer.net.ProgressRequestBody;
import com.iflytek.edu.upload.newer.task.uploader.iFly.bean.EDUiFlySliceResult;
import com.iflytek.edu.upload.newer.task.uploader.iFly.callback.EDUiFlyPartUploadCallBack;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class EDUiFlyPartUpload {

    private Call requestCall = null;

    private final int partNumber;

    /**
     * Set once the request returns a response, whether or not the reply reports success.
     */
    private boolean isCompleted = false;

    /**
     * Counts retries for this slice; the check below allows only one.
     */
    private int retryCount = 0;

    public EDUiFlyPartUpload(int partNumber){
        this.partNumber = partNumber;
    }

    public void upload(EDUiFlySliceUploadBean host, byte[] data,  String fileName, String appKey, int timeout, EDUiFlyPartUploadCallBack callBack){

        // A canceled host sends nothing and reports nothing.
        if(host.isCanceled()) return;

        OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                .readTimeout(timeout, TimeUnit.MILLISECONDS)
                .writeTimeout(timeout, TimeUnit.MILLISECONDS)
                .build();

        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        builder
                .addFormDataPart("appKey", appKey)
                .addFormDataPart("token", host.getSecurityToken())
                .addFormDataPart("contextId", host.getContextId())
                .addFormDataPart("expires", host.getExpiration());

        EDUUploadLog.debug("[PartUpload][start]=" + host.getEndpoint());
        EDUUploadLog.debug("[PartUpload][appKey]=" + appKey);
        EDUUploadLog.debug("[PartUpload][contextId]=" + host.getContextId());
        EDUUploadLog.debug("[PartUpload][expires]=" + host.getExpiration());

        // The slice bytes are sent under the original file name.
        builder.addFormDataPart("file", fileName, new ProgressRequestBody(data, null));

        Request request = new Request.Builder()
                .url(host.getEndpoint())
                .post(builder.build())
                .build();

        try {
            requestCall = okHttpClient.newCall(request);
            Response response = requestCall.execute();

            isCompleted = true;

            // A reply that arrives after cancel is closed and not reported.
            if(host.isCanceled()){
                response.close();
                return;
            }

            if(response.body() == null){
                EDUUploadLog.warn("[PartUpload] failed. response.body is null");
                callBack.onFailed(new EDUUploadException(10013, "part upload failed. response.body is null"), partNumber);
                return;
            }

            String body = response.body().string();

            // A non-object body or a missing success field throws a runtime exception, handled by
            // the last catch without a retry.
            JsonObject jsonObject = new JsonParser().parse(body).getAsJsonObject();

            if(response.isSuccessful()){
                EDUiFlySliceResult result = new EDUiFlySliceResult();
                // The length field becomes the byte count the client adds to its progress total.
                result.setChunkNo(jsonObject.get("chunkNo").getAsLong());
                result.setContextId(jsonObject.get("contextId").getAsString());
                result.setLength(jsonObject.get("length").getAsLong());

                callBack.onSuccess(result);
            } else {
                int code = 0;
                String msg = "";

                JsonElement codeElement = jsonObject.get("code");
                if(codeElement != null){
                    code = codeElement.getAsInt();
                }
                JsonElement msgElement = jsonObject.get("message");
                if(msgElement != null){
                    msg = msgElement.getAsString();
                }

                // Code and message default to 0 and an empty string when the error reply omits
                // them.
                callBack.onFailed(new EDUUploadException(code, msg), partNumber);
            }

        } catch (IOException e) {
            e.printStackTrace();
            if(host.isCanceled()){
                return;
            }

            // 失败后重试一次
            if(retryCount < 1) {
                retryCount++;

                EDUUploadLog.error("[PartUpload] upload failed start retry. partNumber=" + this.partNumber);

                upload(host, data, fileName, appKey, timeout, callBack);
                return;
            }

            EDUUploadLog.error("[PartUpload] upload failed. partNumber=" + this.partNumber);

            String msg = "onFailure +" + e.getMessage();
            callBack.onFailed(new EDUUploadException(10013, msg), partNumber);
        } catch (RuntimeException e) {
            callBack.onFailed(new EDUUploadException(10013, "part upload failed. " + e.getMessage()), partNumber);
        }
    }
}
