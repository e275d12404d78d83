/*
 * Shows a help web page whose title and url come from the intent, with support for full-screen
 * video. FullscreenChromeClient moves the page's video view into fullscreenContainer, hides the
 * WebView and requests landscape. onConfigurationChanged hides the title bar and sets fullscreen
 * window flags in landscape, and reverses this in portrait. Setup runs as layout in initData,
 * extras in initView, views in initParams, then settings and loading in initListener.
 */
package com.sellalia.main.activity;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.datong.fz.R;
import com.sellalia.common.base.BaseActivity;

/**
 * 功能描述：使用说明的界面
 */
public class ExplainActivity extends BaseActivity {

    /**
     * Hidden in landscape so that video can fill the screen.
     */
    private RelativeLayout titleBar;
    /*** 视频——全屏 */
    private FrameLayout fullscreenContainer;
    private TextView backButton;
    private TextView titleText;
    /**
     * Read from the title and url extras; both are null when the extra is absent.
     */
    private String title, url;
    private WebView webView;

    private ProgressBar progressBar;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:  //横屏
                titleBar.setVisibility(View.GONE);  //隐藏标题栏
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN); //取消非全屏标志
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);  //设置全屏

                break;
            case Configuration.ORIENTATION_PORTRAIT: //竖屏
                titleBar.setVisibility(View.VISIBLE);  //显示标题栏

                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); //取消全屏标志
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);  //设置非全屏

                break;
            default:
                break;
        }
    }

    /*** 视频布局 */
    private class FullscreenChromeClient extends WebChromeClient {
        /**
         * Non-null while a video is in full screen; only one is held at a time.
         */
        private View customView;
        private CustomViewCallback customViewCallback;

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            super.onShowCustomView(view, callback);
            // A second full-screen request while one is showing is refused at once through its
            // callback.
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }

            customView = view;
            fullscreenContainer.addView(customView);
            customViewCallback = callback;
            webView.setVisibility(View.GONE);
            // Requests landscape; hiding the title bar is handled in onConfigurationChanged.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        @Override
        public void onHideCustomView() {
            // The WebView is restored before the null check, so it reappears even when nothing was
            // in full screen.
            webView.setVisibility(View.VISIBLE);
            if (customView == null) {
                return;
            }

            customView.setVisibility(View.GONE);
            fullscreenContainer.removeView(customView);
            // The WebView is told the custom view is gone before the reference is cleared, so the
            // next onShowCustomView is accepted.
            customViewCallback.onCustomViewHidden();
            customView = null;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            super.onHideCustomView();

        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reloading also discards the page's scroll position and state, and fetches the url again.
        webView.reload();//停止播放视频
    }

    @Override
    protected void initView() {
        title = getIntent().getStringExtra("title");
        url = getIntent().getStringExtra("url");
    }

    @Override
    protected void initData(Bundle args) {
        setContentView(R.layout.ql_activity_web);
    }

    @Override
    protected void initListener() {
        //设置内容
        titleText.setText(title);
        //设置web视图
        webView.getSettings().setJavaScriptEnabled(true);
        // Lets page script open new windows, including without a user gesture.
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSavePassword(false);

        webView.getSettings().setDomStorageEnabled(true);
        // Below API 17, removes script interfaces that the system WebView exposes to pages by
        // default.
        if (Build.VERSION.SDK_INT < 17) {
            webView.removeJavascriptInterface("searchBoxJavaBridge_");

            webView.removeJavascriptInterface("accessibility");
            webView.removeJavascriptInterface("accessibilityTraversal");
        }
        webView.loadUrl(url);
        webView.setWebViewClient(new ExplainWebViewClient());
        webView.setWebChromeClient(new FullscreenChromeClient());
    }

    /**
     * Every link is loaded in this WebView instead of being handed to another app; returning true
     * stops the default handling because loadUrl has already been called.
     */
    private class ExplainWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Reveals the page and hides the progress bar once loading ends.
            webView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }

    }

    @Override
    protected void initParams() {
        // Container that receives the full-screen video view.
        fullscreenContainer = findViewById(R.id.mFrameLayout);
        titleBar = findViewById(R.id.rl_title);
        backButton = findViewById(R.id.tv_back);
        titleText = findViewById(R.id.tv_title);
        webView = findViewById(R.id.ql_webview);
        progressBar = findViewById(R.id.progressBar);
    }

    @Override
    protected void initOther() {
        // The back button simply closes the screen.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onMessage(Message msg) {

    }
}
