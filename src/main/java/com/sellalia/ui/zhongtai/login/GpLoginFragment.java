/*
 * Drives the stock trading login screen: the user picks a broker, account type, security method
 * and optionally a yyb entry, then enters an account, a password and a captcha or command code.
 * getLayoutId sets mobileApp and iniFile, which findViews and initAdapter read, so it has to run
 * before them. A login click connects through mobileApp.mTradegpNet with this fragment's handler,
 * and each server reply comes back as a Message in handleResultMessage, which sends the login
 * request, retries, or finishes login. Fields such as safeType, accountType, accountName,
 * tradePwd, commandPwd, protocolIndex and riskQuestions carry state across these asynchronous
 * replies. After a successful login the code may show an account hint and a risk notice, may chain
 * the questionnaire queries, and then either asks for a command password change or saves the
 * account and closes the host activity.
 */
package com.sellalia.ui.zhongtai.login;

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
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 登录界面
 */

public class GpLoginFragment extends BaseFragment implements View.OnClickListener {
    /**
     * The tag comes from LoginRouterFragment, so log lines written here appear under that class's
     * simple name.
     */
    private static final String logTag = LoginRouterFragment.class.getSimpleName();
    public PreferenceHelper configHelper;
    public Gson gson = new Gson();
    protected IniFile ztIniFile;
    LoginProgressPopup popupWindow;
    private TextView titleText;
    private TextView backButton;
    private TextView brokerNameText;
    private ImageView brokerIcon;
    private EditText accountEdit;
    private EditText pwdEdit;
    private TextView accountTypeText;
    private Button loginButton;
    private LinearLayout popupAnchor;
    private TextView minuteText;
    private Spinner yybSpinner;
    private RelativeLayout yybLayout;
    private ImageView yybButton;
    private ImageView userButton;
    /**
     * Static, so every instance of this class shares it. initYyb rebuilds it with one "name,code"
     * string per dep entry, and an entry stays null when its config line is empty. YybAdapter
     * reads it.
     */
    private static String[] yybNames = null;
    private YybAdapter yybAdapter = null;
    /**
     * Set to 1 only when the trade config's yyb flag is "yes", otherwise -1. It decides whether
     * saveBusinessCode stores the spinner index.
     */
    private int businessFlag = -1;
    private String selectedYyb = "";
    /**
     * Written by YybAdapter.getView when it renders the spinner's selected row. saveBusinessCode
     * persists it and getBusinessCode reads it back on the next visit.
     */
    private int selectedYybIndex = -1;
    /**
     * Read from LoginAuthCode/authcode in iniFile. 1 shows the captcha row and turns on the check
     * in validateAuthCode; any other value hides the row and skips the check.
     */
    private int authCodeFlag = -1;
    private RelativeLayout authCodeLayout;
    private EditText authCodeEdit;
    private ImageView authCodeImage;
    /**
     * The code most recently drawn by refreshAuthCode. validateAuthCode compares the user's input
     * against it.
     */
    private String authCodeValue;
    private TextView clearButton;
    private CaptchaGenerator authCodeGenerator = new CaptchaGenerator();
    private Button checkButton;
    private IniFile tradeCfg = null;
    /**
     * Both arrays use keys 0..n-1 in config order, so get(i) matches dialog position i. The type
     * of each option is compared with accountType or safeType.
     */
    private SparseArray<AuthOption> accountTypes = new SparseArray<>();
    private SparseArray<AuthOption> authCodeTypes = new SparseArray<>();
    private List<RiskCheckData> riskQuestions = new ArrayList<>();
    private QlMobileApp mobileApp;
    /**
     * The selected account type, sent as TradeLoginBean.type and copied into BasicInfo after a
     * successful login.
     */
    private int accountType;
    /**
     * The unmasked account. accountEdit shows only the masked form from StringUtils.maskMiddle,
     * and onClick maps masked text back to this value.
     */
    private String zjzhAccount;
    /**
     * The selected security method. 0 means the local image captcha, 4 sends the typed code as
     * safePwd, and the binding retry in handleResultMessage forces it to 1.
     */
    private int safeType;
    /**
     * The command code. It is read from authCodeEdit before the login request, or set to the new
     * value by modfiyPwd, and is copied into BasicInfo once the server confirms.
     */
    private String commandPwd;
    private String tradePwd;
    private String accountName;
    /**
     * The addresses passed to mobileApp.initGpTradeNet on a normal login. They are recomputed by
     * initAdapter and applyBrokers through filterAddresses.
     */
    private List<String> addressList;
    private DialogUtils messageDialog;
    /**
     * True while the server picker is open. showErrorDialog returns early so that a failure from
     * the chosen address does not stack another dialog on top.
     */
    private boolean addressDialogShowing;
    /**
     * Kept between the chained questionnaire queries, so the reply handlers for 36, 37 and 39 send
     * and forward the same index.
     */
    private String protocolIndex;

    /**
     * If RiskInfo is empty this goes straight to login(). Otherwise it shows RiskInfo with buttons
     * described by MutualInfo, and ForceRiskBJ decides how each button key is handled.
     */
    private void showRiskInfo() {
        String riskInfo = app.gpAccountInfo.mBasicInfo.RiskInfo;//风险告知书
        if (!TextUtils.isEmpty(riskInfo)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", riskInfo);
            bundle.putString("dialog_button", app.gpAccountInfo.mBasicInfo.MutualInfo);
            SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
            String forceRiskBj = app.gpAccountInfo.mBasicInfo.ForceRiskBJ;
            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                    dialog.dismiss();
                    // When ForceRiskBJ is empty or "0", key "0" only dismisses and any other key
                    // logs in. The "1" and "2" checks below then fail, so nothing more runs.
                    if (TextUtils.isEmpty(forceRiskBj) || "0".equals(forceRiskBj)) {
                        if ("0".equals(button.key)) {
                            return;
                        } else {
                            //登录
                            login();
                        }
                    }
                    // When ForceRiskBJ is "1", keys 1 and 2 log in, keys 3 and 4 open the
                    // agreement, and an unknown key does nothing.
                    if ("1".equals(forceRiskBj)) {
                       if ("0".equals(button.key)) {
                            return;
                        } else if ("1".equals(button.key) || "2".equals(button.key)) {
                            //登录
                            login();
                        } else if ("3".equals(button.key) || "4".equals(button.key)) {
                            //查看协议
                            String qqUrl = app.gpAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(qqUrl)) {
                                // A URL starting with "http" (which also covers "https") opens in
                                // a viewer activity. Any other value is split on commas and the
                                // first character of the second field becomes the index, so "a,7x"
                                // gives "7". That value needs at least one comma followed by a
                                // character, and it starts the questionnaire query chain.
                                if (qqUrl.toLowerCase().startsWith("http") || qqUrl.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(qqUrl));
                                    startActivity(intent);
                                } else {
                                    protocolIndex = (qqUrl.split(","))[1].substring(0, 1);
                                    DebugLog.logDebug(logTag, "mutualInfoClick: " + protocolIndex);
                                    sendProtocolIndex(protocolIndex);
                                }
                            }
                            return;
                        }
                    }
                    //客户协议
                    String mutualBj = app.gpAccountInfo.mBasicInfo.MutualBJ;
                    // When ForceRiskBJ is "2", MutualBJ "1" means the pressed key is reported
                    // through sendSdxMutual: for key 0 it is only reported, and for keys 1 and 2
                    // it is reported before logging in.
                    if ("2".equals(forceRiskBj)) {
                        if ("0".equals(button.key)) {
                            //拒绝
                            if("1".equals(mutualBj)) {
                                //获取互生协议信息
                                sendSdxMutual(button.key);
                            }
                        } else if ("1".equals(button.key) || "2".equals(button.key)) {
                            if("1".equals(mutualBj)) {
                                sendSdxMutual(button.key);
                                login();
                            } else {
                                login();
                            }
                        } else if ("3".equals(button.key) || "4".equals(button.key)) {
                            //查看协议
                            String qqUrl = app.gpAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(qqUrl)) {
                                if (qqUrl.toLowerCase().startsWith("http") || qqUrl.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(qqUrl));
                                    startActivity(intent);
                                } else {
                                    protocolIndex = (qqUrl.split(","))[1].substring(0, 1);
                                    DebugLog.logDebug(logTag, "mutualInfoClick: " + protocolIndex);
                                    sendProtocolIndex(protocolIndex);
                                }
                            }
                        }
                    }
                }
            });
            // Shown only when RiskInfo is non-empty. From here the login continues only through a
            // button callback.
            dialog.show(getFragmentManager(), "riskInfo");
        }else {
            login();
        }
    }

    /**
     * Shows the clear button whenever the account field holds text and hides it when the field is
     * empty, including after tv_clear empties the field.
     */
    TextWatcher accountTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (editable.length() > 0) {
                clearButton.setVisibility(View.VISIBLE);
            } else {
                clearButton.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Returns true at once unless the image captcha is both selected (safeType 0) and enabled
     * (authCodeFlag 1). An empty input shows a message. A wrong input shows a message and draws a
     * new code, so the same guess cannot be tried twice. The comparison is case-sensitive.
     */
    private boolean validateAuthCode() {
        if (safeType != 0) {
            return true;
        }
        String enteredCode = authCodeEdit.getText().toString().trim();
        if (authCodeFlag != 1) {
            return true;
        }
        if (enteredCode.length() < 1) {
            showMessageDialog("请输入验证码!");
            return false;
        }
        if (!authCodeValue.equals(enteredCode)) {
            showMessageDialog("验证码不正确!");
            refreshAuthCode();
            return false;
        }
        return true;
    }

    /**
     * Generates a new 4-character code and draws it as the image background. In debug builds with
     * safeType 0 the answer is prefilled. In other builds the input is cleared. A debug build with
     * another safeType leaves the input as it is.
     */
    private void refreshAuthCode() {
        authCodeValue = authCodeGenerator.generateCode(4);
        authCodeImage.setBackgroundDrawable(authCodeGenerator.createCaptchaImage(authCodeValue));
        authCodeGenerator.createCaptchaImage(authCodeValue).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (safeType == 0) {
                authCodeEdit.setText(authCodeValue);
            }
        } else {
            authCodeEdit.setText("");
        }

    }

    /**
     * Returns the spinner index saved under Busines_Code, which initYyb uses to restore the
     * previous yyb selection.
     */
    private int getBusinessCode() {
        String busCode = "" + mobileApp.spUtils.getInt("Busines_Code");
        if (TextUtils.isEmpty(busCode)) {
            return 0;
        }
        return mobileApp.spUtils.getInt("Busines_Code");
    }

    /**
     * When the server's loginType is "1", the command password must be changed first, and login
     * then completes in handleResultMessage when arg1 is 25. Otherwise the app is marked as logged
     * in and doLogin finishes the flow.
     */
    private void login() {
        if ("1".equals(mobileApp.gpAccountInfo.mBasicInfo.loginType)) {
            showChangePwdDialog();
        } else {
            mobileApp.isGpLogin = true;
            doLogin();
        }
    }

    /**
     * Builds the account-type and security-method options from the "login" section of the trade
     * config. Both values are lists separated by "|" with comma-separated fields: the label comes
     * from token 1, and the type comes from token 2 for account types and token 3 for security
     * methods. It also records the config's base/ver as fileVersion for the login request.
     */
    private void loadAccountTypes() {
        if (tradeCfg == null) {
            tradeCfg = mobileApp.getTradeCfg();
        }
        String authTypeString = tradeCfg.getValue("login", "账号类型", "");
        String safeTypeString = tradeCfg.getValue("login", "安全方式", "");
        mobileApp.fileVersion = tradeCfg.getValue("base", "ver", "");
        // String.split on an empty value still returns one empty item, so accountTypes always has
        // key 0, which the fallback below reads.
        String[] authTypeItems = authTypeString.split("\\|");
        accountTypes.clear();
        if (authTypeItems.length > 0) {
            for (int i = 0; i < authTypeItems.length; i++) {
                AuthOption option = new AuthOption();
                option.label = StringUtils.extractToken(authTypeItems[i], 1, ',');
                option.type = StringUtils.parseIntAtIndex(authTypeItems[i], 2, ',');
                StringUtils.parseIntAtIndex(authTypeItems[i], 3, ',');
                accountTypes.put(i, option);
            }
        }
        // A saved choice under account_type_gp wins. -1 means nothing was saved, so the first
        // configured type is used.
        int preferredAuthType = mobileApp.spUtils.getIntWithDefault("account_type_gp", -1);
        if (preferredAuthType == -1) {
            preferredAuthType = accountTypes.get(0).type;
        }
        // Only type 7 gets the 客户号 label; every other type gets the 资金账号 label.
        if (preferredAuthType == 7) {
            accountTypeText.setText("账户类型(客户号)");
        } else {
            accountTypeText.setText("账户类型(资金账号)");
        }
        accountType = preferredAuthType;
        String[] safeTypeItems = safeTypeString.split("\\|");
        authCodeTypes.clear();
        if (authTypeItems.length > 0) {
            for (int i = 0; i < safeTypeItems.length; i++) {
                AuthOption option = new AuthOption();
                option.label = StringUtils.extractToken(safeTypeItems[i], 1, ',');
                option.type = StringUtils.parseIntAtIndex(safeTypeItems[i], 3, ',');
                StringUtils.parseIntAtIndex(safeTypeItems[i], 2, ',');
                authCodeTypes.put(i, option);
            }
        }
        // Both calls read fields filled above (authCodeTypes and tradeCfg), so they must come
        // after the parsing.
        applyAuthCodeType();
        initYyb();
    }

    /**
     * Scans slots GP_Account0 through GP_Account<COUNTGP>, removes the first slot whose name
     * equals accountName, then appends a new slot and stores the counter. Removed slots are not
     * renumbered, so the counter grows on every login. For example, with COUNTGP at 2 it checks
     * slots 0–2, saveAccountInfo writes GP_Account3, and GPACCOUNTVELUE becomes 3.
     */
    private void saveAccount() {
        for (int i = 0; i < mobileApp.COUNTGP + 1; i++) {
            Account accountObj = AccountStore.loadAccount(gson, configHelper, "GP_Account" + i);
            if (accountObj != null && TextUtils.equals(accountObj.accName, accountName)) {
                AccountStore.removeAccount(configHelper, "GP_Account" + i);
                break;
            }
        }
        saveAccountInfo();
        mobileApp.spUtils.putInt("GPACCOUNTVELUE", mobileApp.COUNTGP);
    }

    /**
     * With several methods, the saved auth_code_gp value or the first type is chosen, and its
     * label goes on checkButton. Type 0 shows the captcha image with numeric input, and any other
     * type hides the image and uses a numeric password field. With a single method the saved
     * choice is ignored. An empty list leaves safeType unchanged.
     */
    private void applyAuthCodeType() {
        if (authCodeTypes.size() > 0) {
            int preferredSafeType = mobileApp.spUtils.getIntWithDefault("auth_code_gp", -1);
            if (preferredSafeType == -1) {
                preferredSafeType = authCodeTypes.get(0).type;
            }
            if (authCodeTypes.size() != 1) {
                for (int i = 0; i < authCodeTypes.size(); i++) {
                    if (authCodeTypes.get(i).type == preferredSafeType) {
                        checkButton.setText(authCodeTypes.get(i).label);
                        break;
                    }
                }
                if (preferredSafeType == 0) {
                    // 2 is the value of InputType.TYPE_CLASS_NUMBER, so the captcha field takes
                    // plain digits.
                    authCodeEdit.setInputType(2);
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
            } else {
                // With only one configured method there is nothing to choose, so a saved
                // preference for another type is discarded.
                preferredSafeType = authCodeTypes.get(0).type;
                int onlySafeType = authCodeTypes.get(0).type;
                if (onlySafeType == 0) {
                    authCodeEdit.setInputType(2);
                    checkButton.setVisibility(View.GONE);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请口令验证码");
                    authCodeEdit.setText("");
                    checkButton.setText(authCodeTypes.get(0).label);
                }
            }
            // safeType is applied here and not inside the branches, so both branches above must
            // leave preferredSafeType at the type they configured.
            safeType = preferredSafeType;
        }
    }

    /**
     * Stores the spinner index only when the yyb row is enabled, so a hidden row never overwrites
     * a saved index.
     */
    private void saveBusinessCode() {
        if(businessFlag==1){
            mobileApp.spUtils.putInt("Busines_Code", selectedYybIndex);
        }
    }

    /**
     * 保存用户信息
     */
    private void saveAccountInfo() {
        // The counter is incremented first, so the new slot's suffix is the incremented value,
        // which saveAccount then persists.
        mobileApp.COUNTGP++;
        Account account = new Account();
        final String name = accountName;
        final String pwd = tradePwd;
        account.accName = name;
        account.accPwd = pwd;
        // Records one Shares entry per stockholder gdzh returned by the login, taken from
        // gpAccountInfo; this relies on the server's login reply having already arrived.
        for (AccountInfo.StockHolderInfo stockholder : mobileApp.gpAccountInfo.gdzhList) {
            String gdzh = stockholder.gdzh;
            Shares shares = new Shares();
            shares.shaName = gdzh;
            account.lst.add(shares);
        }
        AccountStore.saveAccount(account, gson, configHelper, "GP_Account" + mobileApp.COUNTGP);
    }

    /**
     * 保存登录时间
     */
    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        // Stores the login time as text under login_time_gp, formatted with the device's default
        // time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//年 月 日 时 分 秒
        Date curDate = new Date(System.currentTimeMillis());
        String str = formatter.format(curDate);
        DebugLog.logError("当前时间：" + str);
        mobileApp.spUtils.putString("login_time_gp", str + "");
    }

    /**
     * Shows the yyb row only when the trade config flag is "yes". DepAccount gives the count N,
     * and entries dep1..depN each become "token1,code", where the code is token 3 parsed as an
     * int. The spinner then restores the saved index.
     */
    private void initYyb() {
        if (tradeCfg == null) {
            tradeCfg = mobileApp.getTradeCfg();
        }
        String flag = tradeCfg.getValue("login", "是否需要设置营业部", "no");
        businessFlag = TextUtils.equals(flag, "yes") ? 1 : -1;
        if (businessFlag == 1) {
            yybLayout.setVisibility(View.VISIBLE);
            // 读取营业部
            ztIniFile = mobileApp.getTradZtMIniFile();
            int count = ztIniFile.getInt("trade_zhongtai", "DepAccount", 0);
            yybNames = new String[count];
            for (int i = 0; i < count; i++) {
                String sectionItem = "dep" + (i + 1);
                String section = ztIniFile.getValue("trade_zhongtai", sectionItem, "");
                if(section.length()>0){
                    String yybName = StringUtils.extractToken(section, 1, ',');
                    int yybCode = StringUtils.parseIntAtIndex(section, 3, ',');
                    yybNames[i] = yybName + "," + yybCode;
                }
            }
            yybAdapter = new YybAdapter();
            yybSpinner.setAdapter(yybAdapter);
            //获取之前选择的营业部
            yybSpinner.setSelection( getBusinessCode());
        } else {
            yybLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Lists the saved addresses for this broker, showing field 2 of each '|'-separated entry. The
     * entry equal to the current connection address gets a marker and is preselected. Picking one
     * logs in with a list holding only that address. Nothing is shown when no addresses are saved.
     */
    private void showAddressDialog() {
        final List<String> addresses = mobileApp.spUtils.getStringList("addr_trade_gp");
        String currentAddress = mobileApp.mConnectAddress.gpAddress;
        if (addresses == null || addresses.size()<1) {
            return;
        }
        List<String> display = new ArrayList<>();
        int currentIndex = 0;
        int index = 0;
        for (String address : addresses) {
            String hostName = StringUtils.extractToken(address, 2, '|');
            if (TextUtils.equals(address, currentAddress)) {
                hostName += " (当前连接服务器)";
                currentIndex = index;
            }
            display.add(hostName);
            index++;
        }
        addressDialogShowing = true;
        final SingleChoiceDialog dialog = new SingleChoiceDialog(context);
        dialog.setDialogTitle("选择交易服务器");
        dialog.setData(display, currentIndex, new SingleChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoiceSelected(String choice, int index) {
                List<String> selectedAddress = new ArrayList<>();
                selectedAddress.add(addresses.get(index));
                DebugLog.logInfo("address==选择==>" + selectedAddress.get(0));
                loginWithAddresses(selectedAddress);
                addressDialogShowing = false;
            }
        });
        // Clears the flag on any dismissal, so connection errors are shown again after the picker
        // closes without a choice.
        dialog.setOnDismissListener(d -> addressDialogShowing = false);
        dialog.show();
    }

    /**
     * The confirm callback passes the inflated layout to modfiyPwd, which reads the three password
     * fields from it.
     */
    private void showChangePwdDialog() {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.setDialogTitle("修改口令");
        dialog.showCustomView(dialogView, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int position) {
                modfiyPwd(dialogView);
            }
        });
        dialog.show();
    }

    /**
     * The steps run in order: persist the account name and slot, start the heartbeat on a separate
     * thread, post LoginEvent(2,3), then save the time and the yyb index. Finishing the host
     * activity comes last so that all saves happen before the screen closes.
     */
    private void doLogin() {
        mobileApp.spUtils.putString("account_gp", accountName);
        saveAccount();
        new Thread(new Runnable() {
            @Override
            public void run() {
                mobileApp.mTradegpNet.startHeartbeat();
            }
        }).start();
        EventBus.getDefault().post(new LoginEvent(2,3));
        saveLoginTime();
        //保存业务编号
        saveBusinessCode();
        getActivity().finish();
    }

    /**
     * Each of the three fields must be non-empty after trimming, and the new password must equal
     * the confirmation; the first failed check shows a toast and stops. The new value is kept in
     * commandPwd so the arg1 25 reply can store it, and the change is sent with type 4.
     */
    public void modfiyPwd(View view) {
        EditText old = view.findViewById(R.id.et_pwd);
        EditText pwd = view.findViewById(R.id.et_newPwd);
        EditText pwdConfirm = view.findViewById(R.id.et_confirmPwd);

        String oldPwd = old.getText().toString().trim();
        if (TextUtils.isEmpty(oldPwd)) {
            showToast("请输入原密码");
            return;
        }
        String pwdValue = pwd.getText().toString().trim();
        if (TextUtils.isEmpty(pwdValue)) {
            showToast("请输入新密码");
            return;
        }
        String confirmedPwd = pwdConfirm.getText().toString().trim();
        if (TextUtils.isEmpty(confirmedPwd)) {
            showToast("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(pwdValue, confirmedPwd)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        commandPwd = pwdValue;
        modifyPassword(oldPwd, pwdValue, 4);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getActivity();
        if (resultCode == Activity.RESULT_CANCELED) {
            getActivity().finish();
        } else if (resultCode == 577) {
            zjzhAccount = data.getStringExtra("account_gp_zjzh");
            accountEdit.setText(StringUtils.maskMiddle(data.getStringExtra("account_gp_zjzh")));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Checks run in order: network, account, password, captcha. The first failure stops the
        // login. fallbackIfMasked turns masked display text back into the stored zjzhAccount.
        if (id == R.id.btn_login_trade) {//登录
            accountName = accountEdit.getText().toString().trim();
            tradePwd = pwdEdit.getText().toString().trim();
            String account = accountEdit.getText().toString().trim();
            tradePwd = pwdEdit.getText().toString().trim();
            if (!DeviceInfoUtil.isNetworkAvailable(context)) {
                showMessageDialog("请检查网络是否连接!");
                return;
            }
            if (TextUtils.isEmpty(account)) {
                showToast("输入账户不能为空！");
                return;
            }
            accountName = StringUtils.fallbackIfMasked(account, zjzhAccount);
            if (TextUtils.isEmpty(tradePwd)) {
                showToast("输入密码不能为空！");
                return;
            }
            //验证码
            if (!validateAuthCode()) {
                return;
            }
            // Without READ_PHONE_STATE, a request is made with code 122 and the login resumes in
            // onRequestPermissionsResult. With it, the phone identifiers are read now and the
            // connection starts right away.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                DebugLog.logInfo(logTag, "READ_PHONE_STATE Permission Denied");
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
            } else {
                DebugLog.logInfo(logTag, "READ_PHONE_STATE Permission 已授权");
                mobileApp.IMEI = DeviceInfoUtil.getImei(getActivity());
                mobileApp.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                mobileApp.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
                mobileApp.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
                loginWithAddresses(addressList);
            }
        } else if (id == R.id.layout_logingp_on) {//进度
            popupWindow = new LoginProgressPopup(getActivity(), 1);
            popupWindow.setAnimationStyle(R.style.PopupAnimation);
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            } else {
                popupWindow.showAtLocation(popupAnchor, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                popupWindow.isShowing();
                // The chosen minute value is shown, saved under ProgressTimeGP_progress and set on
                // the app; initAdapter restores it on the next visit.
                popupWindow.setListener(new LoginProgressPopup.OnLoginListener() {
                    @Override
                    public void onLogin(String value) {
                        minuteText.setText(value + "分钟");
                        mobileApp.spUtils.putString("ProgressTimeGP_progress", value);
                        mobileApp.ProgressTimeGP = value;
                    }
                });
            }
        } else if (id == R.id.iv_yyb2) {//营业部下拉点击
            yybSpinner.performClick();
        } else if (id == R.id.iv_user) {//用户
            Intent intent = new Intent(getActivity(), AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 14);
            // The picked account comes back as result 577 in onActivityResult.
            startActivityForResult(intent, 1);
        } else if (id == R.id.iv_authCode) {//验证码
            refreshAuthCode();
        } else if (id == R.id.iv_accType) {
            //账号类型
            if (accountTypes.size() <= 1) {
                return;
            }
            showAccountTypeDialog(accountTypes);
        } else if (id == R.id.bt_check) {
            //安全方式
            if(authCodeTypes.size() <= 1) {
                return;
            }
            showAuthTypeDialog(authCodeTypes);
        } else if (id == R.id.tv_clear) {
            accountEdit.setText("");
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo brokersInfo = event.getBrokers();
        if (brokersInfo == null) return;
        applyBrokers(brokersInfo);

        mobileApp.spUtils.putInt("brokers_code", brokersInfo.qsdm);
        mobileApp.spUtils.putString("brokers_name", brokersInfo.qsName);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mobileApp.IMEI = DeviceInfoUtil.getImei(getActivity());
                    mobileApp.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                    mobileApp.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
                    mobileApp.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
                    loginWithAddresses(addressList);
                } else {
                    mobileApp.IMEI = "NoPermissionGetIMEI";
                    mobileApp.IMSI = "NoPermissionGetIMSI";
                    mobileApp.ICCID = "";
                    mobileApp.LINENUMBER = "";
                    loginWithAddresses(addressList);
                }
                return;
        }
    }

    @Override
    public void findViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        authCodeFlag = iniFile.getInt("LoginAuthCode", "authcode", 0);
        titleText = rootView.findViewById(R.id.tv_title);
        backButton = rootView.findViewById(R.id.tv_back);
        brokerNameText = rootView.findViewById(R.id.tv_qs);
        brokerIcon = rootView.findViewById(R.id.iv_qsicon);
        accountEdit = rootView.findViewById(R.id.et_user);
        pwdEdit = rootView.findViewById(R.id.et_pwd);
        accountTypeText = rootView.findViewById(R.id.tv_type);
        loginButton = rootView.findViewById(R.id.btn_login_trade);
        popupAnchor = rootView.findViewById(R.id.layout_logingp_on);
        minuteText = rootView.findViewById(R.id.tv_logingp_minute);
        yybSpinner = rootView.findViewById(R.id.spinner_yyb);
        TextView yybText = rootView.findViewById(R.id.tv_yyb);
        yybLayout = rootView.findViewById(R.id.rl_yyb_code);
        yybButton = rootView.findViewById(R.id.iv_yyb2);
        userButton = rootView.findViewById(R.id.iv_user);
        authCodeEdit = rootView.findViewById(R.id.et_authCode);
        authCodeImage = rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = rootView.findViewById(R.id.rl_login_authcode);
        clearButton = rootView.findViewById(R.id.tv_clear);

        configHelper = PreferenceHelper.getInstance(getActivity());
        mobileApp.COUNTGP = mobileApp.spUtils.getInt("GPACCOUNTVELUE");
        checkButton = rootView.findViewById(R.id.bt_check);
        accountEdit.addTextChangedListener(accountTextWatcher);
        setListeners();
    }

    /**
     * Runs only when iniFile's login/qsdm is 0; with the default -1 or any other value it returns
     * before any broker setup or listener wiring. A saved broker code is restored through
     * applyBrokers, otherwise a prompt is shown. Broker selection stays locked once a broker is
     * set and a trade login has already happened.
     */
    public void initBrokers() {
        int defBroker = iniFile.getInt("login", "qsdm", -1);
        if (defBroker != 0) {
            return;
        }
        int brokersCode = mobileApp.spUtils.getInt("brokers_code");
        if (brokersCode != 0) {
            mobileApp.mBrokersInfo = new BrokersInfo();
            mobileApp.mBrokersInfo.qsdm = mobileApp.spUtils.getInt("brokers_code");
            mobileApp.mBrokersInfo.qsName = mobileApp.spUtils.getString("brokers_name");
            applyBrokers(mobileApp.mBrokersInfo);
        } else {
            brokerNameText.setText("请选择券商");
        }
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        if (mobileApp.mBrokersInfo != null && mobileApp.isTradeLogin) {//已经登录过交易的用户不能再选择券商
        } else {
            rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    /**
     * Opens the broker selector; its choice returns through the BrokersEvent handled in onEvent.
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.rl_account) {
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
            }
        }
    };

    /**
     * yybLayout is registered here, but onClick has no branch for its id, so a tap on it does
     * nothing.
     */
    protected void setListeners() {
        backButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        popupAnchor.setOnClickListener(this);
        yybLayout.setOnClickListener(this);
        yybButton.setOnClickListener(this);
        userButton.setOnClickListener(this);
        userButton.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
    }

    /**
     * Shows the loading state and builds the connection from the given addresses; a null
     * connection means there is no address, so it toasts and stops. The handler is set before
     * connecting so that replies reach handleResultMessage. The checkWorker result selects
     * connectWithVersion or connectTrade, and the server's arg1 0 reply then triggers loginTrade.
     */
    private void loginWithAddresses(List<String> addresses) {
        addressDialogShowing = false;
        showLoading("登录中，请稍侯...");
        mobileApp.initGpTradeNet(addresses);
        if (mobileApp.mTradegpNet == null) {
            showToast("无股票交易连接地址");
            dismissLoading();
            return;
        }
        mobileApp.mTradegpNet.setHandler(handler);
        DebugLog.logInfo(logTag, "是否断开连接：" + mobileApp.mTradegpNet.checkWorker());
        // 登录
        if (!mobileApp.mTradegpNet.checkWorker()) {
            mobileApp.mTradegpNet.connectWithVersion();
        } else {
            mobileApp.mTradegpNet.connectTrade("20090514.01");
        }
    }
    /*获取互生交易协议*/
    private void sendSdxMutual(String  string){
        app.mTradegpNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.mutualValue=string;
        app.mTradegpNet.querySdxG(sdxInfo);
    }
    /*发送协议索引，获取题目*/
    private void sendProtocolIndex(String protocolIndex) {
        app.mTradegpNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = protocolIndex;
        app.mTradegpNet.querySdxE(sdxInfo);
    }
    /*取答案信息*/
    private void sendRiskQuestions(String protocolIndex) {
        app.mTradegpNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = protocolIndex;
        app.mTradegpNet.querySdxD(sdxInfo);
    }
    /*取试卷信息*/
    private void sendRiskAnswers(String protocolIndex) {
        app.mTradegpNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = protocolIndex;
        app.mTradegpNet.querySdxB(sdxInfo);
    }
    /*提示连接交易服务器失败*/
    private void showErrorDialog(String msg) {
        if (addressDialogShowing) return;
        try {
            //判断对话框是否存在，若存在先销毁
            if (messageDialog != null) {
                //判断对话框是否在显示，若显示先关闭
                if (messageDialog.isShowing()) {
                    messageDialog.cancel();
                    messageDialog.dismiss();
                    messageDialog = null;
                }
            }
            messageDialog = new DialogUtils(context, "提示", msg, null, true);
            messageDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    messageDialog.dismiss();
                }

                @Override
                public void onClickOk() {
                    showAddressDialog();
                    messageDialog.dismiss();
                }
            });
            messageDialog.show();
        } catch (Exception e) {
            DebugLog.logError(logTag + "--->DialogShow:" + e.toString());
        }
    }

    @Override
    public int getLayoutId() {
        mobileApp = app;
        iniFile = mobileApp.getMIniFile();
        int isSmsOn = iniFile.getInt("SmsSwitch", "switch", 0);
        if (isSmsOn == 1) {
            if (TextUtils.isEmpty(mobileApp.spUtils.getString("phone"))) {
                Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
                intent.putExtra("from_which_page", 10);
                startActivityForResult(intent, 1);
            }
        }

        return R.layout.ql_activity_login_gp;
    }

    @Override
    public void initAdapter() {
        initBrokers();
        loadAccountTypes();
        titleText.setText(R.string.ql_gp_trade_login);
        String account = app.spUtils.getString("account_gp");
        if (!TextUtils.isEmpty(account)) {
            zjzhAccount = account;
            accountEdit.setText(StringUtils.maskMiddle(account));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }

        if (authCodeFlag == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }

        String progress = mobileApp.spUtils.getString("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(progress)) {
            minuteText.setText(progress + "分钟");
            mobileApp.ProgressTimeGP = progress;
        } else {
            minuteText.setText(mobileApp.ProgressTimeGP + "分钟");
        }

        List<String> regAddresses = mobileApp.spUtils.getStringList("addr_trade_gp");
        String selectAddress = mobileApp.spUtils.getString("select_addr_trade_gp");
        addressList = filterAddresses(regAddresses, selectAddress);
    }

    /**
     * Authenticates with ZJZH and PassWord from BasicInfo, which the arg1 1 handler filled in. The
     * reply comes back as arg1 25.
     */
    private void modifyPassword(String pwd, String targetPwd, int type) {
        mobileApp.mTradegpNet.setHandler(handler);
        ModfiyPwdBean modfiy = new ModfiyPwdBean();
        modfiy.zjzh = mobileApp.gpAccountInfo.mBasicInfo.ZJZH;
        modfiy.tradePwd = mobileApp.gpAccountInfo.mBasicInfo.PassWord;
        modfiy.pwd = pwd;
        modfiy.newPwd = targetPwd;
        modfiy.pwdType = type;
        mobileApp.mTradegpNet.changePassword(modfiy);
    }

    /**
     * Counts matches by searching again from one past each hit; -2 is only a start marker so the
     * first search begins at 0. For example, "a|b|c" with "|" gives 2.
     */
    private int countOccurrences(String source, String target) {
        int count = 0, find = -2;
        while (find != -1) {
            if (find == -2) find = -1;
            find = source.indexOf(target, find + 1);
            if (find != -1) count++;
        }
        return count;
    }

    @Override
    public void handleResultMessage(Message msg) {
        switch (msg.what) {
            // When the network is available this shows the server error dialog with its address
            // picker; otherwise it shows a network toast.
            case 205:
                dismissLoading();
                if (DeviceInfoUtil.isNetworkAvailable(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            // arg1 1 shows the server error dialog; any other value toasts the server's text when
            // the payload is a String.
            case 107:
                dismissLoading();
                if ((msg.arg1) == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    if (msg.obj instanceof String) {
                        showToast((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;
            // When login/qsdm equals 34, the message contains the machine-binding text and
            // safeType is not already 1, the code switches to safeType 1 and resends without
            // dismissing the loading state. Because safeType is then 1, this retry happens at most
            // once.
            case 102:
                if (msg.obj instanceof String) {
                    String errMsg = (String)msg.obj;
                    if (app.getMIniFile().getInt("login", "qsdm", 0) == 34 && errMsg.contains("您的账户已做过机器绑定") && safeType != 1) {
                        DebugLog.logError("您的账户已做过机器绑定");
                        safeType = 1;
                        loginTrade(accountName, tradePwd, accountType);
                        break;
                    }
                    dismissLoading();
                    if (errMsg.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        break;
                    }
                }
                refreshAuthCode();
                break;
            // arg1 0 arrives after the connection is ready. The password and command code are
            // re-read from the fields so that the login sends the current input.
            case 100:
                if (msg.arg1 == 0) {
                    tradePwd = pwdEdit.getText().toString().trim();
                    commandPwd = authCodeEdit.getText().toString().trim();
                    loginTrade(accountName, tradePwd, accountType);
                } else if (msg.arg1 == 1) {
                    dismissLoading();
                    AccountInfo.BasicInfo info = mobileApp.gpAccountInfo.mBasicInfo;
                    info.safeType = safeType;
                    info.accountType = accountType;
                    info.PassWord = tradePwd;
                    info.CommandPassWord = commandPwd;
                    if (app.gpSdxEnable ) {
                        String hint = app.gpAccountInfo.mBasicInfo.AccountHint;//账户提示信息
                        if(!TextUtils.isEmpty(hint)){
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", hint);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));
                            SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
                            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                                @Override
                                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                                    dialog.dismiss();
                                    showRiskInfo();
                                }
                            });
                            dialog.show(getFragmentManager(), "accounthint");
                        }else{
                            showRiskInfo();
                        }
                    }else{
                        login();
                    }

                } else if (msg.arg1 == 25) {//修改密码
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    mobileApp.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    mobileApp.isGpLogin = true;
                    doLogin();
                    saveLoginTime();
                    //保存业务编号
                    saveBusinessCode();
                    getActivity().finish();
                } else if (msg.arg1 == 36) {   //取试题信息
                    DebugLog.logError(logTag, "handlerRecvMsg: 取试题信息成功");
                    RecordSet recordSet = (RecordSet) msg.obj;
                    riskQuestions.clear();
                    int count = recordSet.getCount();
                    for (int i = 0; i < count; i++) {
                        recordSet.getNumber(i);
                        int questNo = recordSet.getLength(682);//题号
                        String text = recordSet.getText(685);//题目
                        RiskCheckData data = new RiskCheckData();
                        data.questNo = questNo;
                        data.orderNum = i + 1;
                        data.title = data.orderNum + "、" + text;
                        riskQuestions.add(data);
                    }
                    //发送请求取答案
                    sendRiskQuestions(protocolIndex);
                } else if (msg.arg1 == 37) {   //取答案信息
                    DebugLog.logError(logTag, "handlerRecvMsg: 取取答案信息成功");
                    RecordSet recordSet = (RecordSet) msg.obj;
                    int count = recordSet.getCount();
                    for (int i = 0; i < count; i++) {
                        recordSet.getNumber(i);
                        String text = recordSet.getText(687);//选择内容
                        int questNo = recordSet.getLength(682);//题号
                        RiskCheckData data = RiskCheckData.getDataFromQuestNo(questNo, riskQuestions);
                        if (data != null)
                            data.chooseItem.add(text);
                    }
                    //发送请求取试卷
                    sendRiskAnswers(protocolIndex);
                } else if (msg.arg1 == 39) {   //取试卷信息
                    DebugLog.logError(logTag, "handlerRecvMsg: 取试卷信息成功");
                    RecordSet recordSet = (RecordSet) msg.obj;
                    //获取试卷题目数据
                    String title = recordSet.getText(693);
                    //跳转到风险测试界面
                    try {
                        Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", title);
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

    /**
     * Preselects the row whose type equals safeType, or row 0 if none matches. A pick is saved to
     * auth_code_gp and applied at once. Type 0 also draws a fresh captcha, and other types clear
     * the field for the code.
     */
    private void showAuthTypeDialog(final SparseArray<AuthOption> options) {
        String[] authTypes = new String[options.size()];
        int currentType = 0;
        for (int i = 0; i < options.size(); ++i) {
            if (options.get(i).type == safeType) {
                currentType = i;
            }
            authTypes[i] = options.get(i).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.showListWithSelection(authTypes, currentType, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String data, int position) {
                mobileApp.spUtils.putInt("auth_code_gp", options.get(position).type);
                safeType = options.get(position).type;
                if (options.get(position).type == 0) {
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeEdit.setHint("请输入验证码");
                    refreshAuthCode();
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
                checkButton.setText(data);

            }
        });
        dialog.show();
    }

    /**
     * Preselects the row matching accountType, or row 0 if none matches. A pick is saved to
     * account_type_gp and updates the label, with type 7 getting the 客户号 wording.
     */
    private void showAccountTypeDialog(final SparseArray<AuthOption> options) {
        String[] accTypes = new String[options.size()];
        int currentType = 0;
        for (int i = 0; i < options.size(); ++i) {
            if (options.get(i).type == accountType) {
                currentType = i;
            }
            accTypes[i] = options.get(i).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.showListWithSelection(accTypes, currentType, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String data, int position) {
                mobileApp.spUtils.putInt("account_type_gp", options.get(position).type);
                accountType = options.get(position).type;
                if (options.get(position).type == 7) {
                    accountTypeText.setText("账户类型(客户号)");
                } else {
                    accountTypeText.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    /**
     * The request is built inside CallbackUtil.execute, with the device IP from
     * DeviceInfoUtil.getIpAddress.
     */
    public void loginTrade(final String account, final String pwd, final int type) {
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                sendLoginRequest(account, pwd, type, DeviceInfoUtil.getIpAddress());
            }
        });
    }

    /**
     * Fills the login bean from the arguments, the stored phone number, device identifiers, the
     * selected yyb code and the config fileVersion. It sends the bean and then stores it as JSON
     * under gplogin_info.
     */
    private void sendLoginRequest(String account, String pwd, int type, String address) {
        mobileApp.mTradegpNet.setHandler(handler);
        TradeLoginBean tradeLoginBean = new TradeLoginBean();
        tradeLoginBean.type = type;
        tradeLoginBean.att = 0;
        tradeLoginBean.market = 0;
        tradeLoginBean.account = account;
        tradeLoginBean.tradePwd = pwd;
        tradeLoginBean.phone = mobileApp.spUtils.getString("phone");
        tradeLoginBean.ip = address;
        tradeLoginBean.mac = DeviceInfoUtil.getMacAddress2(getActivity());
        tradeLoginBean.imei = mobileApp.IMEI;
        tradeLoginBean.imsi = mobileApp.IMSI;
        tradeLoginBean.iccid = mobileApp.ICCID;
        tradeLoginBean.lineNumber = mobileApp.LINENUMBER;
        tradeLoginBean.version = "V5.4.0.63(20210309)";
        tradeLoginBean.code_yyb = mobileApp.yybCode;
        tradeLoginBean.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;
        // Only safeType 4 sends the typed code; every other method sends an empty safePwd.
        if (safeType == 4) {
            tradeLoginBean.safeType = safeType;
            tradeLoginBean.safePwd = authCodeEdit.getText().toString().trim();
        } else {
            tradeLoginBean.safeType = safeType;
            tradeLoginBean.safePwd = "";
        }
        tradeLoginBean.fileVersion = mobileApp.fileVersion;
        mobileApp.mTradegpNet.login(tradeLoginBean);
        mobileApp.spUtils.putString("gplogin_info", new Gson().toJson(tradeLoginBean));
    }

    /**
     * Shows the broker's name and its mipmap icon appicon_<qsdm>, falling back to login_icon when
     * no such resource exists. Candidate addresses come from the saved addr_list and the bundled
     * brokers.cfg. Only entries containing the broker name and not containing "期权" are kept, and
     * the HashSet removes duplicates but does not keep order. Finally the trade config is reloaded
     * and the account types are rebuilt for this broker.
     */
    private void applyBrokers(BrokersInfo info) {
        brokerNameText.setText(info.qsName);
        mobileApp.mBrokersInfo = info;
        String icon = "appicon_" + info.qsdm;
        int pId = getResources().getIdentifier(icon, "mipmap", context.getPackageName());
        DebugLog.logInfo(logTag, "imgId:" + pId);
        if (pId == 0) {
            pId = R.mipmap.login_icon;
        }
        brokerIcon.setImageResource(pId);
        HashSet<String> addressSet = new HashSet<>();
        String str = mobileApp.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(str)) {
            DebugLog.logInfo(logTag, "serverAddrList=" + str);
            // Reads addr1, addr2 and so on, up to the number of '|' in the text, and stops at the
            // first missing key.
            int filterCount = countOccurrences(str, "|");
            for (int i = 1; i <= filterCount; ++i) {
                String addressStr = StringUtils.extractField(str, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(addressStr)) {
                    break;
                }
                if (addressStr.contains(info.qsName)) {
                    if (addressStr.contains("期权")) {
                        continue;
                    }
                    DebugLog.logInfo(logTag, "serveraddr:" + addressStr);
                    addressSet.add(addressStr);
                }
            }
        }
        IniFile assetConfig = new IniFile();
        assetConfig.parse(assetConfig.readAsset(context, "brokers.cfg"));
        String source = assetConfig.getValue("addr_list", "add", "");
        DebugLog.logInfo(logTag, "addrList=" + source);
        int filters = countOccurrences(source, "|");
        for (int i = 1; i <= filters; ++i) {
            String addressStr = StringUtils.extractField(source, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(addressStr)) {
                break;
            }
            if (addressStr.contains(info.qsName)) {
                if (addressStr.contains("期权")) {
                    continue;
                }
                DebugLog.logInfo(logTag, "localaddr:" + addressStr);
                addressSet.add(addressStr);
            }
        }
        List<String> addressList = new ArrayList<>();
        addressList.addAll(addressSet);
        for (String addr : addressList) {
            DebugLog.logInfo(logTag, "Final addr--->" + addr);
        }
        // The merged list is saved under addr_trade_gp so that showAddressDialog can offer the
        // same addresses later.
        mobileApp.spUtils.putStringList(addressList, "addr_trade_gp");
        this.addressList = filterAddresses(addressList, mobileApp.spUtils.getString("select_addr_trade_gp"));
        String configFile = "trade_server" + info.qsdm + ".ini";
        DebugLog.logInfo(logTag, "读取配置文件:" + configFile);
        mobileApp.resetConfigurationFile();
        tradeCfg = mobileApp.getTradeCfg();
        loadAccountTypes();
    }

    /**
     * With a non-empty filter, returns a one-item list holding the first address that contains it.
     * With no match or no filter, returns the input list itself. For example, a filter matching
     * the second of three addresses yields just that one, and an unmatched filter yields all
     * three.
     */
    private List<String> filterAddresses(List<String> addrs, String filter) {
        List<String> result = new ArrayList<>();
        if (!TextUtils.isEmpty(filter)) {
            for (String addr : addrs) {
                if (addr.contains(filter)) {
                    result.add(addr);
                    break;
                }
            }
        }
        if(result.size() == 0){
            return addrs;
        }
        return result;
    }

    private class AuthOption {
        public String label = "";
        public int type;
    }

    /**
     * Besides rendering rows, getView records the yyb selection. It sets selectedYyb,
     * selectedYybIndex and mobileApp.yybCode when it draws the spinner's selected position.
     */
    private class YybAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return yybNames == null ? 0 : yybNames.length;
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
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.ql_spinner_yyb_item, parent, false);
                holder = new ViewHolder();
                holder.nameText = convertView.findViewById(R.id.tv_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // A null entry becomes an empty string here, and the null check below skips the
            // selection step, so parts[1] is never read for it.
            String[] parts = (yybNames[position] == null ? "" : yybNames[position]).split(",");
            if (position == yybSpinner.getSelectedItemPosition() && yybNames[position] != null) {
                selectedYyb = yybNames[position];
                selectedYybIndex = position;
                mobileApp.yybCode = parts[1];
            }
            holder.nameText.setText(parts[0] + "");
            return convertView;
        }

        public final class ViewHolder {
            public TextView nameText;
        }
    }
}
