/*
 * Shows the agreement text and lets the user confirm or cancel signing it. Confirming sends the
 * account's fund account, trade password and MutualBJ value over the shared qq trade connection,
 * with this screen's handler attached. The reply comes back through onMessage. A what-100 message
 * with arg1 4 closes the screen with RESULT_OK, and a what-102 message shows its text. The cancel
 * button, the back arrow and the system back key all close the screen with result code 621. The
 * SMS section is shown only when the account's CACheckInfo is "1".
 */
package com.sellalia.ui.huaan.sdx;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.datong.fz.R;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.SdxInfo;

public class HuaAnAgreementSignActivity extends BaseActivity implements View.OnClickListener {

    private Button obtainCodeButton;
    private Button okButton;
    private Button cancelButton;
    private LinearLayout smsParentView;
    /**
     * Read from the from_where extra in initView. Bundle.getInt gives 0 when the key is absent,
     * and with 0 confirming sends nothing.
     */
    private int fromWhere;

    /**
     * Confirming the agreement sends the sign request; the screen closes with RESULT_OK only when
     * its reply (arg1 4) arrives in onMessage.
     */
    private void signAndFinish() {
        // 协议签署
        sendSignInfo(app.qqAccountInfo.mBasicInfo.MutualBJ);
    }

    /**
     * 提交协议签署信息
     */
    private void sendSignInfo(String mulateKey) {
        // Only the entry path with from_where 1 sends anything; any other value makes this a
        // no-op, and the screen stays open (both callers pass 1).
        if (fromWhere == 1) {
            // The sign reply arrives through this handler, which is how onMessage gets to see it.
            app.mTradeqqNet.setHandler(handler);
            SdxInfo sdxInfo = new SdxInfo();
            sdxInfo.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
            sdxInfo.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
            sdxInfo.mutualValue = mulateKey;

            app.mTradeqqNet.sendSdxInfo(sdxInfo);
        }
    }

    private void cancelSigning() {
        Toast.makeText(activity, "取消协议签署", Toast.LENGTH_SHORT).show();
        // 621 lets the caller tell a cancel apart from RESULT_OK (-1). The platform's
        // RESULT_CANCELED (0) is not used here.
        setResult(621);
        finish();
    }

    @Override
    public void onBackPressed() {
        cancelSigning();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                cancelSigning();
                break;
            case R.id.btn_ok:
                signAndFinish();
                break;
        }
    }

    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
            case 100:
                // Only arg1 4 counts as the sign reply. Any other what-100 message leaves the
                // screen open.
                if (msg.arg1 == 4) {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
                break;
            case 102:
                // Concatenating with "" turns any object into text, so a null obj shows as "null"
                // instead of failing.
                Toast.makeText(activity, "" + msg.obj, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    protected void initListener() {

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
            public void onClick(View view) {
                cancelSigning();
            }
        });
        TextView tv_title = findViewById(R.id.tv_title);

        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            tv_title.setText(bundle.getString("title_name"));
        }

        ((TextView) findViewById(R.id.tv_agreement_content)).setText(app.qqAccountInfo.mBasicInfo.InvestorConfirmBook);
        obtainCodeButton = findViewById(R.id.btn_obtain_code);
        obtainCodeButton.setOnClickListener(this);
        okButton = findViewById(R.id.btn_ok);
        okButton.setOnClickListener(this);
        cancelButton = findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(this);
        smsParentView = findViewById(R.id.ll_sms_parent_view);
        // Only the exact string "1" shows the SMS box. Null or any other value hides it.
        if ("1".equals(app.qqAccountInfo.mBasicInfo.CACheckInfo)) {     // 需要显示短信框
            smsParentView.setVisibility(View.VISIBLE);
        }
        else {
            smsParentView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // initParams looks up views in this layout, so the layout must already be set when it
        // runs.
        setContentView(R.layout.activity_agreement_sign);
    }

    @Override
    protected void initOther() {

    }
}
