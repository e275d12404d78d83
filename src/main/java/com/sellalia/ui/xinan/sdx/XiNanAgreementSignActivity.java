/*
 * Shows the investor confirmation text held in the qq account info and lets the user sign it,
 * optionally confirmed by an SMS code. The SMS section is visible only when the account's
 * CACheckInfo is "1", and requestSmsCode disables its button during a 61-second countdown. On
 * confirm, from_where 1 first verifies the code and then sends mutual value "6" when that reply
 * arrives; any other from_where sends that value at once. The reply to the mutual value finishes
 * the screen with RESULT_OK. Cancel, back and the back control finish it with result code 101.
 */
package com.sellalia.ui.xinan.sdx;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import trade.protocol.RequestBuilder;

import com.datong.fz.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.SdxInfo;

import java.util.Locale;

public class XiNanAgreementSignActivity extends BaseActivity implements View.OnClickListener {

    private Button obtainCodeButton, confirmButton, cancelButton;
    private EditText codeInput;
    private LinearLayout smsLayout;
    /**
     * Read from the "from_where" extra in initView. The value 1 routes confirmation through SMS
     * verification, and it is the only case in which requestSmsCode sends anything.
     */
    private int fromWhere;

    private void confirmSigning() {
        // An empty code is rejected only while the SMS section is shown; when it is hidden,
        // confirm goes ahead with no code.
        if (TextUtils.isEmpty(codeInput.getText()) && smsLayout.getVisibility() == View.VISIBLE) {
            Toast.makeText(activity, "请输入验证码", Toast.LENGTH_SHORT).show();
        } else {
            if (fromWhere == 1) {
                SdxInfo sdxInfo = new SdxInfo();
                app.mTradeqqNet.setHandler(handler);
                sdxInfo.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
                sdxInfo.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
                sdxInfo.smsCode = codeInput.getText().toString();
                //验证获取的验证码
                RequestBuilder.sendSmsVerifyRequest(app.mTradeqqNet, sdxInfo);
            } else {
                submitMutualValue("6");
            }
        }
    }

    private void closeWithCancel() {
        // XiNanSDXManageActivity finishes only on RESULT_OK, so 101 leaves the menu open.
        setResult(101);
        finish();
    }

    private void finishWithSuccess() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * This always uses the qq network and account, whatever fromWhere is.
     */
    private void submitMutualValue(String type) {
        showLoading("正在加载");
        app.mTradeqqNet.setHandler(handler);

        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        sdxInfo.mutualValue = type;
        app.mTradeqqNet.requestSdx4(sdxInfo);
    }

    /***
     * 发送验证码
     */
    private void requestSmsCode() {
        // The button is disabled and the countdown starts before the request, even when fromWhere
        // is not 1 and no request is sent.
        obtainCodeButton.setEnabled(false);
        countDownTimer.start();
        SdxInfo sdxInfo = new SdxInfo();
        if (fromWhere == 1) {
            app.mTradeqqNet.setHandler(handler);
            sdxInfo.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
            sdxInfo.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
            RequestBuilder.sendSmsCodeRequest(app.mTradeqqNet, sdxInfo);
        }
    }

    @Override
    public void onBackPressed() {
        closeWithCancel();
    }

    @Override
    protected void initView() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            fromWhere = bundle.getInt("from_where");
        }
    }

    @Override
    protected void initParams() {
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                XiNanAgreementSignActivity.this.closeWithCancel();
            }
        });
        TextView titleView = findViewById(R.id.tv_title);
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            titleView.setText(bundle.getString("title_name"));
        }

        TextView cNoteView = findViewById(R.id.tv_agreement_content);
        QlMobileApp qlMobileApp = QlMobileApp.getInstance();
        // This text is stored in InvestorConfirmBook before launch, for example by
        // XiNanSDXManageActivity.onResult from its field 29.
        String susTxt = qlMobileApp.qqAccountInfo.mBasicInfo.InvestorConfirmBook;
        cNoteView.setText(susTxt);

        obtainCodeButton = findViewById(R.id.btn_obtain_code);
        obtainCodeButton.setOnClickListener(this);

        confirmButton = findViewById(R.id.btn_ok);
        confirmButton.setOnClickListener(this);

        cancelButton = findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(this);

        codeInput = findViewById(R.id.etxt_input_code);

        smsLayout = findViewById(R.id.ll_sms_parent_view);
        TextView smsName = findViewById(R.id.tv_smsname);
        // Only the value "1" shows the SMS input and its label. That visibility is what
        // confirmSigning checks before requiring a code.
        if ("1".equals(app.qqAccountInfo.mBasicInfo.CACheckInfo)){
            smsLayout.setVisibility(View.VISIBLE);
            smsName.setVisibility(View.VISIBLE);
        }else {
            smsLayout.setVisibility(View.GONE);
            smsName.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.xinan_activity_agreement_sign);
    }

    @Override
    public void onMessage(Message msg) {
        // what 100 carries request replies that arg1 tells apart; 42 acknowledges that the SMS was
        // sent.
        switch (msg.what) {
            case 100:
                switch (msg.arg1) {
                    case 42:
                        Toast.makeText(activity, "短信验证码已发", Toast.LENGTH_SHORT).show();
                        break;
                    case 43:
                        // After the code is verified (arg1 43) the mutual value is sent; the
                        // screen closes only on its reply (arg1 4).
                        submitMutualValue("6");
                        break;
                    // arg1 4 is the reply to the mutual value [1,4] and ends the screen with RESULT_OK.
                    case 4:
                        finishWithSuccess();
                        break;
                }
                break;
            case 102:
                // 信息提示
                Toast.makeText(activity, "" + msg.obj, Toast.LENGTH_SHORT).show();
                break;
        }

    }

    @Override
    protected void initListener() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_obtain_code://获取验证码
                requestSmsCode();
                break;
            case R.id.btn_ok://签署
                confirmSigning();
                break;
            case R.id.btn_cancel://取消
                closeWithCancel();
                break;
        }
    }

    /**
     * Runs for 61 seconds with one tick per second. Each tick shows the remaining whole seconds,
     * and onFinish re-enables the button and restores its label.
     */
    CountDownTimer countDownTimer = new CountDownTimer(61 * 1000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            obtainCodeButton.setText(String.format(Locale.getDefault(), "%d秒", millisUntilFinished / 1000));
        }

        @Override
        public void onFinish() {
            obtainCodeButton.setEnabled(true);
            obtainCodeButton.setText(getString(R.string.button_obtain_code));
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopped so that no tick or finish runs against the button of this destroyed screen.
        countDownTimer.cancel();
    }

    @Override
    protected void initOther() {

    }
}
