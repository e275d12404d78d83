/*
 * Shows a web page in a BridgeWebView under a title bar, taking the title and URL from the
 * launching intent's "title" and "url" extras. initViews must run before initListeners and
 * initData, because both use the views it looks up. initData then sets up the WebView, turns
 * JavaScript alerts into toasts and loads the page.
 */
package com.sellalia.hq.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.datong.fz.R;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.sellalia.common.basenew.BaseActivityNew;
import com.sellalia.utils.ToastUtils;

public class BridgeWebViewActivity extends BaseActivityNew implements View.OnClickListener {

    /**
     * Both start empty and are replaced by the intent extras in initData; getStringExtra returns
     * null when an extra is absent.
     */
    private String pageTitle = "";
    private String pageUrl = "";

    TextView backButton;
    TextView titleView;
    BridgeWebView webView;

    @Override
    public int getLayoutId() {
        return R.layout.ql_activity_bridge_webview;
    }

    @Override
    public void initViews() {
        RelativeLayout title = findViewById(R.id.rl_title);
        backButton = findViewById(R.id.tv_back);
        titleView = findViewById(R.id.tv_title);
        FrameLayout frameLayout = findViewById(R.id.frameLayout);
        webView = findViewById(R.id.webview);
    }

    @Override
    public void initListeners() {
        backButton.setOnClickListener(this);
    }

    @Override
    public void initData(Bundle savedInstanceState) {

        // With no intent, the views keep their layout state and no page is loaded.
        if (getIntent() == null) {
            return;
        }

        pageTitle = getIntent().getStringExtra("title");
        pageUrl = getIntent().getStringExtra("url");

        titleView.setText(pageTitle);

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                                     JsResult result) {
                // The alert text is shown as a toast, and confirming the result lets the page's
                // alert() return without a native dialog; returning true marks the alert as
                // handled.
                ToastUtils.showToast(context, message);
                result.confirm();
                return true;
            }
        });

        webView.getSettings().setUserAgentString("Mozilla/5.0 Firefox/50.0 qlandroid");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // The cache limit is 1024 * 1024 * 8 = 8,388,608 bytes (8 MiB), kept under the app's cache
        // directory.
        webView.getSettings().setAppCacheMaxSize(1024 * 1024 * 8);
        String appCachePath = context.getCacheDir().getAbsolutePath();
        webView.getSettings().setAppCachePath(appCachePath);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAppCacheEnabled(true);
        webView.loadUrl(pageUrl);

        // Exposes this activity to page scripts as the global object registerObject.
        webView.addJavascriptInterface(this, "registerObject");
    }

    @Override
    public void onClick(View view) {
        // Only the back label is registered with this listener, so any other view id is ignored.
        if (view.getId() == R.id.tv_back) {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
