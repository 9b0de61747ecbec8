/*
 * Singleton that connects WebViews to the statistics pipeline. The load hooks install a JavaScript
 * bridge object on a WebView when H5 tracking is allowed. Events from the page are parsed, packed
 * on a worker thread and then delivered on the UI thread to the registered collect callback.
 * Tracking is allowed only after registeCollectionCallback has stored a non-null callback and
 * setStart(true) has been called, and only while the config manager reports the component usable
 * and the JS bridge switch on.
 */
package com.iflytek.edu.statistics.plugin;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.iflytek.edu.apm.base.IEDULogDataCollectCallback;
import com.iflytek.edu.apm.base.thread.EDULogThreadManager;
import com.iflytek.edu.statistics.EDULogStasDataCollector;
import com.iflytek.edu.statistics.EDULogStasLogEnum;
import com.iflytek.edu.statistics.config.EDUBigDataConfigManager;
import com.iflytek.edu.statistics.helper.EDULogViewIdHelper;
import com.iflytek.edu.statistics.pack.content.LogContentPackHelper;
import com.iflytek.edu.statistics.utils.EDULogBig;
import com.iflytek.edu.thread.EDUThreadManager;

import org.json.JSONObject;

import java.lang.reflect.Method;

public class EDULogStasPluginEntry {

    /**
     * Android端插件版本
     */
    static String ANDROID_PLUGIN_VERSION = "";

    /**
     * Android SDK版本
     */
    static final String VERSION = "2.1.2.8";

    /**
     * Name the page script uses to reach the AppWebViewInterface object once it has been added
     * with addJavascriptInterface.
     */
    private static final String EDU_APP_H5_BRIDGE = "EDU_APP_H5_BRIDGE";

    private static final String TAG = "EDULogStasPluginEntry";

    /**
     * Created lazily under the class lock in getInstance and never reset in this class.
     */
    private static EDULogStasPluginEntry INSTANCE;

    /**
     * Null until registeCollectionCallback runs, and null again after clearCallback; while null,
     * enableH5Track returns false.
     */
    private IEDULogDataCollectCallback mIEDULogDataCollectCallback;

    /**
     * Builds the JSON payload for each page or custom event; it is final and initialised here, so
     * it is never null.
     */
    private final LogContentPackHelper mLogContentPackHelper = new LogContentPackHelper();

    /**
     * 开始标示
     */
    private boolean mIsStart = false;

    private EDULogStasPluginEntry() {
    }

    /**
     * Synchronized so that first calls arriving at the same moment from the UI thread and the
     * JavaScript bridge thread still create only one instance.
     */
    public static synchronized EDULogStasPluginEntry getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new EDULogStasPluginEntry();
        }
        return INSTANCE;
    }

    public IEDULogDataCollectCallback getCollectCallback() {
        // Never returns null: after clearCallback, events go to a no-op lambda. The field is read
        // once, as clearCallback may run on another thread.
        IEDULogDataCollectCallback callback = mIEDULogDataCollectCallback;
        return callback == null ? (logType, logContent) -> {
        } : callback;
    }

    /**
     * Hook for a WebView load that only installs the bridge when the view is non-null; it does not
     * load the URL itself.
     */
    public static void loadUrl2(View webView, String url) {
        Log.e(TAG, "loadUrl2 :" + url);
        if (webView == null) {
            EDULogBig.i(TAG, "WebView has not initialized.");
            return;
        }
        setupH5Bridge(webView);
    }

    /**
     * Same as loadUrl2, for POST loads; only the view is used.
     */
    public static void postUrl2(View webView, String url, byte[] postData) {
        if (webView == null) {
            EDULogBig.i(TAG, "WebView has not initialized.");
            return;
        }
        setupH5Bridge(webView);
    }


    /**
     * Same as loadUrl2, for loads from a data string with a base URL.
     */
    public static void loadDataWithBaseURL2(View webView, String baseUrl, String data,
                                            String mimeType, String encoding, String historyUrl) {
        if (webView == null) {
            EDULogBig.i(TAG, "WebView has not initialized.");
            return;
        }
        setupH5Bridge(webView);
    }


    /**
     * Same as loadUrl2, for loads from a data string.
     */
    public static void loadData2(View webView, String data, String mimeType, String encoding) {
        if (webView == null) {
            EDULogBig.i(TAG, "WebView has not initialized.");
            return;
        }
        setupH5Bridge(webView);
    }


    /**
     * One of the five gates in enableH5Track. jsBridgeEvent does not check this flag, so turning
     * it off stops new bridge installs but not events from a bridge that is already installed.
     */
    public void setStart(boolean start) {
        EDULogBig.d(TAG, "setStart:" + start);
        this.mIsStart = start;
    }

    public void registeCollectionCallback(IEDULogDataCollectCallback collectionCallback) {
        EDULogBig.d(TAG, "registDataCallback");
        // A null argument is ignored and leaves any earlier callback in place; clearing is done
        // only by clearCallback.
        if (collectionCallback == null) {
            EDULogBig.d(TAG, "IEDULogDataCollectCallback can not null");
            return;
        }

        this.mIEDULogDataCollectCallback = collectionCallback;
    }

    /**
     * H5埋点初始化
     *
     * @param webView wevView
     */
    private static void setupH5Bridge(View webView) {
        boolean h5TrackEnabled = enableH5Track();
        EDULogBig.d(TAG, "jsBridge埋点是否可用：" + h5TrackEnabled);

        // When tracking is disabled, this call adds no bridge to the WebView.
        if (!h5TrackEnabled) {
            EDULogBig.d(TAG, "stasCollect jsBridgeSwitch disable");
            return;
        }
        setupWebView(webView);
    }

    /**
     * 能否使用H5埋点
     *
     * @return 能否使用
     */
    public static boolean enableH5Track() {
        // All five conditions must hold. Example: with a callback registered and the config usable
        // with its switch on, but setStart never called, the result is false. Each getInstance
        // call takes the class lock.
        return (getInstance().mIEDULogDataCollectCallback != null)
                && getInstance().mLogContentPackHelper != null
                && EDUBigDataConfigManager.getInstance().isComponentUsable()
                && getInstance().mIsStart
                && EDUBigDataConfigManager.getInstance().isJsBridgeSwitch();
    }


    private static void setupWebView(View webView) {
        if (webView == null) {
            return;
        }
        // The bridge object holds no state of its own, so a fresh instance for each install is
        // enough.
        addJavascriptInterface(webView, new AppWebViewInterface(EDULogStasDataCollector.getApplicationContext(), null, false, webView), EDU_APP_H5_BRIDGE);
    }

    /**
     * Works through reflection on a plain View, so any view class with public getSettings and
     * addJavascriptInterface(Object, String) methods can receive the bridge.
     */
    private static void addJavascriptInterface(View webview, Object object, String name) {
        try {
            Class<?> webviewClass = webview.getClass();
            // The JavaScript-enabled check only logs. The interface is still added when scripts
            // are off, and a failure inside the check does not stop the add.
            try {
                // 判断传入的webview有没有setJavaScriptEabled true权限
                Method getSettings = webviewClass.getMethod(WebStasConstant.GET_SETTINGS);
                Object settings = getSettings.invoke(webview);
                if (settings != null) {
                    Method getJavaScriptEnabled = settings.getClass().getMethod(WebStasConstant.GET_JAVA_SCRIPT_ENABLED);
                    Object javaScriptEnabled = getJavaScriptEnabled.invoke(settings);
                    // Compared as text, so only a value whose string form is "true" counts as
                    // enabled; null or any other value logs the warning.
                    if (javaScriptEnabled == null || !TextUtils.equals(javaScriptEnabled.toString(), Boolean.TRUE.toString())) {
                        EDULogBig.e(TAG, "your class 【"+webviewClass.getName()+"】 does not setJavaScriptEnabled true,can not track H5 normally");
                    }
                }
            } catch (Exception t) {
                EDULogBig.printStackTrace(t);
            }
            // Looked up with the exact parameter types Object and String. A class without that
            // public method throws, the exception is logged, and no bridge is added.
            Method addJavascriptInterface = webviewClass.getMethod(WebStasConstant.ADD_JAVASCRIPT_INTERFACE, Object.class, String.class);
            addJavascriptInterface.invoke(webview, object, name);
        } catch (Exception t) {
            EDULogBig.printStackTrace(t);
        }

    }

    /**
     * Called from AppWebViewInterface on the JavaScript bridge thread. It returns 1 for null or
     * non-JSON input, 2 for a missing or unknown type, and 0 once the event is handed to the
     * worker thread. Example: {"type":"pageStart","viewPath":"a/b"} returns 0, and "[1]" fails the
     * JSONObject constructor and returns 1.
     */
    public int jsBridgeEvent(String data) {
        if (data == null) {
            return WebStasConstant.CODE_DATAFORMAT_ERR;
        }
        JSONObject jsonData;
        try {
            jsonData = new JSONObject(data);
        } catch (Exception e) {
            EDULogBig.printStackTrace(e);
            return WebStasConstant.CODE_DATAFORMAT_ERR;
        }

        // optString gives an empty string when type is missing, which falls through to the default
        // case.
        String type = jsonData.optString("type");
        switch (type) {
            case WebStasConstant.AUTO_PAGE_START:
                processAutoPageStartEvent(jsonData);
                break;
            case WebStasConstant.PAGE_START:
                processPageStartEvent(jsonData);
                break;
            case WebStasConstant.PAGE_END:
                processPageEndEvent(jsonData);
                break;
            case WebStasConstant.AUTO_PAGE_END:
                processAutoPageEndEvent(jsonData);
                break;
            case WebStasConstant.TRACK:
                processTrackEvent(jsonData);
                break;
            default:
                return WebStasConstant.CODE_DATATYPE_ERR;
        }
        return WebStasConstant.CODE_SUCCESS;
    }


    /**
     * 页面自动上报，进入事件。
     */
    private void processAutoPageStartEvent(final JSONObject jsoncontent) {
        // Packing runs on the named worker thread, and only the callback call is posted to the UI
        // thread, so the callback receives events on the main thread.
        EDULogThreadManager.getInstance().getCusThreadRun("EDULOGSTAS",
                () -> {
                    String viewPath = jsoncontent.optString(WebStasConstant.VIEW_PATH);

                    // putView registers this viewPath and returns its view id; the matching
                    // autoPageEnd looks the id up again by the same path.
                    final String viewId = EDULogViewIdHelper.getInstance().putView(viewPath);
                    final JSONObject content = mLogContentPackHelper.packJsViewAutoEnter(viewPath, viewId, jsoncontent);
                    EDUThreadManager.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The callback is resolved here at delivery time, not when the event
                            // arrived, so a clearCallback in between sends the event to the no-op
                            // callback.
                            getCollectCallback().onLogCallback(EDULogStasLogEnum.ACTIVITY_ENTER.logTypeForStore, content);
                        }
                    });
                });
    }


    /**
     * 页面自动上报，退出事件。
     */
    private void processAutoPageEndEvent(final JSONObject jsoncontent) {
        EDULogThreadManager.getInstance().getCusThreadRun("EDULOGSTAS",
                () -> {
                    String viewPath = jsoncontent.optString(WebStasConstant.VIEW_PATH);
                    // Uses the id registered by the start event for this viewPath; an end with no
                    // earlier start gets whatever getViewIdByPath returns for an unknown path.
                    String viewId = EDULogViewIdHelper.getInstance().getViewIdByPath(viewPath);
                    final JSONObject content = mLogContentPackHelper.packJsViewAutoExit(viewPath, viewId, jsoncontent);

                    EDUThreadManager.getInstance().runOnUiThread(new Runnable(){
                        @Override
                        public void run() {
                            getCollectCallback().onLogCallback(EDULogStasLogEnum.ACTIVITY_EXIT.logTypeForStore, content);
                        }
                    });
                });
    }

    /**
     * 进入页面事件
     */
    private void processPageStartEvent(final JSONObject jsoncontent) {
        // Manual counterpart of the auto start: it registers the id the same way, but packs the
        // event as a manual enter and reports it as VIEW_ENTER rather than ACTIVITY_ENTER.
        EDULogThreadManager.getInstance().getCusThreadRun("EDULOGSTAS",
                () -> {
                    String viewPath = jsoncontent.optString(WebStasConstant.VIEW_PATH);
                    final String viewId = EDULogViewIdHelper.getInstance().putView(viewPath);
                    final JSONObject content = mLogContentPackHelper.packJsViewManualEnter(viewPath, viewId, jsoncontent);

                    EDUThreadManager.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getCollectCallback().onLogCallback(EDULogStasLogEnum.VIEW_ENTER.logTypeForStore, content);
                        }
                    });

                });
    }


    /**
     * 退出页面事件。
     */
    private void processPageEndEvent(final JSONObject jsoncontent) {
        // Manual end, reported as VIEW_EXIT with the id that pageStart registered for the same
        // viewPath.
        EDULogThreadManager.getInstance().getCusThreadRun("EDULOGSTAS",
                () -> {
                    String viewPath = jsoncontent.optString(WebStasConstant.VIEW_PATH);
                    String viewId = EDULogViewIdHelper.getInstance().getViewIdByPath(viewPath);

                    final JSONObject content = mLogContentPackHelper.packJsViewManualExit(viewPath, viewId, jsoncontent);

                    EDUThreadManager.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getCollectCallback().onLogCallback(EDULogStasLogEnum.VIEW_EXIT.logTypeForStore, content);
                        }
                    });
                });
    }

    /**
     * track自定义事件
     *
     * @param jsoncontent data
     */
    private void processTrackEvent(final JSONObject jsoncontent) {
        // Custom events carry no view path or id; the whole received object goes to
        // packJsCustomLog.
        EDULogThreadManager.getInstance().getCusThreadRun("EDULOGSTAS",
                () -> {
                    final JSONObject content = mLogContentPackHelper.packJsCustomLog(jsoncontent);

                    EDUThreadManager.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getCollectCallback().onLogCallback(EDULogStasLogEnum.CUSTOM.logTypeForStore, content);
                        }
                    });
                }
        );
    }

    /**
     * Afterwards enableH5Track is false, so the load hooks stop installing the bridge. A bridge
     * that is already installed still accepts events, which then reach only the no-op callback.
     */
    public void clearCallback(){
        mIEDULogDataCollectCallback = null;
    }

}
