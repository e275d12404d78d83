/*
 * Runs the stock-trading login screen. It reads the trade configuration for account types,
 * security modes and branch list, and restores the last broker, account and server addresses.
 * Before connecting it checks the input and an optional local captcha. It connects to the trade
 * servers through qlApp.mTradegpNet with this fragment's handler, and handleResultMessage then
 * advances the login step by step: the login request, the follow-up request, a risk-questionnaire
 * chain, a pending-items check or a forced password change. The flow ends in onLoginSuccess, which
 * saves the account, starts the heartbeat, posts a sticky LoginEvent and finishes the activity.
 * Fields such as safeType, accountType, account, tradePwd and tradeAddrs carry state between these
 * callbacks.
 */
package com.sellalia.ui.anxin.login;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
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
import com.sellalia.common.bean.ModfiyPwdBean;
import com.sellalia.common.bean.SdxInfo;
import com.sellalia.common.bean.Shares;
import com.sellalia.common.bean.TradeLoginBean;
import com.sellalia.common.view.LoginProgressPopup;
import com.sellalia.common.view.MultiFunctionDialog;
import com.sellalia.common.view.SingleChoiceDialog;
import com.sellalia.login.LoginEvent;
import com.sellalia.login.RiskCheckData;
import com.sellalia.main.activity.AccountManageActivity;
import com.sellalia.main.activity.AuthCodeActivity;
import com.sellalia.policy.activity.QLSelectBrokersActivity;
import com.sellalia.sdx.RiskCheckActivity;
import com.sellalia.ui.anxin.sdx.AnXinAgencyActivity;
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
 * Acts as its own click listener, so onClick dispatches on the clicked view's ID. Server replies
 * come back as Messages to handleResultMessage because every network call first sets this
 * fragment's handler on mTradegpNet.
 */
public class GpLoginFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = GpLoginFragment.class.getSimpleName();
    private TextView titleView;
    private TextView backView;
    private TextView brokerNameView;
    private ImageView brokerIcon;
    private EditText accountInput;
    private EditText pwdInput;
    private TextView accountTypeText;
    private Button loginButton;
    LoginProgressPopup progressPopup;
    private LinearLayout minuteLayout;
    private TextView minuteText;
    private Spinner yybSpinner;
    private RelativeLayout yybLayout;
    private ImageView yybButton;
    private ImageView userButton;
    private RelativeLayout authCodeLayout;
    private EditText authCodeInput;
    private ImageView authCodeButton;
    /**
     * Captcha text from the last refreshAuthCode call. verifyAuthCode compares the typed code
     * against it with a case-sensitive equals.
     */
    private String generatedCode;
    private TextView clearButton;
    /**
     * Account actually sent to the server and saved. It is resolved in onClick from the typed text
     * together with savedAccount, because the input field may only show a masked form.
     */
    private String account;
    private String tradePwd;
    /**
     * Holds either the new password from the modify dialog or the auth-code input read when the
     * connection succeeds. It is copied into CommandPassWord after login or after a password
     * change.
     */
    private String commandPwd;
    public Gson gson = new Gson();
    private String protocolIndex;
    /**
     * Full account number behind the masked text in accountInput. It is set from preferences in
     * initAdapter or from an AccountManageActivity result.
     */
    private String savedAccount;
    public PreferenceHelper localStore;
    protected IniFile ztIniFile;
    private QlMobileApp qlApp;
    private YybAdapter yybAdapter = null;
    /**
     * Set to 1 by initYybSpinner when the config asks for a branch, otherwise -1. It gates both
     * the branch row and saveBusinessCode.
     */
    private int businessFlag = -1;
    private String selectedYyb = "";
    /**
     * Written by YybAdapter.getView when it draws the currently selected row, and persisted by
     * saveBusinessCode after a successful login.
     */
    private int selectedYybIndex = -1;
    /**
     * Static, so the array is shared by every instance of this fragment. Each slot is "name,id",
     * or null when its ini value was empty.
     */
    private static String[] yybItems = null;

    /**
     * Read from the LoginAuthCode section in findViews. Only the value 1 shows the captcha row and
     * makes verifyAuthCode actually compare codes.
     */
    private int authCodeSwitch = -1;
    private CaptchaGenerator codeGenerator = new CaptchaGenerator();
    private IniFile tradeCfg = null;
    /**
     * Keyed by position 0..n-1 in config order, so get(i) works like a list index in the dialogs
     * and loops.
     */
    private SparseArray<ChoiceItem> accountTypes = new SparseArray<>();
    private SparseArray<ChoiceItem> authTypes = new SparseArray<>();
    private int accountType;
    private Button checkButton;
    /**
     * Selected security mode. Mode 0 means the locally drawn captcha. Mode 4 makes sendTradeLogin
     * send the auth-code input as safePwd. Mode 1 is forced on a binding-retry in the 102 case.
     */
    private int safeType;
    /**
     * Built up across several server replies: questions are filled when loginType is 36, answers
     * are appended when it is 37, and the list is handed to RiskCheckActivity when it is 39.
     */
    private List<RiskCheckData> riskQuestions = new ArrayList<>();
    /**
     * Server list passed to connectTradeServers on login. filterAddresses narrows it to the user's
     * preselected server when one matches.
     */
    private List<String> tradeAddrs;
    private DialogUtils dialog;

    /**
     * One entry of the "account type" or "security mode" config lists: a display name plus the
     * numeric code that is stored and sent.
     */
    private class ChoiceItem {
        public int type;
        public String name = "";
    }

    /**
     * 清理按钮显示或消失
     */
    TextWatcher clearWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Attached to accountInput in findViews. It keeps the clear button visible only while
            // the account field holds at least one character.
            if (editable.length() > 0) {
                clearButton.setVisibility(View.VISIBLE);

            } else {
                clearButton.setVisibility(View.GONE);
            }
        }
    };

    // 刷新验证码
    private void refreshAuthCode() {
        // Makes a new 4-character code and draws it as the captcha button background.
        this.generatedCode = this.codeGenerator.generateCode(4);
        this.authCodeButton.setBackgroundDrawable(this.codeGenerator.createCaptchaImage(this.generatedCode));
        Bitmap bitmap = codeGenerator.createCaptchaImage(generatedCode).getBitmap();
        bitmap.recycle();
        // In debug builds with safeType 0 the code is prefilled so verifyAuthCode passes. In debug
        // builds with any other mode the field is left as it is. Release builds always clear the
        // field, so the user must type the new code after every refresh.
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (this.safeType == 0) {
                this.authCodeInput.setText(this.generatedCode);
            }
        } else {
            this.authCodeInput.setText("");
        }
    }

    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 选择券商列表界面
            if (v.getId() == R.id.rl_account) {
                // The chosen broker comes back as a BrokersEvent, which onEvent handles.
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
            }
        }
    };

    /**
     * 读取保存的营业部下标
     */
    private int getBusinessCode() {
        // Appending "" to the int always gives a non-empty string, so the stored value under
        // Busines_Code is what gets returned.
        String codeStr = qlApp.spUtils.getInt("Busines_Code") + "";
        int code = 0;
        if (!TextUtils.isEmpty(codeStr)) {
            code = qlApp.spUtils.getInt("Busines_Code");
        }
        return code;
    }

    private void startLogin() {
        //必须修改密码才能登录
        if ("1".equals(qlApp.gpAccountInfo.mBasicInfo.loginType)) {
            showModifyPwdDialog();
        } else {
            qlApp.isGpLogin = true;
            onLoginSuccess();
        }
    }

    private void loadTradeConfig() {
        // Caches the config on first use. applyBrokerInfo replaces tradeCfg before calling here,
        // so a broker change reloads the lists.
        if (tradeCfg == null) {
            // 直接从app获取
            tradeCfg = qlApp.getTradeCfg();
        }

        String accTypes = tradeCfg.getValue("login", "账号类型", "");
        String authTypes = tradeCfg.getValue("login", "安全方式", "");
        qlApp.fileVersion = tradeCfg.getValue("base", "ver", "");

        // Entries are separated by '|' and fields by ','. Each entry becomes one ChoiceItem keyed
        // by its position, so a value with two entries yields keys 0 and 1.
        String[] accTypestr = accTypes.split("\\|");
        this.accountTypes.clear();
        if (accTypestr.length > 0) {
            for (int i = 0; i < accTypestr.length; i++) {
                ChoiceItem tests = new ChoiceItem();
                tests.name = StringUtils.extractToken(accTypestr[i], 1, ',');
                tests.type = StringUtils.parseIntAtIndex(accTypestr[i], 2, ',');
                StringUtils.parseIntAtIndex(accTypestr[i], 3, ',');
                this.accountTypes.put(i, tests);
            }
        }
        // A stored choice is kept even if it is not in the parsed list. With nothing stored, the
        // first configured type is used.
        int accType = qlApp.spUtils.getIntWithDefault("account_type_gp", -1);
        if (accType == -1) {
            accType = this.accountTypes.get(0).type;
        }
        // Type 7 labels the field as a customer number. Every other type labels it as a fund
        // account.
        if (accType == 7) {
            accountTypeText.setText("账户类型(客户号)");
        } else {
            accountTypeText.setText("账户类型(资金账号)");
        }
        this.accountType = accType;

        // Security modes use token 3 as the code, unlike account types, which use token 2.
        String[] authTypestr = authTypes.split("\\|");
        this.authTypes.clear();
        if (accTypestr.length > 0) {
            for (int i = 0; i < authTypestr.length; i++) {
                ChoiceItem tests = new ChoiceItem();
                tests.name = StringUtils.extractToken(authTypestr[i], 1, ',');
                tests.type = StringUtils.parseIntAtIndex(authTypestr[i], 3, ',');
                StringUtils.parseIntAtIndex(authTypestr[i], 2, ',');
                this.authTypes.put(i, tests);
            }
        }
        // Both calls depend on the lists just parsed and on tradeCfg, so they must follow the
        // parsing.
        updateAuthCodeView();
        initYybSpinner();
    }

    /**
     * sp:保存账户信息
     */
    private void saveGpAccount() {
        // Checks slots 0..COUNTGP and removes the first one holding the same account name. The
        // account is then re-saved in a new slot. For example, with COUNTGP 2 and a match in slot
        // 1, slot 1 is removed, saveAccountInfo writes slot 3 and 3 is stored as the new count.
        for (int i = 0; i < qlApp.COUNTGP + 1; i++) {
            Account accountBean1 = AccountStore.loadAccount(gson, localStore, "GP_Account" + i);
            if (accountBean1 != null) {
                if (TextUtils.equals(accountBean1.accName, account)) {
                    AccountStore.removeAccount(localStore, "GP_Account" + i);
                    break;
                }
            }
        }
        saveAccountInfo();
        // findViews reads this count back into COUNTGP, so the numbering of slots continues across
        // launches.
        qlApp.spUtils.putInt("GPACCOUNTVELUE", qlApp.COUNTGP);
    }

    private void updateAuthCodeView() {
        // Leaves safeType untouched when no security modes are configured.
        if (this.authTypes.size() > 0) {
            int type = qlApp.spUtils.getIntWithDefault("auth_code_gp", -1);
            if (type == -1) {
                type = this.authTypes.get(0).type;
            }
            // 界面文字显示
            if (this.authTypes.size() == 1) { //只有一个安全方式
                // With a single mode, any stored choice is ignored. Captcha mode hides the switch
                // button. Any other mode shows the button with that mode's name, and since there
                // is only one mode, onClick's bt_check case does not open a chooser.
                type = this.authTypes.get(0).type;
                // 界面特殊显示
                if (this.authTypes.get(0).type == 0) {
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    checkButton.setVisibility(View.GONE);
                    authCodeButton.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");
                } else {
                    authCodeButton.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请口令验证码");
                    authCodeInput.setText("");
                    checkButton.setText(this.authTypes.get(0).name);
                }
            } else {
                // With several modes, the stored choice selects which name the switch button
                // shows. A stored code that is not in the list leaves the button text unchanged.
                for (int i = 0; i < this.authTypes.size(); i++) {
                    if (this.authTypes.get(i).type == type) {
                        checkButton.setText(this.authTypes.get(i).name);
                        break;
                    }
                }
                // Code 0 shows the captcha image. Other codes hide it, mask the digits and clear
                // any previous input.
                if (type == 0) { // 验证码
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeButton.setVisibility(View.VISIBLE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");
                } else {
                    authCodeButton.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请输入口令验证码");
                    authCodeInput.setText("");
                }
            }
            safeType = type;
        }
    }

    private void saveBusinessCode() {
        // Only persists the branch index when the config asks for a branch, matching when the
        // spinner is shown.
        if (businessFlag == 1) {
            qlApp.spUtils.putInt("Busines_Code", selectedYybIndex);
        }
    }

    /**
     * 保存资金账号等信息
     */
    private void saveAccountInfo() {
        // Increments first, so the new account lands in slot COUNTGP after the increment and
        // saveGpAccount then stores that same number as the count.
        qlApp.COUNTGP++;
        Account accountBean = new Account();
        String num = account;
        String psw = tradePwd;
        accountBean.accName = num;
        accountBean.accPwd = psw;
        // Copies every shareholder account returned by the server into the saved entry, so
        // gpAccountInfo must already be filled by the login reply.
        for (AccountInfo.StockHolderInfo gdzh : qlApp.gpAccountInfo.gdzhList) {
            String accNum = gdzh.gdzh;
            Shares shares = new Shares();
            shares.shaName = accNum;
            accountBean.lst.add(shares);
        }
        //保存即将登陆的股票账户信息
        AccountStore.saveAccount(accountBean, gson, localStore, "GP_Account" + qlApp.COUNTGP);
    }

    /**
     * 保存本次登录时间
     */
    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        String time;
        // Stores the current local time as "yyyy-MM-dd HH:mm:ss", for example "2020-01-02
        // 03:04:05", under login_time_gp.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
        time = formatter.format(curDate);
        DebugLog.logError("当前时间：" + time);
        qlApp.spUtils.putEncryptedString("login_time_gp", time+"");
    }

    private void requestLogin() {
        // Sends the extra request with the fund account and password stored in gpAccountInfo. This
        // is why the loginType 1 branch copies tradePwd into PassWord before calling here.
        app.mTradegpNet.setHandler(handler);
        RequestBuilder.sendExtraRequest(app.mTradegpNet,
                app.gpAccountInfo.mBasicInfo.ZJZH,
                app.gpAccountInfo.mBasicInfo.PassWord,
                "0");

    }

    /**
     * 初始化营业厅
     */
    private void initYybSpinner() {
        if (tradeCfg == null) {
            tradeCfg = qlApp.getTradeCfg();
        }
        // Only the exact value "yes" enables the branch row. A missing key falls back to "no".
        String jyzh = tradeCfg.getValue("login", "是否需要设置营业部", "no");

        if (TextUtils.equals(jyzh, "yes")) {
            businessFlag = 1;
        } else {
            businessFlag = -1;
        }

        if (businessFlag == 1) {
            yybLayout.setVisibility(View.VISIBLE);
            //营业部列表在trade_zhongtai.ini中
            ztIniFile = qlApp.getTradZtMIniFile();
            // Reads DepAccount entries named dep1..depN. For example, a count of 3 reads dep1,
            // dep2 and dep3 into slots 0..2.
            int count = ztIniFile.getInt("trade_zhongtai", "DepAccount", 0);
            yybItems = new String[count];
            for (int i = 0; i < count; i++) {
                String dep = "dep" + (i + 1);
                String value = ztIniFile.getValue("trade_zhongtai", dep, "");

                // An empty value leaves its slot null. The adapter then draws a blank row and
                // never selects that slot.
                if (value.length() > 0) {
                    String brokerName = StringUtils.extractToken(value, 1, ',');
                    int brokerId = StringUtils.parseIntAtIndex(value, 3, ',');
                    // Keeps only the name (token 1) and the id (token 3), joined as "name,id" so
                    // getView can split them apart again.
                    yybItems[i] = brokerName + "," + brokerId;
                }
            }
            yybAdapter = new YybAdapter();
            yybSpinner.setAdapter(yybAdapter);
            // Restores the saved index. getView then records the branch code when it draws that
            // row.
            yybSpinner.setSelection(getBusinessCode());
        } else {
            yybLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the static yybItems. getItem returns the position itself, because the data is read
     * straight from the array.
     */
    private class YybAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return yybItems == null ? 0 : yybItems.length;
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
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.ql_spinner_yyb_item, parent, false);
                holder = new ViewHolder();
                holder.textView = convertView.findViewById(R.id.tv_text);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            //记录当前选中的营业部并更新营业部代码
            String[] strings = (yybItems[position] == null ? "" : yybItems[position]).split(",");
            // Drawing the selected row has the side effect of recording the chosen branch and
            // setting qlApp.yybCode. For example, "BranchA,12" sets yybCode to "12", and
            // sendTradeLogin sends that code.
            if (position == yybSpinner.getSelectedItemPosition() && yybItems[position] != null) {
                selectedYyb = yybItems[position];
                selectedYybIndex = position;
                qlApp.yybCode = strings[1];
            }

            holder.textView.setText(strings[0] + "");
            return convertView;
        }

        public final class ViewHolder {
            public TextView textView;
        }
    }

    /*********************************************
     * 切换券商选择服务器地址
     *********************************************/
    private boolean addrSelecting;   //正在选择交易服务器
    private void showAddressDialog() {
        List<String> serverAddrs = qlApp.spUtils.getStringList("addr_trade_gp");
        String currentAddr = qlApp.mConnectAddress.gpAddress;
        // Returns without showing anything when no addresses are stored.
        if (serverAddrs == null || serverAddrs.size() < 1) {
            return;
        }
        List<String> items = new ArrayList<String>();
        int choiceCode = 0;
        int i = 0;
        for (String server : serverAddrs) {
            // Shows token 2 of each '|'-separated address. The entry equal to the current address
            // is tagged and preselected.
            String name = StringUtils.extractToken(server, 2, '|');
            if (TextUtils.equals(server, currentAddr)) {
                name = name + " (当前连接服务器)";
                choiceCode = i;
            }
            items.add(name);
            i++;
        }

        addrSelecting = true;
        SingleChoiceDialog single = new SingleChoiceDialog(context);
        single.setDialogTitle("选择交易服务器");
        single.setData(items, choiceCode, new SingleChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoiceSelected(String item, int position) {
                List<String> choiceServerAddrs = new ArrayList<String>();
                // Reconnects using only the chosen server, passed as a one-element list.
                choiceServerAddrs.add(serverAddrs.get(position));
                DebugLog.logInfo("address==选择==>" + choiceServerAddrs.get(0));
                connectTradeServers(choiceServerAddrs);
                addrSelecting = false;
            }
        });
        // Clears the flag when the dialog is dismissed without a choice, so error dialogs can show
        // again.
        single.setOnDismissListener(d -> addrSelecting = false);
        single.show();
    }

    private void showModifyPwdDialog() {

        View dialogView = LayoutInflater.from(context).inflate(
                R.layout.ql_dialog_command_pwd, null);
        MultiFunctionDialog multiFunctionDialog = new MultiFunctionDialog(getActivity());
        multiFunctionDialog.setDialogTitle("修改口令");

        // The confirm action validates and submits the fields from the inflated layout. The server
        // reply arrives as loginType 25.
        multiFunctionDialog.showCustomView(dialogView, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int position) {
                modfiyPwd(dialogView);
            }
        });
        multiFunctionDialog.show();
    }

    private void submitRiskAnswers(String protocolIndex) {
        // Uses the credentials stored in gpAccountInfo and the current protocolIndex. The reply is
        // handled in handleResultMessage.
        app.mTradegpNet.setHandler(handler);
        SdxInfo info = new SdxInfo();
        info.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        info.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        info.ProtocalIndex = protocolIndex;
        app.mTradegpNet.querySdxB(info);
    }

    private void showErrorDialog(String message) {
        // Returns without showing anything while the server chooser is open.
        if (addrSelecting) {
            return;
        }
        try {
            // Closes any earlier error dialog first, so only one is ever on screen.
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
                dialog.dismiss();
                dialog = null;
            }
            dialog = new DialogUtils(context, "提示", message, null, true);
            dialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    dialog.dismiss();
                }

                @Override
                public void onClickOk() {
                    //切换服务器
                    showAddressDialog();
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception e) {
            DebugLog.logError(TAG + "--->DialogShow:" + e.toString());
        }
    }

    //登录成功
    private void onLoginSuccess() {

        // Saves the last account and the account slots before the activity finishes.
        qlApp.isGpLogin = true;
        qlApp.spUtils.putEncryptedString("account_gp", account);
        saveGpAccount();
        //开启心跳包
        new Thread(new Runnable() {
            @Override
            public void run() {
                qlApp.mTradegpNet.startHeartbeat();
            }
        }).start();
        // Posted sticky, so a subscriber that registers after this fragment is gone still receives
        // the event.
        EventBus.getDefault().postSticky(new LoginEvent(2, 3));
        saveLoginTime();
        saveBusinessCode();
        getActivity().finish();
    }

    private boolean verifyAuthCode() {

        // The local check only applies to captcha mode 0. Other modes are verified by the server.
        if (safeType != 0) {//短信或口令登录
            return true;
        }

        String authCode = authCodeInput.getText().toString().trim();
        // With the captcha switch off, the hidden field is not checked.
        if (authCodeSwitch != 1) {//忽略验证码登录
            return true;
        }
        if (authCode.length() < 1) {
            showMessageDialog("请输入验证码!");
            return false;
        } else if (!generatedCode.equals(authCode)) {
            showMessageDialog("验证码不正确!");
            // A wrong code draws a new one, so the user cannot retry against the old image.
            refreshAuthCode();
            return false;
        } else {
            return true;
        }
    }

    public void modfiyPwd(View view) {
        EditText et_pwd, et_newPwd, et_confirmPwd;
        String pwd, newPwd, confirmPwd;
        et_pwd = view.findViewById(R.id.et_pwd);
        et_newPwd = view.findViewById(R.id.et_newPwd);
        et_confirmPwd = view.findViewById(R.id.et_confirmPwd);
        pwd = et_pwd.getText().toString().trim();
        // Every field is trimmed and must be non-empty, and the two new values must match exactly,
        // before anything is sent.
        if (TextUtils.isEmpty(pwd)) {
            showToast("请输入原密码");
            return;
        }

        newPwd = et_newPwd.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToast("请输入新密码");
            return;
        }
        confirmPwd = et_confirmPwd.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            showToast("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }

        // Kept so the loginType 25 handler can store it as CommandPassWord. The request uses
        // password type 4.
        commandPwd = newPwd;
        modifyPassword(pwd, newPwd, 4);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        getActivity();
        // A cancelled result from any request finishes the host activity.
        if (resultCode == Activity.RESULT_CANCELED) {
            getActivity().finish();
        }  else if (resultCode == 577) {
            this.savedAccount = intent.getStringExtra("account_gp_zjzh");
            this.accountInput.setText(StringUtils.maskMiddle(intent.getStringExtra("account_gp_zjzh")));
            accountInput.setSelection(accountInput.getText().toString().trim().length());

        }
        // Request 103 is the agency screen opened when loginType 153 reports pending items.
        // Returning with OK continues the login.
        if (requestCode == 103 && resultCode == Activity.RESULT_OK) {
            startLogin();
        }
    }

    @Override
    public void onClick(View v) {
        String mAccount;
        switch (v.getId()) {
            case R.id.btn_login_trade:
                // Checks run in order: network, account, password, then captcha. The first failure
                // shows a message and stops.
                mAccount = accountInput.getText().toString().trim();
                tradePwd = pwdInput.getText().toString().trim();
                if (!DeviceInfoUtil.isNetworkAvailable(context)) {
                    showMessageDialog("请检查网络是否连接!");
                    return;
                }
                if (TextUtils.isEmpty(mAccount)) {
                    showToast("输入账户不能为空！");
                    return;
                }
                // Resolves the typed text against savedAccount before storing it in account.
                account = StringUtils.fallbackIfMasked(mAccount, savedAccount);
                if (TextUtils.isEmpty(tradePwd)) {
                    showToast("输入密码不能为空！");
                    return;
                }
                if (!verifyAuthCode()) {
                    return;
                }
                // Without the phone-state permission, login waits for onRequestPermissionsResult
                // with request 122, which connects whatever the user answers.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE)
                        != PackageManager.PERMISSION_GRANTED) {
                    DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                    requestPermissions(
                            new String[]{Manifest.permission.READ_PHONE_STATE},
                            122);
                } else {
                    DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
                    qlApp.IMEI = DeviceInfoUtil.getImei(getActivity());
                    qlApp.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                    qlApp.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
                    qlApp.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
                    //连接交易服务器并登陆
                    connectTradeServers(tradeAddrs);
                }
                break;
            case R.id.layout_logingp_on:
                // The chosen minute value is written to preferences and to qlApp.ProgressTimeGP.
                // initAdapter restores that preference on the next start.
                progressPopup = new LoginProgressPopup(getActivity(), 1);
                progressPopup.setAnimationStyle(R.style.PopupAnimation);
                if (progressPopup.isShowing()) {
                    progressPopup.dismiss();
                } else {
                    progressPopup.showAtLocation(minuteLayout, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 10);
                    progressPopup.isShowing();
                    progressPopup.setListener(new LoginProgressPopup.OnLoginListener() {
                        @Override
                        public void onLogin(String content) {
                            minuteText.setText(content + "分钟");
                            qlApp.spUtils.putEncryptedString("ProgressTimeGP_progress", content);
                            qlApp.ProgressTimeGP = content;
                        }
                    });
                }
                break;

            case R.id.iv_yyb2:
                yybSpinner.performClick();
                break;

            case R.id.iv_user:
                Intent intent = new Intent(getActivity(), AccountManageActivity.class);
                intent.putExtra("from_which_page_account", 14);
                // Request 1 opens account management. A picked account comes back as result 577.
                startActivityForResult(intent, 1);
                break;
            case R.id.iv_authCode:
                refreshAuthCode();
                break;
            case R.id.iv_accType:
                // The chooser only opens when there is more than one option. The same rule applies
                // to security modes below.
                if (this.accountTypes.size() <= 1) {
                    return;
                }
                showAccountTypeDialog(this.accountTypes);
                break;
            case R.id.bt_check:
                if (this.authTypes.size() <= 1) {
                    return;
                }
                showAuthTypeDialog(this.authTypes);
                break;
            case R.id.tv_clear:
                // Clearing the field also hides the clear button through clearWatcher.
                accountInput.setText("");
                break;
            default:
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo brokersInfo = event.getBrokers();
        if (brokersInfo == null) {
            return;
        }
        applyBrokerInfo(brokersInfo);
        // Saves the broker code and name so initBrokers can restore them on the next start.
        qlApp.spUtils.putInt("brokers_code", brokersInfo.qsdm);
        qlApp.spUtils.putEncryptedString("brokers_name", brokersInfo.qsName);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                // Both outcomes go on to connect. A denial only replaces the device identifiers
                // with fixed placeholder values.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    qlApp.IMEI = DeviceInfoUtil.getImei(getActivity());
                    qlApp.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                    qlApp.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
                    qlApp.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
                    //连接交易服务器并登陆
                    connectTradeServers(tradeAddrs);
                } else {
                    qlApp.IMEI = "NoPermissionGetIMEI";
                    qlApp.IMSI = "NoPermissionGetIMSI";
                    qlApp.ICCID = "";
                    qlApp.LINENUMBER = "";
                    connectTradeServers(tradeAddrs);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public int getLayoutId() {
        // Assigns qlApp and iniFile here. findViews uses both, so this method must run before
        // findViews.
        qlApp = app;
        iniFile = qlApp.getMIniFile();
        // With the SMS switch on and no stored phone, AuthCodeActivity is opened first. That
        // stored phone is later sent in the login bean.
        if (iniFile.getInt("SmsSwitch", "switch", 0) == 1) {
            if (TextUtils.isEmpty(qlApp.spUtils.getString2("phone"))) {
                Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
                intent.putExtra("from_which_page", 10);
                startActivityForResult(intent, 1);
            }
        }
        return R.layout.ql_activity_login_gp;
    }

    @Override
    public void initAdapter() {
        // initBrokers may already reload the config through applyBrokerInfo. The call after it
        // then loads the config again for the default case.
        initBrokers();
        //加载交易配置文件
        loadTradeConfig();
        titleView.setText(R.string.ql_gp_trade_login);
        String lastAccount = app.spUtils.getString2("account_gp");
        // Shows the last logged-in account masked, while savedAccount keeps the full value for
        // login.
        if (!TextUtils.isEmpty(lastAccount)) {
            savedAccount = lastAccount;
            accountInput.setText(StringUtils.maskMiddle(lastAccount));
            accountInput.setSelection(accountInput.getText().toString().trim().length());
        }
        if (authCodeSwitch == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        // A stored minute choice overrides the app default and is also pushed into
        // qlApp.ProgressTimeGP.
        String progress = qlApp.spUtils.getString2("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(progress)) {
            minuteText.setText(progress + "分钟");
            qlApp.ProgressTimeGP = progress;
        } else {
            minuteText.setText(qlApp.ProgressTimeGP + "分钟");
        }

        List<String> addrs = qlApp.spUtils.getStringList("addr_trade_gp");
        String preSelectAddr = qlApp.spUtils.getString2("select_addr_trade_gp");
        // Starts from the saved server list, narrowed to the saved preferred address when one
        // matches.
        tradeAddrs = filterAddresses(addrs, preSelectAddr);
    }

    @Override
    public void findViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        // Read here so initAdapter can decide whether to show the captcha row.
        authCodeSwitch = iniFile.getInt("LoginAuthCode", "authcode", 0);
        titleView = rootView.findViewById(R.id.tv_title);
        backView = rootView.findViewById(R.id.tv_back);
        brokerNameView = rootView.findViewById(R.id.tv_qs);
        brokerIcon = rootView.findViewById(R.id.iv_qsicon);
        accountInput = rootView.findViewById(R.id.et_user);
        pwdInput = rootView.findViewById(R.id.et_pwd);
        accountTypeText = rootView.findViewById(R.id.tv_type);
        loginButton = rootView.findViewById(R.id.btn_login_trade);
        minuteLayout = rootView.findViewById(R.id.layout_logingp_on);
        minuteText = rootView.findViewById(R.id.tv_logingp_minute);
        yybSpinner = rootView.findViewById(R.id.spinner_yyb);
        TextView yybText = rootView.findViewById(R.id.tv_yyb);
        yybLayout = rootView.findViewById(R.id.rl_yyb_code);
        yybButton = rootView.findViewById(R.id.iv_yyb2);
        userButton = rootView.findViewById(R.id.iv_user);
        authCodeInput = rootView.findViewById(R.id.et_authCode);
        authCodeButton = rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = rootView.findViewById(R.id.rl_login_authcode);
        clearButton = rootView.findViewById(R.id.tv_clear);
        localStore = PreferenceHelper.getInstance(getActivity());
        // Loads the account-slot count that saveGpAccount persists, so new slots continue the
        // numbering.
        qlApp.COUNTGP = qlApp.spUtils.getInt("GPACCOUNTVELUE");
        checkButton = rootView.findViewById(R.id.bt_check);
        accountInput.addTextChangedListener(clearWatcher);
        bindClickListeners();
    }

    public void initBrokers() {
        // Broker selection only applies when the ini's qsdm is 0. A stored broker code of 0 counts
        // as no broker chosen.
        if (iniFile.getInt("login", "qsdm", -1) == 0) {
            if (qlApp.spUtils.getInt("brokers_code") != 0) {
                qlApp.mBrokersInfo = new BrokersInfo();
                qlApp.mBrokersInfo.qsdm = qlApp.spUtils.getInt("brokers_code");
                qlApp.mBrokersInfo.qsName = qlApp.spUtils.getString2("brokers_name");
                applyBrokerInfo(qlApp.mBrokersInfo);
            } else {
                brokerNameView.setText("请选择券商");
            }
            rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
            // Once a broker is set and trade login is active, the broker row is left without a
            // listener, so the broker cannot be changed.
            if (qlApp.mBrokersInfo != null && qlApp.isTradeLogin) {
                return;
            }
            rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    /**
     * 给控件添加点击事件的监听器
     */
    protected void bindClickListeners() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        minuteLayout.setOnClickListener(this);
        yybLayout.setOnClickListener(this);
        yybButton.setOnClickListener(this);
        userButton.setOnClickListener(this);
        userButton.setOnClickListener(this);
        authCodeButton.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
    }

    /*********************************************
     * 使用交易服务器列表进行服务器连接并登入
     *********************************************/
    private void connectTradeServers(List<String> serverAddrs) {
        // Clears the chooser flag so connection errors can show their dialog.
        addrSelecting = false;
        showLoading("登录中，请稍侯...");
        qlApp.initGpTradeNet(serverAddrs);
        // initGpTradeNet is expected to create mTradegpNet from the list. Without one, login stops
        // with a toast and the loading view is closed.
        if (qlApp.mTradegpNet == null) {
            showToast("无股票交易连接地址");
            dismissLoading();
            return;
        }
        qlApp.mTradegpNet.setHandler(handler);
        DebugLog.logInfo(TAG, "是否断开连接：" + qlApp.mTradegpNet.checkWorker());
        // A connection outcome comes back to handleResultMessage as a message.
        if (!qlApp.mTradegpNet.checkWorker()) {
            qlApp.mTradegpNet.connectWithVersion();
        } else {
            qlApp.mTradegpNet.connectTrade("20090514.01");
        }
    }

    private void querySdxD(String protocolIndex) {
        // Sends the same credentials and protocol index as submitRiskAnswers, but as the D query.
        // The loginType 36 handler calls this.
        app.mTradegpNet.setHandler(handler);
        SdxInfo info = new SdxInfo();
        info.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        info.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        info.ProtocalIndex = protocolIndex;
        app.mTradegpNet.querySdxD(info);
    }

    private void modifyPassword(String oldPwd, String newPwd, int pwdType) {
        // The stored login credentials are sent together with the old and new passwords. The reply
        // is routed to this fragment's handler.
        qlApp.mTradegpNet.setHandler(handler);
        ModfiyPwdBean bean = new ModfiyPwdBean();
        bean.zjzh = qlApp.gpAccountInfo.mBasicInfo.ZJZH;
        bean.tradePwd = qlApp.gpAccountInfo.mBasicInfo.PassWord;
        bean.pwd = oldPwd;
        bean.newPwd = newPwd;
        bean.pwdType = pwdType;
        qlApp.mTradegpNet.changePassword(bean);
    }

    //统计str中str2出现的次数
    private int countOccurrences(String str, String str2) {
        // -2 marks the first pass so the search starts at index 0, and every later pass starts
        // after the previous hit. For example, "a|b|c" with "|" finds indexes 1 and 3 and returns
        // 2.
        int searchIndex = -2;
        int count = 0; // 计数器
        while (searchIndex != -1) {
            if (searchIndex == -2) {
                searchIndex = -1;
            }
            searchIndex = str.indexOf(str2, searchIndex + 1);
            if (searchIndex != -1) {
                count++;
            }
        }
        return count;
    }

    // 接收到接口回调返回的数据执行该方法
    @Override
    public void handleResultMessage(Message message) {
        // Most replies arrive as what 100, with message.arg1 choosing the step. Failures arrive as
        // 102, 107 or 205.
        switch (message.what) {
            case 100: //交易连接成功，发送登录请求
                int loginType = message.arg1;
                if (loginType == 0) {
                    // Reads the password and auth input again at connect time, then sends the
                    // login on a background task.
                    tradePwd = pwdInput.getText().toString().trim();
                    commandPwd = authCodeInput.getText().toString().trim();
                    tradeLogin(account, tradePwd, accountType);

                } else if (loginType == 1) {
                    dismissLoading();
                    // Copies the chosen modes and passwords into gpAccountInfo before
                    // requestLogin, which reads PassWord from there.
                    qlApp.gpAccountInfo.mBasicInfo.safeType = safeType;
                    qlApp.gpAccountInfo.mBasicInfo.accountType = accountType;
                    qlApp.gpAccountInfo.mBasicInfo.PassWord = tradePwd;
                    qlApp.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    qlApp.isGpLogin = true;
                    requestLogin();

                } else if (loginType == 25) {
                    // 修改认证口令成功之后执行该代码
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    // After a password change, stores the new password and runs the full success
                    // path.
                    qlApp.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    qlApp.isGpLogin = true;
                    onLoginSuccess();
                    saveLoginTime();
                    saveBusinessCode();
                    getActivity().finish();

                } else if (loginType == 36) {
                    DebugLog.logError(TAG,"handlerRecvMsg: 取试题信息成功");
                    //清理之前的试卷
                    RecordSet set = (RecordSet) message.obj;
                    // Clears the earlier questions so a repeated fetch does not duplicate them.
                    riskQuestions.clear();
                    for (int i = 0; i < set.getCount(); ++i) {
                        set.getNumber(i);
                        int questionId = set.getLength(682);
                        String question = set.getText(685);
                        RiskCheckData data = new RiskCheckData();
                        data.questNo = questionId;
                        // Numbers the questions from 1 in record order. For example, the first
                        // title becomes "1、" followed by its text.
                        data.orderNum = i + 1;
                        data.title = data.orderNum + "、" + question;
                        riskQuestions.add(data);
                    }
                    // Fetching answers only starts after the questions are in place, because each
                    // answer is matched to a question.
                    querySdxD(protocolIndex);

                } else if (loginType == 37) {
                    DebugLog.logError(TAG,"handlerRecvMsg: 取取答案信息成功");
                    RecordSet set = (RecordSet) message.obj;
                    for (int i = 0; i < set.getCount(); ++i) {
                        set.getNumber(i);
                        String answerItem = set.getText(687);
                        int questionNo = set.getLength(682);
                        // Answers are attached by question number. Answers whose number matches no
                        // question are dropped.
                        RiskCheckData pre = RiskCheckData.getDataFromQuestNo(questionNo, riskQuestions);
                        if (pre != null) {
                            pre.chooseItem.add(answerItem);
                        }
                    }
                    submitRiskAnswers(protocolIndex);

                } else if (loginType == 39) {
                    DebugLog.logError(TAG,"handlerRecvMsg: 取试卷信息成功");
                    RecordSet set = (RecordSet) message.obj;
                    String title = set.getText(693);
                    try {
                        Intent i = new Intent(getActivity(), RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", title);
                        bundle.putString("protical_index", protocolIndex);
                        bundle.putInt("from_where", 2);
                        // Passes the whole question list, with its answers, to the questionnaire
                        // screen.
                        bundle.putSerializable("paper_item", (Serializable) riskQuestions);
                        i.putExtras(bundle);
                        getActivity().startActivity(i);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (loginType == 153) {
                    // At least one record opens AnXinAgencyActivity with request 103, and login
                    // continues in onActivityResult. An empty set goes straight to startLogin.
                    if (message.obj instanceof RecordSet) {
                        RecordSet set = (RecordSet) message.obj;
                        int count = set.getCount();
                        if (count > 0) {
                            Intent intent = new Intent(getActivity(), AnXinAgencyActivity.class);
                            intent.putExtra("from_where", "from_gp");
                            intent.putExtra("token_flag", "1");
                            intent.putExtra("title", getString(R.string.txt_sdx_dbsx));
                            startActivityForResult(intent, 103);
                        } else {
                            startLogin();
                        }
                    }
                }
                break;
            case 102: // 交易登录失败
                if (message.obj instanceof String) {
                    String info = (String) message.obj;
                    // qsdm为34且提示机器绑定时, 改用安全方式1重新登录
                    if (app.getMIniFile().getInt("login", "qsdm", 0) == 34 && info.contains("您的账户已做过机器绑定") && safeType != 1) {
                        DebugLog.logError("您的账户已做过机器绑定");
                        safeType = 1;
                        tradeLogin(account, tradePwd, accountType);
                        return;
                    }
                    dismissLoading();
                    // A connection failure offers the server chooser and skips the captcha refresh
                    // below.
                    if (info.contains("连接交易服务器失败")) {
                        // 失败的弹出框
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                }
                // This arg1/arg2 pair continues the login instead of treating it as a failure.
                if (message.arg2 == 108
                        && message.arg1 == 153) {
                    startLogin();
                }
                // Every remaining failure draws a new captcha, so the old code cannot be reused.
                refreshAuthCode();
                break;
            case 107: // 交易连接断开
                // Marks the login as inactive. arg1 1 offers the server chooser, and otherwise any
                // text message is shown as a toast.
                app.isGpLogin = false;
                dismissLoading();
                if (message.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    if (message.obj instanceof String) {
                        showToast((String) message.obj);
                    }
                }
                refreshAuthCode();
                break;
            case 205:
                dismissLoading();
                // Offers the server chooser only when the network is up, and otherwise asks the
                // user to check the network.
                if (DeviceInfoUtil.isNetworkAvailable(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
        }
    }

    private void showAuthTypeDialog(SparseArray<ChoiceItem> items) {
        // Preselects the row whose code equals safeType, and defaults to the first row when none
        // matches.
        int currentCode = 0;
        String[] rows = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).type == safeType) {
                currentCode = i;
            }
            rows[i] = items.get(i).name;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.showListWithSelection(rows, currentCode, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int position) {
                // Saves the choice under auth_code_gp, which updateAuthCodeView reads on the next
                // load.
                qlApp.spUtils.putInt("auth_code_gp", items.get(position).type);
                safeType = items.get(position).type;
                if (safeType == 0) { //验证码
                    authCodeButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeInput.setHint("请输入验证码");
                    // Switching to captcha mode draws a fresh code straight away.
                    refreshAuthCode();
                } else {
                    authCodeButton.setVisibility(View.GONE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请输入口令验证码");
                    authCodeInput.setText("");
                }
                checkButton.setText(item);
            }
        });
        dialog.show();
    }

    private void showAccountTypeDialog(SparseArray<ChoiceItem> items) {

        int currentCode = 0;
        String[] rows = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            // Preselects the current account type, and defaults to row 0 when none matches.
            if (items.get(i).type == accountType) {
                currentCode = i;
            }
            rows[i] = items.get(i).name;
        }

        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());

        dialog.showListWithSelection(rows, currentCode, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int position) {
                // Saves the choice under account_type_gp, which loadTradeConfig reads on the next
                // load.
                qlApp.spUtils.putInt("account_type_gp", items.get(position).type);
                accountType = items.get(position).type;
                if (accountType == 7) {
                    accountTypeText.setText("账户类型(客户号)");
                } else {
                    accountTypeText.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();

    }

    public void tradeLogin(String account, String password, int process) {
        // Runs through CallbackUtil.execute. The IP address is read inside that task. The third
        // argument carries the account type and ends up in bean.type.
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                sendTradeLogin(account, password, process, DeviceInfoUtil.getIpAddress());
            }
        });
    }

    /**
     * 交易登入
     */
    private void sendTradeLogin(String account, String password, int process, String ip) {
        // Sets the handler again so the reply reaches this fragment even if another screen took
        // the connection.
        qlApp.mTradegpNet.setHandler(handler);
        TradeLoginBean bean = new TradeLoginBean();
        bean.type = process;
        bean.att = 0;
        bean.market = 0;
        bean.account = account;
        bean.tradePwd = password;

        bean.phone = qlApp.spUtils.getString2("phone");
        bean.ip = ip;
        bean.mac = DeviceInfoUtil.getMacAddress2(getActivity());
        bean.imei = qlApp.IMEI;
        bean.imsi = qlApp.IMSI;
        bean.iccid = qlApp.ICCID;
        bean.lineNumber = qlApp.LINENUMBER;

        //登录版本号
        bean.version = "V5.4.0.63(20210309)";
        //网点存储的代码
        bean.code_yyb = qlApp.yybCode;
        //手机型号,手机系统版本
        String phoneOs = android.os.Build.MODEL + "," + android.os.Build.VERSION.RELEASE;
        bean.phoneOs = phoneOs;

        // Only mode 4 sends the auth-code input as safePwd. Every other mode sends an empty
        // string.
        if (safeType == 4) {
            bean.safeType = safeType;
            bean.safePwd = authCodeInput.getText().toString().trim();
        } else {
            bean.safeType = safeType;
            bean.safePwd = "";
        }
        bean.fileVersion = qlApp.fileVersion;
        qlApp.mTradegpNet.login(bean);
        // The bean, serialised with Gson, is stored under gplogin_info.
        qlApp.spUtils.putEncryptedString("gplogin_info", new Gson().toJson(bean));

    }

    private void applyBrokerInfo(BrokersInfo brokersInfo) {
        brokerNameView.setText(brokersInfo.qsName);
        qlApp.mBrokersInfo = brokersInfo;
        // Looks up an icon named from the broker code, for example "appicon_34". When no such
        // resource exists, the lookup returns 0 and the default icon is used.
        String image = "appicon_" + brokersInfo.qsdm;
        int imgId = getResources().getIdentifier(image, "mipmap", context.getPackageName());
        DebugLog.logInfo(TAG, "imgId:" + imgId);
        if (imgId == 0) {
            brokerIcon.setImageResource(R.mipmap.login_icon);
        } else {
            brokerIcon.setImageResource(imgId);
        }
        // The set removes duplicate addresses coming from the two sources, but the order of the
        // final list is not kept.
        HashSet<String> tempSet = new HashSet<>(); // 用于去除重复的地址

        String serverAddrList = qlApp.spUtils.getString2("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            DebugLog.logInfo(TAG, "serverAddrList=" + serverAddrList);
            // 获取分隔符出现的次数
            int countSeparator = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= countSeparator; i++) {
                String serverAddr = StringUtils.extractField(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(serverAddr)) {
                    break;
                }
                // Keeps only addresses that contain the broker's name and do not contain "期权".
                if (serverAddr.contains(brokersInfo.qsName) && !serverAddr.contains("期权")) {
                    DebugLog.logInfo(TAG, "serveraddr:" + serverAddr);
                    tempSet.add(serverAddr);
                }
            }
        }

        IniFile newInifile = new IniFile();
        // Adds matching addresses from the bundled brokers.cfg with the same filter, so the broker
        // has servers even when none are saved.
        newInifile.parse(newInifile.readAsset(context, "brokers.cfg"));
        String addrList = newInifile.getValue("addr_list", "add", "");
        DebugLog.logInfo(TAG, "addrList=" + addrList);
        int countSeparator = countOccurrences(addrList, "|");
        for (int j = 1; j <= countSeparator; j++) {
            String addr = StringUtils.extractField(addrList, "addr" + j, '=', ',');
            if (TextUtils.isEmpty(addr)) {
                break;
            }
            if (addr.contains(brokersInfo.qsName) && !addr.contains("期权")) {
                DebugLog.logInfo(TAG, "localaddr:" + addr);
                tempSet.add(addr);
            }
        }

        List<String> arr = new ArrayList<String>();
        arr.addAll(tempSet);
        for (String s : arr) {
            DebugLog.logInfo(TAG, "Final addr--->" + s);
        }
        // The merged list replaces addr_trade_gp, which showAddressDialog and initAdapter read.
        qlApp.spUtils.putStringList(arr, "addr_trade_gp");
        tradeAddrs = filterAddresses(arr, qlApp.spUtils.getString2("select_addr_trade_gp"));
        DebugLog.logInfo(TAG, "读取配置文件:" + "trade_server" + brokersInfo.qsdm + ".ini");
        //根据券商动态加载交易配置文件
        qlApp.resetConfigurationFile();
        tradeCfg = qlApp.getTradeCfg();
        //加载交易配置文件
        loadTradeConfig();

    }

    private List<String> filterAddresses(List<String> origin, String preSelect) {
        List<String> filtered = new ArrayList<>();
        // Keeps only the first address containing preSelect. For example, a preSelect matching the
        // second of three addresses gives a one-element list.
        if (!TextUtils.isEmpty(preSelect)) {
            for (String addr : origin) {
                if (addr.contains(preSelect)) {
                    filtered.add(addr);
                    break;
                }
            }
        }
        // With no preselection or no match, returns the origin list itself rather than a copy.
        if (filtered.size() == 0) {
            filtered = origin;
        }
        return filtered;
    }
}
