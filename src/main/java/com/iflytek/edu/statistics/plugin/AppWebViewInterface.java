/*
 * Exposes two methods to page JavaScript once EDULogStasPluginEntry registers an instance on a
 * WebView under its bridge name. One method reports whether H5 tracking is currently allowed. The
 * other passes a JSON event string to the entry singleton's jsBridgeEvent and turns the integer
 * result into a JSON reply. The constructors keep no state, so every call goes straight through
 * the singleton.
 */
package com.iflytek.edu.statistics.plugin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.iflytek.edu.statistics.utils.EDULogBig;

import org.json.JSONObject;

class AppWebViewInterface {
    private static final String TAG = "AppWebViewInterface";

    @SuppressLint("JavascriptInterface")
    AppWebViewInterface(Context context, JSONObject coreConfig, boolean allowCollect) {
        this(context, coreConfig, allowCollect, null);
    }

    @SuppressLint("JavascriptInterface")
    AppWebViewInterface(Context context, JSONObject coreConfig, boolean allowCollect, View webView) {
    }

    /**
     * JS埋点数据
     *
     * @param data 数据
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public String edu_trackdata_js_call_app(String data) {
        EDULogBig.d(TAG, "jsBridge埋点数据：" + data);
        // Only parsing and dispatch happen here. Packing and callback delivery run later on worker
        // and UI threads, so code 0 means the event type was recognised and queued, not that it
        // was delivered.
        int code = EDULogStasPluginEntry.getInstance().jsBridgeEvent(data);
        JSONObject resultObject = new JSONObject();
        try {
            resultObject.put(WebStasConstant.CODE, code);
            // Example: data {"type":"track"} gives {"code":0,"msg":"success"}, and non-JSON data
            // gives {"code":1,"msg":"error data format"}. A code with no case here gets only the
            // code field.
            switch (code) {
                case WebStasConstant.CODE_SUCCESS:
                    resultObject.put(WebStasConstant.MSG, "success");
                    break;
                case WebStasConstant.CODE_DATAFORMAT_ERR:
                    resultObject.put(WebStasConstant.MSG, "error data format");
                    break;
                case WebStasConstant.CODE_DATATYPE_ERR:
                    resultObject.put(WebStasConstant.MSG, "error data type");
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // If put fails, whatever was already added to the object is still returned as a
            // string.
            EDULogBig.printStackTrace(e);
        }
        return resultObject.toString();
    }

    /**
     * 提供给JS的方法，返回是否可以使用H5埋点。
     *
     * @return EDU_APP_H5_BRIDGE方法是否可以使用
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public boolean edu_enable_js_call_app() {
        // Evaluated on every call, so the page sees the current callback, start and switch state
        // rather than the state when the bridge was installed.
        boolean enableH5Track = EDULogStasPluginEntry.enableH5Track();
        EDULogBig.d(TAG, "edu_enable_js_call_app：" + enableH5Track);
        return enableH5Track;
    }

}
