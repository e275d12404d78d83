/*
 * Lets the user apply for a buy quota on one of two markets. Picking a market requests the current
 * quota, and the reply fills two limit labels and stores the maximum. Submitting checks the typed
 * amount against that maximum before the application is sent. Requests and replies share
 * mApp.mTradeqqNet, which is pointed at this activity's handler before each send, so replies
 * arrive in onMessage keyed by msg.arg1 and msg.arg2. maxQuota and marketType carry state between
 * the query reply, the market picker and the submit check, and views must be bound in initData
 * before initParams and initApp use them.
 */
package com.sellalia.options.activity;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sellalia.utils.StringUtils;

import trade.protocol.RecordSet;

import com.datong.fz.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.QuotaBean;
import com.sellalia.utils.AmountFormatter;

/*
 * 买入额度申请
 */
public class PurchaseLimitApplicationActivity extends BaseActivity implements View.OnClickListener, PopupWindow.OnDismissListener {

    private TextView tv_back, tv_title, tv_market;
    private EditText edt_inputamount;
    private TextView text_submit;
    private TextView text_MaximumLimit; //最大申请额度
    private TextView text_BuyinLimit; //买入申请额度
    private PopupWindow ppw_market;
    private QlMobileApp mApp;
    /**
     * Raw maximum from the last quota reply; while it is still "0", every positive amount fails
     * the upper-bound check in submitApplication.
     */
    private String maxQuota = "0";
    //市场类型
    private int marketType = 1;


    /**
     * 初始化各个控件
     */
    private void initScreenMetrics() {
        tv_back = findViewById(R.id.tv_back);
        tv_title = findViewById(R.id.tv_title);
        tv_market = findViewById(R.id.tv_market);
        edt_inputamount = findViewById(R.id.edt_inputamount);
        text_submit = findViewById(R.id.text_submit);
        text_MaximumLimit = findViewById(R.id.text_MaximumLimit);
        text_BuyinLimit = findViewById(R.id.text_BuyinLimit);
        // Submit starts disabled; only the TextWatcher set up in initOther enables it, once the
        // input is a positive number.
        text_submit.setEnabled(false);
    }

    /**
     * 提交买入额度申请
     */
    private void initStatusBar() {
        // Sends the buy quota application built from the account, the mapped market and the typed
        // amount; submitApplication calls it only after both amount checks pass.
        QuotaBean mQuotaBean = new QuotaBean();
        mQuotaBean.zjzh = mApp.qqAccountInfo.mBasicInfo.ZJZH;
        mQuotaBean.tradePwd = mApp.qqAccountInfo.mBasicInfo.PassWord;
        // Markets 1 and 2 pass through, 18 maps to 1 and 19 maps to 2; any other marketType leaves
        // market as the new bean holds it.
        if (marketType == 1 || marketType == 2) {
            mQuotaBean.market = marketType;
        } else if (marketType == 18) {
            mQuotaBean.market = 1;
        } else if (marketType == 19) {
            mQuotaBean.market = 2;
        }
        mQuotaBean.buyQuotaAmount = edt_inputamount.getText().toString();

        // The handler is reattached before each send so the reply reaches this activity's
        // onMessage.
        mApp.mTradeqqNet.setHandler(handler);
        mApp.mTradeqqNet.sendQuota84(mQuotaBean);
    }

    /**
     * 请求额度
     */
    private void requestQuota() {
        // Builds the quota query with the same account and market mapping as the application; the
        // reply is shown by showQueryResult.
        QuotaBean mQuotaBean = new QuotaBean();

        mQuotaBean.zjzh = mApp.qqAccountInfo.mBasicInfo.ZJZH;
        mQuotaBean.tradePwd = mApp.qqAccountInfo.mBasicInfo.PassWord;
        if (marketType == 1 || marketType == 2) {
            mQuotaBean.market = marketType;
        } else if (marketType == 18) {
            mQuotaBean.market = 1;
        } else if (marketType == 19) {
            mQuotaBean.market = 2;
        }

        mApp.mTradeqqNet.setHandler(handler);
        mApp.mTradeqqNet.sendQuota6(mQuotaBean);


    }

    /**
     * 买入额度申请
     */
    private void submitApplication() {
        try {
            //申请金额不能大于最大可申请
            String strInputamount = edt_inputamount.getText().toString();
            // Compared as doubles: with maxQuota "50000", an input of "60000" is rejected here; a
            // non-numeric maxQuota or input throws, lands in the catch below, and nothing is sent.
            if (Double.parseDouble(strInputamount) > Double.parseDouble(maxQuota)) {
                showToast("申请额度不能超过最大可申请额度");
                return;
            }

            //申请额度必须是1万的倍数
            double m = Double.parseDouble(strInputamount) % 10000;
            // Example: 25000 % 10000 leaves 5000 and is rejected, while 30000 leaves 0 and goes on
            // to initStatusBar.
            if (m != 0) {
                showToast("申请额度必须是1万的整数倍");
                return;
            }

            initStatusBar();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wires the three popup entries to onClick, so market picks and cancel share the activity's
     * click dispatch.
     */
    private void bindPopupListeners(View view) {
        TextView tv_market_shanghai = view.findViewById(R.id.tv_market_shanghai);
        TextView tv_market_shegnzheng = view.findViewById(R.id.tv_market_shegnzheng);
        TextView tv_cancel = view.findViewById(R.id.tv_cancel);
        tv_market_shanghai.setOnClickListener(this);
        tv_market_shegnzheng.setOnClickListener(this);
        tv_cancel.setOnClickListener(this);

    }

    @Override
    public void onDismiss() {
        // Restores the full window alpha that showMarketPopup lowered to 0.5 while the market
        // picker was open.
        this.setWindowAlpha(1.0f);
    }

    @Override
    public void onClick(View view) {
        // All clicks are routed by view id, covering both the activity's own views and those
        // inside the popup bound by bindPopupListeners.
        int id = view.getId();
        if (id == R.id.tv_back) {
            finish();
        } else if (id == R.id.text_submit) {
            submitApplication();
        } else if (id == R.id.tv_market) {
            showMarketPopup(view);
        } else if (id == R.id.tv_market_shanghai) {
            // Choosing a market updates the state used by both requests; initApp then blanks the
            // limit labels and queries the new market before the popup closes.
            marketType = 1;
            tv_market.setText("上证");
            initApp();
            if (null != ppw_market) ppw_market.dismiss();
        } else if (id == R.id.tv_market_shegnzheng) {
            marketType = 2;
            tv_market.setText("深证");
            initApp();
            if (null != ppw_market) ppw_market.dismiss();
        } else if (id == R.id.tv_cancel) {
            if (null != ppw_market) ppw_market.dismiss();
        }
    }


    @Override
    protected void initListener() {
        initApp();
    }

    @Override
    protected void initView() {

    }

    /**
     * 初始化参数值
     */
    @Override
    protected void initParams() {
        tv_title.setText("买入额度申请");
        // requestQuota and initStatusBar dereference mApp, so this has to run before any quota
        // request is sent.
        mApp = QlMobileApp.getInstance();
    }

    /**
     * 设置点击与输入监听
     */
    @Override
    protected void initOther() {
        tv_back.setOnClickListener(this);
        tv_market.setOnClickListener(this);
        text_submit.setOnClickListener(this);
        // Re-evaluates whether submit is allowed after every edit of the amount.
        edt_inputamount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String strInputamount = editable.toString();
                if (!StringUtils.isEmpty(strInputamount)) {
                    if (StringUtils.isNumeric(strInputamount)) {
                        // Example: "0" leaves submit disabled and "20000" enables it; text that
                        // StringUtils.isNumeric rejects also disables it.
                        if (Double.parseDouble(strInputamount) > 0) {
                            text_submit.setEnabled(true);
                        } else {
                            text_submit.setEnabled(false);
                        }
                    } else {
                        text_submit.setEnabled(false);
                    }
                } else {
                    text_submit.setEnabled(false);
                }
            }
        });
    }

    public void initApp() {
        // Empty arguments show both templates blank while the new query is pending;
        // showQueryResult fills them in when the reply arrives.
        text_MaximumLimit.setText(String.format(appContext.getResources().getString(R.string.mred_maximum_applicable_limit), "", ""));
        text_BuyinLimit.setText(String.format(appContext.getResources().getString(R.string.mred_buying_applicable_limit), "", ""));
        tv_market.setText(getMarketName(marketType));
        requestQuota();
    }

    /**
     * 初始化界面数据
     *
     * @param savedInstanceState
     */
    @Override
    protected void initData(Bundle savedInstanceState) {
        // The layout must be set and views bound here, since initParams and initOther use
        // tv_title, tv_back and the other view fields.
        setContentView(R.layout.ql_activity_purchaselimitapplication);
        initScreenMetrics();
    }

    @Override
    public void onMessage(Message msg) {
        // Only what 100 is handled: arg2 18 with arg1 6 is taken as the quota query reply, and
        // arg2 16 with arg1 84 as the application reply, each carrying a RecordSet.
        if (msg.what == 100) { //查询结果
            if (msg.arg2 == 18 && msg.arg1 == 6 && msg.obj instanceof RecordSet) {//额度查询返回
                RecordSet record = (RecordSet) msg.obj;
                showQueryResult(record);
            } else if (msg.arg2 == 16 && msg.arg1 == 84 && msg.obj instanceof RecordSet) { //额度申请 返回
                RecordSet record = (RecordSet) msg.obj;
                // After an application the toast shows field 193 of the reply, and initApp
                // re-queries so the limits shown match the new state.
                showToast("委托编号:" + record.getText(193));
                initApp();
            }
        }
    }

    private void showQueryResult(RecordSet record) {

        //最大可申请额度
        maxQuota = record.getText(2123);

        // Field 2123 serves both as maxQuota for the submit check and as the text of the maximum
        // label; field 2124 fills the buy label.
        String remark = record.getText(2123);
        String remarkMoney = record.getText(2124);

        String applyMaxQuota;
        String applyBuyQuota;
        // Numeric values use the two-slot template with the raw value and its AmountFormatter
        // form; anything else, including empty, goes unchanged into the one-slot alternate
        // template.
        if (!StringUtils.isEmpty(remark) && StringUtils.isNumeric(remark)) {
            applyMaxQuota = String.format(appContext.getResources().getString(R.string.mred_maximum_applicable_limit), remark, AmountFormatter.formatAmount(remark));
        } else {
            applyMaxQuota = String.format(appContext.getResources().getString(R.string.mred_maximum_applicable_limit1), remark);
        }
        if (!StringUtils.isEmpty(remarkMoney) && StringUtils.isNumeric(remarkMoney)) {
            applyBuyQuota = String.format(appContext.getResources().getString(R.string.mred_buying_applicable_limit), remarkMoney, AmountFormatter.formatAmount(remarkMoney));
        } else {
            applyBuyQuota = String.format(appContext.getResources().getString(R.string.mred_buying_applicable_limit1), remarkMoney);
        }
        text_MaximumLimit.setText(applyMaxQuota);
        text_BuyinLimit.setText(applyBuyQuota);
    }

    /**
     * 市场
     */
    private void showMarketPopup(View view) {
        // 一个自定义的布局，作为显示的内容
        if (null != ppw_market && ppw_market.isShowing()) {
            // Returning while the popup is showing stops repeated taps from stacking a second
            // popup and dimming the window again.
            return;
        }
        View contentView = LayoutInflater.from(this).inflate(
                R.layout.view_marketpopupwindow, null);
        ppw_market = new PopupWindow(contentView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background drawable together with outside touch lets a tap outside the popup dismiss
        // it, which then runs onDismiss.
        ppw_market.setBackgroundDrawable(new BitmapDrawable());
        ppw_market.setFocusable(true);
        ppw_market.setOutsideTouchable(true);
        /*
         * 设置pop入场动画
         */
        ppw_market.setAnimationStyle(R.style.PopupWindow);
        /*
         * 设置pop出现的位置
         */
        ppw_market.showAtLocation(view, Gravity.BOTTOM, 0, 0);
        ppw_market.setOnDismissListener(this);
        //设置监听
        bindPopupListeners(contentView);
        // Dims the activity while the picker is open; onDismiss sets alpha back to 1.
        this.setWindowAlpha(0.5f);
    }

    public void setWindowAlpha(float alpha) {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = alpha;
        // The dim flag is added on every call, including the restore to 1.0, so it stays set after
        // the first popup.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setAttributes(params);
    }

    /**
     * 根据市场类型，返回市场名
     *
     * @param market
     * @return
     */
    public String getMarketName(int market) {
        // Codes other than 1 and 2 give an empty name.
        String marketName = "";
        if (market == 1) {
            marketName = "上证";
        } else if (market == 2) {
            marketName = "深证";
        }
        return marketName;
    }
}
