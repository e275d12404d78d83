/*
 * Opens a web page whose address and title come from the intent extras "ini_url" and "title".
 * Links are kept inside the same WebView, and a progress bar is shown while a page loads. Screen
 * capture is blocked when the app config asks for it. onResume and onPause show and remove an
 * app-name toast through ToastManager, always as a pair.
 */
package com.sellalia.main.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.datong.fz.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.ToastManager;

public class NoticeWebViewActivity extends Activity {
    private static final String TAG = NoticeWebViewActivity.class.getSimpleName();
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sdx_webview);
        // FLAG_SECURE stops screenshots and recordings of this window, and it must be set before
        // the window is shown.
        if(QlMobileApp.getInstance().mConfigInfo.getScreenshotsDisabled()){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        webView = findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();
        settings.setDefaultTextEncodingName("utf-8");
        // 允许JS自动打开窗口
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        Intent intent = getIntent();
        // Either extra may be absent, in which case the title view and loadUrl receive null.
        if (intent != null) {
            String stringTitle = intent.getStringExtra("title");
            String noticeUrl = intent.getStringExtra("ini_url");
            DebugLog.logInfo(TAG, "iniUrl--->" + noticeUrl + ", title--->" + stringTitle);

            ((TextView)findViewById(R.id.tv_title)).setText(stringTitle);
            webView.loadUrl(noticeUrl);
        }
        final ProgressBar progressBar = findViewById(R.id.pb_loading);
        // The progress bar is captured as a final local so the anonymous client can reach it
        // without a field.
        webView.setWebViewClient(new WebViewClient() {
            // 不使用自带浏览器加载
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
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
    protected void onPause() {
        super.onPause();
        // This removes the toast that onResume showed, so it does not linger after the screen
        // loses focus.
        ToastManager.getInstance().removeLastToast(this, getString(R.string.ql_app_name));
    }

    @Override
    protected void onResume() {
        super.onResume();
        ToastManager.getInstance().showToast(this, getString(R.string.ql_app_name));
    }
}
