/*
 * Drives the sign-in screen for the option-trading connection that the application object holds,
 * from loading the broker's login options through sending the login request and handling each
 * reply. A login tap checks the typed account, password and any captcha, then ensures the
 * phone-state permission is granted or refused, and calls connectTrade. The network object posts
 * replies to onMessage, which sends the login request, then runs the optional account-hint and
 * risk dialogs, the forced command-password change or the risk questionnaire download, and ends in
 * completeLogin. Most methods share the fields accountName, tradePwd, accountType, safeType and
 * addressList rather than passing them along. initListener runs initBrokers before loadConfig, so
 * broker-specific configuration is in place before the account and auth types are read.
 */
package com.sellalia.ui.zhongyuang.login;

import android.Manifest;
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
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sellalia.utils.StringUtils;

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
import com.sellalia.common.bean.TradeLoginBean;
import com.sellalia.common.view.LoginProgressPopup;
import com.sellalia.common.view.MultiFunctionDialog;
import com.sellalia.common.view.SdxDialogFragment;
import com.sellalia.common.view.SingleChoiceDialog;
import com.sellalia.login.RiskCheckData;
import com.sellalia.main.activity.AccountManageActivity;
import com.sellalia.main.activity.AuthCodeActivity;
import com.sellalia.main.activity.RiseFallActivity;
import com.sellalia.main.activity.TradeActivity;
import com.sellalia.options.activity.BankTransferActivity;
import com.sellalia.options.activity.ExerciseActivity;
import com.sellalia.options.activity.LockUnlockActivity;
import com.sellalia.options.activity.QueryHistoryOrderActivity;
import com.sellalia.policy.activity.QLPolicySelectActivity;
import com.sellalia.policy.activity.QLSelectBrokersActivity;
import com.sellalia.sdx.RiskCheckActivity;
import com.sellalia.utils.AccountStore;
import com.sellalia.utils.CallbackUtil;
import com.sellalia.utils.CaptchaGenerator;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DeviceInfoUtil;
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.PreferenceHelper;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * One OnClickListener implementation serves as the single dispatcher for nearly every view; the
 * broker row alone gets its own listener.
 */
public class ZhongYuanLoginForQQActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Read in initParams from the "from_which_page" extra, defaulting to -1. It picks both the
     * cancel result and where startTradeSession goes after a login; an unmatched value such as -1
     * only finishes the screen.
     */
    private int fromPage = -1;

    private static final String TAG = ZhongYuanLoginForQQActivity.class.getSimpleName();
    protected QlMobileApp mobileApp;
    private TextView titleView;
    private TextView backView;
    private ImageView brokerIconView;
    private TextView brokerNameView;
    private TextView minuteView;
    private EditText accountEdit;
    private EditText passwordEdit;
    private EditText authCodeEdit;
    private ImageView userIconView;
    private ImageView authCodeImage;
    private TextView accountTypeView;
    private Button loginButton;
    private TextView clearView;

    private LinearLayout loginQqLayout;
    private RelativeLayout authCodeLayout;    //验证码layout

    private Button checkButton;

    private String zjzhAccount;    //资金账号
    private String accountName;    //交易账户
    private String tradePwd;    //交易密码

    /**
     * Numeric account type sent in the login request. It comes from the saved "account_type_qq"
     * preference or the first configured type, and type 7 switches the label to the
     * customer-number wording.
     */
    private int accountType;
    public PreferenceHelper dataHelper;
    /**
     * Set from the auth-code field just before the login request, or to the new value in
     * modfiyPwd, and copied into BasicInfo.CommandPassWord once the login or the password change
     * succeeds.
     */
    private String commandPwd;
    private LoginProgressPopup loginQqPopup;
    public Gson gson = new Gson();
    /**
     * Loaded lazily in loadConfig and reloaded in showBrokerInfo after the configuration file is
     * reset for the chosen broker.
     */
    private IniFile tradeCfg = null;
    //是否需要验证码
    private int authCodeMode = -1;
    /**
     * Produces both the random code text and its drawable for the captcha image.
     */
    private CaptchaGenerator fileHelper = new CaptchaGenerator();
    /**
     * The current captcha text. It stays null until refreshAuthCode runs, which happens only when
     * authCodeMode is 1 or the user picks auth type 0.
     */
    private String authCode;
    /**
     * Keyed by 0-based position in the config list, so get(i) for i below size() behaves like a
     * list lookup.
     */
    private SparseArray<TypeItem> accountTypes = new SparseArray<>();//账户类型
    /**
     * Built the same way as accountTypes, but from the "安全方式" config entry; each item's type is
     * the safeType it selects.
     */
    private SparseArray<TypeItem> authTypes = new SparseArray<>();//可用授权

    /**
     * Selected auth method. 0 is the locally drawn captcha and is the only value checkAuthCode
     * checks. 4 is the one value whose typed code is sent as safePwd. onMessage forces 1 for one
     * specific server reply.
     */
    private int safeType;

    //存储风险测评试题
    private List<RiskCheckData> riskQuestions = new ArrayList<>();
    /**
     * Taken from QQBIniURL when the risk dialog asks for the protocol. It is reused by each
     * request in the 36 → 37 → 39 chain and finally handed to RiskCheckActivity.
     */
    private String protocolIndex;

    /**
     * Shows the clear button only while the account field has text, so clearing an empty field is
     * never offered.
     */
    TextWatcher accountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (editable.length() > 0) {
                clearView.setVisibility(View.VISIBLE);
            } else {
                clearView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * The currently shown error dialog. Message 102 skips its toast while this dialog is on
     * screen, so the toast does not cover it.
     */
    private DialogUtils dialog;
    /**
     * True while the server-address chooser is open. showErrorDialog returns early in that state
     * so a late failure reply does not stack an error dialog on top of the chooser.
     */
    private boolean addressSelecting;
    /**
     * Candidate server addresses handed to initQqTradeNet. After filterAddresses it is either the
     * single previously selected address or the whole saved list.
     */
    private List<String> addressList;

    /**
     * Only callers that came with fromPage 2 or 9 get an explicit RESULT_CANCELED; every other
     * caller keeps the activity's default result.
     */
    private void setCancelResult() {
        if (fromPage == 2) {
            setResult(RESULT_CANCELED);
        } else if (fromPage == 9) {
            setResult(RESULT_CANCELED);
        }
    }

    /**
     * Starts the heartbeat on its own thread so the UI thread is not blocked. It saves the account
     * as "account_qq", which initListener reads back to prefill the next login, and then routes by
     * fromPage. Pages 2 and 9 get RESULT_OK, page 12 gets result 986 and page 15 gets result 985.
     * Pages 19 and 10 reuse this screen's own intent with a new class, so their extras are
     * forwarded. Every caller finishes the activity right afterwards.
     */
    private void startTradeSession() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                mobileApp.mTradeqqNet.startHeartbeat();
            }
        }).start();

        app.spUtils.putString("account_qq", accountName);
        saveAccount();//存账号
        if (fromPage == 2) {
            setResult(RESULT_OK);
        } else if (fromPage == 3) {
            finish();
        } else if (fromPage == 7) {
            Intent in = new Intent(this, QueryHistoryOrderActivity.class);
            startActivity(in);
        } else if (fromPage == 5) {
            Intent in = new Intent(this, LockUnlockActivity.class);
            startActivity(in);
        } else if (fromPage == 8) {
            Intent in = new Intent(this, ExerciseActivity.class);
            startActivity(in);
        } else if (fromPage == 6) {
            Intent in = new Intent(this, BankTransferActivity.class);
            startActivity(in);
        } else if (fromPage == 9) {
            setResult(RESULT_OK);
        } else if (fromPage == 12) {
            setResult(986);
        } else if (fromPage == 13) {
            Intent in = new Intent(this, TradeActivity.class);
            in.putExtra("trade_index", 0);
            startActivity(in);
        } else if (fromPage == 15) {
            setResult(985);
        } else if (fromPage == 19) {
            Intent intent = getIntent();
            intent.setClass(ZhongYuanLoginForQQActivity.this, QLPolicySelectActivity.class);
            startActivity(intent);
        } else if (fromPage == 10) {
            Intent intent = getIntent();
            intent.setClass(ZhongYuanLoginForQQActivity.this, RiseFallActivity.class);
            startActivity(intent);
        }
    }

    /**
     * With no RiskInfo text the login completes at once. Otherwise a dialog shows RiskInfo with
     * the MutualInfo buttons, and the pressed button's key is matched as a string against the
     * ForceRiskBJ level.
     */
    private void showRiskInfo() {
        String tagByName1 = mobileApp.qqAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(tagByName1)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", tagByName1);
            bundle.putString("dialog_button", mobileApp.qqAccountInfo.mBasicInfo.MutualInfo);
            final SdxDialogFragment sdxDialog = SdxDialogFragment.newInstance(bundle);
            final String finalForceRiskBJ = mobileApp.qqAccountInfo.mBasicInfo.ForceRiskBJ;
            sdxDialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                    sdxDialog.dismiss();
                    // With ForceRiskBJ empty or "0", key "0" leaves the user on this screen and
                    // any other key completes the login. The later checks for "1" and "2" cannot
                    // match this level, so nothing else runs.
                    if (TextUtils.isEmpty(finalForceRiskBJ) || "0".equals(finalForceRiskBJ)) {
                        if ("0".equals(button.key)) {//no respect
                            return;
                        } else {
                            completeLogin();
                        }
                    }
                    // At level "1", keys "1" and "2" complete the login. Keys "3" and "4" open the
                    // risk material instead and return without logging in.
                    if ("1".equals(finalForceRiskBJ)) {
                        if ("0".equals(button.key)) {//no respect
                            return;
                        } else if ("2".equals(button.key) || "1".equals(button.key)) {
                            completeLogin();
                        } else if ("3".equals(button.key) || "4".equals(button.key)) {
                            String qqbIniURL = mobileApp.qqAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(qqbIniURL)) {
                                // A value that starts with "http" in any case is opened with
                                // ACTION_VIEW. Any other value is split on commas, and the first
                                // character of its second field is the protocol index, so "a,7x"
                                // gives "7".
                                if (qqbIniURL.toLowerCase().startsWith("http") || qqbIniURL.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri url = Uri.parse(qqbIniURL);
                                    intent.setData(url);
                                    startActivity(intent);
                                } else {
                                    // Fetching the protocol starts the questionnaire chain that
                                    // onMessage continues with cases 36, 37 and 39.
                                    String[] split = qqbIniURL.split(",");
                                    protocolIndex = split[1].substring(0, 1);
                                    DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                    //请求协议
                                    requestProtocol(protocolIndex);
                                }
                            }
                            return;
                        }
                    }
                    final String mutualBJ = mobileApp.qqAccountInfo.mBasicInfo.MutualBJ;
                    // At level "2", key "0" only reports the answer (when MutualBJ is "1") and
                    // does not log in. Keys "1" and "2" report when MutualBJ is "1" and then
                    // complete the login, and keys "3" and "4" behave as at level "1".
                    if ("2".equals(finalForceRiskBJ)) {
                        if ("0".equals(button.key)) {//no respect  未测评
                            if ("1".equals(mutualBJ)) {//做互动回报
                                sendRiskMutual(button.key);
                            }
                        } else if ("2".equals(button.key) || "1".equals(button.key)) {
                            if ("1".equals(mutualBJ)) {//做互动回报
                                sendRiskMutual(button.key);

                                completeLogin();
                            } else {
                                completeLogin();
                            }
                        } else if ("3".equals(button.key) || "4".equals(button.key)) {
                            String qqbIniURL = mobileApp.qqAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(qqbIniURL)) {
                                if (qqbIniURL.toLowerCase().startsWith("http") || qqbIniURL.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri url = Uri.parse(qqbIniURL);
                                    intent.setData(url);
                                    startActivity(intent);
                                } else {
                                    String[] split = qqbIniURL.split(",");
                                    protocolIndex = split[1].substring(0, 1);
                                    DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                    //请求协议
                                    requestProtocol(protocolIndex);
                                }
                            }
                        }
                    }
                }
            });
            sdxDialog.show(getSupportFragmentManager(), "riskInfo");
        } else {
            completeLogin();
        }
    }


    /**
     * Any safeType other than 0 passes here, because the server checks those codes. With safeType
     * 0 the check applies only when authCodeMode is 1: the text must be non-empty and must exactly
     * equal authCode, case included.
     */
    private boolean checkAuthCode() {
        if (safeType != 0) {
            return true;
        }

        String value = authCodeEdit.getText().toString().trim();  //验证码
        if (authCodeMode != 1) {//0,无验证码；1，有验证码
            return true;
        } else {
            if (value.length() < 1) {
                showToast("请输入验证码!");
                return false;
            }
            // A wrong entry draws a new code, so the same captcha cannot be tried twice.
            if (!authCode.equals(value)) {
                showToast("验证码不正确!");
                refreshAuthCode();//重新产生验证码
                return false;
            }
            return true;
        }
    }

    private void refreshAuthCode() {
        // Draws a new 4-character code and sets it as the image background.
        authCode = fileHelper.generateCode(4);
        authCodeImage.setBackgroundDrawable(fileHelper.createCaptchaImage(authCode));
        fileHelper.createCaptchaImage(authCode).getBitmap().recycle();

        // In debug mode with the captcha method, the field is prefilled so testers can skip
        // typing. In release mode the field is always cleared, and in debug mode with another
        // method it is left as it is.
        if (QlMobileApp.getInstance().getIsDebug()) {//调试模式
            if (safeType == 0) {
                authCodeEdit.setText(authCode);
            }
        } else {//发布模式
            authCodeEdit.setText("");
        }
    }

    /**
     * If BasicInfo.loginType is "1", the command password must be changed first. In that case
     * login is marked complete only when case 25 of message 100 reports the change succeeded.
     */
    private void completeLogin() {
        //loginType 为 1 时需先修改口令
        if ("1".equals(mobileApp.qqAccountInfo.mBasicInfo.loginType)) {
            showChangePwdDialog();
        } else {
            mobileApp.isTradeLogin = true;
            startTradeSession();
            saveLoginTime();
            finish();
        }
    }

    //读取账号类型和安全方式配置
    private void loadConfig() {
        // Both entries are "|"-separated lists of comma-separated fields. For account types the
        // name and type come from fields 1 and 2, and for auth types from fields 1 and 3, as
        // StringUtils indexes them.
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String value = tradeCfg.getValue("login", "账号类型", "");
        String auth = tradeCfg.getValue("login", "安全方式", "");
        app.fileVersion = tradeCfg.getValue("base", "ver", "");
        DebugLog.logInfo(TAG, "账号类型:" + value);
        DebugLog.logInfo(TAG, "安全方式:" + auth);

        // Both arrays are cleared before refilling, because showBrokerInfo can call this method
        // again for a new broker.
        String[] items = value.split("\\|");

        authTypes.clear();
        accountTypes.clear();
        if (items.length > 0) {
            for (int i = 0; i < items.length; i++) {
                TypeItem item = new TypeItem();
                item.name = StringUtils.extractToken(items[i], 1, ',');
                item.type = StringUtils.parseIntAtIndex(items[i], 2, ',');
                StringUtils.parseIntAtIndex(items[i], 3, ',');
                accountTypes.put(i, item);
            }
        }

        // -1 means no type was ever saved, so the first configured type is used; that lookup needs
        // at least one configured entry.
        int accType = app.spUtils.getInt("account_type_qq", -1);
        if (accType == -1) {//未保存时取第一个账户类型
            accType = accountTypes.get(0).type;
        }
        if (accType == 7) {
            accountTypeView.setText("账户类型(客户号)");
        } else {
            accountTypeView.setText("账户类型(资金账号)");
        }

        // Stored only in the field, not in preferences; showAccountTypeDialog is the step that
        // saves a user's choice.
        accountType = accType;

        String[] items2 = auth.split("\\|");
        if (items.length > 0) {
            for (int i = 0; i < items2.length; i++) {
                TypeItem item = new TypeItem();
                item.name = StringUtils.extractToken(items2[i], 1, ',');
                item.type = StringUtils.parseIntAtIndex(items2[i], 3, ',');
                StringUtils.parseIntAtIndex(items2[i], 2, ',');
                authTypes.put(i, item);
            }
        }

        // The auth-type UI, and with it safeType, is rebuilt from the freshly read authTypes.
        updateAuthCodeView();
    }

    //更新交易方式UI
    private void updateAuthCodeView() {
        // With no auth types configured, safeType and the views are left untouched. A saved
        // "auth_code_qq" choice applies only when several types exist; a single type always
        // overrides it.
        if (authTypes.size() > 0) {
            int authType = app.spUtils.getInt("auth_code_qq", -1);
            if (authType == -1) {//未保存时取第一个交易方式
                authType = authTypes.get(0).type;
            }
            // With one method there is nothing to switch between. For the captcha method the
            // switch button is hidden; for any other method it stays visible and shows that
            // method's name.
            if (authTypes.size() == 1) {//只有一种
                authType = authTypes.get(0).type;
                if (authTypes.get(0).type == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    checkButton.setVisibility(View.GONE);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请口令验证码");
                    authCodeEdit.setText("");
                    checkButton.setText(authTypes.get(0).name);
                }
            } else {
                //多种授权方式
                for (int i = 0; i < authTypes.size(); i++) {
                    // Labels the button with the entry matching the chosen type. If no entry
                    // matches, the button keeps its previous text while safeType still takes the
                    // unmatched value.
                    if (authTypes.get(i).type == authType) {
                        checkButton.setText(authTypes.get(i).name);
                        break;
                    }
                }
                // Non-captcha methods hide the image, mask the digits as a password and clear any
                // leftover captcha text.
                if (authType == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeImage.setVisibility(View.VISIBLE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
            }
            safeType = authType;
        }
    }

    /**
     * Records the success time as local time in "yyyy-MM-dd HH:mm:ss" form under "login_time_qq".
     */
    private void saveLoginTime() {
        // 创建一个 SimpleDateFormat 格式化规则的实例
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // 当前时间
        Date date = new Date();
        // 使用 format 格式化 date
        String time = sdf.format(date);
        DebugLog.logError("当前时间：" + time);
        app.spUtils.putString("login_time_qq", time + "");
    }

    @Override
    protected void initView() {

    }

    /**
     * Runs only when the config's login/qsdm value is exactly 0; a missing value reads as -1 and
     * returns at once. A saved non-zero "brokers_code" restores that broker through
     * showBrokerInfo, which also reloads the configuration.
     */
    public void initBrokers() {
        //账户配置
        if (iniFile.getInt("login", "qsdm", -1) != 0) {
            return;
        }
        // "brokers_code" and "brokers_name" are written by onEvent when a broker is picked.
        if (app.spUtils.getInt("brokers_code") != 0) {//已经选择过券商
            app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString("brokers_name");
            showBrokerInfo(app.mBrokersInfo);
        } else {
            brokerNameView.setText("请选择券商");//select brokers
        }

        findViewById(R.id.iv_accType).setOnClickListener(this);
        // The broker row opens the picker only when no broker is set, or when isGpLogin is false.
        if (app.mBrokersInfo == null || !app.isGpLogin) {
            findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    //交易券商状态栏显示
    private void showBrokerInfo(BrokersInfo info) {
        // Shows the broker, makes it app.mBrokersInfo and rebuilds its list of trade addresses. It
        // then resets the configuration file and reruns loadConfig, so the account and auth types
        // follow the broker.
        brokerNameView.setText(info.qsName);
        app.mBrokersInfo = info;
        String imgName = "appicon_" + info.qsdm;
        // The icon is found by resource name, so qsdm 34 looks up mipmap "appicon_34".
        // getIdentifier returns 0 when no such resource exists, which selects the default icon.
        int imgId = getResources().getIdentifier(imgName, "mipmap", appContext.getPackageName());
        DebugLog.logInfo(TAG, "imgId:" + imgId);
        if (imgId == 0) {
            imgId = R.mipmap.login_icon;
        }
        brokerIconView.setImageResource(imgId);

        //收集该券商的交易地址
        Set<String> set = new HashSet<>();//存储不重复地址
        // Addresses come from the saved "addr_list" preference and from the bundled brokers.cfg
        // asset. Only entries that contain the broker name and do not contain "股票" are kept.
        String serverAddrList = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            DebugLog.logInfo(TAG, "serverAddrList=" + serverAddrList);
            // The number of "|" bounds the keys tried: a list holding two bars tries addr1 and
            // addr2. The loop stops at the first key with no value.
            int count = countOccurrences(serverAddrList, "|");
            for (int j = 1; j <= count; j++) {
                String addr = StringUtils.extractField(serverAddrList, "addr" + j, '=', ',');
                if (TextUtils.isEmpty(addr)) {
                    break;
                } else {
                    if (addr.contains(info.qsName) && !addr.contains("股票")) {
                        DebugLog.logInfo(TAG, "serveraddr:" + addr);
                        set.add(addr);
                    }
                }
            }
        }

        // The bundled file is read on every call, so its addresses are always added even when
        // preferences hold none.
        IniFile brokersCfg = new IniFile();
        String content = brokersCfg.readAsset(appContext, "brokers.cfg");
        brokersCfg.parse(content);
        String addrList = brokersCfg.getValue("addr_list", "add", "");
        DebugLog.logInfo(TAG, "addrList=" + addrList);
        // Same key scan as above; any duplicate of a saved address collapses in the set.
        int count2 = countOccurrences(addrList, "|");
        for (int j = 1; j <= count2; j++) {
            String addr = StringUtils.extractField(addrList, "addr" + j, '=', ',');
            if (TextUtils.isEmpty(addr)) {
                break;
            } else {
                if (addr.contains(info.qsName) && !addr.contains("股票")) {
                    DebugLog.logInfo(TAG, "localaddr:" + addr);
                    set.add(addr);
                }
            }
        }

        // Copied from a HashSet, so this list's order is not tied to the order of the sources.
        List<String> addList2 = new ArrayList<>();
        addList2.addAll(set);
        for (String addr : addList2) {
            DebugLog.logInfo(TAG, "Final addr--->" + addr);
        }
        // Saved for showAddressDialog and for the next initListener run. Narrowing to the
        // previously selected address happens only in the in-memory addressList.
        app.spUtils.putStringList( addList2, "addr_trade_qq");
        addressList = filterAddresses(addList2, app.spUtils.getString("select_addr_trade_qq"));

        //根据券商更新配置文件
        app.resetConfigurationFile();
        // Reloading after resetConfigurationFile makes loadConfig read the broker-specific values
        // instead of the cached IniFile.
        tradeCfg = app.getTradeCfg();
        loadConfig();

    }

    //交易券商选择页
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the account row id is handled, even though the listener could be attached to
            // other views.
            int id = v.getId();
            if (id == R.id.rl_account) {
                startActivity(new Intent(appContext, QLSelectBrokersActivity.class));//选择交易券商地址页
            }
        }
    };

    /**
     * Request code 122 is the one onClick uses. Either way the login continues with connectTrade;
     * a refusal only swaps the device identifiers for fixed text and empty strings.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // grantResults can be empty when the request is interrupted, so its length is checked
            // before index 0 is read.
            case 122: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceInfoUtil.getImei(activity);
                    app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
                    connectTrade(addressList);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    app.ICCID = "";
                    app.LINENUMBER = "";
                    connectTrade(addressList);
                }
                return;
            }
        }
    }

    /**
     * Delivered on the main thread because showBrokerInfo touches views. Persisting the code and
     * name lets initBrokers restore this broker on the next launch.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo brokersInfo = event.getBrokers();
        if (brokersInfo == null) return;
        showBrokerInfo(brokersInfo);
        app.spUtils.putInt("brokers_code", brokersInfo.qsdm);
        app.spUtils.putString("brokers_name", brokersInfo.qsName);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any cancelled child finishes this screen too. That includes the account manager (request
        // 0) and the SMS check started from initData (request 1), so skipping the phone check
        // closes the login.
        if (resultCode == RESULT_CANCELED) {//0
            finish();
        } else if (resultCode == 577) {
            zjzhAccount = data.getStringExtra("account_qq_zjzh");
            accountEdit.setText(StringUtils.maskMiddle(data.getStringExtra("account_qq_zjzh")));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
    }

    // 点击事件
    @Override
    public void onClick(View v) {
        // Login checks run in this order: network, non-empty account, account resolution,
        // non-empty password, auth code, then permission. The first failure shows a message and
        // stops.
        int id = v.getId();
        if (id == R.id.btn_login_trade) {
            String name = accountEdit.getText().toString().trim();
            tradePwd = passwordEdit.getText().toString().trim();
            if (!DeviceInfoUtil.isNetworkAvailable(this)) {
                showToast("请检查网络是否连接!");
                return;
            }

            if (TextUtils.isEmpty(name)) {
                showToastMessage("输入账户不能为空！");
                return;
            }
            // The field is prefilled with the masked form of zjzhAccount, so the account actually
            // sent is resolved through fallbackIfMasked against that raw value.
            accountName = StringUtils.fallbackIfMasked(name, zjzhAccount);

            if (TextUtils.isEmpty(tradePwd)) {
                showToastMessage("输入密码不能为空！");
                return;
            }

            if (!checkAuthCode()) {
                return;
            }

            // Without READ_PHONE_STATE the connection waits for onRequestPermissionsResult with
            // code 122. Otherwise the device identifiers are read and the connection starts right
            // away.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        122);
            } else {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
                app.IMEI = DeviceInfoUtil.getImei(activity);
                app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
                app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
                connectTrade(addressList);
            }
        } else if (id == R.id.layout_loginqq_on) {
            // Opens the session-minutes picker anchored at the bottom of the screen.
            loginQqPopup = new LoginProgressPopup(ZhongYuanLoginForQQActivity.this, 0);
            loginQqPopup.setAnimationStyle(R.style.PopupAnimation);
            if (loginQqPopup.isShowing()) {
                loginQqPopup.dismiss();
            } else {
                loginQqPopup.showAtLocation(loginQqLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);

                loginQqPopup.isShowing();

                // A picked value updates the label and is saved as "ProgressTimeQQ_progress" and
                // app.ProgressTimeQQ, which initListener reads back on the next visit.
                loginQqPopup.setListener(new LoginProgressPopup.OnLoginListener() {
                    @Override
                    public void onLogin(String s) {
                        minuteView.setText(s + "分钟");//重新设置分钟
                        app.spUtils.putString("ProgressTimeQQ_progress", s);
                        app.ProgressTimeQQ = s;
                    }
                });
            }
        } else if (id == R.id.tv_back) {
            setCancelResult();
            finish();
        } else if (id == R.id.iv_user) {
            // Request code 0 with page marker 13; a chosen account returns with result 577 and is
            // handled in onActivityResult.
            Intent intent = new Intent(this, AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 13);
            startActivityForResult(intent, 0);
        } else if (id == R.id.iv_authCode) {
            refreshAuthCode();
        } else if (id == R.id.iv_accType) {//账户类型选择
            DebugLog.logInfo(TAG, "点击选择账号类型" + accountTypes.size());
            // A single account type leaves nothing to choose, so the dialog opens only for two or
            // more.
            if (accountTypes.size() <= 1) {
                return;
            }
            showAccountTypeDialog(accountTypes);
        } else if (id == R.id.bt_check) {//更改交易方式
            if (authTypes.size() <= 1) {
                return;
            }
            showAuthTypeDialog(authTypes);
        } else if (id == R.id.tv_clear) {
            accountEdit.setText("");
        }
    }


    @Override
    protected void initParams() {
        // Must be read before initListener, which uses fromPage to decide whether to prefill the
        // account.
        fromPage = this.getIntent().getIntExtra("from_which_page", -1);
        // A missing LoginAuthCode entry reads as 0, which hides the captcha row and turns off the
        // local captcha check.
        authCodeMode = iniFile.getInt("LoginAuthCode", "authcode", 0);
        titleView = findViewById(R.id.tv_title);
        backView = findViewById(R.id.tv_back);

        brokerNameView = findViewById(R.id.tv_qs);       //证券名称
        brokerIconView = findViewById(R.id.iv_qsicon);   //证券图标
        accountEdit = findViewById(R.id.et_user);
        passwordEdit = findViewById(R.id.et_pwd);
        accountTypeView = findViewById(R.id.tv_type);   //账号类型
        loginButton = findViewById(R.id.btn_login_trade);  //登陆按钮
        loginQqLayout = findViewById(R.id.layout_loginqq_on);
        minuteView = findViewById(R.id.tv_loginqq_minute);
        userIconView = findViewById(R.id.iv_user);       //保存账户
        authCodeEdit = findViewById(R.id.et_authCode);
        authCodeImage = findViewById(R.id.iv_authCode);
        authCodeLayout = findViewById(R.id.rl_login_authcode);
        clearView = findViewById(R.id.tv_clear);

        // dataHelper is the store AccountStore uses for the saved "QQ_Account<n>" entries.
        dataHelper = PreferenceHelper.getInstance(this);
        // COUNTQQ is the highest slot number used so far; saveAccount scans the slots up to it and
        // saveAccountInfo adds the next one.
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
        checkButton = findViewById(R.id.bt_check);
        accountEdit.addTextChangedListener(accountWatcher);
    }

    @Override
    protected void initOther() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        loginQqLayout.setOnClickListener(this);
        userIconView.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }

    @Override
    public void onMessage(Message message) {
        switch (message.what) {
            case 100: {
                switch (message.arg1) {
                    // Stage 0 sends the login with the fields as they are now. The auth-code text
                    // is captured as commandPwd, whichever method is selected.
                    case 0:
                        tradePwd = passwordEdit.getText().toString().trim();
                        commandPwd = authCodeEdit.getText().toString().trim();
                        loginTrade(accountName, tradePwd, accountType);
                        break;
                    // Stage 1 is an accepted login. The values used are copied into BasicInfo,
                    // where the later Sdx and password-change requests read ZJZH and PassWord.
                    // When Sdx is enabled, an AccountHint dialog comes first if present and then
                    // the risk dialog.
                    case 1:
                        dismissLoading();
                        AccountInfo.BasicInfo basicInfo = app.qqAccountInfo.mBasicInfo;
                        basicInfo.safeType = safeType;
                        basicInfo.accountType = accountType;
                        basicInfo.PassWord = tradePwd;
                        basicInfo.CommandPassWord = commandPwd;
                        if (mobileApp.qqSdxEnable) {
                            String accounthint = mobileApp.qqAccountInfo.mBasicInfo.AccountHint;
                            if (!TextUtils.isEmpty(accounthint)) {
                                Bundle bundle = new Bundle();
                                bundle.putString("dialog_content", accounthint);
                                bundle.putString("dialog_button", getString(R.string.ql_ok));
                                final SdxDialogFragment sdxDialog = SdxDialogFragment.newInstance(bundle);
                                sdxDialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                                    @Override
                                    public void onButtonClick(SdxDialogFragment.DialogButton button) {
                                        sdxDialog.dismiss();
                                        showRiskInfo();
                                    }
                                });
                                sdxDialog.show(getSupportFragmentManager(), "accounthint");
                            } else {
                                showRiskInfo();
                            }
                        } else {
                            completeLogin();
                        }
                        break;

                    // Reached after modifyPassword succeeds. It finishes the login the same way
                    // completeLogin's normal branch does, with the new command password stored.
                    case 25://修改口令成功
                        showToastMessage("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                        app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                        app.isTradeLogin = true;
                        startTradeSession();
                        saveLoginTime();
                        finish();
                        break;
                    // Questions are rebuilt from scratch. orderNum is the 1-based record position
                    // and prefixes the title, so the third record titled "X" becomes "3、X".
                    // Answers are requested next.
                    case 36://风险测评试题
                        DebugLog.logError(TAG, "handlerRecvMsg: 取试题信息成功");
                        RecordSet recordSet = (RecordSet) message.obj;
                        riskQuestions.clear();
                        int count = recordSet.getCount(); //试题个数
                        for (int i = 0; i < count; i++) {
                            recordSet.getNumber(i);
                            int questNo = recordSet.getLength(682);//试题编号
                            String title = recordSet.getText(685);//试题标题
                            RiskCheckData data = new RiskCheckData();
                            data.questNo = questNo;
                            data.orderNum = i + 1;
                            data.title = data.orderNum + "、" + title;
                            riskQuestions.add(data);
                        }
                        requestRiskAnswers(protocolIndex);//请求风险题目回答

                        break;
                    case 37://风险测评答案
                        DebugLog.logError(TAG, "handlerRecvMsg: 取取答案信息成功");
                        RecordSet recordSet2 = (RecordSet) message.obj;
                        int count2 = recordSet2.getCount(); //答案个数
                        for (int i = 0; i < count2; i++) {
                            recordSet2.getNumber(i);
                            String mMsgData = recordSet2.getText(687);//试题答案
                            // Each answer is attached to the question with the same question
                            // number. Answers whose number matches no question are dropped. The
                            // paper is requested once all answers have been read.
                            RiskCheckData riskCheckData = RiskCheckData.getDataFromQuestNo(recordSet2.getLength(682), riskQuestions);
                            if (riskCheckData != null) {
                                riskCheckData.chooseItem.add(mMsgData);//选择答案
                            }
                        }
                        requestRiskPaper(protocolIndex);//请求风险评估试卷

                        break;
                    case 39://风险测评试卷
                        DebugLog.logError(TAG, "handlerRecvMsg: 取试卷信息成功");
                        RecordSet recordSet1 = (RecordSet) message.obj;
                        String riskPaper = recordSet1.getText(693);//试卷内容
                        // The question list goes through putSerializable, which relies on
                        // riskQuestions being an ArrayList. Any failure starting the check screen
                        // is only printed, leaving the user here.
                        try {
                            Intent intent = new Intent(this, RiskCheckActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("paper_title", riskPaper);
                            bundle.putString("protical_index", protocolIndex);
                            bundle.putInt("from_where", 1);
                            bundle.putSerializable("paper_item", (Serializable) riskQuestions);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            // The error text drives what happens next. The breaks inside this block leave the
            // whole switch, so the captcha refresh at the end is skipped on the retry and
            // connection-failure paths.
            case 102: {
                Object body = message.obj;
                if (body instanceof String) {
                    if (!isSubHandError) {
                        String format = (String) body;
                        int qsdmQQ = iniFile.getInt("login", "qsdm", 0);
                        // For broker 34, a machine-binding reply retries the login once with
                        // safeType 1. The safeType != 1 check stops the retry from repeating.
                        if (qsdmQQ == 34 && format.contains("您的账户已做过机器绑定") && safeType != 1) {
                            DebugLog.logError("您的账户已做过机器绑定");
                            safeType = 1;
                            loginTrade(accountName, tradePwd, accountType);
                            break;
                        }
                        dismissLoading();
                        // A connection failure gets the dialog that offers another server. Other
                        // errors become a toast unless the error dialog is already showing.
                        if (format.contains("连接交易服务器失败")) {
                            showErrorDialog("连接交易服务器失败!");
                            break;
                        } else {
                            if (dialog == null || !dialog.isShowing()) {
                                showToast((String) message.obj);
                            }
                        }
                    }
                }
                refreshAuthCode();
                break;
            }
            // A failed or lost session clears isTradeLogin. arg1 1 means a connection problem and
            // shows the server dialog; otherwise any text in obj is shown as a toast.
            case 106: {
                dismissLoading();
                app.isTradeLogin = false;
                if (message.arg1 != 1) {
                    Object msg = message.obj;
                    if (msg instanceof String) {
                        showToastMessage((String) msg);
                    }
                } else {
                    showErrorDialog("连接交易服务器失败!");
                }
                refreshAuthCode();
            }
            break;
            // Tells a missing network apart from an unreachable server, so only the second case
            // offers a server change.
            case 204:
                dismissLoading();
                if (DeviceInfoUtil.isNetworkAvailable(appContext)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;

            default:
                break;
        }
    }

    private int countOccurrences(String str, String substr) {
        // -2 marks the first pass, which searches from 0; each later search starts one past the
        // previous match, so overlaps count. Tracing "aaa" for "aa": a match at 0, a match at 1,
        // then -1, giving 2.
        int count = 0, fromIndex = -2;
        while ((fromIndex = str.indexOf(substr, (fromIndex == -2 ? 0 : fromIndex + 1))) != -1) {
            count++;
        }
        return count;
    }

    //账户类型选择
    private void showAccountTypeDialog(final SparseArray<TypeItem> options) {
        // The row matching accountType is preselected, with the last match winning and row 0 as
        // the default. A pick saves "account_type_qq" and updates the field and the label
        // together.
        String[] items1 = new String[options.size()];
        int index = 0;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).type == accountType) {
                index = i;
            }
            items1[i] = options.get(i).name;
        }


        MultiFunctionDialog dialog = new MultiFunctionDialog(this);

        dialog.showListWithSelection(items1, index, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String text, final int index) {

                app.spUtils.putInt("account_type_qq", options.get(index).type);
                accountType = options.get(index).type;

                if (options.get(index).type == 7) {
                    accountTypeView.setText("账户类型(客户号)");
                } else {
                    accountTypeView.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }


    //连接成功后发送登陆请求
    public void loginTrade(final String account, final String tradePwd, final int accountType) {

        // The IP lookup and the send run through CallbackUtil.execute, not directly in the message
        // handler.
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                String ipAddress = DeviceInfoUtil.getIpAddress();
                sendLoginRequest(account, tradePwd, accountType, ipAddress);
            }
        });

    }

    /**
     * 请求风险协议
     */
    private void requestProtocol(String protical_index) {
        // Every request re-points the connection's handler at this activity so its replies reach
        // onMessage. The credentials are the ones stored into BasicInfo at stage 1.
        mobileApp.mTradeqqNet.setHandler(this.handler);
        SdxInfo req = new SdxInfo();
        req.zjzh = mobileApp.qqAccountInfo.mBasicInfo.ZJZH;
        req.tradePwd = mobileApp.qqAccountInfo.mBasicInfo.PassWord;
        req.ProtocalIndex = protical_index;//协议编号
        mobileApp.mTradeqqNet.requestSdx36(req);
    }

    //取风险评估的答案
    private void requestRiskAnswers(String protical_index) {
        // Second step of the chain, started from case 36 with the same protocol index.
        mobileApp.mTradeqqNet.setHandler(this.handler);
        SdxInfo req = new SdxInfo();
        req.zjzh = mobileApp.qqAccountInfo.mBasicInfo.ZJZH;
        req.tradePwd = mobileApp.qqAccountInfo.mBasicInfo.PassWord;
        req.ProtocalIndex = protical_index;
        mobileApp.mTradeqqNet.requestSdx37(req);
    }

    //取风险评估的试卷
    private void requestRiskPaper(String protical_index) {
        // Last step, started from case 37; its reply, case 39, opens the check screen.
        mobileApp.mTradeqqNet.setHandler(this.handler);
        SdxInfo req = new SdxInfo();
        req.zjzh = mobileApp.qqAccountInfo.mBasicInfo.ZJZH;
        req.tradePwd = mobileApp.qqAccountInfo.mBasicInfo.PassWord;
        req.ProtocalIndex = protical_index;
        mobileApp.mTradeqqNet.requestSdx39(req);
    }

    /**
     * Sends the pressed button key as mutualValue. Callers only do this when MutualBJ is "1".
     */
    private void sendRiskMutual(String respect) {
        mobileApp.mTradeqqNet.setHandler(this.handler);
        SdxInfo req = new SdxInfo();
        req.zjzh = mobileApp.qqAccountInfo.mBasicInfo.ZJZH;
        req.tradePwd = mobileApp.qqAccountInfo.mBasicInfo.PassWord;
        req.mutualValue = respect;
        mobileApp.mTradeqqNet.sendSdxInfo(req);
    }

    private void showErrorDialog(String message) {
        // The open address chooser suppresses the dialog, so a slow failure reply cannot interrupt
        // the user's choice.
        if (addressSelecting) {
            return;
        }
        try {
            // Only one error dialog is kept. A showing one is closed and dropped before the new
            // one replaces it.
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
                dialog.dismiss();
                dialog = null;
            }
            dialog = new DialogUtils(this, "提示", message, null, true);
            dialog.setonClick(new IClickCallBack() {//重设交易服务器地址
                @Override
                public void onClickCancel() {
                    dialog.dismiss();
                }

                @Override
                public void onClickOk() {
                    // Confirming opens the server chooser. Cancelling only closes the dialog, so
                    // the user can tap login again with the same addresses.
                    showAddressDialog();
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception e) {
            // A failure to show the dialog is only logged, so message handling carries on.
            DebugLog.logError(TAG + "--->DialogShow:" + e.toString());
        }
    }

    private void connectTrade(List<String> addressList) {
        // A new attempt always ends address selection, which lets failure dialogs for this attempt
        // appear.
        addressSelecting = false;
        showLoading("登录中，请稍侯...");
        app.initQqTradeNet(addressList);
        // initQqTradeNet leaves mTradeqqNet null when it could not build a connection, for example
        // from an empty list. The user is told no option trade address exists and loading stops.
        if (app.mTradeqqNet == null) {
            Toast.makeText(this, "无期权交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        } else {
            app.mTradeqqNet.setHandler(handler);
            DebugLog.logInfo(TAG, "是否断开连接：" + app.mTradeqqNet.isConnected());
            // The handler is set before connecting so early replies reach onMessage. An existing
            // connection is reused through startOptionConnect instead of reconnecting.
            if (!app.mTradeqqNet.isConnected()) {
                app.mTradeqqNet.connect();
            } else {
                app.mTradeqqNet.startOptionConnect("20090514.01");
            }
        }
    }

    //删除已保存的同名账户后重新保存
    private void saveAccount() {
        // Scans slots 0 through COUNTQQ and removes only the first one holding the same account
        // name. saveAccountInfo then always writes a new slot at COUNTQQ+1. For example, with
        // COUNTQQ 2 and the account in slot 1, slot 1 is removed, the account lands in slot 3 and
        // the count becomes 3.
        for (int i = 0; i < app.COUNTQQ + 1; i++) {
            if (AccountStore.loadAccount(gson, dataHelper, "QQ_Account" + i) != null
                    && TextUtils.equals(AccountStore.loadAccount(gson, dataHelper, "QQ_Account" + i).accName, accountName)) {
                AccountStore.removeAccount(dataHelper, "QQ_Account" + i);
                break;
            }
        }
        saveAccountInfo();
        // The raised count is saved so initParams restores it and later scans reach the new slot.
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    private void saveAccountInfo() {

        // The count is raised before use, so the key names the new slot, not the last existing
        // one.
        app.COUNTQQ += 1;
        Account account = new Account();
        //用户名
        String value = accountName;
        //密码
        String value2 = tradePwd;

        account.accName = value;
        account.accPwd = value2;

        //股东账号
        List<AccountInfo.StockHolderInfo> lst = app.qqAccountInfo.gdzhList;
        // Each stockholder account in gdzhList is stored as a Shares entry. An empty list saves
        // the account with no entries.
        for (AccountInfo.StockHolderInfo info : lst) {
            String gdzh = info.gdzh;
            Shares shares = new Shares();
            shares.shaName = gdzh;
            account.lst.add(shares);
        }
        AccountStore.saveAccount(account, gson, dataHelper,
                "QQ_Account" + app.COUNTQQ);

    }

    /**
     * The success reply comes back as case 25 of message 100; modfiyPwd always passes type 4.
     */
    private void modifyPassword(String pwd, String newPwd, int pwdType) {
        app.mTradeqqNet.setHandler(this.handler);
        ModfiyPwdBean info = new ModfiyPwdBean();
        info.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        info.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        info.pwd = pwd;
        info.newPwd = newPwd;
        info.pwdType = pwdType;
        app.mTradeqqNet.sendModifyPwd(info);
    }

    private void sendLoginRequest(String accountCode, String tradePwd, int accountType, String ipAddress) {
        DebugLog.logInfo(TAG, "IMEI:" + app.IMEI);
        // The handler is set again because other screens may have taken over the shared
        // connection.
        app.mTradeqqNet.setHandler(this.handler);

        TradeLoginBean info = new TradeLoginBean();
        info.type = accountType;
        info.att = 6;
        info.market = 0;
        info.account = accountCode;
        info.tradePwd = tradePwd;
        info.phone = app.spUtils.getString("phone");
        info.ip = ipAddress;
        info.mac = DeviceInfoUtil.getMacAddress2(this);
        info.imei = app.IMEI;
        info.imsi = app.IMSI;
        info.iccid = app.ICCID;
        info.lineNumber = app.LINENUMBER;
        info.version = "V5.4.0.63(20210309)";
        info.code_yyb = app.yybCode;
        info.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;

        // Only method 4 sends the typed code. Every other method sends an empty safePwd, so a
        // captcha is checked only on this device by checkAuthCode.
        if (safeType == 4) { //口令
            info.safeType = safeType;
            info.safePwd = authCodeEdit.getText().toString().trim();
        } else {
            info.safeType = safeType;
            info.safePwd = "";
        }

        // fileVersion was read from the base/ver config entry in loadConfig.
        info.fileVersion = app.fileVersion;

        app.mTradeqqNet.sendLogin(info);
        // The request as sent is also kept in preferences as JSON under "qqlogin_info".
        app.spUtils.putString("qqlogin_info", new Gson().toJson(info));
    }

    @Override
    protected void initListener() {

        // initBrokers may already have run loadConfig through showBrokerInfo. The call here makes
        // sure the types are loaded when no broker was restored.
        initBrokers();
        loadConfig();
        titleView.setText(R.string.ql_option_trade_login);
        // The account prefill comes from the intent extra if present. Otherwise fromPage 3 starts
        // empty, and any other page reuses the last account saved by startTradeSession.
        String zjzh = getIntent().getStringExtra("account_qq_zjzh");
        if (TextUtils.isEmpty(zjzh)) {
            if (fromPage == 3) {
                zjzh = "";
            } else {
                zjzh = app.spUtils.getString("account_qq");
            }
        }
        zjzhAccount = zjzh;
        accountEdit.setText(StringUtils.maskMiddle(zjzh));
        accountEdit.setSelection(accountEdit.getText().toString().trim().length());

        // A saved session length wins over the app default and is written back to
        // app.ProgressTimeQQ.
        String time = app.spUtils.getString("ProgressTimeQQ_progress");
        if (!TextUtils.isEmpty(time)) {
            minuteView.setText(time + "分钟");
            app.ProgressTimeQQ = time;
        } else {
            minuteView.setText(app.ProgressTimeQQ + "分钟");
        }
        // The captcha row is shown only when authCodeMode is 1, and the first code is drawn then.
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }


        // Restores the candidate addresses saved by showBrokerInfo, narrowed to the previously
        // selected server when it is still listed.
        addressList = filterAddresses(app.spUtils.getStringList("addr_trade_qq"), app.spUtils.getString("select_addr_trade_qq"));

    }

    /**
     * Returns a one-element list holding the first address that contains filter. For example,
     * filter "B" over ["A1","B1","B2"] gives ["B1"].
     */
    private List<String> filterAddresses(List<String> addresses, String filter) {
        List<String> filteredAddresses = new ArrayList<>();

        if (!TextUtils.isEmpty(filter)) {
            // 取第一个包含filter的地址
            for (String address : addresses) {
                if (address.contains(filter)) {
                    filteredAddresses.add(address);
                    break;
                }
            }
        }

        // 如果没有找到匹配项，则返回原始列表；否则返回过滤后的列表
        if (filteredAddresses.size() == 0) {
            // With an empty filter or no match, the caller gets the same list object it passed in,
            // not a copy.
            return addresses;
        } else {
            return filteredAddresses;
        }
    }


    /***
     * 账户类型、授权方式选项
     */
    private class TypeItem {
        /**
         * Numeric code from the config list: the account type for accountTypes, or the safeType
         * value for authTypes.
         */
        public int type;
        public String name = "";
    }

    private void showAuthTypeDialog(final SparseArray<TypeItem> options) {
        String[] items1 = new String[options.size()];
        int index = 0;
        // Preselects the row matching safeType, as showAccountTypeDialog does for accountType.
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).type == safeType) {
                index = i;
            }
            items1[i] = options.get(i).name;
        }

        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.showListWithSelection(items1, index, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String text, final int index) {
                // Saving "auth_code_qq" makes updateAuthCodeView restore this choice next time, as
                // long as several methods are configured.
                app.spUtils.putInt("auth_code_qq", options.get(index).type);
                safeType = options.get(index).type;
                // Switching to the captcha method draws a fresh code at once, so authCode is set
                // before checkAuthCode compares against it.
                if (options.get(index).type == 0) {
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeEdit.setHint("请输入验证码");
                    //重新产生验证码
                    refreshAuthCode();
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
                checkButton.setText(text);
            }
        });
        dialog.show();
    }

    private void showAddressDialog() {
        // Uses the full saved list rather than the narrowed addressList, so every known server can
        // be chosen.
        List<String> addrList = app.spUtils.getStringList("addr_trade_qq");

        String curAddr = app.mConnectAddress.qqAddress;
        if (addrList == null || addrList.size() < 1) {
            return;
        }
        List<String> addrs = new ArrayList<>();
        int currAddrIdx = 0;
        int j = 0;
        for (String addr : addrList) {
            // Each row shows token 2 of the "|"-separated entry. The entry equal to the current
            // connection address is tagged and preselected.
            String value = StringUtils.extractToken(addr, 2, '|');
            if (TextUtils.equals(addr, curAddr)) {
                value = value + " (当前连接服务器)";
                currAddrIdx = j;
            }
            addrs.add(value);
            j++;
        }
        // Set before showing so showErrorDialog stays quiet. It is cleared on a choice, on
        // dismissal and in connectTrade.
        addressSelecting = true;
        SingleChoiceDialog choiceDlg;
        choiceDlg = new SingleChoiceDialog(this);
        choiceDlg.setDialogTitle( "选择交易服务器");
        choiceDlg.setData(addrs, currAddrIdx, new SingleChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoiceSelected(String text, int position) {
                // The chosen server becomes the only address for the new connection attempt.
                List<String> lst = new ArrayList<>();
                lst.add(addrList.get(position));
                DebugLog.logInfo("address==选择==>" + lst.get(0));
                connectTrade(lst);  //重新连接交易服务器
                addressSelecting = false;
            }
        });
        choiceDlg.setOnDismissListener(d -> addressSelecting = false);
        choiceDlg.show();
    }

    // 更改密码dialog
    private void showChangePwdDialog() {
        // Confirming in the dialog runs modfiyPwd on the inflated fields. Validation failures
        // leave the user on this screen with a toast.
        final View viewTwo = this.getLayoutInflater()
                .inflate(R.layout.ql_dialog_command_pwd, null);
        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.setDialogTitle("修改口令");
        dialog.showCustomView(viewTwo, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String text, int index) {
                modfiyPwd(viewTwo);
            }
        });
        dialog.show();
    }

    public void modfiyPwd(View viewTwo) {
        //修改密码
        EditText pwdOld = viewTwo.findViewById(R.id.et_pwd);
        EditText pwdNew1 = viewTwo.findViewById(R.id.et_newPwd);
        EditText pwdNew2 = viewTwo.findViewById(R.id.et_confirmPwd);
        String pwdOldStr = pwdOld.getText().toString().trim();
        String pwdNew1Str = pwdNew1.getText().toString().trim();
        String pwdNew2Str = pwdNew2.getText().toString().trim();
        // The checks run in order: old password, new password, confirmation, then whether the two
        // new entries match. Only the first failing check is shown.
        if (TextUtils.isEmpty(pwdOldStr)) {
            showToastMessage("请输入原密码");
            return;
        }

        if (TextUtils.isEmpty(pwdNew1Str)) {
            showToastMessage("请输入新密码");
            return;
        }
        if (TextUtils.isEmpty(pwdNew2Str)) {
            showToastMessage("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(pwdNew1Str, pwdNew2Str)) {
            showToastMessage("新密码与确认密码不一致,请重新输入");
            return;
        }
        // Stored before sending, so case 25 of message 100 can put the new value into BasicInfo.
        commandPwd = pwdNew1Str;
        // 密码类别 4: 认证口令
        modifyPassword(pwdOldStr, pwdNew1Str, 4);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // With the SMS switch on and no saved phone, the SMS check opens first as request 1 with
        // page marker 9. The phone it saves is later sent in the login request, and a cancel there
        // finishes this screen in onActivityResult.
        if (iniFile.getInt("SmsSwitch", "switch", 0) == 1) {
            if (TextUtils.isEmpty(app.spUtils.getString("phone"))) {
                Intent intent = new Intent(ZhongYuanLoginForQQActivity.this, AuthCodeActivity.class);
                intent.putExtra("from_which_page", 9);
                startActivityForResult(intent, 1);
            }
        }
        setContentView(R.layout.ql_activity_login_qq);

        // mobileApp is first set here; the Sdx, risk and heartbeat code all read state through it.
        mobileApp = QlMobileApp.getInstance();

    }
}
