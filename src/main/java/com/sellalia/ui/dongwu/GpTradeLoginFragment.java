/*
 * Runs the stock trading login screen. It collects the account, password and an optional captcha
 * or command code, connects to a trade server picked from saved and bundled address lists, and
 * sends the login request. Replies come back through handleResultMessage, keyed on msg.what and
 * msg.arg1, and each reply starts the next step: connect, then login, then optional risk notices,
 * a command password change, or a risk questionnaire fetched in three requests. Picking a broker
 * (applyBroker) rebuilds the address list and reloads the trade config, which loadAccountTypes
 * reads to fill the account-type and security-type options. Shared state lives on qlApp
 * (connection, account info, device identifiers) and in preferences. getLayoutId sets qlApp and
 * iniFile, so it has to run before findViews and initAdapter.
 */
package com.sellalia.ui.dongwu;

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

import trade.protocol.RecordSet;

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
import com.sellalia.login.LoginRouterFragment;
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
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Each request method here first points qlApp.mTradegpNet at this fragment's handler, so its
 * replies reach handleResultMessage. onClick dispatches by view id for the views bound in
 * bindListeners and initBrokers.
 */
public class GpTradeLoginFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Preference store holding the login history slots named GP_Account<n>, read and written
     * through AccountStore.
     */
    public PreferenceHelper accountStore;
    public Gson gson = new Gson();
    LoginProgressPopup popupWindow;
    protected IniFile zhongtaiIni;
    private RelativeLayout yybLayout;
    private Spinner yybSpinner;
    private YybAdapter yybAdapter = null;
    /**
     * Static, so the branch list built by initYybSpinner is shared by every instance of this
     * fragment. Each entry is "name,code", or null when its depN key was empty.
     */
    private static String[] depOptions = null;
    /**
     * 1 when the trade config asks for a branch, otherwise -1. It controls both the branch row's
     * visibility and whether saveBusinessCode stores anything.
     */
    private int needBusinessCode = -1;
    private String selectedYyb = "";
    /**
     * Index of the row YybAdapter last rendered as the spinner selection; persisted as
     * Busines_Code after a successful login.
     */
    private int selectedYybIndex = -1;
    /**
     * Holds the account actually sent at login, after fallbackIfMasked. The broker-34 retry in
     * handleResultMessage and the history update both reuse it together with tradePwd.
     */
    private String account;
    private String tradePwd;
    private ImageView userIcon;
    private EditText authCodeInput;
    private ImageView authCodeIcon;
    private RelativeLayout authCodeLayout;
    /**
     * Text of the current image captcha, compared against the typed value in validateAuthInput.
     */
    private String authCodeValue;
    private Button authTypeButton;
    /**
     * Account type code sent in the login request. Code 7 is labelled as customer number; any
     * other code is labelled as fund account.
     */
    private int accountType;
    /**
     * Security type code. 0 uses the local image captcha, and 4 sends the typed command code as
     * safePwd. A machine-binding error on broker 34 forces it to 1.
     */
    private int safeType;
    /**
     * New command password typed in the change dialog, or the code typed when the channel opens;
     * copied into mBasicInfo.CommandPassWord.
     */
    private String commandPwd;
    private TextView clearText;
    private TextView brokerNameText;
    private ImageView brokerIcon;
    private int authCodeSwitch = -1; //是否启用验证码登录  0表示不启用  1表示启用
    private CaptchaGenerator authCodeGenerator = new CaptchaGenerator();
    private IniFile tradeCfg = null;
    /**
     * Options parsed by loadAccountTypes, keyed 0..n-1 in config order, so a row's position in the
     * choice dialog equals its key.
     */
    private SparseArray<AuthOption> accountTypeOptions = new SparseArray();
    /**
     * Security options parsed by loadAccountTypes, keyed the same way as accountTypeOptions.
     */
    private SparseArray<AuthOption> authOptions = new SparseArray();
    private TextView titleText;
    private TextView backText;
    private EditText accountInput;
    private EditText pwdInput;
    private TextView accountTypeText;
    private Button loginButton;
    private LinearLayout loginMinuteLayout;
    private TextView minuteText;
    private ImageView yybIcon;
    private QlMobileApp qlApp;
    /**
     * Addresses used for the next connect: either the single saved preferred address or the
     * broker's whole list, as chosen by filterAddresses.
     */
    private List<String> addrList;
    private DialogUtils dialog;
    private boolean addrDialogOpen;
    /**
     * Questionnaire built across replies 36 and 37 and handed to RiskCheckActivity on reply 39. It
     * is cleared at the start of each fetch.
     */
    private List<RiskCheckData> riskQuestions = new ArrayList();
    /**
     * One-character protocol index cut from QQBIniURL. All three questionnaire requests reuse it,
     * and it is also passed to RiskCheckActivity.
     */
    private String protocolIndex;
    /**
     * Full account number behind the masked text in accountInput. It is set from the saved account
     * or from the account manager's result.
     */
    private String zjzhAccount;
    /**
     * The tag is taken from LoginRouterFragment's simple name, so this fragment's log lines carry
     * that class name.
     */
    private static final String logTag = LoginRouterFragment.class.getSimpleName();

    /**
     * Shows the server's risk notice and maps the pressed button key to the next step, using
     * ForceRiskBJ and MutualBJ from the basic account info. With no notice text it goes straight
     * to loginOrChangePwd.
     */
    private void showRiskDialog() {
        final String riskInfo = app.gpAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
            Bundle args = new Bundle();
            args.putString("dialog_content", riskInfo);
            args.putString("dialog_button", app.gpAccountInfo.mBasicInfo.MutualInfo);
            final SdxDialogFragment sdxDialog = SdxDialogFragment.newInstance(args);
            final String forceRiskBj = app.gpAccountInfo.mBasicInfo.ForceRiskBJ;
            sdxDialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                // Trace of the cases. ForceRiskBJ empty or "0": any key except "0" continues. "1":
                // keys "1"/"2" continue, and "3"/"4" open the URL or the questionnaire. "2": the
                // key is also reported with sendSdxMutual when MutualBJ is "1", and key "0" is
                // reported without continuing. Keys "3" and "4" never call loginOrChangePwd, so
                // the screen stays open.
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                    sdxDialog.dismiss();
                    // There is no return after loginOrChangePwd here, but the later checks for "1"
                    // and "2" cannot match this mode, so nothing more runs.
                    if (TextUtils.isEmpty(forceRiskBj) || "0".equals(forceRiskBj)) {
                        if ("0".equals(button.key))
                            return;
                        loginOrChangePwd();
                    }
                    if ("1".equals(forceRiskBj)) {
                        if ("0".equals(button.key))
                            return;
                        if ("1".equals(button.key) || "2".equals(button.key))
                            loginOrChangePwd();
                        else if ("3".equals(button.key) || "4".equals(button.key)) {
                            // A value starting with http is opened in an external viewer. Anything
                            // else is read as comma-separated, and the first character of its
                            // second field becomes protocolIndex; for example, "x,3y" gives "3",
                            // which starts the questionnaire fetch.
                            String url = app.gpAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(url)) {
                                if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(url);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                } else {
                                    // Needs at least two comma fields and a non-empty second one.
                                    // The result stays in protocolIndex for requestRiskAnswers and
                                    // requestRiskPaper.
                                    protocolIndex = url.split(",")[1].substring(0, 1);
                                    DebugLog.logDebug(logTag, "mutualInfoClick: " + protocolIndex);
                                    requestRiskQuestions(protocolIndex);
                                }
                            }
                            return;
                        }
                    }

                    // Read only in mode "2", where a value of "1" means the chosen key is sent to
                    // the server before the flow continues.
                    final String mutualBj = app.gpAccountInfo.mBasicInfo.MutualBJ;
                    if ("2".equals(forceRiskBj)) {
                        if ("0".equals(button.key)) {
                            if ("1".equals(mutualBj))
                                sendSdxMutual(button.key);
                        } else if ("1".equals(button.key) || "2".equals(button.key)) {
                            if ("1".equals(mutualBj)) {
                                sendSdxMutual(button.key);
                                loginOrChangePwd();
                            } else loginOrChangePwd();
                        } else if ("3".equals(button.key) || "4".equals(button.key)) {
                            String url = app.gpAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(url)) {
                                if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(url);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                } else {
                                    protocolIndex = url.split(",")[1].substring(0, 1);
                                    DebugLog.logDebug(logTag, "mutualInfoClick: " + protocolIndex);
                                    requestRiskQuestions(protocolIndex);
                                }
                            }
                            return;
                        }
                    }
                }
            });
            // Shown through the fragment manager under the tag riskInfo. The listener dismisses it
            // before acting on the key.
            sdxDialog.show(getFragmentManager(), "riskInfo");
        } else loginOrChangePwd();
    }

    /**
     * Returns false with a message only when the captcha switch is 1, the security type is 0, and
     * the trimmed input is empty or differs from authCodeValue. The comparison is case-sensitive.
     * Any other security type, or a disabled captcha, passes.
     */
    private boolean validateAuthInput() {
        if (safeType == 0) {
            String authInput = authCodeInput.getText().toString().trim();
            if (authCodeSwitch == 1) {
                if (authInput.length() < 1) {
                    showMessageDialog("请输入验证码!");
                    return false;
                } else if (!authCodeValue.equals(authInput)) {
                    // A wrong guess replaces the captcha, so the user has to read the new image.
                    showMessageDialog("验证码不正确!");
                    refreshAuthCode();
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Generates a new four-character code and shows its image on authCodeIcon. In debug builds
     * with security type 0 the code is typed in for the user, and other types leave the field
     * alone; in other builds the field is cleared.
     */
    private void refreshAuthCode() {
        authCodeValue = authCodeGenerator.generateCode(4);
        authCodeIcon.setBackgroundDrawable(authCodeGenerator.createCaptchaImage(authCodeValue));
        authCodeGenerator.createCaptchaImage(authCodeValue).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (safeType == 0) authCodeInput.setText(authCodeValue);
        } else authCodeInput.setText("");
    }

    /**
     * Returns the branch index that saveBusinessCode cached under Busines_Code; used to restore
     * the spinner selection.
     */
    private int getBusinessCode() {
        int yybCode = qlApp.spUtils.getInt("Busines_Code");
        if (!TextUtils.isEmpty("" + yybCode)) //如果缓存不为空
            return yybCode;
        else return 0;   //如果缓存为空，则将默认选择值的下标返回
    }

    /**
     * When loginType is "1", the command-password change dialog is shown and login completes on
     * reply arg1 25. Otherwise isGpLogin is set and onLoginSuccess runs at once.
     */
    private void loginOrChangePwd() {
        if ("1".equals(qlApp.gpAccountInfo.mBasicInfo.loginType)) {
            showModifyPwdDialog();
        } else {
            qlApp.isGpLogin = true;
            onLoginSuccess();
        }
    }

    //从交易配置中读取账号类型和安全方式
    private void loadAccountTypes() {
        // tradeCfg is fetched lazily here, and applyBroker replaces it after a broker change so
        // that this method reads the new broker's config.
        if (tradeCfg == null) {
            tradeCfg = qlApp.getTradeCfg();
        }
        //根据分割线切割出账号类型
        String accountTypes = tradeCfg.getValue("login", "账号类型", "");
        String authTypes = tradeCfg.getValue("login", "安全方式", "");//根据分割线切割出安全类型
        qlApp.fileVersion = tradeCfg.getValue("base", "ver", "");//获取配置文件版本
        // Entries are separated by '|' and fields inside an entry by ','. Account entries take
        // field 1 as the label and field 2 as the code, as StringUtils counts fields. An empty
        // setting still splits into one entry, so key 0 exists.
        String[] supportedAccountTypes = accountTypes.split("\\|");
        accountTypeOptions.clear();
        if (supportedAccountTypes.length > 0) {
            for (int i = 0; i < supportedAccountTypes.length; i++) {
                AuthOption optionAccount = new AuthOption();
                optionAccount.label = StringUtils.extractToken(supportedAccountTypes[i], 1, ',');//切割账户名称
                optionAccount.code = StringUtils.parseIntAtIndex(supportedAccountTypes[i], 2, ',');//切割账户类型
                StringUtils.parseIntAtIndex(supportedAccountTypes[i], 3, ',');
                accountTypeOptions.put(i, optionAccount);
            }
        }
        // -1 means no type has been saved yet, so the first configured option's code is used.
        int savedAccountType = qlApp.spUtils.getIntWithDefault("account_type_gp", -1);//获取登录时输入账号的类型
        if (savedAccountType == -1) {
            savedAccountType = accountTypeOptions.get(0).code;
        }
        if (savedAccountType == 7) {
            accountTypeText.setText("账户类型(客户号)");
        } else {
            accountTypeText.setText("账户类型(资金账号)");
        }
        accountType = savedAccountType;

        // Security entries take their code from field 3, unlike account entries, which use field
        // 2.
        String[] authTypesArray = authTypes.split("\\|");
        authOptions.clear();
        if (supportedAccountTypes.length > 0) {
            for (int i = 0; i < authTypesArray.length; i++) {
                AuthOption optionAuth = new AuthOption();
                optionAuth.label = StringUtils.extractToken(authTypesArray[i], 1, ',');//切割安全名称
                optionAuth.code = StringUtils.parseIntAtIndex(authTypesArray[i], 3, ',');//切割安全类型
                StringUtils.parseIntAtIndex(authTypesArray[i], 2, ',');
                authOptions.put(i, optionAuth);
            }
        }
        // Both calls depend on what was just filled: updateAuthCodeView reads authOptions, and
        // initYybSpinner reads the same tradeCfg.
        updateAuthCodeView();
        initYybSpinner();
    }

    /**
     * Moves the current account to the newest history slot. Slots 0 through COUNTGP are scanned,
     * the first slot with the same name is removed, saveAccount writes a new slot at COUNTGP+1,
     * and the new count is persisted. Removed slots leave gaps because the counter only grows.
     */
    private void removeSavedAccount() {
        for (int i = 0; i < qlApp.COUNTGP + 1; i++) {
            if (AccountStore.loadAccount(gson, accountStore, "GP_Account" + (i)) != null) {
                if (TextUtils.equals(AccountStore.loadAccount(gson, accountStore, "GP_Account" + (i)).accName, account)) {
                    AccountStore.removeAccount(accountStore, "GP_Account" + (i));
                    break;
                }
            }
        }
        // Example: with COUNTGP 3 and the account found in GP_Account2, that slot is removed, the
        // account is written to GP_Account4, and GPACCOUNTVELUE becomes 4.
        saveAccount();
        qlApp.spUtils.putInt("GPACCOUNTVELUE", qlApp.COUNTGP);
    }

    /**
     * Sets up the security-code row from authOptions and the saved auth_code_gp (-1 means nothing
     * saved, so the first option is used), then stores the result in safeType. With several
     * options the chooser button shows the matching label. With a single option, that option's
     * code wins over the saved value, and the button is hidden only when that code is 0.
     */
    private void updateAuthCodeView() {
        if (authOptions.size() > 0) {
            int savedAuthCode = qlApp.spUtils.getIntWithDefault("auth_code_gp", -1);//框的类型
            if (savedAuthCode == -1) {
                savedAuthCode = authOptions.get(0).code;
            }
            if (authOptions.size() != 1) {
                for (int i = 0; i < authOptions.size(); i++) {
                    if (authOptions.get(i).code == savedAuthCode) {
                        authTypeButton.setText(authOptions.get(i).label);
                        break;
                    }
                }
                // Code 0 shows the captcha image with a plain numeric field. Any other code hides
                // the image and masks the field as a numeric password.
                if (savedAuthCode == 0) {
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authTypeButton.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    authTypeButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请输入口令验证码");
                    authCodeInput.setText("");
                }
            } else {
                savedAuthCode = authOptions.get(0).code;

                if (authOptions.get(0).code == 0) {
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authTypeButton.setVisibility(View.GONE);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    authTypeButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请口令验证码");
                    authCodeInput.setText("");
                    authTypeButton.setText(authOptions.get(0).label);
                }
            }
            safeType = savedAuthCode;//保存安全类型
        }
    }

    /**
     * Persists the spinner index only when branches are in use, so getBusinessCode can reselect it
     * next time.
     */
    private void saveBusinessCode() {
        if (needBusinessCode == 1) { //如果该券商需要选择营业部
            qlApp.spUtils.putInt("Busines_Code", selectedYybIndex);//缓存营业部选择的下标
        }
    }

    /**
     * Increments the history counter first, so slot names run GP_Account1, GP_Account2, and so on.
     * Each slot stores the name and one Shares entry per shareholder account; the password is
     * blanked.
     */
    private void saveAccount() {
        qlApp.COUNTGP = qlApp.COUNTGP + 1;
        Account mAccount = new Account();
        String strAccount = account;
        String strPwd = tradePwd;
        mAccount.accName = strAccount;
        // accPwd is filled from tradePwd as it was read at login time.
        mAccount.accPwd = strPwd;
        // Only the shareholder account numbers (gdzh) from qlApp.gpAccountInfo.gdzhList are copied
        // into the slot.
        for (AccountInfo.StockHolderInfo gdzhInfo : qlApp.gpAccountInfo.gdzhList) { // 将股东账户集合转为Shares集合
            String stockAccount = gdzhInfo.gdzh;
            Shares share = new Shares();
            share.shaName = stockAccount;
            mAccount.lst.add(share);
        }
        AccountStore.saveAccount(mAccount, gson, accountStore, "GP_Account" + qlApp.COUNTGP);//记录为历史账号
    }

    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        // Stored encrypted under login_time_gp as text in the pattern yyyy-MM-dd HH:mm:ss, using
        // the device's default time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
        String currentTime = formatter.format(curDate);
        DebugLog.logError("当前时间：" + currentTime);
        qlApp.spUtils.putEncryptedString("login_time_gp", "" + currentTime);
    }

    private void initYybSpinner() { //初始化是否需要选择营业部的ui
        if (tradeCfg == null) {
            tradeCfg = qlApp.getTradeCfg();
        }
        // Only the exact value "yes" enables branch selection; the default is "no".
        String isNeedDepart = tradeCfg.getValue("login", "是否需要设置营业部", "no");
        if (TextUtils.equals(isNeedDepart, "yes"))
            needBusinessCode = 1;   //是否需要选择营业部   需要的时候开启
        else needBusinessCode = -1;
        if (needBusinessCode == 1) {
            yybLayout.setVisibility(View.VISIBLE);
            //读取zhongtai配置
            zhongtaiIni = qlApp.getTradZtMIniFile();
            // DepAccount gives the number of depN keys. With a count of 2, keys dep1 and dep2 fill
            // indexes 0 and 1.
            int depCount = zhongtaiIni.getInt("trade_zhongtai", "DepAccount", 0);
            depOptions = new String[depCount];
            for (int i = 0; i < depCount; i++) {
                int number = i + 1;
                String key = "dep" + number;
                String str = zhongtaiIni.getValue("trade_zhongtai", key, "");
                // Empty depN keys leave a null slot in the array, which the adapter shows as an
                // empty row.
                if (str.length() > 0) {
                    // Stored as the field-1 name plus the parsed field-3 code; for example, a name
                    // with code 15 becomes "name,15".
                    String dep = StringUtils.extractToken(str, 1, ',');
                    int cmb = StringUtils.parseIntAtIndex(str, 3, ',');   //营业部代码
                    depOptions[i] = dep + "," + cmb;   //营业部信息
                }
            }
            yybAdapter = new YybAdapter();
            yybSpinner.setAdapter(yybAdapter);
            yybSpinner.setSelection(getBusinessCode()); //根据登录缓存情况初始化默认的下标 （0 或 是上次选择的下标）
        } else { //不需要营业部
            yybLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Lists the saved addresses for the broker and labels each by its second '|' field. The
     * address currently connected is marked and preselected. Picking one reconnects to that single
     * address. Returns without a dialog when the list is missing or empty.
     */
    private void showAddressChooser() {
        final List<String> serverAddrList = qlApp.spUtils.getStringList("addr_trade_gp");
        String connectAddress = qlApp.mConnectAddress.gpAddress;
        int selectedIndex = 0;
        if (serverAddrList == null || serverAddrList.size() < 1) return;
        List<String> addrLabels = new ArrayList();
        int idx = 0;
        for (String addr : serverAddrList) {
            String comment = StringUtils.extractToken(addr, 2, '|');
            if (TextUtils.equals(addr, connectAddress)) {
                comment = comment + " (当前连接服务器)";
                selectedIndex = idx;
            }
            addrLabels.add(comment);
            idx++;
        }
        // Set before the dialog shows, so showErrorDialog stays quiet while the chooser is open.
        // It is cleared when the chooser closes or the next connect starts.
        addrDialogOpen = true;
        final SingleChoiceDialog choiceDialog = new SingleChoiceDialog(context);
        choiceDialog.setDialogTitle("选择交易服务器");
        choiceDialog.setData(addrLabels, selectedIndex, new SingleChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoiceSelected(String item, int which) {
                // Only the picked address is passed, so this connect does not fall back to the
                // others.
                List<String> addrList = new ArrayList();
                addrList.add(serverAddrList.get(which));
                DebugLog.logInfo("address==选择==>"+addrList.get(0));
                startTradeConnect(addrList);
                addrDialogOpen = false;
            }
        });
        choiceDialog.setOnDismissListener(d -> addrDialogOpen = false);
        choiceDialog.show();
    }

    /**
     * Inflates the three-field password layout. The dialog's confirm callback hands that view to
     * modfiyPwd, which validates the fields before anything is sent.
     */
    private void showModifyPwdDialog() {
        final View customView = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.setDialogTitle("修改口令");
        dialog.showCustomView(customView, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String label, int which) {
                modfiyPwd(customView);
            }
        });
        dialog.show();
    }

    /**
     * 登录成功，保存账号信息并关闭页面
     */
    private void onLoginSuccess() {
        // The account is recorded and moved in history before the heartbeat thread starts and
        // LoginEvent(2, 3) is posted; finishing the host activity comes last.
        qlApp.spUtils.putEncryptedString("account_gp", account); //记录登录账号
        removeSavedAccount(); //移除相同账号
        // startHeartbeat runs on a new plain thread, off the main thread.
        new Thread(new Runnable() { //开启线程   开启心跳包
            @Override
            public void run() {
                qlApp.mTradegpNet.startHeartbeat();
            }
        }).start();
        EventBus.getDefault().post(new LoginEvent(2, 3));
        saveLoginTime(); //保存登录时间
        saveBusinessCode(); //保存营业部信息
        getActivity().finish();
    }

    /**
     * Checks the old, new and confirm fields in that order and stops with a toast at the first
     * empty one or at a mismatch. On success the new value is kept in commandPwd and sent with
     * type 4, and the reply arrives as arg1 25.
     */
    public void modfiyPwd(View dialog) {
        EditText oldPwdEditText = dialog.findViewById(R.id.et_pwd);
        EditText newPwdEditText = dialog.findViewById(R.id.et_newPwd);
        EditText confirmPwdEditText = dialog.findViewById(R.id.et_confirmPwd);
        String pwd = oldPwdEditText.getText().toString().trim();
        if (TextUtils.isEmpty(pwd)) {
            showToast("请输入原密码");
        } else {
            String newPwd = newPwdEditText.getText().toString().trim();
            if (TextUtils.isEmpty(newPwd)) {
                showToast("请输入新密码");
            } else {
                String confirmPwd = confirmPwdEditText.getText().toString().trim();
                if (TextUtils.isEmpty(confirmPwd)) {
                    showToast("请输入确认密码");
                } else if (!TextUtils.equals(newPwd, confirmPwd)) {
                    showToast("新密码与确认密码不一致,请重新输入");
                } else {
                    commandPwd = newPwd;
                    sendModifyPwd(pwd, newPwd, 4);
                }
            }
        }
    }

    /**
     * Both request-code-1 launches (account manager and SMS code page) are handled the same way: a
     * cancelled result finishes the host activity. Result code 577 carries a picked account, which
     * is kept whole in zjzhAccount and shown masked with the cursor at the end.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getActivity();
        if (resultCode == Activity.RESULT_CANCELED) {
            getActivity().finish();
        } else if (resultCode == 577) {
            zjzhAccount = data.getStringExtra("account_gp_zjzh");
            accountInput.setText(StringUtils.maskMiddle(data.getStringExtra("account_gp_zjzh")));
            accountInput.setSelection(accountInput.getText().toString().trim().length());
        }
    }

    @Override
    public void onClick(View view) {
        int i = view.getId();
        if (i == R.id.btn_login_trade) {
            account = accountInput.getText().toString().trim();//账号
            tradePwd = pwdInput.getText().toString().trim();//密码
            String accountRaw = accountInput.getText().toString().trim();
            tradePwd = pwdInput.getText().toString().trim();
            if (!DeviceInfoUtil.isNetworkAvailable(context)) {
                showMessageDialog("请检查网络是否连接!");
            } else if (TextUtils.isEmpty(accountRaw)) {
                showToast("输入账户不能为空！");
            } else {
                // fallbackIfMasked receives the visible text and the stored full account, and its
                // result is what sendTradeLogin later sends.
                account = StringUtils.fallbackIfMasked(accountRaw, zjzhAccount);
                if (TextUtils.isEmpty(tradePwd)) {
                    showToast("输入密码不能为空！");
                } else if (validateAuthInput()) {//进行验证码的有效性校验
                    /**
                     * 动态申请，检查有没有权限
                     * */
                    if (ContextCompat.checkSelfPermission(this.getActivity(),
                            Manifest.permission.READ_PHONE_STATE)
                            != PackageManager.PERMISSION_GRANTED) {
                        DebugLog.logInfo(logTag, "READ_PHONE_STATE Permission Denied");
                        // Request code 122 is answered in onRequestPermissionsResult, which starts
                        // the connect whether or not the permission is granted.
                        requestPermissions(
                                new String[]{Manifest.permission.READ_PHONE_STATE},
                                122);
                    } else {
                        DebugLog.logInfo(logTag, "READ_PHONE_STATE Permission 已授权");
                        // The identifiers are stored on qlApp so that sendTradeLogin can copy them
                        // into the login request.
                        qlApp.IMEI = DeviceInfoUtil.getImei(this.getActivity());
                        qlApp.IMSI = DeviceInfoUtil.getSubscriberId(this.getActivity());
                        qlApp.ICCID = DeviceInfoUtil.getSimSerialNumber(this.getActivity());
                        qlApp.LINENUMBER = DeviceInfoUtil.getLine1Number(this.getActivity());
                        // addrList was prepared by initAdapter or by applyBroker.
                        startTradeConnect(addrList);
                    }
                }
            }
        } else if (i == R.id.layout_logingp_on) {  //点击更改登录时长
            popupWindow = new LoginProgressPopup(this.getActivity(), 1);
            popupWindow.setAnimationStyle(R.style.PopupAnimation);
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            } else {
                popupWindow.showAtLocation(loginMinuteLayout,
                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                popupWindow.isShowing();
                // The chosen minute value is shown, stored encrypted under
                // ProgressTimeGP_progress, and copied to qlApp.ProgressTimeGP; initAdapter reads
                // it back on the next visit.
                popupWindow.setListener(new LoginProgressPopup.OnLoginListener() {
                    @Override
                    public void onLogin(String longTime) {
                        minuteText.setText(longTime + "分钟"); //更改时长
                        qlApp.spUtils.putEncryptedString("ProgressTimeGP_progress", longTime);
                        qlApp.ProgressTimeGP = longTime;
                    }
                });
            }
        } else if (i == R.id.iv_yyb2) {
            // The arrow icon simply opens the branch spinner.
            yybSpinner.performClick();
        } else if (i == R.id.iv_user) {
            Intent main_Accout = new Intent(getActivity(), AccountManageActivity.class);
            main_Accout.putExtra("from_which_page_account", 14);
            // The account manager's result code 577 is handled in onActivityResult.
            startActivityForResult(main_Accout, 1);
        } else if (i == R.id.iv_authCode) {
            refreshAuthCode();
        } else if (i == R.id.iv_accType) {
            // The type chooser opens only when there are two or more options; the same holds for
            // the security chooser below.
            if (accountTypeOptions.size() > 1)
                showAccountTypeDialog(accountTypeOptions);
        } else if (i == R.id.bt_check) { //类型
            if (authOptions.size() > 1)
                showAuthTypeDialog(authOptions);
        } else if (i == R.id.tv_clear) {
            accountInput.setText("");
        }
    }

    /**
     * Runs on the main thread when a broker is picked. A null broker is ignored; otherwise the
     * screen is rebuilt for that broker, and its code and name are saved for initBrokers on the
     * next launch.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo brokersInfo = event.getBrokers();
        if (brokersInfo == null) return;
        applyBroker(brokersInfo);
        qlApp.spUtils.putInt("brokers_code", brokersInfo.qsdm);
        qlApp.spUtils.putEncryptedString("brokers_name", brokersInfo.qsName);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    qlApp.IMEI = DeviceInfoUtil.getImei(this.getActivity());
                    qlApp.IMSI = DeviceInfoUtil.getSubscriberId(this.getActivity());
                    qlApp.ICCID = DeviceInfoUtil.getSimSerialNumber(this.getActivity());
                    qlApp.LINENUMBER = DeviceInfoUtil.getLine1Number(this.getActivity());
                    startTradeConnect(addrList);
                } else {
                    // On denial, placeholder identifiers are used and the connect still starts, so
                    // a refused permission does not stop the login.
                    qlApp.IMEI = "NoPermissionGetIMEI";
                    qlApp.IMSI = "NoPermissionGetIMSI";
                    qlApp.ICCID = "";
                    qlApp.LINENUMBER = "";
                    startTradeConnect(addrList);
                }
                break;
        }
    }

    /**
     * Binds the views and reads the captcha switch. It relies on qlApp and iniFile already being
     * set by getLayoutId. COUNTGP is loaded from GPACCOUNTVELUE so that new history slots continue
     * from the last saved number.
     */
    @Override
    public void findViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        authCodeSwitch = this.iniFile.getInt("LoginAuthCode", "authcode", 0); //是否启用了验证码登录   0表示不启用    1表示启用
        titleText = rootView.findViewById(R.id.tv_title);
        backText = rootView.findViewById(R.id.tv_back);
        brokerNameText = rootView.findViewById(R.id.tv_qs);
        brokerIcon = rootView.findViewById(R.id.iv_qsicon);
        accountInput = rootView.findViewById(R.id.et_user);
        pwdInput = rootView.findViewById(R.id.et_pwd);
        accountTypeText = rootView.findViewById(R.id.tv_type);
        loginButton = rootView.findViewById(R.id.btn_login_trade);
        loginMinuteLayout = rootView.findViewById(R.id.layout_logingp_on);
        minuteText = rootView.findViewById(R.id.tv_logingp_minute);
        yybSpinner = rootView.findViewById(R.id.spinner_yyb);
        TextView yybTextView = rootView.findViewById(R.id.tv_yyb);
        yybLayout = rootView.findViewById(R.id.rl_yyb_code);
        yybIcon = rootView.findViewById(R.id.iv_yyb2);
        userIcon = rootView.findViewById(R.id.iv_user);
        authCodeInput = rootView.findViewById(R.id.et_authCode);
        authCodeIcon = rootView.findViewById(R.id.iv_authCode);//验证码
        authCodeLayout = rootView.findViewById(R.id.rl_login_authcode);//  账户下面验证码
        clearText = rootView.findViewById(R.id.tv_clear);
        accountStore = PreferenceHelper.getInstance(getActivity());
        qlApp.COUNTGP = qlApp.spUtils.getInt("GPACCOUNTVELUE");
        authTypeButton = rootView.findViewById(R.id.bt_check);

        accountInput.addTextChangedListener(accountTextWatcher);
        bindListeners();
    }

    /**
     * Only a config broker code of 0 lets the user pick a broker. Any other value, including the
     * -1 default for a missing key, returns before any view work. A saved nonzero brokers_code is
     * restored through applyBroker; otherwise a prompt is shown.
     */
    public void initBrokers() {
        int brokersCode = this.iniFile.getInt("login", "qsdm", -1);
        if (brokersCode != 0) return;
        if (qlApp.spUtils.getInt("brokers_code") != 0) {
            qlApp.mBrokersInfo = new BrokersInfo();
            qlApp.mBrokersInfo.qsdm = qlApp.spUtils.getInt("brokers_code");
            qlApp.mBrokersInfo.qsName = qlApp.spUtils.getString2("brokers_name");
            applyBroker(qlApp.mBrokersInfo);
        } else {
            brokerNameText.setText("请选择券商");
        }
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        // The broker row opens the picker only while no broker is set or the trade login flag is
        // false.
        if (qlApp.mBrokersInfo == null || !qlApp.isTradeLogin) {
            rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    /**
     * Every view bound here shares onClick. The broker row uses brokerClickListener, set in
     * initBrokers.
     */
    protected void bindListeners() {
        backText.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        loginMinuteLayout.setOnClickListener(this);
        yybLayout.setOnClickListener(this);
        yybIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeIcon.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        authTypeButton.setOnClickListener(this);
        clearText.setOnClickListener(this);
    }

    /**
     * 登录入口，第一步，连接服务器，开通道
     */
    private void startTradeConnect(List<String> addrList) {
        // Cleared so that connection errors from this attempt can show their dialog.
        addrDialogOpen = false;
        showLoading("登录中，请稍侯...");
        // If initGpTradeNet leaves mTradegpNet null, loading is dismissed with a toast and nothing
        // is sent.
        qlApp.initGpTradeNet(addrList);
        if (qlApp.mTradegpNet == null) {
            showToast("无股票交易连接地址");
            dismissLoading();
            return;
        }
        // The handler must be set before connecting, so that the connect reply (arg1 0) reaches
        // handleResultMessage and triggers the login.
        qlApp.mTradegpNet.setHandler(handler);
        DebugLog.logInfo(logTag, "是否断开连接：" + qlApp.mTradegpNet.checkWorker());
        // The checkWorker result chooses between connectWithVersion and connectTrade on the
        // existing worker.
        if (!qlApp.mTradegpNet.checkWorker()) {
            qlApp.mTradegpNet.connectWithVersion();
        } else {
            qlApp.mTradegpNet.connectTrade("20090514.01");
        }
    }

    /**
     * Reports the chosen risk-notice key to the server, using the fund account and the password
     * saved at login.
     */
    private void sendSdxMutual(String key) {
        app.mTradegpNet.setHandler(handler);
        SdxInfo params = new SdxInfo();
        params.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        params.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        params.mutualValue = key;
        app.mTradegpNet.querySdxG(params);
    }

    /**
     * First of three questionnaire requests. Its reply (arg1 36) triggers requestRiskAnswers,
     * whose reply (37) triggers requestRiskPaper, whose reply (39) opens the questionnaire.
     */
    private void requestRiskQuestions(String protocalIndex) {
        app.mTradegpNet.setHandler(handler);
        SdxInfo params = new SdxInfo();
        params.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        params.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        params.ProtocalIndex = protocalIndex;
        app.mTradegpNet.querySdxE(params);
    }

    /**
     * Second step; the answer rows are attached to riskQuestions, which the reply to
     * requestRiskQuestions has already filled.
     */
    private void requestRiskAnswers(String protocalIndex) {
        app.mTradegpNet.setHandler(handler);
        SdxInfo params = new SdxInfo();
        params.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        params.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        params.ProtocalIndex = protocalIndex;
        app.mTradegpNet.querySdxD(params);
    }

    /**
     * Last step; its reply carries the paper title and launches RiskCheckActivity.
     */
    private void requestRiskPaper(String protocalIndex) {
        app.mTradegpNet.setHandler(handler);
        SdxInfo params = new SdxInfo();
        params.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        params.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        params.ProtocalIndex = protocalIndex;
        app.mTradegpNet.querySdxB(params);
    }

    /**
     * Skipped while the server chooser is open. Otherwise any visible error dialog is replaced,
     * and OK opens the server chooser so another address can be tried. Exceptions while showing
     * are only logged.
     */
    private void showErrorDialog(String titalMsg) {
        // 防止重复弹出多个窗口
        if (addrDialogOpen)
            return;
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
                dialog.dismiss();
                dialog = null;
            }
            dialog = new DialogUtils(context, "提示", titalMsg, null, true);
            dialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    dialog.dismiss();
                }

                @Override
                public void onClickOk() {
                    showAddressChooser();
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception ed) {
            DebugLog.logError(logTag + "--->DialogShow:" + ed.toString());
        }
    }

    /**
     * Besides returning the layout, sets qlApp and iniFile for the later steps. If SMS
     * verification is on and no phone number is saved, the SMS code page is started; cancelling it
     * finishes the host activity through onActivityResult.
     */
    @Override
    public int getLayoutId() {
        qlApp = app;
        iniFile = qlApp.getMIniFile();
        // 开启短信开关且未保存手机号时，跳转到验证码页面
        if (iniFile.getInt("SmsSwitch", "switch", 0) == 1) {
            if (TextUtils.isEmpty(qlApp.spUtils.getString2("phone"))) {
                Intent main_Accout = new Intent(getActivity(), AuthCodeActivity.class);
                main_Accout.putExtra("from_which_page", 10);
                startActivityForResult(main_Accout, 1);
            }
        }
        return R.layout.ql_activity_login_gp;
    }

    /**
     * initBrokers must run first: it may apply a saved broker, which reloads tradeCfg before
     * loadAccountTypes reads it.
     */
    @Override
    public void initAdapter() {
        initBrokers();
        loadAccountTypes();
        titleText.setText(R.string.ql_gp_trade_login);
        // A saved account is shown masked, while zjzhAccount keeps the full value for login.
        String gpAccount = app.spUtils.getString2("account_gp");
        if (!TextUtils.isEmpty(gpAccount)) {
            zjzhAccount = gpAccount;
            accountInput.setText(StringUtils.maskMiddle(gpAccount));
            accountInput.setSelection(accountInput.getText().toString().trim().length());
        }
        //判断是否启用验证登录
        if (authCodeSwitch == 1) {
            // The captcha is generated only when the switch is 1; otherwise its row stays hidden.
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else
            authCodeLayout.setVisibility(View.GONE);

        //设置默认数据，保存用户修改的时间
        String minutes = qlApp.spUtils.getString2("ProgressTimeGP_progress");
        // A saved duration overrides the default already in qlApp.ProgressTimeGP.
        if (!TextUtils.isEmpty(minutes)) {
            minuteText.setText(minutes + "分钟");
            qlApp.ProgressTimeGP = minutes;
        } else {
            minuteText.setText(qlApp.ProgressTimeGP + "分钟");
        }

        // If the preferred address from select_addr_trade_gp is found, the list is narrowed to
        // that one entry.
        addrList = filterAddresses(qlApp.spUtils.getStringList("addr_trade_gp"), qlApp.spUtils.getString2("select_addr_trade_gp"));
    }

    /**
     * Sends the command password change with the session's fund account and password. The type
     * comes from the caller; modfiyPwd passes 4.
     */
    private void sendModifyPwd(String oldPwd, String newPwd, int passWordType) {
        qlApp.mTradegpNet.setHandler(handler);
        ModfiyPwdBean params = new ModfiyPwdBean();
        params.zjzh = qlApp.gpAccountInfo.mBasicInfo.ZJZH;
        params.tradePwd = qlApp.gpAccountInfo.mBasicInfo.PassWord;
        params.pwd = oldPwd;
        params.newPwd = newPwd;
        params.pwdType = passWordType;
        qlApp.mTradegpNet.changePassword(params);
    }

    //查找str在mainStr中出现的次数
    private int countOccurrences(String mainStr, String str) {
        // The value -2 marks the first pass, so the search starts at index 0. Each later search
        // restarts one past the last match, so matches may overlap. For "a|b|c" and "|" it finds
        // indexes 1 and 3 and returns 2.
        int count = 0;
        int index = -2;
        while (index != -1) {
            index = index == -2 ? -1 : index;
            index = mainStr.indexOf(str, index + 1);
            if (index != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Dispatches replies by msg.what, and for 100 also by msg.arg1. Each branch decides whether
     * the loading indicator is dismissed and whether the captcha is renewed.
     */
    @Override
    public void handleResultMessage(Message msg) {
        switch (msg.what) {

            // Dismisses loading. When the network is up, it shows the error dialog whose OK leads
            // to the server chooser; with no network only a toast appears. The captcha is renewed
            // either way.
            case 205: {
                dismissLoading();
                if (DeviceInfoUtil.isNetworkAvailable(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            }
            // arg1 1 gets the error dialog with the server chooser; otherwise a String payload is
            // shown as a toast.
            case 107: {
                dismissLoading();
                if (msg.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else if (msg.obj instanceof String) {
                    showToast((String) msg.obj);
                }
                refreshAuthCode();
                break;
            }
            // For broker 34 only, a machine-binding message retries the login once with security
            // type 1. The safeType != 1 guard prevents a second retry, and loading stays up
            // because the login goes on.
            case 102: {
                if (msg.obj instanceof String) {
                    String errMsg = (String) msg.obj;

                    if (qlApp.getMIniFile().getInt("login", "qsdm", 0) == 34 && errMsg.contains("您的账户已做过机器绑定") && safeType != 1) {
                        DebugLog.logError("您的账户已做过机器绑定");
                        safeType = 1;
                        loginAfterIpCheck(account, tradePwd, accountType);
                        return;
                    }
                    // A message containing the connect-failure text gets the chooser dialog and
                    // returns before the captcha refresh. Other strings fall through to a refresh
                    // only.
                    dismissLoading();
                    if (errMsg.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                }
                refreshAuthCode();
                break;
            }

            case 100: {
                // arg1 0: the channel is ready, so the password and command code are reread from
                // the inputs and the login request is sent.
                if (msg.arg1 == 0) {
                    tradePwd = pwdInput.getText().toString().trim();//获取密码
                    commandPwd = authCodeInput.getText().toString().trim();//获取口令验证码
                    loginAfterIpCheck(account, tradePwd, accountType);
                } else if (msg.arg1 == 1) {
                    // arg1 1: login accepted. The PassWord stored here is read back by
                    // sendSdxMutual, sendModifyPwd and the questionnaire requests.
                    dismissLoading();
                    qlApp.gpAccountInfo.mBasicInfo.safeType = safeType;//保存安全校验方式   构造登录报文使用
                    qlApp.gpAccountInfo.mBasicInfo.accountType = accountType;//保存账号种类    构造登录报文使用
                    qlApp.gpAccountInfo.mBasicInfo.PassWord = tradePwd;//保存密码
                    qlApp.gpAccountInfo.mBasicInfo. CommandPassWord = commandPwd;//保存口令
                    // With risk checks on, a non-empty AccountHint is shown first and its button
                    // leads to showRiskDialog. Without risk checks the flow goes straight to
                    // loginOrChangePwd.
                    if (app.gpSdxEnable) {//判断是否开通风险测评
                        String acctHint = app.gpAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(acctHint)) {
                            Bundle args = new Bundle();
                            args.putString("dialog_content", acctHint);
                            args.putString("dialog_button", getString(R.string.ql_ok));
                            final SdxDialogFragment sdxDialog = SdxDialogFragment.newInstance(args);
                            sdxDialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                                @Override
                                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                                    sdxDialog.dismiss();
                                    showRiskDialog();
                                }
                            });
                            sdxDialog.show(getFragmentManager(), "accounthint");
                        } else {
                            showRiskDialog();//显示风险提示框
                        }
                    } else {
                        loginOrChangePwd();//登陆或改密码
                    }
                } else if (msg.arg1 == 25) {
                    // arg1 25: the command password change succeeded, and the new password
                    // replaces CommandPassWord before login completes.
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    qlApp.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    qlApp.isGpLogin = true;
                    onLoginSuccess();
                    saveLoginTime();
                    saveBusinessCode();
                    getActivity().finish();

                } else if (msg.arg1 == 36) {
                    DebugLog.logError(logTag, "handlerRecvMsg: 取试题信息成功");
                    // Each row's field 682 is read with getLength and kept as questNo, the key
                    // reply 37 uses to attach answer options. Titles get a 1-based prefix, such as
                    // "1、" followed by the text.
                    RecordSet rsTitle = (RecordSet) msg.obj;
                    riskQuestions.clear();
                    int count = rsTitle.getCount();
                    for (int i = 0; i < count; i++) {
                        rsTitle.getNumber(i);
                        int textLength = rsTitle.getLength(682);//题目序号
                        String text = rsTitle.getText(685);//题目
                        RiskCheckData data = new RiskCheckData();
                        data.questNo = textLength;
                        data.orderNum = i + 1;
                        data.title = data.orderNum + "、" + text;
                        riskQuestions.add(data);
                    }
                    requestRiskAnswers(protocolIndex);
                } else if (msg.arg1 == 37) {
                    DebugLog.logError(logTag, "handlerRecvMsg: 取取答案信息成功");
                    // Each answer row is matched to its question through field 682. Answers with
                    // no matching question are dropped.
                    RecordSet rsItem = (RecordSet) msg.obj;
                    int count1 = rsItem.getCount();
                    for (int i2 = 0; i2 < count1; i2++) {
                        rsItem.getNumber(i2);
                        String item = rsItem.getText(687);
                        int length3 = rsItem.getLength(682);
                        RiskCheckData data2 = RiskCheckData.getDataFromQuestNo(length3, riskQuestions);
                        if (data2 != null) data2.chooseItem.add(item);
                    }
                    requestRiskPaper(protocolIndex);
                } else if (msg.arg1 == 39) {
                    DebugLog.logError(logTag, "handlerRecvMsg: 取试卷信息成功");
                    // Field 693 becomes the paper title. The question list is passed as
                    // Serializable, which riskQuestions satisfies as an ArrayList. A failure to
                    // launch is only printed.
                    RecordSet rsPulse = (RecordSet) msg.obj;
                    String fas1 = rsPulse.getText(693);
                    try {
                        Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", fas1);
                        bundle.putString("protical_index", protocolIndex);
                        bundle.putInt("from_where", 2);
                        bundle.putSerializable("paper_item", (Serializable) riskQuestions);
                        intent.putExtras(bundle);
                        getActivity().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
        }
    }

    /**
     * Preselects the option whose code equals safeType, or the first option if none matches. A
     * pick saves auth_code_gp, updates safeType, and switches the input between captcha mode and
     * command-code mode; picking code 0 also draws a new captcha.
     */
    private void showAuthTypeDialog(final SparseArray<AuthOption> authMap) {
        int index = 0;
        String[] authArray = new String[authMap.size()];
        for (int i = 0; i < authMap.size(); i++) {
            if (authMap.get(i).code == safeType) {
                index = i;
            }
            authArray[i] = authMap.get(i).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.showListWithSelection(authArray, index,
                new MultiFunctionDialog.ItemSelectListener() {
                    @Override
                    public void onItemSelected(String label, int which) {
                        qlApp.spUtils.putInt("auth_code_gp", authMap.get(which).code);
                        safeType = authMap.get(which).code;
                        if (authMap.get(which).code == 0) {
                            authCodeIcon.setVisibility(View.VISIBLE);
                            authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                            authCodeInput.setHint("请输入验证码");
                            refreshAuthCode();
                        } else {
                            authCodeIcon.setVisibility(View.GONE);
                            authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                            authCodeInput.setHint("请输入口令验证码");
                            authCodeInput.setText("");
                        }
                        authTypeButton.setText(label);
                    }
                });
        dialog.show();
    }

    /**
     * Same pattern for account types: preselects the current accountType, saves account_type_gp on
     * a pick, and labels code 7 differently from all other codes.
     */
    private void showAccountTypeDialog(final SparseArray<AuthOption> authMap) {
        int id = 0;
        String[] authArray = new String[authMap.size()];
        for (int i = 0; i < authMap.size(); i++) {
            if (authMap.get(i).code == accountType) {
                id = i;
            }
            authArray[i] = authMap.get(i).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.showListWithSelection(authArray, id,
                new MultiFunctionDialog.ItemSelectListener() {
                    @Override
                    public void onItemSelected(String label, int which) {
                        qlApp.spUtils.putInt("account_type_gp", authMap.get(which).code);
                        accountType = authMap.get(which).code;
                        if (authMap.get(which).code == 7) {
                            accountTypeText.setText("账户类型(客户号)");
                        } else {
                            accountTypeText.setText("账户类型(资金账号)");
                        }
                    }
                });
        dialog.show();
    }

    /**
     * Set on the broker row by initBrokers; it opens the broker picker.
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.rl_account) {
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
            }
        }
    };

    /**
     * The parameters shadow the fields of the same names. The login is sent from inside
     * CallbackUtil.execute, with the local IP read when the callback runs.
     */
    public void loginAfterIpCheck(final String account, final String pwd, final int type) {
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                sendTradeLogin(account, pwd, type, DeviceInfoUtil.getIpAddress());
            }
        });
    }

    /**
     * Builds a TradeLoginBean from the arguments, qlApp's device identifiers, the saved phone, the
     * branch code and the config version. After sending, the whole request, password included, is
     * stored as JSON in encrypted preferences under gplogin_info.
     */
    private void sendTradeLogin(String account, String pwd, int type, String ip) {
        qlApp.mTradegpNet.setHandler(handler);
        TradeLoginBean params = new TradeLoginBean();
        params.type = type;
        params.att = 0;
        params.market = 0;
        params.account = account;
        params.tradePwd = pwd;
        params.phone = qlApp.spUtils.getString2("phone");
        params.ip = ip;
        params.mac = DeviceInfoUtil.getMacAddress2(getActivity());
        params.imei = qlApp.IMEI;
        params.imsi = qlApp.IMSI;
        params.iccid = qlApp.ICCID;
        params.lineNumber = qlApp.LINENUMBER;
        params.version = "V5.4.0.63(20210309)";
        params.code_yyb = qlApp.yybCode;

        params.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;
        // Only type 4 sends the typed command code. Other types, including the captcha type 0 that
        // is checked locally, send an empty safePwd.
        if(safeType == 4){
            params.safeType = safeType;
            params.safePwd = authCodeInput.getText().toString().trim();//保存口令
        }else {
            params.safeType = safeType;
            params.safePwd = "";
        }
        params.fileVersion = qlApp.fileVersion;
        qlApp.mTradegpNet.login(params);
        qlApp.spUtils.putEncryptedString("gplogin_info", new Gson().toJson(params));
    }

    /**
     * Spinner adapter over depOptions; getItem returns the position itself rather than the entry.
     */
    private class YybAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return depOptions == null ? 0 : depOptions.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rendering the spinner's selected row also records it as the selected branch and sets
         * qlApp.yybCode, so the branch sent at login is the one the user chose.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.ql_spinner_yyb_item, parent, false);
                holder = new ViewHolder();
                holder.text = convertView.findViewById(R.id.tv_text);
                convertView.setTag(holder);
            } else holder = (ViewHolder) convertView.getTag();
            // A null slot becomes "", whose split gives one empty field, so the row is blank. The
            // selection check below skips null slots, so split[1] is read only for "name,code"
            // entries; for example, "BranchA,15" labels the row BranchA and sets yybCode to "15".
            String[] split = (depOptions[position] == null ? "" : depOptions[position]).split(",");
            if (position == yybSpinner.getSelectedItemPosition() && depOptions[position] != null) {
                selectedYyb = depOptions[position];
                selectedYybIndex = position;
                qlApp.yybCode = split[1];
            }
            holder.text.setText("" + split[0]);
            return convertView;
        }

        public final class ViewHolder {
            public TextView text;
        }
    }


    /**
     * One parsed option for either list: the numeric code that is sent or saved, and the label
     * shown to the user.
     */
    private class AuthOption {
        public int code; //安全校验/账号类型
        public String label = "";
    }

    /**
     * 构造监听对象
     */
    TextWatcher accountTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        // Shows the clear button only while the account field has text.
        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() > 0) {
                clearText.setVisibility(View.VISIBLE);
            } else {
                clearText.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Applies a chosen broker. It shows the broker's name and icon (mipmap appicon_<qsdm>, or
     * login_icon when that is missing), gathers trade addresses, then reloads the trade config and
     * the option lists for that broker.
     */
    private void applyBroker(BrokersInfo brokersInfo) {
        brokerNameText.setText(brokersInfo.qsName);
        qlApp.mBrokersInfo = brokersInfo;

        String fileName = "appicon_" + brokersInfo.qsdm;
        int imgId = getResources().getIdentifier(fileName, "mipmap", context.getPackageName());
        DebugLog.logInfo(logTag, "imgId:" + imgId);
        if (imgId != 0) {
            brokerIcon.setImageResource(imgId);
        } else {
            brokerIcon.setImageResource(R.mipmap.login_icon);
        }
        String str2 = null;
        // A HashSet removes duplicates across both sources, so the order of the saved list is
        // unspecified.
        Set<String> set = new HashSet<>();
        String serverAddrList = qlApp.spUtils.getString2("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            DebugLog.logInfo(logTag, "serverAddrList=" + serverAddrList);
            // The '|' count sets how many addrN keys are tried; three '|' means addr1 to addr3.
            // The first empty addrN ends the scan. An entry is kept only if it contains the broker
            // name and does not contain 期权.
            int count = countOccurrences(serverAddrList, "|");//查找
            for (int i = 1; i <= count; i++) {
                str2 = StringUtils.extractField(serverAddrList, "addr" + i, '=', ',');
                if (!TextUtils.isEmpty(str2)) {
                    if (str2.contains(brokersInfo.qsName) && !str2.contains("期权")) {
                        DebugLog.logInfo(logTag, "serveraddr:" + str2);
                        set.add(str2);
                    }
                } else {
                    break;
                }
            }
        }
        // 从本地brokers.cfg文件中获取券商和对应交易地址
        IniFile brokersIniFile = new IniFile();
        // The bundled brokers.cfg asset is scanned the same way, under section addr_list and key
        // add.
        String brokersString = brokersIniFile.readAsset(context, "brokers.cfg");
        brokersIniFile.parse(brokersString);
        String addrList = brokersIniFile.getValue("addr_list", "add", "");
        DebugLog.logInfo(logTag, "addrList=" + addrList);
        int count = countOccurrences(addrList, "|");
        for (int i = 1; i <= count; i++) {
            str2 = StringUtils.extractField(addrList, "addr" + i, '=', ',');
            if (!TextUtils.isEmpty(str2)) {
                if (str2.contains(brokersInfo.qsName)&&!str2.contains("期权")) {
                    DebugLog.logInfo(logTag, "localaddr:" + str2);
                    set.add(str2);
                }
            } else {
                break;
            }
        }
        List<String> addrList2 = new ArrayList<>();
        addrList2.addAll(set);
        for (String str3 : addrList2) {
            DebugLog.logInfo(logTag, "Final addr--->" + str3);
        }
        // Saved as addr_trade_gp for showAddressChooser, then narrowed by the preferred address
        // for the next connect.
        qlApp.spUtils.putStringList(addrList2, "addr_trade_gp");
        this.addrList = filterAddresses(addrList2, qlApp.spUtils.getString2("select_addr_trade_gp"));
        DebugLog.logInfo(logTag, "读取配置文件:" + "trade_server" + brokersInfo.qsdm + ".ini");
        // The config must be reloaded before loadAccountTypes, so that the options come from the
        // new broker's trade config.
        qlApp.resetConfigurationFile(); //重新读取配置文件
        tradeCfg = qlApp.getTradeCfg();
        loadAccountTypes();
    }

    /**
     * <p>
     * 检查是否优先连接 保存的交易地址，只取第一个匹配的地址
     */
    private List<String> filterAddresses(List<String> allHsAddrList, String tradeHsAddr) {
        // Returns a new one-element list holding the first address that contains the saved string.
        // If the saved string is empty or nothing matches, the input list itself is returned, not
        // a copy. For example, ['a|x', 'b|y'] with saved 'b' gives ['b|y'].
        List<String> hsAddrList = new ArrayList<>();
        if (!TextUtils.isEmpty(tradeHsAddr)) {
            Iterator<String> iterator = allHsAddrList.iterator();
            while (iterator.hasNext()) {
                String addr = iterator.next();
                if (addr.contains(tradeHsAddr)) {
                    hsAddrList.add(addr);
                    break;
                }
            }
        }
        if (hsAddrList.size() == 0) {
            hsAddrList = allHsAddrList;
        }
        return hsAddrList;
    }

}
