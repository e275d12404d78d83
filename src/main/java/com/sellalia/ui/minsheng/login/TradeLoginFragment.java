/*
 * Runs the stock trade login screen. It reads broker and login config files to build the
 * account-type, security-method and branch choices, checks what the user typed, collects device
 * identifiers and connects to a trade server. Server replies arrive as Messages in
 * handleResultMessage, which moves things on: flag 0 (connected) sends the login request, and flag
 * 1 (accepted) goes through optional hint and risk dialogs to doLogin. doLogin then either forces
 * a command-password change or calls finishLogin, which saves the account, starts the heartbeat,
 * posts a LoginEvent and closes the activity. The fields account, password, safeType, accountType
 * and tradeAddrs are set by config and dialogs and read when a request is sent. findViews depends
 * on getLayoutId having already set qlApp and iniFile.
 */
package com.sellalia.ui.minsheng.login;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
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

import com.datong.fz.R;
import com.google.gson.Gson;
import trade.protocol.TradeConnection;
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
import com.sellalia.main.activity.AccountManageActivity;
import com.sellalia.main.activity.AuthCodeActivity;
import com.sellalia.policy.activity.QLSelectBrokersActivity;
import com.sellalia.sdx.RiskCheckActivity;
import com.sellalia.utils.AccountStore;
import com.sellalia.utils.CallbackUtil;
import com.sellalia.utils.CaptchaGenerator;
import com.sellalia.utils.DeviceInfoUtil;
import com.sellalia.utils.DebugLog;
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

/**
 * 交易登录
 */
public class TradeLoginFragment extends BaseFragment implements View.OnClickListener {

    private final static String TAG = TradeLoginFragment.class.getSimpleName();

    /**
     * Static, so it is shared by every instance; initBusinessSpinner rebuilds it. Each slot holds
     * "name,code", or stays null when its ini value is empty, and YybAdapter renders it.
     */
    private static String[] depEntries = null;
    /**
     * 记住账户
     **/
    public PreferenceHelper accountCache;
    /**
     * 预计登录时间
     **/
    LoginProgressPopup timePopup;
    /**
     * Ini file that supplies the branch list; initBusinessSpinner loads it only when branch
     * selection is enabled.
     */
    protected IniFile zhongtaiIni;
    /**
     * Serializer handed to AccountStore when saved accounts are loaded and written.
     */
    public Gson gson = new Gson();
    private TextView backView, titleView;
    private ImageView brokerIcon, userIcon, yybIcon, authCodeIcon;
    private EditText accountInput, pwdInput, authCodeInput;
    /**
     * account is the unmasked account used for login and saving, while zjzhAccount is the unmasked
     * value behind the masked text shown in accountInput. generatedCode is the current captcha
     * text. commandPassword holds either the auth input or a pending new command password.
     */
    private String account, password, generatedCode, commandPassword, zjzhAccount;
    private TextView brokerNameView, accountTypeView;
    private RelativeLayout yybLayout, authCodeLayout;
    private Button checkButton, loginButton;
    private LinearLayout timeLayout;
    private TextView timeView, clearButton;
    private Spinner yybSpinner;
    private YybAdapter yybAdapter = null;
    private IniFile tradeCfg;
    /**
     * Set by YybAdapter.getView when it draws the selected row; saveBusinessCode persists
     * selectedYybIndex, which stays -1 until a row has been drawn.
     */
    private String selectedYyb = "";
    private int selectedYybIndex = -1;
    /**
     * Current security-method value from config or the user's choice. Value 0 means an image
     * captcha checked locally, and 4 sends the auth input as safePwd. The binding-retry path in
     * handleResultMessage forces it to 1.
     */
    private int safeType;
    private CaptchaGenerator codeGenerator = new CaptchaGenerator();
    /**
     * Keys are 0..n-1 in config order, so get(i) acts as a list index; showAccountTypeDialog and
     * showAuthTypeDialog rely on this.
     */
    private SparseArray<AuthOption> accountTypes = new SparseArray<>();
    private SparseArray<AuthOption> authTypes = new SparseArray<>();
    TextWatcher accountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The clear button is shown only while the account field has text.
            if (s.length() > 0) {
                clearButton.setVisibility(View.VISIBLE);
            } else {
                clearButton.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Read from the ini in findViews; only value 1 shows the captcha row and makes checkAuthCode
     * compare it.
     */
    private int authCodeMode = -1;
    /**
     * Sent as the login bean type; value 7 is labelled as a customer number, and every other value
     * as a fund account.
     */
    private int accountType;
    private QlMobileApp qlApp;
    /**
     * Server entries passed to connectTrade; filterAddrs makes this either the single preferred
     * entry or every entry.
     */
    private List<String> tradeAddrs;
    private DialogUtils dialogUtils;
    private String protocolIndex;
    /**
     * True while the server chooser is open; showErrorDialog does nothing then. It is reset on a
     * choice, on dismiss and in connectTrade.
     */
    private boolean addrSelecting;
    /**
     * Opens broker selection; initBrokers registers it only while no broker is set or the trade
     * login flag is false.
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.rl_account) {
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
            }
        }
    };

    /**
     * Shows the account's risk text with its button config, or logs in straight away when the text
     * is empty. ForceRiskBJ and the pressed button key decide the outcome. Empty or "0": any key
     * except "0" logs in. "1": key "0" does nothing, "1"/"2" log in, and "3"/"4" open the
     * QQBIniURL target. "2": the same as "1", except key "0" only sends the key to the server, and
     * when MutualBJ is "1" keys "1"/"2" also send it before logging in.
     */
    private void showRiskInfo() {
        String riskStr = app.gpAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(riskStr)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", riskStr);
            bundle.putString("dialog_button", app.gpAccountInfo.mBasicInfo.MutualInfo);
            SdxDialogFragment dialogFragment = SdxDialogFragment.newInstance(bundle);
            String forceRiskBJ = app.gpAccountInfo.mBasicInfo.ForceRiskBJ;
            dialogFragment.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton dialogButton) {
                    dialogFragment.dismiss();
                    // For example, ForceRiskBJ "0" with key "2" calls doLogin; none of the later
                    // branches match, so nothing else runs.
                    if (TextUtils.isEmpty(forceRiskBJ) || "0".equals(forceRiskBJ)) {
                        //非强风险测额，则不作操作
                        if ("0".equals(dialogButton.key)) {
                            return;
                        }
                        doLogin();
                    }
                    if ("1".equals(forceRiskBJ)) {
                        if ("0".equals(dialogButton.key)) {
                            return;
                        }
                        if ("1".equals(dialogButton.key) || "2".equals(dialogButton.key)) {
                            doLogin();
                        }
                        // A URL beginning with "http" (which also covers "https") opens through
                        // ACTION_VIEW. Any other value is split on commas, and the first character
                        // of its second field becomes the protocol index. For example, "a,3x"
                        // gives "3". The value must therefore hold a comma followed by at least
                        // one character, because the split and substring sit outside the try.
                        if ("3".equals(dialogButton.key) || "4".equals(dialogButton.key)) {
                            //跳转网页或者跳转app内部页面
                            String mutualUrl = app.gpAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(mutualUrl)) {
                                if (mutualUrl.toLowerCase().startsWith("http") || mutualUrl.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    intent.setData(Uri.parse(mutualUrl));
                                    startActivity(intent);
                                    return;
                                }
                                String[] split = mutualUrl.split(",");
                                protocolIndex = split[1].substring(0, 1);
                                DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                try {
                                    Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("protical_index", protocolIndex);
                                    bundle.putInt("from_where", 2);
                                    intent.putExtras(bundle);
                                    // Request code 102; onActivityResult calls doLogin when
                                    // RiskCheckActivity returns RESULT_OK.
                                    startActivityForResult(intent, 102);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // Read only for the ForceRiskBJ "2" branch, where "1" adds a server
                    // notification before the button's action.
                    String mutualBJ = app.gpAccountInfo.mBasicInfo.MutualBJ;
                    if ("2".equals(forceRiskBJ)) {
                        if ("0".equals(dialogButton.key)) {
                            if ("1".equals(mutualBJ)) {
                                //发送交互信息
                                sendMutualInfo(dialogButton.key);
                            }
                        }
                        // sendMutualInfo only sends the query, so doLogin runs right away and does
                        // not wait for its reply.
                        if ("1".equals(dialogButton.key) || "2".equals(dialogButton.key)) {
                            if ("1".equals(mutualBJ)) {
                                //发送交互信息
                                sendMutualInfo(dialogButton.key);
                                doLogin();
                            } else {
                                doLogin();
                            }
                        }
                        if ("3".equals(dialogButton.key) || "4".equals(dialogButton.key)) {
                            //跳转网页或者跳转app内部页面
                            String mutualUrl = app.gpAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(mutualUrl)) {
                                if (mutualUrl.toLowerCase().startsWith("http") || mutualUrl.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    intent.setData(Uri.parse(mutualUrl));
                                    startActivity(intent);
                                    return;
                                }
                                String[] split = mutualUrl.split(",");
                                protocolIndex = split[1].substring(0, 1);
                                DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                try {
                                    Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("protical_index", protocolIndex);
                                    bundle.putInt("from_where", 2);
                                    intent.putExtras(bundle);
                                    startActivityForResult(intent, 102);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            });
            dialogFragment.show(getFragmentManager(), "riskInfo");
        } else {
            doLogin();
        }
    }

    /**
     * 检查验证码
     */
    private boolean checkAuthCode() {
        // Only the image captcha (safeType 0) is checked here; every other method passes unchecked
        // and its value goes out with the login request.
        if (safeType != 0) {
            return true;
        }
        String authCode = authCodeInput.getText().toString().trim();
        // When authCodeMode is not 1, the captcha row is hidden and this returns true even with
        // safeType 0.
        if (authCodeMode == 1) {
            if (authCode.length() < 1) {
                showMessageDialog("请输入验证码!");
                return false;
            }
            // The comparison is exact and case-sensitive. A wrong entry creates a new code, so the
            // same guess cannot be tried twice.
            if (!generatedCode.equals(authCode)) {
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
        // Makes a new 4-character code and shows its image on the captcha icon.
        generatedCode = codeGenerator.generateCode(4);
        authCodeIcon.setBackgroundDrawable(codeGenerator.createCaptchaImage(generatedCode));
        Bitmap bitmap = codeGenerator.createCaptchaImage(generatedCode).getBitmap();
        bitmap.recycle();
        // In debug builds with captcha mode the field is prefilled with the code; release builds
        // clear it. Debug builds with other methods leave the field unchanged.
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (safeType == 0) {
                authCodeInput.setText(generatedCode);
            }
        } else {
            authCodeInput.setText("");
        }
    }

    /**
     * 获取营业部code
     */
    private int getBusinessCode() {
        // Returns the branch index that saveBusinessCode stored, used as the spinner's first
        // selection.
        if (!TextUtils.isEmpty(qlApp.spUtils.getInt("Busines_Code") + "")) {
            return qlApp.spUtils.getInt("Busines_Code");
        } else {
            return 0;
        }
    }

    /**
     * loginType "1" makes the user change the command password first; success then arrives as flag
     * 25 in handleResultMessage.
     */
    private void doLogin() {
        if ("1".equals(qlApp.gpAccountInfo.mBasicInfo.loginType)) {
            showModifyPwdDialog();
        } else {
            qlApp.isGpLogin = true;
            finishLogin();
        }
    }

    /**
     * 读取登录配置文件
     */
    private void loadAccountConfig() {
        // Loaded lazily; applyBroker replaces it after switching broker config files.
        if (tradeCfg == null) {
            tradeCfg = qlApp.getTradeCfg();
        }
        // Each value is a list split by "|", and each entry is split by commas. Account types take
        // the label from field 1 and the value from field 2; security methods take the value from
        // field 3.
        String accountStr = tradeCfg.getValue("login", "账号类型", "");
        String authCodeStr = tradeCfg.getValue("login", "安全方式", "");
        // Stored on the app and sent in every login bean as fileVersion.
        qlApp.fileVersion = tradeCfg.getValue("base", "ver", "");

        // Splitting an empty string still yields one empty entry, so accountTypes always has an
        // element at index 0 for the fallback below.
        String[] accTypes = accountStr.split("\\|");
        accountTypes.clear();
        if (accTypes.length > 0) {
            for (int i = 0; i < accTypes.length; i++) {
                AuthOption type = new AuthOption();
                type.label = StringUtils.extractToken(accTypes[i], 1, ',');
                type.value = StringUtils.parseIntAtIndex(accTypes[i], 2, ',');
                StringUtils.parseIntAtIndex(accTypes[i], 3, ',');
                accountTypes.put(i, type);
            }
        }
        // A saved choice wins; -1 means none was saved, so the first configured type is used.
        int i = qlApp.spUtils.getIntWithDefault("account_type_gp", -1);
        if (i == -1) {
            i = accountTypes.get(0).value;
        }
        if (i == 7) {
            accountTypeView.setText("账户类型(客户号)");
        } else {
            accountTypeView.setText("账户类型(资金账号)");
        }
        accountType = i;

        String[] auths = authCodeStr.split("\\|");
        authTypes.clear();
        if (accTypes.length > 0) {
            for (int idx = 0; idx < auths.length; ++idx) {
                AuthOption type = new AuthOption();
                type.label = StringUtils.extractToken(auths[idx], 1, ',');
                type.value = StringUtils.parseIntAtIndex(auths[idx], 3, ',');
                StringUtils.parseIntAtIndex(auths[idx], 2, ',');
                authTypes.put(idx, type);
            }
        }
        // Security methods must be rebuilt before the branch spinner; both depend on the tradeCfg
        // just read.
        updateAuthCodeView();
        initBusinessSpinner();
    }

    /**
     * Removes the first stored slot among GP_Account0..GP_AccountCOUNTGP whose name matches, so
     * the same account is not stored twice, then saves it in a new slot. For example, with COUNTGP
     * 2 slots 0–2 are scanned, the account goes to GP_Account3, and 3 is persisted. Removed slots
     * leave gaps, which the null check skips.
     */
    private void saveAccount() {
        for (int i = 0; i < qlApp.COUNTGP + 1; i++) {
            if (AccountStore.loadAccount(gson, accountCache, "GP_Account" + i) != null) {
                if (TextUtils.equals(AccountStore.loadAccount(gson, accountCache, "GP_Account" + i).accName, account)) {
                    AccountStore.removeAccount(accountCache, "GP_Account" + i);
                    break;
                }
            }
        }
        saveAccountToStore();
        qlApp.spUtils.putInt("GPACCOUNTVELUE", qlApp.COUNTGP);
    }

    /**
     * Label/value pair used for both account types and security methods.
     */
    private class AuthOption {
        public String label = "";
        public int value;
    }

    /**
     * Chooses the active security method and sets up the auth field to match. A method of 0 shows
     * the captcha icon and a numeric field. Any other method hides the icon and uses a numeric
     * password field. With one configured method, the chooser button is hidden for captcha and
     * otherwise shows that method's label. With several, it stays visible so the user can switch.
     */
    private void updateAuthCodeView() {
        if (authTypes.size() > 0) {
            int type = qlApp.spUtils.getIntWithDefault("auth_code_gp", -1);
            if (type == -1) {
                type = authTypes.get(0).value;
            }
            // A single configured method overrides any saved choice.
            if (authTypes.size() == 1) {
                type = authTypes.get(0).value;
                if (authTypes.get(0).value == 0) {
                    //验证码
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    checkButton.setVisibility(View.GONE);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请口令验证码");
                    authCodeInput.setText("");
                    checkButton.setText(authTypes.get(0).label);
                }
            } else {
                //多安全方式类型
                for (int idx = 0; idx < authTypes.size(); ++idx) {
                    if (authTypes.get(idx).value == type) {
                        checkButton.setText(authTypes.get(idx).label);
                        break;
                    }
                }
                if (type == 0) {
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请输入口令验证码");
                    authCodeInput.setText("");
                }
            }
            //更新当前认证方式
            safeType = type;
        }
    }

    /**
     * Stores the branch index only when branch selection is enabled; getBusinessCode reads it back
     * on the next visit.
     */
    private void saveBusinessCode() {
        if (businessType == 1) {
            qlApp.spUtils.putInt("Busines_Code", selectedYybIndex);
        }
    }

    /**
     * Increments the counter first, so the new record goes into slot GP_Account<COUNTGP> after the
     * increment. The record holds the name, the password and one Shares entry for each holder
     * account in gdzhList.
     */
    private void saveAccountToStore() {
        qlApp.COUNTGP++;
        Account bean = new Account();
        String account = this.account;
        String password = this.password;
        bean.accName = account;
        bean.accPwd = password;
        for (AccountInfo.StockHolderInfo holderInfo : qlApp.gpAccountInfo.gdzhList) {
            String shareStr = holderInfo.gdzh;
            Shares shares = new Shares();
            shares.shaName = shareStr;
            bean.lst.add(shares);
        }
        AccountStore.saveAccount(bean, gson, accountCache, "GP_Account" + qlApp.COUNTGP);
    }

    /**
     * Records the current local time as "yyyy-MM-dd HH:mm:ss", stored encrypted under
     * login_time_gp.
     */
    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        String format = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        String date = sdf.format(new Date());
        DebugLog.logError("当前时间：" + date);
        qlApp.spUtils.putEncryptedString("login_time_gp", "" + date);
    }

    /**
     * 1 when the config asks for a branch, otherwise -1; the spinner and saveBusinessCode depend
     * on it.
     */
    private int businessType = -1; //营业部配置
    /**
     * 初始化营业部信息
     */
    private void initBusinessSpinner() {
        if (tradeCfg == null) {
            tradeCfg = qlApp.getTradeCfg();
        }
        // Only the exact text "yes" enables branch selection; a missing key defaults to "no".
        String isNeedStr = tradeCfg.getValue("login", "是否需要设置营业部", "no");
        if (TextUtils.equals(isNeedStr, "yes")) {
            businessType = 1;
        } else {
            businessType = -1;
        }
        if (businessType == 1) {
            yybLayout.setVisibility(View.VISIBLE);
            zhongtaiIni = qlApp.getTradZtMIniFile();
            // DepAccount gives the count, and keys dep1..depN (counted from 1) fill slots 0..N-1.
            // For example, a count of 2 maps dep1 to [0] and dep2 to [1].
            int count = zhongtaiIni.getInt("trade_zhongtai", "DepAccount", 0);
            depEntries = new String[count];
            for (int i = 0; i < count; i++) {
                int idx = i + 1;
                String key = "dep" + idx;
                String value = zhongtaiIni.getValue("trade_zhongtai", key, "");
                if (value.length() > 0) {
                    String broker = StringUtils.extractToken(value, 1, ',');
                    int code = StringUtils.parseIntAtIndex(value, 3, ',');
                    depEntries[i] = broker + "," + code;
                }
            }
            yybAdapter = new YybAdapter();
            yybSpinner.setAdapter(yybAdapter);
            // Restores the saved branch; the adapter then records it as active when that row is
            // drawn.
            yybSpinner.setSelection(getBusinessCode());
        } else {
            yybLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Spinner adapter over the static depEntries; getItem and getItemId both return the position.
     */
    private class YybAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return depEntries == null ? 0 : depEntries.length;
        }

        @Override
        public Object getItem(int arg0) {
            return arg0;
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup arg2) {
            ViewHolder holder = null;

            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.ql_spinner_yyb_item, arg2, false);
                holder = new ViewHolder();
                holder.textView = convertView.findViewById(R.id.tv_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // A null slot becomes "", which splits into one empty field and shows a blank label.
            // arr[1] is read only for non-null slots, which always hold "name,code".
            String[] arr = (depEntries[pos] == null ? "" : depEntries[pos]).split(",");
            // Selection is recorded while drawing. When the spinner draws its selected row, that
            // entry becomes active and its code goes into qlApp.yybCode, which sendLoginRequest
            // sends as code_yyb.
            if (pos == yybSpinner.getSelectedItemPosition() && depEntries[pos] != null) {
                selectedYyb = depEntries[pos];
                selectedYybIndex = pos;
                qlApp.yybCode = arr[1];
            }
            holder.textView.setText(arr[0] + "");

            return convertView;
        }

        public final class ViewHolder {
            public TextView textView;
        }
    }

    /**
     * 选择交易服务器
     */
    private void showAddressChooser() {
        // Lists the saved server entries by their second "|"-separated field and marks the one
        // equal to the current connection address. Nothing is shown when the list is missing or
        // empty.
        List<String> addrs = qlApp.spUtils.getStringList("addr_trade_gp");
        String currentAddr = qlApp.mConnectAddress.gpAddress;
        if (addrs == null || addrs.size() < 1) {
            return;
        }
        List<String> items = new ArrayList<>();
        int selectedIdx = 0;
        for (int i = 0, cnt = addrs.size(); i < cnt; ++i) {
            String item = StringUtils.extractToken(addrs.get(i), 2, '|');
            if (TextUtils.equals(addrs.get(i), currentAddr)) {
                item += " (当前连接服务器)";
                selectedIdx = i;
            }
            items.add(item);
        }
        addrSelecting = true;
        SingleChoiceDialog dialog = new SingleChoiceDialog(context);
        dialog.setDialogTitle("选择交易服务器");
        dialog.setData(items, selectedIdx, new SingleChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoiceSelected(String item, int position) {
                List<String> addr_list = new ArrayList<>();
                // A one-element list, so initGpTradeNet gets only the chosen server and connects
                // to it.
                addr_list.add(addrs.get(position));
                DebugLog.logInfo("address==选择==>" + addr_list.get(0));
                connectTrade(addr_list);
                addrSelecting = false;
            }
        });
        // Dismissing without a choice clears the flag, so later connection errors show again.
        dialog.setOnDismissListener(d -> addrSelecting = false);
        dialog.show();
    }

    /**
     * Shows the old/new/confirm command-password form; confirming runs modfiyPwd. The dialog is
     * not closed here, so the user can fix input after a toast.
     */
    private void showModifyPwdDialog() {
        View view = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        MultiFunctionDialog multiFunctionDialog = new MultiFunctionDialog(getActivity());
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
     * Marks the login, stores the unmasked account encrypted (initAdapter shows it masked later)
     * and saves it to the account list. It then starts the heartbeat, notifies subscribers and
     * records the time and branch before closing the host activity.
     */
    private void finishLogin() {
        qlApp.isGpLogin = true;
        qlApp.spUtils.putEncryptedString("account_gp", account);
        saveAccount();
        // The heartbeat starts on a new thread; the null checks skip it if the app or connection
        // is gone.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (app != null && app.mTradegpNet != null) {
                    app.mTradegpNet.startHeartbeat();
                    DebugLog.logDebug(TAG, "run: 开始发送心跳");
                }
            }
        }).start();

        EventBus.getDefault().post(new LoginEvent(2, 3));
        saveLoginTime();
        saveBusinessCode();
        getActivity().finish();
    }

    /**
     * Checks the original, new and confirm fields in that order and stops at the first problem
     * with a toast. New and confirm must match exactly after trimming. The new value is kept in
     * commandPassword so that flag 25 can write it into the account info.
     */
    public void modfiyPwd(View view) {
        EditText etPwd = view.findViewById(R.id.et_pwd);
        EditText etNewPwd = view.findViewById(R.id.et_newPwd);
        EditText etConfrimPwd = view.findViewById(R.id.et_confirmPwd);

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

        String confrimPwd = etConfrimPwd.getText().toString().trim();
        if (TextUtils.isEmpty(confrimPwd)) {
            showToast("请输入确认密码");
            return;
        }

        if (!TextUtils.equals(newPwd, confrimPwd)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        commandPassword = newPwd;
        sendModifyPwd(pwd, newPwd, 4);
    }

    /**
     * Any canceled result, from any request, closes the host activity, including backing out of
     * AuthCodeActivity. Result 577 carries a chosen account, which is kept unmasked and shown
     * masked with the cursor at the end.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == getActivity().RESULT_CANCELED) {
            getActivity().finish();
        } else if (resultCode == 577) {
            zjzhAccount = data.getStringExtra("account_gp_zjzh");
            accountInput.setText(StringUtils.maskMiddle(data.getStringExtra("account_gp_zjzh")));
            accountInput.setSelection(accountInput.getText().toString().trim().length());
        }
        // A successful RiskCheckActivity (request 102) continues the login that showRiskInfo
        // paused.
        if (requestCode == 102 && resultCode == Activity.RESULT_OK) {
            doLogin();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_login_trade) {
            // Checks run in this order: network, non-empty account, non-empty password, captcha.
            // Only then are device identifiers read.
            String user = accountInput.getText().toString().trim();
            password = pwdInput.getText().toString().trim();
            if (!DeviceInfoUtil.isNetworkAvailable(context)) {
                showMessageDialog("请检查网络是否连接!");
                return;
            }
            if (TextUtils.isEmpty(user)) {
                showToast("输入账户不能为空！");
                return;
            }
            // The account to send comes from StringUtils.fallbackIfMasked over the typed text and
            // the stored unmasked account.
            account = StringUtils.fallbackIfMasked(user, zjzhAccount);
            if (TextUtils.isEmpty(password)) {
                showToast("输入密码不能为空！");
                return;
            }
            if (!checkAuthCode()) {
                return;
            }

            // 检查读取设备权限
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                // Request code 122; onRequestPermissionsResult connects whether or not the
                // permission is granted.
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE},
                        122);
            } else {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
                qlApp.IMEI = DeviceInfoUtil.getImei(getActivity());
                qlApp.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                qlApp.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
                qlApp.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
                connectTrade(tradeAddrs);
            }
        } else if (id == R.id.layout_logingp_on) {
            timePopup = new LoginProgressPopup(getActivity(), 1);
            timePopup.setAnimationStyle(R.style.PopupAnimation);
            if (timePopup.isShowing()) {
                timePopup.dismiss();
            } else {
                timePopup.showAtLocation(timeLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                timePopup.isShowing();
                // The chosen minutes are shown, saved encrypted and copied to
                // qlApp.ProgressTimeGP.
                timePopup.setListener(new LoginProgressPopup.OnLoginListener() {
                    @Override
                    public void onLogin(String minute) {
                        timeView.setText(minute + "分钟");
                        qlApp.spUtils.putEncryptedString("ProgressTimeGP_progress", minute);
                        qlApp.ProgressTimeGP = minute;
                    }
                });
            }
        } else if (id == R.id.iv_yyb2) {
            yybSpinner.performClick();
        } else if (id == R.id.iv_user) {
            // Request code 1; the chosen account comes back in onActivityResult with result 577.
            Intent intent1 = new Intent(getActivity(), AccountManageActivity.class);
            intent1.putExtra("from_which_page_account", 14);
            startActivityForResult(intent1, 1);
        } else if (id == R.id.iv_authCode) {
            refreshAuthCode();
        } else if (id == R.id.iv_accType) {
            // The chooser opens only when there is more than one option; the same rule applies to
            // security methods below.
            if (accountTypes.size() <= 1) {
                return;
            }
            showAccountTypeDialog(accountTypes);
        } else if (id == R.id.bt_check) {
            if (authTypes.size() <= 1) {
                return;
            }
            showAuthTypeDialog(authTypes);
        } else if (id == R.id.tv_clear) {
            accountInput.setText("");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent brokersEvent) {
        BrokersInfo info = brokersEvent.getBrokers();
        if (info == null) {
            return;
        }
        applyBroker(info);
        qlApp.spUtils.putInt("brokers_code", info.qsdm);
        qlApp.spUtils.putEncryptedString("brokers_name", info.qsName);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                // When denied, fixed placeholder IDs and empty ICCID and line number are sent so
                // the login can still go ahead.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    qlApp.IMEI = DeviceInfoUtil.getImei(getActivity());
                    qlApp.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                    qlApp.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
                    qlApp.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
                    connectTrade(tradeAddrs);
                } else {
                    qlApp.IMEI = "NoPermissionGetIMEI";
                    qlApp.IMSI = "NoPermissionGetIMSI";
                    qlApp.ICCID = "";
                    qlApp.LINENUMBER = "";
                    connectTrade(tradeAddrs);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 绑定点击事件
     */
    protected void bindClicks() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        timeLayout.setOnClickListener(this);
        yybLayout.setOnClickListener(this);
        yybIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeIcon.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
    }

    /**
     * Builds the connection from the given entries; a null connection means no usable address, and
     * the loading dialog is dismissed. Setting the handler sends server replies to
     * handleResultMessage. Which of the two connect calls runs depends on checkWorker().
     */
    private void connectTrade(List<String> tradeAddrs) {
        addrSelecting = false;
        showLoading("登录中，请稍侯...");
        qlApp.initGpTradeNet(tradeAddrs);
        TradeConnection tradeConnection = qlApp.mTradegpNet;
        if (tradeConnection == null) {
            showToast("无股票交易连接地址");
            dismissLoading();
            return;
        }
        tradeConnection.setHandler(handler);
        DebugLog.logInfo(TAG, "是否断开连接：" + qlApp.mTradegpNet.checkWorker());
        if (!qlApp.mTradegpNet.checkWorker()) {
            qlApp.mTradegpNet.connectWithVersion();
        } else {
            qlApp.mTradegpNet.connectTrade("20090514.01");
        }
    }

    /**
     * Sends the pressed risk-dialog button key with the fund account and password from the login
     * reply; the reply goes to the same handler.
     */
    private void sendMutualInfo(String mutualValue) {
        app.mTradegpNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.mutualValue = mutualValue;
        app.mTradegpNet.querySdxG(sdxInfo);
    }

    /**
     * Uses the fund account and trade password from the login reply; success comes back as flag
     * 25.
     */
    private void sendModifyPwd(String pwd, String newPwd, int pwdType) {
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
     * Replaces any dialog already showing. Its OK button opens the server chooser as a way to
     * recover from a failed connection. It does nothing while that chooser is already open.
     */
    private void showErrorDialog(String msg) {
        if (addrSelecting) return;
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
                    showAddressChooser();
                    dialogUtils.dismiss();
                }

                @Override
                public void onClickCancel() {
                    dialogUtils.dismiss();
                }
            });
            dialogUtils.show();
        } catch (Exception e) {
            DebugLog.logError(TAG + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * Also sets qlApp and iniFile for later steps. When the ini SMS switch is 1 and no phone is
     * stored, it starts AuthCodeActivity with request 1; canceling that closes this screen through
     * onActivityResult.
     */
    @Override
    public int getLayoutId() {
        qlApp = app;
        iniFile = qlApp.getMIniFile();
        if (iniFile.getInt("SmsSwitch", "switch", 0) == 1) {
            String phone = qlApp.spUtils.getString2("phone");
            if (TextUtils.isEmpty(phone)) {
                Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
                intent.putExtra("from_which_page", 10);
                startActivityForResult(intent, 1);
            }
        }
        return R.layout.ql_activity_login_gp;
    }

    /**
     * The broker must be restored before loadAccountConfig, because applyBroker reloads tradeCfg.
     * The saved account is shown masked, with its unmasked value kept in zjzhAccount.
     */
    @Override
    public void initAdapter() {
        initBrokers();
        loadAccountConfig();
        titleView.setText(R.string.ql_gp_trade_login);
        String strAccount = app.spUtils.getString2("account_gp");
        if (!TextUtils.isEmpty(strAccount)) {
            zjzhAccount = strAccount;
            accountInput.setText(StringUtils.maskMiddle(strAccount));
            accountInput.setSelection(accountInput.getText().toString().trim().length());
        }
        // The captcha row and its first code appear only when authCodeMode is 1.
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }

        // The saved minutes win; otherwise the app's current ProgressTimeGP is shown.
        String progress = qlApp.spUtils.getString2("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(progress)) {
            timeView.setText(progress + "分钟");
            qlApp.ProgressTimeGP = progress;
        } else {
            timeView.setText(qlApp.ProgressTimeGP + "分钟");
        }
        // Servers come from the saved list, narrowed to the one matching the preferred address if
        // any entry contains it.
        tradeAddrs = qlApp.spUtils.getStringList("addr_trade_gp");
        String addr = qlApp.spUtils.getString2("select_addr_trade_gp");
        tradeAddrs = filterAddrs(tradeAddrs, addr);
    }

    /**
     * Reads authCodeMode, which initAdapter needs, and loads the saved-account counter so
     * saveAccount continues the slot numbering.
     */
    @Override
    public void findViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        authCodeMode = iniFile.getInt("LoginAuthCode", "authcode", 0);
        titleView = rootView.findViewById(R.id.tv_title);
        backView = rootView.findViewById(R.id.tv_back);
        brokerNameView = rootView.findViewById(R.id.tv_qs);
        brokerIcon = rootView.findViewById(R.id.iv_qsicon);
        accountInput = rootView.findViewById(R.id.et_user);
        pwdInput = rootView.findViewById(R.id.et_pwd);
        accountTypeView = rootView.findViewById(R.id.tv_type);
        loginButton = rootView.findViewById(R.id.btn_login_trade);
        timeLayout = rootView.findViewById(R.id.layout_logingp_on);
        timeView = rootView.findViewById(R.id.tv_logingp_minute);
        yybSpinner = rootView.findViewById(R.id.spinner_yyb);
        TextView yyb_tx = rootView.findViewById(R.id.tv_yyb);
        yybLayout = rootView.findViewById(R.id.rl_yyb_code);
        yybIcon = rootView.findViewById(R.id.iv_yyb2);
        userIcon = rootView.findViewById(R.id.iv_user);
        authCodeInput = rootView.findViewById(R.id.et_authCode);
        authCodeIcon = rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = rootView.findViewById(R.id.rl_login_authcode);
        clearButton = rootView.findViewById(R.id.tv_clear);
        accountCache = PreferenceHelper.getInstance(getActivity());
        qlApp.COUNTGP = qlApp.spUtils.getInt("GPACCOUNTVELUE");
        checkButton = rootView.findViewById(R.id.bt_check);
        accountInput.addTextChangedListener(accountWatcher);
        bindClicks();
    }

    /**
     * Does nothing unless the ini broker code is exactly 0; a missing key gives -1 and also
     * returns. A saved brokers_code of 0 means none was chosen, so the label asks the user to
     * choose one.
     */
    public void initBrokers() {
        int qsdm = iniFile.getInt("login", "qsdm", -1);
        if (qsdm != 0) {
            return;
        }
        if (qlApp.spUtils.getInt("brokers_code") != 0) {
            qlApp.mBrokersInfo = new BrokersInfo();
            qlApp.mBrokersInfo.qsdm = qlApp.spUtils.getInt("brokers_code");
            qlApp.mBrokersInfo.qsName = qlApp.spUtils.getString2("brokers_name");
            applyBroker(qlApp.mBrokersInfo);
        } else {
            brokerNameView.setText("请选择券商");
        }
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        if (qlApp.mBrokersInfo == null || !qlApp.isTradeLogin) {
            rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }


    /**
     * Counts occurrences of target, resuming each search one character after the last match. The
     * first pass turns -2 into -1, so the search starts at 0. For example, "a|b|c" with "|" gives
     * 2.
     */
    private int countOccurrences(String addrList, String target) {
        int count = 0;
        int idx = -2;
        while (idx != -1) {
            idx = (idx == -2) ? ((idx = 0) - 1) : idx;
            idx = addrList.indexOf(target, idx + 1);
            if (idx != -1)
                count++;
        }
        return count;
    }

    /**
     * what 100 carries a step in arg1: 0 is connected, 1 is login accepted, 25 is password
     * changed. 205 is a failed connection, 107 is a rejected login, and 102 is an error text in
     * obj. Every failure path refreshes the captcha.
     */
    @Override
    public void handleResultMessage(Message msg) {
        switch (msg.what) {
            case 100:
                int iFlag = msg.arg1;
                // Reads the password and auth input again in case they changed while connecting.
                if (iFlag == 0) {//登录
                    password = pwdInput.getText().toString().trim();
                    commandPassword = authCodeInput.getText().toString().trim();
                    requestLogin(account, password, accountType);
                } else if (iFlag == 1) {
                    dismissLoading();
                    AccountInfo.BasicInfo info = qlApp.gpAccountInfo.mBasicInfo;
                    info.safeType = safeType;
                    info.accountType = accountType;
                    info.PassWord = password;
                    info.CommandPassWord = commandPassword;
                    // With the sdx feature on, a non-empty AccountHint is shown first and
                    // showRiskInfo runs after it is closed; with the feature off, login finishes
                    // straight away.
                    if (app.gpSdxEnable) {
                        String sdxContent = app.gpAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(sdxContent)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", sdxContent);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));
                            SdxDialogFragment dialogFragment = SdxDialogFragment.newInstance(bundle);
                            dialogFragment.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                                @Override
                                public void onButtonClick(SdxDialogFragment.DialogButton dialogButton) {
                                    dialogFragment.dismiss();
                                    showRiskInfo();
                                }
                            });
                            dialogFragment.show(getFragmentManager(), "accounthint");
                        } else {
                            showRiskInfo();
                        }
                    } else {
                        doLogin();
                    }
                } else if (iFlag == 25) {
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    qlApp.gpAccountInfo.mBasicInfo.CommandPassWord = commandPassword;
                    qlApp.isGpLogin = true;
                    finishLogin();
                    saveLoginTime();
                    saveBusinessCode();
                    getActivity().finish();
                }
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

            // arg1 1 shows the connection error dialog; any other case shows obj as a toast when
            // it is a String.
            case 107:
                app.isGpLogin = false;
                dismissLoading();
                if (msg.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else if (msg.obj instanceof String) {
                    showToast((String) msg.obj);
                }
                refreshAuthCode();
                break;
            case 102:
                if (msg.obj instanceof String) {
                    String str = (String) msg.obj;
                    // When the ini broker code is 34 and the message reports a machine binding,
                    // login is retried once with safeType 1. The safeType != 1 check prevents a
                    // second retry, and the loading dialog stays up.
                    if (app.getMIniFile().getInt("login", "qsdm", 0) == 34
                            && str.contains("您的账户已做过机器绑定") && safeType != 1) {
                        DebugLog.logError("您的账户已做过机器绑定");
                        safeType = 1;
                        requestLogin(account, password, accountType); // 再次请求登录
                        break;
                    }
                    dismissLoading();
                    if (str.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        break;
                    }
                    // Avoids putting a message over the connection error dialog.
                    if (dialogUtils == null || !dialogUtils.isShowing()) {
                        showMessageDialog((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;
            default:
                break;
        }
    }

    /**
     * Preselects the row whose value equals safeType, defaulting to 0. The choice is saved under
     * auth_code_gp for updateAuthCodeView and changes the auth field the same way that method
     * does.
     */
    private void showAuthTypeDialog(SparseArray<AuthOption> options) {
        String[] items = new String[options.size()];
        int sel = 0;
        for (int i = 0; i < options.size(); ++i) {
            if (options.get(i).value == safeType) {
                sel = i;
            }
            items[i] = options.get(i).label;
        }
        MultiFunctionDialog multiFunctionDialog = new MultiFunctionDialog(getActivity());
        multiFunctionDialog.showListWithSelection(items, sel, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int position) {
                qlApp.spUtils.putInt("auth_code_gp", options.get(position).value);
                safeType = options.get(position).value;
                if (options.get(position).value == 0) {
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeInput.setHint("请输入验证码");
                    refreshAuthCode();
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请输入口令验证码");
                    authCodeInput.setText("");
                }
                checkButton.setText(item);
            }
        });
        multiFunctionDialog.show();
    }

    /**
     * Preselects the row matching accountType, defaulting to 0. The choice is saved under
     * account_type_gp, which loadAccountConfig restores, and the label is updated.
     */
    private void showAccountTypeDialog(SparseArray<AuthOption> options) {
        String[] items = new String[options.size()];
        int sel = 0;
        for (int i = 0; i < options.size(); ++i) {
            if (options.get(i).value == accountType) {
                sel = i;
            }
            items[i] = options.get(i).label;
        }
        MultiFunctionDialog multiFunctionDialog = new MultiFunctionDialog(getActivity());
        multiFunctionDialog.showListWithSelection(items, sel, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int position) {
                qlApp.spUtils.putInt("account_type_gp", options.get(position).value);
                accountType = options.get(position).value;
                if (options.get(position).value == 7) {
                    accountTypeView.setText("账户类型(客户号)");
                } else {
                    accountTypeView.setText("账户类型(资金账号)");
                }
            }
        });
        multiFunctionDialog.show();
    }

    /**
     * 请求登录
     *
     * @param zjzh     资金账号
     * @param tradePwd 密码
     * @param type     账户类型
     */
    public void requestLogin(String zjzh, String tradePwd, int type) {
        // Reads the device IP and sends the request inside CallbackUtil.execute.
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                String ipAddress = DeviceInfoUtil.getIpAddress();
                sendLoginRequest(zjzh, tradePwd, type, ipAddress);
            }
        });
    }

    /**
     * Fills the login bean from the arguments, stored phone, device identifiers, active branch
     * code and config version. The auth input goes out as safePwd only for safeType 4; every other
     * method sends an empty string. The bean is then stored encrypted as JSON under gplogin_info.
     */
    private void sendLoginRequest(String zhanghao, String pwd, int accountType, String ip) {
        qlApp.mTradegpNet.setHandler(handler);
        TradeLoginBean bean = new TradeLoginBean();
        bean.type = accountType;
        bean.att = 0;
        bean.market = 0;
        bean.account = zhanghao;
        bean.tradePwd = pwd;
        bean.phone = qlApp.spUtils.getString2("phone");
        bean.ip = ip;
        bean.mac = DeviceInfoUtil.getMacAddress2(getActivity());
        bean.imei = qlApp.IMEI;
        bean.imsi = qlApp.IMSI;
        bean.iccid = qlApp.ICCID;
        bean.lineNumber = qlApp.LINENUMBER;
        bean.version = "V5.4.0.63(20210309)";
        bean.code_yyb = qlApp.yybCode;
        bean.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;
        if (safeType == 4) {
            bean.safeType = safeType;
            String safePWD = authCodeInput.getText().toString().trim();
            bean.safePwd = safePWD;
        } else {
            bean.safeType = safeType;
            bean.safePwd = "";
        }
        bean.fileVersion = qlApp.fileVersion;
        qlApp.mTradegpNet.login(bean);
        qlApp.spUtils.putEncryptedString("gplogin_info", new Gson().toJson(bean));
    }

    /**
     * Shows the broker's name and its icon "appicon_<qsdm>" from mipmap, using the default icon
     * when the lookup returns 0. It then collects server entries from the saved addr_list and the
     * bundled brokers.cfg. Entries containing the broker name are kept, except those marked as
     * options (期权). The merged list is saved and tradeCfg is reloaded for the new broker.
     */
    private void applyBroker(BrokersInfo brokersInfo) {
        brokerNameView.setText(brokersInfo.qsName);
        qlApp.mBrokersInfo = brokersInfo;
        String imgfile = "appicon_" + brokersInfo.qsdm;
        int imgId = getResources().getIdentifier(imgfile, "mipmap", context.getPackageName());
        DebugLog.logInfo(TAG, "imgId:" + imgId);
        brokerIcon.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);
        HashSet<String> addrSet = new HashSet<>();
        String addrList = qlApp.spUtils.getString2("addr_list");
        if (!TextUtils.isEmpty(addrList)) {
            DebugLog.logInfo(TAG, "serverAddrList=" + addrList);
            // The number of "|" characters bounds the keys addr1..addrN, and the loop stops at the
            // first missing key.
            int cnt = countOccurrences(addrList, "|");
            for (int it = 1; it <= cnt; ++it) {
                String item = StringUtils.extractField(addrList, "addr" + it, '=', ',');
                if (TextUtils.isEmpty(item)) {
                    break;
                } else if (item.contains(brokersInfo.qsName) && !item.contains("期权")) {
                    DebugLog.logInfo(TAG, "serveraddr:" + item);
                    addrSet.add(item);
                }
            }
        }
        IniFile config = new IniFile();
        String cfg = config.readAsset(context, "brokers.cfg");
        config.parse(cfg);
        addrList = config.getValue("addr_list", "add", "");
        DebugLog.logInfo(TAG, "addrList=" + addrList);
        int cnt = countOccurrences(addrList, "|");
        for (int it = 1; it <= cnt; ++it) {
            String item = StringUtils.extractField(addrList, "addr" + it, '=', ',');
            if (TextUtils.isEmpty(item)) {
                break;
            } else if (item.contains(brokersInfo.qsName) && !item.contains("期权")) {
                DebugLog.logInfo(TAG, "localaddr:" + item);
                addrSet.add(item);
            }
        }
        List<String> addrs = new ArrayList<>();
        // The HashSet drops entries found in both sources, so the saved list has no fixed order.
        addrs.addAll(addrSet);
        for (String item : addrs) {
            DebugLog.logInfo(TAG, "Final addr--->" + item);
        }
        qlApp.spUtils.putStringList(addrs, "addr_trade_gp");
        tradeAddrs = filterAddrs(addrs, qlApp.spUtils.getString2("select_addr_trade_gp"));
        DebugLog.logInfo(TAG, "读取配置文件:trade_server" + brokersInfo.qsdm + ".ini");
        // After resetConfigurationFile, getTradeCfg returns the new broker's config, and
        // loadAccountConfig rebuilds the choices from it.
        qlApp.resetConfigurationFile();
        tradeCfg = qlApp.getTradeCfg();
        loadAccountConfig();
    }

    /**
     * Returns a one-element list with the first entry containing filter, or the input list itself
     * when filter is empty or nothing matches. For example, "B" over ["A1","B2","B3"] gives
     * ["B2"].
     */
    private List<String> filterAddrs(List<String> addrs, String filter) {
        List<String> addr_list = new ArrayList<>();
        if (!TextUtils.isEmpty(filter)) {
            for (String item : addrs) {
                if (item.contains(filter)) {
                    addr_list.add(item);
                    break;
                }
            }
        }
        if (addr_list.size() == 0)
            return addrs;
        return addr_list;
    }
}
