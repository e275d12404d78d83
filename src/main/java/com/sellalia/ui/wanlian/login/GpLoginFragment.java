/*
 * Drives the stock-trading login screen: it builds the form from trade configuration, validates
 * input, connects to a trade server and sends the login, then reacts to the server's replies
 * delivered to handleResultMessage. getLayoutId sets mobileApp and iniFile, which findViews and
 * initAdapter then read; initAdapter loads the broker, account types, security modes and saved
 * account. A login click runs checkAuthCode and the phone-state permission check, then
 * connectTrade; a successful connection triggers login, and a successful login runs through the
 * optional account-hint and risk dialogs to doLogin and finishLogin. Shared state such as
 * authType, accountType, account, tradePwd and addresses carries values between these callbacks,
 * and the login state itself lives on mobileApp.
 */
package com.sellalia.ui.wanlian.login;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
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
import com.sellalia.common.bean.Account;
import com.sellalia.common.bean.AccountInfo;
import com.sellalia.common.bean.BrokersEvent;
import com.sellalia.common.bean.BrokersInfo;
import com.sellalia.common.bean.ModfiyPwdBean;
import com.sellalia.common.bean.SdxInfo;
import com.sellalia.common.bean.Shares;
import com.sellalia.common.bean.TradeLoginBean;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.view.LoginProgressPopup;
import com.sellalia.common.view.MultiFunctionDialog;
import com.sellalia.common.view.SdxDialogFragment;
import com.sellalia.common.view.SingleChoiceDialog;
import com.sellalia.login.LoginEvent;
import com.sellalia.login.RiskCheckData;
import com.sellalia.main.activity.AccountManageActivity;
import com.sellalia.main.activity.AuthCodeActivity;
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
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GpLoginFragment extends BaseFragment implements View.OnClickListener{
    private static final String TAG = GpLoginFragment.class.getSimpleName();

    /**
     * Serializes and reads saved account records through AccountStore in saveGpAccount and
     * saveAccountRecord.
     */
    public com.google.gson.Gson gson = new com.google.gson.Gson();

    private Button loginButton;
    private EditText accountInput;
    private EditText pwdInput;
    private TextView titleView;
    private TextView backView;
    private ImageView brokerIconView;

    private TextView brokerNameView;
    /**
     * Shows the clear button only while the account field holds text; findViews attaches it to
     * accountInput.
     */
    TextWatcher clearWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() > 0) {
                clearButton.setVisibility(View.VISIBLE);
            } else {
                clearButton.setVisibility(View.GONE);
            }
        }
    };
    private LinearLayout progressLayout;
    private TextView progressMinuteView;
    private RelativeLayout yybLayout;
    private Spinner yybSpinner;
    private ImageView yybIcon;
    private ImageView userIcon;
    private EditText authCodeInput;
    private ImageView authCodeImage;
    private RelativeLayout authCodeLayout;

    protected IniFile depIniFile;
    /**
     * Static, so every instance of this fragment shares it. setupYyb fills it with "name,code"
     * strings, and YybAdapter reads it; an entry stays null when its dep key has no value.
     */
    private static String[] depList = null;
    /**
     * The protocol index taken from QQBIniURL in checkRiskInfo. requestProtocol, the two follow-up
     * requests and the RiskCheckActivity launch all reuse it.
     */
    private String protocolIndex;
    /**
     * The text drawn by refreshCaptcha; checkAuthCode compares typed input against it.
     */
    private String captchaText;

    private QlMobileApp mobileApp;
    private DialogUtils messageDialog;

    /**
     * Preference store for the numbered saved-account slots. It is assigned in findViews, so it is
     * null before that runs.
     */
    public PreferenceHelper accountStore;

    /**
     * Backs yybSpinner with depList. getView also records the spinner's current selection, so
     * mobileApp.yybCode is updated whenever the selected row is drawn.
     */
    private class YybAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return depList == null ? 0 : depList.length;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the depList string; callers read depList
            // directly.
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
                convertView = LayoutInflater.from(context).inflate(R.layout.ql_spinner_yyb_item, parent, false);
                holder = new ViewHolder();
                holder.textView = convertView.findViewById(R.id.tv_text);
                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();
            // A null entry becomes "" so split still gives one element. "Branch,12" gives
            // temp[0]="Branch" and temp[1]="12". temp[1] is only read on the next line, which
            // skips null entries.
            String[] temp = (depList[position] == null ? "" : depList[position]).split(",");
            // This branch is the only place selectedYyb, selectedYybIndex and mobileApp.yybCode
            // are set. sendTradeLogin sends yybCode, and saveBusinessCode saves the index.
            if (position == yybSpinner.getSelectedItemPosition() && depList[position] != null) {
                selectedYyb = depList[position];
                selectedYybIndex = position;
                mobileApp.yybCode = temp[1];
            }
            holder.textView.setText("" + temp[0]);
            return convertView;
        }

        public final class ViewHolder {
            public TextView textView;
        }
    }

    private YybAdapter yybAdapter = null;
    /**
     * setupYyb sets this from the trade config; only the value 1 shows the branch spinner and lets
     * saveBusinessCode store a choice.
     */
    private int needYyb = -1; // 1：需要设置营业部
    private String selectedYyb = "";
    private int selectedYybIndex = -1;
    //1 ：图形验证
    private int authCodeMode = -1;
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();
    private IniFile tradeCfg = null;

    private TextView clearButton;
    /**
     * Account-type options keyed 0..n-1 in config order; loadAccountConfig rebuilds it and
     * showAccTypePicker lists it.
     */
    private SparseArray<AccountOption> accTypes = new SparseArray<>();
    private TextView accTypeView;
    private int accountType;

    /**
     * Security-mode options keyed 0..n-1, where type is the value later sent as safeType;
     * loadAccountConfig rebuilds it.
     */
    private SparseArray<AccountOption> authOptions = new SparseArray<>();
    private Button checkButton;
    /**
     * The chosen security mode. 0 means the local picture captcha, and only 4 sends the typed code
     * as safePwd. The machine-binding retry in case 102 can switch it to 1.
     */
    private int authType;
    /**
     * Filled by the message 36 handler, given answers by the 37 handler, and passed whole to
     * RiskCheckActivity by the 39 handler.
     */
    private List<RiskCheckData> riskQuestions = new ArrayList<>();
    private String account;
    private String tradePwd;
    /**
     * Set from the auth-code field when the connection succeeds, or to the new password in
     * modfiyPwd; it is stored as CommandPassWord after login or after a password change.
     */
    private String commandPwd;
    /**
     * The server list handed to connectTrade. initAdapter and applyBroker set it through
     * filterAddresses, so it may hold just the last chosen address.
     */
    private List<String> addresses;
    /**
     * The full account behind the masked text shown in accountInput. It is restored in initAdapter
     * and set from the account-management result.
     */
    private String fundAccount;

    /**
     * Returns true without checks unless authType is 0. Even then only authCodeMode 1 is
     * validated: an empty input or a mismatch shows a message and returns false, and a mismatch
     * also draws a new captcha.
     */
    private boolean checkAuthCode() {
        if (authType != 0) return true;
        String input = authCodeInput.getText().toString().trim();
        switch (authCodeMode) {
            case 1:
                if (input.length() < 1) {
                    showMessageDialog("请输入验证码!");
                    return false;
                }
                // Exact, case-sensitive comparison against the trimmed input; captchaText must
                // have been set by refreshCaptcha first.
                if (!captchaText.equals(input)) {
                    showMessageDialog("验证码不正确!");
                    refreshCaptcha();
                    return false;
                }
                break;
        }
        return true;
    }

    /**
     * Draws a new four-character captcha as the background of authCodeImage.
     */
    private void refreshCaptcha() {
        captchaText = captchaGenerator.generateCode(4);
        authCodeImage.setBackgroundDrawable(captchaGenerator.createCaptchaImage(captchaText));
        captchaGenerator.createCaptchaImage(captchaText).getBitmap().recycle();
        // In debug builds the picture-captcha field is prefilled with the answer; for other modes
        // the field is left as it is. Outside debug the field is always cleared.
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authType == 0) {
                authCodeInput.setText(captchaText);
            }
        } else {
            authCodeInput.setText("");
        }
    }

    /**
     * 获取营业部标识码，用于定位上次登陆的营业部
     */
    private int getBusinessCode() {
        // Reads the spinner index saved by saveBusinessCode. Appending "" always yields a
        // non-empty string, so the first branch runs and parses it back to an int for setupYyb's
        // setSelection.
        String Busines_Code = mobileApp.spUtils.getInt("Busines_Code") + "";
        if (!TextUtils.isEmpty(Busines_Code)){
            Busines_Code = mobileApp.spUtils.getInt("Busines_Code") + "";
            return Integer.parseInt(Busines_Code);
        }else{
            return 0;
        }
    }

    /**
     * A server loginType of "1" forces a command-password change first, and the login then
     * completes in the message 25 handler; any other value finishes the login at once.
     */
    private void doLogin() {
        if ("1".equals(mobileApp.gpAccountInfo.mBasicInfo.loginType)) {
            showChangePwdDialog();
        } else {
            mobileApp.isGpLogin = true;
            finishLogin();
        }
    }

    /**
     * Builds accTypes and authOptions from the trade config's "login" section, picks the current
     * account type, then lets setupAuthCode and setupYyb update the form. It may run twice during
     * start-up, through applyBroker and again from initAdapter, and each run clears and rebuilds
     * both arrays.
     */
    private void loadAccountConfig() {
        if (tradeCfg == null) {
            tradeCfg = mobileApp.getTradeCfg();
        }
        String str = tradeCfg.getValue("login", "账号类型", "");
        String str2 = tradeCfg.getValue("login", "安全方式", "");
        mobileApp.fileVersion = tradeCfg.getValue("base", "ver", "");
        // The value is pipe-separated, with comma-separated fields inside each entry: field 1 is
        // the label and field 2 the integer type. An empty value still splits into one entry, so
        // accTypes.get(0) exists below.
        final String[] accountTypeGp = str.split("\\|");
        accTypes.clear();
        if (accountTypeGp.length > 0) {
            for (int i = 0; i < accountTypeGp.length; i++) {
                AccountOption opt = new AccountOption();
                opt.label = com.sellalia.utils.StringUtils.extractToken(accountTypeGp[i], 1, ',');
                opt.type = com.sellalia.utils.StringUtils.parseIntAtIndex(accountTypeGp[i], 2, ',');
                com.sellalia.utils.StringUtils.parseIntAtIndex(accountTypeGp[i], 3, ',');
                accTypes.put(i, opt);
            }
        }
        // A type saved by showAccTypePicker wins; otherwise the first configured option is used.
        // Type 7 gets the customer-number label and every other type the fund-account label.
        int accountType = mobileApp.spUtils.getIntWithDefault("account_type_gp", -1);
        if (accountType == -1) {
            accountType = accTypes.get(0).type;
        }
        if (accountType == 7) {
            accTypeView.setText("账户类型(客户号)");
        } else {
            accTypeView.setText("账户类型(资金账号)");
        }
        this.accountType = accountType;

        // Security modes use field 1 as the label and field 3 as the type, unlike account types,
        // which use field 2.
        final String[] authType = str2.split("\\|");
        authOptions.clear();
        if (accountTypeGp.length > 0) {
            for (int i = 0; i < authType.length; i++) {
                AccountOption option = new AccountOption();
                option.label = com.sellalia.utils.StringUtils.extractToken(authType[i], 1, ',');
                option.type = com.sellalia.utils.StringUtils.parseIntAtIndex(authType[i], 3, ',');
                com.sellalia.utils.StringUtils.parseIntAtIndex(authType[i], 2, ',');
                authOptions.put(i, option);
            }
        }

        // setupAuthCode needs authOptions filled first, and setupYyb rereads tradeCfg for the
        // branch setting.
        setupAuthCode();
        setupYyb();
    }

    /**
     * Removes the first saved slot whose accName equals the current account, then appends a new
     * record and stores the slot counter. This keeps one entry per account, with the newest at the
     * highest slot.
     */
    private void saveGpAccount() {
        // Scans slots 0 through COUNTGP inclusive, because saveAccountRecord increments the
        // counter before saving, so the newest slot number equals COUNTGP.
        for (int i = 0; i < mobileApp.COUNTGP+1; i++) {
            if (AccountStore.loadAccount(gson, accountStore, "GP_Account"+i)!=null) {
                Account account1 = AccountStore.loadAccount(gson, accountStore, "GP_Account"+i);
                if (TextUtils.equals(account1.accName, this.account)){
                    AccountStore.removeAccount(accountStore, "GP_Account"+i);
                    break;
                }
            }
        }
        // Example: with COUNTGP 2 and the account in GP_Account1, that slot is removed, the new
        // record goes to GP_Account3 and "GPACCOUNTVELUE" becomes 3. Removed slot numbers are not
        // reused.
        saveAccountRecord();
        mobileApp.spUtils.putInt("GPACCOUNTVELUE", mobileApp.COUNTGP);
    }

    /**
     * Chooses authType and sets up the auth-code row. With one option that option's type is
     * forced; with several, a saved "auth_code_gp" wins over the first option. Type 0 shows the
     * captcha image and a numeric field; other types hide the image and use a numeric password
     * field.
     */
    private void setupAuthCode() {
        final int authSize = authOptions.size();
        if (authSize > 0) {
            // Before the size check this holds the saved choice or the first option's type; the
            // next block overrides it when only one option exists.
            int authType = mobileApp.spUtils.getIntWithDefault("auth_code_gp", -1);
            if (authType == -1) {
                authType = authOptions.get(0).type;
            }
            if (authSize == 1) {
                authType = authOptions.get(0).type;
            }
            if (authSize == 1 && authOptions.get(0).type == 0) {
                authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                checkButton.setVisibility(View.GONE);
                authCodeImage.setVisibility(View.VISIBLE);
                authCodeInput.setHint("请输入验证码");
            } else if (authSize == 1 && authOptions.get(0).type != 0){
                authCodeImage.setVisibility(View.GONE);
                checkButton.setVisibility(View.VISIBLE);
                authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                authCodeInput.setHint("请口令验证码");
                authCodeInput.setText("");
                checkButton.setText(authOptions.get(0).label);
            }else {
                // Labels the button with the matching option. If the saved type matches none of
                // them, the button keeps its old text but authType still takes the saved value.
                for (int i = 0; i < authOptions.size(); i++) {
                    if (authOptions.get(i).type == authType) {
                        checkButton.setText(authOptions.get(i).label);
                        break;
                    }
                }
                if (authType == 0) {
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeImage.setVisibility(View.VISIBLE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");
                }else{
                    authCodeImage.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请输入口令验证码");
                    authCodeInput.setText("");
                }
            }
            // This assignment is what checkAuthCode, sendTradeLogin and the pickers read.
            this.authType = authType;
        }
    }

    /**
     * Stores the spinner index, not the branch code, so getBusinessCode can reselect the same row
     * when depList is built in the same order.
     */
    private void saveBusinessCode() {
        if (needYyb == 1) {
            mobileApp.spUtils.putInt("Busines_Code", selectedYybIndex);
        }
    }

    /**
     * Increments COUNTGP and saves the account, trade password and each shareholder number from
     * gpAccountInfo.gdzhList under GP_Account<COUNTGP>. gdzhList must already be filled by the
     * successful login.
     */
    private void saveAccountRecord() {
        mobileApp.COUNTGP += 1;
        Account accountGp = new Account();
        accountGp.accName = account;
        accountGp.accPwd = tradePwd;
        // Each StockHolderInfo adds one Shares entry; an empty list saves an account with no
        // shares.
        for (AccountInfo.StockHolderInfo gdzhGp : mobileApp.gpAccountInfo.gdzhList) {
            Shares share = new Shares();
            share.shaName = gdzhGp.gdzh;
            accountGp.lst.add(share);
        }
        AccountStore.saveAccount(accountGp, gson, accountStore, "GP_Account"+mobileApp.COUNTGP);
    }

    /**
     * Stores the current local time as "yyyy-MM-dd HH:mm:ss" text, encrypted, under
     * "login_time_gp".
     */
    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
        String str = formatter.format(curDate);
        DebugLog.logError("当前时间：" + str);
        mobileApp.spUtils.putEncryptedString("login_time_gp", "" + str);
    }

    /**
     * Reads whether the branch picker is enabled. When it is, depList is built from the
     * "trade_zhongtai" section: DepAccount gives the count, and keys dep1..depN hold the entries.
     * The spinner then reselects the saved index.
     */
    private void setupYyb() {
        if (tradeCfg == null) {
            tradeCfg = mobileApp.getTradeCfg();
        }
        String showDepartment = tradeCfg.getValue("login", "是否需要设置营业部", "no");
        if (android.text.TextUtils.equals(showDepartment, "yes")) {
            needYyb = 1;
        }else{
            needYyb = -1;
        }
        if (needYyb == 1) {
            yybLayout.setVisibility(View.VISIBLE);
            depIniFile = mobileApp.getTradZtMIniFile();
            // A missing DepAccount gives 0, which yields an empty array and a spinner with no
            // rows.
            final int depAccount = depIniFile.getInt("trade_zhongtai", "DepAccount", 0);
            depList = new String[depAccount];
            for (int j = 0; j < depAccount; j++) {
                int index = j + 1;
                String key = "dep" + index;
                String depValue = depIniFile.getValue("trade_zhongtai", key, "");
                // Keys are 1-based while array slots are 0-based, so dep3 fills depList[2]. Empty
                // values leave the slot null, and the adapter shows it blank.
                if (depValue.length() > 0) {
                    String depName = com.sellalia.utils.StringUtils.extractToken(depValue, 1, ',');
                    int depCode = com.sellalia.utils.StringUtils.parseIntAtIndex(depValue, 3, ',');
                    depList[j] = depName + "," + depCode;
                }
            }
            yybAdapter = new YybAdapter();
            yybSpinner.setAdapter(yybAdapter);
            // getView only records a selection for the row at the selected position, so this call
            // decides which code is sent at login.
            yybSpinner.setSelection(getBusinessCode());
        } else {
            yybLayout.setVisibility(View.GONE);
        }
    }

    /**
     * True while the server picker is open; showConnectError shows nothing during that time so
     * dialogs do not stack.
     */
    private boolean addrSelecting;
    /**
     * Lists the saved trade addresses using field 2 of each '|'-separated entry as the label, and
     * marks and preselects the one equal to the current connection (otherwise row 0). Picking a
     * row reconnects using only that address.
     */
    private void showAddressPicker() {
        List<String> addresses2 = mobileApp.spUtils.getStringList("addr_trade_gp");
        String connected = mobileApp.mConnectAddress.gpAddress;
        if (addresses2 != null && addresses2.size() >= 1) {
            int selectedIndex = 0;
            final List<String> temp = new ArrayList<>();
            int index = 0;
            for (String addr : addresses2) {
                // The label is built from the address text, but equality below uses the full
                // string against mConnectAddress.gpAddress.
                String str1 = com.sellalia.utils.StringUtils.extractToken(addr, 2, '|');
                if (TextUtils.equals(addr, connected)) {
                    selectedIndex = index;
                    str1 += " (当前连接服务器)";
                }
                temp.add(str1);
                index += 1;
            }
            addrSelecting = true;
            final SingleChoiceDialog dialog = new SingleChoiceDialog(context);
            dialog.setDialogTitle("选择交易服务器");
            dialog.setData(temp, selectedIndex, new SingleChoiceDialog.OnChoiceListener() {
                @Override
                public void onChoiceSelected(String selected, int index) {
                    List<String> newAddrList = new ArrayList<>();
                    // The picked index maps back to the original address string, because temp has
                    // the same order as addresses2.
                    newAddrList.add(addresses2.get(index));
                    DebugLog.logInfo("address" + "==选择==>" + newAddrList.get(0));
                    connectTrade(newAddrList);
                    addrSelecting = false;
                }
            });
            // Dismissing without a choice also clears the flag, so later connection errors can
            // show again.
            dialog.setOnDismissListener(d -> addrSelecting = false);
            dialog.show();
        }
    }
    /**
     * Inflates the three-field password layout; confirming it passes the same view to modfiyPwd,
     * which reads the fields.
     */
    private void showChangePwdDialog(){
        View view = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);

        final MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        String title = "修改口令";

        dialog.setDialogTitle(title);
        dialog.showCustomView(view, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String selected, int index) {
                modfiyPwd(view);
            }
        });
        dialog.show();
    }

    /**
     * Completes the login: marks the stock session logged in, starts the heartbeat off the main
     * thread, saves the account, time and branch index, posts a LoginEvent and closes the host
     * activity.
     */
    private void finishLogin() {
        mobileApp.isGpLogin = true;
        // Runs on a new thread and checks app and mTradegpNet for null before use, so a missing
        // connection only skips the heartbeat.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (app != null && app.mTradegpNet != null) {
                    app.mTradegpNet.startHeartbeat();
                }
            }
        }).start();
        // Saves the resolved account, not the masked text; initAdapter masks it again on the next
        // visit.
        mobileApp.spUtils.putEncryptedString("account_gp", account);
        saveGpAccount();
        EventBus.getDefault().post(new LoginEvent(2, 3));
        saveLoginTime();
        saveBusinessCode();
        getActivity().finish();
    }
    /**
     * Rehandles replies here, so the result arrives as message 100/25. The fund account and trade
     * password come from the basic info saved at login.
     */
    private void changePassword(String oldPwd, String newPwd, int pwdType) {
        mobileApp.mTradegpNet.setHandler(handler);
        ModfiyPwdBean modfiyPwdBean = new ModfiyPwdBean();
        modfiyPwdBean.zjzh = mobileApp.gpAccountInfo.mBasicInfo.ZJZH;
        modfiyPwdBean.tradePwd = mobileApp.gpAccountInfo.mBasicInfo.PassWord;
        modfiyPwdBean.pwd = oldPwd;
        modfiyPwdBean.newPwd = newPwd;
        modfiyPwdBean.pwdType = pwdType;
        mobileApp.mTradegpNet.changePassword(modfiyPwdBean);
    }
    /**
     * Checks that the old, new and confirm fields are all filled and that new and confirm match,
     * showing a toast and stopping at the first failure. Otherwise it sends the change with type
     * 4.
     */
    public void modfiyPwd(View view) {
        EditText etPwd = view.findViewById(R.id.et_pwd);
        EditText etNewPwd = view.findViewById(R.id.et_newPwd);
        EditText etConfirmPwd = view.findViewById(R.id.et_confirmPwd);

        String pwd = etPwd.getText().toString().trim();
        if (TextUtils.isEmpty(pwd)) {
            showToast("请输入原密码");
            return;
        }
        String newPwd = etNewPwd.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToast("请输入新密码");
            return;
        }
        String confirmPwd = etConfirmPwd.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            showToast("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        // Kept so the message 25 handler can store the new value as CommandPassWord.
        commandPwd = newPwd;
        changePassword(pwd, newPwd, 4);
    }
    /**
     * One configured option: a display label and the integer type stored in preferences and sent
     * to the server.
     */
    private class AccountOption {
        public String label = "";
        public int type;
    }

    /**
     * Handles results from AuthCodeActivity and AccountManageActivity, both started with request
     * code 1. A cancelled result from either closes the host activity; result code 0x0241 fills
     * the account field.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getActivity();
        if (resultCode == Activity.RESULT_CANCELED){
            getActivity().finish();
        }else if (resultCode == 0x0241) {
            fundAccount = data.getStringExtra("account_gp_zjzh");
            accountInput.setText(StringUtils.maskMiddle(data.getStringExtra("account_gp_zjzh")));
            accountInput.setSelection(accountInput.getText().toString().trim().length());
        }
    }


    /**
     * Routes every view registered in bindListeners and initBrokers. The login case validates
     * input and connects; the others open pickers, popups or other screens.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login_trade:
                String account = accountInput.getText().toString().trim();
                tradePwd = pwdInput.getText().toString().trim();
                if (!DeviceInfoUtil.isNetworkAvailable(context)) {
                    showMessageDialog("请检查网络是否连接!");
                    return;
                }
                if (TextUtils.isEmpty(account)) {
                    showToast("输入账户不能为空！");
                    return;
                }
                // The field may hold the masked text from initAdapter or onActivityResult, so the
                // text and the stored full account both go to fallbackIfMasked, and its result is
                // the account used for login and saving.
                this.account = StringUtils.fallbackIfMasked(account, fundAccount);
                if (TextUtils.isEmpty(tradePwd)) {
                    showToast("输入密码不能为空！");
                    return;
                }
                // Runs after the network, account and password checks, so a wrong captcha is
                // reported only once those pass.
                if (!checkAuthCode()) return;

                // Device identifiers are read only with the permission. Otherwise the request is
                // made and onRequestPermissionsResult connects, so both paths reach connectTrade
                // with the same addresses.
                if (ContextCompat.checkSelfPermission(this.getActivity(), Manifest.permission.READ_PHONE_STATE)
                        != PackageManager.PERMISSION_GRANTED) {
                    DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                    requestPermissions(
                            new String[]{Manifest.permission.READ_PHONE_STATE},
                            122);
                } else {
                    String LOG_TAGx = TAG;
                    DebugLog.logInfo(LOG_TAGx, "READ_PHONE_STATE Permission 已授权");
                    mobileApp.IMEI = DeviceInfoUtil.getImei(getActivity());
                    mobileApp.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                    mobileApp.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
                    mobileApp.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
                    connectTrade(addresses);
                }
                break;
            case R.id.layout_logingp_on:
                // A new popup is built on each click. The chosen minute value is shown, saved
                // encrypted and copied to mobileApp.ProgressTimeGP, which initAdapter restores on
                // the next visit.
                progressPopup = new LoginProgressPopup(getActivity(), 1);
                progressPopup.setAnimationStyle(R.style.PopupAnimation);
                if (progressPopup.isShowing()) {
                    progressPopup.dismiss();
                } else {

                    progressPopup.showAtLocation(progressLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                    progressPopup.isShowing();
                    progressPopup.setListener(new LoginProgressPopup.OnLoginListener() {

                        @Override
                        public void onLogin(String str) {
                            progressMinuteView.setText(str + "分钟");
                            mobileApp.spUtils.putEncryptedString("ProgressTimeGP_progress", str);
                            mobileApp.ProgressTimeGP = str;
                        }
                    });
                }
                break;
            case R.id.iv_yyb2:
                yybSpinner.performClick();
                break;
            case R.id.iv_user:
                // The result, including the 0x0241 account code, arrives in onActivityResult.
                Intent accountManage = new Intent(getActivity(),AccountManageActivity.class);
                accountManage.putExtra("from_which_page_account", 14);
                startActivityForResult(accountManage, 1);
                break;
            case R.id.iv_authCode:
                refreshCaptcha();
                break;
            case R.id.iv_accType:
                // Pickers open only when there is more than one option; loadAccountConfig always
                // creates at least one.
                if (accTypes.size() <= 1) return;
                showAccTypePicker(accTypes);
                break;
            case R.id.bt_check:
                if (authOptions.size() <= 1) return;
                showAuthOptionPicker(authOptions);
                break;
            case R.id.tv_clear:
                accountInput.setText("");
                break;
        }
    }

    /**
     * Applies a broker chosen on the broker screen on the main thread and saves its code and name,
     * which initBrokers reloads later. A null broker is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo brokers = event.getBrokers();
        if (brokers == null) return;
        applyBroker(brokers);
        mobileApp.spUtils.putInt("brokers_code", brokers.qsdm);
        mobileApp.spUtils.putEncryptedString("brokers_name", brokers.qsName);
    }

    /**
     * Request code 122 matches the READ_PHONE_STATE request in onClick. Granted or not, the
     * connection goes ahead, using placeholder identifiers when denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 122:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mobileApp.IMEI = DeviceInfoUtil.getImei(getActivity());
                    mobileApp.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                    mobileApp.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
                    mobileApp.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
                    connectTrade(addresses);
                } else {
                    // These placeholder strings are what sendTradeLogin then sends as imei and
                    // imsi.
                    mobileApp.IMEI = "NoPermissionGetIMEI";
                    mobileApp.IMSI = "NoPermissionGetIMSI";
                    mobileApp.ICCID = "";
                    mobileApp.LINENUMBER = "";
                    connectTrade(addresses);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Every view here uses this fragment as its listener, so the clicks arrive in onClick.
     */
    protected void bindListeners() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        progressLayout.setOnClickListener(this);
        yybLayout.setOnClickListener(this);
        yybIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
    }

    LoginProgressPopup progressPopup;

    /**
     * Besides returning the layout, this assigns mobileApp and iniFile, which findViews reads.
     * When SmsSwitch is 1 and no phone is stored, it opens AuthCodeActivity; cancelling that
     * screen closes the host activity through onActivityResult.
     */
    @Override
    public int getLayoutId() {
        mobileApp = app;
        iniFile = mobileApp.getMIniFile();
        int switch1 = iniFile.getInt("SmsSwitch", "switch", 0);

        if (switch1 == 1) {
            String phone = mobileApp.spUtils.getString2("phone");
            if (TextUtils.isEmpty(phone)) {
                Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
                intent.putExtra("from_which_page", 10);
                startActivityForResult(intent, 1);
            }
        }
        return R.layout.ql_activity_login_gp;
    }

    /**
     * Order matters: initBrokers may call applyBroker, which resets the trade config before
     * loadAccountConfig reads it. The addresses are finally rebuilt from the saved list and the
     * last selected server.
     */
    @Override
    public void initAdapter() {
        // When no stored broker is applied, this loadAccountConfig call is the one that fills the
        // option arrays.
        initBrokers();
        loadAccountConfig();

        titleView.setText(R.string.ql_gp_trade_login);

        String accountStr = mobileApp.spUtils.getString2("account_gp");
        if (!TextUtils.isEmpty(accountStr)) {
            fundAccount = accountStr;
            accountInput.setText(StringUtils.maskMiddle(accountStr));
            accountInput.setSelection(accountInput.getText().toString().trim().length());
        }
        // The captcha is drawn only in mode 1, so captchaText is set before checkAuthCode compares
        // against it.
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshCaptcha();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        String ProgressTimeGP = mobileApp.spUtils.getString2("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(ProgressTimeGP)) {
            progressMinuteView.setText(ProgressTimeGP + "分钟");
            mobileApp.ProgressTimeGP = ProgressTimeGP;
        } else {
            progressMinuteView.setText(mobileApp.ProgressTimeGP + "分钟");
        }
        // This replaces any addresses applyBroker set, using the list it saved under
        // "addr_trade_gp".
        List<String> addrs = mobileApp.spUtils.getStringList("addr_trade_gp");
        String connectedAddr = mobileApp.spUtils.getString2("select_addr_trade_gp");
        addresses =  filterAddresses(addrs, connectedAddr);
    }

    /**
     * Binds the views and loads the saved-account counter. It relies on iniFile and mobileApp
     * assigned in getLayoutId.
     */
    @Override
    public void findViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        // A missing key gives 0, which leaves the captcha row hidden.
        authCodeMode = iniFile.getInt("LoginAuthCode", "authcode", 0);
        titleView = rootView.findViewById(R.id.tv_title);
        backView = rootView.findViewById(R.id.tv_back);
        brokerNameView = rootView.findViewById(R.id.tv_qs);
        brokerIconView = rootView.findViewById(R.id.iv_qsicon);
        accountInput = rootView.findViewById(R.id.et_user);
        pwdInput = rootView.findViewById(R.id.et_pwd);
        accTypeView = rootView.findViewById(R.id.tv_type);
        loginButton = rootView.findViewById(R.id.btn_login_trade);
        progressLayout = rootView.findViewById(R.id.layout_logingp_on);
        progressMinuteView = rootView.findViewById(R.id.tv_logingp_minute);
        yybSpinner = rootView.findViewById(R.id.spinner_yyb);
        TextView textView = rootView.findViewById(R.id.tv_yyb);
        yybLayout = rootView.findViewById(R.id.rl_yyb_code);
        yybIcon = rootView.findViewById(R.id.iv_yyb2);
        userIcon = rootView.findViewById(R.id.iv_user);
        authCodeInput = rootView.findViewById(R.id.et_authCode);
        authCodeImage = rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = rootView.findViewById(R.id.rl_login_authcode);
        clearButton = rootView.findViewById(R.id.tv_clear);

        accountStore = PreferenceHelper.getInstance(getActivity());
        // Restores the slot counter that saveGpAccount writes, so new records continue from the
        // last slot number.
        mobileApp.COUNTGP = mobileApp.spUtils.getInt("GPACCOUNTVELUE");

        checkButton = rootView.findViewById(R.id.bt_check);

        accountInput.addTextChangedListener(clearWatcher);

        bindListeners();
    }

    /**
     * Restores the last chosen broker only when the main ini's login/qsdm is 0; any other value,
     * including the missing-key default -1, returns before anything is bound.
     */
    public void initBrokers() {
        int userLoginDelete = iniFile.getInt("login", "qsdm", -1);
        // The accType and broker-row listeners below are then left unset, which leaves
        // account-type changes only to bindListeners.
        if ((userLoginDelete != 0)) {
            return;
        }
        if (mobileApp.spUtils.getInt("brokers_code") != 0) {
            mobileApp.mBrokersInfo = new BrokersInfo();
            mobileApp.mBrokersInfo.qsdm = mobileApp.spUtils.getInt("brokers_code");
            mobileApp.mBrokersInfo.qsName = mobileApp.spUtils.getString2("brokers_name");
            applyBroker(mobileApp.mBrokersInfo);
        } else {
            brokerNameView.setText("请选择券商");
        }
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);

        // Once a broker is known and trade login is active, the broker row is not made clickable,
        // so the broker cannot be switched.
        if (mobileApp.mBrokersInfo != null && mobileApp.isTradeLogin)
            return;
        rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
    }

    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_account:
                    startActivity(new Intent(context, QLSelectBrokersActivity.class));
                    break;
            }
        }
    };

    /**
     * Shows the server's risk text with buttons from MutualInfo and acts on the button key
     * according to ForceRiskBJ; with no risk text the login continues directly.
     */
    private void checkRiskInfo() {
        String riskString = app.gpAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(riskString)) {
            Bundle bd = new Bundle();
            bd.putString("dialog_content", riskString);
            bd.putString("dialog_button",app.gpAccountInfo.mBasicInfo.MutualInfo);
            final SdxDialogFragment dialog = SdxDialogFragment.newInstance(bd);
            final String forceRiskBJ = app.gpAccountInfo.mBasicInfo.ForceRiskBJ;
            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                    dialog.dismiss();
                    // With ForceRiskBJ empty or "0", key "0" cancels and any other key continues
                    // the login.
                    if (TextUtils.isEmpty(forceRiskBJ) || "0".equals(forceRiskBJ)) {
                        if ("0".equals(button.key)) {
                            return;
                        }
                        //继续登录
                        doLogin();

                    }
                    // With "1", keys 1 and 2 continue, keys 3 and 4 open QQBIniURL, and other keys
                    // do nothing.
                    if ("1".equals(forceRiskBJ)) {

                        //不做任何事情
                        if ("0".equals(button.key)) {
                            return;
                        }
                        //继续登录
                        if ("1".equals(button.key) || "2".equals(button.key)) {
                            doLogin();
                        } else if ("3".equals(button.key) || "4".equals(button.key)) {
                            String qqBIniURL = app.gpAccountInfo.mBasicInfo.QQBIniURL;
                            if (TextUtils.isEmpty(qqBIniURL)) return;
                            if (qqBIniURL.toLowerCase().startsWith("http") || qqBIniURL.toLowerCase().startsWith("https")) {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(qqBIniURL));
                                startActivity(intent);
                            } else {
                                // A non-web value is read as comma fields, and the protocol index
                                // is the first character of field 2: "a,7x" gives "7". The reply
                                // chain then runs through messages 36, 37 and 39.
                                protocolIndex = qqBIniURL.split(",")[1].substring(0, 1);
                                DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                requestProtocol(protocolIndex);
                            }
                        }

                    }
                    String MutualBJ = app.gpAccountInfo.mBasicInfo.MutualBJ;
                    // With "2", when MutualBJ is "1" the key is reported with sendMutualInfo
                    // before any action, even for key "0"; keys 1 and 2 then continue and keys 3
                    // and 4 open the link.
                    if ("2".equals(forceRiskBJ)) {
                        if ("0".equals(button.key)) {
                            if ("1".equals(MutualBJ)) {
                                sendMutualInfo(button.key);
                            }
                        }
                        if ("1".equals(button.key) || "2".equals(button.key)) {
                            if ("1".equals(MutualBJ)) {

                                sendMutualInfo(button.key);
                                doLogin();
                            } else {
                                //继续登录
                                doLogin();
                            }
                        } else if ("3".equals(button.key) || "4".equals(button.key)) {
                            String qqBIniURL = app.gpAccountInfo.mBasicInfo.QQBIniURL;
                            if (TextUtils.isEmpty(qqBIniURL)) return;
                            if (qqBIniURL.toLowerCase().startsWith("http") || qqBIniURL.toLowerCase().startsWith("https")) {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(qqBIniURL));
                                startActivity(intent);
                            } else {
                                protocolIndex = qqBIniURL.split(",")[1].substring(0, 1);
                                DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                requestProtocol(protocolIndex);
                            }
                        }
                    }
                }
            });
            dialog.show(getFragmentManager(), "riskInfo");
        } else {
            doLogin();
        }
    }
    /**
     * 返回第一个包含所选地址的项；没有匹配时返回原列表
     */
    private List<String> filterAddresses(List<String> addrList, String gpAddrString) {
        // A non-empty selection keeps only the first entry that contains it as a substring. An
        // empty selection or no match returns the same list instance that was passed in, not a
        // copy.
        List<String> addresses = new ArrayList<>();
        if (!TextUtils.isEmpty(gpAddrString)) {
            for (String addr : addrList) {
                if (addr.contains(gpAddrString)) {
                    addresses.add(addr);
                    break;
                }
            }
        }
        if (addresses.size() == 0) addresses = addrList;
        return addresses;
    }
    /**
     * Clears the picker flag, shows the loading view and has mobileApp build the connection for
     * these addresses. Replies reach handleResultMessage through the handler. A null connection
     * ends with a toast.
     */
    private void connectTrade(List<String> addresses) {
        addrSelecting = false;
        showLoading("登录中，请稍侯...");
        mobileApp.initGpTradeNet(addresses);
        if (mobileApp.mTradegpNet == null) {
            showToast("无股票交易连接地址");
            dismissLoading();
            return;
        }
        mobileApp.mTradegpNet.setHandler(handler);
        DebugLog.logInfo(TAG, "是否断开连接：" + mobileApp.mTradegpNet.checkWorker());
        // Which connect call runs depends on checkWorker. Either way success comes back as message
        // 100 with arg1 0, which starts the login.
        if (!mobileApp.mTradegpNet.checkWorker()) {
            // 连接交易
            mobileApp.mTradegpNet.connectWithVersion();
        } else {
            mobileApp.mTradegpNet.connectTrade("20090514.01");
        }
    }


    /**
     * Sends the pressed risk-dialog key using the fund account and password saved at login.
     */
    private void sendMutualInfo(String type) {
        app.mTradegpNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.mutualValue = type;
        app.mTradegpNet.querySdxG(sdxInfo);
    }

    /**
     * Starts the questionnaire chain with the protocol index; its reply is handled in
     * handleResultMessage.
     */
    private void requestProtocol(String index) {
        app.mTradegpNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = index;
        app.mTradegpNet.querySdxE(sdxInfo);
    }

    /**
     * Sent from the message 36 handler once the questions are stored. Its reply, message 37,
     * attaches answers by question number.
     */
    private void requestRiskQuestions(String index) {
        app.mTradegpNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = index;
        app.mTradegpNet.querySdxD(sdxInfo);
    }

    /**
     * Sent from the message 37 handler; the 39 reply opens RiskCheckActivity.
     */
    private void requestRiskAnswers(String index) {
        app.mTradegpNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = index;
        app.mTradegpNet.querySdxB(sdxInfo);
    }
    /**
     * Shows one error dialog at a time, closing any earlier one first; OK opens the server picker
     * so the user can try another address.
     */
    private void showConnectError(String info) {
        // Returns while the picker is open, so a failure during selection does not cover it.
        if (addrSelecting) return;

        try {
            if (messageDialog != null && messageDialog.isShowing()) {
                messageDialog.cancel();
                messageDialog.dismiss();
                messageDialog = null;
            }
            messageDialog = new DialogUtils(context, "提示", info, null, true);
            messageDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    messageDialog.dismiss();
                }

                @Override
                public void onClickOk() {
                    showAddressPicker();
                    messageDialog.dismiss();
                }
            });
            messageDialog.show();
        } catch (Exception e) {
            DebugLog.logError(TAG + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * All server replies arrive here. what 100 carries the steps of a successful flow in arg1;
     * 102, 107 and 205 report failures, and each of these three ends by redrawing the captcha,
     * apart from the early returns in 102.
     */
    @Override
    public void handleResultMessage(Message msg) {
        switch (msg.what) {
            case 100:
                if (msg.arg1 == 0) {// 连接成功
                    // The fields are read again at connect time, so edits made after the click are
                    // what get sent.
                    String str = pwdInput.getText().toString().trim();
                    tradePwd = str;
                    commandPwd = authCodeInput.getText().toString().trim();
                    login(account, tradePwd, accountType);
                } else if (msg.arg1 == 1) {// 登陆成功
                    dismissLoading();
                    // These values must be saved before doLogin or the risk requests, which read
                    // PassWord and the other basic info.
                    mobileApp.gpAccountInfo.mBasicInfo.safeType = authType;
                    mobileApp.gpAccountInfo.mBasicInfo.accountType = accountType;
                    mobileApp.gpAccountInfo.mBasicInfo.PassWord = tradePwd;
                    mobileApp.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    if (!app.gpSdxEnable) {
                        doLogin();
                    } else {
                        final String accountHint = app.gpAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(accountHint)) {
                            Bundle bd = new Bundle();
                            bd.putString("dialog_content", accountHint);
                            bd.putString("dialog_button", getString(R.string.ql_ok));
                            final SdxDialogFragment dialog = SdxDialogFragment.newInstance(bd);
                            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                                @Override
                                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                                    dialog.dismiss();
                                    checkRiskInfo();
                                }
                            });
                            dialog.show(getFragmentManager(), "accounthint");
                        } else {
                            checkRiskInfo();
                        }
                    }
                } else if (msg.arg1 == 25) {//二次认证修改成功
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    mobileApp.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    mobileApp.isGpLogin = true;
                    // finishLogin already saves the time and branch index and closes the activity;
                    // the three calls after it repeat those steps.
                    finishLogin();
                    saveLoginTime();
                    saveBusinessCode();
                    getActivity().finish();
                } else if (msg.arg1 == 36) {//取试题信息成功
                    DebugLog.logError(TAG, "handlerRecvMsg: 取试题信息成功");
                    // Each record gives a question number and text; the title gets a 1-based
                    // prefix, so the third record becomes "3、" followed by its text.
                    RecordSet dataSetQuest = (RecordSet) msg.obj;
                    riskQuestions.clear();
                    int count = dataSetQuest.getCount();
                    for (int i = 0; i < count; i++) {
                        dataSetQuest.getNumber(i);
                        int questNo = dataSetQuest.getLength(682);
                        String subject = dataSetQuest.getText(685);
                        RiskCheckData data = new RiskCheckData();
                        data.questNo = questNo;
                        data.orderNum = i + 1;
                        data.title = data.orderNum + "、" + subject;
                        riskQuestions.add(data);
                    }
                    // Reuses protocolIndex from checkRiskInfo, so that field must still hold the
                    // same value.
                    requestRiskQuestions(protocolIndex);

                } else if (msg.arg1 == 37) {//取答案信息成功
                    DebugLog.logError(TAG, "handlerRecvMsg: 取取答案信息成功");
                    RecordSet dataSetAnswer = (RecordSet) msg.obj;
                    int count = dataSetAnswer.getCount();
                    for (int i = 0; i < count; i++) {
                        dataSetAnswer.getNumber(i);
                        String answer = dataSetAnswer.getText(687);
                        int questNo = dataSetAnswer.getLength(682);
                        // Answers whose question number is not in riskQuestions are dropped.
                        RiskCheckData item = RiskCheckData.getDataFromQuestNo(questNo, riskQuestions);
                        if (item != null) {
                            item.chooseItem.add(answer);
                        }
                    }
                    requestRiskAnswers(protocolIndex);
                } else if (msg.arg1 == 39) {//取试卷信息成功
                    DebugLog.logError(TAG, "handlerRecvMsg: 取试卷信息成功");
                    RecordSet dataSetPaper = (RecordSet) msg.obj;
                    // Only the paper name is read; the questions come from riskQuestions collected
                    // in the two earlier steps.
                    String paperName = dataSetPaper.getText(693);
                    try {
                        Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", paperName);
                        bundle.putString("protical_index", protocolIndex);
                        bundle.putInt("from_where", 2);
                        // Passed as Serializable, so RiskCheckData must be serializable for the
                        // Bundle to be delivered.
                        bundle.putSerializable("paper_item", (Serializable) riskQuestions);
                        intent.putExtras(bundle);
                        getActivity().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 102:
                Object obj = msg.obj;
                if (obj instanceof String) {
                    String error = (String) obj;
                    // For broker 34 in the main ini, a machine-binding error triggers one
                    // automatic retry with authType 1. Because authType is then 1, a second
                    // failure falls through instead of looping.
                    if (mobileApp.getMIniFile().getInt("login", "qsdm", 0)==34 && error.contains("您的账户已做过机器绑定") && authType != 1) {
                        DebugLog.logError("您的账户已做过机器绑定");
                        int safeType = 1;
                        authType = safeType;
                        // Reuses the open connection and the same account, password and type; the
                        // loading view is still showing.
                        login(account, tradePwd, accountType);
                        return;
                    }
                    dismissLoading();
                    // Only a connection failure gets the retry dialog; other String errors just
                    // close the loading view and redraw the captcha.
                    if (error.contains("连接交易服务器失败")) {
                        showConnectError("连接交易服务器失败!");
                        return;
                    }
                    if (messageDialog != null && messageDialog.isShowing()) {
                    }
                }
                refreshCaptcha();
                break;
            case 107:
                dismissLoading();
                // arg1 1 means a connection failure and shows the retry dialog; otherwise a String
                // payload is shown as a toast.
                if (msg.arg1 == 1) {
                    showConnectError("连接交易服务器失败!");
                } else {
                    Object oobj = msg.obj;
                    if (oobj instanceof String) {
                        showToast((String) oobj);
                    }
                }
                refreshCaptcha();
                break;
            case 205:// 连接失败
                dismissLoading();
                // Separates a server problem, which offers the picker, from a device without
                // network, which only gets a toast.
                if (DeviceInfoUtil.isNetworkAvailable(context)) {
                    showConnectError("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshCaptcha();
                break;
        }
    }

    /**
     * Preselects the row whose type equals authType. A pick saves the type, switches the auth
     * field between captcha and password input, and relabels the button; a new captcha is drawn
     * when switching to type 0.
     */
    private void showAuthOptionPicker(final SparseArray<AccountOption> authOptions) {

        int selectedIndex = 0;
        final String[] temp = new String[authOptions.size()];
        for (int i = 0; i < authOptions.size(); i++) {
            if (authOptions.get(i).type == authType) selectedIndex = i;
            temp[i] = authOptions.get(i).label;
        }
        final MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.showListWithSelection(temp, selectedIndex, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String select, int index) {
                mobileApp.spUtils.putInt("auth_code_gp", authOptions.get(index).type);
                authType = authOptions.get(index).type;
                if (authOptions.get(index).type == 0) {
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeInput.setHint("请输入验证码");
                    refreshCaptcha();
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请输入口令验证码");
                    authCodeInput.setText("");
                }
                checkButton.setText(select);
            }
        });
        dialog.show();
    }

    /**
     * Preselects the current account type; a pick saves it under "account_type_gp" and updates the
     * label, which uses the customer-number wording for type 7 and fund-account wording for the
     * rest.
     */
    private void showAccTypePicker(final SparseArray<AccountOption> accountTypeGp) {
        int selectedIndex = 0;
        final String[] temp = new String[accountTypeGp.size()];
        for (int i = 0; i < accountTypeGp.size(); i++) {
            if (accountTypeGp.get(i).type == accountType) selectedIndex = i;
            temp[i] = accountTypeGp.get(i).label;
        }

        final MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.showListWithSelection(temp, selectedIndex, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String select, int index) {
                mobileApp.spUtils.putInt("account_type_gp", accountTypeGp.get(index).type);
                accountType = accountTypeGp.get(index).type;
                if (accountTypeGp.get(index).type == 7) {
                    accTypeView.setText("账户类型(客户号)");
                } else {
                    accTypeView.setText("账户类型(资金账号)");
                }
            }
        });

        dialog.show();
    }

    /**
     * Wraps sendTradeLogin in CallbackUtil.execute, with the device IP read inside the callback;
     * the reply arrives as message 100.
     */
    public void login(final String account, final String tradePwd, final int type) {
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                sendTradeLogin(account, tradePwd, type, DeviceInfoUtil.getIpAddress());
            }
        });
    }
    /**
     * Builds the login request from the arguments, the device fields filled during the permission
     * step, the branch code, the app version and the security mode, sends it, and stores the
     * request as encrypted JSON under "gplogin_info".
     */
    private void sendTradeLogin(String account, String tradePwd, int type, String ip) {
        mobileApp.mTradegpNet.setHandler(handler);// 设置消息处理者
        TradeLoginBean loginInfo = new TradeLoginBean();
        loginInfo.type = type;
        loginInfo.att = 0;
        loginInfo.market = 0;
        loginInfo.account = account;
        loginInfo.tradePwd = tradePwd;
        loginInfo.phone = mobileApp.spUtils.getString2("phone");
        loginInfo.ip = ip;
        loginInfo.mac = DeviceInfoUtil.getMacAddress2(getActivity());
        loginInfo.imei = mobileApp.IMEI;
        loginInfo.imsi = mobileApp.IMSI;
        loginInfo.iccid = mobileApp.ICCID;
        loginInfo.lineNumber = mobileApp.LINENUMBER;
        loginInfo.version = "V5.4.0.63(20210309)";
        loginInfo.code_yyb = mobileApp.yybCode;
        loginInfo.phoneOs = android.os.Build.MODEL + "," + android.os.Build.VERSION.RELEASE;
        // Only mode 4 sends the typed auth code; every other mode sends an empty safePwd,
        // including mode 0, whose captcha is checked locally.
        if (authType == 4) {
            loginInfo.safeType = authType;
            loginInfo.safePwd = authCodeInput.getText().toString().trim();
        }else{
            loginInfo.safeType = authType;
            loginInfo.safePwd = "";
        }
        loginInfo.fileVersion = mobileApp.fileVersion;
        mobileApp.mTradegpNet.login(loginInfo);
        // The stored JSON includes the trade password and device identifiers exactly as sent.
        String loginJson = new Gson().toJson(loginInfo);
        mobileApp.spUtils.putEncryptedString("gplogin_info",loginJson);
    }

    /**
     * Switching broker updates its name and icon, collects that broker's trade addresses from the
     * server list and the bundled brokers.cfg, saves them, then reloads the trade config and the
     * form options.
     */
    private void applyBroker(BrokersInfo mInfo) {
        brokerNameView.setText(mInfo.qsName);
        mobileApp.mBrokersInfo = mInfo;
        // Looks up a mipmap named after the broker code; if none exists, getIdentifier returns 0
        // and the default login icon is used.
        String imgName = "appicon_" + mInfo.qsdm;
        int imgId = getResources().getIdentifier(imgName, "mipmap", context.getPackageName());
        DebugLog.logInfo(TAG, "imgId:" + imgId);
        if (imgId == 0) {
            brokerIconView.setImageResource(R.mipmap.login_icon);
        } else {
            brokerIconView.setImageResource(imgId);
        }
        HashSet<String> addresses = new HashSet<>();
        String addrListFromServer = mobileApp.spUtils.getString2("addr_list");
        if (!TextUtils.isEmpty(addrListFromServer)) {
            DebugLog.logInfo(TAG, "serverAddrList=" + addrListFromServer);
            // The number of '|' characters sets how many keys addr1..addrN are tried. The loop
            // stops at the first missing key, so a gap ends the scan early.
            int count = countOccurrences(addrListFromServer, "|");
            String val;
            for (int i = 1; i <= count; i++) {
                val = com.sellalia.utils.StringUtils.extractField(addrListFromServer, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(val)) break;
                // An entry is kept when it contains the broker name and not the options marker
                // text, so addresses for other brokers and option trading are skipped.
                if (val.contains(mInfo.qsName) && !val.contains("期权")) {
                    DebugLog.logInfo(TAG, "serveraddr:" + val);
                    addresses.add(val);
                }
            }
        }
        // Bundled entries are added to the same set, so an address present in both sources appears
        // once.
        IniFile ini = new IniFile();
        ini.parse(ini.readAsset(context, "brokers.cfg"));
        String addrList = ini.getValue("addr_list", "add", "");
        DebugLog.logInfo(TAG, "addrList=" + addrList);
        int count = countOccurrences(addrList, "|");
        String val;
        for (int i = 1; i <= count; i++) {
            val = com.sellalia.utils.StringUtils.extractField(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(val)) break;
            if (val.contains(mInfo.qsName) && !val.contains("期权")) {
                DebugLog.logInfo(TAG, "localaddr:" + val);
                addresses.add(val);
            }
        }
        // Copying the HashSet gives no fixed order, so the saved list and the picker order can
        // differ between runs.
        List<String> tempaddress = new ArrayList<>();
        tempaddress.addAll(addresses);
        for (String addr : tempaddress) {
            DebugLog.logInfo(TAG, "Final addr--->" + addr);
        }
        mobileApp.spUtils.putStringList(tempaddress, "addr_trade_gp");
        // Narrows to the previously selected server when it is still among this broker's
        // addresses.
        this.addresses = filterAddresses(tempaddress, mobileApp.spUtils.getString2("select_addr_trade_gp"));
        DebugLog.logInfo(TAG, "读取配置文件:trade_server" + mInfo.qsdm + ".ini");

        // Must run before loadAccountConfig so that the options are read from the new broker's
        // config.
        mobileApp.resetConfigurationFile();   //切换券商就要读取对应的配置文件
        tradeCfg = mobileApp.getTradeCfg();
        loadAccountConfig();
    }

    /**
     * Counts occurrences of sub by repeated indexOf, starting each search one character after the
     * last match.
     */
    private int countOccurrences(String string, String sub) {
        int count = 0;
        int idx = -2;//随便定一个不是-1的数字就行了
        while (idx != -1) {
            if (idx == -2) {
                idx = -1;//第一次进来的特殊处理
            }
            // For "a|b|c" the searches start at 0, 2 and 4, finding '|' at 1 and 3, so the count
            // is 2; a string without sub gives 0.
            idx = string.indexOf(sub, idx + 1);
            if (idx != -1) {
                count++;//加1 表示找到了
            }
        }
        return count;
    }
}
