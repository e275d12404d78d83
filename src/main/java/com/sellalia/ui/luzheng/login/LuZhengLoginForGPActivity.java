/*
 * Runs the stock-trading login screen: it loads the broker, account-type, security-method, branch
 * and server-address settings, checks the typed account, password and local captcha, then connects
 * through app.mTradegpNet and sends the login request. Server replies come back to onMessage,
 * keyed by msg.what and msg.arg1. A success reply goes through optional hint and risk dialogs to
 * proceedLogin, which either forces a command-password change or starts the session and routes on
 * fromWhere. State is shared through the app object (app.gpAccountInfo, app.mTradegpNet,
 * app.spUtils) and through fields such as safeType, accountType and addrList. The views bound in
 * initParams must exist before initListener, loadTradeConfig or onMessage touch them.
 */
package com.sellalia.ui.luzheng.login;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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

import com.sellalia.utils.StringUtils;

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
import com.sellalia.login.LoginEvent;
import com.sellalia.login.RiskCheckData;
import com.sellalia.main.activity.AccountManageActivity;
import com.sellalia.main.activity.AuthCodeActivity;
import com.sellalia.main.activity.TradeActivity;
import com.sellalia.options.activity.LockUnlockActivity;
import com.sellalia.policy.activity.QLPolicyTradeActivity;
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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Members such as app, iniFile, handler, activity, appContext, isSubHandError, showToast and
 * showLoading are not declared here, so they come from the parent class chain; onMessage receives
 * the messages that mTradegpNet posts to that handler.
 */
public class LuZhengLoginForGPActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = LuZhengLoginForGPActivity.class.getSimpleName();

    /**
     * Set in initData from QlMobileApp.getInstance(); the risk-assessment and hint paths read
     * account info through it, while other paths use app.
     */
    private QlMobileApp mobileApp;
    /**
     * The account actually sent to the server, resolved on each login click from the edit text and
     * accountZjzh, because the edit box may only show a masked form.
     */
    private String account;
    /**
     * Unmasked account behind the edit box; it comes from the intent, from prefs or from the
     * account manager result, and the box shows StringUtils.maskMiddle of it.
     */
    private String accountZjzh;
    private String password;
    /**
     * Ends up in CommandPassWord on success; modfiyPwd sets it to the new password, and the arg1 0
     * reply branch sets it to the auth-code field text.
     */
    private String commandPwd;
    public Gson gson = new Gson();

    protected IniFile tradeZtIni;
    /**
     * Static, so it outlives the activity; entries are "name,code", and a slot stays null when its
     * config line is empty, which DepAdapter tolerates.
     */
    private static String[] depNames = null;
    private DepAdapter depAdapter = null;
    /**
     * 1 when the config asks for a branch, otherwise -1; only 1 shows the spinner and lets
     * saveBusinessCode persist a value.
     */
    private int businessEnabled = -1;
    private String currentDep = "";
    /**
     * Holds the spinner position, not the branch code itself; it is saved as "Busines_Code" and
     * later fed back to setSelection.
     */
    private int businessCode = -1;


    /**
     * Read from iniFile LoginAuthCode/authcode with default 0; only 1 shows the captcha row and
     * makes checkAuthCode compare codes.
     */
    private int authCodeMode = -1;
    private CaptchaGenerator authCodeGen = new CaptchaGenerator();
    private IniFile tradeCfg = null;
    /**
     * Keyed by the 0-based position in the config list, so get(0) is the first configured option
     * and iteration follows config order.
     */
    private SparseArray<AuthType> accountTypes = new SparseArray<>();    //登录账号类型
    private SparseArray<AuthType> authCodeTypes = new SparseArray<>();    //登录安全方式
    private String authCodeValue; //当前验证码
    private int accountType;
    /**
     * A value of 4 is the only one whose typed field text is sent as safePwd in sendLoginRequest.
     */
    private int safeType; //0.验证码 1.口令

    /**
     * Taken from the "from_which_page" extra; it decides what setCancelResult and
     * startTradeSession do, for example 2 returns a result to the caller and 14 opens
     * TradeActivity.
     */
    private int fromWhere = -1;
    public PreferenceHelper storage;
    /**
     * Filled by the arg1 36 reply, given answers by the arg1 37 reply, and passed to
     * RiskCheckActivity on the arg1 39 reply.
     */
    private List<RiskCheckData> riskQuestions = new ArrayList<>();
    /**
     * First character of the second comma field of QQBIniURL; it is reused by every request in the
     * question, answer and paper chain.
     */
    private String protocolIndex;

    /**
     * Candidate trade-server addresses handed to loginTrade; it is set from prefs in initListener
     * and rebuilt whenever applyBrokers runs.
     */
    private List<String> addrList;

    /**
     * Kept so that a second error replaces the first instead of stacking, and so that onMessage
     * can skip toasts while the dialog is visible.
     */
    private DialogUtils errorDialog;

    /**
     * A caller that started this screen for a result (fromWhere 2) gets RESULT_CANCELED; every
     * other caller is told through an EventBus LoginEvent instead.
     */
    private void setCancelResult() {
        if (fromWhere == 2) {
            setResult(RESULT_CANCELED);
        } else {
            EventBus.getDefault().post(new LoginEvent(RESULT_CANCELED));
        }
    }

    /**
     * Called once the login is accepted; it records the account, starts the heartbeat, stores the
     * history record and then branches on fromWhere. Except for the account-mismatch case, every
     * path ends by saving the login time and branch and finishing. With fromWhere 3, finish is
     * called early and the saving steps below still run.
     */
    private void startTradeSession() {
        DebugLog.logInfo(TAG, "fromWhere:" + fromWhere);
        app.spUtils.putString("account_gp", account);
        // The heartbeat is started on a separate thread so the UI thread returns at once and can
        // go on to finish the screen.
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.mTradegpNet.startHeartbeat();
            }
        }).start();

        // Runs before the fromWhere branch, so the history is stored even when the option-account
        // check below rejects the login.
        saveAccountInfo();
        if (fromWhere == 2) {
            setResult(RESULT_OK);
        } else if (fromWhere == 3) {
            finish();
        } else if (fromWhere == 5) {//锁屏界面
            Intent intent = new Intent(this, LockUnlockActivity.class);
            startActivity(intent);
        } else if (fromWhere == 10) {
            setResult(988);
        } else if (fromWhere == 9) {
            setResult(RESULT_OK);
        } else if (fromWhere == 14) {
            Intent it = new Intent(this, TradeActivity.class);
            it.putExtra("trade_index", 1);
            startActivity(it);
        } else if (fromWhere == 18) {
            // The option and stock accounts must belong to the same NAME; only then is the
            // original intent forwarded to QLPolicyTradeActivity.
            if (TextUtils.equals(app.qqAccountInfo.mBasicInfo.NAME, app.gpAccountInfo.mBasicInfo.NAME)) {
                Intent intent = getIntent();
                intent.setClass(this, QLPolicyTradeActivity.class);
                startActivity(intent);
            } else {
                showToastMessage("期权与股票账户不一致");
                app.isGpLogin = false;
                // Clears the login flag and cancels pending work; the return skips the saves and
                // finish, so the user stays on this screen.
                app.mTradegpNet.cancelPending();
                return;
            }
        }

        saveLoginTime();
        saveBusinessCode();
        finish();
    }

    /**
     * An empty RiskInfo goes straight to proceedLogin. Otherwise a dialog shows the risk text with
     * buttons from MutualInfo, and ForceRiskBJ picks how a button key is handled: empty or "0"
     * proceeds on any key but "0"; "1" proceeds on keys "1" or "2"; "2" also reports the key when
     * MutualBJ is "1". Keys "3" or "4" open QQBIniURL.
     */
    private void showRiskInfoDialog() {
        String riskInfo = mobileApp.gpAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
            Bundle args = new Bundle();
            args.putString("dialog_content", riskInfo);
            //弹框信息，需要区分
            args.putString("dialog_button", mobileApp.gpAccountInfo.mBasicInfo.MutualInfo);
            final SdxDialogFragment dialog = SdxDialogFragment.newInstance(args);
            // Read once when the dialog is built, so the click handler uses the value from the
            // login reply even if the account info changes later.
            final String forceRiskBj = mobileApp.gpAccountInfo.mBasicInfo.ForceRiskBJ;
            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                    dialog.dismiss();
                    //风险提示
                    if (TextUtils.isEmpty(forceRiskBj) || "0".equals(forceRiskBj)) {
                        if ("0".equals(button.key)) {
                            return;
                        }
                        proceedLogin();
                    }

                    //是否强制风评
                    if ("1".equals(forceRiskBj)) {
                        if ("0".equals(button.key)) {
                            return;
                        }
                        if ("1".equals(button.key) || "2".equals(button.key)) {
                            proceedLogin();
                        } else if ("3".equals(button.key) || "4".equals(button.key)) {
                            String qqbIniUrl = mobileApp.gpAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(qqbIniUrl)) {
                                // Any value starting with "https" also starts with "http", so the
                                // first test alone decides; a link opens in the browser and the
                                // login does not proceed.
                                if (qqbIniUrl.toLowerCase().startsWith("http")
                                        || qqbIniUrl.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(qqbIniUrl);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                } else {
                                    // A non-link value must contain a comma and a non-empty second
                                    // field; only its first character is kept, so "x,12" gives the
                                    // index "1".
                                    String[] valueStr = qqbIniUrl.split(",");
                                    protocolIndex = valueStr[1].substring(0, 1);
                                    DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                    // Starts the question, answer and paper chain: the arg1 36
                                    // reply calls sendProtocolD and the arg1 37 reply calls
                                    // sendProtocolE.
                                    sendProtocolC(protocolIndex);
                                }
                            }
                        }
                    }

                    String mutualBj = mobileApp.gpAccountInfo.mBasicInfo.MutualBJ;
                    //交互式风评
                    if ("2".equals(forceRiskBj)) {
                        if ("0".equals(button.key)) {
                            // Key "0" only reports the choice when MutualBJ is "1" and never calls
                            // proceedLogin, so the user stays on the login screen.
                            if ("1".equals(mutualBj)) {
                                //发送交互式风评结果
                                sendMutualValue(button.key);
                            }
                        } else if ("1".equals(button.key) || "2".equals(button.key)) {
                            if ("1".equals(mutualBj)) {
                                //发送交互式风评结果
                                sendMutualValue(button.key);
                                proceedLogin();
                            } else {
                                proceedLogin();
                            }
                        } else if ("3".equals(button.key) || "4".equals(button.key)) {
                            String qqbiniUrl = mobileApp.gpAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(qqbiniUrl)) {
                                if (qqbiniUrl.toLowerCase().startsWith("http")
                                        || qqbiniUrl.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(qqbiniUrl);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                } else {
                                    String[] valueStr = qqbiniUrl.split(",");
                                    protocolIndex = valueStr[1].substring(0, 1);
                                    DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                    sendProtocolC(protocolIndex);
                                }
                            }
                        }
                    }
                }

            });
            dialog.show(getSupportFragmentManager(), "riskInfo");
        } else {
            proceedLogin();
        }
    }

    /**
     * Passes every security type except 0, and with type 0 it only checks when authCodeMode is 1.
     * The trimmed input must equal authCodeValue exactly, so case matters.
     */
    private boolean checkAuthCode() {
        if (safeType != 0) {
            return true;
        }

        String authCode = authCodeEdit.getText().toString().trim();

        //检查验证码是否正确
        if (authCodeMode == 1) {
            if (authCode.length() < 1) {
                showToast("请输入验证码!");
                return false;
            } else if (!authCodeValue.equals(authCode)) {
                showToast("验证码不正确!");
                // A wrong answer draws a new code, so the next attempt must be read from a fresh
                // image.
                refreshAuthCode();
                return false;
            }
        }

        return true;
    }

    /**
     * Makes a 4-character code and its image. In debug builds the field is filled with the answer
     * only for safeType 0 and left alone otherwise; in release builds the field is always cleared.
     */
    private void refreshAuthCode() {
        authCodeValue = authCodeGen.generateCode(4);
        authCodeIcon.setBackgroundDrawable(authCodeGen.createCaptchaImage(authCodeValue));
        authCodeGen.createCaptchaImage(authCodeValue).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (safeType == 0) {
                authCodeEdit.setText(authCodeValue);
            }
        } else {
            authCodeEdit.setText("");
        }
    }

    private int getBusinessCode() {
        // An int joined with "" is never an empty string, so this always returns the stored value;
        // the else branch is never taken.
        if (!TextUtils.isEmpty(app.spUtils.getIntValue("Busines_Code") + "")) {
            return app.spUtils.getIntValue("Busines_Code");
        } else {
            return 0;
        }
    }

    /**
     * When loginType is "1", the change-password dialog is shown instead, and the session starts
     * only from the arg1 25 reply after the change succeeds.
     */
    private void proceedLogin() {
        if("1".equals(app.gpAccountInfo.mBasicInfo.loginType)){
            showModifyPwdDialog();
        }else {
            app.isGpLogin = true;
            startTradeSession();
        }
    }

    /**
     * 读取交易通讯录配置
     */
    private void loadTradeConfig() {
        // Built on first use; applyBrokers replaces it when the broker changes, so later reads use
        // the new broker's file.
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        //账号类型
        String tmp = tradeCfg.getValue("login", "账号类型", "");
        //安全方式
        String tmp2 = tradeCfg.getValue("login", "安全方式", "");
        //文件版本
        app.fileVersion = tradeCfg.getValue("base", "ver", "");

        // Entries are split on "|" and their fields on ","; account types read field 1 as name and
        // field 2 as type, the reverse of security types below, and the parsed field 3 is
        // discarded.
        String[] list = tmp.split("\\|");
        accountTypes.clear();
        // String.split never returns an empty array, so an empty setting still yields one entry
        // built from an empty string.
        if (list.length > 0) {
            for (int i = 0; i < list.length; i++) {
                AuthType at = new AuthType();
                at.name = StringUtils.extractToken(list[i], 1, ',');
                at.type = StringUtils.parseIntAtIndex(list[i], 2, ',');
                StringUtils.parseIntAtIndex(list[i], 3, ',');
                accountTypes.put(i, at);
            }
        }

        // A choice saved in prefs wins; -1 means nothing was saved and the first configured type
        // is used.
        int savedAccountType = app.spUtils.getInt("account_type_gp", -1);
        if (savedAccountType == -1) {
            savedAccountType = accountTypes.get(0).type;
        }

        // Only type 7 gets the customer-number label; every other type is shown as a fund account.
        if (savedAccountType == 7) {
            accountTypeView.setText("账户类型(客户号)");
        } else {
            accountTypeView.setText("账户类型(资金账号)");
        }
        accountType = savedAccountType;
        list = tmp2.split("\\|");
        authCodeTypes.clear();
        if (list.length > 0) {
            for (int i = 0; i < list.length; i++) {
                AuthType at = new AuthType();
                at.name = StringUtils.extractToken(list[i], 1, ',');
                // Security types take the type from field 3 (field 2 is parsed and dropped),
                // unlike account types, which use field 2.
                at.type = StringUtils.parseIntAtIndex(list[i], 3, ',');
                StringUtils.parseIntAtIndex(list[i], 2, ',');
                authCodeTypes.put(i, at);
            }
        }

        // Must follow the refill of authCodeTypes, because it picks safeType and the field layout
        // from that list.
        updateAuthCodeView();
        initBusinessView();
    }

    //保存账号
    private void saveAccountInfo() {
        // Scans slots GP_Account0 to GP_Account{COUNTGP} and removes the first record with the
        // same name, then appends the new one at COUNTGP+1. For example, with COUNTGP 3 and the
        // account in slot 2, slot 2 is removed, the record goes to slot 4 and GPACCOUNTVELUE
        // becomes 4.
        for (int i = 0; i < app.COUNTGP + 1; i++) {
            if (AccountStore.loadAccount(gson, storage, "GP_Account" + i) != null) {
                if (TextUtils.equals(AccountStore.loadAccount(gson, storage, "GP_Account" + i).accName, account)) {
                    AccountStore.removeAccount(storage, "GP_Account" + i);
                    break;
                }
            }
        }
        saveAccountRecord();
        app.spUtils.putInt("GPACCOUNTVELUE", app.COUNTGP);
    }

    /**
     * With one configured type that type is forced: a captcha hides the picker button, and any
     * other type shows it labelled with the type name. With several types the saved one is used,
     * and the button label changes only if a configured type matches. safeType is set last in both
     * cases.
     */
    private void updateAuthCodeView() {
        //登录安全方式
        if (authCodeTypes.size() > 0) {
            int savedSafeType = app.spUtils.getInt("auth_code_gp", -1);
            if (savedSafeType == -1) {
                savedSafeType = authCodeTypes.get(0).type;
            }

            if (authCodeTypes.size() == 1) {
                savedSafeType = authCodeTypes.get(0).type;
                if (authCodeTypes.get(0).type == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCheckButton.setVisibility(View.GONE);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    authCheckButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请口令验证码");
                    authCodeEdit.setText("");
                    authCheckButton.setText(authCodeTypes.get(0).name);
                }
            } else {
                for (int i = 0; i < authCodeTypes.size(); i++) {
                    if (authCodeTypes.get(i).type == savedSafeType) {
                        authCheckButton.setText(authCodeTypes.get(i).name);
                        break;
                    }
                }

                if (savedSafeType == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCheckButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    authCheckButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
            }
            safeType = savedSafeType;
        }
    }

    /**
     * 保存选择的营业部代码
     */
    private void saveBusinessCode() {
        // Skipped when the branch row is hidden, so a previously saved position survives logins to
        // brokers without branches.
        if (businessEnabled == 1) {
            app.spUtils.putInt("Busines_Code", businessCode);
        }
    }


    /**
     * 初始化营业部
     */
    private void initBusinessView() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();

        }
        //是否需要设置营业部
        if (TextUtils.equals(tradeCfg.getValue("login", "是否需要设置营业部", "no"), "yes")) {
            businessEnabled = 1;
        } else {
            businessEnabled = -1;
        }

        if (businessEnabled == 1) {
            yybLayout.setVisibility(View.VISIBLE);
            tradeZtIni = app.getTradZtMIniFile();
            // DepAccount gives the count and keys dep1..depN give the items; each item keeps field
            // 1 as the name and field 3 as the code, stored as "name,code".
            int depCount = tradeZtIni.getInt("trade_zhongtai", "DepAccount", 0);
            depNames = new String[depCount];
            for (int i = 0; i < depCount; i++) {
                String key = "dep" + (i + 1);
                String yybitem = tradeZtIni.getValue("trade_zhongtai", key, "");
                if (yybitem.length() > 0) {
                    String name = StringUtils.extractToken(yybitem, 1, ',');
                    int code = StringUtils.parseIntAtIndex(yybitem, 3, ',');
                    depNames[i] = name + "," + code;
                }
            }
            depAdapter = new DepAdapter();
            yybSpinner.setAdapter(depAdapter);
            // Restores the saved spinner position; the adapter then writes businessCode and
            // app.yybCode when it draws the selected row.
            yybSpinner.setSelection(getBusinessCode());
        } else {
            yybLayout.setVisibility(View.GONE);
        }
    }


    /**
     * 保存历史登录账号信息
     */
    private void saveAccountRecord() {
        // The counter is raised first, so a count starting at 0 puts the first record in
        // GP_Account1, matching the scan range in saveAccountInfo.
        app.COUNTGP++;
        Account account = new Account();
        account.accName = this.account;
        // The record stores the typed login password together with the account name.
        account.accPwd = this.password;
        // One Shares entry per stockholder account in gdzhList, keeping the holder code only.
        for (AccountInfo.StockHolderInfo info : app.gpAccountInfo.gdzhList) {
            Shares sho = new Shares();
            sho.shaName = info.gdzh;
            account.lst.add(sho);
        }
        AccountStore.saveAccount(account, gson, storage, "GP_Account" + app.COUNTGP);
    }

    /**
     * 保存登录时间
     */
    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        // Device local time in "yyyy-MM-dd HH:mm:ss" form, stored under "login_time_gp".
        SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date();
        String time = formatter1.format(curDate);
        DebugLog.logError("当前时间：" + time);
        app.spUtils.putString("login_time_gp", time + "");
    }

    /**
     * 营业部下拉显示
     */
    private class DepAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return depNames == null ? 0 : depNames.length;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the branch string.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(appContext).inflate(R.layout.ql_spinner_yyb_item, parent, false);
                holder = new ViewHolder();
                /**得到各个控件的对象*/
                holder.text = convertView.findViewById(R.id.tv_text);
                //绑定ViewHolder对象
                convertView.setTag(holder);
            } else {
                //取出ViewHolder对象
                holder = (ViewHolder) convertView.getTag();
            }
            // A null slot becomes "", and splitting it still gives one element, so yyb[0] is safe;
            // yyb[1] is only read when the slot is non-null.
            String[] yyb = (depNames[position] == null ? "" : depNames[position]).split(",");
            if (position == yybSpinner.getSelectedItemPosition() && depNames[position] != null) {
                currentDep = depNames[position];
                businessCode = position;
                app.yybCode = yyb[1];
            }
            holder.text.setText(yyb[0]+"");
            return convertView;
        }

        /**
         * 存放控件 的ViewHolder
         */
        public final class ViewHolder {
            public TextView text;
        }
    }

    /**
     * 登录选项（账号类型、安全方式）
     */
    private class AuthType {
        public int type;
        public String name = "";
    }

    /**
     * 监听账户输入框
     */
    TextWatcher accountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // The clear button is shown only while the account box holds text.
            if (editable.length() > 0) {
                clearView.setVisibility(View.VISIBLE);
            } else {
                clearView.setVisibility(View.GONE);
            }
        }
    };


    /**
     * Counts matches by searching again one character after each hit, so overlaps count; the -2
     * start value marks the first pass so the search begins at 0. Example: "a|b|c" with "|" finds
     * positions 1 and 3, then -1, and returns 2.
     */
    private int countOccurrences(String input, String keyword) {
        int count = 0;
        int index = -2;
        while (index != -1) {
            index = index == -2 ? -1 : index;
            index = input.indexOf(keyword, ++index);
            if (index != -1) {
                count++;
            }
        }
        return count;
    }


    LoginProgressPopup loginPopup;

    /**
     * Tapping the broker row opens the broker list; the chosen broker comes back as a BrokersEvent
     * to onEvent.
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.rl_account) {
                startActivity(new Intent(appContext, QLSelectBrokersActivity.class));
            }
        }
    };


    /**
     * Runs on the main thread because it updates views; a null broker is ignored, and the code and
     * name are persisted only after applyBrokers succeeds.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent e) {
        BrokersInfo brokers = e.getBrokers();
        if (brokers == null) {
            return;
        }

        applyBrokers(brokers);
        app.spUtils.putInt("brokers_code", brokers.qsdm);
        app.spUtils.putString("brokers_name", brokers.qsName);
    }

    /**
     * Shows the broker name and logo, gathers that broker's trade servers from the saved
     * "addr_list" and from the bundled brokers.cfg, stores the merged list, picks the addresses to
     * use and reloads the trade config. The logo resource is "appicon_<qsdm>" in mipmap, with
     * login_icon used when no such resource exists.
     */
    private void applyBrokers(BrokersInfo brokers) {
        String tmp;
        int c;
        //显示券商名称
        brokerNameView.setText(brokers.qsName);
        app.mBrokersInfo = brokers;

        //显示券商LOGO
        String imgName = "appicon_" + brokers.qsdm;
        int imgId = getResources().getIdentifier(imgName, "mipmap", appContext.getPackageName());
        DebugLog.logInfo(TAG, "imgId:" + imgId);
        brokerIcon.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);

        Set<String> uniqueAddrs = new HashSet<>();
        List<String> distinctAddrList;
        //更新通讯录 最近登录通讯录
        tmp = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(tmp)) {
            DebugLog.logInfo(TAG, "serverAddrList=" + tmp);
            // The count of "|" bounds how many "addrN" keys are tried; with 3 bars it tries addr1
            // to addr3 and stops at the first missing one.
            c = countOccurrences(tmp, "|");
            for (int i = 1; i <= c; i++) {
                String addrItem = StringUtils.extractField(tmp, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(addrItem)) {
                    break;
                }
                // Keeps entries naming this broker and drops those containing 期权 (options), so
                // only stock servers remain.
                if (addrItem.contains(brokers.qsName) && !addrItem.contains("期权")) {
                    DebugLog.logInfo(TAG, "serveraddr:" + addrItem);
                    uniqueAddrs.add(addrItem);
                }
            }
        }

        IniFile cfg = new IniFile();
        tmp = cfg.readAsset(appContext, "brokers.cfg");
        cfg.parse(tmp);
        tmp = cfg.getValue("addr_list", "add", "");
        DebugLog.logInfo(TAG, "addrList=" + tmp);
        c = countOccurrences(tmp, "|");
        for (int i = 1; i <= c; i++) {
            String addrItem = StringUtils.extractField(tmp, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(addrItem)) {
                break;
            }
            if (addrItem.contains(brokers.qsName) && !addrItem.contains("期权")) {
                DebugLog.logInfo(TAG, "localaddr:" + addrItem);
                uniqueAddrs.add(addrItem);
            }
        }

        distinctAddrList = new ArrayList<>();
        // Copied from a HashSet, so duplicates from both sources are gone but the list order is
        // not the config order.
        distinctAddrList.addAll(uniqueAddrs);
        for (String str : distinctAddrList) {
            DebugLog.logInfo(TAG, "Final addr--->" + str);
        }
        app.spUtils.putList(distinctAddrList, "addr_trade_gp");
        // Narrows the list to the server last picked by the user, if any.
        addrList = filterAddresses(distinctAddrList, app.spUtils.getString("select_addr_trade_gp"));

        //重新加载通讯录配置
        DebugLog.logInfo(TAG, "读取配置文件:trade_server" + brokers.qsdm + ".ini");
        // The reset must come before getTradeCfg, otherwise the cached file of the previous broker
        // would be read by loadTradeConfig.
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        loadTradeConfig();
    }

    /**
     * Returns a one-element list holding the first address that contains the saved selection; with
     * no selection or no match, the input list itself is returned unchanged.
     */
    private List<String> filterAddresses(List<String> uniqueAddrs, String config) {
        List<String> filteredAddrs = new ArrayList<>();
        if (!TextUtils.isEmpty(config)) {
            for (String addr : uniqueAddrs) {
                if (addr.contains(config)) {
                    filteredAddrs.add(addr);
                    break;
                }
            }

        }
        if (filteredAddrs.size() == 0) {
            return uniqueAddrs;
        }
        return filteredAddrs;
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initParams() {
        // Reads the caller code and the captcha mode before the views are bound, since
        // initListener depends on both.
        fromWhere = getIntent().getIntExtra("from_which_page", -1);
        authCodeMode = iniFile.getInt("LoginAuthCode", "authcode", 0);

        titleView = findViewById(R.id.tv_title);
        backView = findViewById(R.id.tv_back);
        brokerNameView = findViewById(R.id.tv_qs);
        brokerIcon = findViewById(R.id.iv_qsicon);
        accountEdit = findViewById(R.id.et_user);
        pwdEdit = findViewById(R.id.et_pwd);
        accountTypeView = findViewById(R.id.tv_type);
        loginButton = findViewById(R.id.btn_login_trade);
        loginOnLayout = findViewById(R.id.layout_logingp_on);
        minuteView = findViewById(R.id.tv_logingp_minute);
        yybSpinner = findViewById(R.id.spinner_yyb);
        TextView yybTextView = findViewById(R.id.tv_yyb);
        yybLayout = findViewById(R.id.rl_yyb_code);
        yybIcon = findViewById(R.id.iv_yyb2);
        userIcon = findViewById(R.id.iv_user);
        authCodeEdit = findViewById(R.id.et_authCode);
        authCodeIcon = findViewById(R.id.iv_authCode);
        authCodeLayout = findViewById(R.id.rl_login_authcode);
        clearView = findViewById(R.id.tv_clear);
        storage = PreferenceHelper.getInstance(this);
        // Restores the history record counter so saveAccountRecord continues numbering after the
        // last stored slot.
        app.COUNTGP = app.spUtils.getIntValue("GPACCOUNTVELUE");
        authCheckButton = findViewById(R.id.bt_check);
        accountEdit.addTextChangedListener(accountWatcher);

    }

    @Override
    protected void initOther() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        loginOnLayout.setOnClickListener(this);
        yybLayout.setOnClickListener(this);
        yybIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeIcon.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(this);
        authCheckButton.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the config disables screenshots on password screens, FLAG_SECURE keeps this window
        // out of screenshots and screen recordings.
        if (QlMobileApp.getInstance().mConfigInfo.getScreensInPwdDisabled()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    private TextView titleView;
    private TextView backView;
    private LinearLayout loginOnLayout;
    private TextView minuteView;
    private TextView clearView;
    private EditText accountEdit;
    private EditText pwdEdit;
    private EditText authCodeEdit;
    private TextView accountTypeView;
    private TextView brokerNameView;
    private ImageView brokerIcon;
    private Spinner yybSpinner;
    private ImageView yybIcon;
    private ImageView userIcon;
    private ImageView authCodeIcon;
    private RelativeLayout yybLayout;
    private RelativeLayout authCodeLayout;
    private Button loginButton;
    private Button authCheckButton;


    @Override
    protected void initListener() {
        // initBrokers may already call loadTradeConfig through applyBrokers; the call after it
        // makes sure the pickers are filled even when no broker was saved.
        initBrokers();
        loadTradeConfig();

        titleView.setText(R.string.ql_gp_trade_login);

        // The account comes from the intent extra first, then from the last saved account, except
        // with fromWhere 3, where the box starts empty.
        String localAccount = getIntent().getStringExtra("account_gp_zjzh");
        if (TextUtils.isEmpty(localAccount)) {
            localAccount = (fromWhere == 3) ? "" : app.spUtils.getString("account_gp");
        }
        accountZjzh = localAccount;
        accountEdit.setText(StringUtils.maskMiddle(localAccount));
        // Puts the cursor after the masked text so typing continues at the end.
        accountEdit.setSelection(accountEdit.getText().toString().trim().length());

        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }

        // A minute value saved by the popup overrides the app default, and the app field is
        // updated to match.
        String ProgressTimeGP_progress = app.spUtils.getString("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(ProgressTimeGP_progress)) {
            minuteView.setText(ProgressTimeGP_progress + "分钟");
            app.ProgressTimeGP = ProgressTimeGP_progress;
        } else {
            minuteView.setText(app.ProgressTimeGP + "分钟");
        }

        // Starts from the saved server list, narrowed to the user's last choice if it is still
        // present.
        addrList = filterAddresses(app.spUtils.getList("addr_trade_gp"), app.spUtils.getString("select_addr_trade_gp"));

    }

    /**
     * Does nothing unless login/qsdm in iniFile is exactly 0. A saved broker code is rebuilt into
     * app.mBrokersInfo and applied; otherwise the user is prompted to choose. The broker row is
     * tappable only when no broker is set or the trade login flag is off.
     */
    public void initBrokers() {
        if (iniFile.getInt("login", "qsdm", -1) != 0) {
            return;
        }

        if (app.spUtils.getIntValue("brokers_code") != 0) {
            app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getIntValue("brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString("brokers_name");
            applyBrokers(app.mBrokersInfo);
        } else {
            brokerNameView.setText("请选择券商");
        }

        findViewById(R.id.iv_accType).setOnClickListener(this);
        if (app.mBrokersInfo == null || !app.isTradeLogin) {
            findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // With the SMS switch on and no saved phone number, the phone check screen opens first
        // with request code 1.
        if (iniFile.getInt("SmsSwitch", "switch", 0) == 1 && TextUtils.isEmpty(app.spUtils.getString("phone"))) {
            Intent intent = new Intent(this, AuthCodeActivity.class);
            intent.putExtra("from_which_page", 10);
            startActivityForResult(intent, 1);
        }
        setContentView(R.layout.ql_activity_login_gp);
        mobileApp = QlMobileApp.getInstance();
    }

    /**
     * Any RESULT_CANCELED, from the phone check or from the account manager, closes this screen;
     * result code 577 brings back a chosen account, shown masked.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_CANCELED) {
            finish();
        } else if (resultCode == 577) {
            accountZjzh = data.getStringExtra("account_gp_zjzh");
            accountEdit.setText(StringUtils.maskMiddle(data.getStringExtra("account_gp_zjzh")));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login_trade://登录交易
                // Checks run in a fixed order: network, account, password, captcha, and finally
                // the phone-state permission, which decides whether login starts now or from
                // onRequestPermissionsResult.
                String tmpAccount = accountEdit.getText().toString().trim();
                password = pwdEdit.getText().toString().trim();

                if (!DeviceInfoUtil.isNetworkAvailable(this)) {
                    showToast("请检查网络是否连接!");
                    return;
                } else if (TextUtils.isEmpty(tmpAccount)) {
                    showToastMessage("输入账户不能为空！");
                    return;
                }

                // Resolves the typed text against accountZjzh, the unmasked value behind the
                // masked display.
                account = StringUtils.fallbackIfMasked(tmpAccount, accountZjzh);

                if (TextUtils.isEmpty(password)) {
                    showToastMessage("输入密码不能为空！");
                    return;
                }

                boolean isAuthCodeValid = checkAuthCode();
                if (!isAuthCodeValid) {
                    return;
                }

                // Without the permission, a request with code 122 is made and the login continues
                // in onRequestPermissionsResult once the user answers.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.READ_PHONE_STATE},
                            122);
                } else {
                    DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
                    //有权限时
                    app.IMEI = DeviceInfoUtil.getImei(activity);
                    app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
                    loginTrade(addrList);
                }
                break;
            case R.id.layout_logingp_on:
                // A new popup is made on each tap; the chosen minutes are shown, saved as
                // "ProgressTimeGP_progress" and copied to app.ProgressTimeGP.
                loginPopup = new LoginProgressPopup(this, 1);
                loginPopup.setAnimationStyle(R.style.PopupAnimation);
                if (loginPopup.isShowing()) {
                    loginPopup.dismiss();
                } else {
                    loginPopup.showAtLocation(loginOnLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                    loginPopup.isShowing();

                    loginPopup.setListener(new LoginProgressPopup.OnLoginListener() {
                        @Override
                        public void onLogin(String price) {
                            minuteView.setText(price + "分钟");
                            app.spUtils.putString("ProgressTimeGP_progress", price);
                            app.ProgressTimeGP = price;
                        }
                    });
                }
                break;
            case R.id.tv_back://返回
                // The caller must be told about the cancel before the screen closes.
                setCancelResult();
                finish();
                break;
            case R.id.iv_yyb2://营业部spinner
                yybSpinner.performClick();
                break;
            case R.id.iv_user://账户管理
                Intent intent = new Intent(this, AccountManageActivity.class);
                intent.putExtra("from_which_page_account", 14);
                // Uses request code 1, the same as the phone check, so onActivityResult treats
                // both alike; 577 carries the selected account.
                startActivityForResult(intent, 1);
                break;
            case R.id.iv_authCode://刷新验证码
                refreshAuthCode();
                break;
            case R.id.iv_accType://账号类型选择
                // With one option or none there is nothing to choose, so the picker is not opened.
                if (accountTypes.size() <= 1) {
                    return;
                }
                showAccountTypePicker(accountTypes);
                break;
            case R.id.bt_check:
                if (authCodeTypes.size() <= 1) {
                    return;
                }
                showAuthCodeTypePicker(authCodeTypes);
                break;
            case R.id.tv_clear:
                accountEdit.setText("");
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Reports a cancel on back and finishes, then still passes the key to the parent handler.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            setCancelResult();
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only answers to the phone-state request made on the login click are handled here.
        if (requestCode != 122) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            app.IMEI = DeviceInfoUtil.getImei(activity);
            app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
            app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
            app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
            loginTrade(addrList);
        } else {
            //未授权时使用占位值
            app.IMEI = "NoPermissionGetIMEI";
            app.IMSI = "NoPermissionGetIMSI";
            app.ICCID = "";
            app.LINENUMBER = "";
            loginTrade(addrList);
        }
    }


    //修改密码弹框
    private void showModifyPwdDialog() {
        // Confirming the dialog runs modfiyPwd, which validates the fields and sends the change
        // request.
        View view = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);
        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.setDialogTitle("修改口令");
        dialog.showCustomView(view, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int which) {
                modfiyPwd(view);
            }

        });
        dialog.show();
    }

    /**
     * Requires non-empty old, new and confirmation values, with the new and confirmation values
     * equal; the change is sent with type 4 and its success comes back as the arg1 25 reply.
     */
    public void modfiyPwd(View view) {
        EditText etPwd = view.findViewById(R.id.et_pwd);
        EditText etNewPwd = view.findViewById(R.id.et_newPwd);
        EditText etConfirmPwd = view.findViewById(R.id.et_confirmPwd);
        String pwd = etPwd.getText().toString().trim();
        if (TextUtils.isEmpty(pwd)) {
            showToastMessage("请输入原密码");
            return;
        }
        String newPwd = etNewPwd.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToastMessage("请输入新密码");
            return;
        }
        String confirmPwd = etConfirmPwd.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            showToastMessage("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showToastMessage("新密码与确认密码不一致,请重新输入");
            return;
        }
        commandPwd = newPwd;

        modifyPwdRequest(pwd, newPwd, 4);

    }

    /**
     * Replies use what 100 for protocol results, picked by arg1, what 102 for error text, what 107
     * for connection errors and what 205 for a lost connection.
     */
    @Override
    public void onMessage(Message msg) {
        int i;

        switch (msg.what) {
            case 100:
                if (msg.arg1 == 1) {//登录成功
                    dismissLoading();
                    //保存密码
                    app.gpAccountInfo.mBasicInfo.safeType = safeType;
                    app.gpAccountInfo.mBasicInfo.accountType = accountType;
                    app.gpAccountInfo.mBasicInfo.PassWord = password;
                    app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;

                    final String accountHint = mobileApp.gpAccountInfo.mBasicInfo.AccountHint;
                    // When this feature is off, the hint and risk dialogs are skipped and the
                    // login proceeds at once.
                    if (mobileApp.gpSdxEnable) {
                        if (!TextUtils.isEmpty(accountHint)) {
                            Bundle args = new Bundle();
                            args.putString("dialog_content", accountHint);
                            args.putString("dialog_button", getString(R.string.ql_ok));
                            final SdxDialogFragment dialog = SdxDialogFragment.newInstance(args);
                            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {

                                @Override
                                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                                    dialog.dismiss();
                                    showRiskInfoDialog();
                                }
                            });
                            dialog.show(getSupportFragmentManager(), "accounthint");

                        } else {
                            showRiskInfoDialog();
                        }
                    } else {
                        proceedLogin();
                    }
                } else if (msg.arg1 == 0) {
                    // Re-reads both fields at this point so the request carries what is currently
                    // typed, then sends it through loginAsync.
                    password = pwdEdit.getText().toString().trim();
                    commandPwd = authCodeEdit.getText().toString().trim();
                    loginAsync(account, password, accountType);
                } else if (msg.arg1 == 25) {//修改密码提示
                    showToastMessage("认证口令修改成功，请下次使用修改后的新认证口令登录交易");

                    // After a successful change, the new command password replaces the old one
                    // before the session starts.
                    app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    app.isGpLogin = true;
                    startTradeSession();
                    saveLoginTime();
                    saveBusinessCode();
                    finish();
                } else if (msg.arg1 == 36) {//取试题信息成功
                    DebugLog.logError(TAG, "handlerRecvMsg: 取试题信息成功");

                    // Each row gives a question number from field 682 and a title from field 685;
                    // titles are numbered from 1, so the second row becomes "2、<title>".
                    RecordSet rs = (RecordSet) (msg.obj);
                    riskQuestions.clear();
                    int count = rs.getCount();
                    for (i = 0; i < count; i++) {
                        rs.getNumber(i);
                        int questNo = rs.getLength(682);//问题编号
                        String title = rs.getText(685);//问题标题
                        RiskCheckData data = new RiskCheckData();
                        data.questNo = questNo;
                        data.orderNum = i + 1;
                        data.title = data.orderNum + "、" + title;
                        riskQuestions.add(data);
                    }
                    // The questions must be stored before answers are requested, because the
                    // answer rows are matched to them by question number.
                    sendProtocolD(protocolIndex);
                } else if (msg.arg1 == 37) {//取答案信息成功
                    DebugLog.logError(TAG, "handlerRecvMsg: 取取答案信息成功");

                    RecordSet rs = (RecordSet) (msg.obj);
                    int count = rs.getCount();
                    for (int no = 0; no < count; no++) {
                        rs.getNumber(no);
                        String answer = rs.getText(687);//答案
                        int qNo = rs.getLength(682);//问题编号
                        // Answers whose question number matches no stored question are dropped;
                        // the rest are appended in row order.
                        RiskCheckData data = RiskCheckData.getDataFromQuestNo(qNo, riskQuestions);
                        if (data != null) {
                            data.chooseItem.add(answer);
                        }
                    }
                    sendProtocolE(protocolIndex);
                } else if (msg.arg1 == 39) {//取试卷信息成功
                    DebugLog.logError(TAG, "handlerRecvMsg: 取试卷信息成功");

                    RecordSet rs = (RecordSet) (msg.obj);
                    // Field 693 holds the paper name; the screen opens with the questions and the
                    // protocol index so the assessment can be answered.
                    String paperName = rs.getText(693);

                    try {
                        Intent intent = new Intent(this, RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", paperName);
                        bundle.putString("protical_index", protocolIndex);
                        bundle.putInt("from_where", 2);
                        bundle.putSerializable("paper_item", (Serializable) riskQuestions);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                break;

            case 102:
                Object obj = msg.obj;
                // Only string errors are handled, and only when isSubHandError is off; the captcha
                // is still refreshed for any other kind of message.
                if (obj instanceof String && !isSubHandError) {
                    String url = (String) obj;
                    // For broker 34, the machine-binding message switches to security type 1 and
                    // resends the login once, keeping the loading view; the safeType check stops
                    // this from repeating.
                    if (iniFile.getInt("login", "qsdm", 0) == 34 &&
                            url.contains("您的账户已做过机器绑定") && safeType != 1) {
                        DebugLog.logError("您的账户已做过机器绑定");
                        safeType = 1;
                        loginAsync(account, password, accountType);
                        return;
                    }
                    dismissLoading();
                    // A server-connection failure gets a dialog that offers another server instead
                    // of a toast; this return and the retry above both skip the captcha refresh.
                    if (url.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                    // The toast is suppressed while the error dialog is visible so the two do not
                    // overlap.
                    if (errorDialog == null || !errorDialog.isShowing()) {
                        showToast((String) msg.obj);
                    }
                }

                refreshAuthCode();
                break;
            case 107:
                //连接异常,关闭登录对话框
                dismissLoading();
                // arg1 1 means the server could not be reached and gets the server-choice dialog;
                // other string errors are shown as toasts.
                if (msg.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else if (msg.obj instanceof String) {
                    showToastMessage((String) msg.obj);
                }

                refreshAuthCode();
                break;

            case 205:
                dismissLoading();
                // Offers another server only when the device network looks up; otherwise the user
                // is asked to check the network.
                if (DeviceInfoUtil.isNetworkAvailable(activity)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }

                refreshAuthCode();
                break;
        }


    }


    /**
     * 选择登录时账户类型
     */
    private void showAccountTypePicker(SparseArray<AuthType> list) {
        String[] options = new String[list.size()];
        int selectedIndex = 0;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).type == accountType) {
                selectedIndex = i;
            }
            options[i] = list.get(i).name;
        }

        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.showListWithSelection(options, selectedIndex, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int which) {
                app.spUtils.putInt("account_type_gp", list.get(which).type);
                accountType = list.get(which).type;
                if (list.get(which).type == 7)
                    accountTypeView.setText("账户类型(客户号)");
                else
                    accountTypeView.setText("账户类型(资金账号)");
            }
        });
        dialog.show();
    }

    /**
     * 选择登录时安全方式
     */
    private void showAuthCodeTypePicker(SparseArray<AuthType> list) {
        String[] options = new String[list.size()];
        int selectedIndex = 0;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).type == safeType) {
                selectedIndex = i;
            }
            options[i] = list.get(i).name;
        }

        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.showListWithSelection(options, selectedIndex, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int which) {
                app.spUtils.putInt("auth_code_gp", list.get(which).type);
                safeType = list.get(which).type;
                if (list.get(which).type == 0) {
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeEdit.setHint("请输入验证码");
                    refreshAuthCode();
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
                authCheckButton.setText(item);
            }
        });
        dialog.show();
    }

    /**
     * Clears the picker flag, shows the loading view and rebuilds the trade connection from the
     * given addresses. A null connection means no usable address was available. The handler is set
     * before connecting so replies reach onMessage, and checkWorker picks between
     * connectWithVersion and connectTrade with a fixed version string.
     */
    private void loginTrade(List<String> addrList) {
        addrPickerShowing = false;
        showLoading("登录中，请稍侯...");
        app.initGpTradeNet(addrList);

        if (app.mTradegpNet == null) {
            Toast.makeText(this, "无股票交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }
        app.mTradegpNet.setHandler(handler);

        DebugLog.logInfo(TAG, "是否断开连接：" + app.mTradegpNet.checkWorker());
        if (!app.mTradegpNet.checkWorker()) {
            app.mTradegpNet.connectWithVersion();
        } else {
            app.mTradegpNet.connectTrade("20090514.01");
        }
    }

    /**
     * 修改密码请求
     */
    private void modifyPwdRequest(String pwd, String newPwd, int type) {
        // The handler is reset on each request because other screens may have taken over the
        // shared connection.
        app.mTradegpNet.setHandler(handler);

        ModfiyPwdBean modfiyPwdBean = new ModfiyPwdBean();
        // The change request carries the current fund account and stored trade password together
        // with the old and new values from the dialog.
        modfiyPwdBean.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        modfiyPwdBean.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        modfiyPwdBean.pwd = pwd;
        modfiyPwdBean.newPwd = newPwd;
        modfiyPwdBean.pwdType = type;
        app.mTradegpNet.changePassword(modfiyPwdBean);

    }

    /**
     * 交互风评
     */
    private void sendMutualValue(String value) {
        mobileApp.mTradegpNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = mobileApp.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = mobileApp.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.mutualValue = value;
        mobileApp.mTradegpNet.querySdxG(sdxInfo);
    }

    /**
     * 取试题信息
     */
    private void sendProtocolC(String index) {
        mobileApp.mTradegpNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = mobileApp.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = mobileApp.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = index;
        mobileApp.mTradegpNet.querySdxE(sdxInfo);
    }

    /**
     * 取答案
     */
    private void sendProtocolD(String index) {
        mobileApp.mTradegpNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = mobileApp.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = mobileApp.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = index;
        mobileApp.mTradegpNet.querySdxD(sdxInfo);
    }

    /**
     * 取试卷信息
     */
    private void sendProtocolE(String index) {
        mobileApp.mTradegpNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = mobileApp.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = mobileApp.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = index;
        mobileApp.mTradegpNet.querySdxB(sdxInfo);
    }

    /**
     * 登录
     */
    public void loginAsync(final String account, final String pwd, final int accountType) {

        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                sendLoginRequest(account, pwd, accountType, DeviceInfoUtil.getIpAddress());
            }
        });
    }

    /**
     * Builds the login request from the chosen account type, the device identifiers stored on app,
     * the saved phone number and app.yybCode set by the branch spinner. Only security type 4 sends
     * the typed field as safePwd; every other type sends "". The whole request, trade password
     * included, is saved as JSON under "gplogin_info".
     */
    private void sendLoginRequest(final String account, String tradePwd, int accountType, String ip) {
        app.mTradegpNet.setHandler(handler);

        TradeLoginBean tradeLoginBean = new TradeLoginBean();
        tradeLoginBean.type = accountType;
        tradeLoginBean.att = 0;
        tradeLoginBean.market = 0;
        tradeLoginBean.account = account;
        tradeLoginBean.tradePwd = tradePwd;
        tradeLoginBean.phone = app.spUtils.getString("phone");
        tradeLoginBean.ip = ip;
        tradeLoginBean.mac = DeviceInfoUtil.getMacAddress2(this);
        tradeLoginBean.imei = app.IMEI;
        tradeLoginBean.imsi = app.IMSI;
        tradeLoginBean.iccid = app.ICCID;
        tradeLoginBean.lineNumber = app.LINENUMBER;
        tradeLoginBean.version = "V5.4.0.63(20210309)";
        tradeLoginBean.code_yyb = app.yybCode;
        tradeLoginBean.phoneOs = android.os.Build.MODEL + "," + android.os.Build.VERSION.RELEASE;
        if (safeType == 4) {
            tradeLoginBean.safeType = safeType;
            tradeLoginBean.safePwd = authCodeEdit.getText().toString().trim();
        } else {
            tradeLoginBean.safeType = safeType;
            tradeLoginBean.safePwd = "";
        }
        tradeLoginBean.fileVersion = app.fileVersion;

        app.mTradegpNet.login(tradeLoginBean);
        app.spUtils.putString("gplogin_info", new Gson().toJson(tradeLoginBean));

    }

    /**
     * True while the server picker is open; it blocks error dialogs and is cleared when a server
     * is chosen, the picker closes or loginTrade starts.
     */
    private boolean addrPickerShowing;

    /**
     * Does nothing while the server picker is open. A dialog already showing is replaced, and OK
     * opens the server picker; any error while showing is logged and swallowed.
     */
    private void showErrorDialog(String message) {
        if (addrPickerShowing) return; // 如果 addrPicker 正在显示，不显示 errorDialog
        try {
            if (errorDialog != null && errorDialog.isShowing()) {
                errorDialog.cancel();
                errorDialog.dismiss();
                errorDialog = null;
            }
            errorDialog = new DialogUtils(this, "提示", message, null, true);
            errorDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    errorDialog.dismiss();
                }

                @Override
                public void onClickOk() {
                    showAddressPicker(); // 显示地址选择框
                    errorDialog.dismiss();
                }
            });
            errorDialog.show();
        } catch (Exception e) {
            DebugLog.logError(TAG + "--->DialogShow:" + e.toString());
        }
    }


    /**
     * Lists every saved server, not the filtered addrList. Each label is field 2 of the
     * "|"-separated entry, and the entry equal to the current server is marked and preselected,
     * else entry 0. The chosen server alone is passed to loginTrade.
     */
    private void showAddressPicker() {
        // 获取存储的地址列表
        List<String> addrs = app.spUtils.getList("addr_trade_gp");
        String curTradeServer = app.mConnectAddress.gpAddress;

        if (addrs == null || addrs.size() < 1) {
            return;
        }

        List<String> shortAddrs = new ArrayList<>();
        int curIndex = 0;
        int i = 0;
        for (String addr : addrs) {
            String shortAddr = StringUtils.extractToken(addr, 2, '|');
            if (TextUtils.equals(addr, curTradeServer)) {
                shortAddr += " (当前连接服务器)";
                curIndex = i;
            }
            shortAddrs.add(shortAddr);
            i++;
        }

        addrPickerShowing = true;
        SingleChoiceDialog addrPicker = new SingleChoiceDialog(this);
        addrPicker.setDialogTitle("选择交易服务器");
        addrPicker.setData(shortAddrs, curIndex, new SingleChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoiceSelected(String option, int selectedIndex) {
                List<String> list = new ArrayList<>();
                String addr = addrs.get(selectedIndex);
                list.add(addr);

                DebugLog.logInfo("address==选择==>" + list.get(0));
                loginTrade(list);

                addrPickerShowing = false;
            }
        });
        addrPicker.setOnDismissListener(d -> addrPickerShowing = false);
        addrPicker.show();
    }

}
