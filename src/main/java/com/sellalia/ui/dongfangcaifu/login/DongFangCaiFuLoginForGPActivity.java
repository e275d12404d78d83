/*
 * Runs the stock-trading login screen. It reads broker, account-type, security-method and branch
 * settings from config files, builds the server address list, checks the inputs and a locally
 * drawn captcha, then connects through app.mTradegpNet and sends the login request. Replies come
 * back to onMessage as message codes. A successful login may pass through an account hint, a risk
 * dialog chain and a password-change dialog before onLoginSuccess saves the account and routes by
 * fromWhere. State is shared between this activity's fields (authType, accountType, addressList,
 * commandPwd) and the app object (gpAccountInfo, isGpLogin, yybCode, spUtils). initData must set
 * the layout before initParams looks up the views.
 */
package com.sellalia.ui.dongfangcaifu.login;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import trade.protocol.RecordSet;

import com.datong.fz.R;
import com.google.gson.Gson;
import com.sellalia.common.app.IClickCallBack;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.Account;
import com.sellalia.common.bean.AccountInfo;
import com.sellalia.common.bean.BrokersEvent;
import com.sellalia.common.bean.BrokersInfo;
import com.sellalia.common.bean.ModfiyPwdBean;
import com.sellalia.common.bean.SdxInfo;
import com.sellalia.common.bean.Shares;
import com.sellalia.common.bean.TradeBaseBean;
import com.sellalia.common.bean.TradeLoginBean;
import com.sellalia.common.view.LoginProgressPopup;
import com.sellalia.common.view.MultiFunctionDialog;
import com.sellalia.common.view.SdxDialogFragment;
import com.sellalia.common.view.SingleChoiceDialog;
import com.sellalia.main.activity.AccountManageActivity;
import com.sellalia.main.activity.AuthCodeActivity;
import com.sellalia.main.activity.TradeActivity;
import com.sellalia.options.activity.LockUnlockActivity;
import com.sellalia.policy.activity.QLPolicyTradeActivity;
import com.sellalia.policy.activity.QLSelectBrokersActivity;
import com.sellalia.sdx.RiskCheckActivity;
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.AccountStore;
import com.sellalia.utils.DeviceInfoUtil;
import com.sellalia.utils.CaptchaGenerator;
import com.sellalia.utils.CallbackUtil;
import com.sellalia.utils.PreferenceHelper;
import com.sellalia.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * @Description 股票交易登录页面
 */
public class DongFangCaiFuLoginForGPActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = DongFangCaiFuLoginForGPActivity.class.getSimpleName();
    private TextView tvTitle;
    private TextView tvBack;
    private EditText etUser;
    private EditText etPwd;
    private TextView tvType;
    private Button btnLogin;
    private LinearLayout layoutLoginGpOn;
    private TextView tvMinute;
    private ImageView ivYyb2;
    /**
     * Read from the input fields when the login button is clicked and again when the
     * connection-ready reply arrives. onLoginSuccess and addGpAccountRecord persist these values.
     */
    private String account, password;
    /**
     * Preference store that holds the GP_Account<n> records read and written through AccountStore.
     */
    public PreferenceHelper cache;
    /**
     * A new popup is built on each click of the login-timer layout.
     */
    LoginProgressPopup timePopup;
    private RelativeLayout rlYybCode;
    private Spinner spinnerYyb;
    /**
     * Static, so every instance shares it. setupYybSpinner replaces it with entries of the form
     * "name,code", and a slot stays null when its config entry is empty.
     */
    private static String[] depItems = null;
    protected IniFile tradZtIni;
    private ImageView ivUser;
    private EditText etAuthCode;
    private ImageView ivAuthCode;
    private RelativeLayout rlAuthCode;
    private String verifyCode;
    private Button btnAuthType;
    /**
     * Security-method code. 0 means the local captcha is checked, and 4 means the typed command
     * password is sent as safePwd. It is set by updateAuthUi and the picker, and is forced to 1 on
     * a machine-binding error.
     */
    private int authType;
    private TextView tvClear;
    private TextView tvBrokerName;
    private ImageView ivBrokerIcon;
    /**
     * Addresses handed to connectTrade. initListener or applyBroker fill it, narrowed by
     * filterAddresses to the saved selection when that matches.
     */
    private List<String> addressList;
    private DialogUtils dialog;
    /**
     * True while the server chooser is open, which makes showErrorDialog do nothing.
     */
    private boolean addressChoosing;
    private QlMobileApp qlApp;

    private void setCancelResult() {
        // A cancel result is reported only when the screen was opened with fromWhere 2.
        if (fromWhere == 2) {
            setResult(RESULT_CANCELED);
        }
    }

    private void onLoginSuccess() {
        // The account is saved before routing, so it is stored even when the fromWhere 18 name
        // check below fails.
        DebugLog.logInfo(TAG, "fromWhere:" + fromWhere);
        // 保存 gp 账号
        app.spUtils.putEncryptedString("account_gp", account);
        // 保存 gp Account
        saveGpAccount();
        // Routing: 2 and 9 set RESULT_OK, 10 sets result code 988, 5 opens LockUnlockActivity and
        // 14 opens TradeActivity at trade index 1. For 3, finish() does not leave this method, so
        // the save steps below still run.
        if (fromWhere == 2) {
            setResult(RESULT_OK);
        } else if (fromWhere == 3) {
            finish();
        } else if (fromWhere == 5) {
            startActivity(new Intent(this, LockUnlockActivity.class));
        } else if (fromWhere == 10) {
            setResult(988);
        } else if (fromWhere == 9) {
            setResult(RESULT_OK);
        } else if (fromWhere == 14) {
            Intent i = new Intent(this, TradeActivity.class);
            i.putExtra("trade_index", 1);
            startActivity(i);
        } else if (fromWhere == 18) {
            // For fromWhere 18, the options account name must equal the stock account name. On a
            // mismatch the pending request is cancelled and the method returns without saving the
            // login time or finishing, so the screen stays open.
            if (!TextUtils.equals(app.qqAccountInfo.mBasicInfo.NAME, app.gpAccountInfo.mBasicInfo.NAME)) {
                showToastMessage("期权与股票账户不一致");
                app.isGpLogin = false;
                app.mTradegpNet.cancelPending();
                return;
            } else {
                // Reuses this screen's own intent, so every extra it was started with is passed on
                // to QLPolicyTradeActivity.
                Intent i = this.getIntent();
                i.setClass(this, QLPolicyTradeActivity.class);
                startActivity(i);
            }
        }
        // Reached on every route except the fromWhere 18 mismatch, so the time and branch position
        // are stored before the screen closes.
        saveLoginTime();
        saveBusinessCode();
        finish();
    }

    /**
     * 风险等级对照表
     */
    private void showRiskTable() {
        // Any button press here runs checkRisk again, so the risk dialog reappears after the table
        // is closed.
        Bundle args = new Bundle();
        args.putString("dialog_title", "风险等级对照表");
        args.putString("data_url", getString(R.string.feng_xian_url));
        // Button spec in the same key,label form as showDynamicEvaluation's "0,确认|1,取消", here with
        // a single key 5.
        args.putString("dialog_button", "5,确认" + "|");
        final SdxDialogFragment sdxDialog = SdxDialogFragment.newInstance(args);
        sdxDialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
            @Override
            public void onButtonClick(SdxDialogFragment.DialogButton button) {
                try {
                    checkRisk();
                    sdxDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        sdxDialog.show(getSupportFragmentManager(), "");
    }

    private void checkRisk() {
        // Without RiskInfo from the server the login goes straight on. Otherwise the dialog's
        // buttons come from MutualInfo and the handler branches on the pressed key.
        String riskInfo = qlApp.gpAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
            Bundle args = new Bundle();
            args.putString("dialog_content", riskInfo);
            args.putString("dialog_button", qlApp.gpAccountInfo.mBasicInfo.MutualInfo);
            final SdxDialogFragment sdxDialog = SdxDialogFragment.newInstance(args);
            final String forceRiskBj = qlApp.gpAccountInfo.mBasicInfo.ForceRiskBJ;
            sdxDialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                    // Runs for every key, so the form shows a fresh captcha if the user is left on
                    // it.
                    refreshAuthCode();
                    sdxDialog.dismiss();
                    String mutualBj = qlApp.gpAccountInfo.mBasicInfo.MutualBJ;
                    // Key 0 only reports the choice, and only when MutualBJ is "1". Login is not
                    // completed and the user stays on this screen.
                    if ("0".equals(button.key)) {
                        if ("1".equals(mutualBj)) {
                            sendRiskValue(button.key);
                        }
                    } else if ("1".equals(button.key) || "2".equals(button.key)) {
                        if ("1".equals(mutualBj)) {
                            sendRiskValue(button.key);
                            proceedLogin();
                        } else {
                            proceedLogin();
                        }
                    } else if ("3".equals(button.key) || "4".equals(button.key)) {
                        String qqIniUrl = qlApp.gpAccountInfo.mBasicInfo.QQBIniURL;
                        if (!TextUtils.isEmpty(qqIniUrl)) {
                            if (qqIniUrl.toLowerCase().startsWith("http") || qqIniUrl.toLowerCase().startsWith("https")) {
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.VIEW");
                                Uri content_url = Uri.parse(qqIniUrl);
                                intent.setData(content_url);
                                startActivity(intent);
                            } else {
                                try {
                                    Intent intent = new Intent(DongFangCaiFuLoginForGPActivity.this, RiskCheckActivity.class);
                                    Bundle extrasbundle = new Bundle();
                                    extrasbundle.putInt("from_where", 2);
                                    intent.putExtras(extrasbundle);
                                    startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else if ("99".equals(button.key)) {
                        // The risk table calls checkRisk on close, so this same dialog comes back.
                        showRiskTable();
                    } else if ("8".equals(button.key)) {
                        // Key 8 sends a base query with the account and trade password. The dialog
                        // is already dismissed and login does not continue from here.
                        TradeBaseBean baseInfo = new TradeBaseBean();
                        AccountInfo.BasicInfo mBasicInfo = qlApp.gpAccountInfo.mBasicInfo;
                        baseInfo.zjzh = mBasicInfo.ZJZH;
                        baseInfo.tradePwd = mBasicInfo.PassWord;
                        app.mTradegpNet.sendBaseQuery(baseInfo);
                    }
                }
            });
            sdxDialog.show(getSupportFragmentManager(), "riskInfo");
        } else {
            proceedLogin();
        }
    }

    //检查验证码是否正确
    private boolean checkAuthCode() {
        // Any method other than 0 skips the check. With method 0, the captcha is checked only when
        // authCodeMode is 1.
        if (authType != 0) {
            return true;
        }
        String authCode = etAuthCode.getText().toString().trim();
        if (authCodeMode == 1) {
            if (authCode.length() < 1) {
                showToast("请输入验证码!");
                return false;
            }
            // Exact, case-sensitive match. verifyCode is set by refreshAuthCode, which
            // initListener calls whenever authCodeMode is 1, so it is not null on this path. A
            // mismatch draws a new code, so the user must retype.
            if (!verifyCode.equals(authCode)) {
                showToast("验证码不正确!");
                refreshAuthCode();
                return false;
            }
        }
        return true;
    }

    //刷新验证码
    private void refreshAuthCode() {
        // Draws a 4-character code as the image background. The typed value must match this exact
        // string in checkAuthCode.
        verifyCode = captchaUtil.generateCode(4);
        ivAuthCode.setBackgroundDrawable(captchaUtil.createCaptchaImage(verifyCode));
        captchaUtil.createCaptchaImage(verifyCode).getBitmap().recycle();
        // Debug builds prefill the field only for method 0. Release builds clear it for every
        // method, so a typed command password is also wiped after the failure replies that call
        // this.
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authType == 0) {
                etAuthCode.setText(verifyCode);
            }
        } else {
            etAuthCode.setText(""); //正式环境下清空
        }
    }

    /**
     * 获取营业部代码
     */
    private int getBusinessCode() {
        int bc = 0;
        // An int joined to a string is never empty, so the stored int is always returned. It is a
        // spinner position saved by saveBusinessCode, not a branch code.
        String businessCode = "" + app.spUtils.getInt("Busines_Code");
        if (!TextUtils.isEmpty(businessCode)) {
            bc = app.spUtils.getInt("Busines_Code");
        } else {
            bc = 0;
        }
        return bc;
    }

    private void proceedLogin() {
        // 是否要显示修改口令的弹框
        String loginType = app.gpAccountInfo.mBasicInfo.loginType;
        if ("1".equals(loginType)) {
            showCommandPwdDialog();
        } else {
            app.isGpLogin = true;
            onLoginSuccess();
        }
    }

    /**
     * 读取账号类型和安全方式配置
     */
    private void loadTradeConfig() {
        // Uses the cached config when present. applyBroker reloads tradeCfg before calling this,
        // so a broker change takes effect here.
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String accountTypeString = tradeCfg.getValue("login", "账号类型", "");
        String authCodeString = tradeCfg.getValue("login", "安全方式", "");
        //重新赋值ver
        app.fileVersion = tradeCfg.getValue("base", "ver", "");

        // split always returns at least one element, so accountTypes.get(0) below exists. Keys are
        // positions 0..n-1, so get(i) is an index lookup.
        String[] sids = accountTypeString.split("\\|");
        accountTypes.clear();
        if (sids.length > 0) {
            for (int i = 0; i < sids.length; i++) {
                LoginOption op = new LoginOption();
                // Account types take the label from field 1 and the code from field 2 (as indexed
                // by StringUtils). Auth options below take the code from field 3 instead.
                op.label = StringUtils.extractToken(sids[i], 1, ',');
                op.code = StringUtils.parseIntAtIndex(sids[i], 2, ',');
                int match = StringUtils.parseIntAtIndex(sids[i], 3, ',');
                accountTypes.put(i, op);
            }
        }

        // With no saved choice (-1), the first option's code is used. Code 7 shows the
        // customer-number label, and every other code shows the fund-account label.
        int save_type = app.spUtils.getIntWithDefault("account_type_gp", -1);
        if (save_type == -1) {
            save_type = accountTypes.get(0).code;
        }
        if(save_type==7){
            tvType.setText("账户类型(客户号)");
        }else{
            tvType.setText("账户类型(资金账号)");
        }
        this.accountType = save_type;

        sids = authCodeString.split("\\|");
        authOptions.clear();
        if (sids.length > 0) {
            for (int i = 0; i < sids.length; i++) {
                LoginOption op = new LoginOption();
                op.label = StringUtils.extractToken(sids[i], 1, ',');
                op.code = StringUtils.parseIntAtIndex(sids[i], 3, ',');
                int match = StringUtils.parseIntAtIndex(sids[i], 2, ',');
                authOptions.put(i, op);
            }
        }
        // Both calls need tradeCfg loaded above: updateAuthUi reads authOptions, and
        // setupYybSpinner reads the branch switch.
        updateAuthUi();
        setupYybSpinner();
    }

    /**
     * 保存 Gp Account
     */
    private void saveGpAccount() {
        //保存账户信息
        for (int i = 0; i < app.COUNTGP + 1; i++) {
            Account account = AccountStore.loadAccount(gson, cache, "GP_Account" + i);
            if (AccountStore.loadAccount(gson, cache, "GP_Account" + i) != null && TextUtils.equals(account.accName, this.account)) {
                AccountStore.removeAccount(cache, "GP_Account" + i);
                break;
            }
        }

        addGpAccountRecord();
        app.spUtils.putInt("GPACCOUNTVELUE", app.COUNTGP);
    }

    private void updateAuthUi() {
        // With no options configured, authType keeps its previous value (0 for a new screen).
        if (authOptions.size() <= 0) {
            return;
        }
        int save_type = app.spUtils.getIntWithDefault("auth_code_gp", -1);
        if (save_type == -1) {
            save_type = authOptions.get(0).code;
        }
        // A single option overrides any saved choice. Code 0 shows the captcha image without the
        // chooser button, and any other code hides the image, masks the field and labels the
        // button with the option.
        if (authOptions.size() == 1) {
            save_type = authOptions.get(0).code;
            if (authOptions.get(0).code == 0) {
                etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                btnAuthType.setVisibility(View.GONE);
                ivAuthCode.setVisibility(View.VISIBLE);
                etAuthCode.setHint("请输入验证码");
            } else {
                ivAuthCode.setVisibility(View.GONE);
                btnAuthType.setVisibility(View.VISIBLE);
                etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                etAuthCode.setHint("请口令验证码");
                etAuthCode.setText("");
                btnAuthType.setText(authOptions.get(0).label);
            }
        } else {
            // With several options, the button shows the label whose code equals the saved one. If
            // the saved code is absent, the label is left as is but authType still takes that
            // code.
            for (int i = 0; i < authOptions.size(); i++) {
                if (authOptions.get(i).code == save_type) {
                    btnAuthType.setText(authOptions.get(i).label);
                    break;
                }
            }
            if (save_type == 0) {
                etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                ivAuthCode.setVisibility(View.VISIBLE);
                btnAuthType.setVisibility(View.VISIBLE);
                etAuthCode.setHint("请输入验证码");
            } else {
                ivAuthCode.setVisibility(View.GONE);
                btnAuthType.setVisibility(View.VISIBLE);
                etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                etAuthCode.setHint("请输入口令验证码");
                etAuthCode.setText("");
            }
        }
        this.authType = save_type;
    }

    /**
     * 保存营业部编码
     */
    private void saveBusinessCode() {
        // Stores the spinner position only when branch setting is on, and getBusinessCode reads it
        // back as the initial selection.
        if (needBranchSetting == 1) {
            app.spUtils.putInt("Busines_Code", selectedYybIndex);
        }
    }

    /**
     * 账户记录
     */
    private void addGpAccountRecord() {
        // The counter is raised before saving, so the new key is one past the old highest slot. It
        // must be in step with the GPACCOUNTVELUE value that saveGpAccount writes after this.
        app.COUNTGP++;
        Account acc = new Account();
        String name = account;
        String pass = password;
        acc.accName = name;
        acc.accPwd = pass;
        // Each shareholder number from gdzhList becomes one Shares entry on the record, next to
        // the name and the password as typed.
        for (AccountInfo.StockHolderInfo holderInfo : app.gpAccountInfo.gdzhList) {
            String aShare = holderInfo.gdzh;
            Shares ds = new Shares();
            ds.shaName = aShare;
            acc.lst.add(ds);
        }
        AccountStore.saveAccount(acc, gson, cache, "GP_Account" + app.COUNTGP);
    }

    /**
     * 保存登录时间方法
     */
    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        // 获取系统当前时间
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
        // Second-resolution local time, stored encrypted under login_time_gp.
        String time = df.format(new Date());
        DebugLog.logError("当前时间：" + time);
        app.spUtils.putEncryptedString("login_time_gp", time + "");
    }


    private void setupYybSpinner() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        // Any value other than "yes", including a missing key (default "no"), hides the branch
        // row.
        String value = tradeCfg.getValue("login", "是否需要设置营业部", "no");

        if (TextUtils.equals(value,"yes")) {
            needBranchSetting = 1;  //需要设置营业部
        } else {
            needBranchSetting = -1;
        }

        if (needBranchSetting == 1) {
            rlYybCode.setVisibility(View.VISIBLE);
            tradZtIni = app.getTradZtMIniFile();
            // DepAccount gives the count, and entries are read from keys dep1..depN. Example:
            // count 2 reads dep1 into slot 0 and dep2 into slot 1.
            int count = tradZtIni.getInt("trade_zhongtai", "DepAccount", 0);

            depItems = new String[count];

            for (int i = 0; i < count;) {
                // i is raised while the key is built, so i - 1 below is the slot for this key and
                // the loop needs no increment of its own.
                String key = "dep" + (++i);
                String value2 = tradZtIni.getValue("trade_zhongtai", key, "");
                // An empty entry leaves its slot null. The adapter then shows an empty label, and
                // the listener skips updating yybCode.
                if (value2.length() > 0) {
                    String name = StringUtils.extractToken(value2, 1, ',');
                    // The branch code comes from field 3 and is kept after the comma, so the
                    // listener can pull it out with split(",")[1].
                    int yybcode = StringUtils.parseIntAtIndex(value2, 3, ',');
                    depItems[i - 1] = name + "," + yybcode;
                }
            }
            yybAdapter = new YybAdapter();
            spinnerYyb.setAdapter(yybAdapter);
            spinnerYyb.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    selectedYyb = depItems[position];
                    selectedYybIndex = position;
                    if (selectedYyb != null) {
                        // The second part becomes app.yybCode, which sendLoginRequest sends as
                        // code_yyb.
                        app.yybCode = selectedYyb.split(",")[1];
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Restores the last saved position. Selection fires the listener, which sets
            // selectedYybIndex and yybCode.
            spinnerYyb.setSelection(getBusinessCode());
        } else {
            rlYybCode.setVisibility(View.GONE);
        }
    }

    /**
     * 动态测评
     */
    private void showDynamicEvaluation(String mGmxzbj) {
        Bundle args = new Bundle();
        args.putString("dialog_title", "动态测评");
        args.putString("dialog_content", mGmxzbj);
        args.putString("dialog_button", "0,确认|1,取消");
        final SdxDialogFragment sdxDialog = SdxDialogFragment.newInstance(args);
        sdxDialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
            @Override
            public void onButtonClick(SdxDialogFragment.DialogButton button) {
                try {
                    // Only confirm (key 0) sends base info and continues the login. Cancel just
                    // dismisses, leaving the login unfinished.
                    if ("0".equals(button.key)) {
                        TradeBaseBean baseInfo = new TradeBaseBean();
                        AccountInfo.BasicInfo mBasicInfo = qlApp.gpAccountInfo.mBasicInfo;
                        baseInfo.zjzh = mBasicInfo.ZJZH;
                        baseInfo.tradePwd = mBasicInfo.PassWord;
                        qlApp.mTradegpNet.sendBaseInfo(baseInfo);
                        proceedLogin();
                    }
                    sdxDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        });
        sdxDialog.show(getSupportFragmentManager(), "");
    }

    /**
     * 上传风险值
     */
    private void sendRiskValue(String value) {
        // The handler is registered again so the reply reaches this screen's onMessage. The chosen
        // button key is sent as the mutual value.
        qlApp.mTradegpNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        AccountInfo.BasicInfo mBasicInfo = qlApp.gpAccountInfo.mBasicInfo;
        sdxInfo.zjzh = mBasicInfo.ZJZH;
        sdxInfo.tradePwd = mBasicInfo.PassWord;
        sdxInfo.mutualValue = value;
        qlApp.mTradegpNet.querySdxG(sdxInfo);
    }

    private void showAddressDialog() {
        // Returns with no dialog when no addresses are stored. Each stored entry is '|'-separated,
        // and field 2 is shown as its label.
        List<String> list = app.spUtils.getStringList("addr_trade_gp");
        final String gpAddress = app.mConnectAddress.gpAddress;
        if (list == null || list.size() < 1) {
            return;
        }
        final List<String> a = list;
        List<String> list1 = new ArrayList<>();
        int select = 0, index = 0;
        for (String s : a) {
            String label = StringUtils.extractToken(s, 2, '|');
            // The entry equal to the current gpAddress is marked and preselected. The default
            // selection is the first entry.
            if (TextUtils.equals(s, gpAddress)) {
                label += "" + " (当前连接服务器)";
                select = index;
            }
            list1.add(label);
            index++;
        }
        addressChoosing = true;
        SingleChoiceDialog choiceDialog = new SingleChoiceDialog(this);
        choiceDialog.setDialogTitle("选择交易服务器");
        choiceDialog.setData(list1, select, new SingleChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoiceSelected(String choice, int which) {
                List<String> list = new ArrayList<>();
                // Reconnects with only the chosen address, not the whole list.
                list.add(a.get(which));

                DebugLog.logInfo("address==选择==>" + list.get(0));
                connectTrade(list);
                addressChoosing = false;
            }
        });
        // Dismissing without a choice also clears the flag, so later error dialogs can show again.
        choiceDialog.setOnDismissListener(d -> addressChoosing = false);
        choiceDialog.show();
    }

    private void showCommandPwdDialog() {
        // The layout holds the original, new and confirm password fields, which modfiyPwd reads on
        // confirm.
        final View view = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);
        MultiFunctionDialog dg = new MultiFunctionDialog(this);
        dg.setDialogTitle("修改口令");
        dg.showCustomView(view, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int index) {
                modfiyPwd(view);
            }
        });
        dg.show();
    }

    public void modfiyPwd(View view) {
        EditText pwdEt = view.findViewById(R.id.et_pwd);
        EditText newPwdEt = view.findViewById(R.id.et_newPwd);
        EditText confirmEt = view.findViewById(R.id.et_confirmPwd);
        String pwd = pwdEt.getText().toString().trim();
        // All three fields must be non-empty, and new and confirm must match exactly after
        // trimming.
        if (TextUtils.isEmpty(pwd)) {
            showToastMessage("请输入原密码");
            return;
        }
        String newPwd = newPwdEt.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToastMessage("请输入新密码");
            return;
        }
        String confirmPwd = confirmEt.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            showToastMessage("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showToastMessage("新密码与确认密码不一致,请重新输入");
            return;
        }
        // commandPwd holds the new value so the arg1 25 branch in onMessage can copy it into the
        // account info. Type 4 is passed as the password type.
        commandPwd = newPwd;
        modifyPassword(pwd, newPwd, 4);
    }

    private class YybAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Reads the static depItems, so a spinner refresh sees whatever setupYybSpinner last
            // built.
            return depItems == null ? 0 : depItems.length;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the entry text.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(appContext).inflate(R.layout.ql_spinner_yyb_item, parent, false);
                holder = new ViewHolder();
                holder.text = convertView.findViewById(R.id.tv_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // A null slot becomes an empty string, and split still returns one element, so
            // split[0] is always present. Only the name before the first comma is shown.
            String[] split = (depItems[position] == null ? "" : depItems[position]).split(",");
            holder.text.setText("" + split[0]);
            return convertView;
        }

        public final class ViewHolder {
            public TextView text;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any cancelled result closes this screen. Both AuthCodeActivity and AccountManageActivity
        // are started with request code 1. Result code 577 carries the chosen account.
        if (resultCode == RESULT_CANCELED) {
            finish();
        } else if (resultCode == 577) {
            String stringExtra = data.getStringExtra("account_gp_zjzh");
            etUser.setText(stringExtra);
        }
    }

    private String selectedYyb = "";

    /**
     * 1 when config asks for a branch, -1 otherwise. It gates both the spinner row and
     * saveBusinessCode.
     */
    private int needBranchSetting = -1;

    private int selectedYybIndex = -1;

    @Override
    public void onClick(View v) {
        // The login checks run in order: network, account, password, then captcha. A failed check
        // stops before any connection.
        switch (v.getId()) {
            case R.id.btn_login_trade:
                account = this.etUser.getText().toString().trim();
                password = this.etPwd.getText().toString().trim();
                if (!DeviceInfoUtil.isNetworkAvailable(this)) {
                    showToast("请检查网络是否连接!");
                    return;
                }
                if (TextUtils.isEmpty(account)) {
                    Toast.makeText(this, "输入账户不能为空！", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(password)) {
                    Toast.makeText(this, "输入密码不能为空！", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!checkAuthCode()) {
                    return;
                }
                // Request code 122 is answered in onRequestPermissionsResult, which connects
                // whether or not the permission is granted.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE},
                            122);
                } else {
                    DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
                    app.IMEI = DeviceInfoUtil.getImei(activity);
                    app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                    connectTrade(addressList);
                }
                break;
            case R.id.layout_logingp_on:
                timePopup = new LoginProgressPopup(DongFangCaiFuLoginForGPActivity.this, 1);
                timePopup.setAnimationStyle(R.style.PopupAnimation);
                if (timePopup.isShowing()) {
                    timePopup.dismiss();
                } else {
                    timePopup.showAtLocation(layoutLoginGpOn, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                    timePopup.isShowing();
                    // The chosen minutes are shown, saved encrypted and set on app.ProgressTimeGP,
                    // which initListener restores on the next visit.
                    timePopup.setListener(new LoginProgressPopup.OnLoginListener() {
                        @Override
                        public void onLogin(String result) {
                            tvMinute.setText(result + "分钟");
                            app.spUtils.putEncryptedString("ProgressTimeGP_progress", result);
                            app.ProgressTimeGP = result;
                        }
                    });
                }
                break;
            case R.id.tv_back:
                setCancelResult();
                finish();
                break;
            case R.id.iv_yyb2:
                spinnerYyb.performClick();
                break;
            case R.id.iv_user:
                Intent intent = new Intent(this, AccountManageActivity.class);
                // Page code 14. The chosen account returns through onActivityResult with result
                // code 577.
                intent.putExtra("from_which_page_account", 14);
                startActivityForResult(intent, 1);
                break;
            case R.id.iv_authCode:
                refreshAuthCode();
                break;
            case R.id.iv_accType:
                // The pickers open only when there are at least two options to choose from.
                if (accountTypes.size() <= 1) {
                    return;
                }
                showAccTypePicker(accountTypes);
                break;
            case R.id.bt_check:
                if (authOptions.size() <= 1) {
                    return;
                }
                showAuthTypePicker(authOptions);
                break;
            case R.id.tv_clear:
                etUser.setText("");
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window out of screenshots and screen recordings when the config
        // asks for it.
        if (QlMobileApp.getInstance().mConfigInfo.getScreensInPwdDisabled()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo brokers = event.getBrokers();
        if (brokers == null) return;
        applyBroker(brokers);
        app.spUtils.putInt("brokers_code", brokers.qsdm);
        app.spUtils.putEncryptedString("brokers_name", brokers.qsName);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                // When the permission is refused, placeholder IMEI and IMSI strings are sent and
                // the login still goes ahead.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceInfoUtil.getImei(activity);
                    app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                    connectTrade(addressList);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    connectTrade(addressList);
                }
                break;
        }
    }

    @Override
    protected void initView() {
    }

    @Override
    protected void initOther() {
        // The broker row is wired separately in initBrokers, with its own listener.
        tvBack.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
        this.layoutLoginGpOn.setOnClickListener(this);
        this.rlYybCode.setOnClickListener(this);
        this.ivYyb2.setOnClickListener(this);
        this.ivUser.setOnClickListener(this);
        this.ivUser.setOnClickListener(this);
        this.ivAuthCode.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(this);
        btnAuthType.setOnClickListener(this);
        tvClear.setOnClickListener(this);
    }

    public void initBrokers() {
        // Runs only when the ini qsdm is 0. Any other value, including the -1 default for a
        // missing key, leaves the broker area alone.
        int iInt = iniFile.getInt("login", "qsdm", -1);
        if (iInt != 0) {
            return;
        }
        // A saved broker code restores the broker through applyBroker, which also loads addresses
        // and config. Otherwise the user is prompted to choose one.
        if (app.spUtils.getInt("brokers_code") != 0) {
            app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString2("brokers_name");
            applyBroker(app.mBrokersInfo);
        } else {
            tvBrokerName.setText("请选择券商");
        }
        findViewById(R.id.iv_accType).setOnClickListener(this);
        // The broker row opens the broker list only when no broker is set or no trade login is
        // active.
        if (app.mBrokersInfo == null || !app.isTradeLogin) {
            findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    @Override
    protected void initListener() {
        // initBrokers may already run loadTradeConfig through applyBroker, so the config can be
        // loaded twice here. The view text below depends on it.
        initBrokers();
        loadTradeConfig();
        tvTitle.setText(R.string.ql_gp_trade_login);
        String acc = getIntent().getStringExtra("account_gp_zjzh");
        // The intent extra wins. With none, fromWhere 3 starts blank and other routes prefill the
        // last saved account.
        if (TextUtils.isEmpty(acc)) {
            if (fromWhere == 3) {
                acc = "";
            } else {
                acc = app.spUtils.getString2("account_gp");
            }
        }
        etUser.setText(acc);
        etUser.setSelection(this.etUser.getText().toString().trim().length());
        // authCodeMode 1 shows the captcha row and draws the first code, which checkAuthCode
        // needs.
        if (authCodeMode == 1) {
            rlAuthCode.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            rlAuthCode.setVisibility(View.GONE);
        }
        //登录计时
        String times = app.spUtils.getString2("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(times)) {
            tvMinute.setText(times + "分钟");
            app.ProgressTimeGP = times;
        } else {
            String progressTimeGP = app.ProgressTimeGP;
            tvMinute.setText(progressTimeGP + "分钟");
        }
        String account_gp_ip = app.spUtils.getString2("select_addr_trade_gp");
        // Reads back the list applyBroker may have just stored, narrowed to the saved server
        // selection when one matches.
        List<String> list = filterAddresses(app.spUtils.getStringList("addr_trade_gp"), account_gp_ip);
        addressList = list;
    }

    /**
     * 方法作用：初始化变量
     */
    @Override
    protected void initParams() {
        // -1 when started without from_which_page, which matches no route in onLoginSuccess.
        fromWhere = getIntent().getIntExtra("from_which_page", -1);
        // A missing LoginAuthCode entry gives 0, which hides the captcha.
        authCodeMode = iniFile.getInt("LoginAuthCode", "authcode", 0);
        tvTitle = findViewById(R.id.tv_title);
        tvBack = findViewById(R.id.tv_back);
        tvBrokerName = findViewById(R.id.tv_qs);
        ivBrokerIcon = findViewById(R.id.iv_qsicon);
        etUser = findViewById(R.id.et_user);
        etPwd = findViewById(R.id.et_pwd);
        tvType = findViewById(R.id.tv_type);
        btnLogin = findViewById(R.id.btn_login_trade);
        layoutLoginGpOn = findViewById(R.id.layout_logingp_on);
        tvMinute = findViewById(R.id.tv_logingp_minute);
        spinnerYyb = findViewById(R.id.spinner_yyb);
        TextView tvYyb = findViewById(R.id.tv_yyb);
        rlYybCode = findViewById(R.id.rl_yyb_code);
        ivYyb2 = findViewById(R.id.iv_yyb2);
        ivUser = findViewById(R.id.iv_user);
        etAuthCode = findViewById(R.id.et_authCode);
        ivAuthCode = findViewById(R.id.iv_authCode);
        rlAuthCode = findViewById(R.id.rl_login_authcode);
        tvClear = findViewById(R.id.tv_clear);

        cache = PreferenceHelper.getInstance(this);
        // Loads the highest saved account slot, which saveGpAccount and addGpAccountRecord build
        // on.
        app.COUNTGP = app.spUtils.getInt("GPACCOUNTVELUE");
        btnAuthType = findViewById(R.id.bt_check);
        etUser.addTextChangedListener(clearWatcher);
    }

    private void connectTrade(List<String> addr) {
        // Clears the flag so a connection error shown later is not suppressed.
        addressChoosing = false;
        showLoading("登录中，请稍侯...");
        app.initGpTradeNet(addr);
        // A null net object after init is treated as having no address to connect to.
        if (app.mTradegpNet == null) {
            Toast.makeText(this, "无股票交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }
        // The handler is set before connecting so the connect and login replies reach onMessage.
        app.mTradegpNet.setHandler(handler);
        DebugLog.logInfo(TAG, "是否断开连接：" + app.mTradegpNet.checkWorker());
        // A stopped worker is started with connectWithVersion. A running one reconnects with the
        // fixed string argument.
        if (!app.mTradegpNet.checkWorker()) {
            app.mTradegpNet.connectWithVersion();
        } else {
            app.mTradegpNet.connectTrade("20090514.01");
        }
    }

    //修改密码
    private void modifyPassword(String pwd, String newPwd, int type) {
        // Sends the account, trade password, original and new passwords and the type. The arg1 25
        // branch of onMessage finishes the login after a change.
        app.mTradegpNet.setHandler(handler);
        ModfiyPwdBean modfiyPwdBean = new ModfiyPwdBean();
        AccountInfo.BasicInfo mBasicInfo = app.gpAccountInfo.mBasicInfo;
        modfiyPwdBean.zjzh = mBasicInfo.ZJZH;
        modfiyPwdBean.tradePwd = mBasicInfo.PassWord;
        modfiyPwdBean.pwd = pwd;
        modfiyPwdBean.newPwd = newPwd;
        modfiyPwdBean.pwdType = type;
        app.mTradegpNet.changePassword(modfiyPwdBean);
    }

    @Override
    protected void initData(Bundle bundle) {
        // With SmsSwitch 1 and no stored phone, AuthCodeActivity is opened first. Cancelling it
        // finishes this screen through onActivityResult.
        String login_phone = iniFile.getInt("SmsSwitch", "switch", 0) + "";
        if (login_phone.equals("1") && TextUtils.isEmpty(app.spUtils.getString2("phone"))) {
            Intent intent3 = new Intent(this, AuthCodeActivity.class);
            intent3.putExtra("from_which_page", 10);
            DongFangCaiFuLoginForGPActivity.this.startActivityForResult(intent3, 1);
        }
        // Must come before initParams, whose findViewById calls need this layout.
        setContentView(R.layout.ql_activity_login_gp);
        qlApp = QlMobileApp.getInstance();
    }

    /**
     * 选择安全方式
     */
    private void showAuthTypePicker(final SparseArray<LoginOption> authOptions) {
        int select = 0;
        final String[] items = new String[authOptions.size()];
        for (int i = 0; i < authOptions.size(); i++) {
            // Preselects the option whose code equals the current authType, or else the first
            // entry.
            if (authOptions.get(i).code == authType) {
                select = i;
            }
            items[i] = authOptions.get(i).label;
        }
        MultiFunctionDialog dg = new MultiFunctionDialog(this);
        dg.showListWithSelection(items, select, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int index) {
                // The choice is saved for the next visit. Code 0 shows and redraws the captcha,
                // and any other code hides it and clears the masked field.
                app.spUtils.putInt("auth_code_gp", authOptions.get(index).code);
                authType = authOptions.get(index).code;
                if (authOptions.get(index).code == 0) {
                    ivAuthCode.setVisibility(View.VISIBLE);
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                    etAuthCode.setHint("请输入验证码");
                    refreshAuthCode();
                } else {
                    ivAuthCode.setVisibility(View.GONE);
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    etAuthCode.setHint("请输入口令验证码");
                    etAuthCode.setText("");
                }
                btnAuthType.setText(item);
            }
        });
        dg.show();
    }

    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
            case 100:
                // Connection ready: inputs are read again, the auth field is taken as the command
                // password, and the login request goes out through loginWhenIpReady.
                if (msg.arg2 == 0x92 && msg.arg1 == 0) {
                    account = etUser.getText().toString().trim();
                    password = etPwd.getText().toString().trim();
                    commandPwd = etAuthCode.getText().toString().trim();
                    loginWhenIpReady(account, password, accountType);
                } else if (msg.arg1 == 1) {
                    dismissLoading();
                    AccountInfo.BasicInfo mBasicInfo = app.gpAccountInfo.mBasicInfo;
                    mBasicInfo.safeType = authType;
                    mBasicInfo.accountType = accountType;
                    mBasicInfo.PassWord = password;
                    //修改口令
                    mBasicInfo.CommandPassWord = commandPwd;
                    // When gpSdxEnable is set, a non-empty AccountHint is shown first and then
                    // checkRisk runs. Otherwise login completes through proceedLogin.
                    if (qlApp.gpSdxEnable) {
                        String accountHint = qlApp.gpAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(accountHint)) {
                            Bundle args = new Bundle();
                            args.putString("dialog_content", accountHint);
                            args.putString("dialog_button", getString(R.string.ql_ok));
                            final SdxDialogFragment sdxDialog = SdxDialogFragment.newInstance(args);
                            sdxDialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                                @Override
                                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                                    sdxDialog.dismiss();
                                    checkRisk();
                                }
                            });
                            sdxDialog.show(getSupportFragmentManager(), "accounthint");
                        } else {
                            checkRisk();
                        }
                    } else {
                        proceedLogin();
                    }
                } else if (msg.arg1 == 25) {
                    // onLoginSuccess already saves the time and branch and finishes. The calls
                    // after it repeat those steps.
                    showToastMessage("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    app.isGpLogin = true;
                    onLoginSuccess();
                    saveLoginTime();
                    saveBusinessCode();
                    finish();
                } else if (msg.arg2 == 0x12 && msg.arg1 == 0) {
                    if (msg.obj instanceof RecordSet) {
                        showDynamicEvaluation(qlApp.gpAccountInfo.mBasicInfo.Compwdforcmodiflag);
                    }
                }
                break;
            case 107:
                app.isGpLogin = false;
                dismissLoading();
                // arg1 1 means the server could not be reached and shows the error dialog. Any
                // other value shows the server's message text as a toast.
                if (msg.arg1 != 1) {
                    if (msg.obj instanceof String) {
                        showToastMessage(((String) msg.obj));
                    }
                } else {
                    showErrorDialog("连接交易服务器失败!");
                }
                refreshAuthCode();
                break;
            case 205:
                dismissLoading();
                // Tells a lost network apart from a server failure, so only the latter offers the
                // server chooser.
                if (DeviceInfoUtil.isNetworkAvailable(activity)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            case 102:
                if (msg.obj instanceof String && !isSubHandError) {
                    String error = (String) msg.obj;
                    int code = iniFile.getInt("login", "qsdm", 0);
                    // 账户已做过机器绑定时以安全方式 1 重新登录
                    if (code == 34) {
                        if (error.contains("您的账户已做过机器绑定") && authType != 1) {
                            DebugLog.logError("您的账户已做过机器绑定");
                            authType = 1;
                            loginWhenIpReady(account, password, accountType);
                            return;
                        }
                    }

                    dismissLoading();
                    if (error.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    } else {
                        // The toast is skipped while the error dialog is showing.
                        if (dialog == null || !dialog.isShowing()) {
                            String text = (String) msg.obj;
                            showToast(text);
                        }
                    }
                }
                refreshAuthCode();
                break;
        }
    }

    private int countOccurrences(String haystack, String needle) {
        // -2 is a start marker turned into -1, so the first search begins at index 0. Example:
        // "a|b|c" with "|" gives 2.
        int count = 0, startIndex = -2;
        while (startIndex != -1) {
            if (startIndex == -2) {
                startIndex = -1;
            }
            startIndex = haystack.indexOf(needle, startIndex + 1);
            if (startIndex != -1) {
                count++;
            }
        }
        return count;
    }

    private void showAccTypePicker(final SparseArray<LoginOption> accountTypes) {
        int select = 0;
        final String[] items = new String[accountTypes.size()];
        // Preselects the entry whose code equals accountType. Picking code 7 shows the
        // customer-number label, as loadTradeConfig does.
        for (int i = 0; i < accountTypes.size(); i++) {
            if (accountTypes.get(i).code == accountType) {
                select = i;
            }
            items[i] = accountTypes.get(i).label;
        }
        MultiFunctionDialog dg = new MultiFunctionDialog(this);
        dg.showListWithSelection(items, select, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int index) {
                app.spUtils.putInt("account_type_gp", accountTypes.get(index).code);
                accountType = accountTypes.get(index).code;
                if (accountTypes.get(index).code == 7) {
                    tvType.setText("账户类型(客户号)");
                } else {
                    tvType.setText("账户类型(资金账号)");
                }
            }
        });
        dg.show();
    }

    public void loginWhenIpReady(final String account, final String tradePwd, final int type) {
        // Looks up the device IP inside the CallbackUtil callback, then sends the request with it.
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                String ip = DeviceInfoUtil.getIpAddress();
                sendLoginRequest(account, tradePwd, type, ip);
            }
        });
    }

    /**
     * 登录请求
     */
    private void sendLoginRequest(String account, String tradePwd, int type, String ip) {
        // Rebinds the handler so login replies reach this screen even after another screen set its
        // own.
        app.mTradegpNet.setHandler(handler);
        TradeLoginBean request = new TradeLoginBean();
        request.type = type;
        request.att = 0;
        request.market = 0;
        request.account = account;
        request.tradePwd = tradePwd;
        request.phone = app.spUtils.getString2("phone");
        request.ip = ip;
        request.mac = DeviceInfoUtil.getMacAddress2(this);
        request.imei = app.IMEI;
        request.imsi = app.IMSI;
        request.version = "V5.4.0.63(20210309)";
        request.code_yyb = app.yybCode;
        request.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;
        // Only method 4 sends the typed command password. Every other method sends an empty
        // safePwd.
        if (authType == 4) {
            request.safeType = authType; //口令验证时安全方式为 4
            request.safePwd = etAuthCode.getText().toString().trim(); //赋值 密码
        } else {
            request.safeType = authType;
            request.safePwd = "";
        }
        //重新赋值ver
        request.fileVersion = app.fileVersion;
        app.mTradegpNet.login(request);
        // The whole request, trade password included, is saved encrypted under gplogin_info.
        app.spUtils.putEncryptedString("gplogin_info", new Gson().toJson(request));
    }

    private void applyBroker(BrokersInfo info) {
        tvBrokerName.setText(info.qsName);
        app.mBrokersInfo = info;
        String brokerIcon = "appicon_" + info.qsdm;
        // Looks up the icon resource appicon_<qsdm>, falling back to login_icon when the lookup
        // returns 0.
        int id = getResources().getIdentifier(brokerIcon, "mipmap", appContext.getPackageName());
        DebugLog.logInfo(TAG, "imgId:" + id);
        ivBrokerIcon.setImageResource(id == 0 ? R.mipmap.login_icon : id);

        //地址获取
        Set<String> addrList = new HashSet<>();

        String serveraddr = app.spUtils.getString2("addr_list");
        if (!TextUtils.isEmpty(serveraddr)) {
            DebugLog.logInfo(TAG, "serverAddrList=" + serveraddr);
            // The number of '|' marks bounds the addrN lookups. Example: two marks tries addr1 and
            // addr2, and the loop stops at the first empty entry.
            int cnt = countOccurrences(serveraddr, "|");
            for (int i = 1; i <= cnt; i++) {
                String addr = StringUtils.extractField(serveraddr, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(addr)) {
                    break;
                }
                // An entry is kept only if it contains the broker name and not "期权", so option
                // servers are left out.
                if (addr.contains(info.qsName)) {
                    if (addr.contains("期权")) {
                        continue;
                    }
                    DebugLog.logInfo(TAG, "serveraddr:" + addr);
                    addrList.add(addr);
                }
            }
        }

        // Adds addresses from the bundled brokers.cfg with the same filter. The HashSet removes
        // duplicates between both sources but does not keep order.
        IniFile iniConfig = new IniFile();
        String str = iniConfig.readAsset(appContext, "brokers.cfg");
        iniConfig.parse(str);
        String addrList2 = iniConfig.getValue("addr_list", "add", "");
        DebugLog.logInfo(TAG, "addrList=" + addrList2);
        int cnt2 = countOccurrences(addrList2, "|");
        for (int i = 1; i <= cnt2; i++) {
            String addr = StringUtils.extractField(addrList2, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(addr)) {
                break;
            }
            if (addr.contains(info.qsName)) {
                if (addr.contains("期权")) {
                    continue;
                }
                DebugLog.logInfo(TAG, "localaddr:" + addr);
                addrList.add(addr);
            }
        }

        List<String> addressList = new ArrayList<>();

        addressList.addAll(addrList);

        for (String s : addressList) {
            DebugLog.logInfo(TAG, "Final addr--->" + s);
        }

        // Stored under addr_trade_gp, which showAddressDialog and initListener read back.
        app.spUtils.putStringList(addressList, "addr_trade_gp");
        this.addressList = filterAddresses(addressList, app.spUtils.getString2("select_addr_trade_gp"));

        DebugLog.logInfo(TAG, "读取配置文件:" + "trade_server" + info.qsdm + ".ini");
        // The configuration is reset before tradeCfg is fetched again, so loadTradeConfig reads
        // the new broker's settings.
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        loadTradeConfig();
    }

    /**
     * 地址过滤：返回第一个包含 addr 的地址，没有则返回原列表
     */
    private List<String> filterAddresses(List<String> list, String addr) {
        // Example: list [A, B] with addr found in B gives [B]. An empty addr or no match returns
        // the same list object that was passed in.
        List<String> result = new ArrayList<>();
        if (!TextUtils.isEmpty(addr)) {
            for (String item : list) {
                if (item.contains(addr)) {
                    result.add(item);
                    break;
                }
            }
        }
        if (result.size() == 0) {
            return list;
        } else {
            return result;
        }

    }

    private int fromWhere = -1;
    public Gson gson = new Gson();
    private YybAdapter yybAdapter = null;
    /**
     * -1 until initParams reads the ini value. 1 shows and checks the captcha.
     */
    private int authCodeMode = -1; //是否显示验证码
    private CaptchaGenerator captchaUtil = new CaptchaGenerator();
    private IniFile tradeCfg = null;
    /**
     * Both maps are keyed by position 0..n-1 and are refilled by loadTradeConfig.
     */
    private SparseArray<LoginOption> accountTypes = new SparseArray<>();
    private SparseArray<LoginOption> authOptions = new SparseArray<>();
    private int accountType;
    /**
     * Set from the auth field on connection, or from the new password in modfiyPwd. It is copied
     * into CommandPassWord on success.
     */
    private String commandPwd;

    /**
     * One parsed config option: a display label and its numeric code.
     */
    private class LoginOption {
        public int code;
        public String label = "";
    }


    TextWatcher clearWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The clear button shows only while the account field has text.
            if (s.length() > 0) {
                tvClear.setVisibility(View.VISIBLE);
            } else {
                tvClear.setVisibility(View.GONE);
            }
        }
    };

    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the broker list. The choice comes back as a BrokersEvent to onEvent.
            switch (v.getId()) {
                case R.id.rl_account:
                    startActivity(new Intent(appContext, QLSelectBrokersActivity.class));
                    break;
            }
        }
    };

    private void showErrorDialog(String msg) {
        // Skipped while the server chooser is open. Any dialog already showing is closed and
        // replaced.
        if (addressChoosing) return;
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
                dialog.dismiss();
                dialog = null;
            }
            dialog = new DialogUtils(this, "提示", msg, null, true);
            dialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    dialog.dismiss();
                }

                @Override
                public void onClickOk() {
                    // OK opens the server chooser, so the user can retry with another stored
                    // address.
                    showAddressDialog();
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception e) {
            DebugLog.logError(TAG + "--->DialogShow:" + e.toString());
        }
    }

}
