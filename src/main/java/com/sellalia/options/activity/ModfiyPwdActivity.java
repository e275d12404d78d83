/*
 * Lets the user change one of several passwords for one of two accounts, qq or gp. initParams
 * reads the account and password type from the intent and binds the three input fields. modfiyPwd
 * checks those fields and then calls requestModifyPwd, which sends the change through that
 * account's trade network object with this activity's handler attached. The reply comes back in
 * onMessage, which on success updates the cached password for type 1 and clears the inputs.
 */
package com.sellalia.options.activity;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.datong.fz.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.AccountInfo;
import com.sellalia.common.bean.ModfiyPwdBean;

public class ModfiyPwdActivity extends BaseActivity {

    private EditText oldPwdInput;
    private EditText newPwdInput;
    private EditText confirmPwdInput;

    /**
     * Overwritten from the "modfiy_pwd" extra; true selects qqAccountInfo and mTradeqqNet, false
     * selects the gp counterparts.
     */
    private boolean isQqAccount = true;
    /**
     * Read from "pwd_type" and -1 when absent; only type 1 is checked locally against the cached
     * password and written back to the cache on success.
     */
    private int pwdType;

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_modfiy_pwd);
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initListener() {

    }

    /**
     * Stops at the first failed check and shows a toast for it: empty old password, wrong old
     * password (type 1 only), empty new, empty confirm, new differs from confirm, new equals old.
     * Every value is trimmed, so " abc " and "abc" count as equal.
     */
    public void modfiyPwd(View v) {
        //原密码过滤
        String oldPwd = oldPwdInput.getText().toString().trim();
        if (TextUtils.isEmpty(oldPwd)) {
            showToastMessage("请输入原密码");
            return;
        }

        //判断是否是交易密码
        if (pwdType == 1) {
            // Other types are not checked locally; the server gets whatever old password was
            // typed.
            if (!oldPwd.equals(isQqAccount ? app.qqAccountInfo.mBasicInfo.PassWord : app.gpAccountInfo.mBasicInfo.PassWord)) {
                showToastMessage("原密码输入错误");
                return;
            }
        }

        //新密码过滤
        String newPwd = newPwdInput.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToastMessage("请输入新密码");
            return;
        }

        //确认密码过滤
        String confirmPwd = confirmPwdInput.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            showToastMessage("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showToastMessage("新密码与确认密码不一致,请重新输入");
            return;
        }

        // Example: old "123456" with new and confirm both "123456" passes the match check above
        // but stops here.
        if (TextUtils.equals(newPwd, oldPwd)) {
            showToastMessage("新旧密码一致,请重新输入新交易密码");
            return;
        }

        requestModifyPwd(oldPwd, newPwd, pwdType);
    }

    @Override
    protected void initOther() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps this window out of screenshots and screen recordings when the config
        // asks for it.
        if (QlMobileApp.getInstance().mConfigInfo.getScreensInPwdDisabled()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    protected void initParams() {
        isQqAccount = getIntent().getBooleanExtra("modfiy_pwd", true);
        pwdType = getIntent().getIntExtra("pwd_type", -1);

        String title = "";
        // Type 1 means trade password, 4 command password and 2 funds password; any other value
        // leaves the title empty.
        if (pwdType == 1) {
            title = "修改交易密码";
        } else if (pwdType == 4) {
            title = "修改口令密码";
        } else if (pwdType == 2) {
            title = "修改资金密码";
        }

        ((TextView) findViewById(R.id.tv_title)).setText(title);
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        oldPwdInput = findViewById(R.id.et_pwd);
        newPwdInput = findViewById(R.id.et_newPwd);
        confirmPwdInput = findViewById(R.id.et_confirmPwd);
    }

    @Override
    public void onMessage(Message msg) {
        // Only what 100 with arg1 25 is handled, as success; any other message does nothing here.
        if (msg.what == 100) {
            if (msg.arg1 == 25) {
                showToastMessage("修改成功");
                // Reads the field trimmed, matching the value the request sent.
                String newPassword = newPwdInput.getText().toString().trim();
                // Updating the cache keeps later type-1 checks, and the tradePwd sent by later
                // requests, in step with the new password.
                if (isQqAccount) {
                    if (pwdType == 1) {
                        app.qqAccountInfo.mBasicInfo.PassWord = newPassword;
                    }
                } else {
                    if (pwdType == 1) {
                        app.gpAccountInfo.mBasicInfo.PassWord = newPassword;
                    }
                }
                oldPwdInput.setText("");
                newPwdInput.setText("");
                confirmPwdInput.setText("");
            }
        }
    }

    /**
     * Both branches fill the bean the same way: tradePwd carries the cached account password,
     * while pwd and newPwd carry the entered values. The qq branch calls requestModifyPwd and the
     * gp branch calls changePassword.
     */
    private void requestModifyPwd(String oldPwd, String newPwd, int pwdType) {
        showLoading("");
        if (isQqAccount) {
            // The handler is set before sending so the reply can reach onMessage.
            app.mTradeqqNet.setHandler(handler);

            ModfiyPwdBean bean = new ModfiyPwdBean();
            bean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
            bean.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
            bean.pwd = oldPwd;
            bean.newPwd = newPwd;
            bean.pwdType = pwdType;
            app.mTradeqqNet.requestModifyPwd(bean);
        } else {
            app.mTradegpNet.setHandler(handler);
            ModfiyPwdBean bean = new ModfiyPwdBean();
            bean.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
            bean.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
            bean.pwd = oldPwd;
            bean.newPwd = newPwd;
            bean.pwdType = pwdType;
            app.mTradegpNet.changePassword(bean);
        }
    }
}
