/*
 * Constants shared by the bridge code: method names looked up by reflection on the WebView and its
 * settings, the JSON keys and event type values the page sends, and the result codes returned to
 * the page.
 */
package com.iflytek.edu.statistics.plugin;

public class WebStasConstant {
    public static final String GET_JAVA_SCRIPT_ENABLED = "getJavaScriptEnabled";
    public static final String ADD_JAVASCRIPT_INTERFACE = "addJavascriptInterface";
    public static final String GET_SETTINGS = "getSettings";

    /**
     * Key whose value is used to register and look up view ids for page events.
     */
    public static final String VIEW_PATH="viewPath";
    public static  final String CODE = "code";
    public static  final String MSG = "msg";
    public static final String PAGE_END = "pageEnd";
    public static final String AUTO_PAGE_START = "autoPageStart";
    public static final String PAGE_START = "pageStart";
    public static final String AUTO_PAGE_END = "autoPageEnd";
    public static final String TRACK = "track";

    /**
     * Sent in the code field of the bridge reply: 1 means null or unparsable JSON, 2 means an
     * unrecognised type.
     */
    public static final int CODE_SUCCESS = 0;
    public static final int CODE_DATAFORMAT_ERR = 1;
    public static final int CODE_DATATYPE_ERR = 2;
}
