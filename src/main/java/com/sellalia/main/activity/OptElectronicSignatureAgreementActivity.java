/*
 * Shows the electronic signature agreement as an image in a WebView, together with the current
 * signing state, and lets the user send a signing request after ticking a checkbox. The intent's
 * "is_stock" flag decides, through getTradeNet, which account's credentials and which trade
 * connection every request uses. A status request is sent each time the screen resumes. Replies
 * come back as Messages, either through the handler or wrapped in EventBus events passed by
 * onEvent, and all of them go through onMessage. There, the status reply sets signState and the
 * label, and the confirm button reads signState to decide between a dialog and a new request.
 */
package com.sellalia.main.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import trade.protocol.RecordSet;
import trade.protocol.RequestBuilder;
import net.valsarex.trade.TradeConnection;

import com.datong.fz.R;
import com.sellalia.common.app.IClickCallBack;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.base.MessageParams;
import com.sellalia.common.bean.AccountInfo;
import com.sellalia.common.bean.TradeBaseBean;
import com.sellalia.utils.DialogUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 电子签名约定书
 */
public class OptElectronicSignatureAgreementActivity extends BaseActivity {
    private TextView typeText;//签名类别
    private Button confirmButton;//确定
    private CheckBox checkBox;
    private int signState = -1;//签名状态
    private boolean isStock; //是否使用股票账户
    private WebView webView;
    private ProgressBar progressBar;

    /**
     * Sends sendHistoryRequest with the chosen account's credentials and directs the reply to this
     * activity's handler. onResume calls it, so the label is refreshed each time the screen comes
     * back.
     */
    private void initScreenMetrics() {
        TradeBaseBean bean=new TradeBaseBean();
        TradeConnection tradeNet = getTradeNet(bean);
        tradeNet.setHandler(handler);
        RequestBuilder.sendHistoryRequest(tradeNet, bean);

    }

    /**
     * Sends sendTradeQuery on the same kind of connection. It is called only from the confirm
     * button when signState is not 0.
     */
    private void initStatusBar() {
        TradeBaseBean bean=new TradeBaseBean();
        TradeConnection tradeNet = getTradeNet(bean);
        tradeNet.setHandler(handler);
        RequestBuilder.sendTradeQuery(tradeNet, bean);

    }

    /**
     * Cancel only closes the dialog, while OK finishes the whole activity, so a confirmed message
     * also leaves the screen.
     */
    private void showDialog(String msg){
        final DialogUtils dialog = new DialogUtils(activity, "提示", msg, null, true);
        dialog.show();
        dialog.setonClick(new IClickCallBack() {
            @Override
            public void onClickCancel() {
                dialog.dismiss();
            }

            @Override
            public void onClickOk() {
                finish();
            }
        });
    }
    /**
     * Sets up the back control and loads a fixed image URL into the WebView. The back listener is
     * registered again in initOther, and because setOnClickListener replaces the earlier listener,
     * the later one is the one that stays.
     */
    private void initApp(){
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OptElectronicSignatureAgreementActivity.this.finish();
            }
        });
        webView = findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();
        settings.setDefaultTextEncodingName("utf-8");
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // A wide viewport together with overview mode scales the image to the screen width.
        // Built-in zoom with hidden controls allows pinch zoom without the on-screen buttons.
        settings.setUseWideViewPort(true);//设定支持viewport
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);//自适应屏幕
        settings.setSupportZoom(true);
        settings.setDisplayZoomControls(false);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);//设置启用缩放
        webView.loadUrl("https://download.broker.example/dzht/dzcmyds.jpg");

        // These callbacks use the progressBar field set in initParams, so that hook must run
        // before the first page event.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
                super.onPageStarted(webView, s, bitmap);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView webView, String s) {
                super.onPageFinished(webView, s);
                progressBar.setVisibility(View.GONE);
            }

            // 不使用自带浏览器加载
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                webView.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(webView, request, error);
                progressBar.setVisibility(View.GONE);
            }
        });
    }
    /**
     * EventBus delivers on the main thread, so messages from this path update the views the same
     * way handler messages do. Events without a Message are ignored.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageParams events) {
        if (events.getMessage() != null) {
            Message msg = events.getMessage();
            onMessage(msg);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
       initScreenMetrics();//请求签名状态
    }

    @Override
    protected void initView() {
        // When the extra is missing, the default false selects the qqAccountInfo branch in
        // getTradeNet.
        isStock = getIntent().getBooleanExtra("is_stock", false);
    }

    @Override
    protected void initListener() {
        initApp();
    }

    @Override
    protected void initParams() {
        ((TextView) findViewById(R.id.tv_title)).setText("电子签名约定书");
        webView = findViewById(R.id.wdView);
        typeText = findViewById(R.id.tv_qianshu_type);
        checkBox = findViewById(R.id.checkbox_qianshu);
        confirmButton = findViewById(R.id.btn_confirm);
        progressBar = findViewById(R.id.pb_loading);
    }

    @Override
    protected void initOther() {
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The confirm button is enabled, and restyled to match, only while the box is ticked, so
        // unticking disables it again.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkBox.isChecked()) {
                    confirmButton.setBackgroundResource(R.drawable.btn_blue_pressed_shape);
                    confirmButton.setEnabled(true);
                }else {
                    confirmButton.setBackgroundResource(R.drawable.btn_darkgray_full);
                    confirmButton.setEnabled(false);
                }
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // signState starts at -1 until the status reply arrives, so a tap before that reply
                // sends the request rather than showing the "already signed" dialog.
                if (signState==0){
                    showDialog("电子签名约定书已经签署成功,无需重复签署!");
                }else {
                    initStatusBar();
                }
            }
        });
    }

    @Override
    protected void initData(Bundle bd) {
        setContentView(R.layout.opt_activity_electronic_signature_agreement);
    }

    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
            case 100:
                // The reply is identified only by the arg1 and arg2 pair inside what 100. Any
                // other pair is ignored.
                if ((msg.arg1 == 24) && (msg.arg2 == 16)) {//获取签名状态
                    RecordSet recordSet = (RecordSet) msg.obj;
                    //0已签名，其他未签名
                    signState = recordSet.getLength(1725);
                    String sign = "";
                    if (signState == 0) {
                        sign = "已签署";
                    } else {
                        sign = "未签署";
                    }
                    typeText.setText(sign);

                } else if ((msg.arg1 == 53) && (msg.arg2 == 1)) {//签署结果
                    // signState is not changed here. Choosing OK finishes the screen, and the next
                    // visit queries the status again.
                    showDialog("电子签名约定书签署成功");
                }
        }

    }
    /**
     * Writes zjzh and tradePwd into the caller's bean and returns the matching connection. For
     * example, with isStock true the bean gets the gpAccountInfo credentials and mTradegpNet is
     * returned. The bean is changed in place, so it must be passed to the request after this call.
     */
    private TradeConnection getTradeNet(TradeBaseBean builder){
        TradeConnection tradeConnection;
        if (isStock){
            builder.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
            builder.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
            tradeConnection = app.mTradegpNet;
        }else {
            builder.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
            builder.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
            tradeConnection = app.mTradeqqNet;
        }
        return tradeConnection;
    }
}
