/*
 * Drives the stock-trade login screen. It loads broker, account-type, security-mode and branch
 * options from ini configs and preferences, collects the account, password and captcha or token,
 * connects through qlApp.mTradegpNet, and reacts to the result codes that arrive in
 * handleResultMessage. getLayoutId assigns qlApp and iniFile, which findViews and initAdapter
 * read, so it has to run before them. A login click goes through validation, the READ_PHONE_STATE
 * request and connectTradeServer; a result of 100 with arg1 0 sends the login request. A result of
 * 100 with arg1 1 leads through optional hint and risk dialogs to either the change-token dialog
 * or finishLogin. The fragment shares login state with the rest of the app through qlApp fields
 * such as gpAccountInfo, yybCode, the device identifiers and isGpLogin.
 */
package com.sellalia.ui.fangzheng.login;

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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.sellalia.utils.StringUtils;

import trade.protocol.RecordSet;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.datong.fz.R;
import com.google.gson.Gson;
import com.sellalia.common.app.IClickCallBack;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseFragment;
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
import com.sellalia.policy.activity.QLSelectBrokersActivity;
import com.sellalia.sdx.RiskCheckActivity;
import com.sellalia.utils.CallbackUtil;
import com.sellalia.utils.CaptchaGenerator;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DeviceInfoUtil;
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.AccountStore;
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

public class GpTradeLoginFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = GpTradeLoginFragment.class.getSimpleName();
    private TextView backView;
    private TextView titleView;
    private TextView qsNameView;
    private ImageView brokerIcon;
    private EditText userEdit;
    private EditText pwdEdit;
    private TextView accTypeView;
    private Button loginButton;
    private TextView minuteView;
    private LinearLayout gpLoginLayout;
    private Spinner yybSpinner;
    private RelativeLayout yybLayout;
    private ImageView yybIcon;
    private ImageView userIcon;
    private EditText authCodeEdit;
    private ImageView authCodeIcon;
    private Button authCheckButton;
    private TextView clearButton;
    private RelativeLayout authCodeLayout;
    /**
     * Unmasked account that is sent to the server; onClick fills it from the typed text or from
     * fundAccount, and finishLogin stores it under "account_gp".
     */
    private String accountName;
    /**
     * Read from pwdEdit both on the login click and again on result 100 with arg1 0, then copied
     * into mBasicInfo.PassWord on success, where the SDX and change-password requests read it.
     */
    private String tradePassword;
    /**
     * Holds the authCodeEdit text at login time; modfiyPwd overwrites it with the new token so
     * that result 25 can store that value.
     */
    private String commandPwd;
    /**
     * Code of the chosen account type, sent as TradeLoginBean.type; code 7 switches the label to
     * the customer-number wording.
     */
    private int accountType;
    //安全方式
    private int safeType;
    /**
     * Preference store that AccountStore uses for the numbered GP_Account slots.
     */
    public PreferenceHelper accountStore;
    /**
     * Filled by result 36, extended with answer choices by result 37, and handed to
     * RiskCheckActivity by result 39; it is cleared only when new questions arrive.
     */
    private List<RiskCheckData> riskQuestions = new ArrayList();
    public Gson gson = new Gson();
    /**
     * One-character index taken from QQBIniURL; the question, answer and paper requests all reuse
     * it, so it must stay set until result 39 is handled.
     */
    private String protocolIndex;
    protected IniFile tradeZtIni;
    /**
     * Loaded lazily from qlApp.getTradeCfg and replaced in applyBrokerInfo after
     * resetConfigurationFile, so after a broker change it refers to the new broker's config.
     */
    private IniFile tradeConfig;
    private BranchAdapter branchAdapter = null;
    //营业部
    private int needBusinessCode = -1;
    /**
     * Written only by BranchAdapter.getView for the spinner's selected row; saveBusinessCode
     * persists selectedDepIndex.
     */
    private String selectedDepItem = "";
    private int selectedDepIndex = -1;
    /**
     * Static, so every instance of this fragment shares the array and it outlives a recreated
     * view; setupBusinessDept rebuilds it only when a branch is required, and entries from blank
     * keys stay null.
     */
    private static String[] depositNames = null;
    private QlMobileApp qlApp;
    LoginProgressPopup progressPopup;
    /**
     * Read from iniFile section LoginAuthCode, key authcode, with default 0; only the value 1
     * shows the captcha row and makes verifyAuthCode compare the entry.
     */
    private int authCodeSwitch = -1;
    /**
     * Expected captcha text; refreshCaptcha sets it, and initAdapter calls refreshCaptcha whenever
     * authCodeSwitch is 1, so it is set before verifyAuthCode compares against it.
     */
    private String captchaValue;
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();
    /**
     * Both arrays are keyed 0..n-1 in config order, so get(i) works as positional access in the
     * pickers.
     */
    private SparseArray<AuthOption> accountTypes = new SparseArray();
    private SparseArray<AuthOption> authTypes = new SparseArray();
    /**
     * Full account behind the masked text in userEdit, set by initAdapter from preferences or by
     * onActivityResult code 577.
     */
    private String fundAccount;
    private DialogUtils errorDialog;
    /**
     * True while the server picker is open; showErrorDialog does nothing in that state, so a
     * failure during selection does not stack a dialog over the picker.
     */
    private boolean addressSelecting;
    /**
     * Addresses that the login button passes to connectTradeServer; filterAddresses narrows it to
     * the saved selection when one matches.
     */
    private List<String> addressList;
    /**
     * 账号输入监听，控制清除按钮显示
     */
    TextWatcher authTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // afterTextChanged also fires for programmatic setText, so the masked account set in
            // initAdapter and the clear in onClick update the button too.
            if (s.length() > 0) {
                clearButton.setVisibility(View.VISIBLE);
            } else {
                clearButton.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Opens the broker list; initBrokers attaches it to rl_account only when no broker info exists
     * or trade login is not set.
     */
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
     * When RiskInfo is empty, login continues at once. Otherwise a dialog shows RiskInfo, with
     * MutualInfo passed as the button text, and the pressed button's key together with ForceRiskBJ
     * decides whether login continues, a URL or protocol opens, or the flow stops on this screen.
     * ForceRiskBJ values other than empty, "0", "1" and "2" only dismiss the dialog.
     */
    private void showRiskInfo() {
        String riskInfo = app.gpAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(riskInfo)){
            Bundle b = new Bundle();
            b.putString("dialog_content", riskInfo);
            b.putString("dialog_button", app.gpAccountInfo.mBasicInfo.MutualInfo);
            SdxDialogFragment dialog = SdxDialogFragment.newInstance(b);
            String forceRiskBJ = app.gpAccountInfo.mBasicInfo.ForceRiskBJ;
            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                    // Dismissed before branching, so every branch below that returns leaves the
                    // user on the login form with no dialog open.
                    dialog.dismiss();
                    /**
                     * **强制风险评测(投资)完善标志(0-不强制,1- 强制完善基本信息并投资风险测评,
                     * 2-建议完善基本信息及投资风险测评,3-强制评估资金安全及兑付,4-强制评估投保基金协议)
                     * **风险评测(投资)期满提前提醒标志(0-不提醒,1-提醒重新测评,2-提醒重新录入基本信息)
                     */
                    if(TextUtils.isEmpty(forceRiskBJ) || "0".equals(forceRiskBJ)) {
                        // With no forced check, key "0" ends here and any other key continues
                        // login; the later mutualBJ block acts only for "2", so nothing else runs.
                        if ("0".equals(button.key)) {
                            return;
                        }
                        handleLoginType();
                    }
                    // Forced mode: keys "1" and "2" continue login, keys "3" and "4" open the
                    // linked material and stop, and any other key does nothing.
                    if("1".equals(forceRiskBJ)){
                        if ("0".equals(button.key)) {
                            return;
                        }
                        if ("1".equals(button.key) || "2".equals(button.key)) {
                            handleLoginType();
                        } else if ("3".equals(button.key) || "4".equals(button.key)) {
                            // Shared by the "1" and "2" modes: nothing opens if QQBIniURL is
                            // empty, and login does not continue in either case.
                            String qqbIniURL = app.gpAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(qqbIniURL)) {
                                // Text starting with "http" is opened through ACTION_VIEW; any
                                // other text is read as comma-separated, and the first character
                                // of field two is the index, for example "a,5x" gives "5", so a
                                // comma is needed.
                                if (qqbIniURL.toLowerCase().startsWith("http")
                                        || qqbIniURL.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    Uri content_url = Uri.parse(qqbIniURL);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                } else {
                                    // Stored in the field because the result 36 and 37 handlers
                                    // need the same index for their follow-up requests.
                                    protocolIndex = qqbIniURL.split(",")[1].substring(0, 1);
                                    DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                    requestProtocol(protocolIndex);
                                }
                            }
                            return;
                        }
                    }
                    // The pressed key is sent back with sendMutualValue only when MutualBJ is "1".
                    String mutualBJ = app.gpAccountInfo.mBasicInfo.MutualBJ;
                    // Suggested mode: key "0" may report the choice but does not log in, keys "1"
                    // and "2" report it when required and then continue login, and keys "3" and
                    // "4" open the material without logging in.
                    if("2".equals(forceRiskBJ)) {
                        if ("0".equals(button.key)) {
                            if ("1".equals(mutualBJ)) {
                                sendMutualValue(button.key);
                            }
                        } else if ("1".equals(button.key) || "2".equals(button.key)) {
                            if ("1".equals(mutualBJ)) {
                                sendMutualValue(button.key);
                                handleLoginType();
                            } else {
                                handleLoginType();
                            }
                        } else if ("3".equals(button.key) || "4".equals(button.key)) {
                            String qqbIniURL = app.gpAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(qqbIniURL)) {
                                if (qqbIniURL.toLowerCase().startsWith("http")
                                        || qqbIniURL.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    Uri content_url = Uri.parse(qqbIniURL);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                } else {
                                    protocolIndex = qqbIniURL.split(",")[1].substring(0, 1);
                                    DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                    requestProtocol(protocolIndex);
                                }
                            }
                        }
                    }
                }
            });
            // getFragmentManager ties the dialog to this fragment's host; the listener above holds
            // the only logic, since nothing follows show.
            dialog.show(getFragmentManager(), "riskInfo");
        }else{
            // No risk text was returned, so the temporary-password check runs immediately.
            handleLoginType();
        }
    }

    /**
     * Any security mode other than 0 passes without a check. In mode 0 with the switch off the
     * check also passes; with the switch on the trimmed entry must equal captchaValue exactly,
     * including case.
     */
    private boolean verifyAuthCode() {
        if (safeType != 0) return true;//不是验证码方式去登陆，直接放行
        String authCode = authCodeEdit.getText().toString().trim();
        // With the switch off, mode 0 still returns true, so the captcha row being hidden does not
        // block login.
        if (authCodeSwitch == 1) { //验证码开关打开的情况下
            if(authCode.length() < 1) {
                showMessageDialog("请输入验证码!");
                return false;
            }
            // A wrong entry gets a new captcha, so each attempt is checked against a fresh image.
            if (!captchaValue.equals(authCode)) {
                showMessageDialog("验证码不正确!");
                refreshCaptcha();
                return false;
            }
        }
        return true;
    }

    /**
     * 刷新验证码
     */
    private void refreshCaptcha() {
        // Four characters; the image drawn from them becomes the background of authCodeIcon.
        captchaValue = captchaGenerator.generateCode(4);
        authCodeIcon.setBackgroundDrawable(captchaGenerator.createCaptchaImage(captchaValue));
        captchaGenerator.createCaptchaImage(captchaValue).getBitmap().recycle();
        // Debug builds prefill the field in captcha mode, and in token mode they leave it as
        // typed; release builds clear the field on every refresh, whatever the mode.
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (safeType == 0) {
                authCodeEdit.setText(captchaValue);
            }
        } else {
            authCodeEdit.setText("");
        }
    }

    /**
     * The string built from an int is never empty, so this returns whatever spUtils.getInt gives
     * for "Busines_Code"; setupBusinessDept uses the result as the spinner position.
     */
    private int getBusinessCode() {
        String code_login = "" + qlApp.spUtils.getInt("Busines_Code");
        if (!TextUtils.isEmpty(code_login)) {
            return qlApp.spUtils.getInt("Busines_Code");
        }
        return 0;
    }

    /**
     * loginType "1" opens the change-token dialog, and finishing then waits for result 25; any
     * other value finishes at once.
     */
    private void handleLoginType() {
        if ("1".equals(qlApp.gpAccountInfo.mBasicInfo.loginType)) {
            //临时密码需要改密
            showChangePwdDialog();
        } else {
            finishLogin();
        }
    }

    /**
     * Adapter over the static depositNames; getItem and getItemId both return the position.
     */
    private class BranchAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null array, before setupBusinessDept has built it, gives an empty spinner.
            return depositNames == null ? 0 : depositNames.length;
        }

        @Override
        public Object getItem(int position) {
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
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // getView runs for every visible row and for the closed spinner, so the selected
            // branch and qlApp.yybCode are taken only from the spinner's selected row.

            // Each entry is "name,code" as built in setupBusinessDept; a null entry (a blank depN
            // key) is shown as an empty row and never selected.
            String[] split = (depositNames[position] == null ? "" : depositNames[position]).split(",");
            if (position == yybSpinner.getSelectedItemPosition() && depositNames[position] != null) {
                selectedDepItem = depositNames[position];//营业部信息
                selectedDepIndex = position;//营业部在下拉列表中的位置
                // Field two of the "name,code" entry, for example "North,1203" gives "1203", is
                // what sendLoginRequest later sends as code_yyb.
                qlApp.yybCode = split[1];
            }
            holder.textView.setText(split[0] + "");
            return convertView;
        }

        public final class ViewHolder {
            public TextView textView;
        }
    }

    /**
     * Rebuilds accountTypes from the "账号类型" value and authTypes from the "安全方式" value under the
     * login section. Each '|' entry is comma-split; account types take the code from field 2 and
     * security modes take it from field 3. It then restores the saved account type and hands on to
     * setupAuthMode and setupBusinessDept. It runs from initAdapter and again from every
     * applyBrokerInfo.
     */
    private void loadAccountTypes() {
        if (tradeConfig == null) {
            tradeConfig = qlApp.getTradeCfg();
        }
        String values = tradeConfig.getValue("login", "账号类型", "");
        String values2 = tradeConfig.getValue("login", "安全方式", "");
        // Sent later as TradeLoginBean.fileVersion.
        qlApp.fileVersion = tradeConfig.getValue("base","ver","");
        // Splitting "" gives one empty element, so both arrays always get at least one entry, even
        // when the config key is missing.
        String[] List = values.split("\\|");
        accountTypes.clear();
        if (List.length > 0) {
            for (int i = 0; i < List.length; i++) {
                AuthOption s = new AuthOption();
                s.label = StringUtils.extractToken(List[i], 1, ',');
                s.code = StringUtils.parseIntAtIndex(List[i], 2, ',');
                StringUtils.parseIntAtIndex(List[i], 3, ',');
                accountTypes.put(i, s);
            }
        }
        // -1 means no saved choice; showAccountTypePicker saves one under "account_type_gp".
        int accType = qlApp.spUtils.getIntWithDefault("account_type_gp", -1);
        if (accType == -1) {
            // Entry 0 always exists, because the split above yields at least one element.
            accType = accountTypes.get(0).code;
        }
        if (accType == 7) {
            accTypeView.setText("账户类型(客户号)");
        } else {
            accTypeView.setText("账户类型(资金账号)");
        }
        accountType = accType;
        // Same layout as account types, except that the code is read from field 3 rather than
        // field 2.
        String[] List2 = values2.split("\\|");
        authTypes.clear();
        if (List.length > 0) {
            for (int i = 0; i < List2.length; i++) {
                AuthOption s = new AuthOption();
                s.label = StringUtils.extractToken(List2[i], 1, ',');
                s.code = StringUtils.parseIntAtIndex(List2[i], 3, ',');
                StringUtils.parseIntAtIndex(List2[i], 2, ',');
                authTypes.put(i, s);
            }
        }
        // Both read the freshly loaded tradeConfig, so a broker change refreshes the security mode
        // and the branch list together.
        setupAuthMode();
        setupBusinessDept();
    }

    /**
     * Slots GP_Account0..COUNTGP are scanned, and the first one holding this account name is
     * removed. A new record is then appended, and the counter is saved. For example, with COUNTGP
     * 3 and the account in slot 2, slot 2 is emptied, the record goes to slot 4, and
     * GPACCOUNTVELUE becomes 4. Slots are never renumbered.
     */
    private void saveAccountHistory() {
        for (int i = 0; i < qlApp.COUNTGP + 1; i++) {
            if (AccountStore.loadAccount(gson, accountStore, "GP_Account" + i) != null && TextUtils.equals(AccountStore.loadAccount(gson, accountStore, "GP_Account" + i).accName, accountName)) {
                AccountStore.removeAccount(accountStore, "GP_Account" + i);
                break;
            }
        }
        // Runs after the removal, so a returning account ends up in the newest slot.
        saveAccountRecord();
        qlApp.spUtils.putInt("GPACCOUNTVELUE", qlApp.COUNTGP);
    }

    /**
     * The local safeType shadows the field until the end. A single option forces its own code,
     * whatever was saved. Code 0 means captcha mode, which shows the image; any other code means
     * token mode. With several options, the button label follows the entry whose code matches, and
     * stays unchanged if none matches.
     */
    private void setupAuthMode() {
        if (authTypes.size() > 0) {
            // A saved choice from showAuthTypePicker wins, unless there is only one option.
            int safeType = qlApp.spUtils.getIntWithDefault("auth_code_gp", -1);
            if (safeType == -1) {
                safeType = authTypes.get(0).code;
            }
            // With one option the button is hidden in captcha mode and shows the option's label in
            // token mode.
            if (authTypes.size() == 1) {//验证码方式
                safeType = authTypes.get(0).code;
                if (authTypes.get(0).code == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCheckButton.setVisibility(View.GONE);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {//口令方式
                    authCodeIcon.setVisibility(View.GONE);
                    authCheckButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请口令验证码");
                    authCodeEdit.setText("");
                    authCheckButton.setText(authTypes.get(0).label);
                }
            } else {
                // Only the label is looked up here; the mode's UI below is chosen by the code
                // alone.
                for (int i = 0, j = authTypes.size(); i < j; i++) {
                    if (authTypes.get(i).code == safeType) {
                        authCheckButton.setText(authTypes.get(i).label);
                        break;
                    }
                }
                if (safeType == 0) {//验证码方式
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCheckButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {//口令方式
                    authCodeIcon.setVisibility(View.GONE);
                    authCheckButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
            }
            // Written only after the UI is set; verifyAuthCode, sendLoginRequest and the 102 retry
            // all read the field.
            this.safeType = safeType;
        }
    }

    /**
     * 保存选中的营业部
     */
    private void saveBusinessCode() {
        // The index saved here is what getBusinessCode restores as the spinner position next time.
        if (needBusinessCode == 1) {
            qlApp.spUtils.putInt("Busines_Code", selectedDepIndex);
        }
    }

    /**
     * 存储一条账户记录
     */
    private void saveAccountRecord() {
        // Incremented before saving, so the new record's key is GP_Account plus the new count, one
        // past every slot scanned in saveAccountHistory.
        qlApp.COUNTGP++;
        Account account = new Account();
        account.accName = accountName;
        // Only each holder entry's gdzh is kept, one Shares per entry, in list order.
        for (AccountInfo.StockHolderInfo pStockHolderInfo : qlApp.gpAccountInfo.gdzhList) {
            String shareholderCode = pStockHolderInfo.gdzh;
            Shares share = new Shares();
            share.shaName = shareholderCode;
            account.lst.add(share);
        }
        AccountStore.saveAccount(account, gson, accountStore, "GP_Account" + qlApp.COUNTGP);
    }

    /**
     * 保存上次登录交易服务器的时间
     */
    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String currentTime = simpleDateFormat.format(new Date());
        DebugLog.logError("当前时间：" + currentTime);
        // Stored with putEncryptedString under "login_time_gp" in the yyyy-MM-dd HH:mm:ss format.
        qlApp.spUtils.putEncryptedString("login_time_gp", currentTime + "");
    }

    /**
     * The branch row is shown only when the config value is exactly "yes". In that case the array
     * is rebuilt from dep1..depN in trade_zhongtai, where N is DepAccount, and the spinner is
     * restored to the saved index.
     */
    private void setupBusinessDept() {
        if (tradeConfig == null) {
            tradeConfig = qlApp.getTradeCfg();
        }
        // The "no" default hides the row when the key is missing.
        String needDep = tradeConfig.getValue("login", "是否需要设置营业部", "no");
        if (TextUtils.equals(needDep, "yes")) {
            needBusinessCode = 1;
        } else {
            needBusinessCode = -1;
        }
        if (needBusinessCode == 1) {
            yybLayout.setVisibility(View.VISIBLE);
            tradeZtIni = qlApp.getTradZtMIniFile();
            // A count of 0 gives an empty array and an empty spinner.
            int count = tradeZtIni.getInt("trade_zhongtai", "DepAccount", 0);
            depositNames = new String[count];
            for (int i = 0; i < count; i++) {
                String depStr = tradeZtIni.getValue("trade_zhongtai", "dep" + (i + 1), "");
                // Blank keys leave a null slot, which BranchAdapter shows as an empty row and
                // never selects.
                if (depStr.length() > 0) {
                    String short_name = StringUtils.extractToken(depStr, 1, ',');
                    int yybCode = StringUtils.parseIntAtIndex(depStr, 3, ',');
                    // Field 3 is parsed to an int and then turned back into text, so the stored
                    // code is its decimal form.
                    depositNames[i] = short_name + "," + yybCode;
                }
            }
            branchAdapter = new BranchAdapter();
            yybSpinner.setAdapter(branchAdapter);
            // Selecting the row makes getView copy it into selectedDepItem and qlApp.yybCode.
            yybSpinner.setSelection(getBusinessCode());
        } else {
            yybLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 账户类型或安全方式选项
     */
    private class AuthOption {
        /**
         * For security modes, 0 selects captcha and 4 sends the entered token as safePwd; for
         * account types, 7 selects the customer-number label.
         */
        public int code;
        public String label = "";
    }

    /**
     * Builds the labels from the full "addr_trade_gp" list, not from the filtered addressList, and
     * marks the entry equal to gpAddress as current. Choosing an entry connects to that address
     * alone. When the list is null or empty, nothing is shown.
     */
    private void showServerPicker() {
        List<String> addresses = qlApp.spUtils.getStringList("addr_trade_gp");
        String current = qlApp.mConnectAddress.gpAddress;
        if (addresses != null && addresses.size() >= 1) {
            int mCurSelect = 0;
            List<String> labels = new ArrayList<String>();
            int i = 0;
            for (String address : addresses) {
                // The label is '|'-field 2 of the stored address text.
                String label = StringUtils.extractToken(address, 2, '|');
                if (TextUtils.equals(address, current)) {
                    mCurSelect = i;
                    label += " (当前连接服务器)";
                }
                labels.add(label);
                i += 1;
            }

            // Set before the dialog opens and cleared on choice or dismiss; connectTradeServer
            // clears it as well.
            addressSelecting = true;
            SingleChoiceDialog dialog = new SingleChoiceDialog(context);
            dialog.setDialogTitle("选择交易服务器");
            dialog.setData(labels, mCurSelect, new SingleChoiceDialog.OnChoiceListener() {
                @Override
                public void onChoiceSelected(String s, int index) {
                    List<String> addreslect = new ArrayList<String>();
                    addreslect.add(addresses.get(index));
                    DebugLog.logInfo("address==选择==>" + addreslect.get(0) + "");
                    // A one-element list makes the connection try only the picked server.
                    connectTradeServer(addreslect);
                    addressSelecting = false;
                }
            });
            // Covers closing the picker without a choice, so error dialogs are not suppressed
            // afterwards.
            dialog.setOnDismissListener(d -> addressSelecting = false);
            dialog.show();
        }
    }

    /**
     * 修改口令对话框
     */
    private void showChangePwdDialog() {
        // The inflated view is passed to modfiyPwd, which reads its three fields each time the
        // dialog's item listener fires.
        View view = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        MultiFunctionDialog pwdDialog = new MultiFunctionDialog(getActivity());
        pwdDialog.setDialogTitle("修改口令");
        pwdDialog.showCustomView(view, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String s, int i) {
                modfiyPwd(view);
            }
        });
        pwdDialog.show();
    }

    /**
     * 登录完成，保存账户信息并退出
     */
    private void finishLogin() {
        // Runs in this order: mark logged in, save the account and the history slot, post a sticky
        // LoginEvent (kept by EventBus for subscribers that register later), save time and branch,
        // start the heartbeat off the main thread, and close the activity.
        qlApp.isGpLogin = true;
        qlApp.spUtils.putEncryptedString("account_gp", accountName);
        saveAccountHistory();
        EventBus.getDefault().postSticky(new LoginEvent(2, 3));
        saveLoginTime();
        saveBusinessCode();
        new Thread(new Runnable() {
            @Override
            public void run() {
                qlApp.mTradegpNet.startHeartbeat();
            }
        }).start();
        // Closing the host activity ends the login screen; getActivity must still be attached
        // here.
        getActivity().finish();
    }

    /**
     * Reads the three fields of the dialog view. Each empty field, counted after trimming so
     * spaces alone are empty, stops with a toast, and so does a mismatch between the new and
     * confirm values. Only when every check passes is a request sent.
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

        // Kept so that result 25 can store the new token in mBasicInfo.CommandPassWord.
        commandPwd = newPwd;
        changePassword(pwd, newPwd, 4);
    }

    /**
     * Switches on resultCode and ignores requestCode, so both request-code-1 launches share these
     * cases.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getActivity();
        // 0 equals Activity.RESULT_CANCELED, so backing out of AuthCodeActivity or
        // AccountManageActivity closes the login screen.
        switch (resultCode) {
            case 0:
                getActivity().finish();
                break;
            case 577:
                // The full account is kept in fundAccount while the field shows only the masked
                // form, with the cursor moved to the end.
                fundAccount = data.getStringExtra("account_gp_zjzh");
                userEdit.setText(StringUtils.maskMiddle(data.getStringExtra("account_gp_zjzh")));
                userEdit.setSelection(userEdit.getText().toString().trim().length());
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // The login checks run in this order: network, empty account, empty password, captcha.
        // Each failure returns before any permission prompt or connection.
        switch (v.getId()) {
            case R.id.btn_login_trade:
                //登录交易
                String zjzh = userEdit.getText().toString().trim();//接收了输入框中的用户名
                tradePassword = pwdEdit.getText().toString().trim();//接收了输入框中的密码
                // Checked first, so an offline device sees the network message even when the
                // fields are empty.
                if(!DeviceInfoUtil.isNetworkAvailable(context)) {
                    showMessageDialog("请检查网络是否连接!");
                    return;
                }
                if(TextUtils.isEmpty(zjzh)) {
                    showToast("输入账户不能为空！");
                    return;
                }
                // accountName comes from StringUtils.fallbackIfMasked with the typed text and
                // fundAccount, which holds the unmasked account behind the masked field text.
                accountName = StringUtils.fallbackIfMasked(zjzh, fundAccount);
                if(TextUtils.isEmpty(tradePassword)) {
                    showToast("输入密码不能为空！");
                    return;
                }

                if(!verifyAuthCode())//校验验证码
                    return;

                // Without the permission, the request uses code 122, and login resumes in
                // onRequestPermissionsResult whether or not access is granted.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                    requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
                } else {
                    DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
                    qlApp.IMEI = DeviceInfoUtil.getImei(getActivity());
                    qlApp.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                    qlApp.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
                    qlApp.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
                    //连接交易服务器
                    connectTradeServer(addressList);
                }
                break;
            case R.id.layout_logingp_on:
                //修改登录刷新时间
                progressPopup = new LoginProgressPopup(getActivity(), 1);
                progressPopup.setAnimationStyle(R.style.PopupAnimation);
                if (progressPopup.isShowing()) {
                    progressPopup.dismiss();
                } else {
                    progressPopup.showAtLocation(gpLoginLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                    progressPopup.isShowing();
                    progressPopup.setListener(new LoginProgressPopup.OnLoginListener() {
                        @Override
                        public void onLogin(String values) {
                            // The chosen value is shown in minutes and persisted under
                            // "ProgressTimeGP_progress", which initAdapter reads back next time.
                            minuteView.setText(values + "分钟");
                            qlApp.spUtils.putEncryptedString("ProgressTimeGP_progress", values + "");
                            qlApp.ProgressTimeGP = values;
                        }
                    });
                }
                break;
            case R.id.iv_yyb2:
                //营业部
                yybSpinner.performClick();
                break;
            case R.id.iv_user:
                //查看账户
                Intent intent_alist = new Intent(getActivity(), AccountManageActivity.class);
                intent_alist.putExtra("from_which_page_account", 14);
                // The outcome comes back through onActivityResult: result code 577 fills the
                // account, and result code 0 closes the screen.
                startActivityForResult(intent_alist, 1);
                break;
            case R.id.iv_authCode:
                //点击验证码
                refreshCaptcha();
                break;
            case R.id.iv_accType:
                // The picker opens only when there is more than one option.
                if (accountTypes.size() <= 1) return;
                showAccountTypePicker(accountTypes);
                break;
            case R.id.bt_check:
                //点击验证码方式
                if(authTypes.size() <= 1) return;
                // Like the account-type case, this needs at least two modes; with one,
                // setupAuthMode hides the button in captcha mode.
                showAuthTypePicker(authTypes);
                break;
            case R.id.tv_clear://清除按钮
                userEdit.setText("");
                break;
        }
    }

    /**
     * Delivered on the main thread because applyBrokerInfo updates views; an event without broker
     * info is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent brokersEvent) {
        BrokersInfo brokersInfo = brokersEvent.getBrokers();
        if(brokersInfo == null) return;
        applyBrokerInfo(brokersInfo);
        // Persisted so that initBrokers can rebuild the same broker on the next start.
        qlApp.spUtils.putInt("brokers_code", brokersInfo.qsdm);
        qlApp.spUtils.putEncryptedString("brokers_name", brokersInfo.qsName);
    }
    /**
     * Only request code 122 is handled. Either outcome connects with addressList, so denial
     * changes only the device fields sent with the login request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122: {
                //权限申请回调
                //如果用户取消，permissions可能为null, grantResults[0]可能为-1
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted: the same device reads as the already-granted branch in
                    // onClick.
                    qlApp.IMEI = DeviceInfoUtil.getImei(getActivity());
                    qlApp.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                    qlApp.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
                    qlApp.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
                    connectTradeServer(addressList);
                } else {
                    //用户拒绝了
                    qlApp.IMEI = "NoPermissionGetIMEI";
                    // Denial sends fixed marker text for IMEI and IMSI, and blanks ICCID and the
                    // line number.
                    qlApp.IMSI = "NoPermissionGetIMSI";
                    qlApp.ICCID = "";
                    qlApp.LINENUMBER = "";
                    connectTradeServer(addressList);
                }
                return;
            }
        }
    }

    /**
     * Depends on rootView, qlApp and iniFile, which are already set, and ends by binding the click
     * listeners, so the views must be found first.
     */
    @Override
    public void findViews() {
        //不需要标题
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        // The default of 0 keeps the captcha row hidden when the key is missing.
        authCodeSwitch = iniFile.getInt("LoginAuthCode", "authcode", 0);//获取验证码开关配置

        titleView = rootView.findViewById(R.id.tv_title);
        backView = rootView.findViewById(R.id.tv_back);
        qsNameView = rootView.findViewById(R.id.tv_qs);
        brokerIcon = rootView.findViewById(R.id.iv_qsicon);
        userEdit = rootView.findViewById(R.id.et_user);
        pwdEdit = rootView.findViewById(R.id.et_pwd);
        accTypeView = rootView.findViewById(R.id.tv_type);
        loginButton = rootView.findViewById(R.id.btn_login_trade);
        gpLoginLayout = rootView.findViewById(R.id.layout_logingp_on);
        minuteView = rootView.findViewById(R.id.tv_logingp_minute);
        yybSpinner = rootView.findViewById(R.id.spinner_yyb);
        TextView yybText = rootView.findViewById(R.id.tv_yyb);
        yybLayout = rootView.findViewById(R.id.rl_yyb_code);
        yybIcon = rootView.findViewById(R.id.iv_yyb2);
        userIcon = rootView.findViewById(R.id.iv_user);
        authCodeEdit = rootView.findViewById(R.id.et_authCode);
        authCodeIcon = rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = rootView.findViewById(R.id.rl_login_authcode);
        clearButton = rootView.findViewById(R.id.tv_clear);
        accountStore = PreferenceHelper.getInstance(getActivity());
        // Restores the slot counter that saveAccountHistory writes, so new records continue after
        // the last used slot.
        qlApp.COUNTGP = qlApp.spUtils.getInt("GPACCOUNTVELUE");
        authCheckButton = rootView.findViewById(R.id.bt_check);
        userEdit.addTextChangedListener(authTextWatcher);//添加监听事件
        //账号密码
        pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // All listeners route to onClick; ids without a case there get no action.
        bindClickListeners();
    }

    /**
     * Runs only when the ini qsdm is exactly 0; a missing key gives -1 and returns at once. A
     * saved broker code rebuilds BrokersInfo and applies it, which also reloads account types and
     * addresses.
     */
    public void initBrokers() {
        int getIniQsdm = iniFile.getInt("login", "qsdm", -1);//qsdm上的交易缺省配置
        // Returning here skips both the broker restore and the rl_account listener.
        if (getIniQsdm!=0) return;
        int brokers_code = qlApp.spUtils.getInt("brokers_code");//证券商代码
        // 0 is taken as no saved broker, so the name field shows the prompt to pick one.
        if (brokers_code != 0) {

            qlApp.mBrokersInfo = new BrokersInfo();
            qlApp.mBrokersInfo.qsdm = qlApp.spUtils.getInt("brokers_code");
            qlApp.mBrokersInfo.qsName = qlApp.spUtils.getString("brokers_name");

            applyBrokerInfo(qlApp.mBrokersInfo);
        } else {
            qsNameView.setText("请选择券商");
        }
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        // Once a broker is set and trade login is active, the broker row stops opening the picker.
        if(qlApp.mBrokersInfo == null || !qlApp.isTradeLogin) {
            rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }


    /**
     * userIcon is bound twice; the second call replaces the same listener.
     */
    protected void bindClickListeners() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        gpLoginLayout.setOnClickListener(this);
        yybLayout.setOnClickListener(this);
        yybIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeIcon.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        authCheckButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
    }

    /**
     * Creates the trade connection from the given addresses, routes its messages to this
     * fragment's handler, and either starts the worker or, if it is already running, sends the
     * trade connect. Loading stays up until a result message dismisses it. Result 100 with arg1 0
     * is where the login request then goes out.
     */
    private void connectTradeServer(List<String> addresses) {
        // Cleared here too, because a choice in the picker leads straight into this method.
        addressSelecting = false;
        //链接交易服务器
        showLoading("登录中，请稍侯...");
        qlApp.initGpTradeNet(addresses);
        // A null connection after init means no usable address, so loading is closed and nothing
        // is sent.
        if (qlApp.mTradegpNet == null) {
            showToast("无股票交易连接地址");
            dismissLoading();
            return;
        }
        // Set before any connect call, so the first response already reaches handleResultMessage.
        qlApp.mTradegpNet.setHandler(handler);
        //未连接则先建立连接
        DebugLog.logInfo(TAG, "是否断开连接：" + qlApp.mTradegpNet.checkWorker());
        // The worker check decides between a full connect and a connect on the existing worker.
        if (!qlApp.mTradegpNet.checkWorker()) {
            qlApp.mTradegpNet.connectWithVersion();
        } else {
            qlApp.mTradegpNet.connectTrade("20090514.01");
        }
    }

    /**
     * Each SDX request below resets the handler and identifies the account by ZJZH and PassWord
     * from mBasicInfo, so it needs a completed login. This one returns the pressed dialog key as
     * the mutual value.
     */
    private void sendMutualValue(String key){
        app.mTradegpNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.mutualValue = key;
        app.mTradegpNet.querySdxG(sdxInfo);
    }

    /**
     * Sends the protocol index from QQBIniURL; the question, answer and paper results that follow
     * reuse protocolIndex.
     */
    private void requestProtocol(String index){
        app.mTradegpNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = index;
        app.mTradegpNet.querySdxE(sdxInfo);
    }

    /**
     * Called from the result 36 handler after the questions are stored, so the answers have
     * entries to attach to.
     */
    private void requestRiskAnswers(String index) {
        app.mTradegpNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = index;
        app.mTradegpNet.querySdxD(sdxInfo);
    }

    /**
     * Called from the result 37 handler; result 39 then opens RiskCheckActivity with the collected
     * questions.
     */
    private void requestRiskPaper(String index) {
        app.mTradegpNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = index;
        app.mTradegpNet.querySdxB(sdxInfo);
    }


    /**
     * 修改密码
     */
    private void changePassword(String pwd, String newPwd, int pwdType) {
        // Sends the logged-in account and current password together with the old and new values;
        // result 25 reports success.
        qlApp.mTradegpNet.setHandler(handler);
        ModfiyPwdBean modfiyPwdBean = new ModfiyPwdBean();
        modfiyPwdBean.zjzh = qlApp.gpAccountInfo.mBasicInfo.ZJZH;
        modfiyPwdBean.tradePwd = qlApp.gpAccountInfo.mBasicInfo.PassWord;
        modfiyPwdBean.pwd = pwd;
        modfiyPwdBean.newPwd = newPwd;
        modfiyPwdBean.pwdType = pwdType;
        qlApp.mTradegpNet.changePassword(modfiyPwdBean);
    }

    /**
     * 提示框
     */
    private void showErrorDialog(final String content) {
        // Does nothing while the server picker is open. Any dialog already showing is replaced, so
        // only one error dialog is ever visible. OK opens the server picker so that another
        // address can be tried, and exceptions from showing are only logged.
        if(addressSelecting) return;
        try {
            // Cancelling and dropping the old dialog first keeps the 102 check, which tests
            // errorDialog, accurate.
            if (errorDialog != null && errorDialog.isShowing()) {
                errorDialog.cancel();
                errorDialog.dismiss();
                errorDialog = null;
            }
            //提示框
            errorDialog = new DialogUtils(context, "提示", content, null, true);
            errorDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    errorDialog.dismiss();
                }

                @Override
                public void onClickOk() {
                    // The picker opens before dismiss, and showServerPicker sets addressSelecting,
                    // so this dialog cannot reopen itself.
                    showServerPicker();
                    errorDialog.dismiss();
                }
            });
            errorDialog.show();
        } catch (Exception e) {
            //如果是this已经泄露，此处会抛异常
            DebugLog.logError(TAG + "--->DialogShow:" + e.toString());
        }
    }

    @Override
    public int getLayoutId() {
        // Also initialises qlApp and iniFile for the rest of the fragment, since findViews and
        // initAdapter read both.
        qlApp = app;
        iniFile = qlApp.getMIniFile();//获取服务器的ini文件
        // With the SMS switch on and no saved phone, AuthCodeActivity opens first; cancelling it
        // returns result code 0, which closes this screen.
        if(iniFile.getInt("SmsSwitch", "switch", 0) == 1 && TextUtils.isEmpty(qlApp.spUtils.getString("phone"))) {
            Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
            intent.putExtra("from_which_page", 10);
            startActivityForResult(intent, 1);
        }
        return R.layout.ql_activity_login_gp;
    }

    @Override
    public void initAdapter() {
        // When a broker is restored, applyBrokerInfo already calls loadAccountTypes, so account
        // types can load twice here; the second pass reads the same config.
        initBrokers();
        loadAccountTypes();
        titleView.setText(R.string.ql_gp_trade_login);
        // The full saved account goes to fundAccount while the field shows only the masked form.
        String zjzh=app.spUtils.getString("account_gp");
        if(!TextUtils.isEmpty(zjzh)) {
            fundAccount = zjzh;
            userEdit.setText(StringUtils.maskMiddle(zjzh));
            userEdit.setSelection(userEdit.getText().toString().trim().length());
        }
        // The captcha row is shown and the first captcha generated only when the switch is 1,
        // which guarantees captchaValue for verifyAuthCode.
        if (authCodeSwitch == 1) {//如果验证码开关允许
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshCaptcha();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        // A saved value wins; otherwise the current qlApp.ProgressTimeGP is shown unchanged.
        String values = qlApp.spUtils.getString("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(values)) {
            minuteView.setText(values + "分钟");
            qlApp.ProgressTimeGP  = values;
        } else {
            minuteView.setText(qlApp.ProgressTimeGP + "分钟");
        }
        // Computed at setup; a later broker change rewrites "addr_trade_gp" and this list.
        addressList = filterAddresses(qlApp.spUtils.getStringList("addr_trade_gp"),
                qlApp.spUtils.getString("select_addr_trade_gp"));
    }


    /**
     * Handles connection and login results. What 100 does depends on arg1: 0 sends the login
     * request, 1 completes login, 25 confirms the token change, and 36, 37 and 39 carry the risk
     * test data. Codes 102, 107 and 205 report failures and refresh the captcha.
     */
    @Override
    public void handleResultMessage(Message message) {
        switch (message.what) {
            case 100:
                int result = message.arg1;
                // The fields are read again at this point, so edits made while connecting are what
                // gets sent.
                if(result == 0) {
                    tradePassword = pwdEdit.getText().toString().trim();//接收了输入框中的密码
                    commandPwd = authCodeEdit.getText().toString().trim();//接收了输入框中的认证口令
                    startLogin(accountName, tradePassword, accountType);
                } else if(result == 1){//交易登录成功
                    dismissLoading();
                    // The session records the mode, type and secrets actually used, which the
                    // later SDX and password requests read.
                    qlApp.gpAccountInfo.mBasicInfo.safeType = safeType;
                    qlApp.gpAccountInfo.mBasicInfo.accountType = accountType;
                    qlApp.gpAccountInfo.mBasicInfo.PassWord = tradePassword;
                    qlApp.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;

                    // When SDX is off, login continues directly; when it is on, a non-empty
                    // AccountHint is shown first, and its OK button leads to showRiskInfo.
                    if(app.gpSdxEnable) {
                        String accountHint = app.gpAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(accountHint)) {
                            Bundle b = new Bundle();
                            b.putString("dialog_content", accountHint);
                            b.putString("dialog_button", getString(R.string.ql_ok));
                            SdxDialogFragment dialog = SdxDialogFragment.newInstance(b);
                            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                                @Override
                                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                                    dialog.dismiss();
                                    showRiskInfo();
                                }
                            });
                            dialog.show(getFragmentManager(), "accounthint");
                        } else {
                            showRiskInfo();
                        }
                    }else {
                        handleLoginType();
                    }
                }else if(result == 25) {
                    // finishLogin already saves the time and branch and closes the activity, so
                    // the next three calls repeat that work.
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    qlApp.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    finishLogin();
                    //存入上次登录的时间
                    saveLoginTime();
                    saveBusinessCode();
                    getActivity().finish();
                }else if(result == 36) {//取试题
                    DebugLog.logError(TAG, "handlerRecvMsg: 取试题信息成功");
                    // Rows are read in order, and each becomes one question whose order number
                    // starts at 1.
                    RecordSet rs = (RecordSet) message.obj;
                    riskQuestions.clear();
                    for (int i = 0, j = rs.getCount(); i < j; i++) {
                        rs.getNumber(i);
                        int question_NO = rs.getLength(682);//问题编号
                        String question_content = rs.getText(685);//问题描述
                        RiskCheckData data = new RiskCheckData();
                        data.questNo = question_NO;
                        // Order numbers are 1-based, so the third row becomes orderNum 3 with a
                        // title starting "3、".
                        data.orderNum = i + 1;
                        data.title = data.orderNum + "、" + question_content;
                        riskQuestions.add(data);
                    }
                    requestRiskAnswers(protocolIndex);
                }else if(result == 37) {//取答案
                    DebugLog.logError(TAG, "handlerRecvMsg: 取取答案信息成功");
                    RecordSet rs = (RecordSet) message.obj;
                    for (int i = 0, j = rs.getCount(); i < j; i++) {
                        rs.getNumber(i);
                        String answer_content = rs.getText(687);//答案描述
                        int question_NO = rs.getLength(682);//问题编号
                        // Answers are attached to the question with the same number; answers with
                        // no matching question are dropped.
                        RiskCheckData data = RiskCheckData.getDataFromQuestNo(question_NO, riskQuestions);
                        if (data != null) {
                            data.chooseItem.add(answer_content);
                        }
                    }
                    requestRiskPaper(protocolIndex);
                }else if(result == 39) {//取试卷
                    DebugLog.logError(TAG, "handlerRecvMsg: 取试卷信息成功");
                    RecordSet rs = (RecordSet) message.obj;
                    String paper_title = rs.getText(693);//试卷题目
                    try {
                        Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                        Bundle b = new Bundle();
                        b.putString("paper_title",paper_title);//试卷题目
                        b.putString("protical_index",protocolIndex);//协议索引
                        b.putInt("from_where", 2);//判断从哪里进入风险测评界面
                        // The cast holds because the field is an ArrayList.
                        b.putSerializable("paper_item", (Serializable) riskQuestions);
                        intent.putExtras(b);
                        getActivity().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 102://登录交易服务器失败
                if (message.obj instanceof String) {
                    String data = (String) message.obj;
                    // When the ini qsdm is 34 and the error reports a machine binding, login is
                    // retried once in mode 1; the safeType != 1 guard stops a second retry, and
                    // loading stays up for it.
                    if (app.getMIniFile().getInt("login", "qsdm", 0) == 34 && data.contains("您的账户已做过机器绑定") && safeType != 1) {
                        DebugLog.logError("您的账户已做过机器绑定");
                        safeType = 1;//设置安全策略为口令方式
                        startLogin(accountName, tradePassword, accountType);
                        return;
                    }
                    dismissLoading();
                    // A connection failure gets the dialog that offers the server picker; other
                    // errors get a message only when no error dialog is already showing.
                    if (data.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                    /**验证码和口令框不弹窗解决方案***/
                    if(errorDialog == null || !errorDialog.isShowing())
                        showMessageDialog((String)message.obj);
                }
                // The returns above skip this, so only the plain-message and non-text paths get a
                // new captcha.
                refreshCaptcha();
                break;
            case 107://登录交易
                // Any 107 marks the stock login as not done, whatever follows.
                app.isGpLogin = false;
                dismissLoading();
                // arg1 1 takes the connection-failure path with the server picker; other values
                // show only the text.
                if (message.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else if (message.obj instanceof String) {
                    String data = (String) message.obj;
                    showToast(data);
                }
                refreshCaptcha();
                break;
            case 205:
                dismissLoading();
                String info;
                // The network check separates a server problem, which offers the picker, from an
                // offline device, which gets only a toast.
                if (DeviceInfoUtil.isNetworkAvailable(context)) {
                    info = "连接交易服务器失败!";
                    showErrorDialog(info);
                } else {
                    info = "网络连接异常,请检查网络";
                    Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
                }
                refreshCaptcha();
                break;
        }
    }

    /**
     * 选择认证方式
     *
     * @param authTypes
     */
    private void showAuthTypePicker(final SparseArray<AuthOption> authTypes) {
        // The current mode's row is preselected; if no code matches, row 0 is.
        String[] items = new String[authTypes.size()];
        int s = 0;
        for (int i = 0; i < authTypes.size(); i++) {
            if (authTypes.get(i).code == safeType) s = i;
            items[i] = authTypes.get(i).label;
        }
        MultiFunctionDialog listDialog = new MultiFunctionDialog(getActivity());
        listDialog.showListWithSelection(items, s, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String s, int i) {
                // Persisted under "auth_code_gp", where setupAuthMode reads it back; the field and
                // UI follow the chosen code the same way setupAuthMode does, and captcha mode also
                // gets a fresh image.
                qlApp.spUtils.putInt("auth_code_gp", authTypes.get(i).code);
                GpTradeLoginFragment.this.safeType = authTypes.get(i).code;
                if (authTypes.get(i).code == 0) {//如果选择验证码方式
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeEdit.setHint("请输入验证码");
                    refreshCaptcha();
                } else {//如果选择口令方式
                    authCodeIcon.setVisibility(View.GONE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
                authCheckButton.setText(s);
            }
        });
        listDialog.show();
    }

    /**
     * 选择账户类型
     *
     * @param accountTypes
     */
    private void showAccountTypePicker(final SparseArray<AuthOption> accountTypes) {
        // The current account type's row is preselected; if no code matches, row 0 is.
        String[] items = new String[accountTypes.size()];
        int s = 0;
        for (int i = 0; i < accountTypes.size(); i++) {
            if (accountTypes.get(i).code == accountType) s = i;
            items[i] = accountTypes.get(i).label;
        }
        MultiFunctionDialog listDialog = new MultiFunctionDialog(getActivity());
        listDialog.showListWithSelection(items, s, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String s, int i) {
                // Persisted under "account_type_gp", where loadAccountTypes reads it back on the
                // next setup.
                qlApp.spUtils.putInt("account_type_gp", accountTypes.get(i).code);
                GpTradeLoginFragment.this.accountType = accountTypes.get(i).code;
                if (accountTypes.get(i).code == 7) {
                    accTypeView.setText("账户类型(客户号)");
                } else {
                    accTypeView.setText("账户类型(资金账号)");
                }
            }
        });
        listDialog.show();
    }

    /**
     * The request is passed to CallbackUtil.execute; the IP is read inside that callback.
     */
    public void startLogin(final String accountName, final String accountPassword, final int accType) {
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                // The arguments are captured as finals, so later field changes do not alter this
                // request.
                sendLoginRequest(accountName, accountPassword, accType, DeviceInfoUtil.getIpAddress());
            }
        });
    }

    /**
     * 登录请求
     *
     * @param accountName
     * @param accountPwd
     * @param accType
     * @param ip
     */
    private void sendLoginRequest(String accountName, String accountPwd, int accType, String ip) {
        qlApp.mTradegpNet.setHandler(handler);
        TradeLoginBean tradeLoginBean = new TradeLoginBean();
        tradeLoginBean.type = accType;
        tradeLoginBean.att = 0;
        tradeLoginBean.market = 0;
        tradeLoginBean.account = accountName;
        tradeLoginBean.tradePwd = accountPwd;
        tradeLoginBean.phone = qlApp.spUtils.getString("phone");
        tradeLoginBean.ip = ip;
        tradeLoginBean.mac = DeviceInfoUtil.getMacAddress2(getActivity());
        tradeLoginBean.imei = qlApp.IMEI;
        tradeLoginBean.imsi = qlApp.IMSI;
        tradeLoginBean.iccid = qlApp.ICCID;
        tradeLoginBean.lineNumber = qlApp.LINENUMBER;
        tradeLoginBean.version = "V5.4.0.63(20210309)";
        // Comes from the branch spinner's selected row through BranchAdapter.getView.
        tradeLoginBean.code_yyb = qlApp.yybCode;
        tradeLoginBean.phoneOs = android.os.Build.MODEL+","+ Build.VERSION.RELEASE;

        // Only mode 4 sends the entered token as safePwd; every other mode sends an empty safePwd
        // with its own code.
        if(safeType == 4) {
            tradeLoginBean.safeType = safeType;
            tradeLoginBean.safePwd = authCodeEdit.getText().toString().trim();
        }else{
            tradeLoginBean.safeType = safeType;
            tradeLoginBean.safePwd = "";
        }
        // Set from the base ver value that loadAccountTypes read from the broker config.
        tradeLoginBean.fileVersion = qlApp.fileVersion;
        qlApp.mTradegpNet.login(tradeLoginBean);
        //存起来,再登录验证码修改登录交易为Gp使用
        qlApp.spUtils.putEncryptedString("gplogin_info",new Gson().toJson(tradeLoginBean));
    }

    /**
     * 设置券商信息
     *
     * @param brokersInfo
     */
    private void applyBrokerInfo(BrokersInfo brokersInfo) {
        // Applies a broker. It shows the name and icon, then collects the addresses whose text
        // contains the broker name and not "期权", from both the server "addr_list" preference and
        // the bundled brokers.cfg. It stores them, narrows addressList, and reloads the broker
        // config and account types.
        qsNameView.setText(brokersInfo.qsName);
        qlApp.mBrokersInfo = brokersInfo;
        String values = "appicon_" + brokersInfo.qsdm;
        // Looks up a mipmap named "appicon_" plus qsdm; 0 means none exists, so the generic
        // login_icon is used.
        int imgId = getResources().getIdentifier(values, "mipmap", context.getPackageName());
        DebugLog.logInfo(TAG, "imgId:" + imgId);
        brokerIcon.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);
        Set<String> addrsSet = new HashSet();
        String serverAddrList = qlApp.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            DebugLog.logInfo(TAG, "serverAddrList=" + serverAddrList);
            // The count of '|' characters sets how many addrN keys are tried; for example, three
            // '|' characters make the loop try addr1 to addr3.
            int count = countOccurrences(serverAddrList, "|");//从服务器中查找不同券商的地址
            for (int c1 = 1; c1 <= count; c1++) {
                String serveraddr = StringUtils.extractField(serverAddrList, "addr" + c1, '=', ',');
                // The first missing key ends the scan, so entries after a gap are never read.
                if (TextUtils.isEmpty(serveraddr)) break;
                // Only entries whose text contains the broker name and does not contain "期权" are
                // kept; the whole entry is taken as the address.
                if (serveraddr.contains(brokersInfo.qsName) && !serveraddr.contains("期权")) {
                    DebugLog.logInfo(TAG, "serveraddr:" + serveraddr);
                    addrsSet.add(serveraddr);
                }
            }
        }
        // The bundled list is always merged in, so a broker without server addresses can still get
        // local ones.
        IniFile addrFile = new IniFile();
        addrFile.parse(addrFile.readAsset(context, "brokers.cfg"));//从本地中找不同券商的地址
        String addrList = addrFile.getValue("addr_list", "add", "");
        DebugLog.logInfo(TAG, "addrList=" + addrList);
        // Same counting and gap rule as the server list above.
        int count1 = countOccurrences(addrList, "|");
        for (int c1 = 1; c1 <= count1; c1++) {
            String localaddr = StringUtils.extractField(addrList, "addr" + c1, '=', ',');
            if (TextUtils.isEmpty(localaddr)) break;
            if (localaddr.contains(brokersInfo.qsName) && !localaddr.contains("期权")) {
                DebugLog.logInfo(TAG, "localaddr:" + localaddr);
                addrsSet.add(localaddr);
            }
        }
        List<String> allList = new ArrayList<>();
        // HashSet removes duplicate entries but has no defined iteration order, so the stored
        // address order can differ between runs.
        allList.addAll(addrsSet);//合并，设置服务器和本地交易地址，取了不一样的地址
        for (String string: allList) {
            DebugLog.logInfo(TAG, "Final addr--->" + string);
        }
        // The full list is saved for showServerPicker, while addressList below may be narrowed to
        // one entry.
        qlApp.spUtils.putStringList(allList, "addr_trade_gp");
        // Recomputed here because initAdapter's copy was built from the previous broker's list.
        addressList = filterAddresses(allList, qlApp.spUtils.getString("select_addr_trade_gp"));
        DebugLog.logInfo(TAG, "读取配置文件:" + ("trade_server" + brokersInfo.qsdm + ".ini"));
        // The config is reset before reloading so that tradeConfig comes from the new broker's
        // file.
        qlApp.resetConfigurationFile();
        tradeConfig = qlApp.getTradeCfg();//通过券商号确定了配置文件
        loadAccountTypes();
    }

    /**
     * 查找选中的交易地址，找不到时返回全部地址
     * @param addressLists
     * @param address
     * @return
     */
    private List<String> filterAddresses(List<String>addressLists,String address) {
        // Returns a one-element list with the first entry that contains the selected text. With no
        // selection, or with no match, the input list itself comes back. For example,
        // ["A|x","B|y"] with "B" gives ["B|y"], and with "" gives the input.
        List<String> list=new ArrayList<>();
        if (!TextUtils.isEmpty(address)) {
            for (String s : addressLists) {
                if (s.contains(address)) {
                    list.add(s);
                    break;
                }
            }
        }
        // Empty means no selection or no match; returning the input lets connectTradeServer try
        // every address.
        if (list.size() == 0) {
            return addressLists;
        }
        return list;
    }

    /**
     * 统计出现次数
     * @param str
     * @param sub
     * @return
     */
    private int countOccurrences(String str, String sub) {
        // Starting at -2 makes the first search begin at -1, which indexOf treats as 0.
        int count = 0, fromIndex = -2;
        // Each search starts one past the last hit, so "a|b|c" with "|" finds index 1, then index
        // 3, then -1, giving 2; overlapping matches are counted as well.
        while ((fromIndex = str.indexOf(sub, fromIndex + 1)) != -1) {
            count++;
        }
        return count;
    }
}
