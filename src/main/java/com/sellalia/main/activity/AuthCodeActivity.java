/*
 * Activates a phone number: the user passes a locally generated image captcha, requests an SMS
 * code over the option trade connection (fromWhichPage 9) or the stock trade connection (any other
 * value), then enters the code. getVerCode picks the connection and connects; the shared handler
 * answers the first reply by asking for the code, and it stores the returned code or code id in
 * fields that AuthSmsCode reads later. On success the phone is saved, RESULT_OK is set, the number
 * is bound to the trade account and the screen closes. A code must be requested before it can be
 * verified.
 */
package com.sellalia.main.activity;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.sellalia.utils.StringUtils;

import trade.protocol.RecordSet;

import com.datong.fz.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.AuthCodeInfo;
import com.sellalia.login.LoginEvent;
import com.sellalia.utils.CaptchaGenerator;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.ToastManager;
import com.sellalia.utils.ToastUtils;

import org.greenrobot.eventbus.EventBus;

public class AuthCodeActivity extends Activity {

    private EditText mPhoneEdit;

    /**
     * SMS code taken from the reply with arg1 253 (field 21). It stays empty until that reply
     * arrives, and AuthSmsCode then asks the user to request a code first.
     */
    private String smsCode = "";
    /**
     * Code id from the reply with arg1 70 (field 22). It is sent back with the typed code when
     * companyCode is 34 or 52.
     */
    private String verCodeId = "";
    private Button mGetCodeButton;
    private QlMobileApp app;
    /**
     * Set only in getVerCode, from the from_which_page extra with default 9. Before that call it
     * is 0, so AuthSmsCode and bindTradeAccount take the stock (gp) branch.
     */
    private int fromWhichPage;
    private EditText mSmsCodeEdit;
    private CodeCountDownTimer mTimer;
    /**
     * Captured in getVerCode. The success paths save this value, not whatever the phone field
     * holds later.
     */
    private String phone;
    /**
     * Read from the ini key login/qsdm, default 0. Values 34 and 52 switch to server-side code
     * checking, and 35 hides connection-failure messages.
     */
    private int companyCode;
    private IniFile iniFile;
    private EditText mEtAuthCode;
    private ImageView ivAuthCode;
    /**
     * Current captcha text from refreshImageCode. It is set in initViews, so it is non-null before
     * checkImageCode runs.
     */
    private String imageCode;
    private CaptchaGenerator codeGenerator = new CaptchaGenerator();

    /**
     * Checks in a fixed order: empty SMS code, image captcha, the test number, a local match
     * against the received code, server checking for companies 34 and 52, and otherwise an error
     * toast.
     */
    public void AuthSmsCode(View view) {
        // This local shadows the field; this.smsCode is the code received from the server.
        String smsCode = mSmsCodeEdit.getText().toString().trim();
        if (TextUtils.isEmpty(smsCode)) {
            Toast.makeText(this, "请输入短信验证码", Toast.LENGTH_SHORT).show();
            return;
        }

        // checkImageCode has already shown its own toast when it returns true.
        if (checkImageCode()) return;

        // The number in the ql_phone resource together with code 123456 activates without the
        // server and without binding a trade account; getVerCode also sends no request for this
        // number.
        if (getResources().getString(R.string.ql_phone).equals(phone) && "123456".equals(smsCode)) {
            activateTestPhone();
            return;
        }

        // The typed code is non-empty at this point, so an empty stored code never matches.
        if (TextUtils.equals(smsCode, this.smsCode)) {
            app.spUtils.putString("phone", phone);
            Toast.makeText(AuthCodeActivity.this, "手机号码已激活", Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK);
            bindTradeAccount();
            finish();
        } else if (34 == companyCode || 52 == companyCode) {
            AuthCodeInfo authCodeInfo = new AuthCodeInfo();
            authCodeInfo.phone = mPhoneEdit.getText().toString().trim();
            authCodeInfo.authCode = smsCode;
            authCodeInfo.authCodeID = verCodeId;
            if (fromWhichPage == 9) {
                if (app.mTradeqqNet == null) {
                    Toast.makeText(AuthCodeActivity.this, "您输入短信验证码有误", Toast.LENGTH_SHORT).show();
                    return;
                }
                app.mTradeqqNet.setHandler(handler);
                app.mTradeqqNet.sendAuthCode(authCodeInfo, companyCode);
            } else {
                if (app.mTradegpNet == null) {
                    Toast.makeText(AuthCodeActivity.this, "您输入短信验证码有误", Toast.LENGTH_SHORT).show();
                    return;
                }
                app.mTradegpNet.setHandler(handler);
                app.mTradegpNet.sendAuthCode(authCodeInfo, companyCode);
            }
        } else {
            // An empty stored code means no code reply has arrived yet; otherwise the typed code
            // did not match.
            if (StringUtils.isEmpty(this.smsCode)) {
                Toast.makeText(AuthCodeActivity.this, "请先获取短信验证码", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(AuthCodeActivity.this, "您输入短信验证码有误", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Created in a field initializer on the main thread, so replies are handled there. what 100
     * carries replies keyed by arg1; what 102 carries a text message that is shown as a toast.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            DebugLog.logInfo("AuthCodeActivity", "what:" + msg.what + " arg1:" + msg.arg1);
            switch (msg.what) {
                case 100:
                    // Stores the server's SMS code so that AuthSmsCode can compare it locally.
                    if (msg.arg1 == 253 && msg.obj instanceof RecordSet) {// 返回短信验证码
                        RecordSet result = (RecordSet) msg.obj;
                        smsCode = result.getString(21);
                        DebugLog.logError("AuthCodeActivity", "验证码已获取");
                    } else if (msg.arg1 == 0) {
                        if (fromWhichPage == 9) {
                            app.mTradeqqNet.setHandler(handler);
                            app.mTradeqqNet.sendPhoneCode(mPhoneEdit.getText().toString().trim(), companyCode);
                        } else {
                            app.mTradegpNet.setHandler(handler);
                            app.mTradegpNet.sendQuery(mPhoneEdit.getText().toString().trim(), companyCode);
                        }
                    } else if (msg.arg1 == 121 && msg.obj instanceof RecordSet) {
                        RecordSet result = (RecordSet) msg.obj;
                        DebugLog.print("121====" + result.getString(23));
                    } else if (msg.arg1 == 122) {
                        if (msg.obj instanceof RecordSet) {
                            RecordSet result = (RecordSet) msg.obj;
                            int code = result.getInt(26);
                            handleVerifyResult(code);
                        }
                    } else if (msg.arg1 == 70) {
                        if (msg.obj instanceof RecordSet) {
                            RecordSet result = (RecordSet) msg.obj;
                            verCodeId = result.getString(22);
                            DebugLog.print("verCodeID====" + verCodeId);
                        }
                    } else if (msg.arg1 == 71) {
                        if (msg.obj instanceof RecordSet) {
                            RecordSet result = (RecordSet) msg.obj;
                            int codeNum = result.getInt(23);
                            DebugLog.print("codeNum====" + codeNum);
                            if (1 == codeNum) {
                                app.spUtils.putString("phone", phone);
                                setResult(RESULT_OK);
                                bindTradeAccount();
                                finish();
                            } else {
                                Toast.makeText(AuthCodeActivity.this, "验证码失效", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    break;
                case 102:
                    // String.valueOf turns a null obj into "null" rather than throwing.
                    String info = String.valueOf(msg.obj);
                    // For company 35, connection-failure text is dropped silently.
                    if (info.contains("连接失败") && companyCode == 35) {
                        return;
                    }
                    Toast.makeText(AuthCodeActivity.this, info, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Validates the phone and captcha, starts the countdown and opens or reuses a trade
     * connection; the code itself is requested from handler.
     */
    public void getVerCode(View view) {
        phone = mPhoneEdit.getText().toString().trim();
        if (!isValidPhone(phone)) {
            Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
            return;
        }

        if (checkImageCode()) return;
        // The countdown starts even for the test number, so the phone field and button are locked
        // for 60 seconds in every case.
        mTimer.start();

        if (getResources().getString(R.string.ql_phone).equals(phone)) {
            return;
        }

        fromWhichPage = getIntent().getIntExtra("from_which_page", 9);
        if (fromWhichPage == 9) {
            // Rebuilds the option connection from the saved address list; null afterwards means
            // there is no address.
            app.initQqTradeNet(app.spUtils.getStringList("addr_trade_qq"));
            if (app.mTradeqqNet == null) {
                Toast.makeText(AuthCodeActivity.this, "无期权交易连接地址", Toast.LENGTH_SHORT).show();
                return;
            }
            app.mTradeqqNet.setHandler(handler);
            // A connection that is not yet open is opened first; an open one is started directly
            // with the version string. Either way the reply reaches handler.
            if (!app.mTradeqqNet.isConnected()) {
                app.mTradeqqNet.connect();
            } else {
                app.mTradeqqNet.startOptionConnect("20090514.01");
            }
        } else {
            app.initGpTradeNet(app.spUtils.getStringList("addr_trade_gp"));
            if (app.mTradegpNet == null) {
                Toast.makeText(AuthCodeActivity.this, "无股票交易连接地址", Toast.LENGTH_SHORT).show();
                return;
            }
            app.mTradegpNet.setHandler(handler);
            // Same pattern as the option branch, using the stock connection's own check and start
            // calls.
            if (!app.mTradegpNet.checkWorker()) {
                app.mTradegpNet.connectWithVersion();
            } else {
                app.mTradegpNet.connectTrade("20090514.01");
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Posts LoginEvent(0), while the title-bar back button posts LoginEvent(0, 0) and sets
        // RESULT_CANCELED explicitly.
        EventBus.getDefault().post(new LoginEvent(0));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ql_activity_auth_code);
        // Status-bar coloring is wrapped so that any failure there does not stop the screen from
        // opening.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = this.getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.ql_title_bg));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Shows an app-name toast through ToastManager while the screen is paused; onResume
        // removes it again.
        ToastManager.getInstance().showToast(AuthCodeActivity.this, getString(R.string.ql_app_name));
    }

    @Override
    protected void onResume() {
        super.onResume();
        ToastManager.getInstance().removeLastToast(AuthCodeActivity.this, getString(R.string.ql_app_name));
    }

    private void initViews() {
        app = QlMobileApp.getInstance();
        iniFile = app.getMIniFile();
        // Read before any request, since both verification and error handling branch on it.
        companyCode = iniFile.getInt("login", "qsdm", 0);

        // 60 s in 1 s ticks. The label shows whole seconds left, so 59 999 ms displays 59秒.
        mTimer = new CodeCountDownTimer(60 * 1000, 1000);
        ((TextView) findViewById(R.id.tv_title)).setText("手机号码激活");
        // The title-bar back button cancels and closes the screen.
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new LoginEvent(0, 0));
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        mPhoneEdit = findViewById(R.id.et_phone);
        mGetCodeButton = findViewById(R.id.btn_getVerCode);
        mSmsCodeEdit = findViewById(R.id.et_smsCode);
        findViewById(R.id.ll_auth_code);
        mEtAuthCode = findViewById(R.id.et_auth_code);
        ivAuthCode = findViewById(R.id.iv_auth_code);

        // Tapping the image replaces the captcha, and the old text then no longer validates.
        ivAuthCode.setOnClickListener(v -> refreshImageCode());
        // Generates the first captcha so that imageCode is set before either button can be used.
        refreshImageCode();
    }

    /**
     * 绑定交易账号
     */
    private void bindTradeAccount() {
        // Sends the activated phone over the connection chosen by fromWhichPage; the reply comes
        // back to handler.
        if (fromWhichPage == 9) {
            app.mTradeqqNet.setHandler(handler);
            app.mTradeqqNet.sendAccount72(phone);
        } else {
            app.mTradegpNet.setHandler(handler);
            app.mTradegpNet.sendAccountQuery(phone);
        }
    }

    /**
     * 激活测试账户
     */
    private void activateTestPhone() {
        // For QsId 11 the captcha is regenerated before closing.
        if (app.mConfigInfo.getQsId() == 11) {
            refreshImageCode();
        }
        app.spUtils.putString("phone", phone);
        Toast.makeText(AuthCodeActivity.this, "手机号码已激活", Toast.LENGTH_SHORT).show();
        setResult(RESULT_OK);
        finish();
    }

    /**
     * 验证图形验证码是否输入准确，有误时返回 true
     */
    private boolean checkImageCode() {
        // The comparison is exact and case-sensitive, after trimming the input.
        String authCode = mEtAuthCode.getText().toString().trim();
        if (authCode.length() < 1) {
            ToastUtils.showToast(this, "请输入图形验证码");
            return true;
        }
        if (!imageCode.equals(authCode)) {
            ToastUtils.showToast(this, "请输入正确的图形验证码");
            return true;
        }
        return false;
    }

    /**
     * 校验手机号格式
     */
    private boolean isValidPhone(String phone) {
        // Accepts exactly 11 digits starting with 1: 12345678901 passes, while 1234567890 (10
        // digits) and 22345678901 fail.
        return !TextUtils.isEmpty(phone) && phone.matches("^(1)\\d{10}$");
    }

    /**
     * 验证码错误代码分析
     */
    private void handleVerifyResult(int code) {
        switch (code) {
            case 0:
                app.spUtils.putString("phone", phone);
                setResult(RESULT_OK);
                bindTradeAccount();
                finish();
                break;
            case 1:
                Toast.makeText(AuthCodeActivity.this, "手机号不存在", Toast.LENGTH_SHORT).show();
                break;
            case 2:
                Toast.makeText(AuthCodeActivity.this, "验证码不存在", Toast.LENGTH_SHORT).show();
                break;
            case 3:
                Toast.makeText(AuthCodeActivity.this, "验证码失效", Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    /**
     * 倒计时器
     */
    private class CodeCountDownTimer extends CountDownTimer {

        public CodeCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            mPhoneEdit.setEnabled(true);
            // The button is relabeled "重新获取" so the user can request another code.
            mGetCodeButton.setText("重新获取");
            mGetCodeButton.setEnabled(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            mPhoneEdit.setEnabled(false);
            mGetCodeButton.setEnabled(false);
            // Integer division truncates the remaining time to whole seconds.
            mGetCodeButton.setText((millisUntilFinished / 1000) + "秒");
        }
    }

    /**
     * 刷新验证码
     */
    private void refreshImageCode() {
        // Produces a new 4-character captcha and shows it as the image view's background.
        imageCode = codeGenerator.generateCode(4);
        ivAuthCode.setBackground(codeGenerator.createCaptchaImage(imageCode));
        codeGenerator.createCaptchaImage(imageCode).getBitmap().recycle();
    }
}
