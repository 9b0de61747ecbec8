/*
 * Bridges a WebView page to native uploads. Results go back by evaluating a named JavaScript
 * function with a JSON object of errorCode, errorMsg and result. setJSInterface must run first: it
 * keeps the context and WebView through weak references and keeps the config that carries the
 * token. OSSUpload moves to the main thread, writes the request into the shared config and starts
 * EDUUploadManager. OSSUpload_V2 builds one EDUUploadInput, starts EDUUploadMaster, and also
 * reports to the progress function registered through listenerUploadProgress. Every script call
 * goes through callJs, which posts to the main thread and drops the call once the WebView is gone.
 */
package com.iflytek.edu.upload.js;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.iflytek.edu.thread.EDUThreadManager;
import com.iflytek.edu.upload.EDUUploadManager;
import com.iflytek.edu.upload.bean.EDUOutUploadConfigParam;
import com.iflytek.edu.upload.http.callback.IEDUOutUploadResultCallback;
import com.iflytek.edu.upload.http.exception.EDUUploadException;
import com.iflytek.edu.upload.http.request.EDUUploadConfigRequest;
import com.iflytek.edu.upload.newer.IIterfaces.IEDUUploadListener;
import com.iflytek.edu.upload.newer.bean.EDUUploadInput;
import com.iflytek.edu.upload.newer.bean.EDUUploadResult;
import com.iflytek.edu.upload.newer.bus.EDUUploadMaster;
import com.iflytek.edu.upload.newer.log.EDUUploadLog;
import com.iflytek.edu.upload.utils.EDUUploadUtils;
import com.tencent.smtt.sdk.WebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EDUUploadJSHandler {

    /**
     * Weak references so the handler does not keep the page alive; each entry point checks get()
     * for null before doing work.
     */
    private WeakReference<Context> context;
    private WeakReference<WebView> webView;
    /**
     * Shared by all calls: holds the token that refreshToken replaces and OSSUpload_V2 checks, and
     * the request list that each OSSUpload call overwrites.
     */
    private EDUOutUploadConfigParam config;
    /**
     * Replaced on every startUpload call, so only the newest upload's listener is kept in this
     * field.
     */
    private IEDUOutUploadResultCallback listener;

    //公司编写H5页面，返回时 调用的 js 回调
    private String jsCallback;
    //上传进度回调
    private String jsProgressCallback;

    /**
     * Any null argument logs a warning and leaves the fields unset; later JavaScript calls then
     * find context null and return without replying.
     */
    public void setJSInterface(Context context, WebView webView, EDUOutUploadConfigParam config) {
        if (webView == null || context == null || config == null) {
            EDUUploadLog.warn("activity == null 或 webView == null 或 config==null");
            return;
        }

        this.webView = new WeakReference<>(webView);
        this.context = new WeakReference<>(context);
        this.config = config;

        if (this.context.get() == null) {
            EDUUploadLog.warn("activity == null");
            return;
        }

        if (this.webView.get() == null) {
            EDUUploadLog.warn("webView == null");
            return;
        }

        // The page reaches this object as edOSSMessageHandler; only methods marked
        // @JavascriptInterface are callable from it.
        webView.addJavascriptInterface(this, "edOSSMessageHandler");
    }

    @JavascriptInterface
    public void listenerUploadProgress(String params, String callBack) {
        if (!TextUtils.isEmpty(callBack)) {
            jsProgressCallback = callBack;
        }
    }

    @JavascriptInterface
    public void OSSUpload(final String params, final String callBack) {
        EDUUploadLog.info("OSSUpload params:" + params + ",OSSUpload callback:" + callBack);
        // Moves the work to the main thread, so jsCallback is written and startUpload runs there
        // whichever thread the bridge call came on.
        EDUThreadManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                jsCallback = callBack;
                try {
                    // Malformed params make initEduUploadParamsRequest throw; for example, JSON
                    // without filePath gives a null element. That lands in the catch below, which
                    // replies errorCode 6 with result "" instead of crashing.
                    startUpload(params);
                } catch (Exception | Error e) {
                    String msg = "onActivityResult 状态有误，不执行回调:" + (e.getMessage() == null ? "" : e.getMessage());
                    JsonObject resultJson = getResultJson(6, msg, "");
                    if (resultJson != null && jsCallback != null) {
                        callJs(jsCallback + "(" + resultJson.toString() + ")");
                        EDUUploadLog.debug("结果2:" + resultJson.toString());
                    }
                }
            }
        });
    }

    /**
     * {
     * 	"appId":"xxxxx",
     * 	"filePath":"xxxx",
     * 	"objectKey":"xxxx",
     * 	"fileSuffix":"png"
     *    }
     *
     * @param params
     * @param callback
     */
    @JavascriptInterface
    public void OSSUpload_V2(String params, final String callback) {
        // Unlike OSSUpload, this runs on whatever thread the bridge used and touches no shared
        // request list.
        if (context == null || context.get() == null) {
            // 都没有主动调用离开该页面？
            EDUUploadLog.warn("页面已销毁");
            return;
        }
        // The token is read from config on every call, so a value set by refreshToken applies to
        // the next upload.
        if (config == null || TextUtils.isEmpty(config.getToken())) {
            dealJSCallBack(10006, "token is null,please setting it.", null, callback);
            return;
        }
        String appId = null;
        String filePath = null;
        String objectKey = null;
        String fileSuffix = null;
        // getString throws at the first missing key, leaving the later ones null. For example,
        // params without filePath leave objectKey null and fail the check below with 10002;
        // unparseable JSON does the same. Only a missing fileSuffix gets past the check.
        try {
            JSONObject jsonObject = new JSONObject(params);
            appId = jsonObject.getString("appId");
            filePath = jsonObject.getString("filePath");
            objectKey = jsonObject.getString("objectKey");
            fileSuffix = jsonObject.getString("fileSuffix");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(objectKey)) {
            dealJSCallBack(10002, "appId or objectKey is null,please setting it.", null, callback);
            return;
        }

        ArrayList<EDUUploadInput> inputs = new ArrayList<>(1);
        EDUUploadInput input = new EDUUploadInput();
        input.setToken(config.getToken());
        EDUUploadConfigRequest.EDUUploadConfigRequestBean bean = new EDUUploadConfigRequest.EDUUploadConfigRequestBean();
        bean.setAppId(appId);
        bean.setObjectKey(objectKey);
        bean.setFileSuffix(fileSuffix);
        // Falls back to the text after the last dot of filePath: /sdcard/a/photo.jpg gives jpg.
        // With no dot or no path, the suffix stays as given.
        if (TextUtils.isEmpty(fileSuffix)) {
            int lastDotIndex = filePath == null ? -1 : filePath.lastIndexOf('.');
            if (lastDotIndex >= 0) {
                bean.setFileSuffix(filePath.substring(lastDotIndex + 1));
            }
        }
        // The file name is the part of objectKey after the last slash, so img/2/a.png gives a.png;
        // a key without a slash is used whole.
        if (!TextUtils.isEmpty(objectKey)) {
            int lastIndex = objectKey.lastIndexOf('/');
            if (lastIndex < 0) {
                bean.setFileName(objectKey);
            } else {
                // 例如objectKey=acc/xxx.png
                bean.setFileName(objectKey.substring(lastIndex + 1));
            }
        }
        input.setRequest(bean);
        input.setLocalPath(filePath);
        inputs.add(input);
        // One input per call. Each listener callback replies through dealJSCallBack, which sends
        // nothing once the context is gone.
        EDUUploadMaster.getInstance().startUpload(this.context.get(), inputs, new IEDUUploadListener() {
            @Override
            public void onProgress(EDUUploadInput input, int progress) {
                // Progress goes out only after the page has registered a function through
                // listenerUploadProgress. Each event's result carries objectKey, progress and
                // isProgressing true.
                if (TextUtils.isEmpty(jsProgressCallback)) {
                    return;
                }
                JSONObject object = new JSONObject();
                try {
                    object.put("objectKey", input.getObjectKey());
                    object.put("progress", progress);
                    object.put("isProgressing", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dealJSCallBack(0, "", object, jsProgressCallback);
            }

            @Override
            public void onSuccess(EDUUploadInput input, EDUUploadResult result) {
                JSONObject object = new JSONObject();
                try {

                    object.put("remotePath", result.getRemotePath());
                    object.put("extra", result.getExtra());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // This call has already turned the object into a string. Adding objectKey
                // afterwards changes only the second reply, which lets the progress function match
                // the finished upload.
                dealJSCallBack(0, "", object, callback);
                if (jsProgressCallback != null) {
                    try {
                        object.put("objectKey", input.getObjectKey());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    dealJSCallBack(0, "", object, jsProgressCallback);
                }
            }

            @Override
            public void onFail(EDUUploadInput input, EDUUploadException error) {
                // The upload callback gets no result key, because org.json drops a null value on
                // put. The progress function gets the same code and message with just objectKey as
                // its result.
                dealJSCallBack(error.getCode(), error.getMsg(), null, callback);
                if (jsProgressCallback != null) {
                    JSONObject object = new JSONObject();
                    try {
                        object.put("objectKey", input.getObjectKey());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    dealJSCallBack(error.getCode(), error.getMsg(), object, jsProgressCallback);
                }
                EDUUploadLog.info("[OSSUpload_V2] onFail:" + EDUUploadUtils.toJson(error));
            }
        });
    }

    /**
     * A missing config or empty token leaves the stored token unchanged.
     */
    public void refreshToken(String token) {
        if (config != null && !TextUtils.isEmpty(token)) {
            config.setToken(token);
        }
    }

    /**
     * Reads jsCallback, which OSSUpload sets just before calling this. Malformed params throw out
     * of here before any listener is created.
     */
    public void startUpload(final String params) {
        if (context == null || context.get() == null) {
            // 都没有主动调用离开该页面？
            EDUUploadLog.warn("页面已销毁");
            return;
        }
        initEduUploadParamsRequest(params);
        // 每次上传新建一个, 结果回调给本次上传的 js 函数
        final String callback = jsCallback;
        listener = new IEDUOutUploadResultCallback() {
            @Override
            public void onStart() {
                EDUUploadLog.info("上传开始");
            }

            @Override
            public void onProgress(int currentItem, int progress) {
                EDUUploadLog.info("上传第" + currentItem + "个，当前进度:" + progress);
            }

            @Override
            public void onItemSuccess(int index, String originalPath, String newPath) {
                EDUUploadLog.info("originalPath:" + originalPath + ",newPath:" + newPath);
            }

            @Override
            public void onSuccess(List<String> paths) {
                if (context == null || context.get() == null) {
                    // 都没有主动调用离开该页面？
                    EDUUploadLog.warn("页面已销毁");
                    return;
                }
                JsonObject resultJson;
                // An empty path list is reported as failure 10009. Otherwise only the first path
                // is returned, so a result with several paths exposes one address.
                if (EDUUploadUtils.isEmpty(paths)) {
                    resultJson = getResultJson(10009, "上传失败:返回地址为空", "");
                    EDUUploadLog.info("OSS onFail——>path is empty");
                } else {
                    resultJson = getResultJson(0, "", paths.get(0));
                    EDUUploadLog.info("OSS onSuccess:" + EDUUploadUtils.toJson(paths));
                }
                if (resultJson != null) {
                    callJs(callback + "(" + resultJson.toString() + ")");
                }
            }

            @Override
            public void onFail(EDUUploadException error) {
                if (context == null || context.get() == null) {
                    // 都没有主动调用离开该页面？
                    EDUUploadLog.warn("页面已销毁");
                    return;
                }
                JsonObject resultJson = getResultJson(error.getCode(), error.getMsg(), "");
                if (resultJson != null) {
                    callJs(callback + "(" + resultJson.toString() + ")");
                }
                EDUUploadLog.info("OSSUpload onFail:" + EDUUploadUtils.toJson(error));
            }
        };
        // The config now carries the single request written above, and this upload's results reach
        // the listener just created.
        EDUUploadManager.getInstance().startUpload(context.get(), config, listener);
    }

    /**
     * 根据 JS 传入的参数生成上传请求并写入配置
     *
     * @param params
     */
    private void initEduUploadParamsRequest(String params) {
        // Throws on malformed JSON, or when filePath, appId or objectKey is absent, because get
        // returns null and getAsString then fails; OSSUpload catches this.
        JsonParser jsonParser = new JsonParser();
        JsonElement parse = jsonParser.parse(params);
        JsonObject jsonObject = parse.getAsJsonObject();
        String path = jsonObject.get("filePath").getAsString();
        String appId = jsonObject.get("appId").getAsString();
        String objectKey = jsonObject.get("objectKey").getAsString();

        EDUUploadConfigRequest.EDUUploadConfigRequestBean bean = new EDUUploadConfigRequest.EDUUploadConfigRequestBean();
        bean.setAppId(appId);
        bean.setPath(path);
        bean.setFileSuffix(EDUUploadUtils.getExtension(path));
        // One trailing dot is dropped: a/b. becomes a/b, while a/b.. becomes a/b.
        if (!TextUtils.isEmpty(objectKey) && objectKey.endsWith(".")) {
            objectKey = objectKey.substring(0, objectKey.length() - 1);
        }
        bean.setObjectKey(objectKey);
        EDUUploadConfigRequest request = new EDUUploadConfigRequest();
        List<EDUUploadConfigRequest.EDUUploadConfigRequestBean> list = new ArrayList<>();
        list.add(bean);
        request.setStsTokenQueryList(list);
        // Replaces whatever request list an earlier call left in the shared config.
        config.setRequests(request);
    }

    /**
     * Reply object for the OSSUpload path, where result is a path string or "". Returns null only
     * if building throws, and callers then send nothing.
     */
    private JsonObject getResultJson(int code, String msg, String newPath) {
        try {
            JsonObject result = new JsonObject();
            result.addProperty("errorCode", code);
            result.addProperty("errorMsg", msg);
            result.addProperty("result", newPath);
            return result;
        } catch (Exception | Error e) {
            EDUUploadLog.info("getResultJson error:" + (e.getMessage() == null ? "" : e.getMessage()));
        }
        return null;
    }

    /**
     * Reply path for OSSUpload_V2. With code 0, a result object and callback onDone, the script is
     * onDone({...}) with errorCode 0, errorMsg "" and the result inside. A null result leaves the
     * key out, and nothing is sent once the context is gone.
     */
    private void dealJSCallBack(int code, String msg, Object result, String callback) {
        if (context == null || context.get() == null) {
            // 都没有主动调用离开该页面？
            EDUUploadLog.warn("页面已销毁");
            return;
        }
        JSONObject json = null;
        try {
            JSONObject built = new JSONObject();
            built.put("errorCode", code);
            built.put("errorMsg", msg);
            built.put("result", result);
            json = built;
        } catch (Exception | Error e) {
            EDUUploadLog.info("[uploadHandler] getResultJson error:" + (e.getMessage() == null ? "" : e.getMessage()));
        }
        if (json != null) {
            callJs(callback + "(" + json.toString() + ")");
        }
    }

    /**
     * Always posts to the main thread, so evaluateJavascript runs there. The WebView is read from
     * its weak reference inside the runnable, so a page destroyed before the post runs is skipped.
     */
    private void callJs(final String js) {
        if (js == null) {
            return;
        }
        EDUThreadManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebView view = webView.get();
                if (view != null) {
                    view.evaluateJavascript(js, null);
                }
            }
        });
    }

}
