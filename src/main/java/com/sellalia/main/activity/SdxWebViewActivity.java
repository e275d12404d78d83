/*
 * Shows a web page in a WebView whose title and address come from intent extras. initView copies
 * the title, ini_url and TOKEN_VALUE extras into fields. initParams then wires the back button,
 * sets the title, configures the WebView and loads the page, so those fields must be filled before
 * initParams runs. A WebViewClient keeps navigation inside the same view and shows or hides a
 * loading bar, and onDestroy tears the WebView down.
 */
package com.sellalia.main.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.datong.fz.R;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.utils.DebugLog;

public class SdxWebViewActivity extends BaseActivity {
    private static final String TAG = SdxWebViewActivity.class.getSimpleName();

    private WebView webView;
    private String title;
    private String iniUrl;
    private String token;

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.activity_sdx_webview);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // webView is only assigned in initParams, so it can still be null here if the activity is
        // destroyed before that ran.
        if (webView != null) {
            webView.removeAllViews();
            webView.destroy();
        }
    }

    @Override
    protected void initView() {
        Intent intent = getIntent();
        if (intent != null) {
            title = intent.getStringExtra("title");
            iniUrl = intent.getStringExtra("ini_url");
            // A missing extra leaves its field null, and string concatenation later renders it as
            // the text "null".
            token = intent.getStringExtra("TOKEN_VALUE");
            DebugLog.logInfo(TAG, "iniUrl--->" + iniUrl);
        }

    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void initParams() {
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(title);
        webView = findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAppCacheMaxSize(8 * 1024 * 1024);
        settings.setAllowFileAccess(true);
        settings.setDatabaseEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // The token becomes the whole query string: an ini_url of a/page with token t=1 loads
        // a/page?t=1.
        webView.loadUrl(iniUrl + "?" + token);
        DebugLog.logInfo(TAG, "url--->" + iniUrl);
        final ProgressBar progressBar = findViewById(R.id.pb_loading);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The bar is shown at each page start and hidden on finish or on an error, so a
                // failed load does not leave it showing.
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void initOther() {

    }

    @Override
    public void onMessage(Message message) {

    }
}
