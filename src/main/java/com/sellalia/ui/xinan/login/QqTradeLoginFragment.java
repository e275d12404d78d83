/*
 * Drives a trade-login screen for the account kept in app.qqAccountInfo. It reads account-type and
 * security-mode choices from the trade config, shows broker and server-address choices, checks the
 * form and a locally drawn captcha, then connects app.mTradeqqNet with this fragment's handler.
 * Replies come back through handleResultMessage: a handshake reply starts doLogin, and a login
 * success fills qqAccountInfo. That can lead through hint and risk dialogs to enterTrade, which
 * saves the account list and login time and finishes the host activity. Most state is shared with
 * the app object and its spUtils preference keys, so the order of calls matters.
 */
package com.sellalia.ui.xinan.login;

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
import com.sellalia.common.bean.Shares;
import com.sellalia.common.bean.TradeLoginBean;
import com.sellalia.common.view.LoginProgressPopup;
import com.sellalia.common.view.MultiFunctionDialog;
import com.sellalia.common.view.SdxDialogFragment;
import com.sellalia.common.view.SingleChoiceDialog;
import com.sellalia.login.LoginEvent;
import com.sellalia.login.LoginRouterFragment;
import com.sellalia.main.activity.AccountManageActivity;
import com.sellalia.main.activity.AuthCodeActivity;
import com.sellalia.policy.activity.QLSelectBrokersActivity;
import com.sellalia.sdx.RiskCheckActivity;
import com.sellalia.ui.xinan.sdx.XiNanAgreementSignActivity;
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
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements OnClickListener so one onClick handles every bound view by id. The BaseFragment hooks
 * run in this order: getLayoutId, then findViews to bind views and read the ini, then initAdapter
 * to restore saved state.
 */
public class QqTradeLoginFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Built anew on each click of the login-minutes layout; the listener stores the picked minute
     * value in the app and in preferences.
     */
    private LoginProgressPopup minutePopup;
    private RelativeLayout authCodeLayout;
    private ImageView authCodeImage;
    private EditText authCodeEdit;
    private Button authTypeButton;
    private DialogUtils messageDialog;
    private ImageView userIcon;
    private TextView minuteText;
    private LinearLayout loginQqLayout;
    private Button loginButton;
    private TextView accountTypeText;
    private EditText pwdEdit, accountEdit;
    private TextView brokerNameText;
    /**
     * accountName is the unmasked account resolved on the login click. tradePwd is read again from
     * the password edit when the handshake reply arrives. commandPwd first holds the security-code
     * input, and after a successful password change it holds the new value.
     */
    private String accountName, tradePwd, commandPwd;
    public Gson gson = new Gson();
    /**
     * Addresses handed to initQqTradeNet: either the full stored list or the single entry matching
     * the saved selection, as chosen by filterAddressList.
     */
    private List<String> addressList;
    public PreferenceHelper storage;
    /**
     * True while the server picker is open, so showErrorDialog does not stack a second dialog over
     * it. The choice callback, the dismiss listener and every connectTradeServer call clear it.
     */
    private boolean addressDialogShowing;
    /**
     * Real account number behind the masked text shown in accountEdit. It comes from the stored
     * "account_qq" value or from the account manager result 577.
     */
    private String zjAccount;
    /**
     * Code of the chosen account type; the value 7 switches the label to the customer-number
     * caption.
     */
    private int accountType;
    /**
     * Chosen security mode. 0 means an image captcha checked locally, 4 sends the security edit's
     * text as safePwd, and the rebind retry in case 102 forces it to 1.
     */
    private int safeType;
    private TextView clearView;
    private String authCode;
    private static final String logTag = LoginRouterFragment.class.getSimpleName();
    /**
     * Loaded lazily in loadLoginConfig; updateBrokerUi replaces it after resetConfigurationFile so
     * a broker change reloads the config.
     */
    private IniFile tradeCfg = null;
    /**
     * Stays -1 until findViews reads LoginAuthCode/authcode, which defaults to 0. Only the value 1
     * shows the captcha row and turns on the local check in checkAuthCode.
     */
    private int authCodeMode = -1;
    private ImageView brokerIcon;
    private CaptchaGenerator codeGenerator = new CaptchaGenerator();

    /**
     * Both arrays are keyed by position 0..n-1 in config order, so get(i) with i below size()
     * walks the entries in the order they were configured.
     */
    private SparseArray<SelectItem> accountTypes = new SparseArray<>();
    private SparseArray<SelectItem> authTypes = new SparseArray<>();
    /**
     * Shows the clear button only while the account field holds text.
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
     * Bound to the broker row only when no broker is set or isGpLogin is false; the picked broker
     * comes back through onEvent(BrokersEvent).
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.rl_account) {
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
            }
        }
    };

    /**
     * Any non-zero safeType passes at once, because those modes send a server-checked code
     * instead. For mode 0, only authCodeMode 1 compares the trimmed input with authCode. For
     * example, input "12 " against code "12" passes after the trim, while "13" fails and draws a
     * new image so the old one cannot be retried.
     */
    private boolean checkAuthCode() {
        if (safeType != 0) {
            return true;
        }
        String strCode = authCodeEdit.getText().toString().trim();
        if (authCodeMode == 1) {
            if (strCode.length() < 1) {
                showMessageDialog("请输入验证码!");
                return false;
            } else if (!authCode.equals(strCode)) {
                showMessageDialog("验证码不正确!");
                refreshAuthCode();
                return false;
            }
        }
        return true;
    }

    /**
     * Generates a 4-character code and draws it as the captcha background; checkAuthCode compares
     * input against the stored authCode. When the app reports debug mode and mode 0 is active, the
     * edit is filled with the code; otherwise the edit is cleared.
     */
    private void refreshAuthCode() {
        authCode = codeGenerator.generateCode(4);
        authCodeImage.setBackgroundDrawable(codeGenerator.createCaptchaImage(authCode));
        //释放内存
        codeGenerator.createCaptchaImage(authCode).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (safeType == 0) {
                authCodeEdit.setText(authCode);
            }
        } else {
            authCodeEdit.setText("");
        }
    }

    /**
     * A loginType of "1" in the login reply sends the user through the command-password change
     * dialog before trading. Otherwise it marks the trade login, posts the login event, saves the
     * login time and finishes the host activity, the same steps the arg1 25 reply runs.
     */
    private void enterTrade() {
        if ("1".equals(app.qqAccountInfo.mBasicInfo.loginType)) {
            showModifyPwdDialog();
        } else {
            app.isTradeLogin = true;
            postLoginEvent();
            saveLoginTime();
            getActivity().finish();
        }
    }

    /**
     * Each config string is a '|'-separated list of ','-separated records. A value such as "X|Y"
     * yields two entries keyed 0 and 1. An empty string still splits into one empty element, so
     * accountTypes always has an entry 0 for the default lookup below.
     */
    private void loadLoginConfig() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String strTypes = tradeCfg.getValue("login", "账号类型", "");
        String strAuthTypes = tradeCfg.getValue("login", "安全方式", "");
        app.fileVersion = tradeCfg.getValue("base", "ver", "");
        DebugLog.logInfo(logTag, "账号类型:" + strTypes);
        DebugLog.logInfo(logTag, "安全方式:" + strAuthTypes);
        // Account records take token 1 as the label and token 2 parsed as the code.
        String[] arrType = strTypes.split("\\|");
        accountTypes.clear();
        if (arrType.length > 0) {
            for (int i = 0; i < arrType.length; i++) {
                SelectItem item = new SelectItem();
                item.label = StringUtils.extractToken(arrType[i], 1, ',');
                item.code = StringUtils.parseIntAtIndex(arrType[i], 2, ',');
                StringUtils.parseIntAtIndex(arrType[i], 3, ',');
                accountTypes.put(i, item);
            }
        }
        //默认选中第一个
        int account_type = app.spUtils.getIntWithDefault("account_type_qq", -1);
        if (account_type == -1) {
            account_type = accountTypes.get(0).code;
        }
        if (account_type == 7) {
            accountTypeText.setText("账户类型(客户号)");
        } else {
            accountTypeText.setText("账户类型(资金账号)");
        }
        // Only accountType is set here; the account-type picker later finds the matching entry by
        // this code.
        accountType = account_type;
        String[] arrAuthType = strAuthTypes.split("\\|");
        authTypes.clear();
        if (arrType.length > 0) {
            // Security-mode records take token 1 as the label and token 3 as the code, a different
            // token position from account records.
            for (int i = 0; i < arrAuthType.length; i++) {
                SelectItem item = new SelectItem();
                item.label = StringUtils.extractToken(arrAuthType[i], 1, ',');
                item.code = StringUtils.parseIntAtIndex(arrAuthType[i], 3, ',');
                StringUtils.parseIntAtIndex(arrAuthType[i], 2, ',');
                authTypes.put(i, item);
            }
        }
        // Must follow the fill above, since updateAuthCodeUi reads authTypes to decide the visible
        // controls and safeType.
        updateAuthCodeUi();
    }

    /**
     * Scans slots 0..COUNTQQ inclusive and removes the first one whose accName equals accountName,
     * then appends a fresh copy through addQqAccount. For example, with COUNTQQ 2 and a match in
     * slot 1, slot 1 is removed and the account lands in slot 3 with COUNTQQ 3. Removed slots stay
     * empty, so slot numbers only grow.
     */
    private void saveQqAccount() {
        for (int i = 0; i < app.COUNTQQ + 1; i++) {
            if (AccountStore.loadAccount(gson, storage, "QQ_Account" + i) != null) {
                if (TextUtils.equals(AccountStore.loadAccount(gson, storage, "QQ_Account" + i).accName, accountName)) {
                    AccountStore.removeAccount(storage, "QQ_Account" + i);
                    break;
                }
            }
        }
        addQqAccount();
        // Persists the counter so findViews restores it into app.COUNTQQ on the next open.
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    /**
     * Picks the active mode from the saved "auth_code_qq" or the first entry, then sets the input
     * type, hint and visibility to match. Mode 0 shows the captcha image with numeric input; other
     * modes hide the image, mask the numeric input and clear it. With an empty authTypes nothing
     * changes, including safeType.
     */
    private void updateAuthCodeUi() {
        if (authTypes.size() > 0) {
            //默认选中第一个
            int auth_type = app.spUtils.getIntWithDefault("auth_code_qq", -1);
            if (auth_type == -1) {
                auth_type = authTypes.get(0).code;
            }
            // With several modes the saved choice is honoured and the button shows its label so
            // the user can switch.
            if (authTypes.size() != 1) {
                for (int i = 0; i < authTypes.size(); i++) {
                    if (authTypes.get(i).code == auth_type) {
                        authTypeButton.setText(authTypes.get(i).label);
                        break;
                    }
                }
                if (auth_type == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authTypeButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authTypeButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
            } else {
                // A single configured mode overrides any saved choice. For image captcha the
                // switch button is hidden, since there is nothing to switch to.
                auth_type = authTypes.get(0).code;
                if (authTypes.get(0).code == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authTypeButton.setVisibility(View.GONE);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authTypeButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请口令验证码");
                    authCodeEdit.setText("");
                    authTypeButton.setText(authTypes.get(0).label);
                }
            }
            safeType = auth_type;
        }
    }

    /**
     * Stores the current local time as "yyyy-MM-dd HH:mm:ss", for example "2000-01-02 03:04:05",
     * encrypted under "login_time_qq".
     */
    private void saveLoginTime() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());
        String str = formatter.format(curDate);
        DebugLog.logError("当前时间：" + str);
        app.spUtils.putEncryptedString("login_time_qq", str + "");
    }

    /**
     * COUNTQQ is incremented before the key is built, so with COUNTQQ 0 the account is saved as
     * "QQ_Account1". Each gdzh in qqAccountInfo.gdzhList becomes a Shares entry, so this needs the
     * list filled by a successful login.
     */
    private void addQqAccount() {
        app.COUNTQQ++;
        Account account = new Account();
        String name = accountName;
        String pwd = tradePwd;
        account.accName = name;
        account.accPwd = pwd;
        for (AccountInfo.StockHolderInfo stockHolderInfo : app.qqAccountInfo.gdzhList) {
            String str = stockHolderInfo.gdzh;
            Shares shares = new Shares();
            shares.shaName = str;
            account.lst.add(shares);
        }
        AccountStore.saveAccount(account, gson, storage, "QQ_Account" + app.COUNTQQ);
    }

    /**
     * Offers the stored "addr_trade_qq" entries and returns without a dialog when none exist. Each
     * row shows token 2 of the '|'-separated address. The entry equal to the current connection
     * address is tagged and preselected, and choosing a row reconnects to that single address
     * only.
     */
    private void showTradeServerDialog() {
        final List<String> addrs = app.spUtils.getStringList("addr_trade_qq");
        String strServerAddress = app.mConnectAddress.qqAddress;
        if (addrs == null || addrs.size() < 1) {
            return;
        }
        List<String> items = new ArrayList<>();
        int select = 0;
        int i = 0;
        for (Object address : addrs) {
            String portDesc = StringUtils.extractToken((String) address, 2, '|');
            if (TextUtils.equals((String) address, strServerAddress)) {
                portDesc += " (当前连接服务器)";
                select = i;
            }
            items.add(portDesc);
            i++;
        }
        // Set before showing so an error arriving meanwhile does not open a message dialog on top
        // of the picker.
        addressDialogShowing = true;
        SingleChoiceDialog dialog = new SingleChoiceDialog(context);
        dialog.setDialogTitle("选择交易服务器");
        dialog.setData(items, select, new SingleChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoiceSelected(String item, int position) {
                List<String> add_list = new ArrayList<>();
                add_list.add(addrs.get(position));
                DebugLog.logInfo("address==选择==>" + add_list.get(0));
                connectTradeServer(add_list);
                addressDialogShowing = false;
            }
        });
        dialog.setOnDismissListener(d -> addressDialogShowing = false);
        dialog.show();
    }

    /**
     * The inflated view holds the old, new and confirm fields that modfiyPwd reads when the
     * dialog's action fires.
     */
    private void showModifyPwdDialog() {
        View view = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        MultiFunctionDialog dialog = new MultiFunctionDialog(context);
        dialog.setDialogTitle("修改口令");
        dialog.showCustomView(view, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String txt, int position) {
                modfiyPwd(view);
            }
        });
        dialog.show();
    }

    /**
     * afterLogin runs on a new thread that is not awaited, so it may still be running when the
     * LoginEvent(1, 3) is posted. The account name is stored and the saved-account list updated
     * before the event goes out.
     */
    private void postLoginEvent() {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                app.mTradeqqNet.afterLogin();
            }
        })).start();
        app.spUtils.putEncryptedString("account_qq", accountName);
        this.saveQqAccount();
        EventBus.getDefault().post(new LoginEvent(1, 3));
    }

    /**
     * An empty RiskInfo goes straight to enterTrade. Otherwise the dialog's buttons come from
     * MutualInfo. Key 6 opens the risk-level dialog, key 2 enters, and keys 3 or 4 open
     * RiskCheckActivity with request 100, whose OK result enters through onActivityResult.
     */
    private void checkRiskInfo() {
        final String riskInfo = app.qqAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", riskInfo);
            bundle.putString("dialog_button", app.qqAccountInfo.mBasicInfo.MutualInfo);
            final SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
            final String forceRiskBj = app.qqAccountInfo.mBasicInfo.ForceRiskBJ;
            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                    dialog.dismiss();
                    if ("6".equals(button.key)) {
                        showRiskLevelDialog();
                    } else if ("2".equals(button.key)) {
                        enterTrade();
                    } else if ("3".equals(button.key) || "4".equals(button.key)) {
                        try {
                            Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putInt("from_where", 1);
                            bundle.putString("title_name", button.label);
                            intent.putExtras(bundle);
                            startActivityForResult(intent, 100);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (!StringUtils.isEmpty(forceRiskBj) && TextUtils.equals("1", forceRiskBj)) {
                        return;
                    } else {
                        enterTrade();
                    }
                }
            });
            dialog.show(getFragmentManager(), "riskInfo");
        } else {
            enterTrade();
        }
    }

    /**
     * The buttons are fixed as key 1 (cancel) and key 0 (confirm). Key 0 opens the agreement-sign
     * screen with request 100, so signing with OK enters through onActivityResult. Key 1 enters
     * trading at once.
     */
    private void showRiskLevelDialog() {
        AccountInfo.BasicInfo basicInfo = app.qqAccountInfo.mBasicInfo;
        String message = basicInfo.RiskLevelNotMatch;
        final String caCheckInfo = basicInfo.CACheckInfo;;

        Bundle bundle = new Bundle();
        bundle.putString("dialog_content", message);
        bundle.putString("dialog_button", "1,取消|0,确定|");
        final SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
        dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
            @Override
            public void onButtonClick(SdxDialogFragment.DialogButton button) {
                dialog.dismiss();
                String buttonKey = button.key;
                if ("0".equals(buttonKey)) {
                    Bundle bundle = new Bundle();
                    try {
                        // Integer.valueOf throws NumberFormatException for null or non-numeric
                        // text; in that case from_where is left out and only logged.
                        bundle.putInt("from_where", Integer.valueOf(caCheckInfo));
                    } catch (NumberFormatException e) {
                        DebugLog.logError(logTag + "--->CACheckInfo:" + caCheckInfo);
                    }
                    bundle.putString("title_name", "协议签署");
                    Intent intent = new Intent(getActivity(), XiNanAgreementSignActivity.class);
                    //发送一个Bundle对象
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 100);
                } else if ("1".equals(buttonKey)) {
                    enterTrade();
                }
            }
        });
        dialog.show(getFragmentManager(), "");
    }

    /**
     * Checks the trimmed old, new and confirm values in that order and stops at the first problem
     * with a toast. The new value is kept in commandPwd before the type 4 request is sent, because
     * the success reply (arg1 25) copies it into mBasicInfo.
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
        commandPwd = newPwd;
        sendModifyPwd(pwd, newPwd, 4);
    }

    /**
     * Any RESULT_CANCELED closes the host activity, whatever the request: account manager (0), SMS
     * auth (1) or risk/agreement (100). The 577 check ignores requestCode. A request 100 OK
     * resumes the login through enterTrade.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Activity activity = getActivity();
        if (resultCode == Activity.RESULT_CANCELED) {
            getActivity().finish();
        } else if (resultCode == 577) {
            zjAccount = data.getStringExtra("account_qq_zjzh");
            // Shows the masked form while zjAccount keeps the real value for fallbackIfMasked on
            // the next login click.
            accountEdit.setText(StringUtils.maskMiddle(data.getStringExtra("account_qq_zjzh")));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        } else if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                enterTrade();
            }
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_login_trade) {
            // Checks run in order: network, empty account, empty password, captcha, then
            // phone-state permission. Only the last step connects.
            String account = accountEdit.getText().toString().trim();
            tradePwd = pwdEdit.getText().toString().trim();
            if (!DeviceInfoUtil.isNetworkAvailable(context)) {
                showMessageDialog("请检查网络是否连接!");
            } else if (TextUtils.isEmpty(account)) {
                showToast("输入账户不能为空！");
            } else {
                // The field may show the masked form; StringUtils.fallbackIfMasked resolves it
                // against zjAccount so the real account is sent.
                accountName = StringUtils.fallbackIfMasked(account, zjAccount);
                if (TextUtils.isEmpty(tradePwd)) {
                    showToast("输入密码不能为空！");
                } else if (checkAuthCode()) {
                    // Without READ_PHONE_STATE, request code 122 is asked for and the connection
                    // is made in onRequestPermissionsResult, whether the user grants or denies it.
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                        DebugLog.logInfo(logTag, "READ_PHONE_STATE Permission Denied");
                        requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
                    } else {
                        DebugLog.logInfo(logTag, "READ_PHONE_STATE Permission 已授权");
                        // Device identifiers are stored on the app before connecting so
                        // sendTradeLogin can copy them into the login bean.
                        app.IMEI = DeviceInfoUtil.getImei(getActivity());
                        app.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                        app.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
                        app.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
                        connectTradeServer(addressList);
                    }
                }
            }
        } else if (id == R.id.layout_loginqq_on) {
            minutePopup = new LoginProgressPopup(getActivity(), 0);
            minutePopup.setAnimationStyle(R.style.PopupAnimation);
            if (minutePopup.isShowing()) {
                minutePopup.dismiss();
            } else {
                minutePopup.showAtLocation(loginQqLayout, Gravity.CENTER | Gravity.BOTTOM, 0, 10);
                minutePopup.isShowing();
                minutePopup.setListener(new LoginProgressPopup.OnLoginListener() {
                    @Override
                    public void onLogin(String str) {
                        minuteText.setText(str + "分钟");
                        app.spUtils.putEncryptedString("ProgressTimeQQ_progress", str);
                        app.ProgressTimeQQ = str;
                    }
                });
            }
        } else if (id == R.id.iv_user) {
            // Request 0; a picked account comes back as result 577 with "account_qq_zjzh".
            Intent intent = new Intent(getActivity(), AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 13);
            startActivityForResult(intent, 0);
        } else if (id == R.id.iv_authCode) {
            refreshAuthCode();
        } else if (id == R.id.iv_accType) {
            DebugLog.logInfo(logTag, "点击选择账号类型" + accountTypes.size());
            // A picker opens only when there is something to choose, that is more than one
            // configured entry.
            if (accountTypes.size() <= 1) {
                return;
            } else {
                showAccountTypeDialog(accountTypes);
            }
        } else if (id == R.id.bt_check) {
            if (authTypes.size() <= 1) {
                return;
            } else {
                showAuthTypeDialog(authTypes);
            }
        } else if (id == R.id.tv_clear) {
            accountEdit.setText("");
        }
    }

    /**
     * Delivered on the main thread since it updates views. Null brokers are ignored. The code and
     * name are persisted so initBrokers restores them on the next open.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo brokers = event.getBrokers();
        if (brokers == null) {
            return;
        }
        updateBrokerUi(brokers);
        app.spUtils.putInt("brokers_code", brokers.qsdm);
        app.spUtils.putEncryptedString("brokers_name", brokers.qsName);
    }

    /**
     * Both outcomes connect. A denial substitutes fixed placeholder text for IMEI and IMSI and
     * empty strings for ICCID and line number, which sendTradeLogin then sends.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceInfoUtil.getImei(context);
                    app.IMSI = DeviceInfoUtil.getSubscriberId(context);
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(context);
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(context);
                    connectTradeServer(addressList);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    app.ICCID = "";
                    app.LINENUMBER = "";
                    connectTradeServer(addressList);
                }
                break;
            default:
                break;
        }
    }

    /**
     * initBrokers may call updateBrokerUi, which already sets addressList and runs
     * loadLoginConfig; the second loadLoginConfig here covers the case without a saved broker.
     * Relies on findViews having set authCodeMode and the view fields.
     */
    @Override
    public void initAdapter() {
        initBrokers();
        loadLoginConfig();

        String qq = app.spUtils.getString2("account_qq");
        if (!TextUtils.isEmpty(qq)) {
            zjAccount = qq;
            accountEdit.setText(StringUtils.maskMiddle(qq));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
        // A stored minute value wins over app.ProgressTimeQQ and is copied into it so the rest of
        // the app sees the same value.
        String time = app.spUtils.getString2("ProgressTimeQQ_progress");
        if (!TextUtils.isEmpty(time)) {
            minuteText.setText(time + "分钟");
            app.ProgressTimeQQ = time;
        } else {
            minuteText.setText(app.ProgressTimeQQ + "分钟");
        }
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        // Computed last, from the stored list, so a selection saved under "select_addr_trade_qq"
        // narrows the login to that one address.
        addressList = filterAddressList(app.spUtils.getStringList("addr_trade_qq"),
                app.spUtils.getString2("select_addr_trade_qq"));
    }

    /**
     * Reads authCodeMode and COUNTQQ here because initAdapter and saveQqAccount depend on them.
     * The text watcher is attached before initAdapter sets the restored account, so the clear
     * button reflects it.
     */
    @Override
    public void findViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        authCodeMode = app.getMIniFile().getInt("LoginAuthCode", "authcode", 0);
        brokerNameText = rootView.findViewById(R.id.tv_qs);
        brokerIcon = rootView.findViewById(R.id.iv_qsicon);
        accountEdit = rootView.findViewById(R.id.et_user);
        pwdEdit = rootView.findViewById(R.id.et_pwd);
        accountTypeText = rootView.findViewById(R.id.tv_type);
        loginButton = rootView.findViewById(R.id.btn_login_trade);
        loginQqLayout = rootView.findViewById(R.id.layout_loginqq_on);
        minuteText = rootView.findViewById(R.id.tv_loginqq_minute);
        userIcon = rootView.findViewById(R.id.iv_user);
        authCodeEdit = rootView.findViewById(R.id.et_authCode);
        authCodeImage = rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = rootView.findViewById(R.id.rl_login_authcode);
        clearView = rootView.findViewById(R.id.tv_clear);
        storage = PreferenceHelper.getInstance(context);
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
        authTypeButton = rootView.findViewById(R.id.bt_check);
        accountEdit.addTextChangedListener(accountWatcher);
        bindClickListeners();
    }

    /**
     * Returns at once unless the ini's login/qsdm is exactly 0 (a missing key gives -1). A saved
     * non-zero broker code rebuilds app.mBrokersInfo and refreshes the broker UI; otherwise the
     * user is prompted to pick one.
     */
    public void initBrokers() {
        //券商配置文件
        if (app.getMIniFile().getInt("login", "qsdm", -1) != 0) {
            return;
        }
        int code = app.spUtils.getInt("brokers_code");
        if (code != 0) {
            app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString2("brokers_name");
            updateBrokerUi(app.mBrokersInfo);
        } else {
            brokerNameText.setText("请选择券商");
        }
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        // The broker row stays tappable only when no broker is known or isGpLogin is false.
        if (app.mBrokersInfo == null || !app.isGpLogin) {
            rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    protected void bindClickListeners() {
        loginButton.setOnClickListener(this);
        loginQqLayout.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        authTypeButton.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }

    /**
     * The -2 sentinel makes the first search start at index 0; later searches start just past the
     * last hit. For example, "a|b|c" finds '|' at 1 and 3 and returns 2, and text without the
     * separator returns 0.
     */
    private int countOccurrences(String src, String find) {
        int foundIdx = -2;
        int count = 0;
        while (foundIdx != -1) {
            foundIdx = (foundIdx == -2) ? -1 : foundIdx;
            foundIdx = src.indexOf(find, foundIdx + 1);

            if (foundIdx != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Installs this fragment's handler before connecting so replies reach handleResultMessage. A
     * fresh connection calls connect(); an open one sends the handshake directly. Either way the
     * login itself starts only when handleResultMessage receives 100 with arg1 0. A null net after
     * init means no usable address, so loading is dismissed.
     */
    private void connectTradeServer(List<String> addressList) {
        addressDialogShowing = false;
        showLoading("登录中，请稍侯...");
        app.initQqTradeNet(addressList);
        if (app.mTradeqqNet == null) {
            showToast("无期权交易连接地址");
            dismissLoading();
            return;
        }
        app.mTradeqqNet.setHandler(handler);
        DebugLog.logInfo(logTag, "是否断开连接：" + app.mTradeqqNet.isConnected());
        if (!app.mTradeqqNet.isConnected()) {// 没连接
            app.mTradeqqNet.connect();
        } else {
            app.mTradeqqNet.sendHandshake("20090514.01");
        }
    }

    /**
     * Suppressed while the server picker is open. Any open message dialog is closed and replaced.
     * OK opens the server picker, so a connection error offers another address, and any exception
     * while building or showing is logged rather than thrown.
     */
    private void showErrorDialog(String message) {
        if (addressDialogShowing) {
            return;
        }
        try {
            if (messageDialog != null && messageDialog.isShowing()) {
                messageDialog.cancel();
                messageDialog.dismiss();
                messageDialog = null;
            }

            messageDialog = new DialogUtils(context, "提示", message, null, true);
            messageDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    showTradeServerDialog();
                    messageDialog.dismiss();
                }
                @Override
                public void onClickCancel() {
                    messageDialog.dismiss();
                }
            });
            messageDialog.show();
        } catch (Exception e) {
            DebugLog.logError(logTag + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * Besides naming the layout, it opens AuthCodeActivity with request 1 when the ini's
     * SmsSwitch/switch is 1 and no phone is stored. A cancel there closes the host through
     * onActivityResult.
     */
    @Override
    public int getLayoutId() {
        if (app.getMIniFile().getInt("SmsSwitch", "switch", 0) == 1
                && TextUtils.isEmpty(app.spUtils.getString2("phone"))) {
            Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
            intent.putExtra("from_which_page", 9);
            startActivityForResult(intent, 1);
        }
        return R.layout.ql_activity_login_qq;
    }

    /**
     * ZJZH and PassWord come from mBasicInfo as filled on login success, so this only works after
     * a login reply. The handler is set again so the arg1 25 reply lands here.
     */
    private void sendModifyPwd(String pwd, String newPwd, int type) {
        app.mTradeqqNet.setHandler(handler);
        ModfiyPwdBean modfiyPwdBean = new ModfiyPwdBean();
        AccountInfo.BasicInfo basicInfo = app.qqAccountInfo.mBasicInfo;
        modfiyPwdBean.zjzh = basicInfo.ZJZH;
        modfiyPwdBean.tradePwd = basicInfo.PassWord;
        modfiyPwdBean.pwd = pwd;
        modfiyPwdBean.newPwd = newPwd;
        modfiyPwdBean.pwdType = type;
        app.mTradeqqNet.requestModifyPwd(modfiyPwdBean);
    }

    @Override
    public void handleResultMessage(Message msg) {
        // Message codes: 100 carries progress in arg1, 102 a server error text, 106 a connection
        // result, and 204 a failure checked against network state.
        switch (msg.what) {
            case 100:
                if (msg.arg1 == 0) {
                    // arg1 0 starts the login request; the password and security code are read
                    // again from the edits at this moment.
                    tradePwd = pwdEdit.getText().toString().trim();
                    commandPwd = authCodeEdit.getText().toString().trim();
                    doLogin(accountName, tradePwd, accountType);
                } else if (msg.arg1 == 1) {
                    // arg1 1 is login success. The chosen modes and passwords are copied into
                    // mBasicInfo for later screens and for sendModifyPwd.
                    dismissLoading();
                    app.qqAccountInfo.mBasicInfo.safeType = this.safeType;
                    app.qqAccountInfo.mBasicInfo.accountType = this.accountType;
                    app.qqAccountInfo.mBasicInfo.PassWord = tradePwd;
                    app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPwd;

                    // When getShowXiNaZiMu is set, a non-empty AccountHint is shown first and
                    // checkRiskInfo follows its button; otherwise the risk dialogs are skipped and
                    // trading opens directly.
                    if (app.mConfigInfo.getShowXiNaZiMu()) {
                        final String accounthint = app.qqAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(accounthint)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", accounthint);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));
                            final SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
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
                    } else {
                        enterTrade();
                    }
                } else if (msg.arg1 == 25) {
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    app.isTradeLogin = true;
                    postLoginEvent();
                    saveLoginTime();
                    getActivity().finish();
                }
                break;
            case 102:
                if (msg.obj instanceof String) {
                    String s = (String) msg.obj;
                    //账户已做过机器绑定时以安全方式1重新登录
                    if (app.getMIniFile().getInt("login", "qsdm", 0) == 34
                            && s.contains("您的账户已做过机器绑定") && safeType != 1) {
                        DebugLog.logError("您的账户已做过机器绑定");
                        safeType = 1;
                        doLogin(accountName, tradePwd, accountType);
                        return;
                    }
                    dismissLoading();
                    // Connection failures go to showErrorDialog so the user can pick another
                    // server; other texts use a plain message dialog unless one is already
                    // visible.
                    if (s.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                    if (messageDialog == null || !messageDialog.isShowing()) {
                        showMessageDialog((String) msg.obj);
                    }
                }
                // Every 102 that is not retried draws a new captcha, even when msg.obj is not a
                // String.
                refreshAuthCode();
                break;
            case 106:
                dismissLoading();
                // arg1 1 means the connection failed and offers server choice; other results only
                // toast their text when it is a String.
                if (msg.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    if (msg.obj instanceof String) {
                        showToast((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;
            case 204:
                dismissLoading();
                // A live network means the server could not be reached, so a server choice is
                // offered; otherwise only a network toast is shown.
                if (DeviceInfoUtil.isNetworkAvailable(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            default:
                break;
        }
    }

    /**
     * Preselects the row whose code equals safeType, or row 0 when none matches. The choice is
     * persisted and applied at once, and switching to mode 0 draws a fresh captcha to check
     * against.
     */
    private void showAuthTypeDialog(final SparseArray<SelectItem> items) {
        String[] authItemArr = new String[items.size()];
        int select = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).code == safeType) {
                select = i;
            }
            authItemArr[i] = items.get(i).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.showListWithSelection(authItemArr, select, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String txt, int position) {
                app.spUtils.putInt("auth_code_qq", items.get(position).code);
                safeType = items.get(position).code;
                if (items.get(position).code == 0) {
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
                authTypeButton.setText(txt);
            }
        });
        dialog.show();
    }

    /**
     * Preselects the row matching accountType, or row 0. The choice is persisted under
     * "account_type_qq", which loadLoginConfig reads on the next load, and sets the label, with
     * code 7 giving the customer-number caption.
     */
    private void showAccountTypeDialog(final SparseArray<SelectItem> items) {
        String[] accTypeArr = new String[items.size()];
        int select = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).code == accountType) {
                select = i;
            }
            accTypeArr[i] = items.get(i).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.showListWithSelection(accTypeArr, select, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String txt, int position) {
                app.spUtils.putInt("account_type_qq", items.get(position).code);
                accountType = items.get(position).code;
                if (items.get(position).code == 7) {
                    accountTypeText.setText("账户类型(客户号)");
                } else {
                    accountTypeText.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    /**
     * The IP lookup and the request run inside a CallbackUtil callback; the parameters are final
     * so the anonymous callback can capture them.
     */
    public void doLogin(final String strUserName, final String strPwd, final int accountType) {
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                String ip = DeviceInfoUtil.getIpAddress();
                sendTradeLogin(strUserName, strPwd, accountType, ip);
            }
        });
    }

    /**
     * The device fields come from the app values set at the login click or in
     * onRequestPermissionsResult. att 6, market 0 and the version string are fixed here. After the
     * request the bean is stored as encrypted JSON under "qqlogin_info".
     */
    private void sendTradeLogin(String accountName, String strPwd, int accountType, String ip) {
        DebugLog.logInfo(logTag, "IMEI:" + app.IMEI);
        app.mTradeqqNet.setHandler(handler);
        TradeLoginBean tradeLoginBean = new TradeLoginBean();
        tradeLoginBean.type = accountType;
        tradeLoginBean.att = 6;
        tradeLoginBean.market = 0;
        tradeLoginBean.account = accountName;
        tradeLoginBean.tradePwd = strPwd;
        tradeLoginBean.phone = app.spUtils.getString2("phone");
        tradeLoginBean.ip = ip;
        //上传手机Mac地址
        tradeLoginBean.mac = DeviceInfoUtil.getMacAddress2(context);
        //上传发现串号
        tradeLoginBean.imei = app.IMEI;
        tradeLoginBean.imsi = app.IMSI;
        tradeLoginBean.iccid = app.ICCID;
        tradeLoginBean.lineNumber = app.LINENUMBER;
        tradeLoginBean.version = "V5.4.0.63(20210309)";
        tradeLoginBean.code_yyb = app.yybCode;
        tradeLoginBean.phoneOs = android.os.Build.MODEL + "," + android.os.Build.VERSION.RELEASE;
        // Only mode 4 sends the security edit's text as safePwd; every other mode sends an empty
        // safePwd, including mode 0, whose captcha was checked locally.
        if (safeType == 4) {
            tradeLoginBean.safeType = safeType;
            tradeLoginBean.safePwd = authCodeEdit.getText().toString().trim();
        } else {
            tradeLoginBean.safeType = safeType;
            tradeLoginBean.safePwd = "";
        }
        tradeLoginBean.fileVersion = app.fileVersion;
        app.mTradeqqNet.requestLogin(tradeLoginBean);
        app.spUtils.putEncryptedString("qqlogin_info", new Gson().toJson(tradeLoginBean));
    }

    /**
     * The icon resource is looked up as "appicon_" plus qsdm in mipmap, falling back to login_icon
     * when getIdentifier returns 0. Addresses come from the stored "addr_list" and then from the
     * asset brokers.cfg.
     */
    private void updateBrokerUi(BrokersInfo brokers) {
        brokerNameText.setText(brokers.qsName);
        app.mBrokersInfo = brokers;
        String imgName = "appicon_" + brokers.qsdm;
        int imgId = getResources().getIdentifier(imgName, "mipmap", context.getPackageName());
        DebugLog.logInfo(logTag, "imgId:" + imgId);
        brokerIcon.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);
        List<String> addList = new ArrayList<>();
        Set<String> set = new HashSet<>();
        //从addr_list中读取服务器地址
        String serverAddrList = app.spUtils.getString2("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            DebugLog.logInfo(logTag, "serverAddrList=" + serverAddrList);
            // The number of '|' separators bounds the keys tried. For example, three separators
            // try addr1..addr3, stopping early at the first missing key.
            int max = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= max; i++) {
                String keyName = "addr" + i;
                String serverAddress = StringUtils.extractField(serverAddrList, keyName, '=', ',');
                if (TextUtils.isEmpty(serverAddress)) {
                    break;
                }
                // Keeps only addresses that contain the broker's name and do not contain 股票.
                if (serverAddress.contains(brokers.qsName) && !serverAddress.contains("股票")) {
                    DebugLog.logInfo(logTag, "serveraddr:" + serverAddress);
                    set.add(serverAddress);
                }
            }
        }

        //再从期权安装包配置文件brokers.cfg读取
        IniFile iniFile = new IniFile();
        String path = "brokers.cfg";
        iniFile.parse(iniFile.readAsset(context, path));
        String addrList = iniFile.getValue("addr_list", "add", "");
        DebugLog.logInfo(logTag, "addrList=" + addrList);
        int maxAddrCount = countOccurrences(addrList, "|");
        for (int i = 1; i <= maxAddrCount; i++) {
            String keyName = "addr" + i;
            String serverAddress = StringUtils.extractField(addrList, keyName, '=', ',');
            if (TextUtils.isEmpty(serverAddress)) {
                break;
            }
            if (serverAddress.contains(brokers.qsName) && !serverAddress.contains("股票")) {
                DebugLog.logInfo(logTag, "localaddr:" + serverAddress);
                set.add(serverAddress);
            }
        }

        // The HashSet removes duplicates found in both sources but keeps no order, so the stored
        // list order can differ from the config order.
        addList.addAll(set);
        for (String a : addList) {
            DebugLog.logInfo(logTag, "Final addr--->" + a);
        }
        app.spUtils.putStringList(addList, "addr_trade_qq");
        addressList = filterAddressList(addList, app.spUtils.getString2("select_addr_trade_qq"));
        // Resetting and reloading the trade config before loadLoginConfig makes the account-type
        // and security-mode choices follow the new broker.
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        loadLoginConfig();
    }

    /**
     * Returns a one-element list with the first address containing defaultAddr. When defaultAddr
     * is empty or nothing matches, it returns the addrs instance itself, so addrs must be non-null
     * whenever defaultAddr is non-empty.
     */
    private List<String> filterAddressList(List<String> addrs, String defaultAddr) {
        List<String> select = new ArrayList<>();
        if (!TextUtils.isEmpty(defaultAddr)) {
            for (String addr : addrs
            ) {
                if (addr.contains(defaultAddr)) {
                    select.add(addr);
                    break;
                }
            }
        }
        if (select.size() == 0) {
            return addrs;
        }
        return select;
    }

    /**
     * One configured choice: code is the value sent or compared (default 0), label the text shown
     * in the pickers.
     */
    private class SelectItem {
        public int code;
        public String label = "";
    }
}
