/*
 * Shows one web page in a WebView, with an optional title bar and an optional bottom withdraw
 * button. initData sets the layout and then calls initParams, which reads the intent extras, sets
 * up the title and bottom bar, and ends with setupWebView. setupWebView registers the two clients
 * and the JavaScript bridge, records the origin of the start URL and loads it. Page script can
 * call clickBack, or call mutual to get account fields pushed back through setUserInfo, but only
 * while the current page's origin equals the recorded one. FullscreenChromeClient swaps in
 * full-screen video and forces landscape, and onConfigurationChanged responds by hiding the title
 * bar.
 */
package com.sellalia.hq.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellalia.utils.StringUtils;

import com.datong.fz.R;
import com.ql.widgetmodle.dialog.QlDialog;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.AccountInfo;
import com.sellalia.utils.DebugLog;

public class WebViewActivity extends BaseActivity {

    public static final String TAG = WebViewActivity.class.getSimpleName();
    RelativeLayout titleBar;
    TextView backView;

    private TextView titleView;
    private FrameLayout contentContainer;

    private WebView webView;
    private ProgressBar progressBar;

    private String titleText;
    /**
     * Overwritten in initParams by the "isHideTitle" extra, which may be null; the title bar is
     * hidden only when it equals "0".
     */
    private String hideTitleFlag = "1";
    /**
     * This is the global name page script uses to reach the bridge. It must be final before
     * setupWebView runs, because addJavascriptInterface reads it there.
     */
    private String jsInterfaceName = "Android";

    private boolean showRecallView;//撤回弹窗
    /**
     * Set from the start URL in setupWebView. If that URL has no scheme or host it stays null, and
     * then mutual never injects anything.
     */
    private String allowedOrigin;

    /**
     * Runs at the end of initParams, after webView has been found in the layout.
     */
    private void setupWebView() {
        webView.setWebChromeClient(new FullscreenChromeClient());
        webView.setWebViewClient(new PageLoadClient());
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);//根据内容的宽度自适应屏幕
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setAllowFileAccess(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setDomStorageEnabled(true);
        settings.setAppCacheMaxSize(8 * 1024 * 1024);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Page script can call only this activity's methods annotated @JavascriptInterface, namely
        // clickBack and mutual.
        webView.addJavascriptInterface(this, jsInterfaceName);
        String url = getIntent().getStringExtra("url");
        // Recorded before loading, so later navigations cannot change the origin that mutual
        // compares against.
        allowedOrigin = originOf(url);
        webView.loadUrl(url);

    }

    @JavascriptInterface
    public void clickBack(){
        finish();
    }

    @JavascriptInterface
    public void mutual(){
        // Runs on the bridge thread. The fields are read here, and the WebView work is then posted
        // to the UI thread, because getUrl and loadUrl must be called there.
        AccountInfo.BasicInfo mBasicInfo = app.qqAccountInfo.mBasicInfo;
        String accountNo = mBasicInfo.ZJZH;
        String password = mBasicInfo.PassWord;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The current URL is checked at the moment the runnable executes, so a page
                // reached by later navigation from another origin gets no data.
                String origin = originOf(webView.getUrl());
                if (origin == null || !origin.equals(allowedOrigin)) {
                    return;
                }
                // Both values are escaped so that quotes or newlines cannot end the single-quoted
                // JS arguments early. A null value is concatenated as the text null.
                webView.loadUrl("javascript:setUserInfo('" + escapeJs(accountNo) + "','" + escapeJs(password) + "')");
            }
        });
    }

    private static String originOf(String url) {
        if (url == null) {
            return null;
        }
        Uri uri = Uri.parse(url);
        if (uri.getScheme() == null || uri.getHost() == null) {
            return null;
        }
        return uri.getScheme() + "://" + uri.getHost() + ":" + uri.getPort();
    }

    // 转义后再拼入单引号 JS 字符串
    private static String escapeJs(String value) {
        // Backslashes are doubled first, so the backslashes added for quotes and newlines are not
        // doubled again. For example, it's becomes it\'s.
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any other orientation value leaves the window unchanged.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                titleBar.setVisibility(View.VISIBLE);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                // Landscape is requested by FullscreenChromeClient while video plays full screen,
                // so the title bar is hidden to give the video the whole screen.
                titleBar.setVisibility(View.GONE);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            webView.removeAllViews();
            webView.destroy();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the page history first; the activity handles the key only when there
        // is no history left.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void initParams() {
        contentContainer = findViewById(R.id.mFrameLayout);
        webView = findViewById(R.id.webview);
        titleBar = findViewById(R.id.rl_title);
        titleView = findViewById(R.id.tv_title);
        backView = findViewById(R.id.tv_back);
        progressBar = findViewById(R.id.progressBar);
        getIntent().getIntExtra("from_which_page", -1);
        hideTitleFlag = getIntent().getStringExtra("isHideTitle");
        showRecallView = getIntent().getBooleanExtra("show_recall_view", false);
        if(!StringUtils.isEmpty(getIntent().getStringExtra("javaScriptName"))){
            jsInterfaceName = getIntent().getStringExtra("javaScriptName");
        }

        titleText = getIntent().getStringExtra("title");
        // The title bar is hidden when no title was passed or the flag is "0". Otherwise the back
        // view is shown and the title is set.
        if (TextUtils.isEmpty(titleText) || StringUtils.equalsStrings("0", hideTitleFlag)) {
            titleBar.setVisibility(View.GONE);
        } else {
            backView.setVisibility(View.VISIBLE);
            titleView.setText(titleText);
        }
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if (showRecallView) {
            // If the container already has three children, the third is removed, so the bar
            // inserted at index 2 replaces it instead of sitting beside it.
            if (contentContainer.getChildCount() == 3)    contentContainer.removeViewAt(2);
            View inflate = LayoutInflater.from(this).inflate(R.layout.bottom_btn_in_web, null);
            // The bar is 50dp high and pinned to the bottom edge, overlaying the page.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(50));
            layoutParams.gravity = Gravity.BOTTOM;
            inflate.setLayoutParams(layoutParams);

            TextView tvBottom = inflate.findViewById(R.id.btn_bottom);
            tvBottom.setOnClickListener(view -> {
                QlDialog.Builder builder = new QlDialog.Builder(this, "撤回同意并退出APP,我们无法再为您服务");
                builder.setTitleColor(getResources().getColor(R.color.ql_white));
                builder.setConfirmColor(getResources().getColor(R.color.btn_blue_normal));
                builder.setCancelColor(getResources().getColor(R.color.btn_blue_normal));
                builder.setCancelText(R.string.text_continue_use);
                builder.setConfirmText(R.string.text_withdraw_exit);
                // On confirm, the stored yinSiXieYiAndMianZe flag is set to false, every activity
                // in the task is finished, and the process exits.
                builder.setPositiveCallback(() -> {
                    app.spUtils.putBoolean("yinSiXieYiAndMianZe", false);
                    finishAffinity();
                    System.exit(0);
                });
                builder.show();
            });

            contentContainer.addView(inflate, 2);
        }

        setupWebView();
    }

    private int dpToPx(int dp) {
        // Rounds half up. For example, density 2.75 and 50dp give 137.5, plus 0.5, which is
        // truncated to 138.
        double px = getResources().getDisplayMetrics().density * dp;
        return (int) (px + 0.5);
    }

    private class PageLoadClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Makes the WebView visible again in case it was hidden, and hides the spinner that
            // onPageStarted showed.
            webView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            DebugLog.logInfo(TAG, "onPageStarted=" + url);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String request) {
            // Every navigation is loaded in this same WebView. Returning true tells the WebView
            // that the host has handled the request.
            view.loadUrl(request);
            return true;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // QSID 为 61 时,加载失败则隐藏底部撤回按钮
            if (request.isForMainFrame() && app.getQSIDFromMIniFile() == 61 && contentContainer.getChildCount() == 3) {
                // Index 2 is the slot where initParams inserted the bottom bar. Because of the
                // isForMainFrame test, failures of subresources leave the bar visible.
                contentContainer.getChildAt(2).setVisibility(View.GONE);
            }
        }
    }

    private class FullscreenChromeClient extends WebChromeClient {

        /**
         * Both fields are non-null only while a full-screen view is shown, between
         * onShowCustomView and onHideCustomView.
         */
        private CustomViewCallback customViewCallback;
        private View customView;

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            super.onShowCustomView(view, callback);
            // Only one custom view is accepted at a time. A second request is declined at once
            // through its own callback.
            if (customView == null) {
                customView = view;
                contentContainer.addView(customView);
                customViewCallback = callback;
                webView.setVisibility(View.GONE);
                // Forcing landscape leads to onConfigurationChanged, which hides the title bar and
                // makes the window full screen.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                return;
            }
            callback.onCustomViewHidden();
        }

        @Override
        public void onHideCustomView() {
            // Runs even when no custom view is recorded, so the page is always restored.
            webView.setVisibility(View.VISIBLE);
            if (customView == null) {
                return;
            }
            customView.setVisibility(View.GONE);
            contentContainer.removeView(customView);
            // The WebView is told that the view has gone, and the field is cleared so the next
            // onShowCustomView is accepted.
            customViewCallback.onCustomViewHidden();
            customView = null;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            super.onHideCustomView();
        }

    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // The layout must be set before initParams, because every findViewById call there depends
        // on it.
        setContentView(R.layout.ql_activity_webview_new);
        initParams();
    }

    @Override

    public void onMessage(Message msg) {

    }

    /**
     * Left empty; all view and listener setup happens in initParams.
     */
    @Override
    protected void initView() {

    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void initOther() {

    }

}
