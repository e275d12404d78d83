/*
 * Runs the stock trading login screen. It reads broker and trade settings to build the
 * account-type and security-method choices, collects the account, password and captcha or token
 * code, and opens a connection through the application's trade network object. Replies come back
 * through handleResultMessage. A connect reply sends the login request, and a success reply leads
 * through optional account-hint, risk-info and risk-confirm dialogs to proceedLogin, which either
 * asks for a token password change or finishes the login. The network link, account info, device
 * identifiers and broker choice are shared with the rest of the app through qlApp/app and
 * preferences. getLayoutId must assign qlApp and iniFile before findViews and initAdapter use
 * them.
 */
package com.sellalia.ui.lianxun.login;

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

import trade.protocol.RequestBuilder;

import com.datong.fz.R;
import com.google.gson.Gson;
import com.sellalia.common.app.IClickCallBack;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.bean.Account;
import com.sellalia.common.bean.AccountInfo;
import com.sellalia.common.bean.BrokersEvent;
import com.sellalia.common.bean.BrokersInfo;
import com.sellalia.common.bean.MarkBean;
import com.sellalia.common.bean.ModfiyPwdBean;
import com.sellalia.common.bean.SdxInfo;
import com.sellalia.common.bean.Shares;
import com.sellalia.common.bean.TradeLoginBean;
import com.sellalia.common.view.LoginProgressPopup;
import com.sellalia.common.view.MultiFunctionDialog;
import com.sellalia.common.view.SdxDialogFragment;
import com.sellalia.common.view.SingleChoiceDialog;
import com.sellalia.login.LoginEvent;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GpTradeLoginFragment extends BaseFragment implements View.OnClickListener {

    private final static String TAG = GpTradeLoginFragment.class.getSimpleName();
    /**
     * Built by loadBusinessConfig only when the trade config asks for a branch; it stays null
     * otherwise, and the spinner then has no adapter.
     */
    private YybAdapter yybAdapter = null;
    /**
     * Static, so it is shared by every instance of this fragment. Each slot holds "name,id" for
     * one branch, or null when that branch line in the ini is empty.
     */
    private static String[] depNames = null;

    private RelativeLayout yybLayout;
    private Spinner yybSpinner;
    private ImageView yybIcon, userIcon;
    private EditText authCodeEdit;
    private ImageView authCodeImage;
    private RelativeLayout authCodeLayout;
    private Button authCheckButton;
    private TextView titleView, backView, accountTypeView;
    private EditText accountEdit, pwdEdit;
    private Button loginButton;
    private LinearLayout minuteAnchor;
    private TextView clearView;
    private TextView brokerNameView;
    private ImageView brokerIcon;

    /**
     * A new popup is created on every click of the minute row. It shows the chosen keep-alive
     * minutes.
     */
    LoginProgressPopup minutePopup;
    private TextView minuteView;

    /**
     * Preference store handed to AccountStore for the numbered saved-account slots.
     */
    public PreferenceHelper storage;
    protected IniFile zhongtaiIni;

    private QlMobileApp qlApp;
    /**
     * Code of the chosen account type. Code 7 switches the label to customer number; any other
     * code shows fund account. It is sent as the login type.
     */
    private int accountType;
    public Gson gson = new Gson();
    /**
     * Code of the current security method. Code 0 means an image captcha checked locally. Code 4
     * sends the typed code as safePwd. It is forced to 1 for the machine-binding retry in
     * handleResultMessage.
     */
    private int safeType;
    /**
     * 1 when the trade config says a branch must be chosen, otherwise -1. saveBusinessCode only
     * writes when this is 1.
     */
    private int needBusinessCode = -1;
    private String yybItem = "";
    /**
     * Spinner position that YybAdapter.getView records for the selected row. saveBusinessCode
     * persists it so getBusinessCode can restore the selection.
     */
    private int busCode = -1;
    /**
     * Read from the main ini in findViews. Only the value 1 shows the captcha row and makes
     * checkAuthCode enforce it.
     */
    private int authCodeSwitch = -1;
    /**
     * The last generated four-character captcha. checkAuthCode compares the typed text against it
     * with exact, case-sensitive equality.
     */
    private String captchaText;
    private CaptchaGenerator authCodeGenerator = new CaptchaGenerator();
    private IniFile tradeCfg = null;
    /**
     * Keyed by the item's position in the config string (0..n-1), so get(i) in the loops works
     * like a list index.
     */
    private SparseArray<AuthItem> accountTypeItems = new SparseArray<>();
    private SparseArray<AuthItem> authTypeItems = new SparseArray<>();
    private String accountName;
    /**
     * Holds the unmasked account number, because the edit field shows only the maskMiddle form.
     */
    private String zjzh;
    /**
     * Holds the token code typed at connect time, or the new token password after a change, and is
     * copied onto the shared basic info.
     */
    private String commandPwd;
    private String tradePwd;
    /**
     * The single error dialog whose OK button opens the server chooser. showErrorDialog replaces
     * it each time.
     */
    private DialogUtils addrDialog;
    /**
     * True while the server chooser is open. showErrorDialog returns early then, so a new error
     * dialog does not stack on the chooser.
     */
    private boolean addrPicking;
    private String protocolIndex;

    public GpTradeLoginFragment() {
    }

    /**
     * One configured choice: name is the text shown in pickers and on the button, code is the
     * value stored and sent.
     */
    private class AuthItem {
        public String name = "";
        public int code;
    }

    /**
     * Runs after a successful login when the extra dialogs are enabled. With no RiskInfo text it
     * goes straight to proceedLogin. Otherwise it shows RiskInfo, using HaveCheckBox as the title
     * and MutualInfo as the button spec. Button keys 1 and 2 continue the login, keys 3 and 4 open
     * QQBIniURL, and key 5 leads to showRiskConfirm.
     */
    private void showRiskInfo() {
        String riskInfo = app.gpAccountInfo.mBasicInfo.RiskInfo;
        // 重要风险提示(RiskInfo)
        if (!TextUtils.isEmpty(riskInfo)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", riskInfo);
            String mutualInfo = app.gpAccountInfo.mBasicInfo.MutualInfo; // 按钮
            bundle.putString("dialog_title", app.gpAccountInfo.mBasicInfo.HaveCheckBox); // 标题
            bundle.putString("dialog_button", mutualInfo);// 按钮
            DebugLog.logDebug(TAG, "mutualInfoClick: mutualInfo = " + mutualInfo);
            SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                    // A fresh captcha is made whichever button is pressed, so a later attempt
                    // cannot reuse the code that was just accepted.
                    refreshAuthCode();
                    dialog.dismiss();
                    if ("1".equals(button.key) || "2".equals(button.key)) {
                        proceedLogin();
                    } else if ("3".equals(button.key) || "4".equals(button.key)) {
                        String url = app.gpAccountInfo.mBasicInfo.QQBIniURL;
                        if (!TextUtils.isEmpty(url)) {
                            // A web link opens in whatever app handles ACTION_VIEW. Any other
                            // value is treated as a protocol reference for RiskCheckActivity.
                            if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.VIEW");
                                intent.setData(Uri.parse(url));
                                startActivity(intent);
                            } else {
                                try {
                                    // Takes the first character of the second comma field. For
                                    // "p,2x" the index is "2". A value with no comma or an empty
                                    // second field throws, and the catch falls back to "1".
                                    protocolIndex = url.split(",")[1].substring(0, 1);
                                    DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                } catch (Exception e) {
                                    protocolIndex = "1";
                                }
                                try {
                                    Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("protical_index", protocolIndex);
                                    bundle.putInt("from_where", 2);
                                    intent.putExtras(bundle);
                                    // Request code 1 is shared with the other launched activities.
                                    // onActivityResult finishes the host activity when this one
                                    // returns cancelled.
                                    startActivityForResult(intent, 1);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else if ("5".equals(button.key)) {
                        showRiskConfirm(button.key);
                    }
                }
            });
            dialog.show(getFragmentManager(), "riskInfo");
        } else {
            proceedLogin();
        }
    }

    /**
     * Validates only the local image captcha, that is when safeType is 0 and authCodeSwitch is 1.
     * Every other case returns true, and token codes are judged by the server. An empty code
     * prompts for input. A wrong code shows an error and regenerates the captcha, so the user must
     * type the new one.
     */
    private boolean checkAuthCode() {
        if (safeType == 0) {
            final String code = authCodeEdit.getText().toString().trim();
            if (authCodeSwitch == 1) {
                if (code.length() < 1) {
                    showMessageDialog("请输入验证码!");
                    return false;
                } else if (!captchaText.equals(code)) {
                    showMessageDialog("验证码不正确!");
                    refreshAuthCode();
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Only acts when the main ini's login/qsdm is 0, meaning the broker is user-selectable. It
     * restores the broker saved by onEvent, which also rebuilds the address list and config
     * through updateBroker, or it asks the user to choose one. The broker row gets its click
     * handler unless a broker is set and a trade session is already logged in.
     */
    public void initBrokers() {
        if (iniFile.getInt("login", "qsdm", -1) != 0) {
            return;
        }
        if (qlApp.spUtils.getInt("brokers_code") != 0) {
            qlApp.mBrokersInfo = new BrokersInfo();
            qlApp.mBrokersInfo.qsdm = qlApp.spUtils.getInt("brokers_code");
            qlApp.mBrokersInfo.qsName = qlApp.spUtils.getString2("brokers_name");
            updateBroker(qlApp.mBrokersInfo);
        } else {
            brokerNameView.setText("请选择券商");
        }
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);

        if (qlApp.mBrokersInfo != null && qlApp.isTradeLogin) {
            return;
        }
        rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
    }

    private List<String> addrList;

    /**
     * Generates a new four-character code and draws it as the image background. In debug builds
     * with captcha mode active, the field is pre-filled with the answer. In release builds the
     * field is cleared so the old answer cannot be resent.
     */
    private void refreshAuthCode() {
        captchaText = authCodeGenerator.generateCode(4);
        authCodeImage.setBackgroundDrawable(authCodeGenerator.createCaptchaImage(captchaText));
        authCodeGenerator.createCaptchaImage(captchaText).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (safeType == 0) {
                authCodeEdit.setText(captchaText);
            }
        } else {
            authCodeEdit.setText("");
        }
    }

    /**
     * Returns the spinner position stored under Busines_Code by saveBusinessCode, used to restore
     * the branch selection.
     */
    private int getBusinessCode() {
        int code = 0;
        String gensun = qlApp.spUtils.getInt("Busines_Code") + "";
        if (!TextUtils.isEmpty(gensun)) {
            code = qlApp.spUtils.getInt("Busines_Code");
        }
        return code;
    }

    /**
     * Routes these views to the onClick switch. The broker row gets its own listener in
     * initBrokers instead.
     */
    protected void bindClickListeners() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        minuteAnchor.setOnClickListener(this);
        yybLayout.setOnClickListener(this);
        yybIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        authCheckButton.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }

    /**
     * Lists every saved trade address, showing the token at index 2 of each '|'-separated entry.
     * The entry equal to the current connection address is tagged and preselected. Picking one
     * restarts the login against only that address.
     */
    private void showAddressDialog() {
        List<String> addrInfo = qlApp.spUtils.getStringList("addr_trade_gp");
        String addr = qlApp.mConnectAddress.gpAddress;
        // With nothing to choose from it returns before addrPicking is set, so error dialogs are
        // still allowed.
        if (addrInfo == null || addrInfo.size() < 1) return;
        int index = 0;
        int i = 0;
        List<String> items = new ArrayList<>();
        for (String s : addrInfo) {
            String s2 = StringUtils.extractToken(s, 2, '|');
            if (TextUtils.equals(s, addr)) {
                index = i;
                s2 += " (当前连接服务器)";
            }
            items.add(s2);
            i++;
        }

        // Set before showing the chooser and cleared on a pick or a dismiss, so showErrorDialog
        // stays quiet in between.
        addrPicking = true;

        SingleChoiceDialog dialog = new SingleChoiceDialog(context);
        dialog.setDialogTitle("选择交易服务器");
        dialog.setData(items, index, new SingleChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoiceSelected(String choiceContent, int position) {
                List<String> list = new ArrayList<>();
                list.add(addrInfo.get(position));
                DebugLog.logInfo("address==选择==>" + list.get(0));
                startTradeLogin(list);
                addrPicking = false;
            }
        });
        dialog.setOnDismissListener(d -> addrPicking = false);
        dialog.show();
    }

    /**
     * Keeps one stored entry per account name. It scans slots GP_Account0 to GP_AccountCOUNTGP and
     * removes the first slot whose name matches, then appends a new slot and saves the counter.
     * For example, with COUNTGP 3 and a match in slot 2, slot 2 is removed, the account is written
     * to GP_Account4, and GPACCOUNTVELUE becomes 4.
     */
    private void saveGpAccount() {
        Account account;
        for (int i = 0; i < qlApp.COUNTGP + 1; i++) {
            account = AccountStore.loadAccount(gson, storage, "GP_Account" + i);
            if (account != null) {
                if (TextUtils.equals(AccountStore.loadAccount(gson, storage, "GP_Account" + i).accName, accountName)) {
                    AccountStore.removeAccount(storage, "GP_Account" + i);
                    break;
                }
            }
        }
        saveAccountToStore();
        qlApp.spUtils.putInt("GPACCOUNTVELUE", qlApp.COUNTGP);
    }

    /**
     * Builds both choice lists from the trade config. Each setting is a '|'-separated list of
     * comma entries. An account type takes its name from token 1 and its code from index 2. A
     * security method takes its name from token 1 and its code from index 3. The default account
     * type is the saved account_type_gp, or the first item's code when nothing was saved.
     */
    private void loadAccountConfig() {
        if (tradeCfg == null)
            tradeCfg = qlApp.getTradeCfg();
        String sMode = "";
        String sAccountTypeItem = tradeCfg.getValue("login", "账号类型", sMode);
        String sAuthTypeItem = tradeCfg.getValue("login", "安全方式", sMode);
        qlApp.fileVersion = tradeCfg.getValue("base", "ver", ""); // 获取配置文件版本
        String[] accountTypes = sAccountTypeItem.split("\\|");
        accountTypeItems.clear();
        if (accountTypes.length > 0) {
            for (int i = 0; i < accountTypes.length; i++) {
                AuthItem item = new AuthItem();
                item.name = StringUtils.extractToken(accountTypes[i], 1, ',');
                item.code = StringUtils.parseIntAtIndex(accountTypes[i], 2, ',');
                StringUtils.parseIntAtIndex(accountTypes[i], 3, ',');
                accountTypeItems.put(i, item);
            }
        }

        int defaultAccountType = qlApp.spUtils.getIntWithDefault("account_type_gp", -1);
        if (defaultAccountType == -1) {
            defaultAccountType = accountTypeItems.get(0).code;
        }
        if (defaultAccountType == 7) {
            accountTypeView.setText("账户类型(客户号)");
        } else {
            accountTypeView.setText("账户类型(资金账号)");
        }
        accountType = defaultAccountType;

        // The security-method list is rebuilt here because updateAuthCodeView, which runs next,
        // derives safeType and the input mode from it.
        String[] authTypes = sAuthTypeItem.split("\\|");
        authTypeItems.clear();
        if (accountTypes.length > 0) {
            for (int i = 0; i < authTypes.length; i++) {
                AuthItem item = new AuthItem();
                item.name = StringUtils.extractToken(authTypes[i], 1, ',');
                item.code = StringUtils.parseIntAtIndex(authTypes[i], 3, ',');
                StringUtils.parseIntAtIndex(authTypes[i], 2, ',');
                authTypeItems.put(i, item);
            }
        }
        updateAuthCodeView();
        loadBusinessConfig();
    }

    /**
     * Picks safeType and shapes the code input. It starts from the saved auth_code_gp, or the
     * first item's code when nothing was saved. When exactly one method is configured, that
     * method's code overrides the saved value. Code 0 gives a numeric captcha field with its
     * image. Any other code gives a masked numeric token field. With an empty list, safeType keeps
     * its previous value.
     */
    private void updateAuthCodeView() {
        if (authTypeItems.size() > 0) {
            int index = qlApp.spUtils.getIntWithDefault("auth_code_gp", -1);
            if (index == -1) {
                index = authTypeItems.get(0).code;
            }
            // With a single method, the captcha case hides the switch button. The token case shows
            // the button with the method's name, but onClick ignores the tap because there is
            // nothing to switch to.
            if (authTypeItems.size() == 1) {
                index = authTypeItems.get(0).code;
                if (authTypeItems.get(0).code == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCheckButton.setVisibility(View.GONE);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authCheckButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请口令验证码");
                    authCodeEdit.setText("");
                    authCheckButton.setText(authTypeItems.get(0).name);
                }
            } else {
                // With several methods, the button is labelled with the item whose code matches
                // the chosen one and stays visible so the picker can be opened.
                for (int i = 0; i < authTypeItems.size(); i++) {
                    if (authTypeItems.get(i).code == index) {
                        authCheckButton.setText(authTypeItems.get(i).name);
                        break;
                    }
                }
                if (index == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCheckButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authCheckButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
            }
            safeType = index;
        }
    }

    private void saveBusinessCode() {
        if (needBusinessCode == 1) {
            qlApp.spUtils.putInt("Busines_Code", busCode);
        }
    }

    /**
     * Increments COUNTGP first, so the new slot number is one past the highest used before. The
     * entry stores the name, the trade password and one Shares per shareholder account in
     * gdzhList.
     */
    private void saveAccountToStore() {
        qlApp.COUNTGP++;
        Account account = new Account();
        account.accName = accountName;
        account.accPwd = tradePwd;
        for (AccountInfo.StockHolderInfo holder : qlApp.gpAccountInfo.gdzhList) {
            Shares shares = new Shares();
            shares.shaName = holder.gdzh;
            account.lst.add(shares);
        }
        AccountStore.saveAccount(account, gson, storage, "GP_Account" + qlApp.COUNTGP);
    }

    /**
     * Stores the local wall-clock time of this login, encrypted, under login_time_gp.
     */
    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date nowTime = new Date(System.currentTimeMillis());
        String ts = formatter.format(nowTime);
        DebugLog.logError("当前时间：" + ts);
        qlApp.spUtils.putEncryptedString("login_time_gp", ts + "");
    }

    /**
     * Shows the branch row only when the setting "是否需要设置营业部" is "yes". The branch count comes from
     * DepAccount in the zhongtai ini, and keys dep1 to depN are read in turn. Each non-empty entry
     * keeps token 1 as the name and the integer at index 3 as the id. For example, a name "East"
     * with id 12 becomes "East,12". The spinner selection is then restored from the saved
     * position.
     */
    private void loadBusinessConfig() {
        if (tradeCfg == null)
            tradeCfg = qlApp.getTradeCfg();
        String businessCode = tradeCfg.getValue("login", "是否需要设置营业部", "no");
        boolean is_need_busines_code = TextUtils.equals(businessCode, "yes");
        needBusinessCode = is_need_busines_code ? 1 : -1;
        if (needBusinessCode == 1) {
            yybLayout.setVisibility(View.VISIBLE);
            zhongtaiIni = qlApp.getTradZtMIniFile();
            int n = zhongtaiIni.getInt("trade_zhongtai", "DepAccount", 0);
            depNames = new String[n];
            for (int i = 0; i < n; i++) {
                String key = "dep" + (i + 1);
                String val = zhongtaiIni.getValue("trade_zhongtai", key, "");
                if (val.length() > 0) {
                    String depName = StringUtils.extractToken(val, 1, ',');
                    int depId = StringUtils.parseIntAtIndex(val, 3, ',');
                    depNames[i] = depName + "," + depId;
                }
            }
            yybAdapter = new YybAdapter();
            yybSpinner.setAdapter(yybAdapter);
            yybSpinner.setSelection(getBusinessCode());
        } else {
            yybLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the loading indicator, creates the trade network for the given addresses and points
     * its callbacks at this fragment's handler. It then connects in one of two ways depending on
     * checkWorker. The reply arrives in handleResultMessage as what 100, arg1 0, which sends the
     * actual login request. If no network object could be made, the attempt ends with a toast.
     */
    private void startTradeLogin(List<String> addrList) {
        addrPicking = false;
        showLoading("登录中，请稍侯...");
        qlApp.initGpTradeNet(addrList);
        if (qlApp.mTradegpNet == null) {
            showToast("无股票交易连接地址");
            dismissLoading();
            return;
        }
        qlApp.mTradegpNet.setHandler(handler);
        DebugLog.logInfo(TAG, "是否断开连接：" + qlApp.mTradegpNet.checkWorker());
        if (!qlApp.mTradegpNet.checkWorker()) {// 已经建立连接了
            qlApp.mTradegpNet.connectWithVersion();
        } else {// 未建立连接
            qlApp.mTradegpNet.connectTrade("20090514.01");
        }
    }

    /**
     * Asks for the old token password, the new one and a confirmation. Confirming calls modfiyPwd.
     * A successful change comes back as what 100, arg1 25.
     */
    private void showModifyPwdDialog() {
        View view = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        final MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.setDialogTitle("修改口令");
        dialog.showCustomView(view, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String content, int index) {
                modfiyPwd(view);
            }
        });
        dialog.show();
    }

    /**
     * When the server's loginType is "1", the user must change the token password before the login
     * completes. Otherwise the stock session is marked logged in and finished at once.
     */
    private void proceedLogin() {
        if ("1".equals(qlApp.gpAccountInfo.mBasicInfo.loginType)) {
            showModifyPwdDialog();
        } else {
            qlApp.isGpLogin = true;
            onLoginSuccess();
        }
    }

    /**
     * Starts the heartbeat on its own thread, stores the account, updates the saved-account list,
     * and posts LoginEvent(2, 3) so other screens can react. It then saves the time and branch and
     * closes the hosting activity.
     */
    private void onLoginSuccess() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                qlApp.mTradegpNet.startHeartbeat();
            }
        }).start();
        qlApp.spUtils.putEncryptedString("account_gp", accountName);
        saveGpAccount();
        EventBus.getDefault().post(new LoginEvent(2, 3));
        saveLoginTime(); // 保存登录时间
        saveBusinessCode(); // 保存营业部
        getActivity().finish();
    }

    /**
     * Checks that the old, new and confirm fields are all filled and that new equals confirm. Each
     * failure shows a toast and leaves the dialog open. The new value is kept in commandPwd so the
     * arg1 25 reply can copy it onto the basic info. The request goes out with password type 4.
     */
    public void modfiyPwd(View view) {
        EditText mOldPwd = view.findViewById(R.id.et_pwd);
        EditText mNewPwd = view.findViewById(R.id.et_newPwd);
        EditText mNewPwdAwain = view.findViewById(R.id.et_confirmPwd);
        String oldPwd = mOldPwd.getText().toString().trim();
        if (TextUtils.isEmpty(oldPwd)) {
            showToast("请输入原密码");
            return;
        }
        String newPwd = mNewPwd.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToast("请输入新密码");
            return;
        }
        String newPwdAwain = mNewPwdAwain.getText().toString().trim();
        if (TextUtils.isEmpty(newPwdAwain)) {
            showToast("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newPwd, newPwdAwain)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        commandPwd = newPwd;
        modifyPassword(oldPwd, newPwd, 4);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getActivity();
        if (resultCode == Activity.RESULT_CANCELED) {
            getActivity().finish();
        } else if (resultCode == 577) {
            // The raw number goes into zjzh while the field shows the masked form, with the cursor
            // moved to the end.
            zjzh = data.getStringExtra("account_gp_zjzh");
            accountEdit.setText(StringUtils.maskMiddle(data.getStringExtra("account_gp_zjzh")));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login_trade:// 交易登录
                final String user = accountEdit.getText().toString().trim();
                tradePwd = pwdEdit.getText().toString().trim();
                if (!DeviceInfoUtil.isNetworkAvailable(context)) {
                    showMessageDialog("请检查网络是否连接!");
                    return;
                }
                if (TextUtils.isEmpty(user)) {
                    showToast("输入账户不能为空！");
                    return;
                }

                // The field may hold the masked text written by maskMiddle, so the stored zjzh is
                // passed along and fallbackIfMasked gives the account that is actually sent.
                accountName = StringUtils.fallbackIfMasked(user, zjzh);

                if (TextUtils.isEmpty(tradePwd)) {
                    showToast("输入密码不能为空！");
                    return;
                }
                if (!checkAuthCode()) {
                    return;
                }
                // Without READ_PHONE_STATE the request is made with code 122.
                // onRequestPermissionsResult then starts the login whether the permission is
                // granted or denied.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                    requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
                } else {
                    DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
                    qlApp.IMEI = DeviceInfoUtil.getImei(getActivity());
                    qlApp.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                    qlApp.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
                    qlApp.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
                    startTradeLogin(addrList);
                }
                break;
            case R.id.layout_logingp_on:
                minutePopup = new LoginProgressPopup(getActivity(), 1);
                minutePopup.setAnimationStyle(R.style.PopupAnimation);
                if (minutePopup.isShowing()) {
                    minutePopup.dismiss();
                } else {
                    minutePopup.showAtLocation(minuteAnchor, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                    minutePopup.isShowing();
                    // The chosen minute value is saved, encrypted, and mirrored into
                    // ProgressTimeGP. initAdapter restores it on the next visit.
                    minutePopup.setListener(new LoginProgressPopup.OnLoginListener() {
                        @Override
                        public void onLogin(String msg) {
                            minuteView.setText(msg + "分钟");
                            qlApp.spUtils.putEncryptedString("ProgressTimeGP_progress", msg);
                            qlApp.ProgressTimeGP = msg;
                        }
                    });
                }
                break;
            case R.id.iv_yyb2:
                // The arrow icon opens the branch spinner's dropdown.
                yybSpinner.performClick();
                break;
            case R.id.iv_user:
                Intent intent = new Intent(getActivity(), AccountManageActivity.class);
                // Opens the account manager with from_which_page_account 14. The chosen account
                // returns through onActivityResult.
                intent.putExtra("from_which_page_account", 14);
                startActivityForResult(intent, 1);
                break;
            case R.id.iv_authCode:
                refreshAuthCode();
                break;
            case R.id.iv_accType:
                // The picker opens only when there is more than one choice. With one or none the
                // tap does nothing.
                if (accountTypeItems.size() <= 1) return;
                showAccountTypePicker(accountTypeItems);
                break;

            case R.id.bt_check:
                if (authTypeItems.size() <= 1) return;
                showAuthTypePicker(authTypeItems);
                break;
            case R.id.tv_clear:
                accountEdit.setText("");
                break;
        }
    }

    /**
     * Shows LetterContentOne followed by LetterContentTwo with a single confirm button. If both
     * are empty, the login proceeds at once. Confirming sends a MarkBean and an SdxInfo tagged
     * with the key of the risk-info button that opened this dialog, then proceeds. A failure while
     * building or sending, such as a null RiskMark in replace, is only printed, and the login
     * continues regardless.
     */
    private void showRiskConfirm(final String value) {
        Bundle bundle = new Bundle();
        String riskMessage = app.gpAccountInfo.mBasicInfo.LetterContentOne;
        String clause = app.gpAccountInfo.mBasicInfo.LetterContentTwo;
        String question = riskMessage + clause;
        if (TextUtils.isEmpty(question)) {
            proceedLogin();
        } else {
            bundle.putString("dialog_title", getString(R.string.lianxun_txt_confirm_title)); // 标题
            bundle.putString("dialog_content", question);
            bundle.putString("dialog_button", "5,确认|");// 按钮
            final SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                    try {
                        // 添加签署风险声明服务器
                        MarkBean bean = new MarkBean();
                        // 是否互动咨询
                        bean.mutualValue = "y";
                        // 重要风险提示证书内容
                        bean.riskMark = (app.gpAccountInfo.mBasicInfo.RiskMark).replace("\r", "").replace("\n", "");
                        // 是否使用电子签名
                        bean.elecSign = "1";
                        // 资金账号
                        bean.account = app.gpAccountInfo.mBasicInfo.ZJZH;
                        // Uses the trade password that handleResultMessage copied onto the basic
                        // info after login.
                        bean.password = app.gpAccountInfo.mBasicInfo.PassWord;
                        sendMarkBean(bean);
                        // 记录互动咨询
                        sendSdxInfo(value);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    refreshAuthCode();
                    proceedLogin();
                    dialog.dismiss();
                }
            });
            dialog.show(getFragmentManager(), "");
        }
    }

    /**
     * 发送互动咨询信息
     *
     * @param mutualValue
     */
    private void sendSdxInfo(String mutualValue) {
        // 设置Handler
        app.mTradegpNet.setHandler(handler);
        // 查询互动咨询
        SdxInfo info = new SdxInfo();
        // 资金账号
        info.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        // 交易密码
        info.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        // 互动咨询标识
        info.mutualValue = mutualValue;
        // The handler is set first so that the reply to this query reaches this fragment's
        // handleResultMessage.
        app.mTradegpNet.querySdxG(info);
    }

    @Override
    public void findViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        authCodeSwitch = iniFile.getInt("LoginAuthCode", "authcode", 0);

        titleView = rootView.findViewById(R.id.tv_title);
        backView = rootView.findViewById(R.id.tv_back);
        brokerNameView = rootView.findViewById(R.id.tv_qs);
        brokerIcon = rootView.findViewById(R.id.iv_qsicon);
        accountEdit = rootView.findViewById(R.id.et_user);
        pwdEdit = rootView.findViewById(R.id.et_pwd);
        accountTypeView = rootView.findViewById(R.id.tv_type);
        loginButton = rootView.findViewById(R.id.btn_login_trade);
        minuteAnchor = rootView.findViewById(R.id.layout_logingp_on);
        minuteView = rootView.findViewById(R.id.tv_logingp_minute);
        yybSpinner = rootView.findViewById(R.id.spinner_yyb);
        TextView yybText = rootView.findViewById(R.id.tv_yyb);
        yybLayout = rootView.findViewById(R.id.rl_yyb_code);
        yybIcon = rootView.findViewById(R.id.iv_yyb2);
        userIcon = rootView.findViewById(R.id.iv_user);
        authCodeEdit = rootView.findViewById(R.id.et_authCode);
        authCodeImage = rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = rootView.findViewById(R.id.rl_login_authcode);
        clearView = rootView.findViewById(R.id.tv_clear);
        storage = PreferenceHelper.getInstance(getActivity());
        qlApp.COUNTGP = qlApp.spUtils.getInt("GPACCOUNTVELUE");
        authCheckButton = rootView.findViewById(R.id.bt_check);
        accountEdit.addTextChangedListener(afterTextWatcher);
        bindClickListeners();
    }

    // 修改密码
    private void modifyPassword(String pwd, String newPwd, int pwdType) {
        // 设置Handler
        qlApp.mTradegpNet.setHandler(handler);
        ModfiyPwdBean bean = new ModfiyPwdBean();
        bean.zjzh = qlApp.gpAccountInfo.mBasicInfo.ZJZH;
        bean.tradePwd = qlApp.gpAccountInfo.mBasicInfo.PassWord;
        bean.pwd = pwd;
        bean.newPwd = newPwd;
        bean.pwdType = pwdType;
        qlApp.mTradegpNet.changePassword(bean);
    }

    /**
     * Counts the places where target occurs, with each search starting one character after the
     * last hit. The -2 sentinel makes the first search start at 0. For example, "a|b|c" with "|"
     * gives 2.
     */
    private int countOccurrences(String str, String target) {
        int count = 0;
        int index = -2;
        while (index != -1) {
            if (index == -2) {
                index = -1;
            }
            index = str.indexOf(target, index + 1);
            if (index != -1) {
                count++;
            }
        }
        return count;
    }

    @Override
    public void handleResultMessage(Message msg) {
        switch (msg.what) {
            case 100:
                if (msg.arg1 == 0) {
                    // The fields are read again here, so the values sent are the ones present when
                    // the connection came up.
                    tradePwd = pwdEdit.getText().toString().trim();
                    commandPwd = authCodeEdit.getText().toString().trim();
                    login(accountName, tradePwd, accountType);
                } else if (msg.arg1 == 1) {
                    // 登录成功
                    dismissLoading();

                    // The choices used are copied onto the shared basic info. The risk
                    // confirmation and password change later read PassWord from there.
                    AccountInfo.BasicInfo basicInfo = qlApp.gpAccountInfo.mBasicInfo;
                    basicInfo.safeType = safeType;
                    basicInfo.accountType = accountType;
                    basicInfo.PassWord = tradePwd;
                    basicInfo.CommandPassWord = commandPwd;
                    // When gpSdxEnable is set, an optional AccountHint dialog comes first, then
                    // showRiskInfo. Without the flag the login proceeds directly.
                    if (app.gpSdxEnable) {
                        String hint = app.gpAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(hint)) {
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
                        } else {
                            showRiskInfo();
                        }
                    } else {
                        proceedLogin();
                    }
                } else if (msg.arg1 == 25) {
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    qlApp.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    qlApp.isGpLogin = true;
                    onLoginSuccess();
                    saveLoginTime(); // 保存登录时间
                    saveBusinessCode(); // 保存营业部
                    getActivity().finish();
                }
                break;
            case 102:
                Object obj = msg.obj;
                if (obj instanceof String) {
                    String errInfo = (String) obj;
                    int qsdm = app.getMIniFile().getInt("login", "qsdm", 0);
                    // For broker qsdm 34, a machine-binding error triggers one retry with safeType
                    // 1 while the loading indicator stays up. The safeType != 1 guard stops a
                    // second retry from looping.
                    if (qsdm == 34 && errInfo.contains("您的账户已做过机器绑定") && safeType != 1) {
                        DebugLog.logError("您的账户已做过机器绑定");
                        safeType = 1;
                        login(accountName, tradePwd, accountType);
                        return;
                    } else {
                        dismissLoading();
                        if (errInfo.contains("连接交易服务器失败")) {
                            showErrorDialog("连接交易服务器失败!");
                            return;
                        } else {
                            // A plain message is skipped while the server-choice error dialog is
                            // already showing.
                            if (addrDialog == null || !addrDialog.isShowing()) {
                                showMessageDialog(((String) msg.obj));
                            }
                        }
                    }
                }
                refreshAuthCode();
                break;
            case 205:
                dismissLoading();
                if (DeviceInfoUtil.isNetworkAvailable(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            case 107:
                // Clears the logged-in flag before showing the failure. arg1 1 is reported as a
                // connection failure, and any other value shows the text carried in obj.
                app.isGpLogin = false;
                dismissLoading();
                if (msg.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    if (msg.obj instanceof String) {
                        showToast(((String) msg.obj));
                    }
                }
                refreshAuthCode();
                break;
        }
    }

    /**
     * Does nothing while the server chooser is open. Otherwise it closes any previous instance so
     * only one is ever shown. OK opens the server chooser and Cancel only closes the dialog. Any
     * exception while building or showing is logged and swallowed.
     */
    private void showErrorDialog(String content) {
        if (addrPicking) {
            return;
        }
        try {
            if (addrDialog != null && addrDialog.isShowing()) {
                addrDialog.cancel(); // 先dismiss之前的实例
                addrDialog.dismiss();
                addrDialog = null;
            }
            addrDialog = new DialogUtils(context, "提示", content, null, true);
            addrDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    addrDialog.dismiss();
                }

                @Override
                public void onClickOk() {
                    showAddressDialog();
                    addrDialog.dismiss();
                }
            });
            addrDialog.show();
        } catch (Exception e) {
            DebugLog.logError(TAG + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * Preselects the last item whose code equals safeType, or position 0 when none does. Choosing
     * an item saves its code under auth_code_gp, switches safeType, and reshapes the input as
     * updateAuthCodeView does.
     */
    private void showAuthTypePicker(final SparseArray<AuthItem> items) {
        String[] values = new String[items.size()];
        int index = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).code == safeType) {
                index = i;
            }
            values[i] = items.get(i).name;
        }
        final MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.showListWithSelection(values, index, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String content, int index) {

                qlApp.spUtils.putInt("auth_code_gp", items.get(index).code);
                safeType = items.get(index).code;
                if (items.get(index).code == 0) {// 验证码登录
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeEdit.setHint("请输入验证码");
                    // Switching back to captcha mode needs a fresh code, because captchaText may
                    // be stale or never shown.
                    refreshAuthCode();
                } else {// 口令验证码登录
                    authCodeImage.setVisibility(View.GONE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
                authCheckButton.setText(content);
            }
        });
        dialog.show();
    }

    /**
     * 发送电子签名信息
     */
    private void sendMarkBean(MarkBean bean) {
        // 设置Handler
        app.mTradegpNet.setHandler(handler);
        RequestBuilder.sendMarkRequest(app.mTradegpNet, bean);
    }

    /**
     * Preselects the last item whose code matches accountType, or position 0 when none does. The
     * choice is saved under account_type_gp and changes the label, where code 7 means customer
     * number.
     */
    private void showAccountTypePicker(final SparseArray<AuthItem> items) {
        String[] values = new String[items.size()];
        int index = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).code == accountType) {
                index = i;
            }
            values[i] = items.get(i).name;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.showListWithSelection(values, index, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String content, int index) {
                qlApp.spUtils.putInt("account_type_gp", items.get(index).code);
                accountType = items.get(index).code;
                if (items.get(index).code == 7) {
                    accountTypeView.setText("账户类型(客户号)");
                } else {
                    accountTypeView.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    /**
     * Wraps the IP lookup and doLogin in a CallbackUtil callback. It is called from
     * handleResultMessage once the connection reports ready.
     */
    public void login(final String account, final String tradePwd, final int accountType) {
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                String sIp = DeviceInfoUtil.getIpAddress();
                doLogin(account, tradePwd, accountType, sIp);
            }
        });
    }

    /**
     * Fills the login request from the arguments and from state gathered earlier: the phone saved
     * in preferences, the device identifiers collected at the permission step, the branch code
     * recorded by YybAdapter, and the config version from loadAccountConfig. Only safeType 4 sends
     * the typed code as safePwd. Other modes send an empty value because the captcha was already
     * checked locally.
     */
    private void doLogin(String account, String tradePwd, int accountType, String sIp) {
        // 设置Handler
        qlApp.mTradegpNet.setHandler(handler);
        TradeLoginBean info = new TradeLoginBean();
        // 登录类型
        info.type = accountType;
        info.att = 0;
        info.market = 0;
        // 资金账户
        info.account = account;
        // 交易密码
        info.tradePwd = tradePwd;
        info.phone = qlApp.spUtils.getString2("phone");
        info.ip = sIp;
        info.mac = DeviceInfoUtil.getMacAddress2(getActivity());
        info.imei = qlApp.IMEI;
        info.imsi = qlApp.IMSI;
        info.iccid = qlApp.ICCID;
        info.lineNumber = qlApp.LINENUMBER;
        info.version = "V5.4.0.63(20210309)";
        info.code_yyb = qlApp.yybCode;
        info.phoneOs = android.os.Build.MODEL + "," + android.os.Build.VERSION.RELEASE;
        if (safeType == 4) {
            info.safeType = safeType;
            info.safePwd = authCodeEdit.getText().toString().trim();
        } else {
            info.safeType = safeType;
            info.safePwd = "";
        }
        info.fileVersion = qlApp.fileVersion; // 配置文件版本
        qlApp.mTradegpNet.login(info);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        final BrokersInfo info = event.getBrokers();
        if (info == null) return;
        updateBroker(info);
        qlApp.spUtils.putInt("brokers_code", info.qsdm);
        qlApp.spUtils.putEncryptedString("brokers_name", info.qsName);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                if ((grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) { // 同意读取手机权限
                    qlApp.IMEI = DeviceInfoUtil.getImei(getActivity());
                    qlApp.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                    qlApp.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
                    qlApp.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
                    startTradeLogin(addrList);
                } else { // 禁止读取手机权限
                    qlApp.IMEI = "NoPermissionGetIMEI";
                    qlApp.IMSI = "NoPermissionGetIMSI";
                    qlApp.ICCID = "";
                    qlApp.LINENUMBER = "";
                    startTradeLogin(addrList);
                }
                break;
        }
    }

    /**
     * Narrows the list to the first entry containing selectAddr. If selectAddr is empty or nothing
     * matches, the whole list is returned. For example, ["s1|hostA", "s2|hostB"] with "hostB"
     * gives only "s2|hostB".
     */
    private List<String> filterAddresses(List<String> addrInfo, String selectAddr) {
        List<String> addr = new ArrayList<>();
        if (!TextUtils.isEmpty(selectAddr))
            for (String temp : addrInfo) {
                if (temp.contains(selectAddr)) {
                    addr.add(temp);
                    break;
                }
            }
        if (addr.size() == 0)
            return addrInfo;
        return addr;
    }

    /**
     * Adapter for the branch spinner. getView also records the selected branch. When it draws the
     * row at the spinner's selected position, it stores that entry, its position in busCode and
     * its id in qlApp.yybCode. So the branch code sent at login comes from rendering, not from a
     * selection listener.
     */
    private class YybAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return depNames == null ? 0 : depNames.length;
        }

        @Override
        public Object getItem(int i) {
            // Returns the position itself, because callers use only the index.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            YybViewHolder holder;
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.ql_spinner_yyb_item, viewGroup, false);

                holder = new YybViewHolder();
                holder.text = view.findViewById(R.id.tv_text);

                view.setTag(holder);
            } else {
                holder = (YybViewHolder) view.getTag();
            }
            // A null slot becomes "", which splits into one empty element. Index 1 is read only
            // for non-null slots.
            String[] yybArr = (depNames[i] == null ? "" : depNames[i]).split(",");
            if (i == yybSpinner.getSelectedItemPosition() && depNames[i] != null) {
                yybItem = depNames[i];
                busCode = i;
                qlApp.yybCode = yybArr[1];
            }
            holder.text.setText(yybArr[0] + "");
            return view;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        public final class YybViewHolder {
            public TextView text;
        }
    }

    @Override
    public int getLayoutId() {
        iniFile = (qlApp = app).getMIniFile();
        if (iniFile.getInt("SmsSwitch", "switch", 0) == 1 && TextUtils.isEmpty(qlApp.spUtils.getString2("phone"))) {
            Intent intent1 = new Intent(getActivity(), AuthCodeActivity.class);
            intent1.putExtra("from_which_page", 10);
            startActivityForResult(intent1, 1);
        }
        return R.layout.ql_activity_login_gp;
    }

    @Override
    public void initAdapter() {
        initBrokers();
        loadAccountConfig();

        titleView.setText(R.string.ql_gp_trade_login);
        String account = app.spUtils.getString2("account_gp");
        if (!TextUtils.isEmpty(account)) {
            zjzh = account;
            accountEdit.setText(StringUtils.maskMiddle(account));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
        if (authCodeSwitch == 1) { // 判断登录验证码开关是否打开
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        String minute = qlApp.spUtils.getString2("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(minute)) {
            minuteView.setText((minute + "分钟"));
            qlApp.ProgressTimeGP = minute;
        } else {
            minuteView.setText(qlApp.ProgressTimeGP + "分钟");
        }
        addrList = filterAddresses(qlApp.spUtils.getStringList("addr_trade_gp"), qlApp.spUtils.getString2("select_addr_trade_gp"));

    }

    /**
     * Shows the clear button only while the account field has text.
     */
    TextWatcher afterTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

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
     * Opens the broker list. The result arrives as a BrokersEvent in onEvent rather than through
     * onActivityResult.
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
	 * Applies a broker selection. It sets the name and an icon resource named appicon_<qsdm>,
	 * falling back to the default icon when no such resource exists. It gathers addresses from the
	 * saved addr_list and the bundled brokers.cfg, keeps those that contain the broker name and
	 * not "期权", saves them as addr_trade_gp, and narrows them to the selected server. Last, it
	 * reloads this broker's trade config and applies it through loadAccountConfig.
	 */
	private void updateBroker(BrokersInfo brk) {
		brokerNameView.setText(brk.qsName);
		qlApp.mBrokersInfo = brk;
		String icon = getResources().getIdentifier("appicon_" + brk.qsdm, "mipmap", context.getPackageName()) + "";
		DebugLog.logInfo(TAG, "imgId:" + icon);
		// getIdentifier returns 0 when no resource has that name, and the id was turned into a
		// string, so "0" means not found.
		if (icon.equals("0")) {
			brokerIcon.setImageResource(R.mipmap.login_icon);
		} else {
			brokerIcon.setImageResource(Integer.parseInt(icon));
		}
		HashSet<String> addressSet = new HashSet<String>();
		String serverAddrList = qlApp.spUtils.getString2("addr_list");
		if (!TextUtils.isEmpty(serverAddrList)) {
			DebugLog.logInfo(TAG, "serverAddrList=" + serverAddrList);
			String key = "|";

			// The number of '|' characters sets how many keys are tried, assuming one '|' per
			// entry. A string with two '|' characters tries addr1 and addr2, and the loop stops at
			// the first missing key.
			int count = countOccurrences(serverAddrList, key);
			for (int i = 1; i <= count; i++) {
				String addr = StringUtils.extractField(serverAddrList, "addr" + i, '=', ',');
				if (TextUtils.isEmpty(addr)) {
					break;
				}
				if (!addr.contains(brk.qsName) || addr.contains("期权")) {
					continue;
				}
				DebugLog.logInfo(TAG, "serveraddr:" + addr);
				addressSet.add(addr);
			}
		}
		IniFile config = new IniFile();
		config.parse(config.readAsset(context, "brokers.cfg"));
		String addrList = config.getValue("addr_list", "add", "");
		DebugLog.logInfo(TAG, "addrList=" + addrList);
		String key = "|";
		int count = countOccurrences(addrList, key);

        for (int i = 1; i <= count; i++) {
            String addr = StringUtils.extractField(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(addr)) {
                break;
            }
            if (!addr.contains(brk.qsName) || addr.contains("期权")) {
                continue;
            }
            DebugLog.logInfo(TAG, "localaddr:" + addr);
            addressSet.add(addr);
        }
		List<String> addrInfo = new ArrayList<>();
		// The HashSet removes addresses that appear in both sources but does not keep their order,
		// so the chooser's order may differ from either source.
		addrInfo.addAll(addressSet);
		for (String addr : addrInfo) {
			DebugLog.logInfo(TAG, "Final addr--->" + addr);
		}
		qlApp.spUtils.putStringList(addrInfo, "addr_trade_gp");
		this.addrList = filterAddresses(addrInfo, qlApp.spUtils.getString2("select_addr_trade_gp"));

		// 加载配置参数
		DebugLog.logInfo(TAG, "读取配置文件:trade_server" + brk.qsdm + ".ini");
		// The configuration is reset before getTradeCfg so that the newly selected broker's file
		// is the one read.
		qlApp.resetConfigurationFile();// 重新加载配置文件
		tradeCfg = qlApp.getTradeCfg();
		loadAccountConfig();
	}

}
