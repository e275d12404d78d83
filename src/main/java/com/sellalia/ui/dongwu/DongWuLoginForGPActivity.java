/*
 * Drives a stock-trading login screen. It collects an account, a password and an optional
 * verification code, works out which trade server addresses to try, connects through
 * app.mTradegpNet, and sends the caller on once login succeeds. The network layer reports back
 * through onMessage, and each reply starts the next step: keyOption 0 sends the login, keyOption 1
 * leads through optional hint and risk dialogs to proceedLogin and then startTradeSession. Most
 * state lives outside the activity, in fields of the shared app object and in app.spUtils
 * preferences, which later logins read back. The views bound in initParams must exist before
 * initListener and initOther use them.
 */
package com.sellalia.ui.dongwu;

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
import android.view.KeyEvent;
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
import com.sellalia.utils.DeviceInfoUtil;
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.PreferenceHelper;
import com.sellalia.utils.StringUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import static com.sellalia.utils.DebugLog.logDebug;
import static com.sellalia.utils.DebugLog.logError;
import static com.sellalia.utils.DebugLog.logInfo;

/**
 * Every tap is routed through the single onClick by view id. Replies from the trade connection
 * arrive in onMessage, because each request first hands the inherited handler to app.mTradegpNet.
 */
public class DongWuLoginForGPActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = DongWuLoginForGPActivity.class.getSimpleName();
    private TextView titleView;
    private TextView backView, brokerNameView;//返回
    private ImageView brokerIcon;
    private EditText accountInput;//账号
    private EditText passwordInput;//密码
    private TextView accountTypeView;
    private Button loginButton;//登录按钮
    private LinearLayout loginOnLayout;
    private TextView minuteView;//分钟
    private Spinner yybSpinner;//营业部
    private RelativeLayout yybLayout;
    private ImageView yybIcon, userIcon;
    private EditText authCodeInput;
    private Button authCheckButton;
    private ImageView authCodeImage;//验证码
    private RelativeLayout authCodeLayout;
    private String authCodeValue;
    private TextView clearView;
    /**
     * Holds the account text without masking. The input field shows the masked form from
     * StringUtils.maskMiddle, so onClick needs this value to recover the real account.
     */
    private String accountZjzh;// 资金账号
    /**
     * The account actually sent to login. It is set in onClick and saved under "account_gp" by
     * startTradeSession.
     */
    private String accountName;
    private String accountPwd;
    /**
     * Read from the "from_which_page" extra and -1 when that extra is absent. Both setCancelResult
     * and startTradeSession choose how to hand control back by this value.
     */
    private int fromWhere = -1;
    /**
     * Type code of the chosen account-type option, sent as loginBean.type. The value 7 switches
     * the label shown in accountTypeView.
     */
    private int accountTypeValue;
    /**
     * Type code of the chosen verification option. The value 0 means the local image code checked
     * by checkAuthCodeInput. The value 4 makes doTradeLogin send the code input as safePwd.
     * onMessage forces the value to 1 on a binding retry.
     */
    private int safeTypeValue;
    /**
     * Filled from the code input on connect, or from the new password in modfiyPwd. Copied into
     * CommandPassWord after login or after a password change.
     */
    private String commandPwd;

    protected IniFile zhongtaiIni;
    /**
     * Static, so every instance of the activity shares it. Each slot holds "name,code". A slot
     * stays null when its ini entry is empty, and YybAdapter and selectYyb both treat a null slot
     * as an empty string.
     */
    private static String[] yybDepList = null;
    private YybAdapter yybAdapter = null;


    /**
     * Set to 1 only when the config option reads "yes"; otherwise -1. saveBusinessCode persists
     * the selection only when it is 1.
     */
    private int yybEnabled = -1;
    private String yybSelected = "";
    /**
     * Saved as "Busines_Code" after login and restored as the spinner selection the next time
     * initYybSpinner runs.
     */
    private int yybSelectedIndex = -1;
    /**
     * Read from the ini section LoginAuthCode with default 0. Only the value 1 shows the code
     * layout and makes checkAuthCodeInput enforce the image code.
     */
    private int authCodeMode = -1;

    private CaptchaGenerator codeGenerator = new CaptchaGenerator();
    private IniFile tradeCfg = null;
    /**
     * Keys run 0..n-1 in config order, so get(i) and the pickers' position tags can be used as
     * plain list indexes.
     */
    private SparseArray<AuthOption> accountTypeItems = new SparseArray<>();
    private SparseArray<AuthOption> authCodeItems = new SparseArray<>();
    private QlMobileApp mobileApp;
    /**
     * Built in two passes: keyOption 36 creates the questions and keyOption 37 attaches their
     * answers. keyOption 39 then passes the list to RiskCheckActivity.
     */
    private List<RiskCheckData> riskQuestions = new ArrayList<>();
    private String protocolIndex;//协议编号
    LoginProgressPopup minutePopup;

    public Gson gson = new Gson();
    public PreferenceHelper configStore;


    /**
     * Shows the clear button only while the account field has text, so there is nothing to clear
     * on an empty field.
     */
    TextWatcher clearVisibilityWatcher=new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length()>0){
                clearView.setVisibility(View.VISIBLE);
            }else{
                clearView.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Only fromWhere 2 reports the cancel through setResult. Every other caller learns of it from
     * a LoginEvent posted on EventBus.
     */
    private void setCancelResult() {
        if (fromWhere == 2) {
            setResult(RESULT_CANCELED);
        } else {
            EventBus.getDefault().post(new LoginEvent(RESULT_CANCELED));
        }
    }


    /**
     * Runs once the login is accepted. It stores the account, starts the heartbeat, rewrites the
     * saved account list, and then hands control back according to fromWhere. Finally it saves the
     * login time and the spinner index and closes the screen. The fromWhere 18 name mismatch
     * returns early, which skips those saves and the finish and leaves isGpLogin false.
     */
    private void startTradeSession() {
        logInfo(TAG, "fromWhere:" + fromWhere);
        app.spUtils.put("account_gp", accountName);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // startHeartbeat runs on a new thread rather than the main thread.
                app.mTradegpNet.startHeartbeat();
            }
        }).start();
        // The saved account list is updated before routing, so even the early return for fromWhere
        // 18 keeps the record of this login.
        saveGpAccount();
        if (fromWhere == 2)
        {
            setResult(RESULT_OK);
        } else if (fromWhere == 3)
        {
            finish();
        } else if (fromWhere == 5) {
            startActivity(new Intent(this, LockUnlockActivity.class));
        } else if (fromWhere == 10) {
            setResult(988);
        } else if (fromWhere == 9) {
            setResult(RESULT_OK);
        } else if (fromWhere == 14) {
            Intent intent = new Intent(DongWuLoginForGPActivity.this, TradeActivity.class);
            intent.putExtra("trade_index", 1);
            startActivity(intent);
        } else if (fromWhere == 18) {
            // Compares the NAME held in app.qqAccountInfo with the one in app.gpAccountInfo. On a
            // mismatch the pending trade work is cancelled and the user stays on this screen.
            if (!TextUtils.equals(app.qqAccountInfo.mBasicInfo.NAME, app.gpAccountInfo.mBasicInfo.NAME)) {
                showToastMessage("期权与股票账户不一致");
                app.isGpLogin = false;
                app.mTradegpNet.cancelPending();
                return;
            } else {
                // Reuses the incoming Intent, retargeted to QLPolicyTradeActivity, so every extra
                // the caller sent passes on unchanged.
                Intent intent = getIntent();
                intent.setClass(DongWuLoginForGPActivity.this, QLPolicyTradeActivity.class);
                startActivity(intent);
            }

        }
        saveLoginTime();
        saveBusinessCode();
        finish();
    }

    /**
     * With no RiskInfo the dialog is skipped and login proceeds at once. Otherwise
     * SdxDialogFragment shows RiskInfo as its text and MutualInfo as its button spec. The pressed
     * button's key, read together with ForceRiskBJ and MutualBJ, decides whether to proceed, stay,
     * report a choice or open a protocol.
     */
    private void showRiskInfoDialog() {
        final String riskInfo = mobileApp.gpAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", riskInfo);
            bundle.putString("dialog_button", mobileApp.gpAccountInfo.mBasicInfo.MutualInfo);
            SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
            final String forceRiskBj = mobileApp.gpAccountInfo.mBasicInfo.ForceRiskBJ;
            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                    dialog.dismiss();
                    // When ForceRiskBJ is empty or "0", key "0" leaves the user on the screen and
                    // any other key proceeds. The later checks for "1" and "2" cannot match
                    // afterwards, so nothing else runs.
                    if (TextUtils.isEmpty(forceRiskBj) || "0".equals(forceRiskBj)) {
                        if ("0".equals(button.key)) {
                            return;
                        }
                        proceedLogin();
                    }
                    // When ForceRiskBJ is "1", keys "1" and "2" proceed and keys "3" and "4" open
                    // the protocol and return without logging in. Any other key does nothing.
                    if ("1".equals(forceRiskBj)) {
                        if ("0".equals(button.key)) {
                            return;
                        }
                        if ("1".equals(button.key) || "2".equals(button.key)) {
                            proceedLogin();
                        } else if ("3".equals(button.key) || "4".equals(button.key)) {
                            String qqb = mobileApp.gpAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(qqb)) {
                                // An address that starts with http is opened in a viewer through
                                // ACTION_VIEW. Any other value is treated as a comma-separated
                                // protocol reference.
                                if (qqb.toLowerCase().startsWith("http") || qqb.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    Uri uri = Uri.parse(qqb);
                                    intent.setData(uri);
                                    startActivity(intent);
                                } else {
                                    // Takes the first character of the second comma field. For
                                    // example, "a,3b" gives "3". The value therefore needs a
                                    // non-empty second field.
                                    protocolIndex = qqb.split(",")[1].substring(0, 1);
                                    logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                    // Starts the chain of protocol queries. In onMessage,
                                    // keyOption 36 and 37 each send the next request and keyOption
                                    // 39 opens RiskCheckActivity.
                                    requestProtocolIndex(protocolIndex);
                                }
                            }
                            return;
                        }
                    }
                    String mutualBj = mobileApp.gpAccountInfo.mBasicInfo.MutualBJ;
                    // When ForceRiskBJ is "2", key "0" only reports the choice, and only if
                    // MutualBJ is "1"; it never logs in. Keys "1" and "2" report the choice under
                    // the same condition and then proceed. Keys "3" and "4" open the protocol as
                    // above.
                    if ("2".equals(forceRiskBj)) {
                        if ("0".equals(button.key)) {
                            if ("1".equals(mutualBj)) {
                                sendMutualValue(button.key);
                            }
                        } else if ("1".equals(button.key) || "2".equals(button.key)) {
                            if ("1".equals(mutualBj)) {
                                sendMutualValue(button.key);
                                proceedLogin();
                            } else {
                                proceedLogin();
                            }
                        } else if ("3".equals(button.key) || "4".equals(button.key)) {
                            String qqb = mobileApp.gpAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(qqb)) {
                                if (qqb.toLowerCase().startsWith("http") || qqb.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    Uri uri = Uri.parse(qqb);
                                    intent.setData(uri);
                                    startActivity(intent);
                                } else {
                                    protocolIndex = qqb.split(",")[1].substring(0, 1);
                                    logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                    requestProtocolIndex(protocolIndex);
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
     * Enforces the image code only when both safeTypeValue is 0 and authCodeMode is 1; every other
     * combination passes. An empty input fails. A mismatch fails too and draws a new code, so the
     * user cannot retry against the old one. The comparison is exact after trimming.
     */
    private boolean checkAuthCodeInput() {
        if (this.safeTypeValue != 0)
            return true;
        String input = this.authCodeInput.getText().toString().trim();
        if (this.authCodeMode != 1) {
            return true;
        } else {
            if (input.length() < 1) {
                showToast("请输入验证码!");
                return false;
            } else if (!authCodeValue.equals(input)) {
                showToast("验证码不正确!");
                refreshAuthCode();
                return false;
            }
        }
        return true;
    }

    /**
     * Draws a new four-character code as the image background. Debug builds prefill the input with
     * the code when safeTypeValue is 0. Release builds clear the input whatever the verification
     * type.
     */
    private void refreshAuthCode() {
        this.authCodeValue = this.codeGenerator.generateCode(4);
        this.authCodeImage.setBackgroundDrawable(this.codeGenerator.createCaptchaImage(this.authCodeValue));
        this.codeGenerator.createCaptchaImage(this.authCodeValue).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (this.safeTypeValue == 0)
                this.authCodeInput.setText(this.authCodeValue);
        } else {
            this.authCodeInput.setText("");
        }
    }

    private int getSavedBusinessCode() {
        int code = !TextUtils.isEmpty("" + app.spUtils.getInt("Busines_Code")) ? app.spUtils.getInt("Busines_Code") : 0;
        return code;

    }

    /**
     * Shows the spinner only when the trade config asks for it. The list size comes from
     * DepAccount in the trade_zhongtai section, and the entries are read from keys dep1..depN.
     * Each entry keeps token 1 as the name and the integer parsed at index 3 as the code.
     */
    private void initYybSpinner() {
        if (tradeCfg == null)
            tradeCfg = app.getTradeCfg();
        String yybOption = tradeCfg.getValue("login", "是否需要设置营业部", "no");
        if (TextUtils.equals(yybOption, "yes")) {
            this.yybEnabled = 1;
        } else {
            this.yybEnabled = -1;
        }
        if (this.yybEnabled == 1) {//设置营业部
            this.yybLayout.setVisibility(View.VISIBLE);

            this.zhongtaiIni = this.app.getTradZtMIniFile();
            int depSize = this.zhongtaiIni.getInt("trade_zhongtai", "DepAccount", 0);
            // A new array replaces the shared static list. Any slot whose depN value is empty
            // stays null.
            yybDepList = new String[depSize];
            for (int idx = 0; idx < depSize; idx++) {
                String depKey = "dep" + (idx + 1);
                String depInfo = this.zhongtaiIni.getValue("trade_zhongtai", depKey, "");
                if (depInfo.length() > 0) {
                    String depName = StringUtils.extractToken(depInfo, 1, ',');
                    int yybCode = StringUtils.parseIntAtIndex(depInfo, 3, ',');
                    yybDepList[idx] = depName + "," + yybCode;
                }
            }
            this.yybAdapter = new YybAdapter();
            this.yybSpinner.setAdapter(this.yybAdapter);
            this.yybSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    selectYyb(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Restores the saved index. Setting the selection fires onItemSelected, which calls
            // selectYyb and so sets app.yybCode before any login.
            this.yybSpinner.setSelection(getSavedBusinessCode());
        } else {
            this.yybLayout.setVisibility(View.GONE);
        }
    }

    /**
     * app.yybCode takes the text after the first comma and is later sent as loginBean.code_yyb.
     * For example, "NameA,12" gives "12". A null slot or an entry without a comma leaves
     * app.yybCode as it was.
     */
    private void selectYyb(int position) {
        yybSelected = yybDepList[position] == null ? "" : yybDepList[position];
        yybSelectedIndex = position;
        String[] codes = yybSelected.split(",");
        if (codes.length > 1) {
            app.yybCode = codes[1];
        }
    }

    private List<String> addressList;
    private DialogUtils errorDialog;

    /**
     * Does nothing while the server chooser is open, so the two dialogs never stack. Any error
     * dialog already showing is replaced. Pressing OK opens showAddressChooser so the user can try
     * another server.
     */
    private void showErrorDialog(String errorMsg) {
        if (addressDialogShown)
            return;

        try {
            if (errorDialog != null && errorDialog.isShowing()) {
                errorDialog.cancel();
                errorDialog.dismiss();
                errorDialog = null;
            }
            errorDialog = new DialogUtils(this, "提示", errorMsg, null, true);
            errorDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    errorDialog.dismiss();
                }

                @Override
                public void onClickOk() {
                    showAddressChooser();
                    errorDialog.dismiss();
                }
            });
            errorDialog.show();
        } catch (Exception e) {
            logError(TAG + "--->DialogShow:" + e.toString());
        }

    }

    /**
     * Reads the static yybDepList directly, so rebuilding that array in initYybSpinner changes
     * what the adapter reports.
     */
    private class YybAdapter extends BaseAdapter {
        public final class ViewHolder {
            public TextView nameView;
        }

        @Override
        public int getCount() {
            return yybDepList == null ? 0 : yybDepList.length;
        }

        @Override
        public Object getItem(int position) {
            return Integer.valueOf(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            YybAdapter.ViewHolder holder = null;

            if (convertView == null) {
                convertView = LayoutInflater.from(appContext).inflate(R.layout.ql_spinner_yyb_item,
                        parent, false);
                holder = new YybAdapter.ViewHolder();
                holder.nameView = convertView.findViewById(R.id.tv_text);
                convertView.setTag(holder);
            } else {
                holder = (YybAdapter.ViewHolder) convertView.getTag();
            }

            // Shows only the part before the first comma; a null slot shows as empty text.
            String[] codes = (yybDepList[position] == null ? "" : yybDepList[position]).split(",");
            holder.nameView.setText("" + codes[0]);
            return convertView;
        }

    }


    /**
     * Increments app.COUNTGP before saving, so each new record takes the next key. Stores the
     * account name and password plus one Shares entry for each holder entry in
     * app.gpAccountInfo.gdzhList.
     */
    private void saveAccountRecord() {
        app.COUNTGP++;
        Account account = new Account();
        String accName = accountName;
        String accPwd = accountPwd;
        account.accName = accName;
        account.accPwd = accPwd;
        for (AccountInfo.StockHolderInfo stockHiloder : app.gpAccountInfo.gdzhList) {
            String shaName = stockHiloder.gdzh;
            Shares shares = new Shares();
            shares.shaName = shaName;
            account.lst.add(shares);
        }
        AccountStore.saveAccount(account, gson, configStore, "GP_Account" + app.COUNTGP);
    }

    /**
     * Scans the keys GP_Account0 through GP_Account<COUNTGP>, skipping missing ones, and removes
     * the first record with the same account name. That keeps repeated logins from duplicating an
     * account. For example, with COUNTGP 2 and a match at GP_Account2, the old record goes and the
     * new one is saved as GP_Account3. The count is then persisted as GPACCOUNTVELUE, which
     * initParams reads back.
     */
    private void saveGpAccount() {
        for (int i = 0; i < app.COUNTGP + 1; i++) {
            if (AccountStore.loadAccount(gson, configStore, "GP_Account" + i) != null) {
                Account storeaccount = AccountStore.loadAccount(gson, configStore, "GP_Account" + i);
                if (TextUtils.equals(storeaccount.accName, accountName)) {
                    AccountStore.removeAccount(configStore, "GP_Account" + i);
                    break;
                }
            }
        }
        saveAccountRecord();
        app.spUtils.put("GPACCOUNTVELUE", app.COUNTGP);
    }

    /**
     * Lists the saved addresses by their token 2 split on '|'. The address equal to the current
     * connection is marked and preselected. With no saved addresses the chooser does not open.
     */
    private void showAddressChooser() {

        List<String> allAddresses = app.spUtils.getList("addr_trade_gp");
        String activeAddress = app.mConnectAddress.gpAddress;
        if (allAddresses == null || allAddresses.size() < 1)
            return;

        List<String> addrDesc = new ArrayList<String>();
        int focus = 0;
        int index = 0;
        for (String addr : allAddresses) {
            String desc = StringUtils.extractToken(addr, 2, '|');
            if (TextUtils.equals(addr, activeAddress)) {
                desc += " (当前连接服务器)";
                focus = index;
            }
            index++;
            addrDesc.add(desc);

        }
        // Blocks showErrorDialog while the chooser is open. The flag is reset when a server is
        // chosen, when the chooser is dismissed, and at the start of connectTrade.
        addressDialogShown = true;
        SingleChoiceDialog chooser = new SingleChoiceDialog(this);
        chooser.setDialogTitle("选择交易服务器");
        chooser.setData(addrDesc, focus, new SingleChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoiceSelected(String title, int selectIndex) {
                List<String> addr = new ArrayList<String>();
                // Connects with a one-element list, so only the chosen server is tried.
                addr.add(allAddresses.get(selectIndex));
                for (String s : addr) {
                    logInfo("address==选择==>" + s);
                }
                connectTrade(addr);
                addressDialogShown = false;
            }
        });
        chooser.setOnDismissListener(d -> addressDialogShown = false);
        chooser.show();
    }

    /**
     * The confirm action runs modfiyPwd against the inflated view, which holds the three password
     * fields.
     */
    private void showCommandPwdDialog() {
        final View view = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);
        MultiFunctionDialog commandPwdDialog = new MultiFunctionDialog(this);
        commandPwdDialog.setDialogTitle("修改口令");
        commandPwdDialog.showCustomView(view, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String title, int tag) {
                modfiyPwd(view);
            }
        });
        commandPwdDialog.show();
    }

    // 修改密码
    public void modfiyPwd(View view) {
        // Checks the old, new and confirm fields in that order and stops at the first problem with
        // a toast. The new password is kept in commandPwd before sending, so the keyOption 25
        // reply in onMessage can copy it into CommandPassWord.
        final EditText oldPwdEt = view.findViewById(R.id.et_pwd);
        final EditText newPwdEt = view.findViewById(R.id.et_newPwd);
        final EditText confirmPwdEt = view.findViewById(R.id.et_confirmPwd);
        String oldPwd = oldPwdEt.getText().toString().trim();
        if (TextUtils.isEmpty(oldPwd)) {
            showToastMessage("请输入原密码");
            return;
        }
        String newPwd = newPwdEt.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToastMessage("请输入新密码");
            return;
        }
        String confirmPwd = confirmPwdEt.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            showToastMessage("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showToastMessage("新密码与确认密码不一致,请重新输入");
            return;
        }
        commandPwd = newPwd;

        sendModifyPwd(oldPwd, newPwd, 4);
    }

    /**
     * Any cancelled result closes this screen as well, including from AuthCodeActivity started in
     * initData. Result 577 carries an account: it is stored unmasked, shown masked, and the cursor
     * is placed at the end of the text.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == RESULT_CANCELED) {
            finish();
        } else if (resultCode == 577) {
            accountZjzh = intent.getStringExtra("account_gp_zjzh");
            accountInput.setText(StringUtils.maskMiddle(intent.getStringExtra("account_gp_zjzh")));
            accountInput.setSelection(accountInput.getText().toString().trim().length());

        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; only the login button starts the network flow.
        int viewId = v.getId();

        if (viewId == R.id.btn_login_trade) {

            // Login checks run in this order: network, account, password, image code. Only when
            // all pass is the phone-state permission checked.
            String accountSrc = accountInput.getText().toString().trim();
            accountPwd = passwordInput.getText().toString().trim();

            if (!DeviceInfoUtil.isNetworkAvailable(this)) {
                showToast("请检查网络是否连接!");
                return;
            }
            if (TextUtils.isEmpty(accountSrc)) {
                showToastMessage("输入账户不能为空！");
                return;
            }
            // The field may show the masked form from maskMiddle, so accountName comes from
            // StringUtils.fallbackIfMasked with the typed text and the stored accountZjzh.
            accountName = StringUtils.fallbackIfMasked(accountSrc, accountZjzh);
            if (TextUtils.isEmpty(accountPwd)) {
                showToastMessage("输入密码不能为空！");
                return;
            }
            if (!checkAuthCodeInput()) {
                return;
            }

            // Without the permission the login continues in onRequestPermissionsResult under
            // request code 122. With it, the device identifiers are read and the connection starts
            // here.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
            } else {
                logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
                app.IMEI = DeviceInfoUtil.getImei(activity);
                app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
                app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
                connectTrade(addressList);
            }

        } else if (viewId == R.id.layout_logingp_on) {

            // The chosen duration is saved under "ProgressTimeGP_progress" and in
            // app.ProgressTimeGP. initListener restores it on the next start.
            minutePopup = new LoginProgressPopup(this, 1);
            minutePopup.setAnimationStyle(R.style.PopupAnimation);
            if (minutePopup.isShowing()) {
                minutePopup.dismiss();
            } else {
                minutePopup.showAtLocation(loginOnLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                minutePopup.isShowing();
                minutePopup.setListener(new LoginProgressPopup.OnLoginListener() {
                    @Override
                    public void onLogin(final String minute) {
                        minuteView.setText(minute + "分钟");
                        app.spUtils.put("ProgressTimeGP_progress", minute);
                        app.ProgressTimeGP = minute;
                    }
                });
            }

        } else if (viewId == R.id.tv_back) {
            setCancelResult();
            finish();
        } else if (viewId == R.id.iv_yyb2) {
            this.yybSpinner.performClick();

        } else if (viewId == R.id.iv_user) {
            // Uses request code 1; onActivityResult handles the account returned with result 577.
            Intent accountIntent = new Intent(this, AccountManageActivity.class);
            accountIntent.putExtra("from_which_page_account", 14);
            startActivityForResult(accountIntent, 1);
        } else if (viewId == R.id.iv_authCode) {
            refreshAuthCode();

        } else if (viewId == R.id.iv_accType) {
            // With one option or none there is nothing to choose, so the picker is skipped; the
            // code-type button below follows the same rule.
            if (accountTypeItems.size() <= 1)
                return;
            showAccountTypePicker(accountTypeItems);
        } else if (viewId == R.id.bt_check) {
            if (authCodeItems.size() <= 1)
                return;
            showAuthCodePicker(authCodeItems);

        } else if (viewId == R.id.tv_clear) {
            accountInput.setText("");
        }
    }

    @Override
    protected void initView() {
    }

    /**
     * 初始化标题、账号、验证码、登录时长和交易地址
     */
    @Override
    protected void initListener() {
        // Broker setup comes first because applyBroker rereads the trade config and the address
        // list. initAccountTypes then builds the option lists from whichever config is now loaded.
        initBrokers();
        initAccountTypes();
        titleView.setText(R.string.ql_gp_trade_login);
        // Account source order: the intent extra, then, unless fromWhere is 3, the last account
        // saved under "account_gp".
        String zhanghao = getIntent().getStringExtra("account_gp_zjzh");
        if (TextUtils.isEmpty(zhanghao)) {
            if (fromWhere == 3) {
                zhanghao = "";
            } else {
                zhanghao = app.spUtils.getString("account_gp");
            }
        }
        accountZjzh = zhanghao;
        accountInput.setText(StringUtils.maskMiddle(zhanghao));
        accountInput.setSelection(accountInput.getText().toString().trim().length());
        if (this.authCodeMode == 1) {
            this.authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            this.authCodeLayout.setVisibility(View.GONE);
        }

        // A saved duration wins. Without one, the app's current default is shown and left
        // unchanged.
        String time = app.spUtils.getString("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(time)) {
            minuteView.setText(time + "分钟");
            app.ProgressTimeGP = time;
        } else {
            minuteView.setText(app.ProgressTimeGP + "分钟");

        }

        // The saved address list is narrowed to the saved server choice when one matches,
        // otherwise kept whole. onClick and onRequestPermissionsResult pass this list to
        // connectTrade.
        addressList = filterAddresses(app.spUtils.getList("addr_trade_gp"),
                app.spUtils.getString("select_addr_trade_gp"));

    }

    /**
     * 设置点击事件监听
     */
    @Override
    protected void initOther() {
        // Every listener here is this activity's onClick, which tells the views apart by id.
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        loginOnLayout.setOnClickListener(this);
        yybLayout.setOnClickListener(this);
        yybIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(this);
        authCheckButton.setOnClickListener(this);
        clearView.setOnClickListener(this);

    }
    public void initBrokers() {
        // Broker selection is only handled when the ini's login/qsdm is 0. The saved broker code
        // and name are restored, or the user is prompted to choose one.
        if (iniFile.getInt("login", "qsdm", -1) != 0) {
            return;
        }
        if (this.app.spUtils.getInt("brokers_code") != 0) {
            app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString("brokers_name");
            applyBroker(app.mBrokersInfo);
        } else {
            brokerNameView.setText("请选择券商");
        }

        findViewById(R.id.iv_accType).setOnClickListener(this);
        // The account row opens QLSelectBrokersActivity while no broker is set or no trade login
        // exists. The choice comes back as a BrokersEvent handled in onEvent.
        if (app.mBrokersInfo == null || !app.isTradeLogin) {
            findViewById(R.id.rl_account).setOnClickListener(accountClickListener);
        }
    }

    private View.OnClickListener accountClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.rl_account) {
                Intent intent = new Intent(appContext, QLSelectBrokersActivity.class);
                startActivity(intent);
            }
        }
    };

    /**
     * 加载布局
     *
     * @param savedInstanceState
     */
    @Override
    protected void initData(Bundle savedInstanceState) {
        // When the ini's SmsSwitch is 1 and no phone number is saved, AuthCodeActivity starts
        // first with request code 1. A cancelled result there closes this screen through
        // onActivityResult.
        int i = iniFile.getInt("SmsSwitch", "switch", 0);
        if (i == 1) {
            if (TextUtils.isEmpty(app.spUtils.getString("phone"))) {
                Intent intent = new Intent(this, AuthCodeActivity.class);
                intent.putExtra("from_which_page", 10);
                startActivityForResult(intent, 1);
            }
        }
        setContentView(R.layout.ql_activity_login_gp);
        mobileApp = QlMobileApp.getInstance();
    }

    /**
     * 获取控件
     */
    @Override
    protected void initParams() {
        Intent intent = getIntent();
        // fromWhere and authCodeMode must be set here, because initListener and checkAuthCodeInput
        // read them.
        fromWhere = intent.getIntExtra("from_which_page", -1);
        authCodeMode = iniFile.getInt("LoginAuthCode", "authcode", 0);
        titleView = findViewById(R.id.tv_title);
        backView = findViewById(R.id.tv_back);
        brokerNameView = findViewById(R.id.tv_qs);
        brokerIcon = findViewById(R.id.iv_qsicon);
        accountInput = findViewById(R.id.et_user);
        passwordInput = findViewById(R.id.et_pwd);
        accountTypeView = findViewById(R.id.tv_type);
        loginButton = findViewById(R.id.btn_login_trade);
        loginOnLayout = findViewById(R.id.layout_logingp_on);
        minuteView = findViewById(R.id.tv_logingp_minute);
        this.yybSpinner = ((Spinner) findViewById(R.id.spinner_yyb));
        TextView yybTitleView = findViewById(R.id.tv_yyb);
        this.yybLayout = ((RelativeLayout) findViewById(R.id.rl_yyb_code));
        this.yybIcon = ((ImageView) findViewById(R.id.iv_yyb2));
        this.userIcon = ((ImageView) findViewById(R.id.iv_user));
        this.authCodeInput = ((EditText) findViewById(R.id.et_authCode));
        this.authCodeImage = ((ImageView) findViewById(R.id.iv_authCode));
        this.authCodeLayout = ((RelativeLayout) findViewById(R.id.rl_login_authcode));
        this.clearView = findViewById(R.id.tv_clear);
        configStore = PreferenceHelper.getInstance(this);
        // Loads the saved account count so saveGpAccount continues numbering from the last saved
        // record.
        app.COUNTGP = app.spUtils.getInt("GPACCOUNTVELUE");
        this.authCheckButton = findViewById(R.id.bt_check);
        this.accountInput.addTextChangedListener(clearVisibilityWatcher);
    }

    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
            case 100:
                // keyOption 0: once connected, the current password and code input are read and
                // login runs off the main thread through loginAsync.
                int keyOption = msg.arg1;
                if (keyOption == 0) {
                    accountPwd = passwordInput.getText().toString().trim();
                    commandPwd = authCodeInput.getText().toString().trim();
                    loginAsync(accountName, accountPwd, accountTypeValue);

                } else if (keyOption == 1) {
                    // keyOption 1: the login was accepted. The chosen types and both passwords are
                    // copied into app.gpAccountInfo.mBasicInfo, which the later requests read.
                    // When gpSdxEnable is set, any AccountHint is shown first and its button leads
                    // to showRiskInfoDialog; otherwise login proceeds directly.
                    dismissLoading();
                    app.gpAccountInfo.mBasicInfo.safeType = safeTypeValue;
                    app.gpAccountInfo.mBasicInfo.accountType = accountTypeValue;
                    app.gpAccountInfo.mBasicInfo.PassWord = accountPwd;//交易密码
                    app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    if (mobileApp.gpSdxEnable) {
                        String accountHint = mobileApp.gpAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(accountHint)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", accountHint);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));
                            final SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
                            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                                @Override
                                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                                    dialog.dismiss();
                                    showRiskInfoDialog();
                                }
                            });
                            dialog.show(DongWuLoginForGPActivity.this.getSupportFragmentManager(), "accounthint");
                        } else {
                            showRiskInfoDialog();
                        }
                    } else {
                        proceedLogin();
                    }
                } else if (keyOption == 25) {
                    // keyOption 25 starts the session just as proceedLogin would once the command
                    // password has been changed.
                    showToastMessage("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    app.isGpLogin = true;
                    startTradeSession();
                    saveLoginTime();
                    saveBusinessCode();
                    finish();
                } else if (keyOption == 36) { // 取试题信息成功
                    logError(TAG, "handlerRecvMsg: 取试题信息成功");
                    RecordSet subPaperInfo = (RecordSet) msg.obj;
                    // keyOption 36: riskQuestions is rebuilt from the rows. Titles are numbered
                    // from 1, so the third row becomes "3、" followed by its content. The next
                    // request then fetches the answers.
                    riskQuestions.clear();
                    int rowNum = subPaperInfo.getCount();
                    int questionNo = 0;
                    String questionContent = "";
                    for (int i = 0; i < rowNum; i++) {
                        subPaperInfo.getNumber(i);
                        questionNo = subPaperInfo.getLength(682);//题号
                        questionContent = subPaperInfo.getText(685);//题目内容


                        RiskCheckData data = new RiskCheckData();
                        data.questNo = questionNo;
                        data.orderNum = i + 1;
                        data.title = data.orderNum + "、" + questionContent;
                        riskQuestions.add(data);
                    }
                    requestQuestionList(protocolIndex);
                } else if (keyOption == 37) { // 取答案信息成功
                    logError(TAG, "handlerRecvMsg: 取取答案信息成功");
                    RecordSet subPaperInfo = (RecordSet) msg.obj;
                    int rowNum = subPaperInfo.getCount();
                    for (int i = 0; i < rowNum; i++) {
                        subPaperInfo.getNumber(i);
                        String answerContent = subPaperInfo.getText(687);//答案内容
                        int questionNo = subPaperInfo.getLength(682);//题号

                        // Each answer row is attached to the question with the same number. Rows
                        // whose number matches no question are dropped.
                        RiskCheckData checkData = RiskCheckData.getDataFromQuestNo(questionNo, riskQuestions);
                        if (checkData != null) {
                            checkData.chooseItem.add(answerContent);
                        }
                    }
                    requestAnswerList(protocolIndex);
                } else if (keyOption == 39) { // 取试卷信息成功
                    logError(TAG, "handlerRecvMsg: 取试卷信息成功");
                    RecordSet subPaperInfo = (RecordSet) msg.obj;
                    // keyOption 39: the paper title, protocolIndex and the finished question list
                    // are passed to RiskCheckActivity with from_where 2.
                    String paperTitle = subPaperInfo.getText(693);
                    try {
                        Intent intent = new Intent(this, RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", paperTitle);
                        bundle.putString("protical_index", protocolIndex);
                        bundle.putInt("from_where", 2);
                        bundle.putSerializable("paper_item", (Serializable) riskQuestions);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                break;

            //网络连接消息
            case 102:
                // case 102 handles text messages from the connection. When the ini qsdm is 34 and
                // the text contains the machine-binding message, login is retried once with
                // safeTypeValue 1. The != 1 check stops a second retry. The text about failing to
                // connect to the trade server opens the error dialog; any other text is toasted
                // unless the error dialog is already up.
                Object objMsg = msg.obj;
                if (objMsg instanceof String && !isSubHandError) {
                    String msgStr = (String) objMsg;
                    String excludeStr = "您的账户已做过机器绑定";
                    if (iniFile.getInt("login", "qsdm", 0) == 34 && msgStr.contains(excludeStr) && safeTypeValue != 1) {
                        logError("您的账户已做过机器绑定");
                        safeTypeValue = 1;
                        loginAsync(accountName, accountPwd, accountTypeValue);
                        break;
                    }
                    dismissLoading();
                    if (msgStr.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        break;
                    } else {
                        if (errorDialog == null || !errorDialog.isShowing()) {

                            showToast((String) msg.obj);
                        }
                    }
                }
                // Only reached when no branch above broke out. A new image code is drawn, so the
                // user's next attempt needs a fresh code.
                refreshAuthCode();
                break;
            case 205:

                // case 205 separates a server failure, which opens the dialog with the server
                // chooser, from the device being offline, which only shows a toast.
                dismissLoading();
                if (DeviceInfoUtil.isNetworkAvailable(activity)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            case 107:
                dismissLoading();
                Object msgObjs = msg.obj;
                // case 107: arg1 equal to 1 means a server failure and opens the dialog. Any other
                // value shows the message text when it is a String.
                if (msg.arg1 != 1) {
                    if (msgObjs instanceof String) {
                        showToastMessage((String) msgObjs);
                    }
                } else {
                    showErrorDialog("连接交易服务器失败!");
                }
                refreshAuthCode();
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Login continues whether or not the permission is granted. When denied, placeholder
        // identifiers are stored in place of the device values, and doTradeLogin sends them as
        // they are.
        if (requestCode == 122) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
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

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 禁止截屏
        if (QlMobileApp.getInstance().mConfigInfo.getScreensInPwdDisabled()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        // A broker chosen elsewhere is applied and persisted, so initBrokers restores it on the
        // next start. An event with no broker is ignored.
        BrokersInfo brokers = event.getBrokers();
        if (brokers == null) {
            return;
        }
        applyBroker(brokers);
        app.spUtils.put("brokers_code", brokers.qsdm);
        app.spUtils.put("brokers_name", brokers.qsName);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back reports a cancel the same way as the back view does before closing.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            setCancelResult();
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void connectTrade(List<String> _serverList) {
        // Clears the chooser flag and builds the connection for the given list. A null connection
        // means there was no address to use. When checkWorker reports false, connectWithVersion is
        // used; otherwise connectTrade is called with a fixed version string. The reply reaches
        // onMessage as keyOption 0 or as an error case.
        addressDialogShown = false;
        showLoading("登录中，请稍侯...");
        app.initGpTradeNet(_serverList);
        if (app.mTradegpNet == null) {
            Toast.makeText(this, "无股票交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }
        app.mTradegpNet.setHandler(handler);
        logInfo(TAG, "是否断开连接：" + this.app.mTradegpNet.checkWorker());
        if (!this.app.mTradegpNet.checkWorker()) {
            app.mTradegpNet.connectWithVersion();
        } else
            app.mTradegpNet.connectTrade("20090514.01");
    }

    public void loginAsync(final String account, final String pwd, final int accountType) {
        // The IP lookup and the login request run inside CallbackUtil.execute rather than directly
        // on the caller's thread.
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                String loginIp = DeviceInfoUtil.getIpAddress();
                doTradeLogin(account, pwd, accountType, loginIp);
            }
        });
    }

    // 普通登录
    private void doTradeLogin(final String account, final String tradePwd, final int accountType, final String loginIp) {
        // Builds the login request from the device identifiers gathered in onClick or
        // onRequestPermissionsResult, the saved phone number, app.yybCode, and app.fileVersion set
        // by initAccountTypes. Only safeType 4 sends the code input as safePwd; every other type
        // sends an empty string. The whole request is then saved as JSON under "gplogin_info".
        app.mTradegpNet.setHandler(handler);

        TradeLoginBean loginBean = new TradeLoginBean();
        loginBean.type = accountType;
        loginBean.att = 0;
        loginBean.market = 0;
        loginBean.account = account;
        loginBean.tradePwd = tradePwd;
        loginBean.phone = app.spUtils.getString("phone");//phone
        loginBean.ip = loginIp;
        loginBean.mac = DeviceInfoUtil.getMacAddress2(this);
        loginBean.imei = app.IMEI;
        //无权限获取的读为"NoPermissionXXX"
        loginBean.imsi = app.IMSI;
        loginBean.iccid = app.ICCID;
        loginBean.lineNumber = app.LINENUMBER;
        loginBean.version = "V5.4.0.63(20210309)";
        loginBean.code_yyb = app.yybCode;
        loginBean.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;
        if (this.safeTypeValue == 4) {
            loginBean.safeType = this.safeTypeValue;
            loginBean.safePwd = this.authCodeInput.getText().toString().trim();
        } else {
            loginBean.safeType = this.safeTypeValue;
            loginBean.safePwd = "";
        }
        loginBean.fileVersion = app.fileVersion;

        app.mTradegpNet.login(loginBean);
        app.spUtils.put("gplogin_info", new Gson().toJson(loginBean));
    }

    private void saveLoginTime() {//股票
        // Saves the login time as text in the form yyyy-MM-dd HH:mm:ss under "login_time_gp".
        @SuppressLint("SimpleDateFormat") SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date();
        String strlogintime = formatter.format(curDate);
        logError("当前时间：" + strlogintime);
        app.spUtils.put("login_time_gp", strlogintime + "");
    }

    private void saveBusinessCode() {
        // Saves the spinner index only while the spinner is enabled, so a hidden spinner never
        // overwrites the stored index.
        if (yybEnabled == 1) {
            app.spUtils.put("Busines_Code", yybSelectedIndex);
        }
    }

    // 修改密码
    private void sendModifyPwd(String oldPwd, String newPwd, int pwdType) {
        // Identifies the account by ZJZH and the trade password that keyOption 1 stored in
        // app.gpAccountInfo, so it only works after a login has been accepted.
        app.mTradegpNet.setHandler(handler);

        ModfiyPwdBean modfiyPwdBean = new ModfiyPwdBean();
        modfiyPwdBean.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        modfiyPwdBean.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        modfiyPwdBean.pwd = oldPwd;
        modfiyPwdBean.newPwd = newPwd;
        modfiyPwdBean.pwdType = pwdType;

        app.mTradegpNet.changePassword(modfiyPwdBean);
    }

    // 相互认知发送
    private void sendMutualValue(String mutualValue) {
        // Sends the pressed button's key as the mutual value for the logged-in account.
        this.mobileApp.mTradegpNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = this.mobileApp.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = this.mobileApp.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.mutualValue = mutualValue;
        this.mobileApp.mTradegpNet.querySdxG(sdxInfo);
    }

    private void requestProtocolIndex(String index) {
        // This request and the next two share the same shape: account and trade password plus
        // protocol index, differing only in which query is sent. Their replies drive keyOption 36,
        // 37 and 39 in onMessage.
        this.mobileApp.mTradegpNet.setHandler(handler);
        SdxInfo sdxInfo1 = new SdxInfo();
        sdxInfo1.zjzh = this.mobileApp.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo1.tradePwd = this.mobileApp.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo1.ProtocalIndex = index;

        this.mobileApp.mTradegpNet.querySdxE(sdxInfo1);
    }

    private void requestQuestionList(String index) {
        this.mobileApp.mTradegpNet.setHandler(handler);
        SdxInfo sdxInfo1 = new SdxInfo();
        sdxInfo1.zjzh = this.mobileApp.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo1.tradePwd = this.mobileApp.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo1.ProtocalIndex = index;

        this.mobileApp.mTradegpNet.querySdxD(sdxInfo1);
    }

    private void requestAnswerList(String index) {
        this.mobileApp.mTradegpNet.setHandler(handler);
        SdxInfo sdxInfo1 = new SdxInfo();
        sdxInfo1.zjzh = this.mobileApp.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo1.tradePwd = this.mobileApp.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo1.ProtocalIndex = index;

        this.mobileApp.mTradegpNet.querySdxB(sdxInfo1);
    }

    private void proceedLogin() {
        // When loginType is "1", the user must first set a new command password in
        // showCommandPwdDialog; the session then starts from onMessage keyOption 25. Otherwise the
        // session starts at once.
        if ("1".equals(app.gpAccountInfo.mBasicInfo.loginType)) {
            showCommandPwdDialog();
        } else {
            app.isGpLogin = true;
            startTradeSession();
        }

    }

    /**
     * One parsed option from the trade config: label is shown in pickers and type is the code sent
     * or checked.
     */
    private class AuthOption {
        public String label = "";
        public int type;

        private AuthOption() {
        }
    }


    private void postAuthCodeProcess() {
        // The starting code type is the saved "auth_code_gp", or the first option's type when none
        // is saved. With several options, the button shows the matching label. Type 0 shows the
        // image and a plain number field; any other type hides the image and masks the input. For
        // example, saved 4 with types [0, 4] shows the second label and sets safeTypeValue to 4.
        // With a single option the saved value is ignored. With no options safeTypeValue is left
        // unchanged.
        if (this.authCodeItems.size() > 0) {
            int storeAuth = app.spUtils.getInt("auth_code_gp", -1);
            int code = storeAuth != -1 ? storeAuth : this.authCodeItems.get(0).type;
            if (this.authCodeItems.size() != 1) {
                int i = 0;
                for (; i < this.authCodeItems.size(); ++i) {
                    if (this.authCodeItems.get(i).type == code) {
                        this.authCheckButton.setText(this.authCodeItems.get(i).label);
                        break;
                    }
                }
                if (code == 0) {
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    this.authCodeImage.setVisibility(View.VISIBLE);
                    this.authCheckButton.setVisibility(View.VISIBLE);
                    this.authCodeInput.setHint("请输入验证码");
                } else {
                    this.authCodeImage.setVisibility(View.GONE);
                    this.authCheckButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    this.authCodeInput.setHint("请输入口令验证码");
                    this.authCodeInput.setText("");
                }
            } else {
                code = this.authCodeItems.get(0).type;
                if (this.authCodeItems.get(0).type == 0) {
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    this.authCheckButton.setVisibility(View.GONE);
                    this.authCodeImage.setVisibility(View.VISIBLE);
                    this.authCodeInput.setHint("请输入验证码");
                } else {
                    this.authCodeImage.setVisibility(View.GONE);
                    this.authCheckButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    this.authCodeInput.setHint("请口令验证码");
                    this.authCodeInput.setText("");
                    this.authCheckButton.setText(this.authCodeItems.get(0).label);
                }
            }
            this.safeTypeValue = code;
        }
    }


    public void initAccountTypes() {
        if (this.tradeCfg == null)
            this.tradeCfg = this.app.getTradeCfg();
        String accString = this.tradeCfg.getValue("login", "账号类型", "");
        String accSafeString = this.tradeCfg.getValue("login", "安全方式", "");
        app.fileVersion = this.tradeCfg.getValue("base", "ver", "");



        // Entries are separated by '|' with comma-separated fields. Account types take their label
        // from token 1 and their type from the integer parsed at index 2.
        String[] allAccType = accString.split("\\|");
        this.accountTypeItems.clear();
        if (allAccType.length > 0) {
            for (int i = 0; i < allAccType.length; i++) {
                AuthOption option = new AuthOption();
                option.label = StringUtils.extractToken(allAccType[i], 1, ',');
                option.type = StringUtils.parseIntAtIndex(allAccType[i], 2, ',');
                int saEnable = StringUtils.parseIntAtIndex(allAccType[i], 3, ',');
                this.accountTypeItems.put(i, option);

            }
        }

        // The saved "account_type_gp" wins; otherwise the first config entry's type is used.
        int defaultType = this.app.spUtils.getInt("account_type_gp", -1);
        if (defaultType == -1) {
            defaultType = this.accountTypeItems.get(0).type;
        }
        if (defaultType == 7) {
            this.accountTypeView.setText("账户类型(客户号)");
        } else {
            this.accountTypeView.setText("账户类型(资金账号)");
        }
        this.accountTypeValue = defaultType;


        String[] authTypeList = accSafeString.split("\\|");
        this.authCodeItems.clear();
        if (allAccType.length > 0) {
            for (int i = 0; i < authTypeList.length; i++) {
                AuthOption option = new AuthOption();
                option.label = StringUtils.extractToken(authTypeList[i], 1, ',');
                // Verification options take their label from token 1 but their type from the
                // integer parsed at index 3, a different position from account types.
                option.type = StringUtils.parseIntAtIndex(authTypeList[i], 3, ',');
                int saEnable = StringUtils.parseIntAtIndex(authTypeList[i], 2, ',');
                this.authCodeItems.put(i, option);
            }
        }

        // The verification UI needs authCodeItems filled first. The spinner is set up last, from
        // the same tradeCfg.
        postAuthCodeProcess();
        this.initYybSpinner();

    }

    private void applyBroker(BrokersInfo broker) {
        // Shows the broker's name and the icon named "appicon_" plus qsdm, or the default login
        // icon when no such resource exists. It then collects server addresses that contain the
        // broker name, leaving out the ones the inline comments mark as option addresses.
        this.brokerNameView.setText(broker.qsName);
        this.app.mBrokersInfo = broker;
        String appIcon = "appicon_" + broker.qsdm;
        int imgId = getResources().getIdentifier(appIcon, "mipmap", this.appContext.getPackageName());
        logInfo(TAG, "imgId:" + imgId);
        this.brokerIcon.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);

        // The HashSet drops duplicates found in both the saved and bundled lists, so the final
        // address order is not the source order.
        HashSet<String> addressSet = new HashSet<String>();


        String serverAddrList =app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            logInfo(TAG, "serverAddrList=" + serverAddrList);
            // Reads keys addr1 up to the count of '|' characters and stops at the first missing
            // key. For example, three '|' characters check addr1..addr3.
            int serverCount=countSubstring(serverAddrList, "|");
            for (int idx = 1; idx <= serverCount; idx++) {
                String addrItem = StringUtils.extractField(serverAddrList, "addr" + idx, '=', ',');
                if (TextUtils.isEmpty(addrItem))
                    break;
                if (addrItem.contains(broker.qsName)) {
                    if (!addrItem.contains("期权")) {//过滤期权地址
                        logInfo(TAG, "serveraddr:" + addrItem);
                        addressSet.add(addrItem);
                    }
                }
            }
        }
        //从本地获取地址
        IniFile brokerIni = new IniFile();
        // Adds the addresses bundled in the app's brokers.cfg asset, using the same matching rules
        // as for the saved list.
        brokerIni.parse(brokerIni.readAsset(this.appContext, "brokers.cfg"));
        String addrStr = brokerIni.getValue("addr_list", "add", "");
        logInfo(TAG, "addrList=" + addrStr);
        int count=countSubstring(addrStr, "|");
        for (int i = 1; i <= count; i++) {
            String addr = StringUtils.extractField(addrStr, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(addr))
                break;
            if (addr.contains(broker.qsName)) {
                if (!addr.contains("期权")) {//过滤期权地址
                    logInfo(TAG, "localaddr:" + addr);
                    addressSet.add(addr);
                }
            }
        }
        List<String> addressList = new ArrayList<>();
        addressList.addAll(addressSet);
        for (String s : addressList) {
            logInfo(TAG, "Final addr--->" + s);
        }
        // The merged list is saved as "addr_trade_gp", which showAddressChooser and initListener
        // read, and is narrowed by the saved server choice.
        app.spUtils.putList(addressList,"addr_trade_gp");
        this.addressList = filterAddresses(addressList, app.spUtils.getString("select_addr_trade_gp"));
        logInfo(TAG, "读取配置文件:trade_server" + broker.qsdm + ".ini");
        // The configuration is reset and reread before initAccountTypes runs again, so the option
        // lists follow the newly applied broker's config.
        this.app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        initAccountTypes();

    }

    private boolean addressDialogShown = false;

    /**
     * 地址过滤入口.
     *
     * <p>
     * 如果设置的选择服务器名称存在,则使用第一个包含该名称的服务器地址进行连接,否则使用全部地址
     * </p>
     *
     * @param _addresses
     * @param select_addr_desc
     * @return
     */
    private List<String> filterAddresses(List<String> _addresses, String select_addr_desc) {
        // Keeps only the first address containing the chosen server text. For example, "B" with
        // [A1, B1, B2] gives [B1]. When the choice is empty or nothing matches, the input list
        // itself is returned.
        List<String> filterAddr = new ArrayList<String>();
        if (!TextUtils.isEmpty(select_addr_desc)) {
            for (String addr : _addresses) {
                if (addr.contains(select_addr_desc)) {
                    filterAddr.add(addr);
                    break;
                }

            }
        }
        if (filterAddr.size() == 0)
            return _addresses;

        return filterAddr;
    }

    /**
     * 判断字符str中包含substr的个数
     */
    private int countSubstring(String str, String substr) {
        // Searches from one past each hit, so overlapping matches are counted. For example,
        // "a|b|c" with "|" finds index 1, then index 3, then nothing, giving 2.
        int count = 0, start = -2;
        while (start != -1) {
            if (start == -2) {
                start = -1;
            }
            start++;
            start = str.indexOf(substr, start);
            if (start != -1) {
                count++;
            }
        }
        return count;
    }

    private void showAuthCodePicker(final SparseArray<AuthOption> items) {
        // Preselects the option whose type equals safeTypeValue. The tag returned by the dialog is
        // used as a position, which works because the keys run 0..n-1.
        String[] labels = new String[items.size()];
        int codeId = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).type == this.safeTypeValue) {
                codeId = i;
            }
            labels[i] = items.get(i).label;
        }

        MultiFunctionDialog authCodeDialog = new MultiFunctionDialog(this);
        authCodeDialog.showListWithSelection(labels, codeId, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String title, int tag) {
                // The choice is persisted, so postAuthCodeProcess starts with it next time.
                // Choosing type 0 draws a new image code; other types clear the input and mask it.
                app.spUtils.put("auth_code_gp", items.get(tag).type);
                safeTypeValue = items.get(tag).type;
                if (items.get(tag).type == 0) {
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeInput.setHint("请输入验证码");
                    refreshAuthCode();
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请输入口令验证码");
                    authCodeInput.setText("");
                }
                authCheckButton.setText(title);

            }
        });
        authCodeDialog.show();
    }

    private void showAccountTypePicker(final SparseArray<AuthOption> items) {
        // Preselects the current account type. The choice is saved under "account_type_gp", which
        // initAccountTypes reads as the default.
        String[] labels = new String[items.size()];
        int typeId = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).type == this.accountTypeValue) {
                typeId = i;
            }
            labels[i] = items.get(i).label;
        }

        MultiFunctionDialog loginTypeDialog = new MultiFunctionDialog(this);
        loginTypeDialog.showListWithSelection(labels, typeId, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String title, int tag) {//“tag”==position
                app.spUtils.put("account_type_gp", items.get(tag).type);
                accountTypeValue = items.get(tag).type;
                if (items.get(tag).type == 7) {
                    accountTypeView.setText("账户类型(客户号)");
                } else {
                    accountTypeView.setText("账户类型(资金账号)");
                }
            }
        });
        loginTypeDialog.show();
    }

}
