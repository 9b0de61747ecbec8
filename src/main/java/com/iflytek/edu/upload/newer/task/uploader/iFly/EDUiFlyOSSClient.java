/*
 * Splits a local file into 10 MB slices, uploads each slice from the executor supplied by
 * EDUiFlyOSSManager to its own host entry, and, once every slice has reported success, posts a
 * merge request and turns the JSON reply into an upload result. The client passes itself to each
 * EDUiFlyPartUpload as the slice callback: onSuccess counts finished slices and reports progress,
 * while onFailed only forwards merge failures. startUpload blocks until the executor terminates,
 * so the asynchronous entry also waits on the caller's thread for all slices; only the merge
 * request is enqueued. cancel marks the client and every host as canceled, cancels the slice
 * futures and any pending merge call.
 */
package com.iflytek.edu.upload.newer.task.uploader.iFly;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.iflytek.edu.upload.bean.EDUiFlySliceUploadBean;
import com.iflytek.edu.upload.http.exception.EDUUploadException;
import com.iflytek.edu.upload.newer.bean.EDUUploadResult;
import com.iflytek.edu.upload.newer.bean.EDUUploadUniteResult;
import com.iflytek.edu.upload.newer.log.EDUUploadLog;
import com.iflytek.edu.upload.newer.task.uploader.iFly.bean.EDUiFlyClientConfiguration;
import com.iflytek.edu.upload.newer.task.uploader.iFly.bean.EDUiFlyOSSCredentialProvider;
import com.iflytek.edu.upload.newer.task.uploader.iFly.bean.EDUiFlySliceResult;
import com.iflytek.edu.upload.newer.task.uploader.iFly.callback.EDUiFlyOSSCompletedCallback;
import com.iflytek.edu.upload.newer.task.uploader.iFly.callback.EDUiFlyPartUploadCallBack;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class EDUiFlyOSSClient implements EDUiFlyPartUploadCallBack {

    private final EDUiFlyClientConfiguration conf;
    /**
     * Receives the final outcome on the asynchronous path, and also merge failures and merge
     * successes routed through onFailed and onSuccess.
     */
    private EDUiFlyOSSCompletedCallback<EDUiFlySliceUploadRequest, EDUUploadResult> completedCallback;
    private final EDUiFlyOSSCredentialProvider credentialProvider; // 密钥

    /**
     * One entry per slice, in slice order; entry i supplies the endpoint and credentials for slice
     * i, and the list size decides how many slices are cut.
     */
    List<EDUiFlySliceUploadBean> hosts;

    private EDUiFlySliceUploadRequest request;

    /**
     * Number of slices whose upload reported success; it is only changed inside the class-level
     * lock in onSuccess and must equal the slice count before the merge starts.
     */
    private int uploadedCount = 0;

    /**
     * Futures of the submitted slice tasks, kept so cancel can interrupt them; a copy-on-write
     * list lets cancel iterate while startUpload is still adding.
     */
    private final List<Future<?>> partUploadTaskList = new CopyOnWriteArrayList<>();

    private Call completeMultipartCall;
    /**
     * Set by either merge callback so cancel does not try to cancel a call that has already
     * finished.
     */
    private boolean completeMultipartCompleted = false;

    boolean isCanceled = false;


    /**
     * File length in bytes, used as the denominator of progress reports.
     */
    long totalSize = 0;

    /**
     * Sum of the slice lengths returned by the server so far.
     */
    long currentUploadSize = 0;

    public EDUiFlyOSSClient(EDUiFlyClientConfiguration conf,
                            EDUiFlyOSSCredentialProvider provider) {
        this.conf = conf;
        this.credentialProvider = provider;
    }

    /**
     * 异步上传
     * @param request 预制的请求
     * @param hosts 多个异步上传对象
     */
    public void asyncSliceUpload(final EDUiFlySliceUploadRequest request, List<EDUiFlySliceUploadBean> hosts, EDUiFlyOSSCompletedCallback<EDUiFlySliceUploadRequest, EDUUploadResult> completedCallback){
        this.request = request;
        this.hosts = hosts;
        this.completedCallback = completedCallback;
        startUpload(true);
    }

    /**
     * 同步上传
     * @param request 上传请求
     * @param hosts 上传对象
     */
    public EDUUploadUniteResult syncSliceUpload(final EDUiFlySliceUploadRequest request, List<EDUiFlySliceUploadBean> hosts, EDUiFlyOSSCompletedCallback<EDUiFlySliceUploadRequest, EDUUploadResult> completedCallback){
        this.request = request;
        this.hosts = hosts;
        this.completedCallback = completedCallback;
        return startUpload(false);
    }

    /**
     * 取消上传
     */
    public void cancel() {
        // The flag stops slice tasks that have not yet started and makes the merge step return
        // early; the host flags are checked by EDUiFlyPartUpload before and after each request.
        isCanceled = true;
        for (EDUiFlySliceUploadBean bean : hosts) {
            bean.setCanceled(true);
        }
        for (Future<?> future : partUploadTaskList) {
            future.cancel(true);
        }
        if ((completeMultipartCall != null) && (!completeMultipartCompleted))
            completeMultipartCall.cancel();
    }

    private EDUUploadUniteResult startUpload(boolean asyncFlag) {

        // Each validation failure below is delivered through the callback with a null return when
        // asynchronous, or returned as a result holding the exception when synchronous.
        if(this.request.getUploadInput() == null){
            EDUUploadException exception = new EDUUploadException(10013, "input is null");
            if(asyncFlag) {
                completedCallback.onFailure(request, exception);
                return null;
            } else {
                EDUUploadUniteResult uniteResult = new EDUUploadUniteResult();
                uniteResult.setUploadInput(this.request.getUploadInput());
                uniteResult.setUploadException(exception);
                return uniteResult;
            }
        }

        // At least two host entries are required, so a file is always sent as two or more slices.
        if (hosts == null || (hosts.size() <= 1)) {
            EDUUploadException exception = new EDUUploadException(10013, "hosts is null or only one part");
            if(asyncFlag) {
                completedCallback.onFailure(request, exception);
                return null;
            }else{
                EDUUploadUniteResult uniteResult = new EDUUploadUniteResult();
                uniteResult.setUploadInput(this.request.getUploadInput());
                uniteResult.setUploadException(exception);
                return uniteResult;
            }
        }

        final File localFile;
        // A non-empty local path takes priority over a File object in the upload input.
        if(!TextUtils.isEmpty(this.request.getUploadInput().getLocalPath())){
            localFile = new File(this.request.getUploadInput().getLocalPath());
        }else if(this.request.getUploadInput().getUploadFile() != null){
            localFile = this.request.getUploadInput().getUploadFile();
        }else{
            localFile = null;
        }

        if (localFile == null || (localFile.length() <= 0)) {
            EDUUploadException exception = new EDUUploadException(10010, "upload file is null");
            if(asyncFlag) {
                completedCallback.onFailure(request, exception);
                return null;
            }else{
                EDUUploadUniteResult uniteResult = new EDUUploadUniteResult();
                uniteResult.setUploadInput(this.request.getUploadInput());
                uniteResult.setUploadException(exception);
                return uniteResult;
            }
        }
        else{
            totalSize = localFile.length();
        }

        EDUUploadLog.info("UploadPart：" + this.credentialProvider.getContextId());

        final long totalLength = localFile.length();

        // The slice count comes from the number of hosts, not from the file size.
        long partCount = this.hosts.size();

        final String fileName = localFile.getName();

        ThreadPoolExecutor executor = EDUiFlyOSSManager.getInstance().getExecutor();

        for (int i = 0; i < partCount; i++) {

            // 每个分片 10MB，最后一片取剩余部分
            final long start = i * 10485760L;
            // Every slice but the last is exactly 10485760 bytes and the last takes the remainder;
            // for a 26214400-byte file and three hosts, slice 2 starts at 20971520 with length
            // 5242880.
            final long length = ((i + 1) == partCount)?(totalLength - start):10485760L;

            final int partNumber = i;

            Future<?> future = executor.submit(()->{

                try{
                    if(isCanceled){
                        EDUUploadLog.debug("[UploadPart] not upload when cancel : iFly slice!");
                        return;
                    }

                    // Reads only this slice's bytes on the worker thread, so at most one slice per
                    // running task is held in memory.
                    byte[] data = getPartByte(localFile, start, (int) length);

                    EDUiFlyPartUpload partUpload = new EDUiFlyPartUpload(partNumber);

                    // The upload runs synchronously inside this task and reports back through this
                    // client's onSuccess or onFailed.
                    partUpload.upload(this.hosts.get(partNumber), data, fileName, this.credentialProvider.getAppKey(), this.conf.getSocketTimeout(), this);
                }catch (Exception e){
                    // Exceptions are only logged here; a failed slice shows up later only because
                    // uploadedCount stays below the slice count.
                    EDUUploadLog.error("[UploadPart] exception" + e.getMessage());
                }

            });

            partUploadTaskList.add(future);
        }

        // shutdown lets already submitted tasks run to completion while refusing new ones, which
        // is what allows isTerminated to become true.
        executor.shutdown();

        EDUUploadLog.debug("[UploadPart] 请求已全部发出～～～");
        // 等待所有任务完成

        while (!executor.isTerminated()) {
            try {
                // Waits in five-second steps; an interrupt is logged and the loop keeps waiting
                // until every task has ended.
                executor.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                EDUUploadLog.error("[UploadPart] exception=" + e.getMessage());
            }
        }

        // All tasks have ended, so the futures are no longer needed for cancel.
        partUploadTaskList.clear();

        // Merge only when every slice succeeded; with three hosts, two successes lead to the
        // failure branch instead.
        if (uploadedCount == partCount) {

            return completeMultipartUpload(asyncFlag);

        } else{
            if(isCanceled){
                // A canceled upload ends without notifying the callback.
                return null;
            }

            EDUUploadLog.error("have part upload failed.");
            EDUUploadException exception = new EDUUploadException(10013, "上传失败:资源中心内部错误");
            if(asyncFlag) {
                completedCallback.onFailure(request, exception);
                return null;
            }else{
                EDUUploadUniteResult uniteResult = new EDUUploadUniteResult();
                uniteResult.setUploadInput(this.request.getUploadInput());
                uniteResult.setUploadException(exception);
                return uniteResult;
            }
        }
    }

    /**
     * 合并请求
     * @param isAsync 是否异步
     */
    private EDUUploadUniteResult completeMultipartUpload(boolean isAsync) {
        EDUUploadLog.debug("开始合并上传");

        // Cancel may arrive between the end of the slice uploads and this point.
        if(isCanceled){
            EDUUploadLog.info("[completeMultipartUpload]not upload when cancel : iFly slice!");
            return null;
        }

        // The configured socket timeout is applied in milliseconds to both reads and writes.
        OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                .readTimeout(conf.getSocketTimeout(), TimeUnit.MILLISECONDS)
                .writeTimeout(conf.getSocketTimeout(), TimeUnit.MILLISECONDS)
                .build();

        FormBody.Builder builder = new FormBody.Builder();
        // The merge request carries the provider's credentials and context id, not the per-host
        // ones used for slices.
        builder
                .add("appKey", this.credentialProvider.getAppKey())
                .add("token", this.credentialProvider.getToken())
                .add("contextId", this.credentialProvider.getContextId())
                .add("expires", this.credentialProvider.getExpires());

        EDUUploadLog.debug("[completeMultipartUpload] request url=" + this.credentialProvider.getEndpoint());
        EDUUploadLog.debug("[completeMultipartUpload][appKey]" + this.credentialProvider.getAppKey());
        EDUUploadLog.debug("[completeMultipartUpload][contextId]" + this.credentialProvider.getContextId());
        EDUUploadLog.debug("[completeMultipartUpload][expires]" + this.credentialProvider.getExpires());

        Request newRequest = new Request.Builder()
                .url(this.credentialProvider.getEndpoint())
                .post(builder.build())
                .build();

        if(isAsync) {

            // Stored so cancel can abort the request while it is in flight.
            completeMultipartCall = okHttpClient.newCall(newRequest);

            completeMultipartCall.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    completeMultipartCompleted = true;
                    String msg = "onFailure +" + e;
                    // Part number -1 marks the failure as a merge failure, the only kind onFailed
                    // forwards to the completion callback.
                    onFailed(new EDUUploadException(-1, msg), -1);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    completeMultipartCompleted = true;
                    // A response that arrives after cancel is closed and ignored without notifying
                    // the callback.
                    if(isCanceled){
                        response.close();
                        return;
                    }
                    EDUUploadUniteResult result =  parseResponse(response);
                    if(result.getUploadResult() != null){
                        onSuccess(result.getUploadResult());
                    } else{
                        onFailed(result.getUploadException(), -1);
                    }
                }
            });

            return null;
        }else{
            try {
                Response response = okHttpClient.newCall(newRequest).execute();
                // The synchronous path returns the parsed result directly and never touches the
                // completion callback.
                return parseResponse(response);
            } catch (IOException e) {
                e.printStackTrace();
                String msg = "fail exception =" + e.getMessage();

                EDUUploadUniteResult uniteResult = new EDUUploadUniteResult();
                uniteResult.setUploadInput(this.request.getUploadInput());
                uniteResult.setUploadException(new EDUUploadException(10013, msg));
                return uniteResult;
            }
        }
    }

    /**
     * Converts the merge reply into a result that always carries the upload input, plus either an
     * upload result or an exception.
     */
    private EDUUploadUniteResult parseResponse(Response response){
        if(response.body() == null){
            EDUUploadLog.warn("fail response.body is null");
            EDUUploadException exception = new EDUUploadException(10013, "iFly slice fail. response.body is null");

            EDUUploadUniteResult uniteResult = new EDUUploadUniteResult();
            uniteResult.setUploadInput(this.request.getUploadInput());
            uniteResult.setUploadException(exception);
            return uniteResult;
        }

        try {
            String body = response.body().string();

            // A body that is not a JSON object makes Gson throw a runtime exception, which the
            // catch below turns into error 10013.
            JsonObject jsonObject = new JsonParser().parse(body).getAsJsonObject();

            EDUUploadLog.debug("[completeMultipartUpload] response=" + jsonObject.toString());

            if(response.isSuccessful()){
                EDUUploadResult result = new EDUUploadResult();
                // The remote path comes from the "url" field, and the whole reply is kept as
                // extra; a missing "url" field also ends in the catch.
                result.setRemotePath(jsonObject.get("url").getAsString());
                result.setExtra(jsonObject.toString());

                EDUUploadUniteResult uniteResult = new EDUUploadUniteResult();
                uniteResult.setUploadInput(this.request.getUploadInput());
                uniteResult.setUploadResult(result);
                return uniteResult;

            } else {
                // Code and message default to 0 and an empty string when the error reply omits
                // them.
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

                EDUUploadUniteResult uniteResult = new EDUUploadUniteResult();
                uniteResult.setUploadInput(this.request.getUploadInput());
                uniteResult.setUploadException(new EDUUploadException(code, msg));
                return uniteResult;

            }

        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            String msg = "fail exception =" + e.getMessage();

            EDUUploadUniteResult uniteResult = new EDUUploadUniteResult();
            uniteResult.setUploadInput(this.request.getUploadInput());
            uniteResult.setUploadException(new EDUUploadException(10013, msg));
            return uniteResult;
        }
    }

    /**
     * Reads exactly length bytes starting at start; readFully throws EOFException if the file ends
     * first, and every read error is logged and rethrown to the slice task.
     */
    private byte[] getPartByte(File file, long start, int length) throws IOException {

        if(file == null) return null;

        byte[] data = new byte[length];

        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "r");
            raf.seek(start);
            raf.readFully(data);
        } catch (Exception e) {
            EDUUploadLog.error("[getPartByte] failed" + e.getMessage());

            e.printStackTrace();
            throw e;
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return data;
    }

    /**
     * Hands a successful merge result to the completion callback.
     */
    public void onSuccess(EDUUploadResult uploadResult) {
        completedCallback.onSuccess(request, uploadResult);
    }

    @Override
    public void onSuccess(EDUiFlySliceResult result) {

        EDUUploadLog.debug("part[onSuccess][" + result.getChunkNo() + "] upload success.");

        // 每个分片完成之后会回调这个方法
        synchronized (EDUiFlyOSSClient.class) {
            uploadedCount++;
            currentUploadSize += result.getLength();
            // Progress is reported after each slice, for example 10485760 of 26214400 bytes after
            // the first of three slices.
            request.progressCallback.onProgress(request.getUploadInput() ,currentUploadSize,totalSize);
        }

    }

    @Override
    public void onFailed(EDUUploadException e, int partNumber) {

        EDUUploadLog.error("part[" + partNumber + "] upload failed." + e.getMsg());

        // Slice failures are only logged here; the whole upload fails later in startUpload when
        // the success count falls short.
        if(partNumber == -1){

            // 合并的分片的时候才会回调
            completedCallback.onFailure(request, e);

        }
    }
}
