/*
 * Drives an Android login screen for a trade connection: it collects broker, account type,
 * account, password and a captcha or command-password value, then connects to a saved trade
 * address. findViews and initAdapter fill the form from ini settings and preferences, and the
 * login click validates input, gathers phone-state data and calls connectTrade.
 * handleResultMessage sends the login after connecting, then may show account hints and risk
 * dialogs, a forced command-password change or a risk-questionnaire request chain. doLogin finally
 * saves the account and finishes the activity. Fields such as safeType, accountType, account,
 * tradePwd and protocolIndex carry state between these steps.
 */
package com.sellalia.ui.luzheng.login;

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

public class QqLoginFragment extends BaseFragment implements View.OnClickListener {
    private static final String logTag = LoginRouterFragment.class.getSimpleName();
    private LoginProgressPopup loginQqPopup;
    /**
     * Unmasked account number that backs the masked text shown in accountEdit; it is set from
     * preferences in initAdapter or from the account picker in onActivityResult.
     */
    private String accountZjzh;
    /**
     * Account actually sent to the server, resolved at login click from the typed text or, when
     * that text is masked, from accountZjzh.
     */
    private String account;
    private String tradePwd;
    private LinearLayout loginQqLayout;
    private TextView minuteText;
    private Button loginButton;
    private EditText authCodeEdit;
    private ImageView authCodeImage;
    private RelativeLayout authCodeLayout;
    /**
     * Captcha switch read from the ini key LoginAuthCode/authcode in findViews; only the value 1
     * shows the captcha row and makes checkAuthCode compare input. It stays -1 until findViews
     * runs.
     */
    private int authCodeMode = -1;
    private ImageView userIcon;
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();
    private String authCode;
    private EditText accountEdit;
    private EditText pwdEdit;
    public PreferenceHelper accountStore;
    public Gson gson = new Gson();
    private IniFile tradeCfg = null;

    private TextView accountTypeText;//账户类型text
    private TextView brokerNameText;//券商名称
    private ImageView brokerIcon;//券商图标
    private TextView clearButton;

    /**
     * Both arrays are keyed by position 0..n-1 in config order, so get(i) in the loops below walks
     * them like a list.
     */
    private SparseArray<AccountOption> accountTypes = new SparseArray<>();
    private SparseArray<AccountOption> safeTypes = new SparseArray<>();
    /**
     * Current safety method. 0 means captcha, and 4 sends the typed command password in the login
     * request; the value is also sent to the server as is.
     */
    private int safeType;//安全方式
    private Button checkButton;
    private int accountType;
    private String commandPwd;//命令密码

    private List<String> addressList;
    /**
     * True while the server-choice dialog is open; showErrorDialog checks it so a connection error
     * does not stack another dialog on top of it.
     */
    private boolean addressDialogShowing;
    private DialogUtils dialogUtils;
    
    /**
     * Single-character protocol index taken from the risk URL field; it is reused by every step of
     * the questionnaire request chain and passed to RiskCheckActivity.
     */
    private String protocolIndex;
    
    /**
     * Questions collected by the operate 36 reply, filled with answers by operate 37 and handed to
     * RiskCheckActivity at operate 39; it is cleared each time new questions arrive.
     */
    private List<RiskCheckData> riskQuestions = new ArrayList<>();

    /**
     * Passes when the safety method is not captcha or the captcha is switched off. Otherwise the
     * input must match authCode exactly: with authCode "4821" and input "4812", a message shows, a
     * new code is drawn and false is returned. authCode is set by refreshAuthCode, which
     * initAdapter runs when authCodeMode is 1.
     */
    private boolean checkAuthCode() {
        String inAuthCode;//输入的验证码
        if (safeType != 0) {
            return true;
        }
        inAuthCode = authCodeEdit.getText().toString().trim();
        if (authCodeMode != 1) {
            return true;
        } else {
            if (inAuthCode.length() < 1) {
                showMessageDialog("请输入验证码!");
                return false;
            }
            if (!authCode.equals(inAuthCode)) {
                showMessageDialog("验证码不正确!");
                refreshAuthCode();
                return false;
            }
        }
        return true;
    }

    private void refreshAuthCode() {
        // Draws a fresh four-character code and shows it as the background image of the captcha
        // view.
        authCode = captchaGenerator.generateCode(4);
        authCodeImage.setBackgroundDrawable(captchaGenerator.createCaptchaImage(authCode));
        captchaGenerator.createCaptchaImage(authCode).getBitmap().recycle();
        // Debug builds prefill the field with the code when captcha is the safety method, so
        // testers need not type it. Other builds clear the field so an old entry is never compared
        // with the new code. In debug mode with another safety method the field is left as it is.
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (safeType == 0) {
                authCodeEdit.setText(authCode);
            }
        } else {
            authCodeEdit.setText("");
        }
    }

    /**
     * Final login step. When loginType is "1" the server requires a new command password first, so
     * login finishes only after the operate 25 reply to that change. Otherwise the trade-login
     * flag is set, the account is persisted, the heartbeat starts, the time is saved and the host
     * activity closes.
     */
    private void doLogin() {
        if ("1".equals(app.qqAccountInfo.mBasicInfo.loginType)) {//loinType强制改密码
            showModifyPwdDialog();
        } else {
            app.isTradeLogin = true;
            finishLoginSetup();
            saveLoginTime();
            getActivity().finish();
        }
    }

    /**
     * 加载账号类型
     */
    private void loadAccountConfig() {
        int dfType;//默认账户类型
        // Loaded lazily, but showBroker replaces tradeCfg after it resets the configuration, so a
        // broker change reloads the options from the new file.
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }

        //账号类型
        String tempValue1 = tradeCfg.getValue("login", "账号类型", "");
        //安全方式
        String tempValue2 = tradeCfg.getValue("login", "安全方式", "");
        app.fileVersion = tradeCfg.getValue("base", "ver", "");
        DebugLog.logInfo(logTag, "账号类型:" + tempValue1);
        DebugLog.logInfo(logTag, "安全方式:" + tempValue2);
        // Each '|' separated entry is a comma-separated record; token 1 becomes the label and the
        // int at index 2 becomes the type. Splitting an empty value still yields one empty entry,
        // so accountTypes always holds at least one option.
        String[] tmpCheckWay1 = tempValue1.split("\\|");
        accountTypes.clear();
        if(tmpCheckWay1.length > 0) {
            for (int i = 0; i < tmpCheckWay1.length; i++) {
                AccountOption option = new AccountOption();
                option.label = StringUtils.extractToken(tmpCheckWay1[i], 1, ',');
                option.type = StringUtils.parseIntAtIndex(tmpCheckWay1[i], 2, ',');
                int dfSafeType = StringUtils.parseIntAtIndex(tmpCheckWay1[i], 3, ',');
                accountTypes.put(i, option);
            }
        }
    
        //默认账号类型
        int index = 0;
        // The last user choice from showAccountTypeDialog wins; with nothing saved (-1) the first
        // configured type is used.
        dfType = app.spUtils.getIntWithDefault("account_type_qq", -1);
        if (dfType == -1) {
            dfType = accountTypes.get(index).type;
        }
        // Type 7 is labelled as a customer number; every other type is labelled as a fund account.
        if(dfType == 7) {
            accountTypeText.setText("账户类型(客户号)");
        }else{
            accountTypeText.setText("账户类型(资金账号)");
        }
        accountType = dfType;
    
        // Safety entries use the opposite field order from account entries: the type is read from
        // index 3, not index 2.
        String[] tmpCheckWay2 = tempValue2.split("\\|");
        safeTypes.clear();
        if(tmpCheckWay1.length > 0) {
            for (int i = 0; i < tmpCheckWay2.length; i++) {
                AccountOption option = new AccountOption();
                option.label = StringUtils.extractToken(tmpCheckWay2[i],1,',');
                option.type = StringUtils.parseIntAtIndex(tmpCheckWay2[i],3,',');
                int dfsafeType = StringUtils.parseIntAtIndex(tmpCheckWay2[i],2,',');
                safeTypes.put(i,option);
            }
        }
        // Must run after safeTypes is rebuilt, because it picks the default safety method from
        // that array and sets safeType.
        updateAuthCodeView();
    }
    
    /**
     * Removes at most one earlier record with the same account name before the new record is
     * appended, so an account appears once in the list. Slots are not compacted, so keys can have
     * gaps, and the loop skips empty slots. Example: COUNTQQ 2 with a match at QQ_Account1 removes
     * it, saves the new record as QQ_Account3 and stores a count of 3.
     */
    private void saveAccountRecord() {
        // Scans keys QQ_Account0 through QQ_Account{COUNTQQ} inclusive, which is why the bound is
        // COUNTQQ + 1.
        for (int i = 0; i < app.COUNTQQ + 1; i++) {
            if (AccountStore.loadAccount(gson, accountStore, "QQ_Account" + i) != null) {
                String accountDB = AccountStore.loadAccount(gson, accountStore, "QQ_Account" + i).accName;
                if (TextUtils.equals(accountDB, account)) {
                    AccountStore.removeAccount(accountStore, "QQ_Account" + i);
                    break;
                }
            }

        }
        addQqAccount();
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }


    /**
     * Does nothing when no safety methods are configured, leaving safeType unchanged.
     */
    private void updateAuthCodeView() {
        if (safeTypes.size() > 0) {
            int dfType;
            //安全方式
            dfType = app.spUtils.getIntWithDefault("auth_code_qq", -1);
            // A method saved by showSafeTypeDialog takes priority; with none saved (-1) the first
            // configured method is used.
            if (dfType == -1) {
                dfType = safeTypes.get(0).type;
            }
            //只有一个默认值的时候
            int size = safeTypes.size();
            // With a single method there is nothing to choose, so any saved choice is ignored. For
            // captcha the chooser button is hidden; for other methods it stays visible only as a
            // label.
            if(size == 1) {
                dfType = safeTypes.get(0).type;
                if (safeTypes.get(0).type == 0) {//验证码
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    checkButton.setVisibility(View.GONE);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请口令验证码");
                    authCodeEdit.setText("");
                    checkButton.setText(safeTypes.get(0).label);
                }
            }else if(size > 1) {
                // Shows the label of the option whose type equals the default; if none matches,
                // the button keeps its previous text.
                for (int j = 0; j < safeTypes.size(); j++) {
                    if (safeTypes.get(j).type == dfType) {
                        checkButton.setText(safeTypes.get(j).label);
                        break;
                    }
                }
                if (dfType == 0) {//验证码
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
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
            }
            // safeType drives checkAuthCode, refreshAuthCode and the safePwd sent by
            // sendLoginRequest, so it must match what the view now shows.
            safeType = dfType;
        }
    }

    /**
     * 保存最新的登录时间
     */
    private void saveLoginTime() {
        // The stored text uses the year-month-day hour:minute:second format of the default locale
        // and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        String time = sdf.format(date);    //当期日期
        DebugLog.logError("当前时间：" + time);
        app.spUtils.putEncryptedString("login_time_qq", "" + time);
    }

    /**
     * 保存最新的登录账号
     */
    private void addQqAccount() {
        //添加最新登录的账号
        app.COUNTQQ++;
        Account acc = new Account();
        String accName = account;
        String accPwd = tradePwd;
        acc.accName = accName;
        acc.accPwd = accPwd;
        // Copies the stockholder accounts from the logged-in account info, so it must run only
        // after a successful login has filled qqAccountInfo.
        for (AccountInfo.StockHolderInfo info : app.qqAccountInfo.gdzhList) {//股东账号
            String gdzh = info.gdzh;
            Shares shares = new Shares();
            shares.shaName = gdzh;
            acc.lst.add(shares);
        }
        AccountStore.saveAccount(acc, gson, accountStore, "QQ_Account" + app.COUNTQQ);
    }


    /**
     * 显示服务器选择对话框
     */
    private void showAddressDialog() {
        // Returns silently when no addresses are saved, so an error dialog's OK button then does
        // nothing further.
        List<String> addrs = app.spUtils.getStringList("addr_trade_qq");
        String addrLocal = app.mConnectAddress.qqAddress;
        if (addrs == null || addrs.size() < 1) {
            return;
        }
        final List<String> address_item = new ArrayList<>();
        int i = 0;
        int checkedItem = 0;
        for (String addr : addrs) {
            // The display label is a '|' separated token of the stored address; the full stored
            // string is compared with the current address to mark and preselect the connected
            // server.
            String label = StringUtils.extractToken(addr, 2, '|');
            if (TextUtils.equals(addr, addrLocal)) {
                label += " (当前连接服务器)";
                checkedItem = i;
            }
            address_item.add(label);
            i++;
        }

        addressDialogShowing = true;

        final SingleChoiceDialog choiceDialog = new SingleChoiceDialog(context);
        choiceDialog.setDialogTitle("选择交易服务器");
        choiceDialog.setData(address_item, checkedItem, new SingleChoiceDialog.OnChoiceListener() {

            @Override
            public void onChoiceSelected(String select, int index) {
                // Connects to the chosen address alone, not the filtered default list used by the
                // login button.
                final List<String> addressOne = new ArrayList<>();
                addressOne.add(addrs.get(index));
                DebugLog.logInfo("address==选择==>" + addressOne.get(0));
                connectTrade(addressOne);
                addressDialogShowing = false;
            }
        });
        // Clears the flag on any dismissal, so showErrorDialog works again even if no server was
        // chosen.
        choiceDialog.setOnDismissListener(d -> addressDialogShowing = false);
        choiceDialog.show();
    }

    /**
     * 显示修改密码对话框
     */
    private void showModifyPwdDialog() {
        // The custom view holds the old, new and confirm password fields that modfiyPwd reads when
        // the dialog's item callback fires.
        View view = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        MultiFunctionDialog dialog = new MultiFunctionDialog(context);
        dialog.setDialogTitle("修改口令");
        dialog.showCustomView(view, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String value, int index) {
                modfiyPwd(view);
            }
        });
        dialog.show();
    }

    private void finishLoginSetup(){
        app.spUtils.putEncryptedString("account_qq", account);//账户缓存
        saveAccountRecord();//重新保存账号记录
        // The heartbeat is started on a separate thread so it does not run on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.mTradeqqNet.startHeartbeat();
            }
        }).start();
        // Tells other subscribers that this login has completed.
        EventBus.getDefault().post(new LoginEvent(1, 3));
    }

    /**
     * 展示风险信息
     */
    private void showRiskInfo() {
        // With no risk text the dialog is skipped and login goes straight through doLogin.
        String riskInfo = app.qqAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", riskInfo);//提示内容
            bundle.putString("dialog_button", app.qqAccountInfo.mBasicInfo.MutualInfo);
            SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
            final String forceRiskBj = app.qqAccountInfo.mBasicInfo.ForceRiskBJ;//强制标记 强制标记:0非强制，1强制， 2推荐
            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {//[标志 ]:   0 不互动 1 互动
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton dialogButton) {
                    dialog.dismiss();
                    //1.如果强制标记是空或者为0 (就不存在强制或强烈推荐)
                    if (TextUtils.isEmpty(forceRiskBj) || ("0".equals(forceRiskBj))) {
                        if ("0".equals(dialogButton.key)) {//不强制或者推荐的时候：0不进行操作，1以上进行操作
                            return;
                        } else {
                            //直接登录
                            doLogin();
                        }
                    }
                    ////2.强制标记不为空(就可能存在强制或强烈推荐)
                    //1 强制
                    if ("1".equals(forceRiskBj)) {
                        if ("0".equals(dialogButton.key)) {
                            return;
                        } else if ("1".equals(dialogButton.key) || "2".equals(dialogButton.key)) {//不再提醒或者已在其它机构完成测试
                            //走登录流程
                            doLogin();
                        } else if ("3".equals(dialogButton.key) || "4".equals(dialogButton.key)) {//风险告知或者风险揭示
                            String qbiUrl = app.qqAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(qbiUrl)) {
                                //如果是网页的话直接打开，否则需要进行协议请求
                                if (qbiUrl.toLowerCase().startsWith("http") || qbiUrl.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    Uri content_url = Uri.parse(qbiUrl);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                } else {
                                    // Takes the first character of the second comma field, e.g.
                                    // "a,5b" gives "5". A value with no comma throws here, since
                                    // index 1 does not exist.
                                    protocolIndex = qbiUrl.split(",")[1].substring(0, 1);
                                    DebugLog.logDebug(logTag, "mutualInfoClick: " + protocolIndex);
                                    // Starts the questionnaire chain: the reply handled at operate
                                    // 36 requests answers, whose reply at operate 37 requests the
                                    // paper, and operate 39 opens RiskCheckActivity.
                                    sendMutualProtocol(protocolIndex);//发送互动协议
                                }
                            }
                            // Returns so the forced case never reaches the recommended-case checks
                            // below, which would otherwise compare the same button keys again.
                            return;
                        }
                    }
                    //互动标记
                    String mutualBj = app.qqAccountInfo.mBasicInfo.MutualBJ;
                    //2 推荐
                    if ("2".equals(forceRiskBj)) {
                        // Recommended case: button key "0" only reports the choice to the server
                        // when interaction is enabled (MutualBJ "1") and does not log in.
                        if ("0".equals(dialogButton.key)) {
                            if ("1".equals(mutualBj)) {//互动
                                //需要服务器请求，然后走下面的流程答卷
                                sendMutualValue(dialogButton.key);
                            }
                            return;
                        } else if ("1".equals(dialogButton.key) || "2".equals(dialogButton.key)) {//不再提醒或者已在其它机构完成测试
                            if ("1".equals(mutualBj)) {//互动
                                // The choice is reported without waiting for a reply before login
                                // proceeds.
                                sendMutualValue(dialogButton.key);
                                doLogin();
                            } else {
                                doLogin();
                            }
                            return;
                        } else if ("3".equals(dialogButton.key) || "4".equals(dialogButton.key)) {
                            String qbiUrl1 = app.qqAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(qbiUrl1)) {
                                if (qbiUrl1.toLowerCase().startsWith("http") || qbiUrl1.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    Uri content_url = Uri.parse(qbiUrl1);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                } else {
                                    protocolIndex = qbiUrl1.split(",")[1].substring(0, 1);
                                    DebugLog.logDebug(logTag, "mutualInfoClick: " + protocolIndex);
                                    sendMutualProtocol(protocolIndex);//发送互动协议
                                }
                            }

                            return;
                        }
                    }
                }
            });
            dialog.show(getFragmentManager(), "riskInfo");
        } else {//风险信息为空，就只走登录流程即可
            doLogin();
        }
    }

    /**
     * 修改密码
     */
    public void modfiyPwd(View contentView) {
        // These fields come from the dialog layout, not the fragment's own pwdEdit field, which
        // this local variable shadows.
        EditText pwdEdit = contentView.findViewById(R.id.et_pwd);
        EditText newPwdEdit = contentView.findViewById(R.id.et_newPwd);
        EditText confirmPwdEdit = contentView.findViewById(R.id.et_confirmPwd);
        String oldPwd = pwdEdit.getText().toString().trim();
        if (TextUtils.isEmpty(oldPwd)) {
            showToast("请输入原密码");
            return;
        }
        String newPwd = newPwdEdit.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToast("请输入新密码");
            return;
        }
        String newPwdConfirm = confirmPwdEdit.getText().toString().trim();
        if (TextUtils.isEmpty(newPwdConfirm)) {
            showToast("请输入确认密码");
            return;
        }
        // Checks run in order (old, new, confirm, match) and stop at the first failure with a
        // toast, leaving the dialog input as typed.
        if (!TextUtils.equals(newPwd, newPwdConfirm)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        // Kept so the operate 25 reply can copy the new password into the account info after the
        // server accepts it.
        commandPwd = newPwd;//修改口令的时候才需要
        changePassword(oldPwd, newPwd, 4);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Activity act = getActivity();
        // Any cancelled result, from the account picker (request 0) or from the SMS verification
        // screen started in getLayoutId (request 1), closes the whole login activity.
        if (resultCode == Activity.RESULT_CANCELED) {
            getActivity().finish();
            return;
        }
        // Result code 0x241 carries the picked account; the full value goes into accountZjzh and
        // the field shows it masked, with the cursor at the end.
        if (resultCode == 0x241) {
            accountZjzh = data.getStringExtra("account_qq_zjzh");
            accountEdit.setText(StringUtils.maskMiddle(data.getStringExtra("account_qq_zjzh")));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_check:
                // The chooser opens only when there is more than one safety method; the same rule
                // applies to account types below.
                if (safeTypes.size() <= 1) {
                    return;
                }
                showSafeTypeDialog(safeTypes);
                break;
            case R.id.tv_clear:
                accountEdit.setText("");
                break;
            case R.id.iv_accType://账号类型点击
                DebugLog.logInfo(logTag, "点击选择账号类型" + accountTypes.size());
                if(accountTypes.size() <= 1) {
                    return;
                }
                showAccountTypeDialog(accountTypes);//显示账号类型
                break;
            case R.id.btn_login_trade:
                // Checks run in order (network, account, password, captcha) and each stops the
                // login with a message on failure.
                String inputAccount = accountEdit.getText().toString().trim();
                tradePwd = pwdEdit.getText().toString().trim();
                if (!DeviceInfoUtil.isNetworkAvailable(context)) {
                    showMessageDialog("请检查网络是否连接!");
                    return;
                }
                if (TextUtils.isEmpty(inputAccount)) {
                    showToast("输入账户不能为空！");
                    return;
                }
                // If the field still shows the masked form of the saved account, the stored full
                // account is used instead of the masked text.
                account = StringUtils.fallbackIfMasked(inputAccount, accountZjzh);
                if (TextUtils.isEmpty(tradePwd)) {
                    showToast("输入密码不能为空！");
                    return;
                }
                if (!checkAuthCode()) {
                    return;
                }
                // Without the phone-state permission the request is made with code 122, and login
                // continues in onRequestPermissionsResult whatever the user decides.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    DebugLog.logInfo(logTag, "READ_PHONE_STATE Permission Denied");
                    requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
                } else {
                    DebugLog.logInfo(logTag, "READ_PHONE_STATE Permission 已授权");
                    app.IMEI = DeviceInfoUtil.getImei(getActivity());
                    app.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
                    // addressList is the list built in initAdapter or showBroker, possibly
                    // narrowed to one selected address by filterAddresses.
                    connectTrade(addressList);
                }
                break;
            case R.id.layout_loginqq_on:
                loginQqPopup = new LoginProgressPopup(getActivity(), 0);
                loginQqPopup.setAnimationStyle(R.style.PopupAnimation);
                if (loginQqPopup.isShowing()) {
                    loginQqPopup.dismiss();
                } else {
                    loginQqPopup.showAtLocation(loginQqLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                    loginQqPopup.isShowing();
                    // The chosen minutes are shown, saved encrypted for the next start, and kept
                    // in app.ProgressTimeQQ.
                    loginQqPopup.setListener(new LoginProgressPopup.OnLoginListener() {
                        @Override
                        public void onLogin(String string) {
                            minuteText.setText(string + "分钟");
                            app.spUtils.putEncryptedString("ProgressTimeQQ_progress", string);
                            app.ProgressTimeQQ = string;
                        }
                    });
                }
                break;
            case R.id.iv_user: //选择账号
                Intent infoIntent = new Intent(getActivity(), AccountManageActivity.class);
                // Request code 0; the picked account comes back through onActivityResult with
                // result code 0x241.
                infoIntent.putExtra("from_which_page_account", 13);
                startActivityForResult(infoIntent, 0);
                break;
            case R.id.iv_authCode://刷新验证码
                refreshAuthCode();
                break;
        }
    }

    /**
     * Delivered on the main thread because it updates views. The broker is shown, which also
     * rebuilds addresses and account options, and its code and name are saved so initBrokers can
     * restore them.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent brokersEvent) {
        BrokersInfo brokersInfo = brokersEvent.getBrokers();
        if (brokersInfo == null) {
            return;
        }
        showBroker(brokersInfo);
        app.spUtils.putInt("brokers_code", brokersInfo.qsdm);
        app.spUtils.putEncryptedString("brokers_name", brokersInfo.qsName);
    }

    /**
     * 权限请求处理
     *
     * @param requestCode  授权码
     * @param permissions  请求的权限集合
     * @param grantResults 请求权限结果集合
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                // Both outcomes continue the login. A denial sends fixed placeholder texts for
                // IMEI and IMSI and empty ICCID and line number.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //申请成功
                    app.IMEI = DeviceInfoUtil.getImei(context);
                    app.IMSI = DeviceInfoUtil.getSubscriberId(context);
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(context);
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(context);
                    connectTrade(addressList);
                } else {
                    //申请失败，可自行处理（如提示用户不开启该权限会带来的影响）
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    app.ICCID = "";
                    app.LINENUMBER = "";
                    connectTrade(addressList);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Broker selection applies only when the ini login/qsdm value is 0; any other value, including
     * a missing key (-1), returns with the broker views unchanged.
     */
    public void initBrokers() {
        IniFile iniFile = app.getMIniFile();
        int qsdm = iniFile.getInt("login", "qsdm", -1);
        if (qsdm != 0) {

            return;
        }

        // A saved nonzero broker code restores the broker and runs showBroker, which also builds
        // the address list and reloads account options.
        if(app.spUtils.getInt("brokers_code") != 0) {
            app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString2("brokers_name");
            showBroker(app.mBrokersInfo);
        }else{
            brokerNameText.setText("请选择券商");
        }

        //账户类型选择
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);

        // The broker row opens the broker chooser only when no broker is set or app.isGpLogin is
        // false.
        if (app.mBrokersInfo == null || !app.isGpLogin) {
            rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    TextWatcher accountTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The clear button is visible only while the account field has text.
            if (s.length() > 0) {
                clearButton.setVisibility(View.VISIBLE);
            } else {
                clearButton.setVisibility(View.GONE);
            }
        }
    };

    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Opens the broker list; this listener is attached to the broker row only by
                // initBrokers.
                case R.id.rl_account:
                    // 选择券商
                    startActivity(new Intent(context, QLSelectBrokersActivity.class));
            }
        }
    };

    /**
     * View 事件监听
     */
    protected void bindListeners() {
        loginButton.setOnClickListener(this);
        loginQqLayout.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        // The account-type icon gets this listener both here and in initBrokers, so it works
        // whether or not broker selection is enabled.
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
    }

    /**
     * 连接交易处理
     *
     * @param address
     */
    private void connectTrade(List<String> address) {
        addressDialogShowing = false;
        showLoading("登录中，请稍侯...");
        // The trade network is rebuilt from the given address list on every call; a null result
        // means no usable address, and loading is dismissed right away.
        app.initQqTradeNet(address);//初始化交易网络
        TradeRequestSender tradeqqNet = app.mTradeqqNet;
        if (tradeqqNet == null) {
            showToast("无期权交易连接地址");
            dismissLoading();
            return;
        }
        // The handler is installed before connecting so the connection results reach this
        // fragment.
        tradeqqNet.setHandler(handler);
        DebugLog.logInfo(logTag, "是否断开连接：" + app.mTradeqqNet.isConnected());
        // A fresh connection is opened when none exists; an existing connection gets a direct
        // request instead.
        if (!app.mTradeqqNet.isConnected()) {
            app.mTradeqqNet.connect();
        } else {
            app.mTradeqqNet.sendRequest("20090514.01");
        }
    }
    
    /**
     * 发送互动值
     *
     * @param value
     */
    private void sendMutualValue(String value) {
        // Each request below reuses the fund account and password that the operate 1 reply stored
        // in qqAccountInfo, so they are valid only after a successful login.
        app.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        AccountInfo.BasicInfo basicInfo = app.qqAccountInfo.mBasicInfo;
        sdxInfo.zjzh = basicInfo.ZJZH;
        sdxInfo.tradePwd = basicInfo.PassWord;
        sdxInfo.mutualValue = value;
        app.mTradeqqNet.sendSdxInfo(sdxInfo);
    }
    
    /**
     * 发送互动协议
     *
     * @param protocol
     */
    private void sendMutualProtocol(String protocol) {
        app.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        AccountInfo.BasicInfo basicInfo = app.qqAccountInfo.mBasicInfo;
        sdxInfo.zjzh = basicInfo.ZJZH;
        sdxInfo.tradePwd = basicInfo.PassWord;
        sdxInfo.ProtocalIndex = protocol;
        // Questionnaire step one; handleResultMessage continues it under operate 36.
        app.mTradeqqNet.requestSdx36(sdxInfo);
    }
    
    /**
     * 取试题信息
     *
     * @param value
     */
    private void requestRiskQuestions(String value) {
        app.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        AccountInfo.BasicInfo basicInfo = app.qqAccountInfo.mBasicInfo;
        sdxInfo.zjzh = basicInfo.ZJZH;
        sdxInfo.tradePwd = basicInfo.PassWord;
        sdxInfo.ProtocalIndex = value;
        // Step two, sent after questions are parsed; its reply is handled under operate 37.
        app.mTradeqqNet.requestSdx37(sdxInfo);
    }
    
    /**
     * 提交试题答案
     *
     * @param value
     */
    private void submitRiskAnswers(String value) {
        app.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        AccountInfo.BasicInfo basicInfo = app.qqAccountInfo.mBasicInfo;
        sdxInfo.zjzh = basicInfo.ZJZH;
        sdxInfo.tradePwd = basicInfo.PassWord;
        sdxInfo.ProtocalIndex = value;
        // Step three, sent after answers are attached; its reply under operate 39 opens the
        // questionnaire screen.
        app.mTradeqqNet.requestSdx39(sdxInfo);
    }

    /**
     * 显示错误对话框
     *
     * @param msg
     */
    private void showErrorDialog(String msg) {
        // Suppressed while the server-choice dialog is open; otherwise any dialog still showing is
        // closed and replaced, so only one is visible.
        if (addressDialogShowing) {
            return;
        }
        try {
            if (dialogUtils != null && dialogUtils.isShowing()) {
                dialogUtils.cancel();
                dialogUtils.dismiss();
                dialogUtils = null;
            }
            dialogUtils = new DialogUtils(context, "提示", msg, null, true);
            dialogUtils.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    // OK offers the server-choice dialog so the user can retry on another address.
                    showAddressDialog();
                    dialogUtils.dismiss();
                }

                @Override
                public void onClickCancel() {
                    dialogUtils.dismiss();
                }
            });
            dialogUtils.show();
        } catch (Exception ex) {
            DebugLog.logError(logTag + "--->DialogShow:" + ex.toString());
        }
    }

    /**
     * Besides returning the layout, this starts SMS verification when the ini SmsSwitch/switch is
     * 1 and no phone is stored. A cancelled result from that screen closes the activity via
     * onActivityResult.
     */
    @Override
    public int getLayoutId() {
        // 如果需要验证码且未验证,启动验证码界面
        IniFile tempCfg = app.getMIniFile();
        int isNeed = tempCfg.getInt("SmsSwitch", "switch", 0);
        if (isNeed == 1) {
            if (TextUtils.isEmpty(app.spUtils.getString2("phone"))) {
                Intent infoIntent = new Intent(getActivity(), AuthCodeActivity.class);
                infoIntent.putExtra("from_which_page", 9);
                startActivityForResult(infoIntent, 1);
            }
        }
        return R.layout.ql_activity_login_qq;
    }

    @Override
    public void initAdapter() {
        // Broker setup runs first because showBroker rebuilds tradeCfg; loadAccountConfig then
        // runs again here with whatever configuration is current.
        initBrokers();
        loadAccountConfig();//加载本地账户配置
        String userAccount = app.spUtils.getString2("account_qq");//用户输入的账号
        if (!TextUtils.isEmpty(userAccount)) {
            accountZjzh = userAccount;
            accountEdit.setText(StringUtils.maskMiddle(userAccount));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
        // A saved duration wins over the app default and is copied back into app.ProgressTimeQQ.
        String remainTime = app.spUtils.getString2("ProgressTimeQQ_progress");//获取剩余时间
        if (!TextUtils.isEmpty(remainTime)) {
            minuteText.setText(remainTime + "分钟");
            app.ProgressTimeQQ = remainTime;
        } else {
            minuteText.setText(app.ProgressTimeQQ + "分钟");
        }
        // Depends on authCodeMode, which findViews read earlier; refreshAuthCode here sets the
        // authCode that checkAuthCode compares against.
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        // Starts from the stored address list, narrowed to the selected address when one matches.
        addressList = filterAddresses(app.spUtils.getStringList("addr_trade_qq"), app.spUtils.getString2("select_addr_trade_qq"));
    }

    @Override
    public void findViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        IniFile iniFile = app.getMIniFile();
        // Read before initAdapter, which uses it to decide whether the captcha row is shown.
        authCodeMode = iniFile.getInt("LoginAuthCode", "authcode", 0);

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
        clearButton = rootView.findViewById(R.id.tv_clear);

        accountStore = PreferenceHelper.getInstance(context);// 保存多个账号
        // Restores the record counter so saveAccountRecord scans and appends using the right key
        // range.
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
        checkButton = rootView.findViewById(R.id.bt_check);
        
        accountEdit.addTextChangedListener(accountTextWatcher);
        bindListeners();
    }

    /**
     * 统计字符串中出现的次数
     *
     * @param str
     * @param find
     * @return
     */
    private int countOccurrences(String str, String find) {
        // -2 marks the first pass, turning the start position into 0; later passes search from
        // just after the last match. Example: "a|b|c" with "|" finds indices 1 and 3 and returns
        // 2.
        int lastIndex = -2;
        int count = 0;
        while (lastIndex != -1) {
            if (lastIndex == -2) {
                lastIndex = -1;
            }
            lastIndex = str.indexOf(find, lastIndex + 1);
            if (lastIndex != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * 修改密码
     *
     * @param pwd
     * @param newPwd
     * @param type
     */
    private void changePassword(String pwd, String newPwd, int type) {
        // The current login password from the account info is sent alongside the old and new
        // values typed in the dialog.
        app.mTradeqqNet.setHandler(handler);
        ModfiyPwdBean modfiyPwdBean = new ModfiyPwdBean();
        AccountInfo.BasicInfo basicInfo = app.qqAccountInfo.mBasicInfo;
        modfiyPwdBean.zjzh = basicInfo.ZJZH;
        modfiyPwdBean.tradePwd = basicInfo.PassWord;
        modfiyPwdBean.pwd = pwd;
        modfiyPwdBean.newPwd = newPwd;
        modfiyPwdBean.pwdType = type;
        app.mTradeqqNet.sendModifyPwd(modfiyPwdBean);
    }

    @Override
    public void handleResultMessage(Message msg) {
        switch (msg.what) {
            // What 100 means depends on msg.arg1: 0 sends the login, 1 completes it, 25 confirms a
            // command-password change, and 36, 37 and 39 are the questionnaire steps.
            case 100:
                int operate = msg.arg1;
                if (operate == 0) {
                    // Password and command password are reread from the fields here, so the values
                    // typed when the connection is ready are the ones sent.
                    tradePwd = pwdEdit.getText().toString().trim();
                    commandPwd = authCodeEdit.getText().toString().trim();
                    loginTrade(account, tradePwd, accountType);
                } else if (operate == 1) {//交易登录成功
                    dismissLoading();
                    AccountInfo.BasicInfo basicInfo = app.qqAccountInfo.mBasicInfo;
                    // Stores what the user logged in with, because later requests and doLogin read
                    // these from the account info.
                    basicInfo.safeType = safeType;
                    basicInfo.accountType = accountType;//账户类型
                    basicInfo.PassWord = tradePwd;//交易密码
                    basicInfo.CommandPassWord = commandPwd;
                    // With suitability checks off, login completes at once; otherwise an account
                    // hint, if present, is shown before the risk dialog.
                    if (!app.qqSdxEnable) {//是否启用适当性
                        doLogin();
                    } else {
                        String msgInfo = basicInfo.AccountHint;
                        if (!TextUtils.isEmpty(msgInfo)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", msgInfo);//提示内容
                            bundle.putString("dialog_button", getString(R.string.ql_ok));//确定按钮
                            SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
                            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                                @Override
                                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                                    dialog.dismiss();
                                    //展示风险信息
                                    showRiskInfo();
                                }
                            });
                            dialog.show(getFragmentManager(), "accounthint");
                        } else {
                            showRiskInfo();
                        }
                    }
                } else if (operate == 25) {//认证口令修改
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    // After the server accepts the change the new command password replaces the
                    // old one, and login finishes the same way as in doLogin.
                    app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    app.isTradeLogin = true;
                    finishLoginSetup();
                    saveLoginTime();
                    getActivity().finish();
                } else if (operate == 36) {//取试题信息
                    DebugLog.logError(logTag, "handlerRecvMsg: 取试题信息成功");
                    RecordSet rs = (RecordSet) msg.obj;
                    riskQuestions.clear();
                    // Each row is read after rs.getNumber(i); field 682 gives the question id and
                    // 685 the title. The position is shown in the title, e.g. row 0 becomes "1、"
                    // followed by the title.
                    for (int i = 0; i < rs.getCount(); i++) {
                        rs.getNumber(i);
                        int questionId = rs.getLength(682);
                        String title = rs.getText(685);
                        RiskCheckData riskCheckData = new RiskCheckData();
                        riskCheckData.questNo = questionId;//问题id
                        riskCheckData.orderNum = i + 1;//问题序号
                        riskCheckData.title = riskCheckData.orderNum + "、" + title;//问题title
                        riskQuestions.add(riskCheckData);
                    }
                    requestRiskQuestions(protocolIndex);
                    
                } else if (operate == 37) {//取答案信息
                    DebugLog.logError(logTag, "handlerRecvMsg: 取取答案信息成功");
                    RecordSet rs = (RecordSet) msg.obj;
                    for (int i = 0; i < rs.getCount(); i++) {
                        rs.getNumber(i);
                        String content = rs.getText(687);//答案
                        int questNo = rs.getLength(682);//问题id
                        // Answers are attached to questions by id; an answer whose id matches no
                        // question is dropped.
                        RiskCheckData riskCheckData = RiskCheckData.getDataFromQuestNo(questNo, riskQuestions);
                        //选中的item
                        if (riskCheckData != null) {
                            riskCheckData.chooseItem.add(content);
                        }
                    }
                    submitRiskAnswers(protocolIndex);
                } else if (operate == 39) {//取试卷信息
                    DebugLog.logError(logTag, "handlerRecvMsg: 取试卷信息成功");
                    RecordSet rs = (RecordSet) msg.obj;
                    String paperTitle = rs.getText(693);//试卷标题
                    try {
                        Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", paperTitle);
                        bundle.putString("protical_index", protocolIndex);
                        bundle.putInt("from_where", 1);
                        // The question list, now holding answers, is passed as the questionnaire
                        // content along with the paper title and protocol index.
                        bundle.putSerializable("paper_item", (Serializable) riskQuestions);
                        intent.putExtras(bundle);
                        getActivity().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    
                }
                break;
            case 102: {
                Object obj = msg.obj;
                if (obj instanceof String) {
                    String errorMsg = (String) obj;
                    // For broker code 34, a machine-binding error switches safeType to 1 and
                    // retries the login once; the safeType != 1 check stops a second retry. The
                    // loading indicator stays up during the retry.
                    if (app.getMIniFile().getInt("login", "qsdm", 0) == 34
                            && errorMsg.contains("您的账户已做过机器绑定") && safeType != 1) {
                        DebugLog.logError("您的账户已做过机器绑定");
                        safeType = 1;
                        loginTrade(account, tradePwd, accountType);
                        return;
                    }
                    dismissLoading();
                    if (errorMsg.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                }
                // A failed login always draws a new captcha so the old code cannot be reused.
                refreshAuthCode();
                break;
            }
            case 106: {
                dismissLoading();
                // arg1 1 is treated as a connection failure and gets the retry dialog; any other
                // value shows the server text as a toast.
                if (msg.arg1 != 1) {
                    Object obj = msg.obj;
                    if (obj instanceof String) {
                        showToast((String) obj);
                    }
                } else {
                    showErrorDialog("连接交易服务器失败!");
                }
                refreshAuthCode();
                break;
            }
            case 204:
                dismissLoading();
                // The retry dialog is offered only when the device has a network; otherwise a
                // toast asks the user to check it.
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
     * 显示类型对话框
     *
     * @param options
     */
    private void showSafeTypeDialog(final SparseArray<AccountOption> options) {
        // The current safety method is preselected; if none matches, the first entry is.
        int checked = 0;
        String list[] = new String[options.size()];
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).type == safeType) {
                checked = i;
            }
            list[i] = options.get(i).label;
        }

        MultiFunctionDialog choiceDialog = new MultiFunctionDialog(getActivity());
        choiceDialog.showListWithSelection(list, checked, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String select, int index) {
                // The choice is saved so updateAuthCodeView applies it as the default on the next
                // load.
                app.spUtils.putInt("auth_code_qq", options.get(index).type);
                safeType = options.get(index).type;
                if (options.get(index).type == 0) {
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeEdit.setHint("请输入验证码");
                    // Switching to captcha draws a new code; other methods clear the field so a
                    // captcha value is not sent as a password.
                    refreshAuthCode();
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
                checkButton.setText(select);
            }
        });
        choiceDialog.show();
    }

    /**
     * 显示账号类型对话框
     *
     * @param options
     */
    private void showAccountTypeDialog(final SparseArray<AccountOption> options) {
        int checked = 0;
        String list[] = new String[options.size()];
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).type == accountType) {
                checked = i;
            }
            list[i] = options.get(i).label;
        }

        MultiFunctionDialog choiceDialog = new MultiFunctionDialog(getActivity());
        choiceDialog.showListWithSelection(list, checked, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String select, int index) {
                // Saved under account_type_qq, which loadAccountConfig reads as the default next
                // time.
                app.spUtils.putInt("account_type_qq", options.get(index).type);
                accountType = options.get(index).type;
                if(options.get(index).type == 7) {
                    accountTypeText.setText("账户类型(客户号)");
                }else{
                    accountTypeText.setText("账户类型(资金账号)");
                }
            }
        });
        choiceDialog.show();
    }

    /**
     * 登录交易
     */
    public void loginTrade(final String acct, final String pwd, final int t) {
        // The request is built through CallbackUtil, and the IP address is looked up there rather
        // than on the calling path.
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                // Called with account, tradePwd and accountType from the fragment's state at the
                // time of the reply.
                sendLoginRequest(acct, pwd, t, DeviceInfoUtil.getIpAddress());
            }
        });
    }
    
    /**
     * 发送登录请求
     *
     * @param account
     * @param tradePwd
     * @param t
     * @param ipAddress
     */
    private void sendLoginRequest(String account, String tradePwd, int t, String ipAddress) {
        DebugLog.logInfo(logTag, "IMEI:" + app.IMEI);
        app.mTradeqqNet.setHandler(handler);
        
        TradeLoginBean tLoginBean = new TradeLoginBean();
        tLoginBean.type = t;
        tLoginBean.att = 6;
        tLoginBean.market = 0;
        tLoginBean.account = account; //账户
        tLoginBean.tradePwd = tradePwd;//交易密码
        tLoginBean.phone = app.spUtils.getString2("phone");//手机号
        tLoginBean.ip = ipAddress;//IP
        tLoginBean.mac = DeviceInfoUtil.getMacAddress2(context);//MAC
        tLoginBean.imei = app.IMEI;// IMEI
        tLoginBean.imsi = app.IMSI;// IMSI
        tLoginBean.iccid = app.ICCID;// ICCID
        tLoginBean.lineNumber = app.LINENUMBER;// phoneNumber
        tLoginBean.version = "V5.4.0.63(20210309)";
        tLoginBean.code_yyb = app.yybCode;
        tLoginBean.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE; // 手机型号,android版本
        // Only safety method 4 sends the typed command password; every other method sends an empty
        // safePwd with its type.
        if (safeType == 4) {
            tLoginBean.safeType = safeType;
            tLoginBean.safePwd = authCodeEdit.getText().toString().trim();//口令
        } else {
            tLoginBean.safeType = safeType;
            tLoginBean.safePwd = "";
        }
        tLoginBean.fileVersion = app.fileVersion;
        app.mTradeqqNet.sendLogin(tLoginBean);
        // The whole request, including the password, is stored encrypted as JSON under
        // qqlogin_info after sending.
        app.spUtils.putEncryptedString("qqlogin_info", new Gson().toJson(tLoginBean));
    }

    private void showBroker(BrokersInfo brokersInfo) {
        brokerNameText.setText(brokersInfo.qsName);
        app.mBrokersInfo = brokersInfo;

        //设置券商icon
        String resourceName = "appicon_" + brokersInfo.qsdm;
        // The icon is looked up by the resource name appicon_ plus the broker code; when no such
        // mipmap exists (id 0) the default login icon is used.
        int imgId = getResources().getIdentifier(resourceName, "mipmap", context.getPackageName());
        DebugLog.logInfo(logTag, "imgId:" + imgId);
        if (imgId == 0) {
            imgId =  R.mipmap.login_icon;
        }
        brokerIcon.setImageResource(imgId);

        HashSet<String> sets = new HashSet<>();//当前的券商地址

        String serverAddrList = app.spUtils.getString2("addr_list");//获取下载的券商地址信息

        if (!TextUtils.isEmpty(serverAddrList)) {
            DebugLog.logInfo(logTag, "serverAddrList=" + serverAddrList);
            // The number of '|' characters caps how many numbered keys addr1..addrN are tried; the
            // loop stops at the first key with no value.
            int count = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= count; i++) {
                String addr = StringUtils.extractField(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(addr)) {
                    break;
                }
                // An address is kept only if it names this broker and does not contain "股票"; the
                // HashSet drops duplicates between downloaded and bundled lists.
                if (addr.contains(brokersInfo.qsName) && !addr.contains("股票")) {
                    DebugLog.logInfo(logTag, "serveraddr:" + addr);
                    sets.add(addr);
                }
            }
        }

        //本地自带的券商地址信息
        IniFile tempCfg = new IniFile();
        // Bundled addresses from brokers.cfg are merged with the downloaded ones using the same
        // filter.
        tempCfg.parse(tempCfg.readAsset(context, "brokers.cfg"));
        String addrList = tempCfg.getValue("addr_list", "add", "");
        DebugLog.logInfo(logTag, "addrList=" + addrList);
        int count = countOccurrences(addrList, "|");
        for (int i = 1; i <= count; i++) {
            String addr = StringUtils.extractField(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(addr)) {
                break;
            }
            if (addr.contains(brokersInfo.qsName) && !addr.contains("股票")) {
                DebugLog.logInfo(logTag, "localaddr:" + addr);
                sets.add(addr);
            }
        }

        List<String> finalDatas = new ArrayList<>();
        // Built from a HashSet, so the list order is not the order of either source.
        finalDatas.addAll(sets);

        for (String str : finalDatas) {
            DebugLog.logInfo(logTag, "Final addr--->" + str);
        }

        // The merged list replaces the stored list that showAddressDialog and initAdapter read.
        app.spUtils.putStringList(finalDatas, "addr_trade_qq");
        addressList = filterAddresses(finalDatas, app.spUtils.getString2("select_addr_trade_qq"));

        // The configuration is reset and reread before account options reload, so the types and
        // safety methods follow the newly chosen broker.
        app.resetConfigurationFile();

        tradeCfg = app.getTradeCfg();
        loadAccountConfig();//加载账号配置

    }

    /**
     * 根据导入配置文件过滤交易地址
     */
    private List<String> filterAddresses(List<String> addrs, String sel_addr) {
        // Keeps only the first address containing sel_addr. With no selection or no match the full
        // list is returned unchanged. Example: ["A|x", "B|y"] with "B" gives ["B|y"].
        List<String> addrs_p = new ArrayList<>();
        if (!TextUtils.isEmpty(sel_addr)) {
            for (String str : addrs) {
                if (str.contains(sel_addr)) {
                    addrs_p.add(str);
                    break;
                }
            }
        }
        if (addrs_p.size() == 0) {
            return addrs;
        } else {
            return addrs_p;
        }
    }

    /**
     * Pairs a display label with the numeric code that is stored in preferences and sent to the
     * server.
     */
    private class AccountOption {
        public String label = "";

        public int type;
    }


}
