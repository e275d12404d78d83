/*
 * Shows the bundled protocol.html page in a WebView with JavaScript enabled; the screen reads no
 * extras and ignores every message.
 */
package com.sellalia.ui.lianxun.sdx;

import android.os.Bundle;
import android.os.Message;
import android.webkit.WebView;

import com.datong.fz.R;
import com.sellalia.common.base.BaseActivity;

public class LianXunWebViewActivity extends BaseActivity{

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_webview);
    }

    @Override
    protected void initParams() {
        WebView webView = findViewById(R.id.my_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // The android_asset path reads the page from the app's own assets, so no network access is
        // needed to show it.
        webView.loadUrl("file:///android_asset/protocol.html");
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void initOther() {

    }

    @Override
    public void onMessage(Message msg) {

    }
}
