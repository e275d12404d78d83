/*
 * Base for skinned fragments. onCreate applies the status bar style and calls the subclass's
 * initData. onCreateView then inflates getLayoutId(), sets the shared app reference and screen
 * metrics, and calls initViews and then initListeners. Subclasses therefore set up data before any
 * view exists, and views before listeners. A loading dialog held in a public field is cancelled
 * and released in onDestroy, and error texts from MessageHandler are shown as toasts.
 */
package com.sellalia.common.basenew;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.feng.skin.manager.base.SkinBaseFragment;

import com.datong.fz.R;
import com.gyf.immersionbar.ImmersionBar;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.utils.DisplayUtils;
import com.sellalia.utils.LoadingDialog;
import com.sellalia.utils.ToastUtils;

public abstract class BaseFragment extends SkinBaseFragment implements MessageHandler {

    protected QlMobileApp app;
    protected View rootView;
    public LoadingDialog loadingDialog;

    private void initApp() {
        // Set here, not at construction, so app is still null while initData runs from onCreate;
        // subclasses can rely on it only from onCreateView onward.
        app = QlMobileApp.getInstance();

        getActivity();
        DisplayUtils.initScreenSize(getActivity());
        DisplayUtils.initDensity(getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        QlMobileApp.getInstance().mConfigInfo.getQsId();

        initImmersionBar();

        initData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the container adds the returned view itself, so attaching
        // here would add it a second time.
        rootView = inflater.inflate(getLayoutId(), container, false);

        initApp();

        initViews();

        initListeners();

        return rootView;
    }


    public abstract int getLayoutId();

    /**
     * 初始化控件
     */
    public abstract void initViews();

    /**
     * 初始化数据
     */
    protected abstract void initData();

    /**
     * 初始化事件监听
     */
    public abstract void initListeners();

    /**
     * 初始化沉浸式风格
     */
    private void initImmersionBar() {
        try {
            ImmersionBar immersionBar = ImmersionBar.with(this);
            immersionBar.statusBarColor(R.color.ql_title_bg);

            //设置状态栏字体颜色
            String statusBarTextIsWhite = getResources().getString(R.string.ql_statusbar_text_is_white);
            // Dark font is used unless the resource string is exactly "true", so any other value
            // gives dark text on the title-bar colour.
            immersionBar.statusBarDarkFont(!TextUtils.equals(statusBarTextIsWhite, "true"));
            immersionBar.fitsSystemWindows(true);
            immersionBar.init();
        } catch (Exception e) {
            // Any failure while styling the bar is only logged, so fragment creation still goes
            // on.
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        dismissLoadingDialog();
    }


    @Override
    public void handlerMsg(Message msg) {
    }

    @Override
    public void showErrorMessage(String errorInfo) {
        ToastUtils.showToast(getActivity(), errorInfo);
    }

    public void dismissLoadingDialog() {
        try {
            if (loadingDialog != null) {
                // Cancel runs before dismiss, and the field is cleared so a second call does
                // nothing.
                loadingDialog.cancel();
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
