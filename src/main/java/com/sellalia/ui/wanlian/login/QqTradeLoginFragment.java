/*
 * Runs a trade login screen: it builds account-type and security-method choices from the trade
 * config, restores the remembered broker and account, checks input including a locally drawn image
 * captcha, then connects through app.mTradeqqNet and sends a login request. Server replies come
 * back as Messages into handleResultMessage, which moves to the next request. A successful login
 * may show an account hint and a risk dialog before proceedLogin either forces a command-password
 * change or starts the session and finishes the activity. A risk questionnaire is loaded by three
 * chained requests whose results pile up in riskQuestions before RiskCheckActivity is opened. The
 * steps share state through fields such as accountName, tradePwd, commandPwd, safeType and
 * protocolIndex, and through the app object; findViews must run before initAdapter, because
 * loading the config writes into the bound views.
 */
package com.sellalia.ui.wanlian.login;

import android.Manifest;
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
 * 交易登录界面
 */
public class QqTradeLoginFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = QqTradeLoginFragment.class.getSimpleName();

    /**
     * Turns Account objects to and from JSON for the numbered saved-account slots kept through
     * AccountStore.
     */
    public Gson gson =new Gson();
    /**
     * Set in findViews; holds the "QQ_Account" + index slots that saveAccount and saveQqAccount
     * rewrite.
     */
    public  PreferenceHelper cacheStore ;  //缓存
    private RelativeLayout authCodeLayout;// 验证码键布局
    private ImageView authCodeImage;//验证码图片
    private ImageView brokerIcon,userIcon;
    private LinearLayout loginQqLayout;
    private EditText  accountEdit,pwdEdit, authCodeEdit;


    private TextView brokerNameText,minuteText,accountTypeText,clearButton;

    private Button loginButton,checkButton;


    /**
     * Loaded lazily by loadLoginConfig and replaced in showBroker after the configuration is reset
     * for a new broker.
     */
    private IniFile tradeCfg = null;
    /**
     * Read from the "LoginAuthCode" section in findViews and -1 before that; only the value 1
     * shows the captcha layout and makes validateInput demand a matching code.
     */
    private int authCodeMode = -1;// 验证方式
    /**
     * authCode is the text of the captcha currently shown; commandPwd is taken from the captcha
     * field when the connection is ready, or from the new password in modfiyPwd, and is copied
     * into the account info after login.
     */
    private String accountName ,tradePwd,commandPwd,authCode;
    /**
     * Unmasked account number behind the masked text in accountEdit, restored from preferences or
     * returned by the account manager.
     */
    private String zjzhAccount ;
    /**
     * Both hold option codes parsed from the config, not positions in the SparseArrays; safeType 0
     * means image captcha throughout this class.
     */
    private int accountType,safeType; //账户类型、验证方式

    /**
     * Filled by reply 36, given answers by reply 37 and handed to RiskCheckActivity on reply 39;
     * cleared only when a new reply 36 arrives.
     */
    private List<RiskCheckData> riskQuestions = new ArrayList<>();
    /**
     * Set from QQBIniURL in checkRiskInfo and reused by all three questionnaire requests, so the
     * chain must start there.
     */
    private String protocolIndex;   //风险协议索引号
    /**
     * Keyed by position 0..n-1 in config order, so get(j) in the loops walks the entries in the
     * order they were written.
     */
    private SparseArray<LoginOption> mAccountTypes = new SparseArray<>();//账户类型
    private SparseArray<LoginOption> authCodeOptions = new SparseArray<>();//安全方式

    /**
     * Address list handed to loginTrade; set in initAdapter and again in showBroker, possibly cut
     * to one entry by filterAddresses.
     */
    private List<String> tradeAddresses;    //交易服务器地址
    /**
     * True while the server picker is open; showErrorDialog returns early during that time so it
     * doesn't stack a second dialog.
     */
    private boolean addressDialogShowing;   //交易服务器选择提示框展示标识
    /**
     * Only one error dialog is kept; showErrorDialog closes the old one before it shows a new one.
     */
    private DialogUtils addressDialog;      //交易服务器选择提示框

    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();

    /**
     * A new popup is built on each tap of the duration row.
     */
    private LoginProgressPopup minutePopup;
    /**
     * 验证输入内容
     */
    private boolean validateInput() {
        String code = authCodeEdit.getText().toString().trim();

        //如果是图形验证码方式
        if (0 == safeType) {
            if (1 == authCodeMode) {// 不允许为空
                if (code.length() < 1) {
                    showMessageDialog("请输入验证码!");
                    return false;
                } else if (!authCode.equals(code)) {
                    showMessageDialog("验证码不正确!");
                    refreshAuthCode();
                    return false;
                } else {
                    return true;
                }
            }else {
                return true;
            }
        }
        return true;
    }

    /**
     * 刷新验证码
     */
    private void refreshAuthCode() {

        // Four characters; the captcha never leaves the device, since validateInput compares it
        // locally before any network call.
        authCode = captchaGenerator.generateCode(4);

        authCodeImage.setBackgroundDrawable(captchaGenerator.createCaptchaImage(authCode));
        captchaGenerator.createCaptchaImage(authCode).getBitmap().recycle();
        // Debug builds fill the field with the code while the image captcha is active, so testers
        // skip typing; release builds clear it so an old entry can't match the new code.
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (safeType == 0) {
                authCodeEdit.setText(authCode);
            }
        } else {
            authCodeEdit.setText("");
        }

    }

    /**
     * One '|'-separated config entry: the label shown in the chooser dialogs and the numeric code
     * that is saved to preferences and sent in the login request.
     */
    private class LoginOption {
        public String label = "";
        public int code;
    }

    /**
     * 登录成功
     */
    private void proceedLogin() {

        // A loginType of "1" in the returned account info makes the user change the command
        // password first; the session then starts only when reply 100 with arg1 25 confirms the
        // change.
        if ("1".equals(app.qqAccountInfo.mBasicInfo.loginType)) {
            showChangePwdDialog();
        } else {
            // Same finishing steps as the password-change success branch in handleResultMessage:
            // mark logged in, start heartbeat and save the account, stamp the time, close the
            // activity.
            app.isTradeLogin = true;
            startTradeSession();
            saveLoginTime();
            getActivity().finish();
        }
    }

    /* 展示登录配置文件信息 */
    private void loadLoginConfig() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }

        // Both values are lists of entries split by '|', each with comma-separated fields; account
        // types take the code from field 2 and security methods from field 3, and both take the
        // label from field 1.
        String accountTypeValue = tradeCfg.getValue("login", "账号类型", "");
        String authCodeValue = tradeCfg.getValue("login", "安全方式", "");
        app.fileVersion = tradeCfg.getValue("base", "ver", "");

        DebugLog.logInfo(TAG, "账号类型:" + accountTypeValue);
        DebugLog.logInfo(TAG, "安全方式:" + authCodeValue);

        // split on an empty value still returns one empty string, so mAccountTypes always gets an
        // entry at key 0 for the fallback below.
        String[] accountType = accountTypeValue.split("\\|");
        mAccountTypes.clear();
        if(accountType.length > 0){
            for (int loop = 0; loop < accountType.length; loop++) {
                LoginOption opt = new LoginOption();
                opt.label = StringUtils.extractToken(accountType[loop], 1, ',');
                opt.code = StringUtils.parseIntAtIndex(accountType[loop], 2, ',');
                StringUtils.parseIntAtIndex(accountType[loop], 3, ',');
                mAccountTypes.put(loop, opt);
            }
        }
        // The type the user last picked in showAccountTypeChooser wins; with none saved, the first
        // config entry's code is used.
        int check = app.spUtils.getIntWithDefault("account_type_qq", -1);

        if(check == -1){
            check = mAccountTypes.get(0).code;  //记住选中的账号类型
        }
        // Code 7 shows the "客户号" caption; every other code shows "资金账号".
        if(check == 7){
            accountTypeText.setText("账户类型(客户号)");
        }else{
            accountTypeText.setText("账户类型(资金账号)");
        }
        this.accountType = check;

        String[] safeType = authCodeValue.split("\\|");
        authCodeOptions.clear();
        if(accountType.length > 0){
            for (int loop = 0; loop < safeType.length; loop++) {
                LoginOption opt = new LoginOption();
                opt.label = StringUtils.extractToken(safeType[loop], 1, ',');
                opt.code = StringUtils.parseIntAtIndex(safeType[loop], 3, ',');
                StringUtils.parseIntAtIndex(safeType[loop], 2, ',');
                authCodeOptions.put(loop, opt);
            }
        }

        // Applies the saved or only security method to the captcha views and sets safeType.
        updateAuthCodeMode();
    }


    /**
     * 保存用户
     */
    private void saveAccount() {
        // Walks slots 0..COUNTQQ and removes the first one saved under the same account name, so
        // the new save below leaves one copy with the highest slot number. Example: COUNTQQ 2 with
        // the name in slot 1 removes slot 1, writes slot 3 and stores 3. Empty slots are never
        // reused, so the counter only grows.
        for (int i = 0; i < app.COUNTQQ + 1; i++) {
            if (AccountStore.loadAccount(gson, cacheStore,"QQ_Account" + i) == null) {

            }else {
                if (TextUtils.equals(AccountStore.loadAccount(gson, cacheStore, "QQ_Account" + i).accName, accountName)) {
                    AccountStore.removeAccount(cacheStore, "QQ_Account" + i);
                    break;
                }
            }
        }

        saveQqAccount();
        // Stores the counter that findViews reads back into app.COUNTQQ the next time the screen
        // opens.
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }


    // 更新验证码输入模式
    private void updateAuthCodeMode() {

        // With no options parsed nothing changes and safeType keeps its current value.
        if(authCodeOptions.size() > 0){
            // The method the user last chose in showAuthCodeChooser; without one the first
            // option's code is used.
            int check = app.spUtils.getIntWithDefault("auth_code_qq", -1);
            if (check == -1) {
                check = authCodeOptions.get(0).code;  //记住选中的安全认证方式
            }

            if(authCodeOptions.size() != 1){  //多安全方式
                // The button label follows the entry whose code matches; if the saved code is no
                // longer in the config, the button keeps its old text.
                for (int j = 0; j < authCodeOptions.size(); j++) {
                    if(authCodeOptions.get(j).code == check){
                        checkButton.setText(authCodeOptions.get(j).label);
                        break;
                    }
                }

                // Code 0 is the image captcha: plain numeric input and a visible image. Any other
                // code hides the image and takes a masked numeric password instead.
                if(check == 0){
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeImage.setVisibility(View.VISIBLE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                }else{
                    authCodeImage.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
            }else{  //单安全方式
                // With one option the saved choice is ignored; the chooser button is hidden only
                // when that option is the image captcha.
                check = authCodeOptions.get(0).code;
                if(authCodeOptions.get(0).code == 0){
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    checkButton.setVisibility(View.GONE);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                }else{
                    authCodeImage.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请口令验证码");
                    authCodeEdit.setText("");
                    checkButton.setText(authCodeOptions.get(0).label);
                }
            }

            // Read later by validateInput, sendLoginRequest and the chooser preselection.
            safeType = check;
        }
    }
    /**
     * 保存登录时间
     */
    private void saveLoginTime() {
        // Local time in "yyyy-MM-dd HH:mm:ss" form, stored encrypted under "login_time_qq".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String time = sdf.format(new Date());
        DebugLog.logError("当前时间：" + time);
        app.spUtils.putEncryptedString("login_time_qq", "" + time);
    }
    /**
     * 保存账号
     */

    private void saveQqAccount() {
        // The counter goes up before the save, so the new slot index equals the updated COUNTQQ
        // that saveAccount then persists.
        app.COUNTQQ = app.COUNTQQ + 1;
        Account account = new Account();
        account.accName= accountName;
        account.accPwd = tradePwd;
        // Copies every shareholder account number from the login reply, so this must run after a
        // successful login has filled qqAccountInfo.
        for (AccountInfo.StockHolderInfo info : app.qqAccountInfo.gdzhList) {
            String gdzh = info.gdzh;
            Shares shares = new Shares();
            shares.shaName = gdzh;
            account.lst.add(shares);
        }
        AccountStore.saveAccount(account, gson, cacheStore, "QQ_Account" + app.COUNTQQ);
    }




    /**
     * 展示交易服务器地址选择框
     */
    private void showAddressDialog() {
        // The list comes from showBroker; without stored addresses no picker is shown and the user
        // stays on the error dialog's result.
        final List<String> addrList = app.spUtils.getStringList("addr_trade_qq");
        final String selectAddress = app.mConnectAddress.qqAddress;
        if (addrList == null || addrList.size() < 1) { //服务端无下发
            return;
        }
        int selectSeq = 0;
        int seq = 0;
        List<String> items = new ArrayList<>();
        for (String i : addrList) {
            // Each stored entry is '|'-separated and field 2 is the text shown; the whole entry is
            // compared with the live address to preselect and tag it. Example: three entries with
            // the second live gives selectSeq 1 and a "(当前连接服务器)" suffix on that line.
            String address = StringUtils.extractToken(i, 2, '|');
            if (TextUtils.equals(i, selectAddress)) { //匹配当前连接地址
                selectSeq = seq;
                address += " (当前连接服务器)";
            }
            items.add(address);
            seq++;
        }

        //弹出交易服务器地址选择列表框
        addressDialogShowing = true;
        SingleChoiceDialog singleChoiceDialog = new SingleChoiceDialog(context);
        singleChoiceDialog.setDialogTitle("选择交易服务器");
        singleChoiceDialog.setData(items, selectSeq, new SingleChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoiceSelected(String item, int position) {
                List<String> selectAddress = new ArrayList<>();
                // Logging in again uses only the picked address instead of tradeAddresses.
                selectAddress.add(addrList.get(position));

                DebugLog.logInfo("address==选择==>" + selectAddress.get(0));
                loginTrade(selectAddress);
                addressDialogShowing = false;
            }
        });
        // Dismissing without a pick also clears the flag so later errors can show their dialog.
        singleChoiceDialog.setOnDismissListener(d -> addressDialogShowing = false);
        singleChoiceDialog.show();
    }

    /**
     * 展示修改口令弹窗
     */
    private void showChangePwdDialog() {
        // Confirming the dialog calls modfiyPwd, which checks the three fields and sends the
        // change request; the dialog is not closed here.
        View view = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        MultiFunctionDialog multiFunctionDialog = new MultiFunctionDialog(context);
        multiFunctionDialog.setDialogTitle("修改口令");
        multiFunctionDialog.showCustomView(view, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int position) {
                modfiyPwd(view);
            }
        });
        multiFunctionDialog.show();
    }

    /**
     * 开始交易进入交易状态
     */
    private void startTradeSession() {
        // The heartbeat starts on its own thread so any blocking network work stays off the UI
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.mTradeqqNet.startHeartbeat();
                DebugLog.logDebug(TAG, "run: 开始发送心跳");
            }
        }).start();

        // Read back in initAdapter to prefill the account field next time.
        app.spUtils.putEncryptedString("account_qq", accountName);

        saveAccount();

        // Tells subscribers the trade login finished; onActivityResult posts LoginEvent(0, 0) when
        // the flow is cancelled instead.
        EventBus.getDefault().post(new LoginEvent(1, 3));
    }

    /**
     * 安全信息检测
     */
    private void checkRiskInfo() {
        // An empty RiskInfo skips the dialog and goes straight to proceedLogin.
        String riskAlert = app.qqAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(riskAlert)) {//有内容
            /** 需要根据ForceRiskBJ判断，展示提示内容 */
            final String forceRiskBj = app.qqAccountInfo.mBasicInfo.ForceRiskBJ;
            Bundle args = new Bundle();
            args.putString("dialog_content", riskAlert);
            args.putString("dialog_button", app.qqAccountInfo.mBasicInfo.MutualInfo);
            final SdxDialogFragment dialog = SdxDialogFragment.newInstance(args);
            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                    dialog.dismiss();
                    // The three ForceRiskBJ branches are separate ifs but test different values,
                    // so at most one runs per click; button key "0" always returns without logging
                    // in.
                    if (TextUtils.isEmpty(forceRiskBj) || "0".equals(forceRiskBj)) {   /** 不强制提示 */
                        if("0".equals(button.key)){//暂不风险测评
                            return;
                        }
                        proceedLogin();
                    }

                    if ("1".equals(forceRiskBj)) {
                        if("0".equals(button.key)){//暂不风险测评
                            return;
                        }
                        // Keys "1" and "2" continue the login; keys "3" and "4" open the
                        // questionnaire source instead and don't log in.
                        if("1".equals(button.key) || "2".equals(button.key)){   //1.前往风险测评
                            proceedLogin();
                        }

                        if("3".equals(button.key) || "4".equals(button.key)){
                            String searchData = app.qqAccountInfo.mBasicInfo.QQBIniURL;
                            if(TextUtils.isEmpty(searchData)){
                                return;
                            }
                            // The "http" prefix test also matches "https" values.
                            if(searchData.toLowerCase().startsWith("http") || searchData.toLowerCase().startsWith("https")){    //URL地址则打开网页
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                Uri content_url = Uri.parse(searchData);
                                intent.setData(content_url);
                                startActivity(intent);
                            }else{
                                // For a non-URL value the protocol index is the first character of
                                // the second comma field; for example "a,5x" gives "5". This
                                // starts the 36, 37, 39 request chain.
                                protocolIndex = searchData.split(",")[1].substring(0, 1);
                                DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                sendProtocolInfo(protocolIndex);
                            }
                        }
                    }

                    // Only read in the "2" branch; when MutualBJ is "1" the pressed key is
                    // reported to the server through sendMutualInfo before the branch goes on.
                    String mutualBj = app.qqAccountInfo.mBasicInfo.MutualBJ;
                    if ("2".equals(forceRiskBj)) {
                        if("0".equals(button.key)){//暂不填写
                            if("1".equals(mutualBj)){
                                sendMutualInfo(button.key);
                            }
                            return;
                        }
                        if("1".equals(button.key) || "2".equals(button.key)){   //1.前往填写 2、完成填写
                            if("1".equals(mutualBj)){
                                sendMutualInfo(button.key);
                                proceedLogin();
                            }else{
                                proceedLogin();
                            }
                        }

                        if("3".equals(button.key) || "4".equals(button.key)){
                            String searchData = app.qqAccountInfo.mBasicInfo.QQBIniURL;
                            if(TextUtils.isEmpty(searchData)){
                                return;
                            }

                            if(searchData.toLowerCase().startsWith("http") || searchData.toLowerCase().startsWith("https")){    //URL地址则打开网页
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                Uri content_url = Uri.parse(searchData);
                                intent.setData(content_url);
                                startActivity(intent);
                            }else{
                                protocolIndex = searchData.split(",")[1].substring(0, 1);
                                DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                sendProtocolInfo(protocolIndex);
                            }
                        }
                    }
                }
            });
            dialog.show(getFragmentManager(), "riskInfo");
        } else {
            proceedLogin();
        }
    }

    /**
     * 修改口令
     * @param view
     */
    public void modfiyPwd(View view) {

        // The views come from the inflated dialog layout passed in, not from the fragment's root
        // view.
        EditText etPwd = view.findViewById(R.id.et_pwd);
        EditText etNewPwd = view.findViewById(R.id.et_newPwd);
        EditText etNewPwdAgain = view.findViewById(R.id.et_confirmPwd);

        // All three fields are trimmed and checked in order; the first empty one stops with a
        // toast.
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

        String confirmPwd = etNewPwdAgain.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            showToast("请输入确认密码");
            return;
        }

        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }

        // Kept so reply 100 with arg1 25 can store the new value as the account's command
        // password; 4 is the password type sent with the request.
        commandPwd = newPwd;
        changePassword(pwd, newPwd, 4);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Switches on resultCode, not requestCode: 0 is Activity.RESULT_CANCELED, so backing out
        // of the account manager or the SMS check posts a cancel event and closes the screen.
        switch (resultCode) {
            case 0:
                EventBus.getDefault().post(new LoginEvent(0, 0));
                getActivity().finish();
                break;
            case 577: //选择之后返回结果
                // The picked account is kept in full in zjzhAccount and shown masked, with the
                // cursor at the end.
                zjzhAccount = data.getStringExtra("account_qq_zjzh");
                accountEdit.setText(StringUtils.maskMiddle(data.getStringExtra("account_qq_zjzh")));
                accountEdit.setSelection(accountEdit.getText().toString().trim().length());
                break;

            default:
                break;
        }
    }




    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            // Checks run in order: network, account, password, captcha, then permission; the first
            // failure stops the login.
            case R.id.btn_login_trade:
                String account = accountEdit.getText().toString().trim();
                tradePwd = pwdEdit.getText().toString().trim();

                if(!DeviceInfoUtil.isNetworkAvailable(context)){
                    showMessageDialog("请检查网络是否连接!");
                    return;
                }

                if(TextUtils.isEmpty(account)){
                    showToast("输入账户不能为空！");
                    return;
                }
                // Works out the real account from the typed text and zjzhAccount, since the field
                // may show only the masked form.
                accountName = StringUtils.fallbackIfMasked(account, zjzhAccount);

                if(TextUtils.isEmpty(tradePwd)){
                    showToast("输入密码不能为空！");
                    return;
                }

                if (!validateInput()) {
                    return;
                }

                // Without READ_PHONE_STATE the login is put off to onRequestPermissionsResult
                // under request code 122, which logs in whether or not the permission is granted.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    DebugLog.logInfo(TAG,"READ_PHONE_STATE Permission Denied");
                    requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
                }else {
                    DebugLog.logInfo(TAG,"READ_PHONE_STATE Permission 已授权");
                    app.IMEI = DeviceInfoUtil.getImei(getActivity());
                    app.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
                    loginTrade(tradeAddresses);
                }
                break;

            case R.id.layout_loginqq_on:

                minutePopup = new LoginProgressPopup(getActivity(), 0);
                minutePopup.setAnimationStyle(R.style.PopupAnimation);

                if (minutePopup.isShowing()) {
                    minutePopup.dismiss();
                } else {
                    minutePopup.showAtLocation(loginQqLayout,
                            Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                    minutePopup.isShowing();

                    // The chosen minutes are shown, saved encrypted and put in app.ProgressTimeQQ,
                    // which initAdapter restores on the next visit.
                    minutePopup.setListener(new LoginProgressPopup.OnLoginListener() {

                        @Override
                        public void onLogin(String minute) {
                            minuteText.setText(minute + "分钟");
                            app.spUtils.putEncryptedString("ProgressTimeQQ_progress", minute);
                            app.ProgressTimeQQ = minute;
                        }

                    });

                }
                break;


            case R.id.iv_user:
                // Its result comes back through onActivityResult; result code 577 carries the
                // chosen account.
                Intent intent = new Intent(getActivity(), AccountManageActivity.class);
                intent.putExtra("from_which_page_account",13);
                startActivityForResult(intent, 0);
                break;

            case R.id.iv_authCode: //点击验证码位置
                refreshAuthCode();
                break;

            case R.id.iv_accType: //点击账号类型位置
                DebugLog.logInfo(TAG,"点击选择账号类型"+mAccountTypes.size());
                // The chooser only opens when there is something to choose, meaning two or more
                // options.
                if(mAccountTypes.size() <= 1) break;
                showAccountTypeChooser(mAccountTypes);
                break;

            case R.id.bt_check: // 点击安全方式
                if(authCodeOptions.size() <= 1) break;
                showAuthCodeChooser(authCodeOptions);
                break;

            case R.id.tv_clear: // 点击一键清空输入账户
                accountEdit.setText("");
                break;
        }
    }

    /**
     * 展示账号类型
     * @param accountTypes
     */
    private void showAccountTypeChooser(final SparseArray<LoginOption> accountTypes) {
        // The preselected row is the entry whose code equals accountType, or row 0 if none match.
        String[] choices  = new String[accountTypes.size()];
        int select = 0;
        for (int j = 0; j < accountTypes.size(); j++) {
            if(accountTypes.get(j).code == accountType){
                select = j;
            }

            choices[j] = accountTypes.get(j).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.showListWithSelection(choices, select, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int position) {
                // Saving the code makes loadLoginConfig select this type the next time the screen
                // opens.
                app.spUtils.putInt("account_type_qq",accountTypes.get(position).code);
                accountType = accountTypes.get(position).code;
                if (accountTypes.get(position).code == 7) {
                    accountTypeText.setText("账户类型(客户号)");
                } else {
                    accountTypeText.setText("账户类型(资金账号)");
                }
            }
        });//单选对话框样式

        dialog.show();
    }

    /**
     * 展示安全方式
     * @param authCodeOptions
     */
    private void showAuthCodeChooser(final SparseArray<LoginOption> authCodeOptions) {
        // Preselects the entry matching safeType, or row 0 if none match.
        String[] choices  = new String[authCodeOptions.size()];
        int select = 0;
        for (int j = 0; j < authCodeOptions.size(); j++) {
            if(authCodeOptions.get(j).code == safeType){
                select = j;
            }

            choices[j] = authCodeOptions.get(j).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.showListWithSelection(choices, select, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int position) {
                // Saved so updateAuthCodeMode restores this method later; choosing the image
                // captcha also draws a new code.
                app.spUtils.putInt("auth_code_qq",authCodeOptions.get(position).code);
                safeType = authCodeOptions.get(position).code;
                if (authCodeOptions.get(position).code == 0) {//图形验证码
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeEdit.setHint("请输入验证码");
                    refreshAuthCode();
                } else { //口令验证
                    authCodeImage.setVisibility(View.GONE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
                checkButton.setText(item);
            }
        });//单选对话框样式

        dialog.show();
    }

    // 监听经纪商改变
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent brokersEvent) {
        // Runs on the main thread; showBroker rebuilds the address list and reloads the login
        // config, and the code and name are stored for initBrokers.
        BrokersInfo brokersInfo = brokersEvent.getBrokers();
        if (brokersInfo == null)
            return;
        showBroker(brokersInfo);
        app.spUtils.putInt("brokers_code", brokersInfo.qsdm);
        app.spUtils.putEncryptedString("brokers_name", brokersInfo.qsName);

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                // Granted: the phone identifiers are read. Denied: fixed placeholder text and
                // empty strings are used. The login goes ahead either way.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission Granted 进入应用
                    app.IMEI = DeviceInfoUtil.getImei(context);
                    app.IMSI = DeviceInfoUtil.getSubscriberId(context);
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(context);
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(context);
                    loginTrade(tradeAddresses);
                } else {
                    // Permission Denied
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    app.ICCID = "";
                    app.LINENUMBER = "";
                    loginTrade(tradeAddresses);
                }
                break;
            default:
                break;
        }
    }

    public void initBrokers() {

        // Broker selection only applies when the ini's "login"/"qsdm" is 0; any other value
        // returns at once and leaves the config loading to initAdapter.
        if (app.getMIniFile().getInt("login", "qsdm",
                -1) != 0)
            return;
        // A stored broker code of 0 is treated as no choice and prompts the user to pick one.
        if (app.spUtils.getInt("brokers_code") != 0) {
            app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString2("brokers_name");

            showBroker(app.mBrokersInfo);
        } else {
            brokerNameText.setText("请选择券商");
        }
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        // The broker row is clickable only when no broker is known or isGpLogin is false.
        if (app.mBrokersInfo == null || !app.isGpLogin)
            rootView.findViewById(R.id.rl_account).setOnClickListener(
                    brokerClickListener);
    }

    private View.OnClickListener brokerClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_account:
                    /**
                     * 选择经纪商界面
                     */
                    startActivity(new Intent(context, QLSelectBrokersActivity.class));
                    break;
            }
        }
    };

    protected void bindClickListeners() {
        loginButton.setOnClickListener(this);
        loginQqLayout.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
    }

    /**
     * Builds the net object for the given addresses; a null result means there is no address to
     * use, and loading stops.
     */
    private void loginTrade(List<String> address) {
        addressDialogShowing = false;
        showLoading("登录中，请稍侯...");
        app.initQqTradeNet(address);

        if (app.mTradeqqNet == null) {
            showToast("无期权交易连接地址");
            dismissLoading();
            return;
        }

        //交易模块交易连接
        app.mTradeqqNet.setHandler(handler);
        DebugLog.logInfo(TAG,"是否断开连接：" +  app.mTradeqqNet.isDisconnected());
        if (!app.mTradeqqNet.isDisconnected()) {
            app.mTradeqqNet.requestVersion();
        } else {
            app.mTradeqqNet.connect("20090514.01");
        }

    }

    /**
     * 发送风险
     *
     * @param key 暂不填写0  准备填写1  完成填写2
     */
    private void sendMutualInfo(String key) {
        // Each request sets the handler again so its reply reaches this fragment; the key is the
        // button the user pressed in the risk dialog.
        app.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        sdxInfo.mutualValue = key;
        app.mTradeqqNet.requestSdx4(sdxInfo);
    }

    /**
     * 请求风险测评试题信息
     *
     * @param protocolIndex 协议索引号
     */
    private void sendProtocolInfo(String protocolIndex) {
        // Step one of the questionnaire; its reply 36 calls sendProtocolQuery with the same
        // protocolIndex.
        app.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = protocolIndex;
        app.mTradeqqNet.requestSdx36(sdxInfo);
    }

    /**
     * 请求风险测评答案信息
     *
     * @param protocolIndex 协议索引号
     */
    private void sendProtocolQuery(String protocolIndex) {
        // Step two; reply 37 fills in the answers and then calls sendProtocolSubmit.
        app.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = protocolIndex;
        app.mTradeqqNet.requestSdx37(sdxInfo);
    }

    /**
     * 请求风险测评试卷信息
     *
     * @param protocolIndex 协议索引号
     */
    private void sendProtocolSubmit(String protocolIndex) {
        // Step three; reply 39 supplies the paper title and opens RiskCheckActivity.
        app.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = protocolIndex;
        app.mTradeqqNet.requestRiskPaper(sdxInfo);
    }

    /**
     * 对话框
     *
     * @param msg
     */
    private void showErrorDialog(String msg) {
        // Skipped while the server picker is open; otherwise any earlier error dialog is closed
        // and replaced, and pressing OK opens the picker.
        if (addressDialogShowing) {
            return;
        }

        try {
            if (addressDialog != null && addressDialog.isShowing()) {
                addressDialog.cancel();
                addressDialog.dismiss();
                addressDialog = null;
            }
            addressDialog = new DialogUtils(context, "提示", msg, null, true);
            addressDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    addressDialog.dismiss();
                }

                @Override
                public void onClickOk() {
                    showAddressDialog();
                    addressDialog.dismiss();
                }
            });
            addressDialog.show();
        } catch (Exception e) {
            DebugLog.logError(TAG + "--->DialogShow:" + e.toString());
        }
    }

    @Override
    public int getLayoutId() {
        // With the SMS check switched on and no stored phone number, AuthCodeActivity opens before
        // the layout is returned; cancelling it closes this screen through onActivityResult.
        if (app.getMIniFile().getInt("SmsSwitch", "switch", 0) == 1) {   //验证短信功能开启 验证中
            String phone = app.spUtils.getString2("phone");
            if (TextUtils.isEmpty(phone)) {
                Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
                intent.putExtra("from_which_page", 9);
                startActivityForResult(intent, 1);
            }
        }

        return R.layout.ql_activity_login_qq;
    }

    @Override
    public void initAdapter() {
        // initBrokers may call showBroker, which already calls loadLoginConfig; the call below
        // loads it again and covers the case where initBrokers returned early.
        initBrokers();

        loadLoginConfig();  //加载配置文件

        String account = app.spUtils.getString2("account_qq");
        if (!TextUtils.isEmpty(account)) {
            zjzhAccount = account;
            accountEdit.setText(StringUtils.maskMiddle(account));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }

        // A duration saved from the popup wins over the app's current default.
        String progressTimeQQ = app.spUtils.getString2("ProgressTimeQQ_progress");

        if (!TextUtils.isEmpty(progressTimeQQ)) {
            minuteText.setText(progressTimeQQ + "分钟");
            app.ProgressTimeQQ = progressTimeQQ;
        } else {
            minuteText.setText(app.ProgressTimeQQ +"分钟");
        }

        // Depends on authCodeMode, which findViews set.
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }

        // Starts from the stored address list, cut to the saved selection key when one matches.
        tradeAddresses = filterAddresses(app.spUtils.getStringList("addr_trade_qq"), app.spUtils.getString2("select_addr_trade_qq"));
    }

    @Override
    public void findViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        // Read here so initAdapter can decide whether to show the captcha.
        authCodeMode = app.getMIniFile().getInt("LoginAuthCode", "authcode", 0);

        brokerNameText = rootView.findViewById(R.id.tv_qs);
        brokerIcon = rootView.findViewById(R.id.iv_qsicon);

        accountEdit = ((EditText) rootView.findViewById(R.id.et_user));
        pwdEdit = rootView.findViewById(R.id.et_pwd);
        accountTypeText = rootView.findViewById(R.id.tv_type);
        loginButton = rootView.findViewById(R.id.btn_login_trade);

        minuteText = rootView.findViewById(R.id.tv_loginqq_minute);
        loginQqLayout = rootView.findViewById(R.id.layout_loginqq_on);
        userIcon = rootView.findViewById(R.id.iv_user);

        authCodeEdit = ((EditText) rootView.findViewById(R.id.et_authCode));
        authCodeImage = ((ImageView) rootView.findViewById(R.id.iv_authCode));
        authCodeLayout = ((RelativeLayout) rootView.findViewById(R.id.rl_login_authcode));
        clearButton = rootView.findViewById(R.id.tv_clear);
        cacheStore =  PreferenceHelper.getInstance(context);
        // Restores the saved-account slot counter before any save can advance it.
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");

        checkButton = rootView.findViewById(R.id.bt_check);

        accountEdit.addTextChangedListener(accountWatcher);
        bindClickListeners();
    }

    TextWatcher accountWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The clear button shows only while the account field has text.
            if (s.length() > 0) {
                clearButton.setVisibility(View.VISIBLE);
            } else {
                clearButton.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Counts matches starting at every index, so overlaps count: "a|b|c" with "|" gives 2 and
     * "aaa" with "aa" gives 2. The -2 sentinel makes the first search start at index 0.
     */
    private int countOccurrences(String string, String substring) {
        int count = 0;
        int fromIndex = -2;
        while (fromIndex != -1) {
            if (fromIndex == -2) {
                fromIndex = -1;
            }
            fromIndex = string.indexOf(substring, fromIndex + 1);
            if (fromIndex != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * 发送修改密码请求
     *
     * @param pwd    密码
     * @param newPwd 新密码
     * @param pwdType 密码类型
     */
    private void changePassword(String pwd, String newPwd, int pwdType) {
        // Sends the original and new passwords along with the stored account and trade password;
        // success comes back as reply 100 with arg1 25.
        app.mTradeqqNet.setHandler(handler);
        ModfiyPwdBean modfiyPwd = new ModfiyPwdBean();
        modfiyPwd.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        modfiyPwd.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        modfiyPwd.pwd = pwd;
        modfiyPwd.newPwd = newPwd;
        modfiyPwd.pwdType = pwdType;
        app.mTradeqqNet.modifyPassword(modfiyPwd);
    }

    @Override
    public void handleResultMessage(Message msg) {
        int msgID = msg.what;
        switch (msgID) {
            // Connection failure: arg1 1 opens the server-choice dialog, other values show the
            // string sent back; every failure path here draws a new captcha so the old one can't
            // be reused.
            case 106:
                dismissLoading();
                if (msg.arg1 != 1) {
                    if (msg.obj instanceof String) {
                        showToast((String) msg.obj);
                    }
                } else {
                    showErrorDialog("连接交易服务器失败!");
                }
                refreshAuthCode();

                break;
            case 102: {
                Object obj = msg.obj;
                if (obj instanceof String) {
                    String recMsg = (String) obj;
                    // With ini broker code 34 and a machine-binding message, the login is retried
                    // once with safeType 1; since safeType is then 1, the same reply again goes to
                    // the normal error path.
                    if (app.getMIniFile().getInt(
                            "login", "qsdm", 0) == 34
                            && recMsg.contains("您的账户已做过机器绑定") && safeType != 1) {
                        DebugLog.logError("您的账户已做过机器绑定");
                        safeType = 1;
                        startLogin(accountName, tradePwd, accountType);
                        break;
                    } else {
                        dismissLoading();
                        if (recMsg.contains("连接交易服务器失败")) {
                            showErrorDialog("连接交易服务器失败!");
                            break;
                        }
                    }
                    if (addressDialog != null) {
                        addressDialog.isShowing();
                    }
                }
                refreshAuthCode();
                break;
            }
            case 100:
                // arg1 0 means the connection is ready: password and captcha field values are read
                // now and the login request is sent.
                if (msg.arg1 == 0) {
                    tradePwd = pwdEdit.getText().toString().trim();
                    commandPwd = authCodeEdit.getText().toString().trim();
                    startLogin(accountName, tradePwd, accountType);
                } else if (msg.arg1 == 1) {
                    dismissLoading();
                    // Copies the login inputs into the shared account info, which the risk,
                    // password and questionnaire requests read later.
                    app.qqAccountInfo.mBasicInfo.safeType = safeType;
                    app.qqAccountInfo.mBasicInfo.accountType = accountType;
                    app.qqAccountInfo.mBasicInfo.PassWord = tradePwd;
                    app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPwd;

                    // With qqSdxEnable off, the hint and risk dialogs are skipped and proceedLogin
                    // runs at once.
                    if (app.qqSdxEnable) {
                        final String accountHint = app.qqAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(accountHint)) {
                            Bundle args = new Bundle();
                            args.putString("dialog_content", accountHint);
                            args.putString("dialog_button", getString(R.string.ql_ok));
                            final SdxDialogFragment dialog = SdxDialogFragment.newInstance(args);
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
                        proceedLogin();
                    }
                } else if (msg.arg1 == 25) {
                    // Password change succeeded: the new command password is stored and the same
                    // finishing steps as proceedLogin's normal branch follow.
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    app.isTradeLogin = true;
                    startTradeSession();
                    saveLoginTime();
                    getActivity().finish();
                } else if (msg.arg1 == 36) {   //获取风险测评问题数据
                    DebugLog.logError(TAG, "handlerRecvMsg: 取试题信息成功");
                    RecordSet result = (RecordSet) msg.obj;
                    riskQuestions.clear();
                    int count = result.getCount();
                    // Each row becomes one question with a 1-based number shown before the title;
                    // for example the third row gets "3、" added before its text.
                    for (int loop = 0; loop < count; loop++) {
                        result.getNumber(loop);
                        int questNo = result.getLength(682);  //题目编号
                        String title = result.getText(685);                   //题目内容
                        RiskCheckData data = new RiskCheckData();
                        data.questNo = questNo;
                        data.orderNum = (loop + 1);
                        data.title = data.orderNum + "、" + title;
                        riskQuestions.add(data);
                    }
                    sendProtocolQuery(protocolIndex);
                } else if (msg.arg1 == 37) {  //取答案信息成功
                    DebugLog.logError(TAG, "handlerRecvMsg: 取取答案信息成功");
                    RecordSet result = (RecordSet) msg.obj;
                    int count = result.getCount();
                    // Answers are attached to questions by question number; answers whose number
                    // matches no loaded question are dropped.
                    for (int loop = 0; loop < count; loop++) {
                        result.getNumber(loop);
                        String answer = result.getText(687);    //选择的选项
                        int questNo = result.getLength(682);    //题目编号
                        RiskCheckData item = RiskCheckData.getDataFromQuestNo(questNo, riskQuestions);
                        if (item != null)
                            item.chooseItem.add(answer);
                    }
                    sendProtocolSubmit(protocolIndex);
                } else if (msg.arg1 == 39) {  //取试卷信息成功
                    DebugLog.logError(TAG, "handlerRecvMsg: 取试卷信息成功");
                    RecordSet result = (RecordSet) msg.obj;
                    // The questionnaire opens with from_where 1 and the list gathered by the two
                    // earlier replies.
                    String paperTitle = result.getText(693);   //试卷标题
                    try {
                        Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                        Bundle args = new Bundle();
                        args.putString("paper_title", paperTitle);
                        args.putString("protical_index", protocolIndex);
                        args.putInt("from_where", 1);//1是登录
                        args.putSerializable("paper_item", (Serializable) riskQuestions);
                        intent.putExtras(args);
                        getActivity().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 204:
                // Disconnection: with a network the server-choice dialog appears, without one a
                // toast; a new captcha is drawn in both cases.
                dismissLoading();
                if (DeviceInfoUtil.isNetworkAvailable(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
        }

    }



    /**
     * 开始登录
     *
     * @param account     账户
     * @param pwd         密码
     * @param accountType 账户类型
     */
    public void startLogin(String account, String pwd, int accountType) {
        final String finalAccount = account;
        final String finalPwd = pwd;
        final int finalAccountType = accountType;
        // The device IP is read inside the callback at the moment the request is sent.
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                sendLoginRequest(finalAccount, finalPwd, finalAccountType, DeviceInfoUtil.getIpAddress());
            }
        });
    }

    /**
     * 发送登录请求
     *
     * @param account     账户
     * @param pwd         密码
     * @param accountType 账户类型
     * @param ip          IP地址
     */
    private void sendLoginRequest(String account, String pwd, int accountType, String ip) {
        DebugLog.logInfo(TAG, "IMEI:" + app.IMEI);
        app.mTradeqqNet.setHandler(handler);

        TradeLoginBean login = new TradeLoginBean();
        login.type = accountType;
        login.att = 6;
        login.account = account;
        login.tradePwd = pwd;
        login.phone = app.spUtils.getString2("phone");
        login.ip = ip;
        login.mac = DeviceInfoUtil.getMacAddress2(context);
        login.imei = app.IMEI;
        login.imsi = app.IMSI;
        login.iccid = app.ICCID;
        login.lineNumber = app.LINENUMBER;
        login.version = "V5.4.0.63(20210309)";
        login.code_yyb = app.yybCode;
        login.market = 0;
        login.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;
        // Only safeType 4 sends the captcha field's text as the security password; every other
        // method sends an empty one.
        if (safeType == 4) {
            login.safeType = safeType;
            login.safePwd = authCodeEdit.getText().toString().trim();
        } else {
            login.safeType = safeType;
            login.safePwd = "";
        }
        login.fileVersion = app.fileVersion;
        app.mTradeqqNet.login(login);
        // The whole request, trade password included, is stored as JSON with the encrypted setter
        // under "qqlogin_info".
        app.spUtils.putEncryptedString("qqlogin_info", new Gson().toJson(login));
    }

    /**
     * 展示券商
     *
     * @param brokersInfo
     */
    private void showBroker(BrokersInfo brokersInfo) {
        brokerNameText.setText(brokersInfo.qsName);
        app.mBrokersInfo = brokersInfo;

        // Looks for a mipmap named "appicon_" plus the broker code; an id of 0 means none exists
        // and the default login icon is used.
        String iconName = "appicon_" + brokersInfo.qsdm;
        int imgId = getResources().getIdentifier(iconName, "mipmap", context.getPackageName());
        DebugLog.logInfo(TAG, "imgId:" + imgId);
        brokerIcon.setImageResource(imgId != 0 ? imgId : R.mipmap.login_icon);
        HashSet<String> addrSet = new HashSet<>();

        final String serverAddrList = app.spUtils.getString2("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            DebugLog.logInfo(TAG, "serverAddrList=" + serverAddrList);
            // Reads addr1..addrN with N being the number of '|' in the list, stopping at the first
            // missing key. Entries are kept only if they contain the broker name and not "股票"; the
            // set removes duplicates between the server list and brokers.cfg.
            for (int m = 1, len = this.countOccurrences(serverAddrList, "|"); m <= len; m++) {
                String addr = StringUtils.extractField(serverAddrList, "addr" + m, '=', ',');
                if (TextUtils.isEmpty(addr)) {
                    break;
                }
                if (addr.contains(brokersInfo.qsName) && !addr.contains("股票")) {
                    DebugLog.logInfo(TAG, "serveraddr:" + addr);
                    addrSet.add(addr);
                }
            }
        }

        IniFile cfgFile = new IniFile();
        String cfg = cfgFile.readAsset(context, "brokers.cfg");
        cfgFile.parse(cfg);

        final String addrList = cfgFile.getValue("addr_list", "add", "");
        DebugLog.logInfo(TAG, "addrList=" + addrList);
        for (int m = 1, len = this.countOccurrences(addrList, "|"); m <= len; m++) {
            String addr = StringUtils.extractField(addrList, "addr" + m, '=', ',');
            if (TextUtils.isEmpty(addr)) {
                break;
            }
            if (addr.contains(brokersInfo.qsName) && !addr.contains("股票")) {
                DebugLog.logInfo(TAG, "localaddr:" + addr);
                addrSet.add(addr);
            }
        }

        List<String> addrs = new ArrayList<>();
        // Copying from the HashSet doesn't keep the order in which the addresses were found.
        addrs.addAll(addrSet);
        for (String tmp : addrs) {
            DebugLog.logInfo(TAG, "Final addr--->" + tmp);
        }
        app.spUtils.putStringList(addrs, "addr_trade_qq");
        tradeAddresses = filterAddresses(addrs, app.spUtils.getString2("select_addr_trade_qq"));

        // The trade config follows the broker, so it is reset and read again before the login
        // options are rebuilt.
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        loadLoginConfig();
    }

    /**
     * 过滤交易服务器地址
     *
     * @param serverAddrs 服务端下发地址
     * @param addressKey  选中的地址关键字
     * @return 交易服务器地址
     */
    private List<String> filterAddresses(List<String> serverAddrs, String addressKey) {
        // Returns a list holding only the first address that contains the key, for example key "B"
        // with [A1, B1, B2] gives [B1]. With an empty key or no match, the input list itself is
        // returned.
        List<String> addressList = new ArrayList<>();

        if (!TextUtils.isEmpty(addressKey)) {
            for (String tmp : serverAddrs) {
                if (!tmp.contains(addressKey)) {
                    continue;
                }
                addressList.add(tmp);

                return addressList;
            }
        }

        if (addressList.size() == 0) {
            addressList = serverAddrs;
        }

        return addressList;
    }
}
