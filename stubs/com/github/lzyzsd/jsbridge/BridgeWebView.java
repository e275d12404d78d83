package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * Stand-in for jsbridge's BridgeWebView (not served by a registry). The project's only user
 * drives it as a plain WebView (settings, chrome client, loadUrl, addJavascriptInterface), so
 * this is a WebView that a layout can name.
 */
public class BridgeWebView extends WebView {

    public BridgeWebView(Context context) {
        // Unlike jsbridge, no bridge web client is set, so JavaScript handler calls never arrive.
        super(context);
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
