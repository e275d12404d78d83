/*
 * Shows a web page in a WebView under a title bar that has a back button and a progress bar.
 * initView reads the page address and title from the launching intent. initData inflates the
 * layout and calls initParams, which finds the views, wires the back button and calls initApp to
 * configure the WebView and load the address. initListener puts the title into the title bar. The
 * url and title fields carry state between these steps, so the intent must be read before initData
 * runs, or the empty default address is loaded.
 */
package com.sellalia.hq.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.ui.web.JsBridge;

import com.datong.fz.R;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.utils.DebugLog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class NewsHeadLineActivity extends BaseActivity {
    public static final String TAG = NewsHeadLineActivity.class.getSimpleName();
    private WebView webView;
    private TextView titleView;
    private ProgressBar progressBar;
    /**
     * Empty until initView copies the intent's "Url" extra into it; it becomes null if the intent
     * has no such extra.
     */
    private String url = "";
    private String title = "";

    /**
     * Both clients are attached before loadUrl, so the first page's start and finish events reach
     * NewsWebViewClient and drive the progress bar.
     */
    private void initApp() {
        NewsChromeClient newsChromeClient = new NewsChromeClient();
        webView.setWebChromeClient(newsChromeClient);
        webView.setWebViewClient(new NewsWebViewClient());

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setAllowFileAccess(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setDomStorageEnabled(true);//启用本地DOM存储API功能
        // The limit is 1024 * 1024 * 8 = 8,388,608 bytes; with LOAD_NO_CACHE set next, pages are
        // fetched from the network instead of the cache.
        webSettings.setAppCacheMaxSize(1024 * 1024 * 8);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        //Js调用android      也可以使用 onJsPrompt()进行拦截
        webView.addJavascriptInterface(new JsBridge(this), "Android");

        // Loads whatever url holds at this moment; initData reaches this call through initParams.
        webView.loadUrl(url);
    }

    @Override
    protected void initView() {
        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra returns null for an absent extra, so a missing "Url" or "Title"
            // leaves null, not the empty default.
            url = intent.getStringExtra("Url");
            title = intent.getStringExtra("Title");
        }
    }

    @Override
    protected void initListener() {
        // The bar shows the title from the intent; the page's own title reaches onReceivedTitle
        // and is only logged.
        titleView.setText(title);
    }

    @Override
    public void initParams() {
        // This must run after setContentView in initData, because findViewById finds nothing
        // before the layout is inflated.
        webView = findViewById(R.id.webview);
        titleView = findViewById(R.id.tv_title);
        progressBar = findViewById(R.id.progressBar);
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Called last, so webView is already found when initApp configures it.
        initApp();
    }

    @Override
    protected void initOther() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.activity_newsheadline);
        initParams();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // webView is null if initParams never ran; child views are removed before destroy releases
        // the WebView.
        if (null != webView) {
            webView.removeAllViews();
            webView.destroy();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 按返回键时如果WebView可以返回，就后退，否则执行默认的操作（退出程序）
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        // Back with no history left, or any other key, gets the default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onMessage(Message message) {

    }

    public class NewsChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return super.onJsConfirm(view, url, message, result);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Progress runs from 0 to 100 and is only logged; the bar's visibility is driven by
            // NewsWebViewClient instead.
            DebugLog.logInfo(TAG, newProgress + "");
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            DebugLog.logInfo(TAG, title);
        }

        @Override
        public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
            DebugLog.logInfo(TAG, url);
        }
    }

    public class NewsWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            DebugLog.logInfo(TAG, "shouldOverrideUrlLoading=" + url);
            try {
                // Turns percent escapes back into characters, so %20 or + becomes a space; if
                // decoding throws, the raw url is kept.
                url = URLDecoder.decode(url, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            DebugLog.logInfo(TAG, "onPageFinished=" + url);
            // Pairs with onPageStarted, so the bar is shown only between a page's start and
            // finish.
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            DebugLog.logInfo(TAG, "onPageStarted=" + url);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            // Called for each resource the page requests, so a single page can log many lines
            // here.
            DebugLog.logInfo(TAG, url);
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            // Logs the address once the new page's content first becomes visible.
            DebugLog.logInfo(TAG, url);
        }
    }
}
