/*
 * Runs a trade login screen. The user picks a broker, an account type and a security method, which
 * are read from an INI trade config. The user then types an account and password and passes an
 * optional local captcha check, and the fragment connects to a trade server and sends a login
 * request. Server replies arrive in handleResultMessage, which moves the login on by resending
 * credentials, showing confirmation, risk or change-password dialogs, or finishing by saving the
 * account and posting a LoginEvent. Fields such as userName, userPwd, safeType, accountType and
 * addrList carry state between steps, and app holds the shared network object and account info.
 * initAdapter uses views bound in findViews, so findViews must run first.
 */
package com.sellalia.ui.huafu.login;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.sellalia.common.view.ConfirmDialogFragment;
import com.sellalia.common.view.LoginProgressPopup;
import com.sellalia.common.view.MultiFunctionDialog;
import com.sellalia.common.view.SdxDialogFragment;
import com.sellalia.common.view.SingleChoiceDialog;
import com.sellalia.login.LoginEvent;
import com.sellalia.login.LoginRouterFragment;
import com.sellalia.main.activity.AccountManageActivity;
import com.sellalia.main.activity.AuthCodeActivity;
import com.sellalia.policy.activity.QLSelectBrokersActivity;
import com.sellalia.utils.AccountStore;
import com.sellalia.utils.CaptchaGenerator;
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.DeviceInfoUtil;
import com.sellalia.utils.CallbackUtil;
import com.sellalia.utils.PreferenceHelper;
import com.sellalia.utils.StringUtils;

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

public class QqTradeLoginFragment extends BaseFragment implements View.OnClickListener {

    public PreferenceHelper preferenceHelper;
    public Gson gson = new Gson();
    /**
     * Shows the clear button only while the account field holds text, and hides it again once the
     * field is emptied.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (editable.length() > 0) {
                tv_clear.setVisibility(View.VISIBLE);
            } else {
                tv_clear.setVisibility(View.GONE);
            }
        }
    };
    // 点击券商栏进入券商选择页面
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.rl_account) {
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
            }
        }
    };
    private ImageView iv_user;
    private LoginProgressPopup progressPopup;
    private Button bt_login;
    private TextView tv_loginqq_minute;
    private LinearLayout layout_loginqq_on;
    private EditText et_user;
    private EditText et_pwd;
    private ImageView brokerPage;
    private TextView tv_qs;
    /**
     * Both arrays are keyed by the entry's position in the config string (0..n-1). The selection
     * dialogs read them by index, so the keys must stay contiguous.
     */
    private SparseArray<AuthOption> authCodeTypes = new SparseArray<>();
    private SparseArray<AuthOption> accountTypes = new SparseArray<>();
    /**
     * Selected security method type. Type 0 turns on the local captcha check in validateAuthCode,
     * and type 4 sends the code field as safePwd in sendTradeLogin.
     */
    private int safeType;
    /**
     * Account type sent as TradeLoginBean.type. The value 7 switches the label to the
     * customer-number wording.
     */
    private int accountType;
    /**
     * Text of the captcha most recently drawn by refreshAuthCode, which validateAuthCode compares
     * against.
     */
    private String authCodeText;
    private TextView tv_clear;
    private TextView accountTypeView;
    private Button authCheckButton;
    private String userName;
    private String userPwd;
    private DialogUtils dialog;
    /**
     * Password later copied into BasicInfo.CommandPassWord, either by doLogin or when the
     * password-change reply arrives.
     */
    private String commandPwd;
    /**
     * Address list handed to connectTradeServer. initAdapter and updateBrokerView both set it
     * through filterAddresses.
     */
    private List<String> addrList;
    /**
     * Loaded lazily by loadConfig and replaced by updateBrokerView after the app rebuilds its
     * configuration file.
     */
    private IniFile tradeConfig = null;
    private static final String TAG = LoginRouterFragment.class.getSimpleName();
    /**
     * Set in findViews from the ini value LoginAuthCode/authcode, with 0 as the default. Only the
     * value 1 makes the captcha compulsory.
     */
    private int authCodeMode = -1; //-1-->不使用验证码
    private EditText et_authCode;
    private ImageView iv_authCode;
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();
    private RelativeLayout rl_login_authcode;

    /**
     * 验证码检查
     */
    private boolean validateAuthCode() {
        // The captcha is only checked when the security method is 0 and authCodeMode is 1; every
        // other combination passes. With mode 1, an empty field shows "请输入验证码!" (enter the code).
        // A non-matching code shows an error and draws a new captcha, so each failed attempt needs
        // a fresh code.
        if (safeType != 0) {
            return true;
        }
        //验证码检查
        String code = et_authCode.getText().toString().trim();
        if (authCodeMode != -1) {
            if (authCodeMode == 1) {
                if (code.length() < 1) {
                    showMessageDialog("请输入验证码!");
                    return false;
                } else {
                    // Exact, case-sensitive comparison against the text drawn by refreshAuthCode.
                    if (!authCodeText.equals(code)) {
                        showMessageDialog("验证码不正确!");
                        refreshAuthCode();
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * 更新验证码
     */
    private void refreshAuthCode() {
        // Generates a new 4-character code and draws it as the background of the captcha image.
        authCodeText = captchaGenerator.generateCode(4);
        iv_authCode.setBackgroundDrawable(captchaGenerator.createCaptchaImage(authCodeText));
        captchaGenerator.createCaptchaImage(authCodeText).getBitmap().recycle();
        // In debug builds the field is pre-filled with the code when safeType is 0, and left
        // unchanged for other types. Release builds always clear the field.
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (safeType == 0) {
                et_authCode.setText(authCodeText);
            }
        } else {
            et_authCode.setText("");
        }
    }

    /**
     * Hands the login off to CallbackUtil.execute. sendTradeLogin runs when that utility invokes
     * the callback, with the device IP read at that moment.
     */
    public void loginWithType(String userName, String userPwd, int accountType) {
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                sendTradeLogin(userName, userPwd, accountType, DeviceInfoUtil.getIpAddress());
            }
        });
    }

    /**
     * 发送交易登录
     */
    private void sendTradeLogin(final String userName, final String userPwd, int accountType, String ipAddress) {
        // Builds the login bean from the form values, device identifiers and the chosen security
        // method. It also points the network object at this fragment's handler, so the reply lands
        // in handleResultMessage.
        DebugLog.logInfo(TAG, "IMEI:" + app.IMEI);
        app.mTradeqqNet.setHandler(handler);
        final TradeLoginBean info = new TradeLoginBean();
        info.type = accountType;
        info.att = 6;
        info.market = 0;
        info.account = userName;
        info.tradePwd = userPwd;
        info.phone = app.spUtils.getString2("phone");
        info.ip = ipAddress;
        info.mac = DeviceInfoUtil.getMacAddress2(context);
        info.imei = app.IMEI;
        info.imsi = app.IMSI;
        info.version = "V5.4.0.63(20210309)";
        info.code_yyb = app.yybCode;
        info.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;
        // 移动交易安全设置
        if (safeType == 4) {
            info.safeType = safeType;
            info.safePwd = et_authCode.getText().toString().trim();
        } else {
            info.safeType = safeType;
            info.safePwd = "";//非4类的，密码为空
        }
        // 版本号
        info.fileVersion = app.fileVersion;
        // The request goes out first, then the same bean is stored as JSON under "qqlogin_info"
        // through putEncryptedString.
        app.mTradeqqNet.requestLogin(info);
        app.spUtils.putEncryptedString("qqlogin_info", new Gson().toJson(info));
    }

    /**
     * 更新券商显示
     */
    private void updateBrokerView(BrokersInfo info) {
        // 更新界面信息
        tv_qs.setText(info.qsName);
        app.mBrokersInfo = info;
        String brokersImgName = "appicon_" + info.qsdm;
        // getIdentifier returns 0 when no "appicon_<code>" mipmap exists, and the default login
        // icon is used in that case.
        int imgId = getResources().getIdentifier(brokersImgName, "mipmap", context.getPackageName());
        DebugLog.logInfo(TAG, "imgId:" + imgId);
        brokerPage.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);
        String serverAddrList = app.spUtils.getString2("addr_list");
        Set<String> serverAddrs = new HashSet<>();
        if (!TextUtils.isEmpty(serverAddrList)) {
            DebugLog.logInfo(TAG, "serverAddrList=" + serverAddrList);
            // The number of "|" characters sets how many keys are probed: addr1 through addrN. For
            // example, a list with three "|" tries addr1, addr2 and addr3, and stops early at the
            // first empty value.
            int count = countOccurrences(serverAddrList, "|");
            int beginPos = 1;
            for (int i = beginPos; i <= count; i++) {
                String addrStr = StringUtils.extractField(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(addrStr)) {
                    break;
                }
                if (!addrStr.contains(info.qsName) || addrStr.contains("股票")) {
                    continue;
                }
                DebugLog.logInfo(TAG, "serveraddr:" + addrStr);
                // Collecting into a HashSet drops addresses that appear in both sources, but the
                // order of the final list is unspecified.
                serverAddrs.add(addrStr);
            }
        }
        // Second pass over the list bundled with the app (section addr_list, key add), using the
        // same filtering rules as the server list.
        IniFile config = new IniFile();
        String file = config.readAsset(context, "brokers.cfg");
        config.parse(file);
        String addrList = config.getValue("addr_list", "add", "");
        DebugLog.logInfo(TAG, "addrList=" + addrList);
        int count = countOccurrences(addrList, "|");
        int beginPos = 1;
        for (int i = beginPos; i <= count; i++) {
            String addrStr = StringUtils.extractField(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(addrStr)) {
                break;
            }
            if (!addrStr.contains(info.qsName) || addrStr.contains("股票")) {
                continue;
            }
            DebugLog.logInfo(TAG, "localaddr:" + addrStr);
            serverAddrs.add(addrStr);
        }

        List<String> tempList = new ArrayList<>();
        tempList.addAll(serverAddrs);

        for (String addr : tempList) {
            DebugLog.logInfo(TAG, "Final addr--->" + addr);
        }
        // 重新设置配置文件
        app.spUtils.putStringList( tempList,"addr_trade_qq");
        // Narrows the list to the address the user picked earlier, if one of them contains that
        // text.
        this.addrList = filterAddresses(tempList, app.spUtils.getString2("select_addr_trade_qq"));
        // 更新配置文件
        app.resetConfigurationFile();
        tradeConfig = app.getTradeCfg();
        // 根据选择的券商刷新界面
        loadConfig();
    }

    /**
     * Sends the confirmation flag together with the account and password held in
     * app.qqAccountInfo. A login reply must already have filled mBasicInfo. showConfirmDialog
     * sends "1" here when the user accepts.
     */
    private void sendMutualConfirm(String flag) {
        app.mTradeqqNet.setHandler(handler);
        SdxInfo info = new SdxInfo();
        info.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        info.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        info.mutualValue = flag;
        app.mTradeqqNet.requestSdx4(info);
    }

    /**
     * 发送交易密码修改
     */
    private void requestModifyPwd(String oldPwd, String newPwd, int pwdType) {
        app.mTradeqqNet.setHandler(handler);
        ModfiyPwdBean modfiyPwdBean = new ModfiyPwdBean();
        modfiyPwdBean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        modfiyPwdBean.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        modfiyPwdBean.pwd = oldPwd;
        modfiyPwdBean.newPwd = newPwd;
        modfiyPwdBean.pwdType = pwdType;
        app.mTradeqqNet.requestModifyPwd(modfiyPwdBean);
    }

    /**
     * Checks the three dialog fields in order and stops with a toast at the first failure.
     * commandPwd is set to the new password before the request, so the arg1 25 reply in
     * handleResultMessage can store it.
     */
    public void modfiyPwd(View dialogView) {
        EditText oldPwdObj = dialogView.findViewById(R.id.et_pwd);
        EditText newPwdObj = dialogView.findViewById(R.id.et_newPwd);
        EditText conPwdObj = dialogView.findViewById(R.id.et_confirmPwd);
        // 老密码为空
        String oldPwd = oldPwdObj.getText().toString().trim();
        if (TextUtils.isEmpty(oldPwd)) {
            showToast("请输入原密码");
            return;
        }
        // 新密码为空
        String newPwd = newPwdObj.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToast("请输入新密码");
            return;
        }
        // 确认密码为空
        String confirmPwd = conPwdObj.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            showToast("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        int pwdType = 4;
        commandPwd = newPwd;
        requestModifyPwd(oldPwd, newPwd, pwdType);
    }

    /**
     * 显示交易验证码修改提示窗口
     */
    private void showChangePwdDialog() {
        // The inflated view is captured by the listener so that modfiyPwd reads the fields of this
        // same view.
        View view = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        MultiFunctionDialog dialog = new MultiFunctionDialog(context);
        dialog.setDialogTitle("修改口令");
        dialog.showCustomView(view, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String s, int pos) {
                modfiyPwd(view);
            }
        });
        dialog.show();
    }

    /**
     * Reads "账号类型" (account type) and "安全方式" (security method) from the login section. Entries are
     * separated by "|" and fields within an entry by commas. Account entries take the label from
     * field 1 and the type from field 2, while security entries take the label from field 1 and
     * the type from field 3. It also records the config's base/ver as app.fileVersion.
     */
    private void loadConfig() {
        if (tradeConfig == null) {
            tradeConfig = app.getTradeCfg();
        }
        String accountTypeValue = tradeConfig.getValue("login", "账号类型", "");
        String securityTypeValue = tradeConfig.getValue("login", "安全方式", "");
        app.fileVersion = tradeConfig.getValue("base", "ver", "");
        DebugLog.logInfo(TAG, "账号类型:" + accountTypeValue);
        DebugLog.logInfo(TAG, "安全方式:" + securityTypeValue);
        // The pipe is escaped because split takes a regex. split never returns an empty array
        // here, so at least one entry is always stored.
        String[] accountTypes = accountTypeValue.split("\\|");
        this.accountTypes.clear();
        if (accountTypes.length > 0) {
            for (int i = 0; i < accountTypes.length; i++) {
                AuthOption objAccType = new AuthOption();
                objAccType.label = StringUtils.extractToken(accountTypes[i], 1, ',');
                objAccType.type = StringUtils.parseIntAtIndex(accountTypes[i], 2, ',');
                int accInit = StringUtils.parseIntAtIndex(accountTypes[i], 3, ',');
                this.accountTypes.put(i, objAccType);
            }
        }
        // 读取保存的账号类型
        int account_type_qq = app.spUtils.getIntWithDefault("account_type_qq", -1);
        if (account_type_qq == -1) {
            int tempVal = this.accountTypes.get(0).type;
            account_type_qq = tempVal;
        }
        if (account_type_qq == 7) {
            accountTypeView.setText("账户类型(客户号)");
        } else {
            accountTypeView.setText("账户类型(资金账号)");
        }
        accountType = account_type_qq;
        // 安全方式
        String[] authCodes = securityTypeValue.split("\\|");
        authCodeTypes.clear();
        if (accountTypes.length > 0) {
            for (int i = 0; i < authCodes.length; i++) {
                AuthOption authCode = new AuthOption();
                authCode.label = StringUtils.extractToken(authCodes[i], 1, ',');
                authCode.type = StringUtils.parseIntAtIndex(authCodes[i], 3, ',');
                int accInit = StringUtils.parseIntAtIndex(authCodes[i], 2, ',');
                authCodeTypes.put(i, authCode);
            }
        }
        refreshAuthCodeView();
    }

    /**
     * 更新记住登录账户信息
     */
    private void updateSavedAccounts() {
        for (int i = 0; i < app.COUNTQQ + 1; i++) {
            if (AccountStore.loadAccount(gson, preferenceHelper, "QQ_Account" + i) != null) {
                if (TextUtils.equals(AccountStore.loadAccount(gson, preferenceHelper, "QQ_Account" + i).accName, userName)) {
                    AccountStore.removeAccount(preferenceHelper, "QQ_Account" + i);
                    break;
                }
            }
        }
        saveAccount();
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    /**
     * Applies the security methods to the code field, captcha image and selector button, then sets
     * safeType. With a single method that method is forced and, for type 0, the selector is
     * hidden. With several, the stored choice (or the first method) is used, and the button label
     * changes only if that type is in the list. With no methods nothing changes.
     */
    private void refreshAuthCodeView() {
        if (authCodeTypes.size() > 0) {
            // 读取保存的安全方式
            int authType = app.spUtils.getIntWithDefault("auth_code_qq", -1);
            if (authType == -1) {
                int tempVal = this.authCodeTypes.get(0).type;
                authType = tempVal;
            }
            if (authCodeTypes.size() == 1) {
                authType = authCodeTypes.get(0).type;
                if (authCodeTypes.get(0).type == 0) {
                    et_authCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCheckButton.setVisibility(View.GONE);
                    iv_authCode.setVisibility(View.VISIBLE);
                    et_authCode.setHint("请输入验证码");
                } else {
                    iv_authCode.setVisibility(View.GONE);
                    authCheckButton.setVisibility(View.VISIBLE);
                    et_authCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    et_authCode.setHint("请口令验证码");
                    et_authCode.setText("");
                    authCheckButton.setText(authCodeTypes.get(0).label);
                }
            } else {
                for (int i = 0; i < authCodeTypes.size(); i++) {
                    if (authCodeTypes.get(i).type == authType) {
                        authCheckButton.setText(authCodeTypes.get(i).label);
                        break;
                    }
                }
                if (authType == 0) {
                    et_authCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                    iv_authCode.setVisibility(View.VISIBLE);
                    authCheckButton.setVisibility(View.VISIBLE);
                    et_authCode.setHint("请输入验证码");
                } else {
                    iv_authCode.setVisibility(View.GONE);
                    authCheckButton.setVisibility(View.VISIBLE);
                    et_authCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    et_authCode.setHint("请输入口令验证码");
                    et_authCode.setText("");
                }
            }
            safeType = authType;
        }
    }

    /**
     * 保存交易登录时间
     */
    private void saveLoginTime() {
        // The timestamp is stored as "yyyy-MM-dd HH:mm:ss" text under "login_time_qq".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());
        String curTime = sdf.format(curDate);
        DebugLog.logError("当前时间：" + curTime);
        app.spUtils.putEncryptedString("login_time_qq", curTime + "");
    }

    /**
     * 保存帐号
     */
    private void saveAccount() {
        // The counter is incremented before writing, so each save gets a new slot number. The slot
        // records the shareholder codes from app.qqAccountInfo.gdzhList along with the name and
        // password.
        app.COUNTQQ++;
        Account info = new Account();
        info.accName = userName;
        info.accPwd = userPwd;
        for (AccountInfo.StockHolderInfo holder : app.qqAccountInfo.gdzhList) {
            String shareName = holder.gdzh;
            Shares shares = new Shares();
            shares.shaName = shareName;
            info.lst.add(shares);
        }
        AccountStore.saveAccount(info, gson, preferenceHelper, "QQ_Account" + app.COUNTQQ);
    }

    /**
     * 弹出地址选择对话框
     */
    //添加变量的意义：用来保证同一时间只有一个地址对话框
    private boolean isAddrSeleting = false;

    /**
     * Lists field 2 of each '|'-separated stored address and preselects the one equal to the
     * current connection address, marking it "(当前连接服务器)" (current server). Returns silently when
     * no addresses are stored. A choice reconnects using only that one address.
     */
    private void showAddressDialog() {
        List<String> tradeAddrList = app.spUtils.getStringList("addr_trade_qq");
        String connectAddr = app.mConnectAddress.qqAddress;
        if (tradeAddrList == null || tradeAddrList.size() < 1) {
            return;
        }
        int currentSelection = 0;
        List<String> contents = new ArrayList<>();
        for (int i = 0; i < tradeAddrList.size(); i++) {
            String content = StringUtils.extractToken(tradeAddrList.get(i), 2, '|');
            String addr = tradeAddrList.get(i);
            if (TextUtils.equals(addr, connectAddr)) {
                currentSelection = i;
                content += " (当前连接服务器)";
            }
            contents.add(content);
        }
        //记录地址对话框正在选择中...
        isAddrSeleting = true;
        SingleChoiceDialog addrListDialog = new SingleChoiceDialog(context);
        addrListDialog.setDialogTitle("选择交易服务器");
        addrListDialog.setData(contents, currentSelection, (s, pos) -> {
            List<String> addrs = new ArrayList<>();
            addrs.add(tradeAddrList.get(pos));
            DebugLog.logInfo("address==选择==>" + addrs.get(0));
            connectTradeServer(addrs);
            //地址对话框选择完成...
            isAddrSeleting = false;
        });
        addrListDialog.setOnDismissListener(d -> isAddrSeleting = false);
        addrListDialog.show();
    }

    /**
     * A non-empty RiskInfo opens a dialog that uses MutualInfo for its button text. Only the
     * button keyed "2" continues to doLogin; any other button leaves the login unfinished. Without
     * RiskInfo the login finishes immediately.
     */
    private void checkRiskInfo() {
        String riskInfo = app.qqAccountInfo.mBasicInfo.RiskInfo;
        String msg = app.qqAccountInfo.mBasicInfo.MutualInfo;
        // 需要做双向确认
        if (!TextUtils.isEmpty(riskInfo)) {
            Bundle arguments = new Bundle();
            arguments.putString("dialog_content", riskInfo);
            arguments.putString("dialog_button", msg);
            SdxDialogFragment dialog = SdxDialogFragment.newInstance(arguments);
            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                    String key = button.key;
                    if (TextUtils.equals(key, "2")) {
                        doLogin();
                    }
                }
            });
            dialog.show(getFragmentManager(), "");
        } else {
            doLogin();
        }
    }

    /**
     * Copies the chosen account type, security type and passwords into BasicInfo. loginType "1"
     * requires a password change before entering, which is handled by the change dialog and the
     * arg1 25 reply. Otherwise it records success and closes the host activity.
     */
    private void doLogin() {
        AccountInfo.BasicInfo basicInfo = app.qqAccountInfo.mBasicInfo;
        basicInfo.safeType = safeType;
        basicInfo.accountType = accountType;
        basicInfo.PassWord = userPwd;
        basicInfo.CommandPassWord = commandPwd;
        if ("1".equals(basicInfo.loginType)) {
            showChangePwdDialog();
        } else {
            app.isTradeLogin = true;
            onTradeLoginSuccess();
            saveLoginTime();
            getActivity().finish();

        }
    }

    /**
     * Replaces any open prompt with a new one, so at most one prompt shows at a time. OK opens the
     * server list. Errors while showing the dialog are only logged.
     */
    private void showPrompt(String prompt) {
        if (isAddrSeleting) {
            return;
        }
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
                dialog.dismiss();
                dialog = null;
            }
            dialog = new DialogUtils(context, "提示", prompt, null, true);
            dialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    showAddressDialog();
                    dialog.dismiss();
                }

                @Override
                public void onClickCancel() {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception ex) {
            DebugLog.logError(TAG + "--->DialogShow:" + ex.toString());
        }
    }

    /**
     * Stores the name as the last used account, which initAdapter prefills, then refreshes the
     * saved account slots and posts LoginEvent(1, 3). The heartbeat is started on its own thread,
     * and its exceptions are only printed.
     */
    private void onTradeLoginSuccess() {
        // 账户保存
        app.spUtils.putEncryptedString("account_qq", userName);
        updateSavedAccounts();
        // 发送消息，切换到交易页面
        EventBus.getDefault().post(new LoginEvent(1, 3));

        new Thread(() -> {
            try {
                app.mTradeqqNet.startHeartbeat();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 登录取消,关闭窗口
        if (resultCode == Activity.RESULT_CANCELED) {
            EventBus.getDefault().post(new LoginEvent(0, 0));
            getActivity().finish();
        } else if (resultCode == 0x241) {
            et_user.setText(data.getStringExtra("account_qq_zjzh"));
            et_user.setSelection(et_user.getText().toString().trim().length());
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            // 登录交易
            case R.id.btn_login_trade:
                // Name and password are trimmed, must be non-empty and must pass the captcha check
                // before any network work starts.
                userName = et_user.getText().toString().trim();
                userPwd = et_pwd.getText().toString().trim();
                // 检查所有信息是否有效
                if(TextUtils.isEmpty(userName)) {
                    showToast("输入账户不能为空！");
                    return;
                }
                if(TextUtils.isEmpty(userPwd)) {
                    showToast("输入密码不能为空！");
                    return;
                }
                // 验证码校验
                if (!validateAuthCode()) {
                    return;
                }
                // Without READ_PHONE_STATE the connection waits for onRequestPermissionsResult
                // (request code 122). With it, IMEI and IMSI are read now. Both paths end in
                // connectTradeServer(addrList).
                if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                    requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
                } else {
                    DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
                    app.IMEI = DeviceInfoUtil.getImei(getActivity());
                    app.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                    connectTradeServer(addrList);
                }
                break;
            case R.id.layout_loginqq_on:
                // The listener stores the chosen minutes both in preferences and in
                // app.ProgressTimeQQ, and initAdapter restores them on the next start.
                progressPopup = new LoginProgressPopup(getActivity(), 0);
                progressPopup.setAnimationStyle(R.style.PopupAnimation);
                if (progressPopup.isShowing()) {
                    progressPopup.dismiss();
                } else {
                    progressPopup.showAtLocation(layout_loginqq_on, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                    progressPopup.isShowing();
                    progressPopup.setListener(min -> {
                        tv_loginqq_minute.setText(min + "分钟");
                        app.spUtils.putEncryptedString("ProgressTimeQQ_progress", min);
                        app.ProgressTimeQQ = min;
                    });
                }
                break;
            case R.id.iv_user:
                // The account manager's reply comes back through onActivityResult.
                startActivityForResult(new Intent(getActivity(), AccountManageActivity.class).putExtra("from_which_page_account", 13), 0);
                break;
            case R.id.iv_authCode:
                refreshAuthCode();
                break;
            case R.id.iv_accType:// 账号类型
                DebugLog.logInfo(TAG, "点击选择账号类型" + this.accountTypes.size());
                // The account type and security method selectors open only when there is more than
                // one option to choose from.
                if (this.accountTypes.size() <= 1) {
                    return;
                }
                showAccountTypeDialog(this.accountTypes);
                break;
            case R.id.bt_check:// 安全方式
                if (this.authCodeTypes.size() <= 1) {
                    return;
                }
                showAuthTypeDialog(this.authCodeTypes);
                break;
            case R.id.tv_clear:
                et_user.setText("");
                break;
        }
    }

    /**
     * 更新券商名称
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo brokersInfo = event.getBrokers();
        if (brokersInfo == null) return;
        // 更新券商显示，服务器切换
        updateBrokerView(brokersInfo);
        // 保存券商信息
        app.spUtils.putInt("brokers_code", brokersInfo.qsdm);
        app.spUtils.putEncryptedString("brokers_name", brokersInfo.qsName);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // If request is cancelled, the result arrays are empty.
            case 122:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceInfoUtil.getImei(context);
                    app.IMSI = DeviceInfoUtil.getSubscriberId(context);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                }
                connectTradeServer(addrList);
                break;
        }
    }

    @Override
    public int getLayoutId() {
        if (app.getMIniFile().getInt("SmsSwitch", "switch", 0) == 1) {
            if (TextUtils.isEmpty(app.spUtils.getString2("phone"))) {
                Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
                intent.putExtra("from_which_page", 9);
                startActivityForResult(intent, 1);
            }
        }
        return R.layout.ql_activity_login_qq_huafu;
    }

    @Override
    public void initAdapter() {
        initBrokers();
        loadConfig();
        String accString = app.spUtils.getString2("account_qq");
        if (!TextUtils.isEmpty(accString)) {
            et_user.setText(accString);
            et_user.setSelection(et_user.getText().toString().trim().length());
        }
        String progress = app.spUtils.getString2("ProgressTimeQQ_progress");
        if (!TextUtils.isEmpty(progress)) {
            tv_loginqq_minute.setText(progress + "分钟");
            app.ProgressTimeQQ = progress;
        } else {
            tv_loginqq_minute.setText(app.ProgressTimeQQ + "分钟");
        }
        if (authCodeMode == 1) {
            rl_login_authcode.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            rl_login_authcode.setVisibility(View.GONE);
        }
        addrList = filterAddresses(app.spUtils.getStringList("addr_trade_qq"), app.spUtils.getString2("select_addr_trade_qq"));
    }

    @Override
    public void findViews() {
        //隐藏顶部标题栏
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);

        // Read here so that initAdapter can decide whether to show the captcha row.
        authCodeMode = app.getMIniFile().getInt("LoginAuthCode", "authcode", 0);
        tv_qs = rootView.findViewById(R.id.tv_qs);//券商名称
        brokerPage = rootView.findViewById(R.id.iv_qsicon);//券商Logo
        et_user = rootView.findViewById(R.id.et_user);//账户
        et_pwd = rootView.findViewById(R.id.et_pwd);//交易密码
        accountTypeView = rootView.findViewById(R.id.tv_type);//账号类型
        bt_login = rootView.findViewById(R.id.btn_login_trade);//登录按钮
        layout_loginqq_on = rootView.findViewById(R.id.layout_loginqq_on);
        tv_loginqq_minute = rootView.findViewById(R.id.tv_loginqq_minute);
        iv_user = rootView.findViewById(R.id.iv_user);//进入选择证券账户
        et_authCode = rootView.findViewById(R.id.et_authCode);//验证码
        iv_authCode = rootView.findViewById(R.id.iv_authCode);//验证码
        rl_login_authcode = rootView.findViewById(R.id.rl_login_authcode);
        tv_clear = rootView.findViewById(R.id.tv_clear);//清除
        preferenceHelper = PreferenceHelper.getInstance(context);
        // Restores the saved-account slot counter used by updateSavedAccounts and saveAccount.
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
        authCheckButton = rootView.findViewById(R.id.bt_check);//安全校验
        et_user.addTextChangedListener(textWatcher);//账号输入时显示清除按钮
        bindListeners();
    }

    /**
     * Does nothing unless the ini login/qsdm value is exactly 0; a missing key reads as -1 and
     * also returns. A stored broker code is rebuilt into app.mBrokersInfo and shown, and otherwise
     * the prompt to choose a broker is displayed.
     */
    public void initBrokers() {
        // 均使用配置文件里的券商代码
        int qsdm = app.getMIniFile().getInt("login", "qsdm", -1);
        if (qsdm != 0) {
            return;
        }
        int brokerCode = app.spUtils.getInt("brokers_code");
        if (brokerCode != 0) {
            app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString2("brokers_name");
            updateBrokerView(app.mBrokersInfo);
        } else {
            tv_qs.setText("请选择券商");
        }

        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        // The broker row stays tappable only when no broker is set or app.isGpLogin is false.
        if (app.mBrokersInfo == null || !app.isGpLogin) {
            rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);

        }
    }

    protected void bindListeners() {
        bt_login.setOnClickListener(this);
        layout_loginqq_on.setOnClickListener(this);
        iv_user.setOnClickListener(this);
        iv_authCode.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        authCheckButton.setOnClickListener(this);
        tv_clear.setOnClickListener(this);
    }

    /**
     * Counts matches by restarting the search one character after each hit. The -2 value marks the
     * first pass so the search starts at index 0. Example: "a|b|c" with "|" finds indexes 1 and 3,
     * giving 2.
     */
    private int countOccurrences(String s, String match) {
        int count = 0, lastIndex = -2;

        while (lastIndex != -1) {
            if (lastIndex == -2) {
                lastIndex = -1;
            }
            lastIndex = s.indexOf(match, lastIndex + 1);
            if (lastIndex != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Clears the address-dialog flag, shows a loading view and builds the network object from the
     * list. If that yields no object, it toasts and stops. A socket that is not ready gets
     * requestVersion, and a ready one gets startOptionConnect. The replies are routed to
     * handleResultMessage.
     */
    private void connectTradeServer(List<String> addrList) {
        isAddrSeleting = false;
        showLoading("登录中，请稍侯...");
        app.initQqTradeNet(addrList);
        // 防止地址为空
        if (app.mTradeqqNet == null) {
            showToast("无期权交易连接地址");
            dismissLoading();
            return;
        }
        app.mTradeqqNet.setHandler(handler);
        DebugLog.logInfo(TAG, "是否断开连接：" + app.mTradeqqNet.isSocketReady());
        if (!app.mTradeqqNet.isSocketReady()) {
            app.mTradeqqNet.requestVersion();
        } else {
            app.mTradeqqNet.startOptionConnect("20090514.01");
        }
    }

    @Override
    public void handleResultMessage(Message msg) {

        // Dispatches on msg.what. In case 100, the arg1 values 0, 1 and 25 are checked before the
        // arg2 18 case.
        switch (msg.what) {
            case 100:
                // arg1 0 reads the form again and sends the login, taking commandPwd from the code
                // field.
                if (msg.arg1 == 0) {
                    userName = et_user.getText().toString().trim();
                    userPwd = et_pwd.getText().toString().trim();
                    commandPwd = et_authCode.getText().toString().trim();
                    loginWithType(userName, userPwd, accountType);
                } else if (msg.arg1 == 1) {
                    // arg1 1: if Confirmation contains "0x3024", the account and password are sent
                    // again; otherwise the login finishes through doLogin.
                    dismissLoading();
                    if (!TextUtils.isEmpty(app.qqAccountInfo.mBasicInfo.Confirmation) && app.qqAccountInfo.mBasicInfo.Confirmation.contains("0x3024")) {
                        app.mTradeqqNet.sendAccountPwd(userName, userPwd);
                    } else {
                        doLogin();
                    }
                } else if (msg.arg1 == 25) {
                    // Follows the password change: keeps the new password, then runs the same
                    // success steps as doLogin.
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    app.isTradeLogin = true;
                    onTradeLoginSuccess();
                    saveLoginTime();
                    getActivity().finish();

                } else if (msg.arg2 == 18) {
                    // A RecordSet with arg1 2 and arg2 18 opens the confirmation text dialog.
                    if (msg.arg1 == 2) {
                        if (msg.obj instanceof RecordSet) {
                            showConfirmDialog((RecordSet) msg.obj);
                        }
                    }
                }
                break;
            case 102:
                if (msg.obj instanceof String) {
                    String error = (String) msg.obj;
                    String filterStr = "您的账户已做过机器绑定";
                    // With ini qsdm 34 and the error "您的账户已做过机器绑定" (account already bound to a
                    // device), it retries once with safeType 1. Because safeType is now 1, a
                    // second identical error is shown normally instead of looping.
                    if (app.getMIniFile().getInt("login", "qsdm", 0) == 34
                            && error.contains(filterStr) && safeType != 1) {
                        DebugLog.logError(filterStr);
                        safeType = 1;
                        loginWithType(userName, userPwd, accountType);
                        return;
                    }
                    dismissLoading();
                    // A connection failure opens the prompt that offers the server list, and
                    // returns before the captcha is redrawn.
                    if (error.contains("连接交易服务器失败")) {
                        showPrompt("连接交易服务器失败!");
                        return;
                    } else {
                        // Other errors are shown only when no prompt dialog is already open.
                        if (dialog == null || !dialog.isShowing()) {
                            showMessageDialog((String) msg.obj);
                        }
                    }
                }
                // Each error draws a new captcha. arg1 36 still continues to doLogin after the
                // error has been shown.
                refreshAuthCode();
                if (msg.arg1 == 36) {
                    doLogin();
                }
                break;
            case 204:
                dismissLoading();
                // Shows the server-switch prompt when the network is up, and a plain network toast
                // otherwise.
                if (DeviceInfoUtil.isNetworkAvailable(context)) {
                    showPrompt("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            case 106:
                dismissLoading();
                // arg1 1 offers the server list. Any other arg1 only toasts a String payload.
                if (msg.arg1 == 1) {
                    //连接交易服务器失败!
                    showPrompt("连接交易服务器失败!");
                } else {
                    if (msg.obj instanceof String) {
                        showToast((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;
        }
    }


    /**
     * Preselects the row whose type equals safeType (the last match wins, or 0 if none). The
     * choice is saved under "auth_code_qq", which refreshAuthCodeView reads. Type 0 shows and
     * redraws the captcha; other types switch the field to a numeric password.
     */
    private void showAuthTypeDialog(final SparseArray<AuthOption> authTypes) {
        int currentSel = 0;
        final String[] options = new String[authTypes.size()];
        for (int i = 0; i < authTypes.size(); i++) {
            if (authTypes.get(i).type == safeType) {
                currentSel = i;
            }
            options[i] = authTypes.get(i).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.showListWithSelection(options, currentSel, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String s, int pos) {
                app.spUtils.putInt("auth_code_qq", authTypes.get(pos).type);
                safeType = authTypes.get(pos).type;
                if (authTypes.get(pos).type == 0) {
                    iv_authCode.setVisibility(View.VISIBLE);
                    et_authCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                    et_authCode.setHint("请输入验证码");
                    refreshAuthCode();
                } else {
                    iv_authCode.setVisibility(View.GONE);
                    et_authCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    et_authCode.setHint("请输入口令验证码");
                    et_authCode.setText("");
                }
                authCheckButton.setText(s);
            }
        });
        dialog.show();
    }

    private void showConfirmDialog(RecordSet set) {
        // Builds one text line per row. The text is empty only when the set has no rows, and then
        // the risk check runs directly. OK sends confirmation "1" before the risk check, while
        // cancel only shows a toast.
        int rows = set.getCount();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rows; i++) {
            set.getNumber(i);
            String name = set.getText(559);
            set.getLength(1820);
            sb.append(name).append("\n");
        }
        if (TextUtils.isEmpty(sb.toString())) {
            checkRiskInfo();
        } else {
            ConfirmDialogFragment dialogFragment = ConfirmDialogFragment.newInstance("确认书", sb.toString(), new IClickCallBack() {
                @Override
                public void onClickOk() {
                    sendMutualConfirm("1");
                    checkRiskInfo();
                }

                @Override
                public void onClickCancel() {
                    Toast.makeText(context, "用户取消登录", Toast.LENGTH_SHORT).show();
                }
            });
            dialogFragment.show(getFragmentManager(), "");
        }
    }

    /**
     * Preselects the row whose type equals accountType. The choice is saved under
     * "account_type_qq", which loadConfig reads back, and the label is updated as loadConfig does.
     */
    private void showAccountTypeDialog(final SparseArray<AuthOption> accountTypes) {
        int currentSel = 0;
        final String[] options = new String[accountTypes.size()];
        for (int i = 0; i < accountTypes.size(); i++) {
            if (accountTypes.get(i).type == accountType) {
                currentSel = i;
            }
            options[i] = accountTypes.get(i).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.showListWithSelection(options, currentSel, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String s, int pos) {
                app.spUtils.putInt("account_type_qq", accountTypes.get(pos).type);
                accountType = accountTypes.get(pos).type;
                if (accountTypes.get(pos).type == 7) {
                    accountTypeView.setText("账户类型(客户号)");
                } else {
                    accountTypeView.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    // 取第一个包含所选地址的地址，没有则返回全部地址
    private List<String> filterAddresses(List<String> addrList, String str) {
        // Matching is by substring. Example: ["A|x", "B|y"] with "B" returns ["B|y"]. An empty
        // selection or no match returns the list passed in, not a copy.
        List<String> resList = new ArrayList<>();

        if (!TextUtils.isEmpty(str)) {
            Iterator<String> iterator = addrList.iterator();
            while (iterator.hasNext()) {
                String addr = iterator.next();
                if (addr.contains(str)) {
                    resList.add(addr);
                    break;
                }
            }
        }
        if (resList.size() == 0) {
            return addrList;
        } else {
            return resList;
        }
    }

    /**
     * One parsed config entry, holding the label shown in dialogs and the numeric type stored and
     * sent. It is used for both account types and security methods.
     */
    private class AuthOption {
        public String label = "";
        public int type;
    }
}
