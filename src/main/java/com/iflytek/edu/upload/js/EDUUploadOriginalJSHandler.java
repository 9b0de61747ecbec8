/*
 * Connects a WebView page to the native upload libraries so the page can start file uploads and
 * receive their results. setJSInterface stores weak references to the page and context, stores the
 * shared config, and registers this object with the WebView. Page JavaScript then calls OSSUpload,
 * OSSUpload_V2 and listenerUploadProgress, passing a JSON params string and the name of a JS
 * function. OSSUpload writes its request into config and starts EDUUploadManager. OSSUpload_V2
 * builds one EDUUploadInput and starts EDUUploadMaster. Each result is wrapped as errorCode,
 * errorMsg and result, then sent back by evaluating "callback(json)" on the UI thread, so
 * setJSInterface must succeed before any upload.
 */
package com.iflytek.edu.upload.js;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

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

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * h5 上传js 处理类
 */
public class EDUUploadOriginalJSHandler {
    /**
     * Held weakly so the handler does not keep the page or activity alive; callbacks check
     * context.get() and drop results once it is gone.
     */
    private WeakReference<WebView> webView;
    private WeakReference<Context> context;
    /**
     * Name of the JS function given to the latest OSSUpload call; each call overwrites it, which
     * is why startUpload copies it into a local.
     */
    private String jsCallback;
    /**
     * Set only by listenerUploadProgress and never cleared, so one registration serves every later
     * OSSUpload_V2 upload.
     */
    private String jsProgressCallback;
    /**
     * Shared: OSSUpload writes its requests here, refreshToken replaces the token, and
     * OSSUpload_V2 reads the token.
     */
    private EDUOutUploadConfigParam config;
    private IEDUOutUploadResultCallback listener;

    /**
     * If any argument is null, nothing is stored and no interface is registered, so earlier state
     * stays as it was.
     */
    public void setJSInterface(final Context context, WebView webView, EDUOutUploadConfigParam eduParam) {
        if (null == webView || null == context || null == eduParam) {
            EDUUploadLog.warn("activity == null 或 webView == null 或 config==null");
            return;
        }
        this.webView = new WeakReference<>(webView);
        this.context = new WeakReference<>(context);
        this.config = eduParam;
        if (null == this.context.get()) {
            EDUUploadLog.warn("activity == null");
            return;
        }
        if (null == this.webView.get()) {
            EDUUploadLog.warn("webView == null");
            return;
        }
        // Page scripts reach the bridge as edOSSMessageHandler, e.g.
        // window.edOSSMessageHandler.OSSUpload(paramsJson, "onDone"); only @JavascriptInterface
        // methods are exposed.
        webView.addJavascriptInterface(this, "edOSSMessageHandler");
    }

    /**
     * params is ignored and only the function name is kept; an empty name leaves any earlier one
     * in place.
     */
    @JavascriptInterface
    public void listenerUploadProgress(String params, String callback) {
        if (TextUtils.isEmpty(callback)) {
            return;
        }
        this.jsProgressCallback = callback;
    }

    //上传到OSS云盘
    @JavascriptInterface
    public void OSSUpload(final String params, final String callback) {
        EDUUploadLog.info("OSSUpload params:" + params + ",OSSUpload callback:" + callback);
        // JavascriptInterface methods run on a WebView background thread, so the upload is started
        // from the UI thread instead.
        EDUThreadManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                jsCallback = callback;
                try {
                    startUpload(params);
                } catch (final Exception | Error e) {
                    String errorMessage = "onActivityResult 状态有误，不执行回调:" + (e.getMessage() == null ? "" : e.getMessage());
                    JsonObject jsonObject = getResultJson(6, errorMessage, "");
                    if (jsonObject != null && jsCallback != null) {
                        // evaluateJavascript exists only from API 19, so on older devices the
                        // error is logged but not delivered.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            callJs(jsCallback + "(" + jsonObject.toString() + ")");
                        }
                        EDUUploadLog.debug("结果2:" + jsonObject.toString());
                    }
                }
            }
        });
    }

    @JavascriptInterface
    public void OSSUpload_V2(final String params, final String callback) {
        EDUUploadLog.info("OSSUpload params:" + params + ",OSSUpload callback:" + callback);
        // Unlike OSSUpload, this runs directly on the bridge thread; the upload listener's
        // callbacks reach the UI thread through callJs.
        if (null == this.context || null == this.context.get()) {
            EDUUploadLog.warn("页面已销毁");
            return;
        }
        // Error codes reported here: 10006 when there is no token, and 10002 when appId or
        // objectKey is missing.
        if (null == config || TextUtils.isEmpty(config.getToken())) {
            dealJSCallBack(10006, "token is null,please setting it.", null, callback);
            return;
        }
        //解析参数
        String appid = null;
        String path = null;
        String objectKey = null;
        String fileSuffix = null;
        // getString throws at the first missing key, so later fields stay null. A params object
        // without "filePath" leaves objectKey null and is reported as 10002. A params object
        // without only "fileSuffix" falls through to deriving the suffix from the path.
        try {
            JSONObject jsonObject = new JSONObject(params);
            appid = jsonObject.getString("appId");
            path = jsonObject.getString("filePath");
            objectKey = jsonObject.getString("objectKey");
            fileSuffix = jsonObject.getString("fileSuffix");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(appid) || TextUtils.isEmpty(objectKey)) {
            dealJSCallBack(10002, "appId or objectKey is null,please setting it.", null, callback);
            return;
        }
        // 执行上传
        ArrayList<EDUUploadInput> list = new ArrayList<>(1);
        EDUUploadInput uploadInput = new EDUUploadInput();
        uploadInput.setToken(config.getToken());
        EDUUploadConfigRequest.EDUUploadConfigRequestBean bean = new EDUUploadConfigRequest.EDUUploadConfigRequestBean();
        bean.setAppId(appid);
        bean.setObjectKey(objectKey);
        bean.setFileSuffix(fileSuffix);
        // The suffix is taken after the last dot in the path: "/sdcard/up/photo.jpg" gives "jpg".
        // A path with no dot leaves the suffix empty.
        if (TextUtils.isEmpty(fileSuffix)) {
            int extIndex = null == path ? -1 : path.lastIndexOf('.');
            if (extIndex >= 0) {
                bean.setFileSuffix(path.substring(extIndex + 1));
            }
        }
        // The file name is the last segment of objectKey: "docs/hw/a.pdf" gives "a.pdf", and a key
        // with no slash is used whole.
        if (!TextUtils.isEmpty(objectKey)) {
            int startIndex = objectKey.lastIndexOf('/');
            if (startIndex < 0) {
                bean.setFileName(objectKey);
            } else {
                bean.setFileName(objectKey.substring(startIndex + 1));
            }

        }
        uploadInput.setRequest(bean);
        uploadInput.setLocalPath(path);
        list.add(uploadInput);
        EDUUploadMaster.getInstance().startUpload(this.context.get(), list, new IEDUUploadListener() {
            @Override
            public void onProgress(EDUUploadInput uploadInput, int uploadItemProgress) {
                // Progress is pushed only if the page registered a progress function;
                // isProgressing true marks an in-flight event.
                if (TextUtils.isEmpty(jsProgressCallback)) {
                    return;
                }
                JSONObject dataJSON = new JSONObject();
                try {
                    dataJSON.put("objectKey", uploadInput.getObjectKey());
                    dataJSON.put("progress", uploadItemProgress);
                    dataJSON.put("isProgressing", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dealJSCallBack(0, "", dataJSON, jsProgressCallback);
            }

            @Override
            public void onSuccess(EDUUploadInput uploadInput, EDUUploadResult result) {
                JSONObject dataJSON = new JSONObject();
                try {
                    dataJSON.put("remotePath", result.getRemotePath());
                    dataJSON.put("extra", result.getExtra());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The upload's own callback gets remotePath and extra first. Then the progress
                // function receives the same object plus objectKey and without isProgressing, so
                // the page can tell completion apart from progress.
                dealJSCallBack(0, "", dataJSON, callback);
                if (null != jsProgressCallback) {
                    try {
                        dataJSON.put("objectKey", uploadInput.getObjectKey());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    dealJSCallBack(0, "", dataJSON, jsProgressCallback);
                }
            }

            @Override
            public void onFail(EDUUploadInput uploadInput, EDUUploadException e) {
                // The failure code and message go to the upload's callback with no result. The
                // progress function gets the same code with objectKey as its result.
                dealJSCallBack(e.getCode(), e.getMsg(), null, callback);
                if (null != jsProgressCallback) {
                    JSONObject dataJSON = new JSONObject();
                    try {
                        dataJSON.put("objectKey", uploadInput.getObjectKey());
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    dealJSCallBack(e.getCode(), e.getMsg(), dataJSON, jsProgressCallback);
                }
                EDUUploadLog.info("[OSSUpload_V2] onFail:" + EDUUploadUtils.toJson(e));
            }
        });
    }

    //刷新token
    public void refreshToken(String token) {
        // An empty token is ignored, and nothing happens before setJSInterface because config is
        // still null. The new token applies to later uploads that read config.
        if (null != config && !TextUtils.isEmpty(token)) {
            config.setToken(token);
        }
    }

    //开始上传
    public void startUpload(final String params) {
        // Callers must set jsCallback first, because results go to the function name captured
        // below; the guard also covers setJSInterface never having succeeded.
        if (null == context || null == context.get()) {
            EDUUploadLog.warn("页面已销毁");
            return;
        }
        //解析请求数据
        initEduUploadParamsRequest(params);
        //每次上传新建一个, 结果回调给本次上传的 js 函数
        final String callback = jsCallback;
        // A new listener replaces the previous one on every call, so each upload answers its own
        // JS function.
        listener = new IEDUOutUploadResultCallback() {
            @Override
            public void onStart() {
                EDUUploadLog.info("上传开始");
            }

            @Override
            public void onProgress(int currentItem, int uploadItemProgress) {
                EDUUploadLog.info("上传第" + currentItem + "个，当前进度:" + uploadItemProgress);
            }

            @Override
            public void onItemSuccess(int currentItem, String localPath, String remotePath) {
                EDUUploadLog.info("originalPath:" + localPath + ",newPath:" + remotePath);
            }

            @Override
            public void onSuccess(final List<String> list) {
                if (null == context || null == context.get()) {
                    EDUUploadLog.warn("页面已销毁");
                    return;
                }
                JsonObject jsonObject = null;
                // An empty list is reported as 10009. Otherwise only the first remote path is
                // returned, even when the list holds more.
                if (EDUUploadUtils.isEmpty(list)) {
                    jsonObject = getResultJson(10009, "上传失败:返回地址为空", "");
                    EDUUploadLog.info("OSS onFail——>path is empty");
                } else {
                    jsonObject = getResultJson(0, "", list.get(0));
                    EDUUploadLog.info("OSS onSuccess:" + EDUUploadUtils.toJson(list));
                }
                // Here result is a plain string path, whereas OSSUpload_V2 sends result as a JSON
                // object.
                if (jsonObject != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    callJs(callback + "(" + jsonObject.toString() + ")");
                }
            }

            @Override
            public void onFail(EDUUploadException e) {
                if (null == context || null == context.get()) {
                    EDUUploadLog.warn("页面已销毁");
                    return;
                }
                JsonObject jsonObject = getResultJson(e.getCode(), e.getMsg(), "");
                if (jsonObject != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    callJs(callback + "(" + jsonObject.toString() + ")");
                }
                EDUUploadLog.info("OSSUpload onFail:" + EDUUploadUtils.toJson(e));
            }
        };
        // config now carries the request built by initEduUploadParamsRequest together with the
        // current token.
        EDUUploadManager.getInstance().startUpload(context.get(), config, listener);
    }

    //解析参数,并设置
    private void initEduUploadParamsRequest(String params) {
        JsonParser jsonParser = new JsonParser();
        // Malformed JSON or a missing key throws here; OSSUpload catches it and reports errorCode
        // 6.
        JsonObject parentJsonObject = jsonParser.parse(params).getAsJsonObject();
        //文件本地路径
        String path = parentJsonObject.get("filePath").getAsString();
        //服务分配appid
        String appId = parentJsonObject.get("appId").getAsString();
        //上传到远程路径
        String objectKey = parentJsonObject.get("objectKey").getAsString();

        EDUUploadConfigRequest.EDUUploadConfigRequestBean uploadConfigRequestBean = new EDUUploadConfigRequest.EDUUploadConfigRequestBean();
        uploadConfigRequestBean.setAppId(appId);
        uploadConfigRequestBean.setPath(path);
        uploadConfigRequestBean.setFileSuffix(EDUUploadUtils.getExtension(path));
        //去掉objectKey结尾的"."
        if (!TextUtils.isEmpty(objectKey) && objectKey.endsWith(".")) {
            // Only one trailing dot is removed: "a/b/photo." becomes "a/b/photo", while "photo.."
            // becomes "photo.".
            objectKey = objectKey.substring(0, objectKey.length() - 1);
        }
        uploadConfigRequestBean.setObjectKey(objectKey);
        EDUUploadConfigRequest uploadConfigRequest = new EDUUploadConfigRequest();
        List<EDUUploadConfigRequest.EDUUploadConfigRequestBean> stsTokenQueryList = new ArrayList<>();
        stsTokenQueryList.add(uploadConfigRequestBean);
        uploadConfigRequest.setStsTokenQueryList(stsTokenQueryList);
        //将请求参数设置进去
        config.setRequests(uploadConfigRequest);
    }

    //生成结果json
    private JsonObject getResultJson(int code, String msg, String result) {
        try {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("errorCode", code);
            jsonObject.addProperty("errorMsg", msg);
            jsonObject.addProperty("result", result);
            return jsonObject;
        } catch (final Exception | Error e) {
            EDUUploadLog.info("getResultJson error:" + (e.getMessage() == null ? "" : e.getMessage()));
        }
        return null;
    }

    //结果回调h5
    private void dealJSCallBack(int errorCode, String errorMsg, Object obj, String jsFun) {
        // Results are dropped, not queued, once the page's context is gone.
        if (null == context || null == context.get()) {
            EDUUploadLog.warn("页面已销毁");
            return;
        }
        JSONObject jsonObject = null;
        try {
            JSONObject resultJson = new JSONObject();
            resultJson.put("errorCode", errorCode);
            resultJson.put("errorMsg", errorMsg);
            // org.json's put removes the key when obj is null, so failure payloads carry no
            // "result" field at all.
            resultJson.put("result", obj);
            jsonObject = resultJson;
        } catch (final Exception | Error e) {
            EDUUploadLog.info("[uploadHandler] getResultJson error:" + (e.getMessage() == null ? "" : e.getMessage()));
        }
        if (null != jsonObject) {
            // For example, jsFun "onUp" produces
            // onUp({"errorCode":0,"errorMsg":"","result":{...}}).
            callJs(jsFun + "(" + jsonObject.toString() + ")");
        }
    }

    /**
     * 执行js
     *
     * @param js 要调用的js
     */
    private void callJs(final String js) {
        if (null == js) {
            return;
        }
        // evaluateJavascript must be called on the UI thread, so callbacks from any upload thread
        // are posted there.
        EDUThreadManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If the WebView has been collected, the script is skipped but still logged.
                WebView view = webView.get();
                if (null != view && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    view.evaluateJavascript(js, null);
                }
                EDUUploadLog.debug("[callJs]:" + js);
            }
        });
    }
}
