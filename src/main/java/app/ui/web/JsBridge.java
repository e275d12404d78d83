/*
 * Exposes two methods to page JavaScript once registered with a WebView. One finishes the host
 * activity, and the other passes a URL to an optional listener. WebView runs these calls on its
 * own background thread, not the main thread.
 */
package app.ui.web;

import android.app.Activity;
import android.webkit.JavascriptInterface;

/**
 * 供 H5 页面调用的 JavaScript 接口
 */
public class JsBridge {
    private Activity activity;

    // 定义回调接口
    public interface PageJumpListener {
        void onJumpToPage(String url);
    }

    private PageJumpListener jumpListener;

    // 构造函数
    public JsBridge(Activity activity) {
        this.activity = activity;
    }


    public JsBridge(Activity activity, PageJumpListener jumpListener) {
        this.activity = activity;
        this.jumpListener = jumpListener;
    }

    @JavascriptInterface // 标记方法，允许 JavaScript 调用
    public void clickBack() {
        if (activity != null) {
            activity.finish();
        }
    }

    @JavascriptInterface
    public void jumpToPage(String url) {
        // When built without a listener, page jumps are ignored.
        if (jumpListener != null) {
            jumpListener.onJumpToPage(url);
        }
    }

}
