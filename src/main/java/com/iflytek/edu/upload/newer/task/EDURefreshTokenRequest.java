/*
 * Fetches upload configuration (temporary storage credentials) by posting a JSON description of
 * the upload to the configured URL. Device and product fields come from EDUUploadMaster's shared
 * params; the token, file size and request bean come from the input. execute blocks the calling
 * thread, then hands the parsed EDUInUploadClientParam or an EDUUploadException to the listener.
 * syncGetConfig returns the param or null and discards the error. Both go through request, which
 * reports failure by filling a one-element error array and returning null.
 */
package com.iflytek.edu.upload.newer.task;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.iflytek.edu.upload.bean.EDUInUploadClientParam;
import com.iflytek.edu.upload.http.exception.EDUUploadException;
import com.iflytek.edu.upload.newer.bean.EDUUploadInput;
import com.iflytek.edu.upload.newer.bean.EDUUploadParams;
import com.iflytek.edu.upload.newer.bus.EDUUploadMaster;
import com.iflytek.edu.upload.newer.bus.EDUUploadRefreshTokenListener;
import com.iflytek.edu.upload.newer.log.EDUUploadLog;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 拉取上传配置（存储服务的临时凭证）
 * POST EDUUploadParams.configUrl，JSON 请求体：
 * {deviceId, productKey, isRelease, epasAppId, token, fileSize, stsTokenQueryList:[请求 bean]}
 * 成功时返回 EDUInUploadClientParam 的 JSON，失败时返回 {code, message}
 */
public class EDURefreshTokenRequest {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Null when built with the no-argument constructor; execute still performs the request then,
     * but delivers nothing.
     */
    private EDUUploadRefreshTokenListener listener;

    public EDURefreshTokenRequest() {
    }

    public EDURefreshTokenRequest(EDUUploadRefreshTokenListener listener) {
        this.listener = listener;
    }

    /**
     * 在调用线程（上传线程池）中拉取配置，结果交给 listener
     */
    public void execute(EDUUploadInput input) {
        // The one-element array acts as an out parameter, so request can return the config and
        // also report an error.
        EDUUploadException[] error = new EDUUploadException[1];
        EDUInUploadClientParam param = request(input, error);
        if (listener == null) {
            return;
        }
        if (param != null) {
            listener.onSuccess(param);
        } else {
            listener.onFail(error[0]);
        }
    }

    /**
     * @return 配置；失败时为 null
     */
    public EDUInUploadClientParam syncGetConfig(EDUUploadInput input) {
        // The throwaway error array means callers of this method cannot learn why the fetch
        // failed.
        return request(input, new EDUUploadException[1]);
    }

    private EDUInUploadClientParam request(EDUUploadInput input, EDUUploadException[] error) {
        EDUUploadParams params = EDUUploadMaster.getInstance().getParams();
        Gson gson = new Gson();
        JsonObject body = new JsonObject();
        body.addProperty("deviceId", params.getDeviceId());
        body.addProperty("productKey", params.getProductKey());
        body.addProperty("isRelease", params.isRelease());
        body.addProperty("epasAppId", params.getEpasAppId());
        body.addProperty("token", input.getToken());
        body.addProperty("fileSize", fileSize(input));
        JsonArray list = new JsonArray();
        // The list always holds exactly one entry, the input's request bean serialized by Gson.
        list.add(gson.toJsonTree(input.getRequest()));
        body.add("stsTokenQueryList", list);

        Request request = new Request.Builder()
                .url(params.getConfigUrl())
                .post(RequestBody.create(JSON, body.toString()))
                .build();
        OkHttpClient client = new OkHttpClient().newBuilder()
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
        try (Response response = client.newCall(request).execute()) {
            String text = response.body() == null ? "" : response.body().string();
            EDUUploadLog.debug("config response " + response.code() + " " + text);
            // A successful status with an empty body falls through to the failure path below.
            if (response.isSuccessful() && !TextUtils.isEmpty(text)) {
                return gson.fromJson(text, EDUInUploadClientParam.class);
            }
            // Defaults to the HTTP status and a generic message, and fields from a JSON error body
            // override them. For example, a 500 response with body {code: 401, message: "x"}
            // yields code 401 and message "x".
            int code = response.code();
            String msg = "上传失败:没有拉取到配置";
            try {
                JsonObject json = new JsonParser().parse(text).getAsJsonObject();
                JsonElement codeElement = json.get("code");
                if (codeElement != null) {
                    code = codeElement.getAsInt();
                }
                JsonElement msgElement = json.get("message");
                if (msgElement != null) {
                    msg = msgElement.getAsString();
                }
            } catch (Exception ignore) {
                // 非 JSON 的错误返回，用 HTTP 状态码
            }
            error[0] = new EDUUploadException(code, msg);
        } catch (Exception e) {
            EDUUploadLog.error("config request failed " + e);
            // Network errors land here with code 10012, and so does a success body that Gson
            // cannot parse.
            error[0] = new EDUUploadException(10012, "上传失败:没有拉取到配置 " + e.getMessage());
        }
        return null;
    }

    /**
     * Picks the size source in the same priority order the uploaders use: local path, then File,
     * then byte array. Returns 0 when none is set, and File.length also gives 0 for a missing
     * file.
     */
    private static long fileSize(EDUUploadInput input) {
        if (!TextUtils.isEmpty(input.getLocalPath())) {
            return new File(input.getLocalPath()).length();
        } else if (input.getUploadFile() != null) {
            return input.getUploadFile().length();
        } else if (input.getUploadFileBytes() != null) {
            return input.getUploadFileBytes().length;
        }
        return 0;
    }
}
