package com.tencent.smtt.sdk;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for the X5 browser core's WebView, which is not served as a usable library here.
 * It is a plain android.webkit.WebView, so addJavascriptInterface and evaluateJavascript are the
 * system WebView's own.
 */
public class WebView extends android.webkit.WebView {

    public WebView(Context context) {
        super(context);
    }

    public WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
