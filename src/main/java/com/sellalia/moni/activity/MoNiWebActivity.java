/*
 * Shows a web page in a WebView and sends links with a special scheme to a native order screen,
 * asking for a trade login first when needed. The webtype intent extra is appended to a fixed base
 * address to build the page that initApp loads. MoNiWebViewClient catches those links and keeps
 * the decoded link in pendingInfo. It then either opens StrategyOrderActivity at once, or starts
 * the login screen with request code 1000 so that onActivityResult can resume through
 * initScreenMetrics. The progress bar follows page start and finish.
 */
package com.sellalia.moni.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.datong.fz.R;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.login.LoginForQQActivity;
import com.sellalia.moni.order.StrategyOrderActivity;
import com.sellalia.utils.DebugLog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class MoNiWebActivity extends BaseActivity {
    public static final String TAG = MoNiWebActivity.class.getSimpleName();
    private WebView webView;
    private TextView titleView;
    private ProgressBar progressBar;

    private String baseUrl = "https://sso.broker.example:8000/#/sso?webtype=";
    /**
     * Replaced by the intent extra in initParams before initApp builds the URL.
     */
    private String webType = "";
    /**
     * Decoded link captured by shouldOverrideUrlLoading and read by initScreenMetrics, so it must
     * be set before the login result comes back.
     */
    private String pendingInfo;

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.trade_moni_web_activity);
        initParams();
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initListener() {
        titleView.setText(R.string.ql_title_zdl);
    }

    @Override
    protected void initOther() {

    }

    @Override
    public void onMessage(Message message) {
    }

    /**
     * Reads the extra and binds the views before calling initApp, because initApp and the client
     * callbacks use webView and progressBar.
     */
    @Override
    public void initParams() {
        Intent intent = getIntent();
        if (intent != null) {
            webType = intent.getStringExtra("webtype");
        }

        webView = findViewById(R.id.webview);
        titleView = findViewById(R.id.tv_title);
        progressBar = findViewById(R.id.progressBar);
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        initApp();
    }

    private void initApp() {
        WebChromeClient client = new MoNiWebChromeClient();
        WebViewClient mWebViewClient = new MoNiWebViewClient();
        webView.setWebChromeClient(client);
        webView.setWebViewClient(mWebViewClient);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        // Cached copies are used even when stale, and the network is used only when no copy
        // exists.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheMaxSize(8 * 1024 * 1024);
        // With a webtype of abc, the loaded address is baseUrl followed directly by abc.
        String url = baseUrl + webType;
        webView.loadUrl(url);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1000 matches the request code used when starting the login screen. A cancelled login
        // leaves the link in pendingInfo without opening the order screen.
        if (requestCode == 1000 && resultCode == RESULT_OK) {
            initScreenMetrics();
        }
    }

    private void initScreenMetrics() {
        // Nothing is opened until a link has been captured.
        if (TextUtils.isEmpty(pendingInfo)) {
            return;
        }
        Intent intent = new Intent(this, StrategyOrderActivity.class);
        // The whole decoded link, not just its query, is passed as the info extra.
        intent.putExtra("info", pendingInfo);
        startActivity(intent);
    }

    public class MoNiWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            DebugLog.logInfo(TAG, "shouldOverrideUrlLoading=" + url);
            try {
                // Decoding before parsing means escaped characters in the scheme and query are
                // read as plain text. If decoding fails, the raw url is used.
                url = URLDecoder.decode(url, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            Uri uri = Uri.parse(url);
            String protocol = uri.getScheme();
            // A link whose scheme contains this text is handled natively. Returning true keeps the
            // WebView from loading it.
            if (protocol.contains("hueyueinfo")) {
                pendingInfo = url;
                // Without a trade login, the order screen waits for the login result that arrives
                // through onActivityResult.
                if (!app.isTradeLogin) {
                    Intent intent = new Intent(MoNiWebActivity.this, LoginForQQActivity.class);
                    intent.putExtra("from_which_page", 21);
                    startActivityForResult(intent, 1000);
                } else {
                    initScreenMetrics();
                }
                return true;
            }

            // Any other link goes to the default handling, so the WebView loads it itself.
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            DebugLog.logInfo(TAG, url);
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            DebugLog.logInfo(TAG, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            DebugLog.logInfo(TAG, "onPageFinished=" + url);
            // Hidden here and shown again in onPageStarted, so the bar is visible only while a
            // page loads.
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            DebugLog.logInfo(TAG, "onPageStarted=" + url);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The three JavaScript dialog methods only defer to the defaults, and the other callbacks only
     * log.
     */
    public class MoNiWebChromeClient extends WebChromeClient {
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
}
