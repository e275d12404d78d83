/*
 * Runs the login screen for a trade connection held in `app.mTradeqqNet`. When a broker is
 * restored or picked, it builds the list of server addresses from the saved `addr_list` string and
 * the bundled `brokers.cfg`, then reloads the account-type and security-mode choices from the
 * trade config. On a login tap it validates the input and the local captcha, gathers device
 * identifiers once `READ_PHONE_STATE` is settled, and connects or sends a handshake. Server
 * replies arrive in `onMessage` as codes with an `arg1` subtype, and they drive the rest: sending
 * the login, an optional account hint, risk dialogs, a forced password change and the risk
 * questionnaire chain. On success, `startTradeSession` stores the account, starts the heartbeat
 * and routes on by `fromPage`.
 */
package com.sellalia.ui.zhongtai.login;

import android.Manifest;
import android.app.Activity;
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
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import trade.protocol.RecordSet;
import trade.protocol.TradeRequestSender;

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
import com.sellalia.login.RiskCheckData;
import com.sellalia.main.activity.AccountManageActivity;
import com.sellalia.main.activity.AuthCodeActivity;
import com.sellalia.main.activity.RiseFallActivity;
import com.sellalia.main.activity.TradeActivity;
import com.sellalia.options.activity.BankTransferActivity;
import com.sellalia.options.activity.ExerciseActivity;
import com.sellalia.options.activity.LockUnlockActivity;
import com.sellalia.options.activity.QueryHistoryOrderActivity;
import com.sellalia.policy.activity.QLPolicySelectActivity;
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

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * One `onClick` serves every clickable view and dispatches by view id. Before each request, the
 * inherited `handler` is registered again on `app.mTradeqqNet`, because other screens may have set
 * their own handler on the same shared connection.
 */
public class ZhongTaiLoginForQQActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = ZhongTaiLoginForQQActivity.class.getSimpleName();

    private TextView titleView,backView,brokersNameView;
    private Button loginButton,checkButton;
    private EditText accountEdit,pwdEdit,authCodeEdit;
    public PreferenceHelper fileStore;
    private String loginAccount;
    private String loginPwd;
    private String fundAccount;
    private LinearLayout loginQqLayout;
    private TextView minuteView,accountTypeView,clearView;
    private ImageView userIcon,brokersIcon,authCodeIcon;
    /**
     * Read from the `from_which_page` extra, and -1 when the extra is absent. It selects the
     * result code or the next screen after a successful login, and whether a cancel sets
     * `RESULT_CANCELED`.
     */
    private int fromPage = -1;
    private LoginProgressPopup loginPopup;
    private DialogUtils dialogUtils;
    private List<String> addressList;
    protected QlMobileApp mApp;
    public Gson gson = new Gson();
    private IniFile tradeCfg = null;
    private RelativeLayout authCodeLayout;
    /**
     * Holds the 4-character code last drawn by `refreshAuthCode`. `checkAuthCode` compares the
     * trimmed input with it exactly.
     */
    private String authCodeText;
    /**
     * Read from the ini key `LoginAuthCode`/`authcode`, defaulting to 0. Only the value 1 shows
     * the captcha row and turns on the captcha check.
     */
    private int authCodeMode = -1;
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();
    /**
     * Filled from the auth-code field when the connection reports subtype 0, or with the new value
     * when a change is requested. After login or a successful change it is copied into
     * `CommandPassWord`.
     */
    private String commandPwd;
    /**
     * `authType` 0 means the local captcha, and only `authType` 4 sends the auth-code field as
     * `safePwd`. `accountType` 7 labels the account as a customer number; any other value labels
     * it as a fund account.
     */
    private int authType,accountType;
    /**
     * Keyed 0..n-1 by position in the config string, so `get(k)` inside a loop up to `size()`
     * walks the entries in their configured order.
     */
    private SparseArray<ModeItem> accountTypes = new SparseArray<>();
    private SparseArray<ModeItem> authTypes = new SparseArray<>();
    /**
     * While true, `showDialog` does nothing, so a failure popup cannot cover the server picker. It
     * is cleared on a choice, on dismiss, and at the start of `loginTrade`.
     */
    private boolean addressSelecting;//正在选择地址

    /**
     * Built fresh on reply subtype 36, extended with answer texts on subtype 37, and handed to the
     * risk screen on subtype 39.
     */
    private List<RiskCheckData> riskQuestions = new ArrayList<>();
    //组件事件监听
    TextWatcher accountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Shows the clear button only while the account field has at least one character.
            String accunt = s.toString();
            if (accunt.length() > 0) {
                clearView.setVisibility(View.VISIBLE);
            }else{
                clearView.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Only callers from page 2 or 9 receive `RESULT_CANCELED`; for every other origin the result
     * stays whatever was set before.
     */
    private void setCancelResult() {
        if (fromPage == 2) {
            setResult(Activity.RESULT_CANCELED);
        } else if (fromPage == 9) {
            setResult(Activity.RESULT_CANCELED);
        }
    }

    /**
     * Callers finish the activity right after this, so the routing below only sets a result or
     * starts the next screen. The account is saved first so that the stored list reflects this
     * login before any new screen reads it.
     */
    private void startTradeSession() {
        app.spUtils.putEncryptedString("account_qq", loginAccount);
        saveAccount();
        // The heartbeat is started on a new thread, so that call does not run on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mApp.mTradeqqNet.startHeartbeat();
            }
        }).start();
        // Example: `fromPage` 12 returns result code 986 and 15 returns 985; 2 and 9 return
        // `RESULT_OK`; 3 only finishes; 5, 6, 7, 8 and 13 open a fixed screen.
        if (fromPage == 2) {
            setResult(RESULT_OK);
        } else if (fromPage == 3) {
            finish();
        } else if (fromPage == 7) {
            startActivity(new Intent(this, QueryHistoryOrderActivity.class));
        } else if (fromPage == 5) {
            startActivity(new Intent(this, LockUnlockActivity.class));
        } else if(fromPage == 8) {
            startActivity(new Intent(this, ExerciseActivity.class));
        } else if (fromPage == 6) {
            startActivity(new Intent(this, BankTransferActivity.class));
        } else if (fromPage == 9) {
            setResult(RESULT_OK);
        } else if (fromPage == 12) {
            setResult(986);
        } else if (fromPage == 13) {
            Intent intent = new Intent(this, TradeActivity.class);
            intent.putExtra("trade_index", 0);
            startActivity(intent);
        } else if (fromPage == 15) {
            setResult(985);
        } else if (fromPage == 19) {
            // Pages 19 and 10 reuse the incoming intent with a new target class, so every extra
            // this screen received is passed on to the next one.
            Intent intent = getIntent();
            intent.setClass(this, QLPolicySelectActivity.class);
            startActivity(intent);
        } else if (fromPage == 10) {
            Intent intent = getIntent();
            intent.setClass(this, RiseFallActivity.class);
            startActivity(intent);
        }
    }
    /**
     * If the account has no `RiskInfo`, login proceeds at once. Otherwise a dialog shows that
     * text, with buttons described by `MutualInfo`, and `ForceRiskBJ` decides what each button key
     * does.
     */
    private void showRiskInfo() {
        String riskInfo = mApp.qqAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", riskInfo);
            bundle.putString("dialog_button", mApp.qqAccountInfo.mBasicInfo.MutualInfo);
            SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
            final String forceRiskBj = mApp.qqAccountInfo.mBasicInfo.ForceRiskBJ;
            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                    dialog.dismiss();
                    // With `ForceRiskBJ` empty or "0", key "0" stays on this screen and any other
                    // key proceeds. The later checks then match nothing, so nothing else runs.
                    if (TextUtils.isEmpty(forceRiskBj) || "0".equals(forceRiskBj)) {
                        if ("0".equals(button.key)) return;
                        proceedLogin();
                    }

                    // With `ForceRiskBJ` "1", keys "1" and "2" proceed, while "3" and "4" open the
                    // risk page or start the questionnaire without logging in; any other key does
                    // nothing.
                    if ("1".equals(forceRiskBj)) {
                        if ("0".equals(button.key)) return;
                        if ("1".equals(button.key) || "2".equals(button.key)) {
                            proceedLogin();
                        } else if ("3".equals(button.key) || "4".equals(button.key)) {
                            String url = mApp.qqAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(url)) {
                                // The "http" prefix test also matches "https". Anything else is
                                // read as a list: the first character of its second comma field
                                // becomes the protocol index, so "a,7x" yields "7".
                                if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {
                                    //打开url地址
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(url));
                                    startActivity(intent);
                                } else {
                                    protocalIndex = url.split(",")[1].substring(0, 1);
                                    DebugLog.logDebug(TAG, "mutualInfoClick: " + protocalIndex);
                                    // This starts the three-request questionnaire chain that
                                    // `onMessage` continues on subtypes 36, 37 and 39.
                                    requestRiskPaper(protocalIndex);
                                }
                            }
                            return;
                        }
                    }
                    // With `ForceRiskBJ` "2", behaviour matches "1", except that when `MutualBJ`
                    // is "1" the pressed key is first sent to the server. For key "0" it is only
                    // sent, and the screen stays.
                    String mutualBj = mApp.qqAccountInfo.mBasicInfo.MutualBJ;
                    // Any `ForceRiskBJ` value other than empty, "0", "1" or "2" leaves the dialog
                    // closed without logging in.
                    if ("2".equals(forceRiskBj)) {
                        if ("0".equals(button.key)) {
                            if ("1".equals(mutualBj)) {
                                sendMutualValue(button.key);
                                return;
                            }
                            return;
                        }

                        if ("1".equals(button.key) || "2".equals(button.key)) {
                            if ("1".equals(mutualBj)){
                                sendMutualValue(button.key);
                                proceedLogin();
                            } else {
                                proceedLogin();
                            }
                        } else if ("3".equals(button.key) || "4".equals(button.key)) {
                            String url = mApp.qqAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(url)) {
                                if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {
                                    //打开url地址
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(url));
                                    startActivity(intent);
                                } else {
                                    protocalIndex = url.split(",")[1].substring(0, 1);
                                    DebugLog.logDebug(TAG, "mutualInfoClick: " + protocalIndex);
                                    requestRiskPaper(protocalIndex);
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
     * 验证验证码
     * @return true:可以进行登录；false：验证码错误，不能进行登录
     */
    private boolean checkAuthCode() {
        // Only `authType` 0 with `authCodeMode` 1 is checked here; every other combination passes.
        // A wrong entry draws a new code, so the same guess cannot be retried against the old one.
        if(authType != 0){
            return true;
        }
        String code = authCodeEdit.getText().toString().trim();
        if (authCodeMode == 1){
            if (code.length() < 1) {
                showToast("请输入验证码!");
                return false;
            } else if (!authCodeText.equals(code)) {
                showToast("验证码不正确!");
                refreshAuthCode();
                return false;
            }
            return true;
        }
        return true;
    }

    //刷新验证码
    private void refreshAuthCode(){
        // Each call draws a new 4-character code and its image. Debug builds fill the field with
        // the code when `authType` is 0 and leave it untouched for other modes; other builds
        // always clear it.
        authCodeText = captchaGenerator.generateCode(4);
        authCodeIcon.setBackgroundDrawable(captchaGenerator.createCaptchaImage(authCodeText));
        captchaGenerator.createCaptchaImage(authCodeText).getBitmap().recycle();
        if(QlMobileApp.getInstance().getIsDebug()){
            if (authType == 0){
                authCodeEdit.setText(authCodeText);
            }
        } else {
            authCodeEdit.setText("");
        }
    }

    /**
     * When `loginType` is "1", the session does not start here. It starts only after the server
     * confirms the password change with subtype 25, and that branch repeats the same tail as
     * below.
     */
    private void proceedLogin(){
        if ("1".equals(mApp.qqAccountInfo.mBasicInfo.loginType)){
            showModifyPwdDialog();
        }else{
            mApp.isTradeLogin = true;
            startTradeSession();
            saveLoginTime();
            finish();
        }
    }

    /**
     * The ini values "账号类型" and "安全方式" are '|'-separated entries, each a ','-separated record.
     * Account entries take their type from token 2, while security entries take it from token 3;
     * both take their label from token 1.
     */
    private void loadAccountConfig(){
        if(tradeCfg == null){
            tradeCfg = app.getTradeCfg();
        }
        String accType = tradeCfg.getValue("login", "账号类型", "");
        String authCode = tradeCfg.getValue("login", "安全方式", "");
        app.fileVersion = tradeCfg.getValue("base", "ver", "");
        DebugLog.logInfo(TAG,"账号类型:" + accType);
        DebugLog.logInfo(TAG,"安全方式:" + authCode);
        String[] arrAccType = accType.split("\\|");
        authTypes.clear();
        accountTypes.clear();
        if(arrAccType.length > 0){
            for(int i = 0; i < arrAccType.length; i++){
                ModeItem item = new ModeItem();
                item.label = StringUtils.extractToken(arrAccType[i], 1, ',');
                item.type = StringUtils.parseIntAtIndex(arrAccType[i], 2, ',');
                StringUtils.parseIntAtIndex(arrAccType[i], 3, ',');
                accountTypes.put(i, item);
            }
        }

        // -1 means no type has been saved, so the first configured entry becomes the default. The
        // label shows a customer number only for type 7.
        int tmp = app.spUtils.getIntWithDefault("account_type_qq", -1);
        if (tmp == -1) {
            tmp = accountTypes.get(0).type;
        }
        if(tmp == 7){
            accountTypeView.setText("账户类型(客户号)");
        }else{
            accountTypeView.setText("账户类型(资金账号)");
        }

        accountType = tmp;

        // The security modes are parsed into `authTypes` the same way, and `updateAuthCodeView`
        // then picks the active mode from them.
        String[] ss = authCode.split("\\|");
        if(arrAccType.length > 0){
            for (int i = 0; i < ss.length; i++){
                ModeItem item = new ModeItem();
                item.label = StringUtils.extractToken(ss[i], 1, ',');
                item.type = StringUtils.parseIntAtIndex(ss[i], 3, ',');
                StringUtils.parseIntAtIndex(ss[i], 2, ',');
                authTypes.put(i, item);
            }
        }

        updateAuthCodeView();
    }

    /**
     * 保存账号
     */
    private void saveAccount() {
        // Slots `QQ_Account0` through `QQ_Account<COUNTQQ>` are scanned, and the first slot whose
        // name equals `loginAccount` is removed, so logging in again does not store duplicates.
        // Example: with `COUNTQQ` 2 and the account in slot 1, slot 1 is removed, the account is
        // written to slot 3, and 3 is stored.
        for (int i = 0; i < app.COUNTQQ + 1; i++) {
            if (null != AccountStore.loadAccount(gson, fileStore, "QQ_Account" + i)) {
                if (TextUtils.equals(AccountStore.loadAccount(gson, fileStore, "QQ_Account" + i).accName, loginAccount)) {
                    AccountStore.removeAccount(fileStore, "QQ_Account" + i);
                    break;
                }
            }
        }
        saveQqAccount();
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    /**
     * The mode comes from the saved `auth_code_qq`, or from the first entry when none is saved. A
     * single configured entry always wins over the saved value. With several entries the switch
     * button shows the matching label; with one, the button is hidden for the captcha mode. An
     * empty list leaves `authType` unchanged.
     */
    private void updateAuthCodeView(){
        int tmp;
        if(authTypes.size() > 0){
            tmp = app.spUtils.getIntWithDefault("auth_code_qq", -1);
            if (tmp == -1) {
                tmp = authTypes.get(0).type;
            }
            if (authTypes.size() == 1) {
                tmp = authTypes.get(0).type;
            }
            if(authTypes.size() != 1) {
                for (int i = 0; i < authTypes.size(); i++) {
                    if (authTypes.get(i).type == tmp) {
                        checkButton.setText(authTypes.get(i).label);
                        break;
                    }
                }
                if(tmp == 0){ //验证码登录
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
            } else if (authTypes.get(0).type == 0) {
                authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                checkButton.setVisibility(View.GONE);
                authCodeIcon.setVisibility(View.VISIBLE);
                authCodeEdit.setHint("请输入验证码");
            } else {
                authCodeIcon.setVisibility(View.GONE);
                checkButton.setVisibility(View.VISIBLE);
                authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                authCodeEdit.setHint("请口令验证码");
                authCodeEdit.setText("");
                checkButton.setText(authTypes.get(0).label);
            }
            authType = tmp;
        }
    }

    /**
     * 登录成功保存登陆时间
     */
    private void saveLoginTime() {
        // The login time is stored as local time in 24-hour form, for example "yyyy-MM-dd
        // HH:mm:ss" filled with the current clock.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        String strs = format.format(date);
        DebugLog.logError("当前时间：" + strs);
        app.spUtils.putEncryptedString("login_time_qq", strs + "");
    }

    /**
     * 保存登录过的账户
     */
    private void saveQqAccount() {
        // The counter is raised before writing, so the new record takes the next free slot. The
        // record holds the name, the password, and one `Shares` entry per holder code in
        // `gdzhList`.
        app.COUNTQQ++;
        Account account = new Account();
        String accName = loginAccount;
        String accPwd = loginPwd;
        account.accName = accName;
        account.accPwd = accPwd;
        for (AccountInfo.StockHolderInfo info : app.qqAccountInfo.gdzhList) {
            String shaName = info.gdzh;
            Shares shares = new Shares();
            shares.shaName = shaName;
            account.lst.add(shares);
        }
        AccountStore.saveAccount(account, gson, fileStore, "QQ_Account" + app.COUNTQQ);
    }

    /**
     * The saved list is shown with token 2 of each '|'-separated entry as its label. The entry
     * that equals the current connection address in full gets a marker and is preselected; with no
     * match, the first entry is preselected.
     */
    private void showAddressDialog() {
        final List<String> addresses = app.spUtils.getStringList("addr_trade_qq");
        String qqAddress = app.mConnectAddress.qqAddress;
        if (addresses == null || addresses.size() < 1) return;
        List<String> content = new ArrayList<>();
        int selectedIndex = 0;
        int i = 0;
        for (String address : addresses) {
            String addr = StringUtils.extractToken(address,2,'|');
            if (TextUtils.equals(address, qqAddress)){
                addr = addr + " (当前连接服务器)";
                selectedIndex = i;
            }
            content.add(addr);
            i++;
        }
        addressSelecting = true;
        SingleChoiceDialog dialog = new SingleChoiceDialog(this);
        dialog.setDialogTitle("选择交易服务器");
        dialog.setData(content, selectedIndex, new SingleChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoiceSelected(String data, int position) {
                final List<String> selectedAddr = new ArrayList<String>();
                selectedAddr.add(addresses.get(position));
                DebugLog.logInfo("address==选择==>" + selectedAddr.get(0));
                // Connecting uses only the chosen entry. This list is not saved as the selection,
                // so the next screen start falls back to the saved filter.
                loginTrade(selectedAddr);
                addressSelecting = false;
            }
        });
        // Closing the picker without a choice re-enables failure dialogs.
        dialog.setOnDismissListener(d -> addressSelecting = false);
        dialog.show();
    }
    /**
     * 提示修改口令对话框
     */
    private void showModifyPwdDialog() {
        // Confirming the dialog runs `modfiyPwd` on the inflated view. Its result arrives in
        // `onMessage` as subtype 25 on success.
        final View view = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);
        //创建对话框
       final  MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.setDialogTitle("修改口令");
        dialog.showCustomView(view, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String data, int position) {
                modfiyPwd(view);
            }
        });
        dialog.show();
    }
    /**
     * The checks run in this order: old value, new value, confirmation, then equality, and the
     * first failure returns with a message. The change is always sent with `pwdType` 4, and the
     * new value is kept in `commandPwd` until the server confirms.
     */
    public void modfiyPwd(View view) {
        EditText oldPwd = view.findViewById(R.id.et_pwd);
        EditText newPwd = view.findViewById(R.id.et_newPwd);
        EditText confirmPwd = view.findViewById(R.id.et_confirmPwd);
        String old = oldPwd.getText().toString().trim();
        if(TextUtils.isEmpty(old)){
            showToastMessage("请输入原密码");
            return;
        }
        String newstr = newPwd.getText().toString().trim();
        if(TextUtils.isEmpty(newstr)){
            showToastMessage("请输入新密码");
            return;
        }
        String confirm = confirmPwd.getText().toString().trim();
        if(TextUtils.isEmpty(confirm)){
            showToastMessage("请输入确认密码");
            return;
        }
        if(!TextUtils.equals(newstr, confirm)){
           showToastMessage("新密码与确认密码不一致,请重新输入");
            return;
        }
        commandPwd = newstr;
        requestModifyPwd(old, newstr, 4);
    }
    @Override
    protected void onActivityResult(int arg0, int arg1, Intent data) {
        super.onActivityResult(arg0, arg1, data);
        // A cancel from any child started for a result closes this screen, including the SMS check
        // started in `initData` and the account manager.
        if (arg1 == Activity.RESULT_CANCELED) {
            finish();
        } else if (arg1 == 577) {
            // Result 577 carries the chosen account. The full value is kept in `fundAccount` while
            // the field shows only the masked form.
            fundAccount = data.getStringExtra("account_qq_zjzh");
            accountEdit.setText(StringUtils.maskMiddle(data.getStringExtra("account_qq_zjzh")));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
    }

    @Override
    public void onClick(View view) {
        // The login button checks, in order: network, account, password and captcha. Only then
        // does it read device identifiers and connect, or first ask for the phone-state
        // permission.
        int id = view.getId();
        if (id == R.id.btn_login_trade) {
            String input = accountEdit.getText().toString().trim();
            loginPwd = pwdEdit.getText().toString().trim();
            if (!DeviceInfoUtil.isNetworkAvailable(this)) {
               showToast("请检查网络是否连接!");
                return;
            } else if (TextUtils.isEmpty(input)) {
                showToastMessage("输入账户不能为空！");
                return;
            } else {
                // The field may hold the masked text set by `maskMiddle`, so the full value in
                // `fundAccount` is passed along to `fallbackIfMasked`.
                loginAccount = StringUtils.fallbackIfMasked(input, fundAccount);
            }
            if (TextUtils.isEmpty(loginPwd)) {
                showToastMessage("输入密码不能为空！");
                return;
            }
            if(!checkAuthCode()){
                return;
            }
            // Request code 122 is matched in `onRequestPermissionsResult`, which continues the
            // login whether the permission is granted or denied.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                DebugLog.logInfo(TAG,"READ_PHONE_STATE Permission Denied");
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
            } else {
                DebugLog.logInfo(TAG,"READ_PHONE_STATE Permission 已授权");
                app.IMEI = DeviceInfoUtil.getImei(activity);
                app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
                app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
                loginTrade(addressList);
            }

        } else if (id == R.id.layout_loginqq_on) {
            loginPopup = new LoginProgressPopup(this, 0);
            loginPopup.setAnimationStyle(R.style.PopupAnimation);
            if (loginPopup.isShowing()) {
                loginPopup.dismiss();
            } else {
                loginPopup.showAtLocation(loginQqLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                loginPopup.isShowing();
                // A chosen duration is kept three ways: on screen, encrypted in preferences for
                // the next start, and in `app.ProgressTimeQQ`.
                loginPopup.setListener(new LoginProgressPopup.OnLoginListener() {
                    @Override
                    public void onLogin(String per) {
                        minuteView.setText(per + "分钟");
                        app.spUtils.putEncryptedString("ProgressTimeQQ_progress", per);
                        app.ProgressTimeQQ = per;
                    }
                });
            }

        } else if (id == R.id.tv_back) {
            setCancelResult();
            finish();

        } else if (id == R.id.iv_user) {
            Intent accountActivity = new Intent(this, AccountManageActivity.class);
            // The account manager is opened as page 13; a chosen account returns as result 577.
            accountActivity.putExtra("from_which_page_account", 13);
            startActivityForResult(accountActivity, 0);
        }
        else if(id == R.id.iv_authCode){
            refreshAuthCode();
        }
        else if(id == R.id.iv_accType){
            DebugLog.logInfo(TAG,"点击选择账号类型" + accountTypes.size());
            // The type pickers open only when there is more than one choice; with zero or one
            // entry, the click is ignored.
            if(accountTypes.size() <= 1){
                return;
            }
            showAccountTypeDialog(accountTypes);
        }
        else if(id == R.id.bt_check){
            if(authTypes.size() <= 1){
                return;
            }
            showAuthTypeDialog(authTypes);
        }
        else if(id == R.id.tv_clear){
            accountEdit.setText("");
        }
    }

    @Override
    protected void onCreate(Bundle data) {

        super.onCreate(data);
        // `FLAG_SECURE` blocks screenshots of this window whenever the config disables screen
        // capture on password screens.
        if(QlMobileApp.getInstance().mConfigInfo.getScreensInPwdDisabled()){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

    }

    /**
     * A broker picked on another screen arrives here. `showBrokers` rebuilds the server list and
     * the config, and the saved code and name let `initBrokers` restore this broker next time.
     */
    @Subscribe(threadMode = ThreadMode.MAIN) //在ui线程执行
    public void onEvent(BrokersEvent event) {
        BrokersInfo brokersInfo = event.getBrokers();
        if (brokersInfo == null) return;

        showBrokers(brokersInfo);
        //保存券商号 用于下次默认读取相应的券商信息
        app.spUtils.putInt("brokers_code", brokersInfo.qsdm);
        app.spUtils.putEncryptedString("brokers_name", brokersInfo.qsName);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled like the back view, and the key is still passed to the superclass
        // afterwards.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            setCancelResult();
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The login continues even without the permission, using fixed placeholder values for IMEI
        // and IMSI and empty strings for ICCID and the line number.
        switch (requestCode) {
            case 122:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceInfoUtil.getImei(activity);
                    app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
                    loginTrade(addressList);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    app.ICCID = "";
                    app.LINENUMBER = "";
                    loginTrade(addressList);
                }
                break;
        }
    }

    @Override
    protected void initListener() {
        // Broker and config setup runs first, because `showBrokers` can replace `addressList` and
        // the type lists before the account and address fields below are filled.
        initBrokers();
        loadAccountConfig();
        titleView.setText(R.string.ql_option_trade_login);
        // The account comes first from the intent extra; when that is empty, page 3 starts blank
        // and every other page uses the last saved account.
        String account = getIntent().getStringExtra("account_qq_zjzh");
        if (TextUtils.isEmpty(account)) {
            if (fromPage == 3) {
                account = "";
            } else {
                account = app.spUtils.getString2("account_qq");
            }
        }
        fundAccount = account;
        accountEdit.setText(StringUtils.maskMiddle(account));
        accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        // A saved duration overrides the app default and is copied back into `app.ProgressTimeQQ`;
        // without one, the current default is shown.
        String tames = app.spUtils.getString2("ProgressTimeQQ_progress");
        if (!TextUtils.isEmpty(tames)) {
            minuteView.setText( tames+ "分钟");
            app.ProgressTimeQQ = tames;
        } else {
            minuteView.setText(app.ProgressTimeQQ + "分钟");
        }
        if(authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        // The address list is narrowed to the saved selection `select_addr_trade_qq` when one
        // matches; otherwise every saved address is kept.
        List<String> list = app.spUtils.getStringList("addr_trade_qq");
        String select_address = app.spUtils.getString2( "select_addr_trade_qq");
        addressList = filterAddresses(list, select_address);
    }

    @Override
    protected void initParams() {
        // `fromPage` and `authCodeMode` are read here, before the other setup methods that depend
        // on them.
        fromPage = getIntent().getIntExtra("from_which_page", -1);
        authCodeMode = iniFile.getInt("LoginAuthCode", "authcode", 0);
        titleView = findViewById(R.id.tv_title);
        backView = findViewById(R.id.tv_back);
        brokersNameView = findViewById(R.id.tv_qs);
        brokersIcon = findViewById(R.id.iv_qsicon);
        accountEdit = findViewById(R.id.et_user);
        pwdEdit = findViewById(R.id.et_pwd);
        accountTypeView = findViewById(R.id.tv_type);
        loginButton = findViewById(R.id.btn_login_trade);
        loginQqLayout = findViewById(R.id.layout_loginqq_on);
        minuteView = findViewById(R.id.tv_loginqq_minute);
        userIcon = findViewById(R.id.iv_user);
        authCodeEdit = findViewById(R.id.et_authCode);
        authCodeIcon = findViewById(R.id.iv_authCode);
        authCodeLayout = findViewById(R.id.rl_login_authcode);
        clearView = findViewById(R.id.tv_clear);
        fileStore = PreferenceHelper.getInstance(this);
        // The number of saved account slots is restored here, so `saveAccount` appends after the
        // existing ones.
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
        checkButton = findViewById(R.id.bt_check);
        accountEdit.addTextChangedListener(accountWatcher);
    }

    @Override
    protected void initOther() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        loginQqLayout.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeIcon.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }

    /**
     * 初始化，查询券商信息
     */
    public void initBrokers() {
        // Broker selection is used only when the ini value `login`/`qsdm` is exactly 0; the
        // default -1 or any other code returns at once.
        int query_brokers = iniFile.getInt("login", "qsdm", -1);
        if (query_brokers != 0) {
            return;
        }
        // A saved broker code other than 0 restores the broker, and `showBrokers` rebuilds
        // addresses and config. Code 0 only shows a prompt to choose a broker.
        if (this.app.spUtils.getInt("brokers_code") != 0) {
            app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString2("brokers_name");
            showBrokers(app.mBrokersInfo);
        }else {
            brokersNameView.setText("请选择券商");
        }
        findViewById(R.id.iv_accType).setOnClickListener(this);

        // The account row opens the broker picker unless a broker is already set while `isGpLogin`
        // is true.
        if (app.mBrokersInfo != null) {
            if (!app.isGpLogin) {
                findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
            }
        } else {
            findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.rl_account) {
                startActivity(new Intent(appContext, QLSelectBrokersActivity.class));
            }
        }
    };

    /**
     * The protocol index parsed in the risk dialog, reused by each request of the questionnaire
     * chain and passed to the risk screen.
     */
    private String protocalIndex;

    /**
     * 风险提示书/开户确认
     */
    private void sendMutualValue(String mutualBj) {
        // The pressed dialog button key is sent as the mutual value, together with the fund
        // account and password stored at login.
        mApp.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = mApp.qqAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = mApp.qqAccountInfo.mBasicInfo.PassWord;
        sdxInfo.mutualValue = mutualBj;

        mApp.mTradeqqNet.sendMutualInfo(sdxInfo);
    }

    /**
     * The three questionnaire requests build the same `SdxInfo` and differ only in their query
     * call. `onMessage` calls `requestRiskQuestions` after subtype 36 and `submitRiskAnswers`
     * after subtype 37, so answers are attached only after the question list exists.
     */
    private void requestRiskPaper(String ProtocalIndex) {
        mApp.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = mApp.qqAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = mApp.qqAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = ProtocalIndex;
        mApp.mTradeqqNet.queryRiskQuestions(sdxInfo);
    }

    private void requestRiskQuestions(String ProtocalIndex) {
        mApp.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = mApp.qqAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = mApp.qqAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = ProtocalIndex;
        mApp.mTradeqqNet.queryRiskAnswers(sdxInfo);
    }

    private void submitRiskAnswers( String ProtocalIndex) {
        mApp.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = mApp.qqAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = mApp.qqAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = ProtocalIndex;
        mApp.mTradeqqNet.queryRiskPaper(sdxInfo);
    }

    private void showDialog(String result) {
        // Suppressed while the server picker is open, so a failure from an earlier attempt does
        // not cover it.
        if(addressSelecting){
            return ;
        }
        try {
            // An open dialog is closed and dropped first, so at most one failure dialog is on
            // screen.
            if (dialogUtils != null) {
                if (dialogUtils.isShowing()) {
                    dialogUtils.cancel();
                    dialogUtils.dismiss();
                    dialogUtils = null;
                }
            }

            dialogUtils = new DialogUtils(this, "提示", result, null, true);
            dialogUtils.setonClick(new IClickCallBack() {

                @Override
                public void onClickOk() {
                    // OK offers the server picker, so the user can retry against another address.
                    showAddressDialog();
                    dialogUtils.dismiss();
                }

                @Override
                public void onClickCancel() {
                    dialogUtils.dismiss();

                }
            });
            dialogUtils.show();
        } catch (Exception e) {
            DebugLog.logError(TAG+"--->DialogShow:"
                    + e.toString());
        }
    }

    /**
     * 显示登录进度并连接交易服务器
     *
     * @param addressList 需要连接的交易服务器列表
     */
    private void loginTrade(List<String> addressList) {
        // When `addressTest` is not empty, it replaces the given list and is also saved as the
        // trade address list.
        addressSelecting = false;
        if (!mApp.addressTest.isEmpty()) {
            addressList = mApp.addressTest;
            mApp.spUtils.putStringList(addressList, "addr_trade_qq");
        }
        showLoading("登录中，请稍侯...");//显示登陆进度弹窗
        // The connection is rebuilt from the list; a null result means no usable address, and the
        // loading popup is closed.
        app.initQqTradeNet(addressList);
        TradeRequestSender mTradeqqNet = app.mTradeqqNet;
        if (mTradeqqNet == null) {
            Toast.makeText(this, "无期权交易连接地址", Toast.LENGTH_SHORT).show();
            this.dismissLoading();
            return;
        } else {
            mTradeqqNet.setHandler(handler);
            DebugLog.logInfo(TAG, "是否断开连接：" + app.mTradeqqNet.isConnected());
            // An unconnected session connects first; a connected one goes straight to the
            // handshake. Code 100 with subtype 0 in `onMessage` then sends the login.
            if (!app.mTradeqqNet.isConnected()) {
                app.mTradeqqNet.connect();//连接服务器
            } else {
                app.mTradeqqNet.sendHandshake("20090514.01");
            }
        }
    }

    /**
     * The fund account and password stored after a successful login identify the session;
     * `pwdType` selects which password changes.
     */
    private void requestModifyPwd(String oldPwd, String newPwd, int pwdType) {
        app.mTradeqqNet.setHandler(handler);
        ModfiyPwdBean item = new ModfiyPwdBean();
        item.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        item.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        item.pwd = oldPwd;
        item.newPwd = newPwd;
        item.pwdType = pwdType;
        app.mTradeqqNet.modifyPwd(item);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        //判定弹窗
        if (iniFile.getInt("SmsSwitch","switch",0) == 1 && TextUtils.isEmpty(app.spUtils.getString2("phone"))) {
            // With the SMS switch on and no saved phone, the SMS check opens first; cancelling it
            // closes this screen through `onActivityResult`.
            Intent intent = new Intent(this,AuthCodeActivity.class);
            intent.putExtra("from_which_page", 9);
            startActivityForResult(intent, 1);
        }

        setContentView(R.layout.ql_activity_login_qq);
        // `mApp` is set here and used throughout by the login, risk and message handlers.
        mApp = QlMobileApp.getInstance();

    }

    private void showAuthTypeDialog(final SparseArray<ModeItem> types){
        String[] dlgTypes = new String[types.size()];
        int m = 0;
        // The preselected row is the last entry whose type equals the current `authType`, or row 0
        // when none matches.
        for(int k = 0;k < types.size();k++){
            if(types.get(k).type == authType){
                m = k;
            }
           dlgTypes[k] = types.get(k).label;
        }
        //创建对话框
        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.showListWithSelection(dlgTypes, m, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String data, int position) {
                // The choice is saved as `auth_code_qq`. Mode 0 shows a new captcha; any other
                // mode hides the image and clears the field for a numeric password.
                app.spUtils.putInt("auth_code_qq", types.get(position).type);
                authType = types.get(position).type;
                if(types.get(position).type == 0){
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
                checkButton.setText(data);
            }
        });
        dialog.show();
    }

    @Override
    public void onMessage(Message msg) {
        // Code 100 carries the step in `arg1`; 102, 106 and 204 are failure paths, and each of
        // them draws a new captcha.
        switch (msg.what) {
            case 100: //连接成功
                int type = msg.arg1;
                // The password and auth field are read again just before sending, so edits made
                // while the connection was opening are used.
                if (type == 0) {
                    loginPwd = pwdEdit.getText().toString().trim();
                    commandPwd = authCodeEdit.getText().toString().trim();
                    startTradeLogin(loginAccount, loginPwd, accountType);
                } else if (type == 1) {
                    //登录成功
                    dismissLoading();//取消登录进度弹窗
                    // The chosen modes and both passwords are written into the account info. Later
                    // risk requests and `requestModifyPwd` read `PassWord` from it.
                    AccountInfo.BasicInfo accountInfo = app.qqAccountInfo.mBasicInfo;
                    accountInfo.safeType = authType;
                    accountInfo.accountType = accountType;
                    accountInfo.PassWord = loginPwd;
                    accountInfo.CommandPassWord = commandPwd;
                    //是否需要风险测评
                    if (mApp.qqSdxEnable) {
                        // With the risk feature on, a non-empty account hint is shown first and
                        // its button leads on to `showRiskInfo`; without the feature, login
                        // proceeds directly.
                        String accountHint = mApp.qqAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(accountHint)) {
                            //开户提示
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", accountHint);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));

                            SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
                            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                                @Override
                                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                                    dialog.dismiss();
                                    showRiskInfo();
                                }
                            });
                            dialog.show(getSupportFragmentManager(), "accounthint");
                        } else {
                            showRiskInfo();
                        }
                    } else {
                        proceedLogin();
                    }
                }else if (type == 25) {
                    // A confirmed password change finishes the login the same way `proceedLogin`
                    // does, after storing the new value in `CommandPassWord`.
                    showToastMessage("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    AccountInfo.BasicInfo accountInfo = app.qqAccountInfo.mBasicInfo;
                    accountInfo.CommandPassWord = commandPwd;

                    app.isTradeLogin = true;
                    startTradeSession();
                    saveLoginTime();
                    finish();

                } else if (type == 36) {//获取试题信息
                    DebugLog.logError(TAG,"handlerRecvMsg: 取试题信息成功");
                    // Each question gets a 1-based order number that is also prefixed to its
                    // title, so the second question reads "2、" followed by its text.
                    RecordSet mResultData = (RecordSet) msg.obj;
                    riskQuestions.clear();
                    //试题数量
                    int itemCount = mResultData.getCount();
                    for(int i=0;i<itemCount;i++){
                        mResultData.moveTo(i);
                        int questNo = mResultData.getInt(682);//题号

                        String question = mResultData.getString(685);//题目
                        RiskCheckData item = new RiskCheckData();
                        item.questNo = questNo;
                        item.orderNum = i + 1;//顺序号
                        item.title = item.orderNum + "、" + question;
                        riskQuestions.add(item);
                    }
                    requestRiskQuestions(protocalIndex);
                } else if (type == 37) {//获取选择答案
                    DebugLog.logError(TAG,"handlerRecvMsg: 取取答案信息成功");
                    RecordSet mResultData = (RecordSet) msg.obj;

                    int itemCount = mResultData.getCount();
                    for(int i=0;i<itemCount;i++){
                        mResultData.moveTo(i);
                        String answer = mResultData.getString(687);//答案

                        // Answers are attached to the question with the same number; rows whose
                        // number matches no question are ignored.
                        RiskCheckData item = RiskCheckData.getDataFromQuestNo(mResultData.getInt(682), riskQuestions);
                        if(item != null){
                            item.chooseItem.add(answer);
                        }
                    }
                    submitRiskAnswers(protocalIndex);
                } else if (type == 39) {//获取试卷信息
                    DebugLog.logError(TAG,"handlerRecvMsg: 取试卷信息成功");

                    RecordSet mResultData = (RecordSet) msg.obj;
                    // The risk screen receives the paper title, the protocol index, origin marker
                    // 1 and the collected question list.
                    String court = mResultData.getString(693);//试卷名称
                    try {
                        Intent intent = new Intent(this, RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", court);
                        bundle.putString("protical_index", protocalIndex);
                        bundle.putInt("from_where", 1);
                        bundle.putSerializable("paper_item", (Serializable)riskQuestions);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            break;
            case 106:
                // `arg1` 1 shows the connection-failure dialog; otherwise a `String` payload is
                // shown as a message, and any other payload is ignored.
                dismissLoading();
                if ( msg.arg1 == 1) {
                    showDialog("连接交易服务器失败!");
                } else {
                    Object obj = msg.obj;
                    if ( obj instanceof String) {
                        showToastMessage((String) obj);
                    }
                }
                refreshAuthCode();
                break;

            case 102://登陆失败
                // Messages are skipped while the inherited `isSubHandError` is true, but the
                // captcha is still refreshed.
                if (msg.obj instanceof String && !isSubHandError) {
                    String str = (String) msg.obj;
                    // For broker code 34, a machine-binding failure triggers one automatic retry
                    // with `authType` 1. The retry keeps the loading popup open, and the changed
                    // `authType` stops a second retry.
                    if (iniFile.getInt("login", "qsdm", 0) == 34 && str.contains("您的账户已做过机器绑定") && authType != 1) {
                        DebugLog.logError("您的账户已做过机器绑定");
                        authType = 1;
                        startTradeLogin(loginAccount, loginPwd, accountType);
                        return;
                    }
                    dismissLoading();//取消登录进度弹窗
                    if (str.contains("连接交易服务器失败")) {
                        showDialog("连接交易服务器失败!");
                        return;
                    }
                    // The raw message is shown as a toast only when no failure dialog is already
                    // visible.
                    if (null == dialogUtils || !dialogUtils.isShowing()) {
                        showToast((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;
            case 204:
                dismissLoading();//取消登录进度弹窗
                // With the network up, the failure is blamed on the server and the picker dialog
                // is offered; without it, only a toast is shown.
                if (DeviceInfoUtil.isNetworkAvailable(appContext)) {
                    showDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
        }
    }

    /**
     * Counts matches by restarting one character after each hit. The -2 start makes the first
     * search begin at -1, which `indexOf` treats as 0. Example: "a|b|c" with "|" finds indices 1
     * and 3 and returns 2.
     */
    private int countOccurrences(String str, String findStr) {
        int lastIndex = -2;
        int count = 0;
        while (lastIndex != -1) {
            lastIndex = lastIndex == -2 ? -1 : lastIndex + 1;
            lastIndex = str.indexOf(findStr, lastIndex);
            if (lastIndex != -1) {
                count++;
            }
        }
        return count;
    }

    private void showAccountTypeDialog(final SparseArray<ModeItem> types){
        String[] dlgTypes = new String[types.size()];
        int m = 0;
        for(int k = 0;k < types.size();k++){
            // The preselected row is the last one matching the current `accountType`; the choice
            // is saved as `account_type_qq` and relabels the field.
            if(types.get(k).type == accountType){
                m = k;
            }
            dlgTypes[k] = types.get(k).label;
        }
        //创建对话框
        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.showListWithSelection(dlgTypes, m, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String data, int position) {
                app.spUtils.putInt("account_type_qq", types.get(position).type);
                accountType = types.get(position).type;
                if(types.get(position).type == 7){
                    accountTypeView.setText("账户类型(客户号)");
                } else{
                    accountTypeView.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    public void startTradeLogin(final String account, final String tradePwd, final int accountType) {
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                // The IP lookup and the login request both run inside the callback given to
                // `CallbackUtil.execute`, not in the caller's frame.
                final String ip = DeviceInfoUtil.getIpAddress();
                doTradeLogin(account, tradePwd, accountType, ip);
            }
        });

    }

    /**
     * Fills `TradeLoginBean` with the account, the chosen type, device identifiers gathered at
     * login and the config file version, then sends it.
     */
    private void doTradeLogin(final String account, final String tradePwd, final int accountType, final String ip) {

        DebugLog.logInfo(TAG,"IMEI:" + app.IMEI);
        app.mTradeqqNet.setHandler(handler);//设置消息Handle
        TradeLoginBean item = new TradeLoginBean();
        item.type = accountType;
        item.att = 6;
        item.market = 0;
        item.account = account;
        item.tradePwd = tradePwd;
        item.phone = app.spUtils.getString2("phone");
        item.ip = ip;
        item.mac = DeviceInfoUtil.getMacAddress2(this);
        item.imei = app.IMEI;
        item.imsi = app.IMSI;
        item.iccid = app.ICCID;
        item.lineNumber = app.LINENUMBER;
        item.version =  "V5.4.0.63"+"(20210309)";
        item.code_yyb = app.yybCode;
        item.phoneOs = android.os.Build.MODEL + "," + android.os.Build.VERSION.RELEASE;
        // Only mode 4 sends the auth field as `safePwd`; every other mode sends an empty one while
        // still reporting its `safeType`.
        if(this.authType == 4){
            //口令验证
            item.safeType = this.authType;
            item.safePwd = authCodeEdit.getText().toString().trim();
        }
        else{
            item.safeType = this.authType;
            item.safePwd = "";
        }
        item.fileVersion = app.fileVersion;
        app.mTradeqqNet.login(item);

        // The full bean, including `tradePwd` and `safePwd`, is stored as JSON in encrypted
        // preferences under `qqlogin_info` after sending.
        app.spUtils.putEncryptedString("qqlogin_info", new Gson().toJson(item));

    }

    /**
     * The icon is looked up by name, for example code 12 gives "appicon_12", falling back to
     * `login_icon` when no such resource exists.
     */
    private void showBrokers(BrokersInfo info) {
        brokersNameView.setText(info.qsName);
        app.mBrokersInfo = info;

        String iconName = "appicon_" + info.qsdm;
        int imgId = getResources().getIdentifier(iconName, "mipmap" , appContext.getPackageName());
        DebugLog.logInfo(TAG,"imgId:" + imgId);
        brokersIcon.setImageResource(imgId == 0? R.mipmap.login_icon : imgId);

        // A set is used so that an address found in both sources is kept once; the resulting list
        // order is not preserved.
        HashSet<String> addrSet = new HashSet<>();

        String serverAddrList = app.spUtils.getString2("addr_list");
        //先添加SPUTIL中保存的服务器地址
        if (!TextUtils.isEmpty(serverAddrList)) {
            DebugLog.logInfo(TAG,"serverAddrList="+serverAddrList);
            // The number of '|' characters bounds how many `addrN` fields are tried. Example: two
            // '|' try `addr1` and `addr2`, and the loop stops early at the first empty field.
            int brokerNum = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= brokerNum; i++) {
                String addr = StringUtils.extractField(serverAddrList,"addr" + i, '=', ',');
                if (TextUtils.isEmpty(addr)) break;
                // Keeps entries that mention the broker name and skips stock (股票) servers. The
                // whole entry is kept.
                if (addr.contains(info.qsName) && !addr.contains("股票")) {
                    DebugLog.logInfo(TAG,"serveraddr:"+addr);
                    addrSet.add(addr);
                }
            }
        }

        //再添加本地的交易服务器地址
        IniFile iniConfig = new IniFile();
        // The bundled `brokers.cfg` asset supplies fallback addresses with the same field layout,
        // filtered by the same broker-name rule.
        iniConfig.parse(iniConfig.readAsset(appContext, "brokers.cfg"));
        String addrList = iniConfig.getValue("addr_list", "add","");
        DebugLog.logInfo(TAG,"addrList="+addrList);
        int brokerNum = countOccurrences(addrList, "|");
        for (int i = 1; i <= brokerNum; i++) {
            String addr = StringUtils.extractField(addrList,"addr" + i, '=', ',');
            if (TextUtils.isEmpty(addr)) break;
            if (addr.contains(info.qsName) && !addr.contains("股票")) { //过滤股票
                DebugLog.logInfo(TAG,"localaddr:" + addr);
                addrSet.add(addr);
            }
        }

        List<String> newAddList = new ArrayList<>();
        newAddList.addAll(addrSet);
        for (String addr : newAddList) {
            DebugLog.logInfo(TAG,"Final addr--->" + addr);
        }
        // The merged list replaces the saved trade addresses and is then narrowed to the saved
        // selection for the next connect.
        app.spUtils.putStringList(newAddList, "addr_trade_qq");
        addressList = filterAddresses(newAddList, app.spUtils.getString2( "select_addr_trade_qq"));
        // The configuration is reset and reread, so account types and security modes follow the
        // newly chosen broker.
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        loadAccountConfig();
    }

    /**
     * A picker choice: `label` is shown in the dialog, and `type` is the code that is saved and
     * sent at login.
     */
    private class ModeItem{
        public String label = "";
        public int type;
    }

    /**
     * Returns a one-element list with the first entry containing `tag`. An empty tag, or no match,
     * returns the given list object itself. Example: tag "B" over ["A1", "B1", "B2"] yields
     * ["B1"].
     */
    private List<String> filterAddresses(List<String> addresses,String tag){
        List<String> selected = new ArrayList<>();
        if (!TextUtils.isEmpty(tag)) {
            for (String item : addresses) {
                if (item.contains(tag)) {
                    selected.add(item);
                    break;
                }
            }
        }
        // With nothing selected, every address is kept, so connecting can try the whole list.
        if( selected.size() == 0 ){
            selected = addresses;
        }

        return selected;
    }
    @Override
    protected void initView() {

    }
}
