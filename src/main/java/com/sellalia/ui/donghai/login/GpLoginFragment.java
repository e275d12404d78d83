/*
 * Runs the stock-trading login screen. It reads login options from the app and trade configuration
 * (account types, security modes, branch list and server addresses) and shows them as pickers. It
 * then collects the account, password and optional captcha or command password, connects to a
 * trade server and sends a login request. Server replies come back as Messages in
 * handleResultMessage: a ready connection triggers login, and a login reply leads through optional
 * hint, risk and questionnaire dialogs to doLogin, which either forces a command-password change
 * or finishes through onLoginSuccess. State is shared with the application object mobileApp
 * (connection, account info, device identifiers, counters) and with saved preferences. findViews
 * must run before initAdapter, and choosing a broker in applyBrokers rebuilds the address list and
 * reloads every config-driven picker.
 */
package com.sellalia.ui.donghai.login;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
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

import com.datong.fz.R;
import com.sellalia.common.base.BaseFragment;

import trade.protocol.RecordSet;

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
import com.sellalia.common.view.SdxDialogFragment;
import com.sellalia.common.view.LoginProgressPopup;
import com.sellalia.common.view.MultiFunctionDialog;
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
import com.sellalia.utils.StringUtils;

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
 * Handles every click in its own views through onClick, which dispatches on the view id. It also
 * receives broker changes as EventBus events and network results through handleResultMessage.
 */
public class GpLoginFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = GpLoginFragment.class.getSimpleName();
    /**
     * A new popup is built on each click of the login-progress row, and the minutes picked in it
     * are written back to the same keys that initAdapter reads.
     */
    LoginProgressPopup minutePopup;
    /**
     * Shared Gson used by AccountStore to serialize and parse the saved GP_Account slots.
     */
    public Gson gson = new Gson();
    /**
     * Assigned in findViews and used as the backing store for the numbered GP_Account slots in
     * saveGpAccount and saveAccountInfo.
     */
    public PreferenceHelper accountStore;
    /**
     * Loaded only in initYybSpinner, and only when the trade config enables branch selection; it
     * supplies the DepAccount count and the dep1..depN entries.
     */
    protected IniFile tradZtIniFile;
    private TextView titleView;
    private TextView backView;

    private EditText accountEdit;//账号
    private EditText pwdEdit;//交易密码
    private Button loginButton;//登录
    private LinearLayout loginLayout;//登录进度
    private TextView minuteView;//登录进度
    private TextView clearView;//清除账户
    private Spinner yybSpinner;
    private ImageView yybIcon;
    private RelativeLayout yybLayout;
    /**
     * Static, so the branch labels outlive this fragment instance. Each entry is built as
     * "name,code" in initYybSpinner, and an entry stays null when its config value is empty.
     */
    private static String[] yybNames = null;
    private YybSpinnerAdapter yybAdapter = null;
    private ImageView userIcon;

    private ImageView authCodeIcon;
    private EditText authCodeEdit;
    private RelativeLayout authCodeLayout;

    private TextView accountTypeView;
    /**
     * Code of the chosen account type, sent as the login request type; the code 7 switches the
     * label to the customer-number wording.
     */
    private int accountType;
    private Button authCodeButton;
    /**
     * Code of the chosen security mode. 0 means a locally checked picture captcha, 4 sends the
     * auth-code field as safePwd, and a machine-binding reply can switch it to 1 before the login
     * is retried.
     */
    private int safeType;

    /**
     * Candidate trade server addresses for connectTradeServer. When the saved selection matches an
     * entry, filterAddrs narrows this list to that single entry.
     */
    private List<String> addrList;
    private DialogUtils dialogUtils;

    private String zjzhAccount;//资金账户
    private String commandPwd;//认证口令
    private String accountNo;//账号
    private String tradePwd;//交易密码
    private String protocolIndex;//协议索引

    /**
     * 1 when the trade config asks for a branch, otherwise -1; saveBusinessCode only stores the
     * spinner index when this is 1.
     */
    private int businessType = -1;
    private String selectedYyb = "";
    /**
     * Spinner position of the chosen branch, persisted as Busines_Code and restored through
     * getBusinessCode.
     */
    private int selectedYybIndex = -1;

    private TextView brokersNameView;
    private ImageView brokersIcon;

    /**
     * Read from LoginAuthCode/authcode in findViews. Only the value 1 shows the captcha row and
     * makes validateAuthCode compare input against captchaCode.
     */
    private int authCodeMode = -1;
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();
    /**
     * Latest four-character captcha text from refreshAuthCode, compared exactly and
     * case-sensitively with the user input.
     */
    private String captchaCode;

    private QlMobileApp mobileApp;
    /**
     * Loaded lazily from mobileApp.getTradeCfg and reloaded in applyBrokers after the
     * configuration is reset for a new broker.
     */
    private IniFile tradeCfg = null;

    /**
     * Both arrays are keyed by position 0..n-1 in config order, so get(i) in a loop walks the
     * options in the order they were configured.
     */
    private SparseArray<AccountTypeItem> accountTypes = new SparseArray();
    private SparseArray<AccountTypeItem> authCodeTypes = new SparseArray();

    /**
     * Label and numeric code parsed from one comma-separated token of the account-type or
     * security-mode config string.
     */
    private class AccountTypeItem {
        public String label = "";
        public int code;
    }

    /**
     * True while the server chooser is open. It stops showErrorDialog from stacking an error
     * dialog over the chooser, and it is cleared on a choice, on dismiss, and at the start of
     * connectTradeServer.
     */
    private boolean addrSelecting;

    /**
     * Questionnaire built across replies: questions arrive with arg1 36, answers are appended with
     * arg1 37, and the list is handed to RiskCheckActivity with arg1 39.
     */
    private List<RiskCheckData> riskQuestions = new ArrayList();

    /**
     * Shows the clear button only while the account field has text, so it hides again after
     * tv_clear empties the field.
     */
    TextWatcher accountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() > 0) {
                clearView.setVisibility(View.VISIBLE);
            } else {
                clearView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Registered by initBrokers only when no broker is set or no trade login is active. The chosen
     * broker comes back later as a BrokersEvent.
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.rl_account) {
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
            }
        }
    };

    public GpLoginFragment() {
    }

    /**
     * Branch spinner adapter that reads the static yybNames directly, so the array must be rebuilt
     * before a new adapter is set.
     */
    private class YybSpinnerAdapter extends BaseAdapter {
        public YybSpinnerAdapter() {
        }

        public final class ViewHolder {
            public TextView labelView;
        }

        @Override
        public int getCount() {
            return yybNames == null ? 0 : yybNames.length;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the branch name; the selection listener reads
            // yybNames by position instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row and its cached TextView held in the tag, and inflates a new
            // row only when convertView is null.
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.ql_spinner_yyb_item, parent, false);
                holder = new ViewHolder();
                holder.labelView = convertView.findViewById(R.id.tv_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Shows only the text before the first comma. For example, "BranchA,12" displays
            // "BranchA", while a null entry becomes "", which splits to a single empty element and
            // shows a blank row.
            String[] tmp = (yybNames[position] == null ? "" : yybNames[position]).split(",");
            holder.labelView.setText("" + tmp[0]);
            return convertView;
        }
    }

    /**
     * Besides returning the layout, this assigns mobileApp and iniFile, which findViews and
     * initAdapter read and which are assigned nowhere else in this class.
     */
    @Override
    public int getLayoutId() {
        mobileApp = app;
        iniFile = mobileApp.getMIniFile();
        int isLogin = iniFile.getInt("SmsSwitch", "switch", 0);
        // When the SMS switch is 1 and no phone is stored, it starts AuthCodeActivity with request
        // 1; a cancelled result finishes the host activity in onActivityResult.
        if (isLogin == 1) {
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
     * Depends on the views found in findViews. initBrokers may already have run initAccountTypes
     * through applyBrokers, and it runs again here so the pickers always match the current
     * tradeCfg.
     */
    @Override
    public void initAdapter() {
        initBrokers();
        initAccountTypes();

        titleView.setText(R.string.ql_gp_trade_login);
        // The real saved account is kept in zjzhAccount while only a masked form is shown, so
        // onClick can recover the full value. The cursor is placed at the end of the masked text.
        String accountXml = app.spUtils.getString2("account_gp");
        if (!TextUtils.isEmpty(accountXml)) {
            zjzhAccount = accountXml;
            accountEdit.setText(StringUtils.maskMiddle(accountXml));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
        // The captcha row and a fresh code appear only when authCodeMode is 1; otherwise the row
        // stays hidden.
        if(authCodeMode==1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        }else
            authCodeLayout.setVisibility(View.GONE);

        // A saved progress value wins and is copied into ProgressTimeGP; otherwise the app's
        // current ProgressTimeGP is shown unchanged.
        String progressTime = mobileApp.spUtils.getString2("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(progressTime)) {
            minuteView.setText(( progressTime)+"分钟");
            mobileApp.ProgressTimeGP = progressTime;
        }else {
            minuteView.setText( (mobileApp.ProgressTimeGP )+"分钟");
        }
        // The full saved address list is loaded here, and the saved server selection may reduce it
        // to one address.
        addrList = mobileApp.spUtils.getStringList("addr_trade_gp");
        String selected2 = mobileApp.spUtils.getString2("select_addr_trade_gp");

        // 如果找到了选中项，则只显示该地址连接
        addrList = filterAddrs(addrList, selected2);
    }

    /**
     * Passes at once for any non-zero safeType and when the captcha row is off. A wrong entry
     * regenerates the captcha, so the next attempt must match a new code.
     */
    private boolean validateAuthCode() {
        if(safeType!=0)
            return true;
        String authCode = authCodeEdit.getText().toString().trim();
        if(authCodeMode!=1)
            return true;
        if (authCode.length() < 1) {
            showMessageDialog("请输入验证码!");
            return false;
        }
        if (!captchaCode.equals(authCode)) {
            showMessageDialog("验证码不正确!");
            refreshAuthCode();
            return false;
        }
        return true;
    }
    /**
     * Builds a four-character code and sets its image as the background of the captcha view. The
     * input field is cleared so stale text is never compared with the new code.
     */
    private void refreshAuthCode()
    {
        captchaCode = captchaGenerator.generateCode(4);
        authCodeIcon.setBackgroundDrawable(captchaGenerator.createCaptchaImage(captchaCode));
        captchaGenerator.createCaptchaImage(captchaCode).getBitmap().recycle();
        authCodeEdit.setText("");
    }
    /**
     * Returns the branch spinner index that saveBusinessCode stored, and initYybSpinner uses it as
     * the initial selection.
     */
    private int getBusinessCode() {
        String code = "" + mobileApp.spUtils.getInt("Busines_Code");
        if (!TextUtils.isEmpty(code)) {
            return mobileApp.spUtils.getInt("Busines_Code");
        }
        return 0;
    }

    /**
     * A loginType of "1" in the login reply sends the user to the command-password change first,
     * and that flow finishes through arg1 25. Any other value completes the login at once.
     */
    private void doLogin() {
        if ("1".equals(mobileApp.gpAccountInfo.mBasicInfo.loginType)) {
            showChangePwdDialog();
        } else {
            mobileApp.isGpLogin = true;
            onLoginSuccess();
        }
    }

    /**
     * Both config strings are lists split on "|", with each item split on commas through
     * StringUtils. Account types take the label from token 1 and the code from token 2; security
     * modes take the label from token 1 and the code from token 3.
     */
    private void initAccountTypes() {
        if (tradeCfg == null) {
            tradeCfg = mobileApp.getTradeCfg();
        }

        String accountTypeRaw = tradeCfg.getValue("login", "账号类型", "");
        String safeTypeRaw = tradeCfg.getValue("login", "安全方式", "");
        mobileApp.fileVersion = tradeCfg.getValue("base", "ver", "");

        // Splitting an empty string on "|" still gives one empty item, so each array gets at least
        // entry 0 even when the config value is missing.
        String[] items = accountTypeRaw.split("\\|");
        accountTypes.clear();
        if (items.length > 0) {
            for (int i = 0; i < items.length; i++) {
                AccountTypeItem item = new AccountTypeItem();
                item.label = StringUtils.extractToken(items[i], 1, ',');
                item.code = StringUtils.parseIntAtIndex(items[i], 2, ',');
                StringUtils.parseIntAtIndex(items[i], 3, ',');
                accountTypes.put(i, item);
            }
        }

        // A saved account_type_gp wins; -1 means nothing was saved, and then the first configured
        // code is used.
        int accType = mobileApp.spUtils.getIntWithDefault("account_type_gp", -1);
        if (accType == -1) {
            accType = accountTypes.get(0).code;
        }
        if (accType == 7) {
            accountTypeView.setText("账户类型(客户号)");
        } else {
            accountTypeView.setText("账户类型(资金账号)");
        }

        accountType = accType;

        String[] safeItems = safeTypeRaw.split("\\|");
        authCodeTypes.clear();
        if (items.length > 0) {
            for (int i = 0; i < safeItems.length; i++) {
                AccountTypeItem item = new AccountTypeItem();
                item.label = StringUtils.extractToken(safeItems[i], 1, ',');
                item.code = StringUtils.parseIntAtIndex(safeItems[i], 3, ',');
                StringUtils.parseIntAtIndex(safeItems[i], 2, ',');
                authCodeTypes.put(i, item);
            }
        }

        // Both steps depend on the tradeCfg just loaded, so they run only after the two arrays are
        // rebuilt.
        updateAuthCodeMode();
        initYybSpinner();
    }

    /**
     * Scans slots GP_Account0..COUNTGP and removes the first slot saved under the same account
     * number, then writes a new slot and stores the counter. For example, with COUNTGP 2 and a
     * match in slot 1, slot 1 is removed, the account is saved to slot 3, and GPACCOUNTVELUE
     * becomes 3. Slots are never compacted, so numbers keep growing.
     */
    private void saveGpAccount() {
        for (int i = 0; i < mobileApp.COUNTGP + 1; i++) {
            if (AccountStore.loadAccount(gson, accountStore, "GP_Account" + i) != null) {
                if (TextUtils.equals(AccountStore.loadAccount(gson, accountStore, "GP_Account" + i).accName, accountNo)) {
                    AccountStore.removeAccount(accountStore, "GP_Account" + i);
                    break;
                }
            }
        }
        saveAccountInfo();
        mobileApp.spUtils.putInt("GPACCOUNTVELUE", mobileApp.COUNTGP);
    }

    /**
     * Picks the saved auth_code_gp, or the first configured code when none is saved. A single
     * configured mode is forced and hides the picker button for the captcha case; with several
     * modes, the button stays visible so the user can switch.
     */
    private void updateAuthCodeMode()
    {
        if (authCodeTypes.size() > 0) {
            int AuthCodeType = mobileApp.spUtils.getIntWithDefault("auth_code_gp", -1);
            if (AuthCodeType == -1) {
                AuthCodeType = authCodeTypes.get(0).code;
            }
            // With one mode, code 0 shows the picture captcha with numeric input, and any other
            // code hides the image and shows the mode's label on the button with masked numeric
            // input.
            if (authCodeTypes.size()==1) {
                AuthCodeType = authCodeTypes.get(0).code;
                if(authCodeTypes.get(0).code==0) {
                    authCodeEdit.setInputType( InputType.TYPE_CLASS_NUMBER);
                    authCodeButton.setVisibility(View.GONE);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                }else {
                    authCodeIcon.setVisibility(View.GONE);
                    authCodeButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请口令验证码");

                    authCodeEdit.setText("");
                    authCodeButton.setText(authCodeTypes.get(0).label);
                }
            } else {
                // Labels the button with the first configured mode whose code matches. If none
                // matches, the button keeps its previous text.
                for (int i = 0; i < authCodeTypes.size(); i++) {
                    if(authCodeTypes.get(i).code==AuthCodeType) {
                        authCodeButton.setText( authCodeTypes.get(i).label);
                        break;
                    }
                }
                if(AuthCodeType==0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                }else {
                    authCodeIcon.setVisibility(View.GONE);
                    authCodeButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
            }
            // The final choice becomes safeType, which validateAuthCode, sendTradeLogin and the
            // choosers all read.
            safeType = AuthCodeType;
        }
    }

    /**
     * Stores the spinner index only when branch selection is enabled, so a screen without branches
     * leaves the saved index untouched.
     */
    private void saveBusinessCode() {
        if (businessType == 1) {
            mobileApp.spUtils.putInt("Busines_Code", selectedYybIndex);
        }
    }

    /**
     * Increments COUNTGP first, so the new account goes to the next slot number. The slot holds
     * the account number, the trade password and one Shares entry per shareholder account in
     * gdzhList.
     */
    private void saveAccountInfo() {
        mobileApp.COUNTGP++;
        final Account accountNow = new Account();
        final String accountName = accountNo;
        final String accountPassword = tradePwd;
        accountNow.accName = accountName;
        accountNow.accPwd = accountPassword;
        for (AccountInfo.StockHolderInfo holderInfo : mobileApp.gpAccountInfo.gdzhList) {
            String shaName = holderInfo.gdzh;
            Shares shares = new Shares();
            shares.shaName = shaName;
            accountNow.lst.add(shares);
        }
        AccountStore.saveAccount(accountNow, gson, accountStore, "GP_Account" + mobileApp.COUNTGP);
    }

    /**
     * Records the login moment as "yyyy-MM-dd HH:mm:ss" in encrypted preferences under
     * login_time_gp.
     */
    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date currentTime = new Date();
        String strTime = sdf.format(currentTime);
        DebugLog.logError("当前时间：" + strTime);
        mobileApp.spUtils.putEncryptedString("login_time_gp", strTime + "");
    }

    /**
     * With branch selection on, reads the DepAccount count and entries dep1..depN. For example, a
     * count of 2 reads dep1 into index 0 and dep2 into index 1, each stored as token 1 plus ","
     * plus the integer from token 3.
     */
    private void initYybSpinner() {
        if (tradeCfg == null) {
            tradeCfg = mobileApp.getTradeCfg();
        }

        String yyb = tradeCfg.getValue("login", "是否需要设置营业部", "no");
        if (TextUtils.equals(yyb, "yes")) {
            businessType = 1;
        } else {
            businessType = -1;
        }

        if (businessType == 1) {
            yybLayout.setVisibility(View.VISIBLE);
            tradZtIniFile = mobileApp.getTradZtMIniFile();
            int count = tradZtIniFile.getInt("trade_zhongtai", "DepAccount", 0);

            yybNames = new String[count];
            for (int i = 0; i < count; i++) {
                int index = i + 1;
                String key = "dep" + index;

                String s = tradZtIniFile.getValue("trade_zhongtai", key, "");
                // An empty config value leaves that slot null. The adapter shows it as a blank
                // row, and the listener then leaves yybCode unchanged.
                if (s.length() > 0) {
                    String v0 = StringUtils.extractToken(s, 1, ',');
                    int v1 = StringUtils.parseIntAtIndex(s, 3, ',');
                    yybNames[i] = v0 + "," + v1;
                }
            }
            yybAdapter = new YybSpinnerAdapter();
            yybSpinner.setAdapter(yybAdapter);
            // The listener is set before the saved index is restored, so the restored branch also
            // updates selectedYyb and mobileApp.yybCode.
            yybSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    selectedYyb = yybNames[position];
                    selectedYybIndex = position;
                    if (selectedYyb != null) {
                        // yybCode is the part after the comma, which sendTradeLogin sends as
                        // code_yyb. For "BranchA,12" it is "12".
                        mobileApp.yybCode = selectedYyb.split(",")[1];
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            yybSpinner.setSelection(getBusinessCode());
        } else {
            yybLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the full saved list rather than the filtered field, so the user can pick any known
     * server. Each label is token 2 of the "|"-separated entry, and the entry equal to the current
     * connection is marked and preselected.
     */
    private void showTradeServerDialog() {
        List<String> addrList = mobileApp.spUtils.getStringList("addr_trade_gp");
        String currentAddr = mobileApp.mConnectAddress.gpAddress;

        if (addrList == null || addrList.size() < 1)
            return;
        List<String> simpleList = new ArrayList();
        int currentIndex = 0;
        int i = 0;
        for (String addr : addrList) {
            String sa = StringUtils.extractToken(addr, 2, '|');
            if (TextUtils.equals(addr, currentAddr)) {
                sa += " (当前连接服务器)";
                currentIndex = i;
            }
            simpleList.add(sa);
            i++;
        }
        addrSelecting = true;
        SingleChoiceDialog dialog = new SingleChoiceDialog(context);
        dialog.setDialogTitle("选择交易服务器");
        // Picking an entry connects to that single address only, without changing the saved
        // selection.
        dialog.setData(simpleList, currentIndex, new SingleChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoiceSelected(String item, int index) {
                List<String> l1 = new ArrayList();
                l1.add(addrList.get(index));
                DebugLog.logInfo("address==选择==>" + l1.get(0));
                connectTradeServer(l1);
                addrSelecting = false;
            }
        });
        dialog.setOnDismissListener(d -> addrSelecting = false);
        dialog.show();
    }

    /**
     * Reads authCodeMode before initAdapter uses it. It also restores COUNTGP from GPACCOUNTVELUE
     * so that new account slots continue the saved numbering, and it binds listeners only after
     * every view has been found.
     */
    @Override
    public void findViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        authCodeMode = iniFile.getInt("LoginAuthCode", "authcode", 0);
        titleView = rootView.findViewById(R.id.tv_title);
        backView = rootView.findViewById(R.id.tv_back);
        brokersNameView = rootView.findViewById(R.id.tv_qs);
        brokersIcon = rootView.findViewById(R.id.iv_qsicon);
        accountEdit = rootView.findViewById(R.id.et_user);
        pwdEdit = rootView.findViewById(R.id.et_pwd);
        accountTypeView = rootView.findViewById(R.id.tv_type);
        loginButton = rootView.findViewById(R.id.btn_login_trade);
        loginLayout = rootView.findViewById(R.id.layout_logingp_on);
        minuteView = rootView.findViewById(R.id.tv_logingp_minute);
        yybSpinner = rootView.findViewById(R.id.spinner_yyb);
        TextView yybText = rootView.findViewById(R.id.tv_yyb);
        yybLayout = rootView.findViewById(R.id.rl_yyb_code);
        yybIcon = rootView.findViewById(R.id.iv_yyb2);
        userIcon = rootView.findViewById(R.id.iv_user);
        authCodeEdit = rootView.findViewById(R.id.et_authCode);
        authCodeIcon = rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = rootView.findViewById(R.id.rl_login_authcode);
        clearView = rootView.findViewById(R.id.tv_clear);
        accountStore = PreferenceHelper.getInstance(getActivity());
        mobileApp.COUNTGP = mobileApp.spUtils.getInt("GPACCOUNTVELUE");
        authCodeButton = rootView.findViewById(R.id.bt_check);
        accountEdit.addTextChangedListener(accountWatcher);
        bindListeners();
    }

    /**
     * Runs only when the login qsdm config value is 0; any other value returns before a saved
     * broker is restored or the broker row is made clickable.
     */
    public void initBrokers() {
        int type = iniFile.getInt("login", "qsdm", -1);
        if (type != 0) {
            return;
        }
        int currentBroker = mobileApp.spUtils.getInt("brokers_code");
        // A non-zero saved broker code rebuilds BrokersInfo from preferences and applies it, which
        // also reloads addresses and pickers; 0 leaves the prompt to choose a broker.
        if (currentBroker != 0) {
            mobileApp.mBrokersInfo = new BrokersInfo();
            mobileApp.mBrokersInfo.qsdm = mobileApp.spUtils.getInt("brokers_code");
            mobileApp.mBrokersInfo.qsName = mobileApp.spUtils.getString2("brokers_name");
            applyBrokers(mobileApp.mBrokersInfo);
        } else {
            brokersNameView.setText("请选择券商");
        }

        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        if (mobileApp.mBrokersInfo == null || !mobileApp.isTradeLogin) {
            rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    /**
     * Every control routes to onClick, which tells them apart by view id.
     */
    protected void bindListeners() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        loginLayout.setOnClickListener(this);
        yybLayout.setOnClickListener(this);
        yybIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeIcon.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        authCodeButton.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Checks run in this order: network, empty account, resolving the real account, empty
        // password, then captcha. Only then are device identifiers read and the connection
        // started.
        if (id == R.id.btn_login_trade) {
            String accounttrade = accountEdit.getText().toString().trim();
            tradePwd = pwdEdit.getText().toString().trim();
            if (!DeviceInfoUtil.isNetworkAvailable(context)) {
                showMessageDialog("请检查网络是否连接!");
                return;
            }
            if (TextUtils.isEmpty(accounttrade)) {
                showToast("输入账户不能为空！");
                return;
            }
            // StringUtils.fallbackIfMasked chooses between the typed text and zjzhAccount, the
            // unmasked saved account, because the field may show only a masked form.
            accountNo = StringUtils.fallbackIfMasked(accounttrade, zjzhAccount);
            if (TextUtils.isEmpty(tradePwd)) {
                showToast("输入密码不能为空！");
                return;
            }

            if (!validateAuthCode()) {
                return;
            }

            // Without the phone-state permission, the login continues in
            // onRequestPermissionsResult under request code 122, which connects whether the
            // permission is granted or not.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                // 读取手机状态权限未授予
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                // 向用户申请权限
                requestPermissions(
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        122);
            } else {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
                mobileApp.IMEI = DeviceInfoUtil.getImei(getActivity());
                mobileApp.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                mobileApp.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
                mobileApp.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
                connectTradeServer(addrList);
            }
        } else if (id == R.id.layout_logingp_on) {
            // The chosen minutes update the label, the encrypted ProgressTimeGP_progress value and
            // mobileApp.ProgressTimeGP, the same pair that initAdapter restores.
            minutePopup = new LoginProgressPopup(getActivity(), 1);
            minutePopup.setAnimationStyle(R.style.PopupAnimation);
            if (minutePopup.isShowing()) {
                minutePopup.dismiss();
            } else {
                minutePopup.showAtLocation(loginLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                minutePopup.isShowing();
                minutePopup.setListener(new LoginProgressPopup.OnLoginListener() {
                    @Override
                    public void onLogin(String progress) {
                        minuteView.setText(progress + "分钟");
                        mobileApp.spUtils.putEncryptedString("ProgressTimeGP_progress", progress);
                        mobileApp.ProgressTimeGP = progress;
                    }
                });
            }
        } else if (id == R.id.iv_yyb2) {
            yybSpinner.performClick();
        } else if (id == R.id.iv_user) {
            // Opens account management with request 1; a chosen account comes back with result
            // code 577.
            Intent intentToAccountManage = new Intent(getActivity(), AccountManageActivity.class);
            intentToAccountManage.putExtra("from_which_page_account", 14);
            startActivityForResult(intentToAccountManage, 1);
        } else if (id == R.id.iv_authCode) {
            refreshAuthCode();
        } else if(id == R.id.iv_accType) {
            // The type choosers open only when there is more than one option, since a single
            // option is already applied.
            if(accountTypes.size()<=1) return;
            showAccountTypeChooser(accountTypes);
        } else if(id == R.id.bt_check) {
            if(authCodeTypes.size()<=1) return;
            showAuthCodeChooser(authCodeTypes);
        } else if(id == R.id.tv_clear) {
            accountEdit.setText("");
        }
    }

    /**
     * Both activities started here use request 1, so a cancelled result from either one finishes
     * the host activity. Result 577 carries an account that is kept unmasked in zjzhAccount and
     * shown masked.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        final Activity activity = getActivity();
        if (resultCode == Activity.RESULT_CANCELED) {
            activity.finish();
        } else if (resultCode == 577) {
            zjzhAccount = data.getStringExtra("account_gp_zjzh");
            accountEdit.setText(StringUtils.maskMiddle(data.getStringExtra("account_gp_zjzh")));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
    }

    /**
     * Runs on the main thread because it updates views. It applies the broker and then persists
     * its code and name so that initBrokers can restore it later.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo bi = event.getBrokers();
        if (bi == null) {
            return;
        }
        applyBrokers(bi);
        mobileApp.spUtils.putInt("brokers_code", bi.qsdm);
        mobileApp.spUtils.putEncryptedString("brokers_name", bi.qsName);
    }

    /**
     * A denied permission still lets the login continue, with fixed placeholder identifiers and
     * empty ICCID and line number.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mobileApp.IMEI = DeviceInfoUtil.getImei(getActivity());
                    mobileApp.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                    mobileApp.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
                    mobileApp.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
                    connectTradeServer(addrList);
                } else {
                    mobileApp.IMEI = "NoPermissionGetIMEI";
                    mobileApp.IMSI = "NoPermissionGetIMSI";
                    mobileApp.ICCID = "";
                    mobileApp.LINENUMBER = "";
                    connectTradeServer(addrList);
                }
                break;
        }
    }

    /**
     * initGpTradeNet builds the connection from the given addresses, and a null connection means
     * there is nothing to connect to. The handler is attached before connecting so that replies
     * reach handleResultMessage.
     */
    private void connectTradeServer(List<String> addrList) {
        addrSelecting = false;
        showLoading("登录中，请稍侯...");
        mobileApp.initGpTradeNet(addrList);
        if (mobileApp.mTradegpNet == null) {
            showToast("无股票交易连接地址");
            dismissLoading();
            return;
        }
        mobileApp.mTradegpNet.setHandler(handler);
        DebugLog.logInfo(TAG, "是否断开连接：" + mobileApp.mTradegpNet.checkWorker());
        // When the worker check is false, the connection starts with connectWithVersion; otherwise
        // connectTrade is called with its fixed string argument.
        if (!mobileApp.mTradegpNet.checkWorker()) {
            mobileApp.mTradegpNet.connectWithVersion();
        } else {
            mobileApp.mTradegpNet.connectTrade("20090514.01");
        }
    }

    /**
     * Reports the pressed risk-dialog button key to the server. Like the senders below, it
     * reattaches the handler and authenticates with the ZJZH and PassWord saved from the login
     * reply.
     */
    private void sendMutualValue(String sel) {
        app.mTradegpNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.mutualValue = sel;
        app.mTradegpNet.querySdxG(sdxInfo);
    }

    /**
     * Starts the questionnaire download for the given protocol index. The handler chains the next
     * steps: arg1 36 calls sendProtocolD and arg1 37 calls sendProtocolE.
     */
    private void sendProtocolC(String index) {
        app.mTradegpNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = index;
        app.mTradegpNet.querySdxE(sdxInfo);
    }

    /**
     * Sent after the questions arrive (arg1 36); its reply is processed under arg1 37.
     */
    private void sendProtocolD(String index) {
        app.mTradegpNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = index;
        app.mTradegpNet.querySdxD(sdxInfo);
    }

    /**
     * Sent after the answers arrive (arg1 37); its reply is processed under arg1 39, which opens
     * RiskCheckActivity.
     */
    private void sendProtocolE(String index) {
        app.mTradegpNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = index;
        app.mTradegpNet.querySdxB(sdxInfo);
    }

    /**
     * Does nothing while the server chooser is open. Otherwise it replaces any error dialog that
     * is showing, and pressing OK opens the server chooser so the user can try another address.
     */
    private void showErrorDialog(String msg)
    {
        if(addrSelecting)
            return;
        try {
            if (dialogUtils != null && dialogUtils.isShowing()) {
                dialogUtils.cancel();
                dialogUtils.dismiss();
                dialogUtils = null;
            }

            dialogUtils = new DialogUtils(context, "提示", msg, null, true);
            dialogUtils.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    dialogUtils.dismiss();
                }

                @Override
                public void onClickOk() {
                    showTradeServerDialog();
                    dialogUtils.dismiss();
                }
            });
            dialogUtils.show();
        } catch (Exception e) {
            DebugLog.logError(TAG + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * Handles network replies: 107 and 205 are connection failures, 100 carries the login flow
     * selected by arg1, and 102 carries server messages.
     */
    @Override
    public void handleResultMessage(Message msg) {
        switch (msg.what) {
            case 107:
                dismissLoading();
                // arg1 1 shows the failure dialog with a server chooser; otherwise a string
                // payload is only toasted. In both cases a new captcha is drawn.
                if (msg.arg1 == 1) {
                    // 未连接
                    showErrorDialog("连接交易服务器失败!");
                } else if (msg.obj instanceof String) {
                    showToast((String) msg.obj);
                }
                refreshAuthCode();
                break;
            case 100:
                // arg1 0 means the connection is ready. The password and command password are read
                // again from their fields just before login, so edits made while connecting are
                // used.
                if (msg.arg1 == 0) {
                    tradePwd = pwdEdit.getText().toString().trim();
                    commandPwd = authCodeEdit.getText().toString().trim();

                    login(accountNo, tradePwd, accountType);
                } else if (msg.arg1 == 1) {
                    dismissLoading();
                    mobileApp.gpAccountInfo.mBasicInfo.safeType = this.safeType;
                    mobileApp.gpAccountInfo.mBasicInfo.accountType = this.accountType;
                    mobileApp.gpAccountInfo.mBasicInfo.PassWord = tradePwd;
                    mobileApp.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;

                        // With gpSdxEnable, a non-empty AccountHint is shown first and
                        // checkRiskInfo runs when the user closes it; without gpSdxEnable, doLogin
                        // runs directly.
                        if (app.gpSdxEnable) {
                            String acchint = app.gpAccountInfo.mBasicInfo.AccountHint;
                            if (!TextUtils.isEmpty(acchint)) {
                                Bundle bundle = new Bundle();
                                bundle.putString("dialog_content", acchint);
                                bundle.putString("dialog_button", getString(R.string.ql_ok));
                                final SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
                                dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                                    @Override
                                    public void onButtonClick(SdxDialogFragment.DialogButton btn) {
                                        dialog.dismiss();
                                        checkRiskInfo();
                                    }
                                });
                                dialog.show(getFragmentManager(), "accounthint");
                            } else {
                                checkRiskInfo();
                            }
                        } else {
                            doLogin();
                        }

                } else if (msg.arg1 == 25) { // 认证口令修改成功
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    mobileApp.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;

                    mobileApp.isGpLogin = true;
                    onLoginSuccess();
                    saveLoginTime();
                    saveBusinessCode();

                    getActivity().finish();
                } else if (msg.arg1 == 36) { // 取题目
                    DebugLog.logError(TAG, "handlerRecvMsg: 取试题信息成功");
                    RecordSet rs = (RecordSet) msg.obj;
                    riskQuestions.clear();
                    // getNumber(i) is called for each row before its fields are read. Titles get a
                    // 1-based prefix, so the third row becomes "3、" followed by the title.
                    for (int i = 0, count = rs.getCount(); i < count; i++) {
                        rs.getNumber(i);
                        int questNo = rs.getLength(682);     // 问题编号
                        String title = rs.getText(685);      // 问题名称
                        RiskCheckData rc = new RiskCheckData();
                        rc.questNo = questNo;
                        rc.orderNum = (i + 1);
                        rc.title = rc.orderNum + "、" +title;
                        riskQuestions.add(rc);
                    }
                    sendProtocolD(protocolIndex);
                } else if (msg.arg1 == 37) { // 取答案
                    DebugLog.logError(TAG, "handlerRecvMsg: 取取答案信息成功");
                    RecordSet rs = (RecordSet) msg.obj;
                    // Each answer is appended to the question with the same questNo, and answers
                    // with no matching question are dropped.
                    for (int i = 0, count = rs.getCount(); i < count; i++) {
                        rs.getNumber(i);
                        String chooseItem = rs.getText(687);
                        int questNo = rs.getLength(682);
                        RiskCheckData riskCheckData = RiskCheckData.getDataFromQuestNo(questNo, riskQuestions);
                        if (riskCheckData != null) {
                            riskCheckData.chooseItem.add(chooseItem);
                        }
                    }
                    sendProtocolE(protocolIndex);
                } else if (msg.arg1 == 39) { // 取试卷
                    DebugLog.logError(TAG, "handlerRecvMsg: 取试卷信息成功");
                    RecordSet rs = (RecordSet) msg.obj;
                    String title = rs.getText(693);

                    try{
                        Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", title);
                        bundle.putString("protical_index", protocolIndex);
                        bundle.putInt("from_where", 2);
                        // The question list is passed as a Serializable together with
                        // protocolIndex and from_where 2. Any exception while starting the
                        // activity is printed, not thrown.
                        bundle.putSerializable("paper_item", (Serializable) riskQuestions);
                        intent.putExtras(bundle);
                        getActivity().startActivity(intent);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                break;
            case 205: {
                dismissLoading();
                // A live network means the server could not be reached, so the chooser dialog is
                // offered; without a network only a toast is shown.
                if (DeviceInfoUtil.isNetworkAvailable(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            }
            case 102: {
                if (msg.obj instanceof String) {
                    final String message = (String) msg.obj;
                    // Under login qsdm 34, a machine-binding message switches safeType to 1 and
                    // sends the login again without dismissing the loading view. The safeType
                    // check lets this retry happen only once.
                    if (mobileApp.getMIniFile().getInt("login", "qsdm", 0) == 34&&message.contains("您的账户已做过机器绑定") && this.safeType != 1){
                        DebugLog.logError("您的账户已做过机器绑定");
                        this.safeType=1;
                        login(accountNo,tradePwd,accountType);
                        return;
                    }
                    dismissLoading();
                    // Connection-failure text opens the server chooser and returns before the
                    // captcha is refreshed; other messages fall through to a captcha refresh.
                    if (message.contains("连接交易服务器失败")) {
                        // 未连接
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    } else {
                        Dialog dialog = dialogUtils;
                        if (dialog != null) {
                            dialog.isShowing();
                        }
                    }
                }
                refreshAuthCode();
                break;
            }
        }
    }

    /**
     * Wraps the request in CallbackUtil.execute; the IP address is looked up inside the callback
     * and then passed to sendTradeLogin.
     */
    public void login(String account, String tradePwd, int type) {
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                final String ip = DeviceInfoUtil.getIpAddress();
                sendTradeLogin(account, tradePwd, type, ip);
            }
        });
    }

    /**
     * Builds the login request from the chosen account type, the device identifiers stored by
     * onClick or the permission callback, the branch code and the security mode. After sending,
     * the whole request is saved as encrypted JSON under gplogin_info.
     */
    private void sendTradeLogin(String account, String tradePwd, int type, String ip) {
        mobileApp.mTradegpNet.setHandler(handler);
        TradeLoginBean tradeLoginBean = new TradeLoginBean();
        tradeLoginBean.type = type;
        tradeLoginBean.att = 0;
        tradeLoginBean.market = 0;
        tradeLoginBean.account = account;
        tradeLoginBean.tradePwd = tradePwd;
        tradeLoginBean.phone = mobileApp.spUtils.getString2("phone");
        tradeLoginBean.ip = ip;
        tradeLoginBean.mac = DeviceInfoUtil.getMacAddress2(getActivity());
        tradeLoginBean.imei = mobileApp.IMEI;
        tradeLoginBean.imsi = mobileApp.IMSI;
        tradeLoginBean.iccid = mobileApp.ICCID;
        tradeLoginBean.lineNumber = mobileApp.LINENUMBER;
        tradeLoginBean.version = "V5.4.0.63(20210309)";
        tradeLoginBean.code_yyb = mobileApp.yybCode;
        tradeLoginBean.phoneOs = android.os.Build.MODEL + "," + android.os.Build.VERSION.RELEASE;
        // Only mode 4 sends the auth-code field as safePwd; every other mode sends an empty
        // safePwd, since the picture captcha is checked only on the device.
        if (safeType == 4) {
            tradeLoginBean.safeType = safeType;
            tradeLoginBean.safePwd = authCodeEdit.getText().toString().trim();
        } else {
            tradeLoginBean.safeType = safeType;
            tradeLoginBean.safePwd = "";
        }
        tradeLoginBean.fileVersion = mobileApp.fileVersion;
        mobileApp.mTradegpNet.login(tradeLoginBean);
        mobileApp.spUtils.putEncryptedString("gplogin_info", new Gson().toJson(tradeLoginBean));
    }

    /**
     * Starts the heartbeat on a new thread, which checks that app and the connection are non-null.
     * It stores the account number that initAdapter shows next time, updates the saved account
     * list, and posts LoginEvent(2, 3) before finishing the host activity.
     */
    private void onLoginSuccess() {
        mobileApp.isGpLogin = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (app != null && app.mTradegpNet != null) {
                    app.mTradegpNet.startHeartbeat();
                }
            }
        }).start();

        mobileApp.spUtils.putEncryptedString("account_gp", accountNo);
        saveGpAccount();
        EventBus.getDefault().post(new LoginEvent(2, 3));

        saveLoginTime();
        saveBusinessCode();

        final Activity activity = getActivity();
        activity.finish();
    }

    /**
     * Sets the broker name and the icon named appicon_ plus the broker code, falling back to
     * login_icon when no such resource exists. It then rebuilds the server list from both the
     * downloaded addr_list and the bundled brokers.cfg.
     */
    private void applyBrokers(BrokersInfo info) {
        brokersNameView.setText(info.qsName);
        mobileApp.mBrokersInfo = info;
        String iconName = "appicon_" + info.qsdm;
        int imgId = getResources().getIdentifier(iconName, "mipmap", this.context.getPackageName());
        DebugLog.logInfo(TAG, "imgId:" + imgId);
        brokersIcon.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);
        Set<String> addrSet = new HashSet<String>();

        String serverAddrList = mobileApp.spUtils.getString2("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            DebugLog.logInfo(TAG, "serverAddrList=" + serverAddrList);
            // Tries keys addr1..addrN, where N is the number of "|" characters; for example, three
            // of them means addr1, addr2 and addr3 are tried. Scanning stops at the first missing
            // key, and only addresses that contain the broker name and do not contain the
            // option-trading text are kept.
            int n = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= n; i++) {
                String addr = StringUtils.extractField(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(addr)) {
                    break;
                }
                if (addr.contains(info.qsName) && !addr.contains("期权")) {
                    DebugLog.logInfo(TAG, "serveraddr:" + addr);
                    addrSet.add(addr);
                }
            }
        }

        IniFile connCfg = new IniFile();
        connCfg.parse(connCfg.readAsset(context, "brokers.cfg"));
        String addrList = connCfg.getValue("addr_list", "add", "");
        DebugLog.logInfo(TAG, "addrList=" + addrList);

        int n = countOccurrences(addrList, "|");
        for (int i = 1; i <= n; i++) {
            String addr = StringUtils.extractField(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(addr)) {
                break;
            }
            if (addr.contains(info.qsName) && !addr.contains("期权")) {
                DebugLog.logInfo(TAG, "localaddr:" + addr);
                addrSet.add(addr);
            }
        }
        // The HashSet removes duplicates between the two sources, so the saved list order follows
        // the set, not the order in the config.
        List<String> uniqueAddrList = new ArrayList();
        uniqueAddrList.addAll(addrSet);
        for (String a : uniqueAddrList) {
            DebugLog.logInfo(TAG, "Final addr--->" + a);
        }
        mobileApp.spUtils.putStringList(uniqueAddrList, "addr_trade_gp");
        this.addrList = filterAddrs(uniqueAddrList, mobileApp.spUtils.getString2("select_addr_trade_gp"));

        DebugLog.logInfo(TAG, "读取配置文件:" + "trade_server" + info.qsdm + ".ini");
        // The configuration is reset before tradeCfg is reloaded, so initAccountTypes rebuilds the
        // account types, security modes and branches for the new broker.
        mobileApp.resetConfigurationFile();
        tradeCfg = mobileApp.getTradeCfg();
        initAccountTypes();
    }

    /**
     * Preselects the mode whose code equals safeType, or the first mode when none matches. A
     * choice is persisted as auth_code_gp and updates safeType, the input type and the button
     * label; code 0 also draws a new captcha.
     */
    private void showAuthCodeChooser(SparseArray<AccountTypeItem> types) {
        String[] items = new String[types.size()];
        int currentIndex = 0;
        for (int i = 0; i < types.size(); i++) {
            if (types.get(i).code == safeType) {
                currentIndex = i;
            }
            items[i] = types.get(i).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.showListWithSelection(items, currentIndex, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String label, int index) {
                mobileApp.spUtils.putInt("auth_code_gp", types.get(index).code);
                safeType = types.get(index).code;
                if(types.get(index).code==0) {
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeEdit.setHint("请输入验证码");
                    refreshAuthCode();
                }else {
                    authCodeIcon.setVisibility(View.GONE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
                authCodeButton.setText(label);
            }
        });
        dialog.show();
    }

    /**
     * Preselects the current accountType, or the first type when none matches. A choice is
     * persisted as account_type_gp, and code 7 switches the label to customer number.
     */
    private void showAccountTypeChooser(SparseArray<AccountTypeItem> types) {
        String[] items = new String[types.size()];
        int currentIndex = 0;
        for (int i = 0; i < types.size(); i++) {
            if (types.get(i).code == accountType) {
                currentIndex = i;
            }
            items[i] = types.get(i).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.showListWithSelection(items, currentIndex, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String label, int index) {
                mobileApp.spUtils.putInt("account_type_gp", types.get(index).code);
                accountType = types.get(index).code;
                if (types.get(index).code == 7) {
                    accountTypeView.setText("账户类型(客户号)");
                } else {
                    accountTypeView.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    /**
     * Authenticates with the ZJZH and PassWord saved from the login reply; a successful change
     * arrives as arg1 25.
     */
    private void sendModifyPwd(String pwd, String newPwd, int pwdType) {
        mobileApp.mTradegpNet.setHandler(handler);
        ModfiyPwdBean modfiyPwdBean = new ModfiyPwdBean();
        modfiyPwdBean.zjzh = mobileApp.gpAccountInfo.mBasicInfo.ZJZH;
        modfiyPwdBean.tradePwd = mobileApp.gpAccountInfo.mBasicInfo.PassWord;
        modfiyPwdBean.pwd = pwd;
        modfiyPwdBean.newPwd = newPwd;
        modfiyPwdBean.pwdType = pwdType;
        mobileApp.mTradegpNet.changePassword(modfiyPwdBean);
    }

    /**
     * The confirm callback passes the inflated view to modfiyPwd, which reads all three password
     * fields from it.
     */
    private void showChangePwdDialog() {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);

        final MultiFunctionDialog commandPwdDialog = new MultiFunctionDialog(getActivity());
        commandPwdDialog.setDialogTitle("修改口令");
        commandPwdDialog.showCustomView(dialogView, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String label, int index) {
                modfiyPwd(dialogView);
            }
        });
        commandPwdDialog.show();
    }

    /**
     * Checks in order for an empty old password, empty new password, empty confirmation and a
     * mismatch, stopping with a toast at the first failure. commandPwd is set before sending so
     * the arg1 25 handler can store the new value.
     */
    public void modfiyPwd(View view) {
        EditText pwdEdit = view.findViewById(R.id.et_pwd);
        EditText newPwdEdit = view.findViewById(R.id.et_newPwd);
        EditText confirmPwdEdit = view.findViewById(R.id.et_confirmPwd);
        String pwd = pwdEdit.getText().toString().trim();
        if (TextUtils.isEmpty(pwd)) {
            showToast("请输入原密码");
            return;
        }
        String newPwd = newPwdEdit.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToast("请输入新密码");
            return;
        }
        String confirmPwd = confirmPwdEdit.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            showToast("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        this.commandPwd = newPwd;
        sendModifyPwd(pwd, newPwd, 4);
    }

    /**
     * With RiskInfo present, a dialog whose buttons come from MutualInfo is shown and ForceRiskBJ
     * decides what each button key does; with no RiskInfo, login completes at once.
     */
    private void checkRiskInfo() {
        String riskInfo = mobileApp.gpAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", riskInfo);
            bundle.putString("dialog_button", mobileApp.gpAccountInfo.mBasicInfo.MutualInfo);
            final SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);

            final String forceRiskBj = mobileApp.gpAccountInfo.mBasicInfo.ForceRiskBJ;

            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton btn) {
                    dialog.dismiss();
                    // An empty or "0" ForceRiskBJ means button key "0" keeps the user on this
                    // screen and any other key logs in.
                    if (TextUtils.isEmpty(forceRiskBj)||"0".equals(forceRiskBj)) {
                        if ("0".equals(btn.key)) {
                            return;
                        }
                        doLogin();
                    }
                    // With "1", keys 1 and 2 log in, while keys 3 and 4 open QQBIniURL: an http or
                    // https value opens a browser, and any other value starts the questionnaire.
                    if ("1".equals(forceRiskBj)) {
                        if ("0".equals(btn.key)) {
                            return;
                        }
                        if ("1".equals(btn.key) || "2".equals(btn.key)) {
                            doLogin();
                        } else if ("3".equals(btn.key) || "4".equals(btn.key)) {
                            final String mutualInfoClick = mobileApp.gpAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(mutualInfoClick)) {
                                if (mutualInfoClick.toLowerCase().startsWith("http")
                                        || mutualInfoClick.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    Uri uri = Uri.parse(mutualInfoClick);
                                    intent.setData(uri);
                                    startActivity(intent);
                                } else {
                                    // The protocol index is the first character of the second
                                    // comma-separated field; for example, "x,25,y" gives "2".
                                    protocolIndex = mutualInfoClick.split(",")[1].substring(0, 1);
                                    DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                    sendProtocolC(protocolIndex);
                                }
                            }
                            return;
                        }
                    }

                    final String mutualBj = mobileApp.gpAccountInfo.mBasicInfo.MutualBJ;
                    // With "2" and MutualBJ "1", the pressed key is reported first; key 0 only
                    // reports, while keys 1 and 2 also log in. Keys 3 and 4 act as in the "1"
                    // case.
                    if ("2".equals(forceRiskBj)) {
                        if ("0".equals(btn.key)) {
                            if ("1".equals(mutualBj)) {
                                sendMutualValue(btn.key);
                            }
                        } else if ("1".equals(btn.key) || "2".equals(btn.key)) {
                            if ("1".equals(mutualBj)) {
                                sendMutualValue(btn.key);
                                doLogin();
                            } else {
                                doLogin();
                            }
                        } else if ("3".equals(btn.key) || "4".equals(btn.key)) {
                            final String mutualInfoClick = mobileApp.gpAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(mutualInfoClick)) {
                                if (mutualInfoClick.toLowerCase().startsWith("http")
                                        || mutualInfoClick.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    Uri uri = Uri.parse(mutualInfoClick);
                                    intent.setData(uri);
                                    startActivity(intent);
                                } else {
                                    protocolIndex = mutualInfoClick.split(",")[1].substring(0, 1);
                                    DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                    sendProtocolC(protocolIndex);
                                }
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
     * The -2 start value makes the first search begin at index 0. Each match advances the search
     * by one character, so "a|b|c" with "|" gives 2 and an empty text gives 0.
     */
    private int countOccurrences(String text, String target) {
        int count = 0;
        int idx = -2;
        while (idx != -1) {
            if (idx == -2) {
                idx = -1;
            }
            idx = text.indexOf(target, idx + 1);
            if (idx != -1) {
                count++;
            }
        }
        return count;
    }

    // 返回第一个包含关键字的地址；没有则返回原列表
    private List<String> filterAddrs(List<String> addrList, String keyword) {
        // An empty keyword, or a keyword that no entry contains, returns the given list itself
        // rather than a copy. For example, [A-1, B-2] with keyword "B" gives [B-2].
        List<String> l = new ArrayList();
        if (!TextUtils.isEmpty(keyword)) {
            for (String a : addrList) {
                if (a.contains(keyword)) {
                    l.add(a);
                    break;
                }
            }
        }
        if (l.size() == 0)
            return addrList;
        return l;
    }
}
