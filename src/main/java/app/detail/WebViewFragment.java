/*
 * Hosts a WebView that loads a URL passed in its arguments, with an optional title bar and support
 * for fullscreen video. newInstance packs url, javaScriptName and title into the arguments.
 * findViews binds the views and reads those arguments, then updates the title bar and configures
 * and loads the page, so the views are bound before they are used. Page callbacks drive the
 * progress bar. The chrome client swaps a fullscreen custom view into the container and forces
 * landscape, and onConfigurationChanged responds by hiding the title bar and going fullscreen.
 */
package app.detail;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellalia.utils.StringUtils;

import com.datong.fz.R;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.OrientationUtils;

public class WebViewFragment extends BaseFragment {
    public final static String TAG = WebViewFragment.class.getSimpleName();

    /**
     * 参数版
     *
     * @param url            地址
     * @param javaScriptName 给js注入的接口名称
     * @param title          标题
     */
    public static WebViewFragment newInstance(String url, String javaScriptName, String title) {
        Bundle mBundle = new Bundle();
        mBundle.putString("url", url);
        mBundle.putString("javaScriptName", javaScriptName);
        mBundle.putString("title", title);
        WebViewFragment webViewFragment = new WebViewFragment();
        webViewFragment.setArguments(mBundle);
        return webViewFragment;
    }

    private FrameLayout container;
    private WebView webView;
    private TextView titleView;
    private ProgressBar progressBar;

    /**
     * Default interface name, kept when the argument is empty.
     */
    private String javaScriptName = "Android";
    private String url;
    private String title;

    RelativeLayout titleBar;

    /**
     * Must run after findViews has bound webView. The fragment itself is registered under
     * javaScriptName, and a page loads only when url is non-empty. LOAD_NO_CACHE makes each load
     * bypass the cache.
     */
    private void initBase() {
        webView.setWebChromeClient(new ChromeClient());
        webView.setWebViewClient(new PageClient());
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
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheMaxSize(8 * 1024 * 1024);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.addJavascriptInterface(this, javaScriptName);
        if (!StringUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    /**
     * The bar is shown only when a title is set.
     */
    private void updateTitleBar() {
        if (StringUtils.isEmpty(title)) {
            titleBar.setVisibility(View.GONE);
        } else {
            titleBar.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        int orientation = configuration.orientation;
        // Landscape hides the title bar and goes fullscreen. Portrait restores the bar according
        // to the title and leaves fullscreen. Other orientations change nothing.
        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE://横屏
                titleBar.setVisibility(View.GONE);
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                break;
            case Configuration.ORIENTATION_PORTRAIT://竖屏
                updateTitleBar();
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                break;
        }
    }

    @Override
    public void handleResultMessage(Message msg) {

    }

    @Override
    public int getLayoutId() {
        return R.layout.ql_activity_webview_new;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Child views are removed and the WebView is destroyed, so it is released along with the
        // fragment.
        if (webView != null) {
            webView.removeAllViews();
            webView.destroy();
        }
    }

    @Override
    public void initAdapter() {

    }

    @Override
    public void findViews() {
        container = rootView.findViewById(R.id.mFrameLayout);
        webView = rootView.findViewById(R.id.webview);
        titleBar = rootView.findViewById(R.id.rl_title);
        titleView = rootView.findViewById(R.id.tv_title);
        TextView backView = rootView.findViewById(R.id.tv_back);
        progressBar = rootView.findViewById(R.id.progressBar);

        // Each argument replaces its default only when it is non-empty.
        Bundle intent = getArguments();
        if (intent != null) {
            if (!StringUtils.isEmpty(intent.getString("javaScriptName"))) {
                javaScriptName = intent.getString("javaScriptName");
            }
            if (!StringUtils.isEmpty(intent.getString("url"))) {
                url = intent.getString("url");
            }
            if (!StringUtils.isEmpty(intent.getString("title"))) {
                title = intent.getString("title");
            }
        }
        updateTitleBar();
        initBase();
    }


    private class PageClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            webView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            DebugLog.logInfo(TAG, "onPageStarted=" + url);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link loads in this same WebView, which keeps navigation inside the fragment.
            view.loadUrl(url);
            return true;
        }
    }

    private class ChromeClient extends WebChromeClient {

        /**
         * The fullscreen view currently shown and its callback; customView is null when none is
         * shown.
         */
        private View customView;
        private CustomViewCallback callback;

        @Override
        public void onHideCustomView() {
            webView.setVisibility(View.VISIBLE);
            // With no custom view, only the WebView is made visible again.
            if (customView == null) {
                return;
            }
            customView.setVisibility(View.GONE);
            container.removeView(customView);
            callback.onCustomViewHidden();
            customView = null;
            setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            super.onHideCustomView();
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            super.onShowCustomView(view, callback);
            // A second request while one view is already shown is declined at once through its own
            // callback.
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }
            customView = view;
            container.addView(customView);
            this.callback = callback;
            webView.setVisibility(View.GONE);
            setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }


    /**
     * 设置屏幕方向
     */
    public void setScreenOrientation(int orientation) {
        // On API 26 and later, the orientation change is skipped for translucent or floating
        // activities, as the log message notes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && OrientationUtils.isTranslucentOrFloating(getActivity())) {
            DebugLog.logInfo(TAG, "api 26 全屏横竖屏切换 crash");
            return;
        }
        getActivity().setRequestedOrientation(orientation);

    }

}
