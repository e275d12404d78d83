/*
 * Drives a trading-account login screen. It loads account-type and security-method options from
 * the trade config, shows either a captcha image or a command-code field, and collects the
 * account, password and code. A login tap validates those inputs and gathers device identifiers,
 * after a permission request if one is needed. It then connects app.mTradeqqNet using the chosen
 * server addresses. Every network reply comes back through handleResultMessage, which sends the
 * login request, applies the accepted session or shows errors. After acceptance, an account hint,
 * a risk dialog, a forced password change or a three-step risk questionnaire may come first; then
 * the account is saved, a sticky LoginEvent is posted, the heartbeat starts and the activity
 * closes.
 */
package com.sellalia.ui.lianchu.login;

import android.Manifest;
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
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * All steps share state through fields. Values such as accountName, password, authType and
 * accountType are set by onClick or the option dialogs and read later by the handler callbacks, so
 * those fields must be filled before a network reply arrives.
 */
public class QqTradeLoginFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = QqTradeLoginFragment.class.getSimpleName();

    /**
     * Converts Account records to and from text for AccountStore, which keeps them in fileStore
     * under keys "QQ_Account" plus a slot number.
     */
    public Gson gson=new Gson();
	/**
	 * Assigned in findViews. Holds the saved account slots that saveAccountRecord scans and
	 * addQqAccount appends to.
	 */
	public PreferenceHelper fileStore;//用于存取账号信息的文本
    /**
     * Loaded lazily by loadAccountConfig. updateBrokerInfo replaces it after
     * resetConfigurationFile so that the options are parsed again from the new config.
     */
    private IniFile tradeConfig = null;
    /**
     * Stays -1 until findViews reads the "LoginAuthCode"/"authcode" entry. Only the value 1 shows
     * the captcha layout in initAdapter and turns on the input check in validateAuthCode.
     */
    private int authMode = -1;
    private CaptchaGenerator captchaMaker = new CaptchaGenerator();
    /**
     * Keyed by position 0..n-1 in config order, so loops can call get(i) like a list index. Each
     * option's code is the value later sent as the login type.
     */
    private SparseArray<TypeOption> accountTypes = new SparseArray();//账号类型
    /**
     * Keyed by position like accountTypes. Code 0 selects the drawn captcha in the UI branches,
     * and code 4 makes doLogin send the typed code as safePwd.
     */
    private SparseArray<TypeOption> authTypes = new SparseArray();//安全方式
	/**
	 * Plain password taken from the password field on each login tap. It is also stored in the
	 * saved account record and copied into mBasicInfo when the login is accepted.
	 */
	private String password;
    private int authType;
    private int accountType;
    private String accountName;
    /**
     * Text of the captcha currently drawn. validateAuthCode compares the user's input against it
     * exactly.
     */
    private String authCode;
    /**
     * Either the code-field text captured when the connection reply arrives, or the new password
     * from modfiyPwd. The arg1 1 and arg1 25 replies copy it into mBasicInfo.
     */
    private String commandPassword;
    /**
     * Unmasked account number. The input box only shows StringUtils.maskMiddle of it, so onClick
     * uses fallbackIfMasked to get this value back.
     */
    private String zjzhAccount;
    /**
     * Server addresses passed to startTradeLogin on a login tap. They come from filterAddrs, so
     * the list holds either one selected entry or every saved entry.
     */
    private List<String> tradeAddrs;
    /**
     * Filled by the arg1 36 reply, given answer options by the arg1 37 reply, and handed to
     * RiskCheckActivity on the arg1 39 reply.
     */
    private List<RiskCheckData> riskQuestions = new ArrayList();
    /**
     * Set from the dialog's URL setting when it is not a web link. Reused by the question, answer
     * and title requests so all three ask about the same paper.
     */
    private String protocolIndex;
    /**
     * Recreated on every tap of the session-length row. The chosen minute count is written to
     * ProgressTimeQQ and to preferences.
     */
    private LoginProgressPopup minutePopup;
    private ImageView brokerIcon;
    private TextView brokerNameView;
    private TextView clearView;
    private EditText accountInput;
    private ImageView userIcon;

    private RelativeLayout authCodeLayout;
    private EditText authCodeInput;
    private ImageView authCodeImage;
    private Button authCheckButton;

    private EditText pwdInput;
    private TextView accountTypeView;
    private Button loginButton;
    private LinearLayout loginQqLayout;
    private TextView minuteView;

    private class TypeOption {
        public String label = "";
        public int code;

        private TypeOption() {
        }
    }

    TextWatcher textWatcher=new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Shows the clear-account button only while the account box holds text. The password
            // box is not watched, so clearing never touches it.
            if(s.length()>0){
                clearView.setVisibility(View.VISIBLE);
            }else {
                clearView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Only the drawn-captcha method (authType 0) with authMode 1 is checked here; every other
     * combination passes. An empty input is rejected before the comparison, and a wrong code also
     * draws a new captcha, so the user cannot retry the same one.
     */
    private boolean validateAuthCode() {
        if(authType != 0) {
            return true;
        }
        String inputCode = this.authCodeInput.getText().toString().trim();
        if(authMode == 1) {
            if (inputCode.length() < 1) {
                showMessageDialog("请输入验证码!");
                return false;
            }
            // The comparison is exact and case-sensitive; trimming was applied only to the input.
            if (!authCode.equals(inputCode)) {
                showMessageDialog("验证码不正确!");
                refreshAuthCode();
                return false;
            }
        }
        return true;
    }

    /**
     * Makes a new 4-character code and draws it as the image background. Called after each failed
     * attempt and each connection error, so a captcha is used for only one try.
     */
    private void refreshAuthCode() {
        authCode = captchaMaker.generateCode(4);
        authCodeImage.setBackgroundDrawable(captchaMaker.createCaptchaImage(authCode));//验证码图片
        captchaMaker.createCaptchaImage(authCode).getBitmap().recycle();//验证码图片回收内存
        // In debug builds with the drawn captcha selected, the input is pre-filled so testing
        // skips typing. In debug builds with another method, the input is left as it is.
        if(QlMobileApp.getInstance().getIsDebug()) {
            if(authType == 0) {
                authCodeInput.setText(authCode);
            }
        } else {
            authCodeInput.setText("");
        }
    }

    /**
     * A loginType of "1" holds back completion. Only the password-change dialog is shown, and the
     * final steps run later when the arg1 25 reply confirms the change. Otherwise the session is
     * marked logged in, saved and timestamped, and the hosting activity finishes.
     */
    private void handleLoginSuccess() {
        if ("1".equals(app.qqAccountInfo.mBasicInfo.loginType)) {
            showChangePwdDialog();
        } else {
            app.isTradeLogin = true;
            notifyLoginSuccess();
            recordLoginTime();
            getActivity().finish();
        }
    }

    /**
     * Reads two pipe-separated lists from the "login" section. Each entry is comma-separated;
     * account types take field 1 as the label and field 2 as the code, while security methods take
     * field 3 as the code. Both maps are cleared first, so calling this again after a broker
     * change does not keep old options.
     */
    private void loadAccountConfig() {
        if(tradeConfig == null) {
            tradeConfig = app.getTradeCfg();
        }
        String typeList = tradeConfig.getValue("login", "账号类型", "");
        String codeList = tradeConfig.getValue("login", "安全方式", "");
        this.app.fileVersion = tradeConfig.getValue("base","ver","");
        DebugLog.logInfo(TAG, "账号类型:" + typeList);
        DebugLog.logInfo(TAG, "安全方式:" + codeList);
        // For a setting like "A,1|B,7" this gives two entries, stored at keys 0 and 1. An empty
        // setting still splits into one empty entry, so get(0) below finds an option.
        String[] filterdTypeList = typeList.split("\\|");

        accountTypes.clear();
        if(filterdTypeList.length > 0) {
            for(int i = 0; i < filterdTypeList.length; ++i) {
                TypeOption option = new TypeOption();
                option.label = StringUtils.extractToken(filterdTypeList[i], 1, ',');
                option.code = StringUtils.parseIntAtIndex(filterdTypeList[i], 2, ',');
                StringUtils.parseIntAtIndex(filterdTypeList[i], 3, ',');
                accountTypes.put(i, option);
            }
        }

        // A remembered choice wins. With nothing saved (-1), the first configured type is used.
        int tmpAccType = app.spUtils.getIntWithDefault("account_type_qq", -1);//上次选择的账号类型
        if(tmpAccType == -1) {
            tmpAccType = accountTypes.get(0).code;
        }

        // Code 7 labels the account box as a customer number; any other code labels it as a fund
        // account. showAccountTypeDialog repeats the same rule.
        if(tmpAccType == 7){
            accountTypeView.setText("账户类型(客户号)");
        }else {
            accountTypeView.setText("账户类型(资金账号)");
        }

        accountType = tmpAccType;
        int tmpAuthType;
        // Security-method codes come from field 3, not field 2 as for account types. The
        // position-keyed layout is the same as for accountTypes.
        String[] filterdSafeList = codeList.split("\\|");
        authTypes.clear();
        if(filterdTypeList.length > 0) {
            for(tmpAuthType = 0; tmpAuthType < filterdSafeList.length; ++tmpAuthType) {
                TypeOption option = new TypeOption();
                option.label = StringUtils.extractToken(filterdSafeList[tmpAuthType], 1, ',');
                option.code = StringUtils.parseIntAtIndex(filterdSafeList[tmpAuthType], 3, ',');
                StringUtils.parseIntAtIndex(filterdSafeList[tmpAuthType], 2, ',');
                authTypes.put(tmpAuthType, option);
            }
        }
        // Applies the parsed methods to the captcha and command-code controls and sets authType.
        refreshAuthTypeView();
    }

    /**
     * Drops the first saved slot whose account name matches, then appends the current account as a
     * new slot and persists the slot counter. For example, with COUNTQQ 2, slots 0 to 2 are
     * scanned; a match in slot 1 is removed and the account is saved to slot 3, and 3 is stored
     * under "QQACCOUNTVELUE".
     */
    private void saveAccountRecord() {
		int length=(app.COUNTQQ+1);//获取当前交易集合的空间赋值给length
		for (int i = 0; i <length; i++) {
			if(AccountStore.loadAccount(gson,fileStore, "QQ_Account" + i)!=null){
                if(TextUtils.equals(AccountStore.loadAccount(gson,fileStore, "QQ_Account" + i).accName,accountName)){
                    AccountStore.removeAccount(fileStore,"QQ_Account" + i);//移除该账号之前的缓存
                    break;
                }
            }
		}
        addQqAccount();
        app.spUtils.putInt("QQACCOUNTVELUE",app.COUNTQQ);
    }

    /**
     * With no configured methods nothing changes and authType keeps its value. Otherwise authType
     * ends as the remembered or first code, or as the only code when just one method exists.
     */
    private void refreshAuthTypeView() {
        if(authTypes.size() > 0) {
            int tmpAuthType = app.spUtils.getIntWithDefault("auth_code_qq", -1);//上次选择的安全方式
            if(tmpAuthType == -1) {
                tmpAuthType = authTypes.get(0).code;
            }
            // With a single method the remembered choice is ignored. The switch button is hidden
            // for the drawn captcha and otherwise shows that method's label.
            if(authTypes.size() == 1) {
                tmpAuthType = authTypes.get(0).code;
                if(authTypes.get(0).code == 0) {
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCheckButton.setVisibility(View.GONE);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authCheckButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请口令验证码");
                    authCodeInput.setText("");
                    authCheckButton.setText(authTypes.get(0).label);
                }
            } else {
                // With several methods the switch button stays visible and shows the label of the
                // option whose code matches. If the remembered code matches none of them, the
                // button keeps its old text.
                for(int i = 0; i < authTypes.size(); ++i) {
                    if(authTypes.get(i).code == tmpAuthType) {
                        authCheckButton.setText(authTypes.get(i).label);
                        break;
                    }
                }
                if(tmpAuthType == 0) {
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCheckButton.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authCheckButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请输入口令验证码");
                    authCodeInput.setText("");
                }
            }
            authType = tmpAuthType;
        }
    }

    /**
     * Stores the login moment as "yyyy-MM-dd HH:mm:ss" text under "login_time_qq", using
     * putEncryptedString.
     */
    private void recordLoginTime(){
        SimpleDateFormat  sdf  =  new  SimpleDateFormat ( "yyyy-MM-dd HH:mm:ss" );
        String  time  =  sdf . format ( new Date ());
        DebugLog.logError("当前时间："+time);
        app.spUtils.putEncryptedString("login_time_qq", "" +time);
    }

	/**
	 * Increments the counter before saving, so the new record's slot number equals the new count.
	 * saveAccountRecord depends on this when it persists app.COUNTQQ.
	 */
	private void addQqAccount() {
        app.COUNTQQ++;
        //创建账户对象
        Account wTmpAVLTree = new Account();
        String wUserName = accountName;
        String wUserPassword = password;

        wTmpAVLTree.accName = wUserName;//赋值
        wTmpAVLTree.accPwd = wUserPassword;//赋值

        // Each entry's gdzh from the accepted session's gdzhList becomes one Shares item in the
        // record's lst.
        for (AccountInfo.StockHolderInfo stockHolderInfo:app.qqAccountInfo.gdzhList) {
            String wGddm = stockHolderInfo.gdzh;
            //将股东代码赋值给Shares对象
            Shares wAVLNode = new Shares();
            wAVLNode.shaName = wGddm;//赋值
            wTmpAVLTree.lst.add(wAVLNode);//放入当前用户的所有股东代码的集合
        }
        AccountStore.saveAccount(wTmpAVLTree, gson,fileStore,"QQ_Account" + app.COUNTQQ);
    }

    /**
     * Does nothing when no addresses are saved. Each saved entry is labelled by its second
     * '|'-separated field, and the entry equal to the current connection address is marked and
     * preselected.
     */
    private void showAddressDialog() {
        final List list = app.spUtils.getStringList("addr_trade_qq");//保存的交易地址
        String addrStr = app.mConnectAddress.qqAddress;
        if(list != null && list.size() >= 1) {
            List temp = new ArrayList();
            int addrIdex = 0;//当前连接服务器的位置
            int index = 0;
            Iterator addrDialog = list.iterator();

            while(addrDialog.hasNext()) {//遍历交易地址
                String finalIdex = (String)addrDialog.next();//此次遍历的数据
                String singleAddr = StringUtils.extractToken(finalIdex, 2, '|');
                // Only an exact string match counts as the current server. If none matches, index
                // 0 stays preselected.
                if(TextUtils.equals(finalIdex, addrStr)) {//看是否一致
                    singleAddr = singleAddr + " (当前连接服务器)";
                    addrIdex = index;
                }

                temp.add(singleAddr);//往集合添加数据
                ++index;
            }

            // While this flag is set, showErrorDialog stays quiet, so a connection failure during
            // the address choice does not stack a second dialog on top. Choosing an entry or
            // dismissing the dialog clears it.
            this.addrDialogShowing = true;
            final SingleChoiceDialog addrDialog1 = new SingleChoiceDialog(this.context);
            addrDialog1.setDialogTitle("选择交易服务器");
            addrDialog1.setData(temp, addrIdex, new SingleChoiceDialog.OnChoiceListener() {
                public void onChoiceSelected(String label, int position) {
                    final ArrayList tmpAddr = new ArrayList();
                    // Logs in with just the chosen full entry rather than the label shown, which
                    // lets the network layer read all its fields.
                    tmpAddr.add(list.get(position));
                    DebugLog.logInfo("address==选择==>" + (String)tmpAddr.get(0));
                    QqTradeLoginFragment.this.startTradeLogin(tmpAddr);
                        addrDialogShowing = false;
                }
            });
            addrDialog1.setOnDismissListener(d -> addrDialogShowing = false);
            addrDialog1.show();
        }
    }

    /**
     * The dialog's confirm action passes the inflated view to modfiyPwd, which reads the three
     * password fields from it.
     */
    private void showChangePwdDialog() {
        final View view = LayoutInflater.from(this.context).inflate(R.layout.ql_dialog_command_pwd, null);
        MultiFunctionDialog passwordDialog = new MultiFunctionDialog(this.context);
        passwordDialog.setDialogTitle("修改口令");
        passwordDialog.showCustomView(view, new MultiFunctionDialog.ItemSelectListener() {
            public void onItemSelected(String label, int position) {
                modfiyPwd(view);
            }
        });
        passwordDialog.show();
    }

    /**
     * Runs at the end of every successful path, whether straight after acceptance or after the
     * arg1 25 password-change reply. The heartbeat starts on a new thread.
     */
    private void notifyLoginSuccess() {
        app.spUtils.putEncryptedString("account_qq", accountName);
        //可以存多个账户的账号和密码，供下拉选择的效果
        saveAccountRecord();
        // Sticky, so subscribers registered after this post still receive the event.
        EventBus.getDefault().postSticky(new LoginEvent(1, 3));
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.mTradeqqNet.startHeartbeat();
            }
        }).start();

    }

    /**
     * With no risk text the login completes at once. Otherwise the dialog's button key and the
     * ForceRiskBJ value decide whether the login completes, a server value is sent, the
     * questionnaire opens, or the user simply stays on the screen.
     */
    private void showRiskInfoDialog() {
        String riskInfo = this.app.qqAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(riskInfo)){
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", riskInfo);
            bundle.putString("dialog_button", this.app.qqAccountInfo.mBasicInfo.MutualInfo);
            final SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
            final String forceRiskBj = this.app.qqAccountInfo.mBasicInfo.ForceRiskBJ;

            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                    dialog.dismiss();
                    // Empty or "0": every key other than "0" completes the login. This branch then
                    // reaches the ForceRiskBJ "2" check, which does not match, so nothing more
                    // happens.
                    if (TextUtils.isEmpty(forceRiskBj) || "0".equals(forceRiskBj)){
                        if ("0".equals(button.key)){
                            return;
                        }
                        handleLoginSuccess();
                    }
                    // "1": keys "1" and "2" complete the login, while keys "3" and "4" open the
                    // page or questionnaire and stop. Keys outside "0" to "4" do nothing.
                    if ("1".equals(forceRiskBj)){
                        if ("0".equals(button.key)){
                            return;
                        }
                        if ("1".equals(button.key)|| "2".equals(button.key)){
                            handleLoginSuccess();
                        }else if ("3".equals(button.key) || "4".equals(button.key)){
                            String iniUrl = app.qqAccountInfo.mBasicInfo.QQBIniURL;

                            if (!TextUtils.isEmpty(iniUrl)){
                                if (iniUrl.toLowerCase().startsWith("http")
                                        || iniUrl.toLowerCase().startsWith("https")){
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(iniUrl));
                                    startActivity(intent);
                                }else {
                                    // For a setting like "x,5y" the protocol index is "5", the
                                    // first character of the second comma field. It is kept in
                                    // protocolIndex for the later question and title requests.
                                    protocolIndex = iniUrl.split(",")[1].substring(0,1);
                                    DebugLog.logDebug(TAG, "mutualInfoClick: "+protocolIndex);
                                    sendProtocolIndex(protocolIndex);
                                }
                            }
                            return;
                        }
                    }

                    String mutualBj = app.qqAccountInfo.mBasicInfo.MutualBJ;
                    // "2": key "0" only reports the choice, and only when MutualBJ is "1", so the
                    // user stays on this screen. Keys "1" and "2" report the same way and then
                    // complete the login.
                    if ("2".equals(forceRiskBj)){
                        if ("0".equals(button.key)){
                            if ("1".equals(mutualBj)){
                                sendMutualValue(button.key);
                            }
                        }else if ("1".equals(button.key) || "2".equals(button.key)){
                            if ("1".equals(mutualBj)){
                                sendMutualValue(button.key);
                                handleLoginSuccess();
                            }else{
                                handleLoginSuccess();
                            }
                        }else if ("3".equals(button.key) || "4".equals(button.key)){
                            String iniUrl = app.qqAccountInfo.mBasicInfo.QQBIniURL;

                            if (!TextUtils.isEmpty(iniUrl)){
                                if (iniUrl.toLowerCase().startsWith("http")
                                        || iniUrl.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(iniUrl));
                                    startActivity(intent);
                                }else {
                                    protocolIndex = iniUrl.split(",")[1].substring(0,1);
                                    DebugLog.logDebug(TAG, "mutualInfoClick: "+protocolIndex);
                                    sendProtocolIndex(protocolIndex);
                                }
                            }
                        }
                    }
                }
            });

            // Shown through the fragment manager under the tag "riskInfo". The login result waits
            // for the button callback above.
            dialog.show(getFragmentManager(),"riskInfo");
        }else {
            handleLoginSuccess();
        }
    }

    // 修改密码
    public void modfiyPwd(View view1) {
        // Fields are checked in order: old password, new password, confirmation, then the match
        // between the last two. The first failure shows a toast and stops, so no request is sent.
        EditText pwdText = view1.findViewById(R.id.et_pwd);
        EditText newPwdText = view1.findViewById(R.id.et_newPwd);
        EditText confirmPwdText = view1.findViewById(R.id.et_confirmPwd);
        String pwd = pwdText.getText().toString().trim();
        if(TextUtils.isEmpty(pwd)){
            showToast("请输入原密码");
            return;
        }
        String newPwd = newPwdText.getText().toString().trim();
        if(TextUtils.isEmpty(newPwd)){
            showToast("请输入新密码");
            return;
        }
        String confirmPwd = confirmPwdText.getText().toString().trim();
        if(TextUtils.isEmpty(confirmPwd)){
            showToast("请输入确认密码");
            return;
        }
        if(!TextUtils.equals(newPwd, confirmPwd)){
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        // Kept so that the arg1 25 reply can store the new value in mBasicInfo.
        commandPassword = newPwd;
        // The type value 4 is passed straight into ModfiyPwdBean.pwdType.
        sendModifyPwd(pwd, newPwd, 4);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getActivity();
        // A cancelled result from any started activity, including the SMS check begun in
        // getLayoutId, closes the hosting activity.
        if (resultCode == Activity.RESULT_CANCELED){
            getActivity().finish();
        }
        // Result code 577 carries a chosen account. The real number is kept in zjzhAccount and the
        // box shows the masked form with the cursor at its end.
        if (resultCode == 577) {
            zjzhAccount = data.getStringExtra("account_qq_zjzh");
            accountInput.setText(StringUtils.maskMiddle(data.getStringExtra("account_qq_zjzh")));
            accountInput.setSelection(accountInput.getText().toString().trim().length());// 将光标移至文字末尾
        }
    }

    @Override
    public void onClick(View v) {
        // Checks run in order: network, account present, password present, auth code, permission.
        // Only when all of them pass is the server contacted, either at once or after the
        // permission callback.
        if(v.getId()== R.id.btn_login_trade){
			password=pwdInput.getText().toString().trim();
            String account = accountInput.getText().toString().trim();
            if(!DeviceInfoUtil.isNetworkAvailable(context)){
                showMessageDialog("请检查网络是否连接!");
                return;
            }
            if (TextUtils.isEmpty(account)) {
                showToast("输入账户不能为空！");
                return;
            }
            // 当账号被遮罩时，输入框中为遮罩后的字符串，真实的账号为zjzhAccount
            accountName = StringUtils.fallbackIfMasked(account, zjzhAccount);
			if(TextUtils.isEmpty(password)){
                showToast("输入密码不能为空！");
				return;
			}
            // Auth-code failure stops here, before device identifiers or any connection are
            // touched.
            if(!validateAuthCode()) {
                return;
            }
            // Without READ_PHONE_STATE, the login is not started here. onRequestPermissionsResult
            // (request 122) starts it, whether permission is granted or denied.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE},
                        122);
            } else {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
                app.IMEI = DeviceInfoUtil.getImei(getActivity());
                app.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                app.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
                app.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
                startTradeLogin(tradeAddrs);
            }
        }else if(v.getId() == R.id.layout_loginqq_on){
            // A new popup is created on every tap, so the isShowing check below sees the fresh
            // instance.
            minutePopup = new LoginProgressPopup(getActivity(), 0);
            minutePopup.setAnimationStyle(R.style.PopupAnimation);
            if (minutePopup.isShowing()) {
                minutePopup.dismiss();
            } else {
                minutePopup.showAtLocation(loginQqLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                minutePopup.isShowing();
                minutePopup.setListener(new LoginProgressPopup.OnLoginListener() {
                    @Override
                    public void onLogin(String minute) {
                        minuteView.setText(minute +"分钟");
                        app.spUtils.putEncryptedString("ProgressTimeQQ_progress", minute);
                        app.ProgressTimeQQ=minute;
                    }
                });
            }
        }else if(v.getId()==R.id.iv_user){
            // The result comes back to onActivityResult; the marker 13 is passed in the extra
            // "from_which_page_account".
            Intent intent=new Intent(getActivity(),AccountManageActivity.class);
            intent.putExtra("from_which_page_account",13);
            startActivityForResult(intent,0);
        }else if(v.getId() == R.id.iv_authCode) {//换图片
            refreshAuthCode();
        }else if(v.getId() == R.id.iv_accType) {//相应的账号类型资金帐号和客户号切换
            DebugLog.logInfo(TAG, "点击选择账号类型" + accountTypes.size());
            // With one account type or none there is nothing to switch to, so the tap is ignored.
            // The switch-button handler below follows the same rule for methods.
            if(accountTypes.size() <= 1) {
                return;
            }
            showAccountTypeDialog(accountTypes);
        } else if(v.getId() == R.id.bt_check) {//切换口令和验证码
            if(authTypes.size() <= 1) {
                return;
            }
            showAuthTypeDialog(authTypes);
        } else if (v.getId() == R.id.tv_clear) {//清空账号输入 不清密码
            accountInput.setText("");
        }
    }

    @Override
    public int getLayoutId() {
		//进来判断是否弹短信
        if(app.getMIniFile().getInt("SmsSwitch","switch",0)==1){
           // Besides returning the layout, this checks the SMS switch: when the "SmsSwitch"
           // setting is 1 and no phone number is stored, AuthCodeActivity opens with request code
           // 1, and a cancelled result there closes the screen.
           String phone= app.spUtils.getString2("phone");
            if(TextUtils.isEmpty(phone)){
                Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
                intent.putExtra("from_which_page",9);
                startActivityForResult(intent,1);
            }
        }
        return R.layout.ql_activity_login_qq;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        // A null broker is ignored. Otherwise the address list and options are rebuilt, and the
        // code and name are persisted so that initBrokers can restore them next time.
        BrokersInfo brokers = event.getBrokers();
        if (brokers == null) {
            return;
        }
        updateBrokerInfo(brokers);
        app.spUtils.putInt("brokers_code", brokers.qsdm);
        app.spUtils.putEncryptedString("brokers_name", brokers.qsName);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 122: {
                // Both branches continue the login. A denial just fills fixed placeholder
                // identifiers, so the server request is still built.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceInfoUtil.getImei(this.context);
                    app.IMSI = DeviceInfoUtil.getSubscriberId(this.context);
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(this.context);
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(this.context);
                    startTradeLogin(tradeAddrs);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    app.ICCID = "";
                    app.LINENUMBER = "";
                    startTradeLogin(tradeAddrs);
                }
            }
        }
    }

    public void initBrokers(){
		// Returns at once unless the config's "login"/"qsdm" equals 0, so the broker row is only
		// interactive in that setup. A stored broker code of 0 means no broker was chosen yet.
		if(app.getMIniFile().getInt("login", "qsdm", -1)!=0){
			return;
		}
        if(app.spUtils.getInt("brokers_code")!=0) {
            app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString2("brokers_name");
            updateBrokerInfo(app.mBrokersInfo);
        }else {
            brokerNameView.setText("请选择券商");
        }
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);

        // The broker row opens the picker only when no broker is loaded or isGpLogin is false.
        if (app.mBrokersInfo == null || !app.isGpLogin) {
            rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
	}

	/**
	 * Called from findViews after every view field is found. A view looked up later would not get
	 * this fragment as its listener.
	 */
	protected void bindClickListeners() {
        loginButton.setOnClickListener(this);
        loginQqLayout.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        this.authCodeImage.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        this.authCheckButton.setOnClickListener(this);
        clearView.setOnClickListener(this);
	}

	/**
	 * Opens QLSelectBrokersActivity. The chosen broker returns through onEvent as a BrokersEvent,
	 * not as an activity result.
	 */
	private View.OnClickListener brokerClickListener =new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v.getId()==R.id.rl_account){//选择券商
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
			}
		}
	};

	private void startTradeLogin(List<String> addr){
        // Any login attempt clears the address-dialog flag, so errors from this attempt can show
        // the error dialog again.
        addrDialogShowing = false;
        showLoading("登录中，请稍侯...");
        this.app.initQqTradeNet(addr);//加载交易服务器地址
        TradeRequestSender tradeNet = this.app.mTradeqqNet;
        // A null network object after initQqTradeNet means no usable address, so loading is closed
        // and nothing is sent.
        if(tradeNet == null) {
            showToast("无期权交易连接地址");
            dismissLoading();
        } else {
            this.app.mTradeqqNet.setHandler(this.handler);
            DebugLog.logInfo(TAG,"是否断开连接："+app.mTradeqqNet.isConnected());
            // Either path leads to a reply on this fragment's handler. Login itself is sent by
            // loginTrade when a what 100, arg1 0 message comes back in handleResultMessage.
            if(!this.app.mTradeqqNet.isConnected()) {
                this.app.mTradeqqNet.connect();
            } else {
                app.mTradeqqNet.sendVersion("20090514.01");
            }
        }
	}

    /**发送风险信息回调*/
    private void sendMutualValue(String key) {
        // Sends the risk-dialog choice, together with the session's ZJZH and PassWord, to the
        // server. The handler is set first so that any reply reaches handleResultMessage.
        app.mTradeqqNet.setHandler(this.handler);
        SdxInfo info = new SdxInfo();
        info.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        info.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        info.mutualValue = key;
        app.mTradeqqNet.sendMutualValue(info);
    }

    /**
     * Starts the questionnaire chain. The arg1 36 reply triggers requestRiskQuestions, the arg1 37
     * reply triggers requestRiskAnswers, and the arg1 39 reply opens RiskCheckActivity.
     */
    private void sendProtocolIndex(String index) {
        app.mTradeqqNet.setHandler(this.handler);
        SdxInfo info = new SdxInfo();
        info.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        info.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        info.ProtocalIndex = index;
        app.mTradeqqNet.requestSdx36(info);
    }

    /**
     * Second step of the chain, sent after the arg1 36 reply has filled riskQuestions. It reuses
     * the same protocol index.
     */
    private void requestRiskQuestions(String index) {
        app.mTradeqqNet.setHandler(this.handler);
        SdxInfo info = new SdxInfo();
        info.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        info.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        info.ProtocalIndex = index;
        app.mTradeqqNet.requestSdx37(info);
    }

    /**
     * Final request of the chain; its arg1 39 reply supplies the paper title.
     */
    private void requestRiskAnswers(String index) {
        app.mTradeqqNet.setHandler(this.handler);
        SdxInfo info = new SdxInfo();
        info.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        info.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        info.ProtocalIndex = index;
        app.mTradeqqNet.requestSdx39(info);
    }

    private DialogUtils dialogUtils;
    private boolean addrDialogShowing;

    private void showErrorDialog(String err) {
        // Suppressed while the server-choice dialog is open. Any earlier error dialog is closed
        // and replaced, so only one is on screen at a time.
        if (addrDialogShowing) {
            return;
        }
        try {
            if (dialogUtils != null && dialogUtils.isShowing()) {
                dialogUtils.cancel();
                dialogUtils.dismiss();
                dialogUtils=null;
            }
            dialogUtils = new DialogUtils(context, "提示", err, null, true);
            dialogUtils.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    dialogUtils.dismiss();
                }

                @Override
                public void onClickOk() {//继续留在这儿切换地址测试
                    // Confirm opens the server list, so the user can retry with another address
                    // without leaving the screen.
                    showAddressDialog();
                    dialogUtils.dismiss();
                }
            });
            dialogUtils.show();
        } catch (Exception e) {
            DebugLog.logError(TAG + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * Counts non-overlapping matches. Tracing "a|b|c" with "|": -2 becomes -1 and the first search
     * starts at 0, finding 1; the next search starts at 2 and finds 3; the search from 4 returns
     * -1, so the result is 2.
     */
    private int countOccurrences(String src, String one) {
        int nCount = 0;
        int nPos = -2;
        while (nPos != -1) {
            nPos = (nPos == -2) ? -1 : nPos;
            nPos = src.indexOf(one, ++nPos);
            if (nPos != -1) {
                nCount++;
            }
        }
        return nCount;
    }

    @Override
    public void initAdapter() {
		// Depends on findViews having already assigned the view fields and authMode. Broker setup
		// runs before the options load so that tradeConfig can be refreshed first.
		initBrokers();
        loadAccountConfig();

        // Restores the last logged-in account in masked form, keeping the real value in
        // zjzhAccount for the login tap.
        String account = app.spUtils.getString2("account_qq");
        if (!TextUtils.isEmpty(account)) {
            zjzhAccount=account;
            accountInput.setText(StringUtils.maskMiddle(account));
            accountInput.setSelection(accountInput.getText().toString().trim().length());
        }

        // A saved session length wins; otherwise the app's current ProgressTimeQQ is shown
        // unchanged.
        String progress = app.spUtils.getString2("ProgressTimeQQ_progress");
        if (!TextUtils.isEmpty(progress)) {
            minuteView.setText(progress +"分钟");
            app.ProgressTimeQQ = progress;
        }else {
            minuteView.setText(app.ProgressTimeQQ +"分钟");
        }
        // The captcha layout exists only for authMode 1; in any other mode validateAuthCode passes
        // the code check.
        if(authMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        // Selects servers from the saved list. When no selection is stored, the whole list is
        // used.
        List<String> addrs = app.spUtils.getStringList("addr_trade_qq");//得到交易地址
        String index = app.spUtils.getString2("select_addr_trade_qq");
        tradeAddrs = filterAddrs(addrs, index);
	}

    /**
     * Returns the first entry containing index, or the whole list when index is empty or nothing
     * matches. For example, ["A1","B2"] with "B" gives ["B2"], and with "C" gives both entries.
     */
    private List<String> filterAddrs(List<String> addrs, String index) {
        List<String> filterdAddrs = new ArrayList();
        if(!TextUtils.isEmpty(index)) {
            Iterator iterator = addrs.iterator();

            while(iterator.hasNext()) {
                String addr = (String)iterator.next();
                if(addr.contains(index)) {
                    filterdAddrs.add(addr);
                    break;
                }
            }
        }

        if(filterdAddrs.size() == 0) {
            return addrs;
        } else {
            return filterdAddrs;
        }
    }

	@Override
	public void findViews() {
        // Hides the title row, since this fragment does not use it.
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        authMode = app.getMIniFile().getInt("LoginAuthCode", "authcode", 0);

        brokerNameView = rootView.findViewById(R.id.tv_qs);
        brokerIcon = rootView.findViewById(R.id.iv_qsicon);
        accountInput = rootView.findViewById(R.id.et_user);
        pwdInput = rootView.findViewById(R.id.et_pwd);
        accountTypeView = rootView.findViewById(R.id.tv_type);
        loginButton = rootView.findViewById(R.id.btn_login_trade);
        loginQqLayout = rootView.findViewById(R.id.layout_loginqq_on);
        minuteView = rootView.findViewById(R.id.tv_loginqq_minute);
        userIcon=rootView.findViewById(R.id.iv_user);

        authCodeInput = rootView.findViewById(R.id.et_authCode);
        authCodeImage = rootView.findViewById(R.id.iv_authCode);
        this.authCodeLayout = rootView.findViewById(R.id.rl_login_authcode);

        clearView = rootView.findViewById(R.id.tv_clear);
        // 用于保存登录账号
        fileStore = PreferenceHelper.getInstance(context);
        // Restores the saved-account slot counter, so new records continue after the existing
        // slots.
        app.COUNTQQ =app.spUtils.getInt("QQACCOUNTVELUE");

        this.authCheckButton = rootView.findViewById(R.id.bt_check);

        accountInput.addTextChangedListener(textWatcher);
		bindClickListeners();
	}

    /**
     * Sends the old and new passwords along with the session's ZJZH and PassWord. The arg1 25
     * reply completes the login.
     */
    private void sendModifyPwd(String oldPassword, String newPassword, int pwdType) {
        app.mTradeqqNet.setHandler(this.handler);
        ModfiyPwdBean info = new ModfiyPwdBean();
        info.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        info.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        info.pwd = oldPassword;
        info.newPwd = newPassword;
        info.pwdType = pwdType;
        app.mTradeqqNet.modifyPassword(info);
    }

    @Override
    public void handleResultMessage(Message msg) {
        // Messages are grouped by what. In group 100, arg1 tells which step succeeded: 0 sends the
        // login, 1 accepts it, 25 confirms a password change, and 36, 37 and 39 carry the
        // questionnaire parts.
        switch (msg.what) {
            case 100: {
                if (msg.arg1 == 0) {
                    // Inputs are read again at this point, so edits made while connecting are
                    // used, and the code field becomes commandPassword for the accepted session.
                    password = pwdInput.getText().toString().trim();
                    commandPassword = authCodeInput.getText().toString().trim();
                    loginTrade(accountName, password, accountType);
                } else if (msg.arg1 == 1) {
                    dismissLoading();
                    app.qqAccountInfo.mBasicInfo.safeType = authType;
                    app.qqAccountInfo.mBasicInfo.accountType = accountType;
                    app.qqAccountInfo.mBasicInfo.PassWord = password;
                    app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPassword;
                    // With the risk check on, the account hint (if any) comes first and its button
                    // leads to showRiskInfoDialog. With the check off, the login completes at
                    // once.
                    if (app.qqSdxEnable){//如果开启风险测评
                        final String hint = app.qqAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(hint)){
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", hint);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));
                            final SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
                            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                                @Override
                                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                                    dialog.dismiss();
                                    showRiskInfoDialog();
                                }
                            });
                            dialog.show(getFragmentManager(),"accounthint");
                        }else {
                            showRiskInfoDialog();
                        }
                    }else {
                        handleLoginSuccess();
                    }

                } else if (msg.arg1 == 25) {
                    // Same final steps as handleLoginSuccess's normal path, but the new command
                    // password is stored first.
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPassword;
                    app.isTradeLogin = true;
                    notifyLoginSuccess();
                    recordLoginTime();
                    getActivity().finish();
                } else if (msg.arg1 == 36) {
                    DebugLog.logError(TAG, "handlerRecvMsg: 取试题信息成功");
                    // Each row becomes one question numbered from 1 in arrival order. Its title is
                    // prefixed with that number, for example "1、" plus the text.
                    RecordSet paper = (RecordSet) msg.obj;
                    riskQuestions.clear();
                    int count = paper.getCount();
                    for (int i = 0; i < count; i++) {
                        paper.moveTo(i);
                        int questionNum = paper.getLength(682);
                        String questionContent = paper.getText(685);

                        RiskCheckData checkData = new RiskCheckData();
                        checkData.questNo = questionNum;
                        checkData.orderNum = i + 1;
                        checkData.title = checkData.orderNum + "、" + questionContent;
                        riskQuestions.add(checkData);
                    }

                    // Requests the answer options next, using the same protocolIndex.
                    requestRiskQuestions(protocolIndex);
                } else if (msg.arg1 == 37) {
                    DebugLog.logError(TAG, "handlerRecvMsg: 取取答案信息成功");
                    RecordSet answer = (RecordSet) msg.obj;
                    int count = answer.getCount();
                    for (int i = 0; i < count; i++) {
                        answer.moveTo(i);
                        String itemContent = answer.getText(687);
                        int questNum = answer.getLength(682);
                        // Each option row is attached to the question with the same number. Rows
                        // whose number matches no question are dropped.
                        RiskCheckData checkData = RiskCheckData.getDataFromQuestNo(questNum,riskQuestions);
                        if (checkData!=null){
                            checkData.chooseItem.add(itemContent);
                        }
                    }
                    requestRiskAnswers(protocolIndex);
                } else if (msg.arg1 == 39) {
                    DebugLog.logError(TAG, "handlerRecvMsg: 取试卷信息成功");
                    RecordSet paperTitle = (RecordSet) msg.obj;
                    String title = paperTitle.getText(693);
                    Intent intent = null;
                    try {
                        intent = new Intent(getActivity(), RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title",title);
                        bundle.putString("protical_index",protocolIndex);
                        bundle.putInt("from_where",1);
                        // The list is passed with putSerializable, so its items must be
                        // serializable. Any failure while launching is caught and logged.
                        bundle.putSerializable("paper_item", (Serializable) riskQuestions);
                        intent.putExtras(bundle);
                        getActivity().startActivity(intent);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

                break;
            }

            // Connection failure. The error dialog is shown only when the network is up; otherwise
            // a toast is shown. Either way a new captcha is drawn for the next try.
            case 204: {
                dismissLoading();
                if (DeviceInfoUtil.isNetworkAvailable(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            }

            // Group 106: arg1 1 is reported as a connection failure, and a String payload is shown
            // as a toast.
            case 106: {
                dismissLoading();
                if (msg.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else if (msg.obj instanceof String) {
                    showToast((String) msg.obj);
                }
                refreshAuthCode();
                break;
            }

            case 102: {
                if (msg.obj instanceof String) {
				    String errorMsg = (String) msg.obj;
                    /**添加逻辑
				     * 如果券商代码=34
				     * 判断错误信息包含'您的账户已做过机器绑定'
				     * authType 跳到为设备绑定
				     * */

				    if(app.getMIniFile().getInt("login", "qsdm", 0)==34){
					    // For broker code 34, this one error retries the login once with authType
					    // 1. The authType check stops a second retry, and break skips the error
					    // display and the captcha refresh.
					    if(errorMsg.contains("您的账户已做过机器绑定") && authType != 1){
						    DebugLog.logError("您的账户已做过机器绑定");
						    authType = 1;//1是设备绑定的序号
                            // Reuses the fields from the failed attempt; doLogin sends an empty
                            // safePwd because authType is no longer 4.
                            loginTrade(accountName, password, accountType);
						    break;
					    }
				    }
                    dismissLoading();
                    // Connection errors go to the error dialog, which offers a server switch.
                    // Other texts are shown only when no error dialog is already visible.
                    if (errorMsg.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        break;
				    }
                    if (null == dialogUtils || !dialogUtils.isShowing()) {
                        showMessageDialog((String) msg.obj);
                    }
                }
                // Also reached for payloads that are not strings, so every ordinary error in this
                // group draws a new captcha.
                refreshAuthCode();
                break;
            }

        }
    }

    /**
     * Preselects the entry whose code equals authType; if none matches, the first entry is
     * preselected. The chosen code is persisted and applied to the code field at once.
     */
    private void showAuthTypeDialog(final SparseArray<TypeOption> authTypes) {
        int initIndex = 0;
        String[] array = new String[authTypes.size()];
        for (int i = 0; i < authTypes.size(); i++) {
            if (authTypes.get(i).code == authType) {
                initIndex = i;
            }
            array[i] = authTypes.get(i).label;
        }

        MultiFunctionDialog functionDialog = new MultiFunctionDialog(getActivity());
        functionDialog.showListWithSelection(array, initIndex, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String label, int position) {
			app.spUtils.putInt("auth_code_qq", authTypes.get(position).code);//保存选择的安全方式
                authType = authTypes.get(position).code;
                // Code 0 shows the captcha image and draws a fresh code. Other codes hide the
                // image, clear the field and mask the digits. The switch button's visibility is
                // left as it is.
                if(authTypes.get(position).code == 0) {
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeInput.setHint("请输入验证码");
                    refreshAuthCode();
                }else {
                    authCodeImage.setVisibility(View.GONE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请输入口令验证码");
                    authCodeInput.setText("");
                }
                authCheckButton.setText(label);
            }
        });
        functionDialog.show();
    }

    /**
     * Same pattern as the security-method dialog: it preselects the current type, persists the
     * chosen code and relabels the account box.
     */
    private void showAccountTypeDialog(final SparseArray<TypeOption> acctTypes) {
        int initIndex = 0;
        String[] array = new String[acctTypes.size()];
        for (int i = 0; i < acctTypes.size(); i++) {
            if (acctTypes.get(i).code == accountType) {
                initIndex = i;
            }
            array[i] = acctTypes.get(i).label;
        }

        MultiFunctionDialog functionDialog = new MultiFunctionDialog(getActivity());
        functionDialog.showListWithSelection(array, initIndex, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String label, int position) {
                app.spUtils.putInt("account_type_qq", acctTypes.get(position).code);//保存选择的账号类型
                accountType = acctTypes.get(position).code;
                if(acctTypes.get(position).code == 7){
                    accountTypeView.setText("账户类型(客户号)");
                }else {
                    accountTypeView.setText("账户类型(资金账号)");
                }
            }
        });
        functionDialog.show();
    }

    /**
     * Hands the request to CallbackUtil.execute and reads the device IP address inside the
     * callback. accountName, password and accountType are passed in and not read later from the
     * fields.
     */
    public void loginTrade(final String account, final String password, final int accountType) {
        CallbackUtil.execute(new CallbackUtil.Callback() {
                                 @Override
                                 public void run() {
                                     doLogin(account, password, accountType, DeviceInfoUtil.getIpAddress());
                                 }
                             }
        );
    }

    /**
     * Fills the request from the session identifiers captured during onClick or the permission
     * callback. These must be set before this runs, or the request carries whatever values they
     * held earlier.
     */
    private void doLogin(String account, String password, int accountType, String hardip) {
        DebugLog.logInfo(TAG, "IMEI:"+app.IMEI);
        this.app.mTradeqqNet.setHandler(this.handler);
        TradeLoginBean loginBean = new TradeLoginBean();
        loginBean.type = accountType;
        loginBean.att = 6;
        loginBean.market = 0;
        loginBean.account = account;
        loginBean.tradePwd = password;
        loginBean.phone = app.spUtils.getString2("phone");
        loginBean.ip = hardip;
        loginBean.mac = DeviceInfoUtil.getMacAddress2(context);
        loginBean.imei = this.app.IMEI;
        loginBean.imsi = this.app.IMSI;
        loginBean.iccid = this.app.ICCID;
        loginBean.lineNumber = this.app.LINENUMBER ;
        loginBean.version = "V5.4.0.63(20210309)";
        loginBean.code_yyb = app.yybCode;
        loginBean.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;
        // Only method 4 sends the typed code as safePwd; every other method sends an empty string
        // with its safeType.
        if(this.authType == 4) {
            loginBean.safeType = this.authType;
            loginBean.safePwd = authCodeInput.getText().toString().trim();
        } else {
            loginBean.safeType = this.authType;
            loginBean.safePwd = "";
        }
		loginBean.fileVersion = app.fileVersion;
        this.app.mTradeqqNet.login(loginBean);
        TradeLoginBean info = loginBean;
        // Stores the request, password included, as JSON under "qqlogin_info" using
        // putEncryptedString.
        app.spUtils.putEncryptedString("qqlogin_info", new Gson().toJson(info));//保存登录数据

    }

    /**
     * Shows the broker name and the "appicon_" plus qsdm image, falling back to login_icon when no
     * such resource exists. It then rebuilds the trade server list for this broker and reloads the
     * config options.
     */
    private void updateBrokerInfo(BrokersInfo brokerInfo) {
        brokerNameView.setText(brokerInfo.qsName);
        app.mBrokersInfo = brokerInfo;
        String brokerIconName = "appicon_" + brokerInfo.qsdm;
        int imgId = getResources()
                .getIdentifier(brokerIconName, "mipmap", context.getPackageName());
        DebugLog.logInfo(TAG, "imgId:" + imgId);
        if (imgId == 0) {
            brokerIcon.setImageResource(R.mipmap.login_icon);
        } else {
            brokerIcon.setImageResource(imgId);
        }

        // A set, so an address found both in the saved list and in brokers.cfg is kept once. The
        // final list order follows the set, not the source order.
        Set<String> addrSet = new HashSet();
        String serverAddrList = app.spUtils.getString2("addr_list");//得到券商服务器的地址
        int addrCount = 0;
        String item;
        String cAddr;
        if (!TextUtils.isEmpty(serverAddrList)) {
            DebugLog.logInfo(TAG, "serverAddrList=" + serverAddrList);
            // The '|' count sets how many "addrN" keys are tried, from addr1 up; the first missing
            // key ends the scan.
            addrCount = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= addrCount; i++) {
                item = StringUtils.extractField(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(item)) {
                    break;
                }
                // Keeps entries naming this broker and drops those containing "股票" (stock). An
                // empty saved list skips this part.
                if (item.contains(brokerInfo.qsName) && !item.contains("股票")) {
                    DebugLog.logInfo(TAG, "serveraddr:" + item);
                    addrSet.add(item);
                }
            }
        }
        // The bundled brokers.cfg is always read as well, so addresses are available even when
        // none were saved.
        IniFile iniFile = new IniFile();
        iniFile.parse(iniFile.readAsset(this.context, "brokers.cfg"));

        String addrList = iniFile.getValue("addr_list", "add", "");//拿指定文件的地址
        DebugLog.logInfo(TAG, "addrList=" + addrList);
        addrCount = countOccurrences(addrList, "|");
        for (int i = 1; i <= addrCount; i++) {
            item = StringUtils.extractField(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(item)) {
                break;
            }
            if (item.contains(brokerInfo.qsName) && !item.contains("股票")) {
                DebugLog.logInfo(TAG, "localaddr:" + item);
                addrSet.add(item);
            }
        }
        List<String> addrs = new ArrayList();
        addrs.addAll(addrSet);
        Iterator iterator = addrs.iterator();

        while (iterator.hasNext()) {
            cAddr = (String) iterator.next();
            DebugLog.logInfo(TAG, "Final addr--->" + cAddr);
        }

        // Saves the merged list for showAddressDialog and initAdapter, then selects the login
        // addresses from it the same way initAdapter does.
        this.app.spUtils.putStringList(addrs, "addr_trade_qq");//保存交易地址
        tradeAddrs = filterAddrs(addrs, app.spUtils.getString2("select_addr_trade_qq"));
        // The broker change can alter the trade config, so it is reset and loaded again, and
        // loadAccountConfig rebuilds both option maps and the method controls.
        this.app.resetConfigurationFile();
        this.tradeConfig = this.app.getTradeCfg();
        this.loadAccountConfig();

    }

}
