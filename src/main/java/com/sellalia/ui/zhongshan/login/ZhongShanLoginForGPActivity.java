/*
 * Runs the stock-trading login screen: it reads the login options (account types, security modes
 * and business departments) from trade configuration files, collects the account, password and
 * captcha or token, and connects to a trade server taken from a stored address list. Server
 * replies come back through onMessage as numbered messages. Code 100 with arg1 0 means the
 * connection is up and sends the login request; arg1 1 means login succeeded and leads through
 * optional hint and risk dialogs to continueLogin; arg1 25 means the token was changed.
 * startTradeSession then stores the account, starts a heartbeat on a background thread and routes
 * by the caller's fromPage value. Choosing a broker, either by event or from a saved preference,
 * rebuilds the address list and reloads the configuration through applyBroker.
 */
package com.sellalia.ui.zhongshan.login;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.view.WindowManager;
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
import com.sellalia.common.app.IClickCallBack;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseActivity;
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
import com.sellalia.main.activity.AccountManageActivity;
import com.sellalia.main.activity.AuthCodeActivity;
import com.sellalia.main.activity.TradeActivity;
import com.sellalia.options.activity.LockUnlockActivity;
import com.sellalia.policy.activity.QLPolicyTradeActivity;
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
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 登录
 */
public class ZhongShanLoginForGPActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = ZhongShanLoginForGPActivity.class.getSimpleName();

    /**
     * Holds the caller's "from_which_page" extra, or -1 when it is absent. startTradeSession and
     * setCancelResult use it to decide whether to set a result, open another screen or only
     * finish. For example, 2 returns RESULT_OK and 14 opens TradeActivity on tab index 1.
     */
    private int fromPage = -1;
    public Gson gson = new Gson();
    /**
     * Holds business department entries as "name,code" strings, built by initBusinessSpinner and
     * read by YybAdapter. Because the field is static it is shared by every instance of this
     * activity. An entry stays null when its ini line is empty.
     */
    private static String[] depItems = null;
    private TextView titleView;
    private TextView backView;
    private EditText accountEdit;
    private EditText passwordEdit;
    private TextView accountTypeView;
    private Button loginButton;
    private LinearLayout timeLayout;
    private TextView minuteView;
    private Spinner yybSpinner;

    private YybAdapter yybAdapter = null;

    /**
     * Set to 1 when the trade config value "是否需要设置营业部" is "yes", otherwise -1. It controls whether
     * the department row is shown and whether saveBusinessCode stores the selected index.
     */
    private int needBusinessDept = -1;
    /**
     * Written only by YybAdapter.getView when it renders the row the spinner has selected,
     * together with selectedDepIndex.
     */
    private String selectedDep = "";
    private int selectedDepIndex = -1;
    TextWatcher accountWatcher;
    private RelativeLayout yybLayout;
    /**
     * Read from the main ini key "LoginAuthCode"/"authcode". Only the value 1 shows the captcha
     * layout and makes checkAuthCode compare the typed input against authCode.
     */
    private int authCodeMode = -1;
    private ImageView yybIcon;
    private ImageView accountPickIcon;
    LoginProgressPopup timePopup;
    /**
     * Generates the local captcha. authCode keeps the last code it produced, so refreshAuthCode
     * has to run before checkAuthCode can match anything.
     */
    private CaptchaGenerator captchaUtils = new CaptchaGenerator();
    private ImageView authCodeImage;
    private String authCode;
    private RelativeLayout authCodeLayout;
    private EditText authCodeEdit;
    /**
     * Holds the full account. The edit box shows StringUtils.maskMiddle of this value, so the
     * login click passes both the typed text and this field to StringUtils.fallbackIfMasked to get
     * the account to send.
     */
    private String savedAccount;
    /**
     * Loaded lazily from app.getTradeCfg(); applyBroker replaces it after the broker's
     * configuration file is reset.
     */
    private IniFile tradeCfg = null;

    /**
     * Account types and security modes are keyed 0 to n-1 in the order they appear in the config,
     * each with a display label and a numeric code.
     */
    private SparseArray<OptionItem> accountTypes = new SparseArray<>();
    private SparseArray<OptionItem> authTypes = new SparseArray<>();

    /**
     * The account type code sent in the login bean; code 7 is labelled as a customer number and
     * every other code as a fund account.
     */
    private int accountType;
    /**
     * The code of the chosen security mode. Code 0 means the local captcha image, any other code
     * means token entry, and only code 4 sends the typed token as safePwd.
     */
    private int safeType;
    private String account;
    private String password;
    /**
     * The token text read when the connection comes up, or the new token from the change dialog.
     * It is copied into the account info after a successful login.
     */
    private String commandPwd;
    private QlMobileApp mobileApp;
    private TextView brokerNameView;
    private ImageView brokerIcon;
    private TextView clearButton;
    public PreferenceHelper fileStore;
    private Button authTypeButton;
    /**
     * The server addresses handed to connectTrade, already narrowed by filterAddresses to the
     * entry that matches the user's saved server choice, when there is one.
     */
    private List<String> addrList;
    private DialogUtils dialog;
    /**
     * True while the server picker is open. showErrorDialog checks it so that a connection failure
     * does not stack an error dialog on top of the picker.
     */
    private boolean addrDialogShowing;
    protected IniFile zhongtaiIni;

    /**
     * On cancel, a caller with fromPage 2 gets RESULT_CANCELED; every other caller is told through
     * an EventBus LoginEvent(0).
     */
    private void setCancelResult() {
        if (fromPage == 2) {
            setResult(RESULT_CANCELED);
        } else {
            EventBus.getDefault().post(new LoginEvent(0));
        }
    }

    /**
     * Completes a successful login. It marks the stock session as logged in, records the account
     * and starts the heartbeat, then either reports back to the caller or opens the next screen.
     * Last, it saves the login time and department and closes this screen.
     */
    private void startTradeSession() {
        DebugLog.logInfo(TAG, "fromWhere:" + fromPage);
        // The account is stored encrypted under "account_gp", which is the value initListener
        // pre-fills on the next visit unless the caller passes an account.
        app.spUtils.putEncryptedString("account_gp", account);
        app.isGpLogin = true;
        saveAccountRecord();
        // The heartbeat is started on a new thread so that the session start does not run on the
        // UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mobileApp.mTradegpNet.startHeartbeat();
                DebugLog.logDebug(TAG, "run: 开始发送心跳");
            }
        }).start();
        // Routes by fromPage: 2 and 9 set RESULT_OK, 10 sets result code 988, 5 opens
        // LockUnlockActivity, 14 opens TradeActivity on tab 1 and 18 opens policy trading. Any
        // other value just falls through to finish.
        if (fromPage == 2) {
            setResult(RESULT_OK);
        } else if (fromPage == 3) {
            finish();
        } else if (fromPage == 5) {
            startActivity(new Intent(this, LockUnlockActivity.class));
        } else if (fromPage == 10) {
            setResult(988);
        } else if (fromPage == 9) {
            setResult(RESULT_OK);
        } else if (fromPage == 14) {
            Intent intent = new Intent(this, TradeActivity.class);
            intent.putExtra("trade_index", 1);
            startActivity(intent);
        } else if (fromPage == 18) {
            QlMobileApp qlApp = app;
            // For policy trading, the option account holder name must equal the stock account
            // holder name. If they differ, the stock login is revoked, pending requests are
            // cancelled, and the method returns before saving the time or finishing, so the user
            // stays on this screen.
            if (!TextUtils.equals(qlApp.qqAccountInfo.mBasicInfo.NAME, qlApp.gpAccountInfo.mBasicInfo.NAME)) {
                showToastMessage("期权与股票账户不一致");
                qlApp.isGpLogin = false;//强制登录为未登录
                qlApp.mTradegpNet.cancelPending();
                return;
            }
            // This activity's own intent is reused, so every extra it arrived with is passed on to
            // QLPolicyTradeActivity.
            Intent intent = getIntent();
            intent.setClass(this, QLPolicyTradeActivity.class);
            startActivity(intent);
        }
        saveLoginTime();
        saveBusinessCode();
        finish();
    }

    /**
     * Shows the server-supplied RiskInfo text before login completes; when that text is empty,
     * login continues at once. The dialog buttons are described by MutualInfo. Keys "1" and "2"
     * continue the login, while "3" and "4" open QQBIniURL.
     */
    private void showRiskDialog() {
        String RiskInfo = mobileApp.gpAccountInfo.mBasicInfo.RiskInfo;
        if (TextUtils.isEmpty(RiskInfo)) {
            continueLogin();
        } else {
            //提示信息
            Bundle args = new Bundle();
            args.putString("dialog_content", RiskInfo);
            args.putString("dialog_button", mobileApp.gpAccountInfo.mBasicInfo.MutualInfo);
            final SdxDialogFragment sdxDialogFragment = SdxDialogFragment.newInstance(args);
            sdxDialogFragment.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                    sdxDialogFragment.dismiss();
                    if ("1".equals(button.key) || "2".equals(button.key)) {
                        continueLogin();
                    } else if ("3".equals(button.key) || "4".equals(button.key)) {
                        String qqbiniUrl = mobileApp.gpAccountInfo.mBasicInfo.QQBIniURL;
                        if (!TextUtils.isEmpty(qqbiniUrl)) {
                            // An address starting with "http" opens in a viewer through
                            // ACTION_VIEW. Any other value is treated as a comma-separated list,
                            // and the first character of its second field is passed on.
                            if (qqbiniUrl.toLowerCase().startsWith("http") || qqbiniUrl.toLowerCase().startsWith("https")) {
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.VIEW");
                                Uri content_url = Uri.parse(qqbiniUrl);
                                intent.setData(content_url);
                                startActivity(intent);
                            } else {
                                String[] protocols = qqbiniUrl.split(",");
                                String mProticalIndex = protocols[1].substring(0, 1);
                                DebugLog.logDebug(TAG, "mutualInfoClick: " + mProticalIndex);
                                try {
                                    // RiskCheckActivity is started with request code 101;
                                    // onActivityResult continues the login only when that request
                                    // returns RESULT_OK.
                                    Intent intent = new Intent(ZhongShanLoginForGPActivity.this, RiskCheckActivity.class);
                                    Bundle extras = new Bundle();
                                    extras.putString("protical_index", mProticalIndex);
                                    extras.putInt("from_where", 2);
                                    intent.putExtras(extras);
                                    ZhongShanLoginForGPActivity.this.startActivityForResult(intent, 101);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            });
            sdxDialogFragment.show(getSupportFragmentManager(), "riskInfo");
        }
    }

    /**
     * Returns true without checking when a token mode is active (safeType other than 0) or captcha
     * mode is off. Otherwise the input must be non-empty and exactly equal to authCode. A wrong
     * code triggers a new captcha, so every retry is made against a fresh code.
     */
    private boolean checkAuthCode() {
        if (safeType != 0) {
            return true;
        } else {
            String sCheckAuth = authCodeEdit.getText().toString()
                    .trim();
            if (authCodeMode != 1) {
                return true;
            } else {
                if (sCheckAuth.length() < 1) {
                    showToast("请输入验证码!");
                    return false;
                }
                if (!authCode.equals(sCheckAuth)) {
                    showToast("验证码不正确!");
                    refreshAuthCode();
                    return false;
                }
                return true;
            }

        }
    }

    /**
     * Makes a new 4-character code and sets its rendered image as the captcha view's background.
     */
    private void refreshAuthCode() {
        authCode = captchaUtils.generateCode(4);
        authCodeImage.setBackgroundDrawable(captchaUtils
                .createCaptchaImage(authCode));
        captchaUtils.createCaptchaImage(authCode).getBitmap()
                .recycle();
        // In debug builds with captcha mode, the box is pre-filled with the code. In other builds
        // the box is cleared, and it is also cleared in token mode.
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (safeType == 0) {
                authCodeEdit.setText(authCode);
            }
        } else {
            authCodeEdit.setText("");
        }
    }

    /**
     * Returns the department index that saveBusinessCode stored under "Busines_Code";
     * initBusinessSpinner uses it as the spinner's starting selection.
     */
    private int getSavedBusinessCode() {
        String code = app.spUtils.getInt("Busines_Code") + "";
        if (TextUtils.isEmpty(code)) {
            return 0;
        } else {
            return app.spUtils.getInt("Busines_Code");
        }
    }

    /**
     * A server loginType of "1" forces the token-change dialog before trading is entered; its
     * success comes back as message 100 with arg1 25. Any other value finishes the login directly.
     */
    private void continueLogin() {
        if ("1".equals(app.gpAccountInfo.mBasicInfo.loginType)) {
            showChangePwdDialog();
        } else {
            app.isGpLogin = true;
            startTradeSession();
        }
    }

    /**
     * Parses the "login" section of the trade config into accountTypes and authTypes. Entries are
     * separated by '|' and fields by ','. For account types the label is taken as field 1 and the
     * code as field 2; for security modes the label is field 1 and the code is field 3.
     */
    private void loadTradeConfig() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String accTypeTemp = tradeCfg
                .getValue("login", "账号类型", "");
        String AuthCodeTemp = tradeCfg.getValue("login", "安全方式", "");
        // The config's "base"/"ver" value becomes app.fileVersion, which sendLoginRequest sends as
        // fileVersion.
        app.fileVersion = tradeCfg.getValue("base", "ver", "");

        String[] s = accTypeTemp.split("\\|");
        accountTypes.clear();
        if (s.length > 0) {
            for (int i = 0; i < s.length; i++) {
                OptionItem item = new OptionItem();
                item.label = StringUtils.extractToken(s[i], 1, ',');
                item.code = StringUtils.parseIntAtIndex(s[i], 2, ',');
                StringUtils.parseIntAtIndex(s[i], 3, ',');

                accountTypes.put(i, item);
            }
        }

        // A type saved under "account_type_gp" takes priority. A value of -1 means none was ever
        // chosen, and then the first config entry's code is used.
        int default_account_type = app.spUtils.getIntWithDefault("account_type_gp", -1);
        if (default_account_type == -1) {
            default_account_type = accountTypes.get(0).code;
        }
        if (default_account_type == 7) {
            accountTypeView.setText("账户类型(客户号)");
        } else {
            accountTypeView.setText("账户类型(资金账号)");
        }

        accountType = default_account_type;

        String[] s1 = AuthCodeTemp.split("\\|");
        authTypes.clear();
        if (s.length > 0) {
            for (int i = 0; i < s1.length; i++) {
                OptionItem item = new OptionItem();
                item.label = StringUtils.extractToken(s1[i], 1, ',');
                item.code = StringUtils.parseIntAtIndex(s1[i], 3, ',');
                StringUtils.parseIntAtIndex(s1[i], 2, ',');

                authTypes.put(i, item);
            }
        }
        // Once both lists are rebuilt, the security-mode view and the department spinner are
        // refreshed from them.
        updateAuthCodeView();
        initBusinessSpinner();
    }

    /**
     * Scans slots "GP_Account0" through "GP_Account"+COUNTGP and removes the first one whose
     * accName equals the current account, so logging in again does not store a duplicate.
     * saveGpAccount then appends a new record, and the new count is saved under "GPACCOUNTVELUE",
     * which initParams reads back into app.COUNTGP.
     */
    private void saveAccountRecord() {
        for (int i = 0; i < app.COUNTGP + 1; i++) {
            if (null != AccountStore.loadAccount(gson, fileStore, "GP_Account" + i)) {
                if (TextUtils.equals(AccountStore.loadAccount(gson, fileStore, "GP_Account" + i).accName, account)) {
                    AccountStore.removeAccount(fileStore, "GP_Account" + i);
                    break;
                }
            }
        }

        saveGpAccount();
        app.spUtils.putInt("GPACCOUNTVELUE", app.COUNTGP);
    }

    /**
     * Chooses the starting security mode: the one saved under "auth_code_gp", otherwise the first
     * entry. When the config has exactly one mode, that mode is forced. Code 0 gives numeric
     * captcha input with the image shown; any other code hides the image and uses hidden-digit
     * token input. The result goes to safeType. An empty mode list leaves safeType and the views
     * unchanged.
     */
    private void updateAuthCodeView() {
        if (authTypes.size() > 0) {
            int default_code = app.spUtils.getIntWithDefault(
                    "auth_code_gp", -1);
            if (default_code == -1) {
                default_code = authTypes.get(0).code;
            }
            // With a single mode there is nothing to choose between, so in captcha mode the
            // selector button is hidden.
            if (authTypes.size() == 1) {
                default_code = authTypes.get(0).code;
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
            } else {
                // With several modes, the button shows the label of the mode whose code matches
                // the default. If none matches, the button text stays as it was.
                for (int j = 0; j < authTypes.size(); j++) {
                    if (authTypes.get(j).code == default_code) {
                        authTypeButton.setText(authTypes.get(j).label);
                        break;
                    }
                }
                if (default_code == 0) {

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
            }
            safeType = default_code;

        }
    }

    /**
     * The index is saved only when departments are in use, so getSavedBusinessCode can restore the
     * spinner position later.
     */
    private void saveBusinessCode() {
        if (needBusinessDept == 1) {
            app.spUtils.putInt("Busines_Code", selectedDepIndex);
        }
    }

    /**
     * The count is increased before the record is written. For example, with COUNTGP at 3 the
     * record is saved as "GP_Account4". Each record holds the account, the password and one Shares
     * entry for each shareholder account in gdzhList.
     */
    private void saveGpAccount() {
        app.COUNTGP++;
        String sAccount = account;
        String sPwd = password;

        Account act = new Account();
        act.accName = sAccount;
        act.accPwd = sPwd;
        List<AccountInfo.StockHolderInfo> gdzhList = app.gpAccountInfo.gdzhList;
        for (AccountInfo.StockHolderInfo info2 : gdzhList) {
            String gdzh = info2.gdzh;
            Shares sha = new Shares();
            sha.shaName = gdzh;
            act.lst.add(sha);
        }
        AccountStore.saveAccount(act, gson, fileStore, "GP_Account" + app.COUNTGP);
    }

    /**
     * Saves the current local time as "yyyy-MM-dd HH:mm:ss", encrypted, under "login_time_gp".
     */
    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = format.format(new Date());
        DebugLog.logError("当前时间：" + date);
        app.spUtils.putEncryptedString("login_time_gp", date + "");
    }

    /**
     * Reads the department count from "DepAccount" in the "trade_zhongtai" section, then reads
     * keys dep1 to depN, where N is that count. For example, DepAccount=2 reads dep1 into
     * depItems[0] and dep2 into depItems[1], each stored as "name,code" using fields 1 and 3 of
     * the line.
     */
    private void initBusinessSpinner() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String businessStr = tradeCfg.getValue("login",
                "是否需要设置营业部", "no");
        if (TextUtils.equals(businessStr, "yes")) {
            needBusinessDept = 1;
        } else {
            needBusinessDept = -1;
        }
        if (needBusinessDept == 1) {
            yybLayout.setVisibility(View.VISIBLE);
            zhongtaiIni = app.getTradZtMIniFile();
            int depNum = zhongtaiIni.getInt("trade_zhongtai", "DepAccount",
                    0);
            depItems = new String[depNum];

            for (int i = 0; i < depNum; i++) {
                String depName = "dep" + (i + 1);
                String s;
                s = zhongtaiIni.getValue("trade_zhongtai", depName, "");

                if (s.length() > 0) {
                    String name = StringUtils.extractToken(s, 1, ',');
                    int ygCode = StringUtils.parseIntAtIndex(s, 3, ',');
                    depItems[i] = name + "," + ygCode;
                }
            }

            yybAdapter = new YybAdapter();
            yybSpinner.setAdapter(yybAdapter);

            // Restores the saved department index. Rendering the selected row then sets
            // app.yybCode.
            yybSpinner.setSelection(getSavedBusinessCode());
        } else {
            yybLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Spinner adapter over the static depItems array. getItem returns the position itself rather
     * than an entry.
     */
    private class YybAdapter extends BaseAdapter {
        public final class ViewHolder {
            public TextView tvTextView;
        }

        @Override
        public int getCount() {
            if (depItems == null) {
                return 0;
            }
            return depItems.length;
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
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            final YybAdapter.ViewHolder holder;
            if (convertView == null) {
                holder = new YybAdapter.ViewHolder();
                convertView = LayoutInflater.from(appContext).inflate(R.layout.ql_spinner_yyb_item, parent, false);
                holder.tvTextView = convertView.findViewById(R.id.tv_text);
                convertView.setTag(holder);
            } else {
                holder = (YybAdapter.ViewHolder) convertView.getTag();
            }
            // 显示的条目即当前选中的营业部
            String[] deps = (depItems[position] == null ? "" : depItems[position]).split(",");
            // Rendering the selected row is also what records the selected department and sets
            // app.yybCode, which sendLoginRequest sends as code_yyb. So the chosen department
            // reaches the login request only after that row has been drawn.
            if (position == yybSpinner.getSelectedItemPosition() && depItems[position] != null) {
                selectedDep = depItems[position];
                selectedDepIndex = position;
                app.yybCode = deps[1];
            }
            holder.tvTextView.setText(deps[0] + "");
            return convertView;
        }
    }

    /**
     * Shows the stored "addr_trade_gp" entries by their second '|'-separated field, marks and
     * pre-selects the one equal to the current server, and connects immediately using only the
     * picked entry. With an empty list no dialog is shown.
     */
    private void showAddressPicker() {
        List<String> addrList = app.spUtils.getStringList("addr_trade_gp");
        String address = app.mConnectAddress.gpAddress;
        if (addrList == null || addrList.size() < 1) {
            return;
        }
        List<String> addrArrayList = new ArrayList<>();
        int index = 0;
        int selectedIndex = 0;
        for (String info : addrList) {
            String addr = StringUtils.extractToken(info, 2, '|');
            if (TextUtils.equals(info, address)) {
                addr += " (当前连接服务器)";
                selectedIndex = index;
            }
            addrArrayList.add(addr);
            index++;
        }
        addrDialogShowing = true;
        final SingleChoiceDialog choiceDialog = new SingleChoiceDialog(this);
        choiceDialog.setDialogTitle("选择交易服务器");
        choiceDialog.setData(addrArrayList, selectedIndex,
                new SingleChoiceDialog.OnChoiceListener() {
                    @Override
                    public void onChoiceSelected(String msg, int which) {
                        // The listener reads the local list loaded at the top of this method, not
                        // the addrList field, so the connection uses the unfiltered entry at the
                        // tapped index.
                        List<String> addrArray = new ArrayList<>();
                        addrArray.add(addrList.get(which));
                        DebugLog.logInfo("address==选择==>" + addrArray.get(0));
                        connectTrade(addrArray);
                        addrDialogShowing = false;
                    }
                });
        // Closing the dialog without a choice also clears the flag, so later connection errors can
        // show their dialog again.
        choiceDialog.setOnDismissListener(d -> addrDialogShowing = false);
        choiceDialog.show();
    }

    /**
     * The inflated layout supplies the old, new and confirm token fields, and its confirm action
     * runs modfiyPwd.
     */
    private void showChangePwdDialog() {
        final View view = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);

        MultiFunctionDialog confirmDialog = new MultiFunctionDialog(this);
        confirmDialog.setDialogTitle("修改口令");
        confirmDialog.showCustomView(view, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String msg, int which) {
                modfiyPwd(view);
            }
        });
        confirmDialog.show();
    }

    /**
     * Requires all three fields to be non-empty and the new value to equal the confirmation. It
     * then keeps the new token in commandPwd and sends a change request with type 4. Success
     * arrives as message 100 with arg1 25.
     */
    public void modfiyPwd(View view) {
        EditText pwdEdit = view.findViewById(R.id.et_pwd);
        EditText newPwdEdit = view.findViewById(R.id.et_newPwd);
        EditText confirmPwdEdit = view.findViewById(R.id.et_confirmPwd);

        String pwd1 = pwdEdit.getText().toString().trim();
        if (TextUtils.isEmpty(pwd1)) {
            showToastMessage("请输入原密码");
            return;
        }
        String pwd2 = newPwdEdit.getText().toString().trim();
        if (TextUtils.isEmpty(pwd2)) {
            showToastMessage("请输入新密码");
            return;
        }
        String pwd3 = confirmPwdEdit.getText().toString().trim();
        if (TextUtils.isEmpty(pwd3)) {
            showToastMessage("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(pwd2, pwd3)) {
            showToastMessage("新密码与确认密码不一致,请重新输入");
            return;
        }

        commandPwd = pwd2;
        sendModifyPwd(pwd1, commandPwd, 4);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any cancelled result closes this screen, whichever screen was started: SMS
        // authentication, the account picker or the risk check.
        if (resultCode == RESULT_CANCELED) {
            finish();
        } else if (resultCode == 577) {
            // Result 577 means the account manager returned an account. It is kept whole in
            // savedAccount, shown masked, and the cursor is placed at the end.
            savedAccount = data.getStringExtra("account_gp_zjzh");
            accountEdit.setText(StringUtils.maskMiddle(data.getStringExtra("account_gp_zjzh")));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        } else if (requestCode == 101 && resultCode == RESULT_OK) {
            continueLogin();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Checks run in this order: network, empty account, empty password, captcha, then the
        // phone-state permission. The first check that fails shows a message and stops the login.
        if (id == R.id.btn_login_trade) {
            String username = accountEdit.getText().toString().trim();
            password = passwordEdit.getText().toString().trim();
            if (!DeviceInfoUtil.isNetworkAvailable(this)) {
                showToast("请检查网络是否连接!");
                return;
            }

            if (TextUtils.isEmpty(username)) {
                showToastMessage("输入账户不能为空！");
                return;
            }
            // The account is resolved before the password check, so a later failed check still
            // leaves the resolved account in the field.
            account = StringUtils.fallbackIfMasked(username, savedAccount);
            if (TextUtils.isEmpty(password)) {
                showToastMessage("输入密码不能为空！");
                return;
            }
            if (!checkAuthCode()) {
                return;
            }
            // Without the permission, code 122 is requested and the login resumes in
            // onRequestPermissionsResult. With it, the device identifiers are read and the
            // connection starts right away.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE},
                        122);
            } else {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");

                app.IMEI = DeviceInfoUtil.getImei(activity);
                app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
                app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
                connectTrade(addrList);
            }
        } else if (id == R.id.layout_logingp_on) {
            timePopup = new LoginProgressPopup(this, 1);
            timePopup.setAnimationStyle(R.style.PopupAnimation);

            if (timePopup.isShowing()) {
                timePopup.dismiss();
            } else {
                timePopup.showAtLocation(timeLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                timePopup.isShowing();
                // The chosen duration is stored encrypted under "ProgressTimeGP_progress" and in
                // app.ProgressTimeGP. initListener shows it on the next visit.
                timePopup.setListener(new LoginProgressPopup.OnLoginListener() {
                    @Override
                    public void onLogin(String login_time) {
                        minuteView.setText(login_time + "分钟");
                        app.spUtils.putEncryptedString("ProgressTimeGP_progress", login_time);
                        app.ProgressTimeGP = login_time;
                    }
                });
            }
        } else if (id == R.id.tv_back) {
            setCancelResult();
            finish();
        } else if (id == R.id.iv_yyb2) {
            yybSpinner.performClick();
        } else if (id == R.id.iv_user) {
            Intent intent = new Intent(this, AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 14);
            startActivityForResult(intent, 1);
        } else if (id == R.id.iv_authCode) {
            refreshAuthCode();
        } else if (id == R.id.iv_accType) {
            // The type and mode selectors do nothing when the config offers one option or none.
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
            accountEdit.setText("");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE blocks screenshots and screen recording of this window when the app config
        // turns them off for password screens.
        if (QlMobileApp.getInstance().mConfigInfo.getScreensInPwdDisabled()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Delivered on the main thread for a broker picked elsewhere. It applies the broker and saves
     * its code and name, so initBrokers can restore them on the next visit.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo info = event.getBrokers();

        if (info == null) {
            return;
        }

        applyBroker(info);
        app.spUtils.putInt("brokers_code", info.qsdm);
        app.spUtils.putEncryptedString("brokers_name", info.qsName);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceInfoUtil.getImei(activity);
                    app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
                    connectTrade(addrList);
                } else {
                    // 未授权时以占位值继续登录
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    app.ICCID = "";
                    app.LINENUMBER = "";
                    connectTrade(addrList);
                }
            }
            break;
            default:
                break;
        }
    }

    @Override
    protected void initParams() {
        // Reads the caller's extras and the ini captcha switch, looks up every view, restores the
        // saved account slot count, and attaches a watcher that shows the clear button only while
        // the account box has text.
        Intent intent = getIntent();
        fromPage = intent.getIntExtra("from_which_page", -1);
        intent.getStringExtra("go_sy");
        authCodeMode = iniFile.getInt("LoginAuthCode", "authcode", 0);
        titleView = findViewById(R.id.tv_title);
        backView = findViewById(R.id.tv_back);
        brokerNameView = findViewById(R.id.tv_qs);
        brokerIcon = findViewById(R.id.iv_qsicon);
        accountEdit = findViewById(R.id.et_user);
        passwordEdit = findViewById(R.id.et_pwd);
        accountTypeView = findViewById(R.id.tv_type);
        loginButton = findViewById(R.id.btn_login_trade);
        timeLayout = findViewById(R.id.layout_logingp_on);
        minuteView = findViewById(R.id.tv_logingp_minute);
        yybSpinner = findViewById(R.id.spinner_yyb);
        TextView yybTextView = findViewById(R.id.tv_yyb);
        yybLayout = findViewById(R.id.rl_yyb_code);
        yybIcon = findViewById(R.id.iv_yyb2);
        accountPickIcon = findViewById(R.id.iv_user);
        authCodeEdit = findViewById(R.id.et_authCode);
        authCodeImage = findViewById(R.id.iv_authCode);
        authCodeLayout = findViewById(R.id.rl_login_authcode);
        clearButton = findViewById(R.id.tv_clear);
        fileStore = PreferenceHelper.getInstance(this);
        // Restores the slot count that saveAccountRecord persisted, so new records keep numbering
        // after the existing ones.
        app.COUNTGP = app.spUtils.getInt("GPACCOUNTVELUE");
        authTypeButton = findViewById(R.id.bt_check);
        accountWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.GONE);
                }
            }
        };
        accountEdit.addTextChangedListener(accountWatcher);
    }

    @Override
    protected void initView() {


    }


    @Override
    protected void initOther() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        timeLayout.setOnClickListener(this);
        yybLayout.setOnClickListener(this);
        yybIcon.setOnClickListener(this);
        accountPickIcon.setOnClickListener(this);
        accountPickIcon.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(this);
        authTypeButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
    }

    /**
     * Runs only when the ini "qsdm" is 0, meaning the user picks the broker. A saved non-zero
     * broker code is restored through applyBroker; otherwise the user is prompted to choose. The
     * broker row opens the selection screen while no broker is set or the trade session is not
     * logged in.
     */
    public void initBrokers() {
        String qsdm = iniFile.getInt("login", "qsdm", -1) + "";
        if (TextUtils.equals(qsdm, "0")) {
            if (app.spUtils.getInt("brokers_code") != 0) {
                app.mBrokersInfo = new BrokersInfo();
                app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
                app.mBrokersInfo.qsName = app.spUtils.getString2("brokers_name");
                applyBroker(app.mBrokersInfo);
            } else {
                brokerNameView.setText("请选择券商");
            }
            findViewById(R.id.iv_accType).setOnClickListener(this);
            if (app.mBrokersInfo == null || !app.isTradeLogin) {
                findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
            }
        }
    }

    /**
     * 创建并显示对话框
     *
     * @param info
     */
    private void showErrorDialog(String info) {
        // Suppressed while the server picker is open. Any dialog already showing is replaced.
        // Pressing OK opens the server picker so the user can retry on another server. Exceptions
        // raised while showing the dialog are only logged.
        if (addrDialogShowing) {
            return;
        }
        try {
            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.cancel();
                    dialog.dismiss();
                    dialog = null;
                }
            }

            dialog = new DialogUtils(this, "提示", info, null, true);
            dialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    dialog.dismiss();
                }

                @Override
                public void onClickOk() {
                    showAddressPicker();
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception e) {
            DebugLog.logError(TAG + "--->DialogShow:" + e.toString());
        }
    }


    /**
     * Order matters here: initBrokers can rebuild the addresses and the config before
     * loadTradeConfig reads them.
     */
    @Override
    protected void initListener() {


        initBrokers();
        loadTradeConfig();
        titleView.setText(R.string.ql_gp_trade_login);

        String accountGPInt = getIntent().getStringExtra("account_gp_zjzh");
        String value;
        // A non-empty "account_gp_zjzh" extra is used first. Otherwise fromPage 3 starts with an
        // empty box, and every other caller gets the last saved account.
        if (TextUtils.isEmpty(accountGPInt)) {
            if (fromPage == 3) {
                value = "";
            } else {
                value = app.spUtils.getString2("account_gp");
            }
        } else {
            value = accountGPInt;
        }
        savedAccount = value;
        accountEdit.setText(StringUtils.maskMiddle(value));
        accountEdit.setSelection(accountEdit.getText().toString().trim().length());

        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        String timeGP = app.spUtils.getString2("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(timeGP)) {
            minuteView.setText(timeGP + "分钟");
            app.ProgressTimeGP = timeGP;
        } else {
            minuteView.setText( app.ProgressTimeGP+ "分钟");
        }
        // The address list used by the login button is the stored list narrowed to the entry
        // matching the saved server choice.
        addrList = filterAddresses(app.spUtils.getStringList("addr_trade_gp"),
                app.spUtils.getString2("select_addr_trade_gp"));
    }


    /**
     * Replies are sent to this screen's handler. The request carries the fund account and trade
     * password stored by the successful login, along with the old and new tokens.
     */
    private void sendModifyPwd(String pwd, String newPwd, int pwdType) {
        app.mTradegpNet.setHandler(handler);
        ModfiyPwdBean bean = new ModfiyPwdBean();
        bean.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        bean.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        bean.pwd = pwd;
        bean.newPwd = newPwd;
        bean.pwdType = pwdType;
        app.mTradegpNet.changePassword(bean);
    }

    /**
     * Clears the picker flag, shows progress and builds the trade connection from the given
     * addresses; a null connection means there was no usable address. When checkWorker is false a
     * versioned connect is made, otherwise a connect with a fixed version string. The reply
     * arrives as message 100 with arg1 0, which triggers login.
     */
    private void connectTrade(List<String> addrList) {
        addrDialogShowing = false;
        showLoading("登录中，请稍侯...");
        app.initGpTradeNet(addrList);
        if (app.mTradegpNet == null) {
            Toast.makeText(this, "无股票交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }
        app.mTradegpNet.setHandler(handler);
        DebugLog.logInfo(TAG, "是否断开连接：" + app.mTradegpNet.checkWorker());
        if (!app.mTradegpNet.checkWorker()) {
            app.mTradegpNet.connectWithVersion();
        } else {
            app.mTradegpNet.connectTrade("20090514.01");
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        //是否需要短信认证
        if (iniFile.getInt("SmsSwitch", "switch", 0) == 1) {
            if (TextUtils.isEmpty(app.spUtils.getString2("phone"))) {
                Intent intent = new Intent(this, AuthCodeActivity.class);
                intent.putExtra("from_which_page", 10);
                startActivityForResult(intent, 1);
            }

        }
        // The layout is set here, and initParams looks its views up by id.
        setContentView(R.layout.ql_activity_login_gp);
        mobileApp = QlMobileApp.getInstance();

    }

    /**
     * Pre-selects the entry whose code equals safeType; the last match wins, and index 0 is used
     * when there is none. The choice is saved under "auth_code_gp" and switches the input. Picking
     * captcha mode also generates a new code.
     */
    private void showAuthTypeDialog(final SparseArray < OptionItem > options) {
        final String[] items = new String[options.size()];
        int temp = 0;
        for (int j = 0; j < options.size(); j++) {
            if (options.get(j).code == safeType) {
                temp = j;
            }
            items[j] = options.get(j).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.showListWithSelection(items, temp, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String msg, int which) {
                app.spUtils.putInt("auth_code_gp", options.get(which).code);

                safeType = options.get(which).code;
                if (options.get(which).code == 0) {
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

                authTypeButton.setText(msg);
            }
        });
        dialog.show();
    }

    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
            // 205 is a connection failure. A dialog is shown when the network is up and a toast
            // when it is down. The captcha is regenerated so the next attempt uses a fresh code.
            case 205:
                dismissLoading();
                if (DeviceInfoUtil.isNetworkAvailable(activity)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            // 107 with arg1 1 shows the server failure dialog. Any other arg1 shows the message
            // text, when there is one.
            case 107:
                dismissLoading();
                if (msg.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    if (msg.obj instanceof String) {
                        showToastMessage((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;
            // 102 carries a server error string.
            case 102:
                if (msg.obj instanceof String && !isSubHandError) {
                    String err = (String) msg.obj;
                    int qsdm = iniFile.getInt("login", "qsdm", 0);
                    // 券商34且账户已做机器绑定时，改用安全方式1重新登录
                    if ("34".equals(qsdm + "") && err.contains("您的账户已做过机器绑定") && safeType != 1) {
                        DebugLog.logError("您的账户已做过机器绑定");
                        safeType = 1;
                        login(account, password, accountType);
                        return;
                    }

                    dismissLoading();
                    if (err.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }

                    // Errors with arg1 4 are dropped silently after the progress dialog is closed.
                    if (msg.arg1 == 4) {
                        return;
                    }
                    // The toast is skipped while an error dialog is showing, so the same failure
                    // is not reported twice.
                    if (dialog == null || !dialog.isShowing()) {
                        showToast((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;
            case 100:
                // Connection ready: the password and token are read again from the fields and the
                // login request is sent.
                if (msg.arg1 == 0) {
                    password = passwordEdit.getText().toString().trim();
                    commandPwd = authCodeEdit.getText().toString().trim();
                    login(account, password, accountType);
                } else if (msg.arg1 == 1) {
                    // Login accepted: the security mode, account type, password and token are
                    // copied into the account info. With gpSdxEnable set, an AccountHint dialog
                    // (if there is text) and then the risk dialog come before continueLogin.
                    dismissLoading();
                    app.gpAccountInfo.mBasicInfo.safeType = safeType;
                    app.gpAccountInfo.mBasicInfo.accountType = accountType;
                    app.gpAccountInfo.mBasicInfo.PassWord = password;
                    app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    if (mobileApp.gpSdxEnable) {
                        String AccountHint = mobileApp.gpAccountInfo.mBasicInfo.AccountHint;
                        if (TextUtils.isEmpty(AccountHint)) {
                            showRiskDialog();
                        } else {
                            //提示信息
                            Bundle args = new Bundle();
                            args.putString("dialog_content", AccountHint);
                            args.putString("dialog_button", getString(R.string.ql_ok));
                            final SdxDialogFragment sdxDialogFragment = SdxDialogFragment.newInstance(args);
                            sdxDialogFragment.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                                @Override
                                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                                    sdxDialogFragment.dismiss();
                                    showRiskDialog();
                                }
                            });
                            sdxDialogFragment.show(getSupportFragmentManager(), "accounthint");
                        }
                    } else {
                        continueLogin();
                    }

                } else if (msg.arg1 == 25) {
                    // Token changed: the new token is stored and the session starts.
                    showToastMessage("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    app.isGpLogin = true;
                    startTradeSession();
                    saveLoginTime();
                    saveBusinessCode();
                    finish();
                }
                break;
        }
    }

    /**
     * Counts how often item occurs in string. The -2 start value makes the first search begin at
     * index 0. For example, "a|b|c" with "|" gives 2.
     */
    private int countOccurrences(String string, String item) {
        int count = 0;
        int index = -2;
        while (index != -1) {
            if (index == -2) {
                index = -1;
            }
            index = string.indexOf(item, index + 1);
            if (index != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Pre-selects the entry whose code equals accountType. The chosen code is saved under
     * "account_type_gp" and updates the label, with 7 shown as a customer number.
     */
    private void showAccountTypeDialog(final SparseArray<OptionItem> options) {
        final String[] items = new String[options.size()];
        int temp = 0;
        for (int j = 0; j < options.size(); j++) {
            if (options.get(j).code == accountType) {
                temp = j;
            }
            items[j] = options.get(j).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.showListWithSelection(items, temp, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String msg, int which) {
                app.spUtils.putInt("account_type_gp", options.get(which).code);
                accountType = options.get(which).code;
                if (options.get(which).code == 7) {
                    accountTypeView.setText("账户类型(客户号)");
                } else {
                    accountTypeView.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    /**
     * Runs sendLoginRequest through CallbackUtil.execute with the device IP address. The
     * parameters are final because the anonymous callback captures them.
     */
    public void login(final String account, final String tradePwd, final int type) {

        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                sendLoginRequest(account, tradePwd, type, DeviceInfoUtil.getIpAddress());
            }
        });
    }

    /**
     * Fills a TradeLoginBean with the account, password, device identifiers collected at the login
     * click, department code, device model and OS version, and config file version, then sends it.
     */
    private void sendLoginRequest(String sAccount, String sTradePwd, int iAccType, String ip) {
        app.mTradegpNet.setHandler(handler);
        TradeLoginBean loginBean = new TradeLoginBean();
        loginBean.type = iAccType;
        loginBean.att = 0;
        loginBean.market = 0;
        loginBean.account = sAccount;
        loginBean.tradePwd = sTradePwd;
        loginBean.phone = app.spUtils.getString2("phone");
        loginBean.ip = ip;
        loginBean.mac = DeviceInfoUtil.getMacAddress2(this);
        loginBean.imei = app.IMEI;
        loginBean.imsi = app.IMSI;
        loginBean.iccid = app.ICCID;
        loginBean.lineNumber = app.LINENUMBER;
        loginBean.version = "V5.4.0.63(20210309)";
        loginBean.code_yyb = app.yybCode;
        loginBean.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;
        // Only mode 4 sends the typed token as safePwd; every other mode sends an empty safePwd.
        if (safeType == 4) {
            loginBean.safeType = safeType;
            loginBean.safePwd = authCodeEdit.getText().toString().trim();
        } else {
            loginBean.safeType = safeType;
            loginBean.safePwd = "";
        }
        loginBean.fileVersion = app.fileVersion;
        app.mTradegpNet.login(loginBean);
        // After sending, the whole bean, password included, is stored as encrypted JSON under
        // "gplogin_info".
        app.spUtils.putEncryptedString("gplogin_info", new Gson().toJson(loginBean));
    }

    /**
     * Opens broker selection when the account row is tapped. initBrokers attaches it only when the
     * user chooses the broker.
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.rl_account) {
                startActivity(new Intent(appContext, QLSelectBrokersActivity.class));
            }

        }
    };
    /**
     * Shows the broker name and the icon "appicon_" plus the broker code from mipmap; an id of 0
     * means there is no such icon, and the default login icon is used.
     */
    private void applyBroker(BrokersInfo brokersInfo) {
        brokerNameView.setText(brokersInfo.qsName);
        app.mBrokersInfo = brokersInfo;
        String imgName = "appicon_" + brokersInfo.qsdm;
        int imgId = getResources().getIdentifier(imgName, "mipmap", appContext.getPackageName());
        DebugLog.logInfo(TAG, "imgId:" + imgId);
        if (0 == imgId) {
            imgId = R.mipmap.login_icon;
        }
        brokerIcon.setImageResource(imgId);
        //根据品牌选择相应的地址
        Set<String> tempList = new HashSet<>();
        String serverAddrList = app.spUtils.getString2("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            DebugLog.logInfo(TAG, "serverAddrList=" + serverAddrList);
            int count = countOccurrences(serverAddrList, "|");
            for (int j = 1; j <= count; j++) {
                String addr = StringUtils.extractField(serverAddrList, "addr" + j, '=', ',');
                if (TextUtils.isEmpty(addr)) {
                    break;
                }
                //删除期权的
                if (addr.contains(brokersInfo.qsName) && !addr.contains("期权")) {
                    DebugLog.logInfo(TAG, "serveraddr:" + addr);
                    tempList.add(addr);
                }
            }
        }

        IniFile iniConfig = new IniFile();
        String str = iniConfig.readAsset(appContext, "brokers.cfg");
        iniConfig.parse(str);
        String addrList = iniConfig.getValue("addr_list", "add", "");

        DebugLog.logInfo(TAG, "addrList=" + addrList);
        int count = countOccurrences(addrList, "|");
        for (int j = 1; j <= count; j++) {
            String addr = StringUtils.extractField(addrList, "addr" + j, '=', ',');
            if (TextUtils.isEmpty(addr)) {
                break;
            }
            //删除期权的
            if (addr.contains(brokersInfo.qsName) && !addr.contains("期权")) {
                DebugLog.logInfo(TAG, "localaddr:" + addr);
                tempList.add(addr);
            }
        }
        // Because the entries pass through a HashSet, duplicates from the two sources collapse and
        // the list order is not defined.
        List<String> addrList2 = new ArrayList<>();
        addrList2.addAll(tempList);
        for (String strTemp : addrList2) {
            DebugLog.logInfo(TAG, "Final addr--->" + strTemp);
        }
        // The broker's list replaces "addr_trade_gp", which is what the server picker shows, and
        // is then narrowed for the login button.
        app.spUtils.putStringList(addrList2, "addr_trade_gp");
        this.addrList = filterAddresses(addrList2, app.spUtils.getString2("select_addr_trade_gp"));

        DebugLog.logInfo(TAG, "读取配置文件:trade_server" + brokersInfo.qsdm + ".ini");
        // The configuration is reset for the new broker before tradeCfg is reloaded and parsed
        // again.
        app.resetConfigurationFile();

        tradeCfg = app.getTradeCfg();
        loadTradeConfig();
    }

    // 返回第一个包含 filter 的地址；没有匹配时返回原列表
    private List<String> filterAddresses(List<String> addrList, String filter) {
        List<String> addresses = new ArrayList<>();
        if (!TextUtils.isEmpty(filter)) {
            for (String addr : addrList) {
                if (addr.contains(filter)) {
                    addresses.add(addr);
                    break;
                }
            }
        }

        if (addresses.size() == 0) {
            return addrList;
        }

        return addresses;
    }
    /**
     * One account type or security mode parsed from the trade config: a numeric code plus a
     * display label, which defaults to an empty string.
     */
    private class OptionItem {
        public int code;
        public String label = "";
    }
}
