/*
 * Runs the stock trading login screen: it fills the form from ini configuration and saved
 * preferences, checks the input, connects to a trading server and then sends the login request.
 * Server replies reach handleResultMessage by msg.what and msg.arg1, and that method drives every
 * later step: a connect reply calls loginTrade, and a login reply may show an account hint, a risk
 * dialog, a command-password change or a three-step risk questionnaire fetch. State is shared
 * through fields (account, password, safeType, accountType, protocolIndex, riskQuestions) and
 * through the app object, with its spUtils preferences and its mTradegpNet connection. getLayoutId
 * must run before findViews and initAdapter, because it sets mobileApp and iniFile and both later
 * hooks use them. finishLogin saves the account, login time and yyb position, posts a LoginEvent
 * and closes the host activity.
 */
package com.sellalia.ui.dongxing.login;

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
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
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

import com.sellalia.utils.StringUtils;

import trade.protocol.RecordSet;
import trade.protocol.TradeConnection;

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
import com.sellalia.login.LoginRouterFragment;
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
 * One onClick handles every form control by view id; the broker row alone uses
 * brokerClickListener. mobileApp and the inherited app point to the same object once getLayoutId
 * has run.
 */
public class GpTradeLoginFragment extends BaseFragment implements View.OnClickListener {


    /**
     * Static, so the list built by initBusinessCode belongs to the class, not to one instance.
     * Each slot holds "name,code", and a slot stays null when its ini value was empty; YybAdapter
     * handles both forms.
     */
    private static String[] depOptions;
    /**
     * Uses LoginRouterFragment's simple name, so this fragment's log lines appear under that tag.
     */
    private static final String TAG = LoginRouterFragment.class.getSimpleName();

    public Gson gson = new Gson();
    /**
     * Preference store for saved account slots under the keys "GP_Account"+n; findViews assigns
     * it, and saveGpAccount and saveAccountInfo read and write through AccountStore.
     */
    public PreferenceHelper accountStore;

    /**
     * Shows the clear button only while the account field holds text, and hides it once the field
     * is empty.
     */
    TextWatcher accountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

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
     * A new popup is built on each click of the progress row; onLogin saves the chosen minutes.
     */
    LoginProgressPopup progressPopup;
    private int businessFlag = -1;    //是否设置营业部标识，1：设置，-1：不设置
    private String selectedYyb = "";    //点击选择的营业部
    private int selectedYybIndex = -1;  //选择的营业部对应的item
    private int authCodeMode = -1;    //是否设置验证码标识，1：设置
    private CaptchaGenerator codeGenerator = new CaptchaGenerator();
    /**
     * Read only by validateInput, and only when authCodeMode is 1; in that mode initAdapter has
     * already called refreshAuthCode, so the value is set before any comparison.
     */
    private String expectedAuthCode; //期望验证码
    /**
     * Addresses passed to connectTradeNet when the login button is used; filterAddresses gives
     * either the single preferred entry or the whole stored list.
     */
    private List<String> tradeAddresses;
    private String account;
    private String password;
    /**
     * Filled from the auth code field when the connect reply arrives, or from the new password in
     * modfiyPwd, and copied into mBasicInfo.CommandPassWord after a successful login or change.
     */
    private String commandPwd;
    /**
     * Unmasked account behind the masked text in accountEdit; onClick passes it with the displayed
     * text to fallbackIfMasked to build the account that is sent.
     */
    private String fundAccount;//资金账号
    /**
     * Taken from QQBIniURL in showRiskInfo and reused by the three risk queries and by the
     * RiskCheckActivity extras, so it must be set before the chain starts.
     */
    private String protocolIndex;
    private DialogUtils errorDialog;  //错误地址对话框
    /**
     * While true, showErrorDialog returns without showing anything, so no error dialog covers the
     * server chooser.
     */
    private boolean addressDialogShowing; //地址对话框是否显示
    /**
     * Fetched lazily from the app; applyBroker replaces it after resetConfigurationFile so the new
     * broker's settings are read.
     */
    private IniFile tradeConfig = null;

    protected IniFile zhongtaiIni;
    private YybAdapter yybAdapter = null;
    private QlMobileApp mobileApp;

    /**
     * Keyed by position 0..n-1 in config order, so get(i) inside a loop is a positional lookup;
     * the code is the value sent to the server.
     */
    private SparseArray<AuthOption> accountTypeOptions = new SparseArray<AuthOption>();
    private SparseArray<AuthOption> authOptions = new SparseArray<AuthOption>();
    private List<RiskCheckData> riskQuestions = new ArrayList<>();
    /**
     * Sent as the login type; value 7 labels the field as customer number, any other value as fund
     * account.
     */
    private int accountType;//登录类型
   /**
    * Security mode code: 0 means a local image captcha checked in validateInput, 4 sends the typed
    * field as safePwd, and other codes send an empty safePwd.
    */
   private int safeType;

    private LinearLayout progressLayout;
    private TextView progressMinuteView;
    private EditText accountEdit,passwordEdit,authCodeEdit;
    private TextView brokerNameView,titleView,backView,accountTypeView,clearView;
    private RelativeLayout authCodeLayout,yybLayout;
    private ImageView brokerIconView,accountImage,yybImage,authCodeImage;
    private Spinner yybSpinner;
    private Button checkButton,loginButton;

    /**
     * Only initBrokers attaches this; the broker chooser reports its choice back through a
     * BrokersEvent that onEvent handles.
     */
    private View.OnClickListener brokerClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int i = v.getId();
            if (i == R.id.rl_account) {
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
            }

        }
    };

    /**
     * One choice parsed from a "|"-separated config value: label is comma token 1, and code is
     * token 2 for account types or token 3 for security modes.
     */
    private class AuthOption {
        public int code;
        public String label = "";
    }

    /**
     * 错误提示框
     */
    private void showErrorDialog(String message) {
        if (addressDialogShowing) {
            return;
        }
        try {
            // Cancelled and dismissed before being replaced, so the old dialog's callbacks do not
            // act on the new errorDialog reference.
            if (errorDialog != null && errorDialog.isShowing()) {
                errorDialog.cancel();
                errorDialog.dismiss();
                errorDialog = null;
            }
            errorDialog = new DialogUtils(context, "提示", message, null, true);
            errorDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    errorDialog.dismiss();
                }

                @Override
                public void onClickOk() {
                    chooseTradeAddress();
                    errorDialog.dismiss();
                }
            });
            errorDialog.show();
        } catch (Exception e) {
            DebugLog.logError(TAG + "--->DialogShow:" + e.toString());
        }
    }
    /**
     * 数据校验
     */
    private boolean validateInput() {
        if (safeType != 0) {
            return true;
        }
        String inputCode =authCodeEdit.getText().toString().trim();
        if (authCodeMode == 1) {
            if (inputCode.length() < 1) {
                showMessageDialog("请输入验证码!");
                return false;
            } else if (!expectedAuthCode.equals(inputCode)) {
                showMessageDialog("验证码不正确!");
                refreshAuthCode();
                return false;
            }
        }
        return true;
    }

    /**
     * 刷新验证码
     */
    private void refreshAuthCode() {
        expectedAuthCode = codeGenerator.generateCode(4);
        authCodeImage.setBackgroundDrawable(codeGenerator.createCaptchaImage(expectedAuthCode));
        codeGenerator.createCaptchaImage(expectedAuthCode).getBitmap().recycle();
        //调试模式下自动填入验证码
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (safeType == 0) {
                authCodeEdit.setText(expectedAuthCode);
            }
        } else {
            authCodeEdit.setText("");
        }
    }


    /**
     * 获取BusinessCode
     */
    private int getBusinessCode() {
        String value= mobileApp.spUtils.getInt("Busines_Code")+"";
        return  TextUtils.isEmpty(value)?0: mobileApp.spUtils.getInt("Busines_Code");
    }

    /**
     * Shows mBasicInfo.RiskInfo with buttons built from MutualInfo, or goes straight to
     * continueLogin when RiskInfo is empty. ForceRiskBJ empty or "0": any key except "0"
     * continues. "1": "0" stops, "1"/"2" continue, and "3"/"4" open QQBIniURL. "2": the same, but
     * the key is also reported through sendMutualInfo when MutualBJ is "1".
     */
    private void showRiskInfo() {
        String riskInfo = app.gpAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", riskInfo);
            bundle.putString("dialog_button", app.gpAccountInfo.mBasicInfo.MutualInfo);
            final SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
            final String forceRiskBj = app.gpAccountInfo.mBasicInfo.ForceRiskBJ;
            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                    dialog.dismiss();
                    // After continueLogin in this branch, control falls through to the "1" and "2"
                    // checks, which cannot match, so login continues only once.
                    if (TextUtils.isEmpty(forceRiskBj) || "0".equals(forceRiskBj)) {
                        if ("0".equals(button.key)) {
                            return;
                        }
                        continueLogin();
                    }

                    if ("1".equals(forceRiskBj)) {
                        if ("0".equals(button.key)) {
                            return;
                        } else if ("1".equals(button.key) || "2".equals(button.key)) {
                            continueLogin();
                        } else if ("3".equals(button.key) || "4".equals(button.key)) {
                            // A URL starting with http opens in a viewer activity. Any other value
                            // is split on commas, and the first character of field 1 becomes the
                            // protocol index: "a,3x" gives "3", which starts the questionnaire
                            // chain.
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
                                    DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                    startRiskCheck(protocolIndex);
                                }
                            }
                            return;
                        }
                    }

                    // Read only in the "2" branch, where it decides whether the chosen key is
                    // reported to the server.
                    String mutualBj = app.gpAccountInfo.mBasicInfo.MutualBJ;
                    if ("2".equals(forceRiskBj)) {
                        if ("0".equals(button.key)) {
                            // Key "0" is reported when MutualBJ is "1", but login does not
                            // continue, so the user stays on this screen.
                            if ("1".equals(mutualBj)) {
                                sendMutualInfo(button.key);
                            }
                        } else {
                            if ("1".equals(button.key) || "2".equals(button.key)) {
                                // The key is reported before continueLogin; with MutualBJ not "1",
                                // login continues without reporting.
                                if ("1".equals(mutualBj)) {
                                    sendMutualInfo(button.key);
                                    continueLogin();
                                    return;
                                }
                                continueLogin();
                            } else if ("3".equals(button.key) || "4".equals(button.key)) {
                                // Same URL handling as in the "1" branch: an http link opens in a
                                // viewer, and anything else supplies the protocol index for
                                // startRiskCheck.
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
                                        DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                        startRiskCheck(protocolIndex);
                                    }
                                }
                            }
                        }
                    }
                }
            });
            // Shown on the fragment manager; all further steps happen in the button listener
            // above.
            dialog.show(getFragmentManager(), "riskInfo");
        } else {
            continueLogin();
        }
    }

    /**
     * 继续登录流程
     */
    private void continueLogin() {
        if ("1".equals(mobileApp.gpAccountInfo.mBasicInfo.loginType)) {//弹出修改口令的框
            showModfiyPwdDialog();
        } else {
            mobileApp.isGpLogin =true ;
            finishLogin();
        }

    }


    /**
     * 读取交易配置文件信息
     */
    private void loadAccountConfig() {
        if (tradeConfig == null) {
            tradeConfig = mobileApp.getTradeCfg();
        }
        String value = tradeConfig.getValue("login", "账号类型", "");
        String value1 = tradeConfig.getValue("login", "安全方式", "");
        mobileApp.fileVersion = tradeConfig.getValue("base", "ver", "");
        // Splitting an empty value still yields one empty element, so each array holds at least
        // one entry and get(0) below always finds an option.
        String[] authcodeAry = value.split("\\|");
        accountTypeOptions.clear();
        if (authcodeAry.length > 0) {
            for (int i = 0; i < authcodeAry.length; i++) {
                AuthOption option = new AuthOption();
                option.label = com.sellalia.utils.StringUtils.extractToken(authcodeAry[i], 1, ',');
                String keyValue = authcodeAry[i];  //取得accountType

                option.code = com.sellalia.utils.StringUtils.parseIntAtIndex(keyValue, 2, ',');
                // The token 3 parse result is not stored; only token 2 becomes the account type
                // code.
                com.sellalia.utils.StringUtils.parseIntAtIndex(keyValue, 3, ',');
                accountTypeOptions.put(i, option);
            }
        }

        // -1 means no account type was saved before, so the first configured option's code is
        // used.
        int savedCode = mobileApp.spUtils.getInt("account_type_gp", -1);

        if (savedCode == -1) {
            savedCode = accountTypeOptions.get(0).code;
        }

        // For example, a saved code of 7 shows the customer-number label, and 1 shows the
        // fund-account label; accountType takes the code either way.
        if (savedCode == 7) {
            accountTypeView.setText("账户类型(客户号)");
        }
        else {
            accountTypeView.setText("账户类型(资金帐号)");
        }

        accountType = savedCode;
        authcodeAry = value1.split("\\|");
        authOptions.clear();
        if (authcodeAry.length > 0) {
            for (int i = 0; i < authcodeAry.length; i++) {
                AuthOption option = new AuthOption();
                option.label =com.sellalia.utils.StringUtils.extractToken(authcodeAry[i], 1, ',');
                String keyValue = authcodeAry[i];
                //取得安全方式
                option.code = com.sellalia.utils.StringUtils.parseIntAtIndex(keyValue, 3, ',');
                com.sellalia.utils.StringUtils.parseIntAtIndex(keyValue, 2, ',');
                authOptions.put(i, option);
            }
        }

        refreshAuthOptions();
        initBusinessCode();

    }


    /**
     * 保存股票账号
     */
    private void saveGpAccount() {
        for (int i = 0; i < mobileApp.COUNTGP+1; i++) {
            if (AccountStore.loadAccount(gson, accountStore, "GP_Account"+i) != null) {
                if (TextUtils.equals(AccountStore.loadAccount(gson, accountStore, "GP_Account"+i).accName, account)) {
                    AccountStore.removeAccount(accountStore, "GP_Account"+i);
                    break;
                }
            }
        }
        saveAccountInfo();
        mobileApp.spUtils.putInt("GPACCOUNTVELUE", mobileApp.COUNTGP);
    }


    /**
     * 刷新安全方式
     */
    private void refreshAuthOptions() {
        if (authOptions.size() > 0)
        {
            int code =  mobileApp.spUtils.getInt("auth_code_gp",-1);
            if (code == -1) {
                code = authOptions.get(0).code;
            }
           if(authOptions.size()!=1){
               for (int i = 0; i < authOptions.size(); i++) {
                   // If the saved code matches no option, the button text stays unchanged, but
                   // safeType still takes the saved code.
                   if (authOptions.get(i).code == code) {
                       checkButton.setText(authOptions.get(i).label);
                       break;
                   }
               }

               // Code 0 shows the captcha image with plain numeric input; any other code hides the
               // image, masks the input as a numeric password and clears it.
               if (code == 0) {
                   authCodeEdit.setInputType(EditorInfo.TYPE_CLASS_NUMBER);
                   authCodeImage.setVisibility(View.VISIBLE);
                   checkButton.setVisibility(View.VISIBLE);
                   authCodeEdit.setHint("请输入验证码");
               } else {
                   authCodeImage.setVisibility(View.GONE);
                   checkButton.setVisibility(View.VISIBLE);
                   authCodeEdit.setInputType(EditorInfo.TYPE_CLASS_NUMBER | EditorInfo.TYPE_NUMBER_VARIATION_PASSWORD);
                   authCodeEdit.setHint("请输入口令验证码");
                   authCodeEdit.setText("");
               }
           }else{
               // With a single option the saved preference is ignored, so a stale "auth_code_gp"
               // cannot select a mode that is no longer offered.
               code = authOptions.get(0).code;
               if (authOptions.get(0).code == 0) {
                   authCodeEdit.setInputType(EditorInfo.TYPE_CLASS_NUMBER);
                   checkButton.setVisibility(View.GONE);
                   authCodeImage.setVisibility(View.VISIBLE);
                   authCodeEdit.setHint("请输入验证码");
               } else {
                   authCodeImage.setVisibility(View.GONE);
                   checkButton.setVisibility(View.VISIBLE);
                   authCodeEdit.setInputType(EditorInfo.TYPE_CLASS_NUMBER | EditorInfo.TYPE_NUMBER_VARIATION_PASSWORD);
                   authCodeEdit.setHint("请口令验证码");
                   authCodeEdit.setText("");
                   checkButton.setText(authOptions.get(0).label);
               }
           }
            safeType =code;
        }
    }
    /**
     * Stores the spinner position, not the yyb code, and only when the yyb row is enabled;
     * getBusinessCode reads it back to restore the selection.
     */
    private void saveBusinessCode() {
        if (businessFlag == 1) {
            mobileApp.spUtils.putInt("Busines_Code", selectedYybIndex);
        }
    }

    /**
     * 保存帐户信息
     */
    private void saveAccountInfo() {
        mobileApp.COUNTGP++;
        Account account = new Account();
        String accname = this.account;
        account.accName = accname;
        for (AccountInfo.StockHolderInfo item : mobileApp.gpAccountInfo.gdzhList) {
            String gdzh = item.gdzh;
            Shares shares = new Shares();
            shares.shaName = gdzh;
            account.lst.add(shares);
        }

        AccountStore.saveAccount(account, gson, accountStore, "GP_Account" + mobileApp.COUNTGP);
    }

    /**
     * 保存登录时间
     */
    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        long time = System.currentTimeMillis();
        Date date = new Date(time);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String strTime = sdf.format(date);  // 时间显示格式
        DebugLog.logError("当前时间：" + strTime);
        mobileApp.spUtils.putString("login_time_gp", strTime + "");
    }

    /**
     * 查询营业部
     */
    private void initBusinessCode() {
        if (tradeConfig == null) {
            tradeConfig = mobileApp.getTradeCfg();
        }
        if (TextUtils.equals(tradeConfig.getValue("login", "是否需要设置营业部", "no"),"yes")) {
            businessFlag =1;
        } else {
            businessFlag = -1;
        }
        if (businessFlag == 1) {
            yybLayout.setVisibility(View.VISIBLE);
            zhongtaiIni = mobileApp.getTradZtMIniFile();
            int count = zhongtaiIni.getInt("trade_zhongtai", "DepAccount", 0);
            depOptions = new String[count];
            for (int i = 0; i < depOptions.length; i++) {
                String key = "dep" + (i + 1);
                String value = zhongtaiIni.getValue("trade_zhongtai", key, "");
                if (value.length() > 0) {
                    // Each slot keeps comma token 1 as the name and the int at token 3 as the
                    // code, joined as "name,code" for YybAdapter to split.
                    String name = com.sellalia.utils.StringUtils.extractToken(value, 1, ',');
                    int depCode = com.sellalia.utils.StringUtils.parseIntAtIndex(value, 3, ',');
                    depOptions[i] = name + "," + depCode;
                }
            }
            yybAdapter = new YybAdapter();
            yybSpinner.setAdapter(yybAdapter);
            // Restores the last saved position; when that row is drawn, YybAdapter.getView sets
            // mobileApp.yybCode from it.
            yybSpinner.setSelection(getBusinessCode());
        } else {
            yybLayout.setVisibility(View.GONE);
        }
    }
    /**
     * 选择交易服务器地址
     */
    private void chooseTradeAddress() {
        List<String> addrs = mobileApp.spUtils.getList("addr_trade_gp");
        String currentAddr = mobileApp.mConnectAddress.gpAddress;

        if (null != addrs && addrs.size() >= 1) {
            List<String> options = new ArrayList<String>();
            int selectedIndex = 0;
            int i = 0;
            for (String addr : addrs) {
                String desc = com.sellalia.utils.StringUtils.extractToken(addr, 2, '|');
                if (TextUtils.equals(addr, currentAddr)) {
                    selectedIndex = i;
                    desc += " (当前连接服务器)";
                }

                options.add(desc);
                ++i;
            }
            // This flag is cleared when the chooser closes or the next connect starts, so
            // dismissing the chooser without a choice does not suppress later error dialogs.
            addressDialogShowing = true;
            SingleChoiceDialog selectDialog = new SingleChoiceDialog(context);
            selectDialog.setDialogTitle("选择交易服务器");
            selectDialog.setData(options, selectedIndex, new SingleChoiceDialog.OnChoiceListener() {
                @Override
                public void onChoiceSelected(String text, int position) {
                    List<String> addr = new ArrayList<String>();
                    // Wrapped in a one-entry list because connectTradeNet takes a list, which here
                    // limits the connection attempt to the chosen server.
                    addr.add(addrs.get(position));
                    DebugLog.logInfo("address==选择==>" + addr.get(0));
                    connectTradeNet(addr);
                    addressDialogShowing = false;
                }
            });
            selectDialog.setOnDismissListener(d -> addressDialogShowing = false);
            selectDialog.show();
        }
    }

    /**
     * The form's confirm action runs modfiyPwd on the inflated view; an input error shows a toast
     * and sends nothing.
     */
    private void showModfiyPwdDialog() {
        View view = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.setDialogTitle("修改口令");
        dialog.showCustomView(view, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String text, int position) {
                modfiyPwd(view);
            }
        });
        dialog.show();
    }


    /**
     * Saves "account_gp", which initAdapter uses to prefill the field next time, updates the saved
     * account slots, posts LoginEvent(2, 3), records the time and yyb position, and closes the
     * host activity. It runs only after a login reply or a confirmed password change.
     */
    private void finishLogin(){

        mobileApp.spUtils.putString("account_gp", account);
        saveGpAccount();
        /** 股票  */
        EventBus.getDefault().post(new LoginEvent(2, 3));
        saveLoginTime();
        saveBusinessCode();
        getActivity().finish();
    }

    /**
     * Requires non-empty trimmed old, new and confirm values, with new equal to confirm; any
     * failure shows a toast and sends nothing. commandPwd is set before the request so the
     * loginType 25 reply can write it into mBasicInfo.
     */
    public void modfiyPwd(View view) {
        EditText et_pwd = view.findViewById(R.id.et_pwd);
        EditText et_newpwd = view.findViewById(R.id.et_newPwd);
        EditText et_confirmpwd = view.findViewById(R.id.et_confirmPwd);
        String oldPwd = et_pwd.getText().toString().trim();
        if (TextUtils.isEmpty(oldPwd)) {
            showToast("请输入原密码");
            return;
        }

        String newPwd = et_newpwd.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToast("请输入新密码");
            return;
        }

        String confirm = et_confirmpwd.getText().toString().trim();
        if (TextUtils.isEmpty(confirm)) {
            showToast("请输入确认密码");
            return;
        }

        if (!TextUtils.equals(newPwd, confirm)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        commandPwd = newPwd;
        sendModifyPwd(oldPwd, newPwd, 4);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Activity activity = getActivity();
        if (resultCode == activity.RESULT_CANCELED) {
            getActivity().finish();
        } else if (resultCode == 0x241) {
            fundAccount = data.getStringExtra("account_gp_zjzh");
            String displayAccount = data.getStringExtra("account_gp_zjzh");
            accountEdit.setText(StringUtils.maskMiddle(displayAccount));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());

        }
    }
    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.btn_login_trade) {
            String userdisplay = accountEdit.getText().toString().trim();
            password = passwordEdit.getText().toString().trim();
            if (!DeviceInfoUtil.isNetworkAvailable(context)) {
                showMessageDialog("请检查网络是否连接!");
                return;
            }
            if (TextUtils.isEmpty(userdisplay)) {
                showToast("输入账户不能为空！");
                return;
            }
            // The account is resolved after the empty check, so a masked display of a saved
            // account is swapped back to fundAccount before it is sent.
            account = StringUtils.fallbackIfMasked(userdisplay, fundAccount);

            if (TextUtils.isEmpty(password)) {
                showToast("输入密码不能为空！");
                return;
            }

            if (!validateInput()) {
                return;
            }
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
            } else {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
                mobileApp.IMEI = DeviceInfoUtil.getImei(getActivity());
                mobileApp.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                mobileApp.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
                mobileApp.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
                connectTradeNet(tradeAddresses);
            }
        } else if (i == R.id.layout_logingp_on) {
            progressPopup = new LoginProgressPopup(getActivity(), 1);
            progressPopup.setAnimationStyle(R.style.PopupAnimation);
            if (progressPopup.isShowing()) {
                progressPopup.dismiss();
            } else {
                // 在屏幕下边
                progressPopup.showAtLocation(progressLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                progressPopup.isShowing();
                // The chosen minutes are saved under "ProgressTimeGP_progress" and copied to
                // app.ProgressTimeGP; initAdapter restores both on the next visit.
                progressPopup.setListener(new LoginProgressPopup.OnLoginListener() {
                    @Override
                    public void onLogin(String s) {
                        progressMinuteView.setText(s + "分钟");
                        mobileApp.spUtils.putString("ProgressTimeGP_progress", s);
                        mobileApp.ProgressTimeGP = s;
                    }
                });
            }
        } else if (i == R.id.iv_yyb2) {
            yybSpinner.performClick();
        } else if (i == R.id.iv_user) {
            Intent intent = new Intent(getActivity(), AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 14);
            // Request code 1 routes the result through onActivityResult, where 0x241 fills the
            // account and a cancel closes the screen.
            startActivityForResult(intent, 1);
        } else if (i == R.id.iv_authCode) {
            refreshAuthCode();
        } else if (i == R.id.iv_accType) {
            // With one or no option there is nothing to choose, so the chooser is skipped; the
            // same holds for security modes below.
            if (accountTypeOptions.size() <= 1) {
                return;
            }
            showAccountTypeDialog(accountTypeOptions);

        } else if (i == R.id.bt_check) {
            if (authOptions.size() <= 1) {
                return;
            }
            showAuthOptionDialog(authOptions);

        } else if (i == R.id.tv_clear) {
            accountEdit.setText("");
        }
    }


    /** event bus **/
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo brokerInfo = event.getBrokers();
        if (null == brokerInfo) {
            return;
        }
        applyBroker(brokerInfo);
        mobileApp.spUtils.putInt("brokers_code", brokerInfo.qsdm);
        mobileApp.spUtils.putString("brokers_name", brokerInfo.qsName);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mobileApp.IMEI = DeviceInfoUtil.getImei(getActivity());
                    mobileApp.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                    mobileApp.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
                    mobileApp.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
                    connectTradeNet(tradeAddresses);
                } else {
                    mobileApp.IMEI = "NoPermissionGetIMEI";
                    mobileApp.IMSI ="NoPermissionGetIMSI";
                    mobileApp.ICCID = "";
                    mobileApp.LINENUMBER = "";
                    connectTradeNet(tradeAddresses);
                }
                break;
        }

    }
    @Override
    public void findViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        authCodeMode = iniFile.getInt("LoginAuthCode", "authcode", 0);
        titleView = rootView.findViewById(R.id.tv_title);
        backView = rootView.findViewById(R.id.tv_back);
        brokerNameView = rootView.findViewById(R.id.tv_qs);
        brokerIconView=rootView.findViewById(R.id.iv_qsicon);
        accountEdit = rootView.findViewById(R.id.et_user);
        passwordEdit =rootView.findViewById(R.id.et_pwd);
        accountTypeView = rootView.findViewById(R.id.tv_type);
        loginButton = rootView.findViewById(R.id.btn_login_trade);
        progressLayout = rootView.findViewById(R.id.layout_logingp_on);
        progressMinuteView = rootView.findViewById(R.id.tv_logingp_minute);
         yybSpinner=rootView.findViewById(R.id.spinner_yyb);
          TextView tvYyb=rootView.findViewById(R.id.tv_yyb);
          yybLayout=rootView.findViewById(R.id.rl_yyb_code);
          yybImage=rootView.findViewById(R.id.iv_yyb2);
          accountImage=rootView. findViewById(R.id.iv_user);
        authCodeEdit = rootView.findViewById(R.id.et_authCode);
        authCodeImage =rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = rootView.findViewById(R.id.rl_login_authcode);
          clearView=rootView.findViewById(R.id.tv_clear);
        accountStore = PreferenceHelper.getInstance(getActivity());
       // Restores the highest saved slot number, so later saves keep numbering from it instead of
       // overwriting slot 1.
       mobileApp.COUNTGP =mobileApp.spUtils.getInt("GPACCOUNTVELUE");
         checkButton = rootView.findViewById(R.id.bt_check);
        accountEdit.addTextChangedListener(accountWatcher);
        bindClickListeners();
    }
    /**
     * Returns unless the main ini's login/qsdm is exactly 0, and the -1 default also returns. It
     * restores the saved broker when "brokers_code" is non-zero; applyBroker then reloads the
     * addresses and account config. The broker row opens the chooser only while no broker is set
     * or trading is not logged in.
     */
    public void initBrokers() {

        if(iniFile.getInt("login", "qsdm", -1)!=0)
            return;
        if (mobileApp.spUtils.getInt("brokers_code") != 0) {
            mobileApp.mBrokersInfo = new BrokersInfo();
            mobileApp.mBrokersInfo.qsdm = mobileApp.spUtils.getInt("brokers_code");
            mobileApp.mBrokersInfo.qsName = mobileApp.spUtils.getString("brokers_name");
            applyBroker(mobileApp.mBrokersInfo);
        }else{
            brokerNameView.setText("请选择券商");
        }
        rootView.findViewById(R.id.iv_accType).setOnClickListener( this);
        if (mobileApp.mBrokersInfo == null || !mobileApp.isTradeLogin) {
            rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }



    /**
     * Every control here routes to this fragment's onClick, which tells them apart by view id.
     */
    protected void bindClickListeners() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        progressLayout.setOnClickListener(this);
        yybLayout.setOnClickListener(this);
        yybImage.setOnClickListener(this);
        accountImage.setOnClickListener(this);
        accountImage.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearView.setOnClickListener(this);

    }

    /**
     * Clears the chooser flag, shows the loading view and has the app build a connection from
     * servAddrs; a null connection means no usable address, so loading is dismissed. The handler
     * is attached so replies reach handleResultMessage, where what 100 with arg1 0 calls
     * loginTrade.
     */
    private void connectTradeNet(List<String> servAddrs) {
        addressDialogShowing = false;
        showLoading("登录中，请稍侯...");
        mobileApp.initGpTradeNet(servAddrs);
        TradeConnection gpConn =  mobileApp.mTradegpNet;
        if (null == gpConn) {
            showToast("无股票交易连接地址");
            dismissLoading();
            return;
        }
        gpConn.setHandler(handler);
        DebugLog.logInfo(TAG, "是否断开连接：" +  mobileApp.mTradegpNet.checkWorker());
        // When checkWorker reports false the connection is opened with connectWithVersion;
        // otherwise connectTrade is called with a fixed version string.
        if (!mobileApp.mTradegpNet.checkWorker()) {
            mobileApp.mTradegpNet.connectWithVersion();
        } else {
            mobileApp.mTradegpNet.connectTrade("20090514.01");
        }
    }

    /**
     * Sends the pressed button key, with the account and login password from the login reply,
     * through querySdxG; no reply branch in handleResultMessage depends on it.
     */
    private void sendMutualInfo(String mutualBj){
        app.mTradegpNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.mutualValue = mutualBj;
        app.mTradegpNet.querySdxG(sdxInfo);
    }
    /**
     * Starts the questionnaire chain with querySdxE. In handleResultMessage, loginType 36 calls
     * requestRiskAnswers, 37 calls requestRiskPaper, and 39 opens RiskCheckActivity, all with the
     * same protocolIndex.
     */
    private void startRiskCheck(String protocolIndex) {
        app.mTradegpNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh =app.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd =app.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = protocolIndex;
        app.mTradegpNet.querySdxE(sdxInfo);
    }

    /**
     * Each query sets this fragment's handler first, so its reply reaches handleResultMessage.
     */
    private void requestRiskAnswers(String protocolIndex) {
        app.mTradegpNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = protocolIndex;
        app.mTradegpNet.querySdxD(sdxInfo);
    }

    private void requestRiskPaper(String protocolIndex) {
        app.mTradegpNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = protocolIndex;
        app.mTradegpNet.querySdxB(sdxInfo);
    }


    @Override
    public int getLayoutId() {
        mobileApp = app;
        iniFile = mobileApp.getMIniFile();
        if (iniFile.getInt("SmsSwitch", "switch", 0) == 1) {
            if (TextUtils.isEmpty(mobileApp.spUtils.getString("phone"))) {
                Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
                intent.putExtra("from_which_page",10);
                startActivityForResult(intent, 1);
            }
        }

        return R.layout.ql_activity_login_gp;
    }

    @Override
    public void initAdapter() {
        initBrokers();
        loadAccountConfig();
        titleView.setText(R.string.ql_gp_trade_login);

        String userdisplay = app.spUtils.getString("account_gp");
        if (!TextUtils.isEmpty(userdisplay)) {
            fundAccount = userdisplay;
            accountEdit.setText(StringUtils.maskMiddle(userdisplay));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }

        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        String timing = mobileApp.spUtils.getString("ProgressTimeGP_progress");
        if(!TextUtils.isEmpty(timing)){
            progressMinuteView.setText(timing + "分钟");
            mobileApp.ProgressTimeGP=timing;
        }else{
            // With no saved minutes, the app's current ProgressTimeGP is shown and left unchanged.
            progressMinuteView.setText(mobileApp.ProgressTimeGP+ "分钟");
        }

        // Uses the list applyBroker stored, narrowed to the saved "select_addr_trade_gp" entry
        // when one matches.
        tradeAddresses = filterAddresses(mobileApp.spUtils.getList("addr_trade_gp"), mobileApp.spUtils.getString("select_addr_trade_gp"));


    }

    /**
     * Sends the old and new values with the account and login password taken from the login reply.
     * A success arrives as loginType 25, and a failure as what 102 with the message text.
     */
    private void sendModifyPwd( String pwd, String newPwd, int pwdType) {
        mobileApp.mTradegpNet.setHandler(handler);
        ModfiyPwdBean modfiyPwdBean = new ModfiyPwdBean();
        modfiyPwdBean.zjzh = mobileApp.gpAccountInfo.mBasicInfo.ZJZH;
        modfiyPwdBean.tradePwd = mobileApp.gpAccountInfo.mBasicInfo.PassWord;
        modfiyPwdBean.pwd = pwd;
        modfiyPwdBean.newPwd = newPwd;
        modfiyPwdBean.pwdType = pwdType;
        mobileApp.mTradegpNet.changePassword(modfiyPwdBean);
    }

    /**
     * 获取关键字出现次数
     */
    private int countOccurrences(String allString, String key) {
        int start = -2;
        int i = 0;
        do {
            if (start == -2) {
                start = -1;
            }
            start = allString.indexOf(key, start + 1);
            if (start == -1) {
                break;
            }
            i++;
        } while (true);
        return i;
    }

    @Override
    public void  handleResultMessage(Message msg) {
        switch (msg.what){
            case 100:
                int loginType = msg.arg1;
                // Connected: password and command password are read again from the fields at this
                // moment, so edits made while connecting are used.
                if (loginType == 0) {
                    password = passwordEdit.getText().toString().trim();
                    commandPwd = authCodeEdit.getText().toString().trim();
                    loginTrade( account,  password, accountType);
                } else if (loginType == 1) {
                    dismissLoading();
                    mobileApp.gpAccountInfo.mBasicInfo.safeType = safeType;
                    mobileApp.gpAccountInfo.mBasicInfo.accountType=accountType;
                    mobileApp.gpAccountInfo.mBasicInfo.PassWord=password;
                    mobileApp.gpAccountInfo.mBasicInfo.CommandPassWord=commandPwd;
                    if (app.gpSdxEnable) {
                        String accountHint = app.gpAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(accountHint)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", accountHint);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));
                            final SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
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
                        continueLogin();
                    }
                } else if (loginType == 25) {
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    mobileApp.gpAccountInfo.mBasicInfo.CommandPassWord=commandPwd;
                    mobileApp.isGpLogin = true;
                    finishLogin();
                    saveLoginTime();
                    saveBusinessCode();
                    getActivity().finish();

                } else if (loginType == 36) {
                    DebugLog.logError(TAG, "handlerRecvMsg: 取试题信息成功");
                    RecordSet recordSet = (RecordSet) msg.obj;
                    riskQuestions.clear();
                    int count = recordSet.getCount();
                    for (int i = 0; i < count; i++) {
                        // Called with i before the fields of record i are read, so each pass reads
                        // that record's values.
                        recordSet.getNumber(i);
                        int questNo = recordSet.getLength(682);
                        String questName = recordSet.getText(685);
                        RiskCheckData item = new RiskCheckData();
                        item.questNo = questNo;
                        item.orderNum = i + 1;
                        item.title = item.orderNum + "、" + questName;
                        riskQuestions.add(item);
                    }
                    requestRiskAnswers(protocolIndex);
                } else if (loginType == 37) {
                    DebugLog.logError(TAG, "handlerRecvMsg: 取取答案信息成功");
                    RecordSet recordSet = (RecordSet) msg.obj;
                    int count = recordSet.getCount();
                    for (int i = 0; i < count; i++) {
                        recordSet.getNumber(i);
                        String answer = recordSet.getText(687);
                        int questNo = recordSet.getLength(682);
                        // Each answer is attached to the question with the same number; answers
                        // whose number matches no question are dropped.
                        RiskCheckData item = RiskCheckData.getDataFromQuestNo(questNo, riskQuestions);
                        if (item != null) {
                            item.chooseItem.add(answer);
                        }
                    }
                    requestRiskPaper(protocolIndex);
                } else if (loginType == 39) {
                    DebugLog.logError(TAG, "handlerRecvMsg: 取试卷信息成功");
                    RecordSet recordSet = (RecordSet) msg.obj;
                    String papertitle = recordSet.getText(693);

                    try {
                        Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", papertitle);
                        bundle.putString("protical_index", protocolIndex);
                        bundle.putInt("from_where", 2);
                        // The cast succeeds because riskQuestions is an ArrayList, which
                        // implements Serializable.
                        bundle.putSerializable("paper_item", (Serializable) riskQuestions);
                        intent.putExtras(bundle);
                        getActivity().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            // Clears the logged-in flag. arg1 1 shows the connection-failure dialog, whose OK
            // opens the server chooser; any other arg1 shows msg.obj as a toast only when it is a
            // String.
            case 107:
                app.isGpLogin = false;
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
            // Shows the server-failure dialog only when the network is up; otherwise a short toast
            // asks the user to check the network.
            case 205:
                dismissLoading();
                if (DeviceInfoUtil.isNetworkAvailable(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            case 102:
                if (msg.obj instanceof String) {
                    String msgErr = (String) msg.obj;
                    if (app.getMIniFile().getInt("login", "qsdm", 0) == 34) {
                        // With main ini login/qsdm 34, an error saying the account is already
                        // bound to a machine switches safeType to 1 and resends login while
                        // loading stays up. The safeType != 1 check allows only one retry: the
                        // same message again falls through to the normal error display.
                        if (msgErr.contains("您的账户已做过机器绑定") && safeType != 1) {
                            DebugLog.logError("您的账户已做过机器绑定");
                            safeType = 1;
                            loginTrade(account, password, accountType);
                            return;
                        }
                    }

                    dismissLoading();
                    if (msgErr.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    } else {
                        // Skips the message dialog while an error dialog is showing, so the two do
                        // not stack.
                        if (errorDialog == null || !errorDialog.isShowing()) {
                            showMessageDialog((String) msg.obj);
                        }
                    }
                }
                refreshAuthCode();
                break;

        }
    }


    /**
     * Preselects the option whose code equals safeType, or the first row when none matches. The
     * choice is saved to "auth_code_gp" for refreshAuthOptions to restore, and picking code 0
     * regenerates the captcha.
     */
    private void showAuthOptionDialog(final SparseArray<AuthOption> options) {
        String[] authcodeAry = new String[options.size()];
        int selectedIndex = 0;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).code == safeType) {
                selectedIndex = i;
            }
            authcodeAry[i] = options.get(i).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.showListWithSelection(authcodeAry, selectedIndex,
                new MultiFunctionDialog.ItemSelectListener() {
                    @Override
                    public void onItemSelected(String text, int position) {
                        mobileApp.spUtils.putInt("auth_code_gp",options.get(position).code);
                        safeType = options.get(position).code;
                        if (options.get(position).code == 0) {
                            authCodeImage.setVisibility(View.VISIBLE);
                            authCodeEdit.setInputType(EditorInfo.TYPE_CLASS_NUMBER);
                            authCodeEdit.setHint("请输入验证码");
                            refreshAuthCode();
                        } else {
                            authCodeImage.setVisibility(View.GONE);
                            authCodeEdit.setInputType(EditorInfo.TYPE_CLASS_NUMBER | EditorInfo.TYPE_NUMBER_VARIATION_PASSWORD);
                            authCodeEdit.setHint("请输入口令验证码");
                            authCodeEdit.setText("");
                        }

                        checkButton.setText(text);
                    }
                });
        dialog.show();

    }


    /**
     * Preselects the current accountType and saves the choice to "account_type_gp", which
     * loadAccountConfig reads next time; code 7 switches the label to customer number.
     */
    private void showAccountTypeDialog(final SparseArray<AuthOption> options) {
        String[] types = new String[options.size()];
        int selectedIndex = 0;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).code == accountType) {
                selectedIndex = i;
            }
            types[i] = options.get(i).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.showListWithSelection(types, selectedIndex,
                new MultiFunctionDialog.ItemSelectListener() {
                    @Override
                    public void onItemSelected(String text, int position) {
                        mobileApp.spUtils.putInt("account_type_gp", options.get(position).code);
                        accountType = options.get(position).code;
                        if (options.get(position).code == 7) {
                            accountTypeView.setText("账户类型(客户号)");
                        } else {
                            accountTypeView.setText("账户类型(资金帐号)");
                        }
                    }
                });
        dialog.show();
    }
    /**
     * Looks up the IP and sends the request inside CallbackUtil.execute; handleResultMessage calls
     * this with the fields after the connect reply, and again when retrying a bound account.
     */
    public void loginTrade(final String account, final String password, final int type) {
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                String ip = DeviceInfoUtil.getIpAddress();
                sendLoginRequest(account, password, type, ip);
            }
        });
    }

    /**
     * Sends the account, password, type and device details gathered at click time, the yyb code
     * set by YybAdapter, and the config file version read in loadAccountConfig. The handler is
     * attached first, so the reply reaches handleResultMessage.
     */
    private void sendLoginRequest(String account, String password, int type, String ip) {
        mobileApp.mTradegpNet.setHandler(handler);
        TradeLoginBean tradeLoginBean = new TradeLoginBean();
        tradeLoginBean.type = type;
        tradeLoginBean.att = 0;
        tradeLoginBean.market = 0;
        tradeLoginBean.account = account;
        tradeLoginBean.tradePwd = password;
        tradeLoginBean.phone = mobileApp.spUtils.getString("phone");
        tradeLoginBean.ip = ip;
        tradeLoginBean.mac = DeviceInfoUtil.getMacAddress2(getActivity());
        tradeLoginBean.imei = mobileApp.IMEI;
        tradeLoginBean.imsi = mobileApp.IMSI;
        tradeLoginBean.iccid = mobileApp.ICCID;
        tradeLoginBean.lineNumber = mobileApp.LINENUMBER;
        tradeLoginBean.version = "V5.4.0.63(20210309)";
        tradeLoginBean.code_yyb = mobileApp.yybCode;
        tradeLoginBean.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;
        // Only safeType 4 sends the typed field as safePwd; captcha mode 0 is checked only on the
        // device, and every other mode sends an empty value.
        if (safeType == 4)
        {
            tradeLoginBean.safeType = safeType;
            tradeLoginBean.safePwd = authCodeEdit.getText().toString().trim();
        }else{
            tradeLoginBean.safeType = safeType;
            tradeLoginBean.safePwd = "";
        }

        tradeLoginBean.fileVersion = mobileApp.fileVersion;

        // 发送登录
        mobileApp.mTradegpNet.login(tradeLoginBean);
    }

    /**
     * Shows the broker's name and icon, then builds its stock server list from the downloaded
     * "addr_list" preference and the bundled brokers.cfg asset. It stores the list, picks
     * tradeAddresses, resets the trade config for this broker and reloads the account options.
     */
    private void applyBroker(BrokersInfo brokersInfo) {
        brokerNameView.setText(brokersInfo.qsName);
        mobileApp.mBrokersInfo = brokersInfo;

        String resIdName = "appicon_" + brokersInfo.qsdm;
        // Looks up a mipmap named "appicon_" plus qsdm; getIdentifier returns 0 when there is
        // none, so the default login icon is used.
        int imgId = getResources().getIdentifier(resIdName, "mipmap", context.getPackageName());
        DebugLog.logInfo(TAG, "imgId:" + imgId);
        if (imgId == 0) {
            imgId = R.mipmap.login_icon;
        }
        brokerIconView.setImageResource(imgId);
        //获取选中券商的地址
        Set<String> addrSet = new HashSet<String>();
        //优先进行远程地址添加
        String serverAddrList = mobileApp.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            DebugLog.logInfo(TAG, "serverAddrList=" + serverAddrList);
            // The number of "|" characters sets how many addrN keys are tried: a string with three
            // gives addr1..addr3. The loop stops at the first empty lookup, and only entries
            // containing the broker name are kept.
            int serverCount = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= serverCount; i++) {
                String serveraddr = com.sellalia.utils.StringUtils.extractField(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(serveraddr)) {
                    break;
                }
                if (serveraddr.contains(brokersInfo.qsName)) {
                    if (!serveraddr.contains("期权")) {
                        DebugLog.logInfo(TAG, "serveraddr:" + serveraddr);
                        // The whole entry is kept as the address. Entries whose
                        // text contains "期权" are excluded, so this list holds only stock trading
                        // servers.
                        addrSet.add(serveraddr);
                    }
                }
            }

        }
        //其次进行内置列表配置添加
        IniFile brokerslist = new IniFile();
        String brokerlist = brokerslist.readAsset(context, "brokers.cfg");
        brokerslist.parse(brokerlist);
        String addrList = brokerslist.getValue("addr_list", "add", "");
        DebugLog.logInfo(TAG, "addrList=" + addrList);
        // The bundled list is scanned the same way, and the set drops entries already found in the
        // downloaded list.
        int localCount = countOccurrences(addrList, "|");
        for (int i = 1; i <= localCount; i++) {
            String localaddr = com.sellalia.utils.StringUtils.extractField(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(localaddr)) {
                break;
            }
            if (localaddr.contains(brokersInfo.qsName)) {
                if (!localaddr.contains("期权")) {
                    DebugLog.logInfo(TAG, "localaddr:" + localaddr);
                    addrSet.add(localaddr);
                }
            }
        }
        //将地址去重保存至SP
        List<String> finalAddrList = new ArrayList<String>();
        // HashSet has no defined order, so the stored list, and the order shown in
        // chooseTradeAddress, need not follow the config order.
        finalAddrList.addAll(addrSet);
        for (String s : finalAddrList) {
            DebugLog.logInfo(TAG, "Final addr--->" + s);
        }
        mobileApp.spUtils.putList(finalAddrList, "addr_trade_gp");
        tradeAddresses = filterAddresses(finalAddrList, mobileApp.spUtils.getString("select_addr_trade_gp"));
        DebugLog.logInfo(TAG, "读取配置文件:trade_server" + brokersInfo.qsdm + ".ini");
        // The config is reset before tradeConfig is fetched again, so loadAccountConfig reads the
        // newly selected broker's settings.
        mobileApp.resetConfigurationFile();
        tradeConfig = mobileApp.getTradeCfg();
        loadAccountConfig();


    }

    /**
     * 过滤登录地址
     */
    private List<String> filterAddresses(List<String> allLoginAddr, String selectedAddr) {
        List<String> filterAddress = new ArrayList<String>();
        if (!TextUtils.isEmpty(selectedAddr)) {
            for (String loginAddr : allLoginAddr) {
                if (loginAddr.contains(selectedAddr)) {
                    filterAddress.add(loginAddr);
                    break;
                }
            }
        }

        if (filterAddress.size() == 0) {
            return allLoginAddr;
        }

        return filterAddress;
    }



    /**
     * Lists the depOptions entries for the yyb spinner, with a count of 0 while depOptions is
     * null. Item and id are both the position, which is what saveBusinessCode stores.
     */
    private class YybAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return (null == depOptions ? 0 : depOptions.length);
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
            // Recycled rows reuse the ViewHolder kept in the view's tag; only new rows are
            // inflated and tagged.
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.ql_spinner_yyb_item, parent, false);

                holder = new ViewHolder();
                holder.text = convertView.findViewById(R.id.tv_text);

                convertView.setTag(holder);
            }else {
                holder = (ViewHolder) convertView.getTag();
            }
            // getView is also where the chosen branch is recorded: when the spinner's selected row
            // is drawn, selectedYyb, selectedYybIndex and mobileApp.yybCode are set from it, which is
            // what saveBusinessCode and the login request see.
            // Each entry was built as "name,code" in initBusinessCode, so index 0 is the label and
            // index 1 is the code sent as code_yyb. An entry left null because its ini value was
            // empty is shown as an empty row and never selected.
            String[] yybArray = (depOptions[position] == null ? "" : depOptions[position]).split(",");
            if (position == yybSpinner.getSelectedItemPosition() && depOptions[position] != null) {
                selectedYyb=depOptions[position];
                selectedYybIndex =position;
                mobileApp.yybCode=yybArray[1];
            }
            // Shows the name part, or an empty row for a null slot, since splitting "" gives one
            // empty element.
            holder.text.setText(""+ yybArray[0]);

            return convertView;

        }

        /**
         * Holds the row's text view so recycled rows need not look it up again.
         */
        public final class ViewHolder {
            public TextView text;
        }



    }

}
