package com.sellalia.utils;

import android.content.Context;
import android.content.Intent;

import com.sellalia.hq.activity.WebViewActivity;

/**
 * Opens a page in WebViewActivity. Pages with their own header hide the native title bar and
 * go back through the JavaScript interface (clickBack) under the given name.
 */
public class WebViewLauncher {

    public static void startWebView(Context context, String title, String url, boolean hideTitle) {
        context.startActivity(buildIntent(context, title, url, hideTitle));
    }

    public static void startWebView(Context context, String title, String url, boolean hideTitle, String javaScriptName) {
        Intent intent = buildIntent(context, title, url, hideTitle);
        // Each overload sets only its own extra, so javaScriptName and showRecallView cannot be
        // passed together.
        intent.putExtra("javaScriptName", javaScriptName);
        context.startActivity(intent);
    }

    /**
     * showRecallView adds the button that withdraws consent to the privacy terms.
     */
    public static void startWebView(Context context, String title, String url, boolean hideTitle, boolean showRecallView) {
        Intent intent = buildIntent(context, title, url, hideTitle);
        intent.putExtra("show_recall_view", showRecallView);
        context.startActivity(intent);
    }

    private static Intent buildIntent(Context context, String title, String url, boolean hideTitle) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        // The value is inverted: hideTitle true is sent as "0" and false as "1". Keep this mapping
        // when changing either side.
        intent.putExtra("isHideTitle", hideTitle ? "0" : "1");
        return intent;
    }
}
