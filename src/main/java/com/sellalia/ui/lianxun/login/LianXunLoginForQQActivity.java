/*
 * Runs an options-trade login screen: it loads the account-type and security-method choices from
 * the trade config, shows the chosen broker and that broker's server addresses, and checks the
 * typed account, password and optional local captcha. It then connects through app.mTradeqqNet and
 * sends a login request that carries device identifiers. Server replies reach onMessage as codes
 * in msg.what, and status codes arrive in arg1. A successful login (status 1) may pass through
 * account-hint, risk and letter-confirmation dialogs before proceedLogin either asks for a new
 * command password or starts the trade session. State is shared through the app object and its
 * preferences, while safeType and accountType hold the current choices that go out with the login.
 */
package com.sellalia.ui.lianxun.login;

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

import trade.protocol.RequestBuilder;

import com.datong.fz.R;
import com.google.gson.Gson;
import com.sellalia.common.app.IClickCallBack;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.Account;
import com.sellalia.common.bean.AccountInfo;
import com.sellalia.common.bean.BrokersEvent;
import com.sellalia.common.bean.BrokersInfo;
import com.sellalia.common.bean.MarkBean;
import com.sellalia.common.bean.ModfiyPwdBean;
import com.sellalia.common.bean.SdxInfo;
import com.sellalia.common.bean.Shares;
import com.sellalia.common.bean.TradeLoginBean;
import com.sellalia.common.view.LoginProgressPopup;
import com.sellalia.common.view.MultiFunctionDialog;
import com.sellalia.common.view.SdxDialogFragment;
import com.sellalia.common.view.SingleButtonDialogFragment;
import com.sellalia.common.view.SingleChoiceDialog;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The BaseActivity hooks initParams, initData, initListener and initOther are overridden here, and
 * onMessage handles the codes this screen expects on the handler it gives to mTradeqqNet before
 * every request.
 */
public class LianXunLoginForQQActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = LianXunLoginForQQActivity.class.getSimpleName();
    private TextView backText;

    private TextView titleText;

    private TextView brokerText;
    private TextView accTypeText;
    private TextView minuteText;
    /**
     * Serializes saved accounts for AccountStore in saveAccount and saveQqAccount.
     */
    public Gson gson = new Gson();
    private EditText accountEdit;
    private EditText pwdEdit;
    private EditText authCodeEdit;
    private Button loginButton;
    private ImageView brokerIcon;
    private ImageView accountManageIcon;
    private ImageView authCodeIcon;

    private TextView clearText;

    private LinearLayout popupLayout;

    private RelativeLayout authCodeLayout;

    private LoginProgressPopup loginPopup;
    /**
     * Preference store that holds the saved accounts under the keys "QQ_Account" followed by a
     * slot number.
     */
    public PreferenceHelper accountStore;

    /**
     * The unmasked account behind the masked text shown in accountEdit, which onClick falls back
     * to when the field still holds that masked text.
     */
    private String savedAccount;
    private String accountName;
    private String password;
    private String authCode;
    /**
     * Set from the captcha field when the connection is ready (status 0), or to the new value in
     * modfiyPwd, and copied into the account's basic info on status 1 and 25.
     */
    private String commandPwd;

    /**
     * Server list handed to connectTrade, narrowed by filterAddresses to the user's selected
     * server when one matches.
     */
    private List<String> addressList;

    /**
     * Fetched from app on first use in loadTradeConfig, and replaced in applyBroker after the
     * config is reset for a new broker.
     */
    private IniFile tradeCfg = null;

    private int accountType;
    /**
     * Caller code from the "from_which_page" extra, or -1 when absent, which picks the result or
     * next screen in startTradeSession and setCancelResult.
     */
    private int fromPage = -1;
    /**
     * Read from the LoginAuthCode/authcode ini entry. Only the value 1 shows the captcha row and
     * makes checkAuthCode enforce it.
     */
    private int authCodeEnabled = -1;
    private Button authTypeButton;

    private CaptchaGenerator authCodeGenerator = new CaptchaGenerator();

    private String protocolIndex;
    private DialogUtils messageDialog;
    
    /**
     * True while the server picker dialog is open, so showErrorDialog stays silent; cleared on a
     * choice, on dismiss and at the start of connectTrade.
     */
    private boolean addressSelecting;

    /**
     * One parsed config entry: a display label and the numeric code that is sent or stored.
     */
    private class AuthOption {
        public int code;
        public String label = "";
    }

    /**
     * Both arrays are keyed by position 0..n-1 in config order, so get(i) acts as a list index in
     * the choosers and loops.
     */
    private SparseArray<AuthOption> accountTypeOptions = new SparseArray<AuthOption>();
    private SparseArray<AuthOption> authOptions = new SparseArray<AuthOption>();

    /**
     * Code of the selected security method. 0 means the local captcha, 4 sends the typed field as
     * safePwd, and 1 is forced for the machine-binding retry in onMessage.
     */
    private int safeType;
    protected QlMobileApp qlApp;

    /**
     * Only callers 2 and 9 get an explicit RESULT_CANCELED; for any other fromPage the activity
     * finishes without setting a result here.
     */
    private void setCancelResult() {
        if (fromPage == 2) {
            setResult(RESULT_CANCELED);
        } else if (fromPage == 9) {
            setResult(RESULT_CANCELED);
        }
    }

    /**
     * Saves the account, starts the heartbeat, then routes on fromPage. For example, 2 and 9
     * return RESULT_OK, 12 and 15 return the custom codes 986 and 985, 3 just finishes, and 5, 6,
     * 7, 8, 10, 13 and 19 open a follow-up screen. The caller then finishes this activity.
     */
    private void startTradeSession() {
        app.spUtils.putString("account_qq", accountName);// 保存最新的账号活动
        saveAccount();

        // The heartbeat is started on a separate thread so the call does not run on the UI thread.
        new Thread(new Runnable() {
            public void run() {
                app.mTradeqqNet.startHeartbeat();
            }
        }).start();
        if (fromPage == 2) {
            setResult(RESULT_OK);
        } else if (fromPage == 3) {
            finish();
        } else if (fromPage == 7) {
            startActivity(new Intent(LianXunLoginForQQActivity.this, QueryHistoryOrderActivity.class));
        } else if (fromPage == 5) {
            startActivity(new Intent(LianXunLoginForQQActivity.this, LockUnlockActivity.class));
        } else if (fromPage == 8) {
            startActivity(new Intent(LianXunLoginForQQActivity.this, ExerciseActivity.class));
        } else if (fromPage == 6) {
            startActivity(new Intent(LianXunLoginForQQActivity.this, BankTransferActivity.class));
        } else if (fromPage == 9) {
            setResult(RESULT_OK);
        } else if (fromPage == 12) {
            setResult(986);
		} else if (fromPage == 13) {
			Intent intent = new Intent(LianXunLoginForQQActivity.this, TradeActivity.class);
			intent.putExtra("trade_index", 0);
			startActivity(intent);
		}
        else if (fromPage == 15) {
            setResult(985);
        } else if (fromPage == 19) {
            // The incoming intent is reused with a new target class, so whatever extras it brought
            // go on to the next screen.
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
     * Shown when RiskCheckActivity, started with request code 1, returns 273 (see
     * onActivityResult); OK only closes it.
     */
    private void showTestConfirmDialog() {
        SingleButtonDialogFragment dialogFragment = SingleButtonDialogFragment.newInstance(getString(R.string.txt_tip), getString(R.string.lianxun_txt_test_confirm), new SingleButtonDialogFragment.OnOkClickListener() {
            @Override
            public void onOkClick(SingleButtonDialogFragment dialog) {
                dialog.dismiss();
            }
        });
        dialogFragment.show(getSupportFragmentManager(), "");
    }

    /**
     * With no RiskInfo the login goes straight on. Otherwise a dialog built from MutualInfo is
     * shown: keys 1 and 2 continue the login, 3 and 4 open QQBIniURL (as a web page or a
     * RiskCheckActivity), and 5 asks for letter confirmation. Any other key only dismisses.
     */
    private void showRiskInfo() {
        String content = qlApp.qqAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(content)) {
            Bundle data = new Bundle();
            data.putString("dialog_content", content); // 显示弹窗内容
            AccountInfo.BasicInfo mBasicInfo = qlApp.qqAccountInfo.mBasicInfo;
            String mutualInfo = mBasicInfo.MutualInfo;
            data.putString("dialog_title", mBasicInfo.HaveCheckBox); // 显示弹窗标题
            data.putString("dialog_button", mutualInfo); // 显示弹窗按钮
            DebugLog.logDebug(TAG, "mutualInfoClick: mutualInfo = " + mutualInfo);
            SdxDialogFragment dialog = SdxDialogFragment.newInstance(data);
            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton dialogButton) {
                    // The captcha is renewed before every branch, so a later retry on this screen
                    // needs the fresh code.
                    refreshAuthCode();
                    dialog.dismiss();

                    if ("1".equals(dialogButton.key) || "2".equals(dialogButton.key)) {
                        proceedLogin();
                    } else if ("3".equals(dialogButton.key) || "4".equals(dialogButton.key)) {
                        String url = qlApp.qqAccountInfo.mBasicInfo.QQBIniURL;
                        if (!TextUtils.isEmpty(url)) {
                            // A "https" URL also starts with "http", so the first test alone
                            // decides; these URLs open in an external viewer.
                            if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.VIEW");
                                Uri uri = Uri.parse(url);
                                intent.setData(uri);
                                startActivity(intent);
                            } else {
                                try {
                                    // Takes the first character of the second comma field, so
                                    // "x,2y" gives "2". A URL with no comma, or an empty second
                                    // field, throws and falls back to "1".
                                    protocolIndex = url.split(",")[1].substring(0, 1);
                                    DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                } catch (Exception e) {
                                    protocolIndex = "1";
                                }
                                try {
                                    Intent intent = new Intent(LianXunLoginForQQActivity.this, RiskCheckActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("protical_index", protocolIndex);
                                    bundle.putInt("from_where", 1);
                                    intent.putExtras(bundle);
                                    // Request code 1 is the one onActivityResult checks for the
                                    // 273 result.
                                    startActivityForResult(intent, 1);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else if ("5".equals(dialogButton.key)) {
                        showLetterConfirm(dialogButton.key);
                    }
                }
            });
            dialog.show(getSupportFragmentManager(), "riskInfo");
        } else {
            proceedLogin();
        }
    }

    /**
     * Passes at once when a non-captcha method is chosen or the captcha is disabled. Otherwise the
     * trimmed input must equal authCode exactly (case-sensitive), and a wrong entry renews the
     * code so the old one cannot be tried again.
     */
    private boolean checkAuthCode() {
        if (safeType != 0) {
            return true;
        }

        String input = authCodeEdit.getText().toString().trim();
        if (authCodeEnabled != 1) {
            return true;
        }
        if (input.length() < 1) {
            showToast("请输入验证码!");
            return false;
        } else if (!authCode.equals(input)) {
            showToast("验证码不正确!");
            refreshAuthCode();
            return false;
        }
        return true;
    }

    /**
     * Draws a new 4-character code on the captcha view. In debug builds the field is pre-filled
     * when safeType is 0; in release builds it is always cleared; in debug with another method it
     * is left as it was.
     */
    private void refreshAuthCode() {
        authCode = authCodeGenerator.generateCode(4);
        authCodeIcon.setBackgroundDrawable(authCodeGenerator.createCaptchaImage(authCode));
        authCodeGenerator.createCaptchaImage(authCode).getBitmap().recycle();

        if (QlMobileApp.getInstance().getIsDebug()) {
            if (safeType == 0) {
                authCodeEdit.setText(authCode);
            }
        } else {
            authCodeEdit.setText("");
        }
    }

    /**
     * A loginType of "1" means the account must set a new command password first, and the session
     * then starts only after status 25 in onMessage. Otherwise the session starts here and the
     * screen closes.
     */
    private void proceedLogin() {
        if ("1".equals(qlApp.qqAccountInfo.mBasicInfo.loginType)) {
            showChangePwdDialog();
        } else {
            qlApp.isTradeLogin = true;
            startTradeSession();
            recordLoginTime();
            finish();
        }
    }

    /**
     * Entries in the "login" section are split on '|' and their fields on ','. For account types,
     * field 1 is the label and field 2 the code; for security methods, field 1 is the label and
     * field 3 the code. Both arrays are rebuilt from scratch on every call.
     */
    private void loadTradeConfig() {
        if (tradeCfg == null)
            tradeCfg = app.getTradeCfg();
        String accTypes = tradeCfg.getValue("login", "账号类型", "");
        String authCodeTypes = tradeCfg.getValue("login", "安全方式", "");
        app.fileVersion = tradeCfg.getValue("base", "ver", "");
        DebugLog.logInfo(TAG, "账号类型:" + accTypes);
        DebugLog.logInfo(TAG, "安全方式:" + authCodeTypes);

        String[] lstAcc = accTypes.split("\\|");
        authOptions.clear();
        accountTypeOptions.clear();
        if (lstAcc.length > 0) {
            for (int i = 0; i < lstAcc.length; i++) {
                AuthOption metadata = new AuthOption();
                metadata.label = StringUtils.extractToken(lstAcc[i], 1, ',');
                metadata.code = StringUtils.parseIntAtIndex(lstAcc[i], 2, ',');
                StringUtils.parseIntAtIndex(lstAcc[i], 3, ',');
                accountTypeOptions.put(i, metadata);
            }
        }
        // The stored choice under "account_type_qq" wins. It is a code, not a position, and
        // without one the first option's code is used. Code 7 is labelled as customer number, and
        // every other code as fund account.
        int idx = app.spUtils.getInt("account_type_qq", -1);
        if (idx == -1) {
            idx = accountTypeOptions.get(0).code;
        }
        if (idx == 7) {
            accTypeText.setText("账户类型(客户号)");
        } else {
            accTypeText.setText("账户类型(资金账号)");
        }
        accountType = idx;

        String[] lstAuth = authCodeTypes.split("\\|");
        if (lstAcc.length > 0) {
            for (int i = 0; i < lstAuth.length; i++) {
                AuthOption metadata = new AuthOption();
                metadata.label = StringUtils.extractToken(lstAuth[i], 1, ',');
                metadata.code = StringUtils.parseIntAtIndex(lstAuth[i], 3, ',');
                StringUtils.parseIntAtIndex(lstAuth[i], 2, ',');
                authOptions.put(i, metadata);
            }
        }
        // Chooses the security method from the freshly loaded options and sets safeType.
        updateAuthCodeView();

    }

    /**
     * Shows the clear button only while the account field has text.
     */
    TextWatcher accountWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
            int len = s.length();
            if (len > 0) {
                clearText.setVisibility(View.VISIBLE);
            } else {
                clearText.setVisibility(View.GONE);
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    /**
     * Checks slots QQ_Account0..COUNTQQ and removes the first one with the same account name, so a
     * repeat login does not list the account twice. The account is then written to a new slot and
     * the counter is saved. For example, with COUNTQQ 3, slots 0 to 3 are checked, the account
     * goes to QQ_Account4 and QQACCOUNTVELUE becomes 4.
     */
    private void saveAccount() {
        for (int i = 0; i < app.COUNTQQ + 1; i++) {
            if (AccountStore.loadAccount(gson, accountStore, "QQ_Account" + i) != null) {
                if (TextUtils.equals(AccountStore.loadAccount(gson, accountStore, "QQ_Account" + i).accName, accountName)) {
                    AccountStore.removeAccount(accountStore, "QQ_Account" + i);
                    break;
                }
            }
        }
        saveQqAccount();
        // 保存账号信息
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    /**
     * Uses the stored "auth_code_qq" code, or the first option's code, and a single option always
     * forces its own code. Code 0 shows the captcha image with plain numeric input; any other code
     * hides the image and uses hidden numeric input. With no options, safeType and the views stay
     * as they were.
     */
    private void updateAuthCodeView() {
        if (authOptions.size() > 0) {
            int sel = app.spUtils.getInt("auth_code_qq", -1);
            if (sel == -1) {
                sel = authOptions.get(0).code;
            }
            // With one option the chooser cannot open (onClick needs more than one), so the type
            // button is hidden for the captcha and shows the option's label otherwise.
            if (authOptions.size() == 1) {
                sel = authOptions.get(0).code;
                if (authOptions.get(0).code == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authTypeButton.setVisibility(View.GONE);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    authTypeButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请口令验证码");
                    authCodeEdit.setText("");
                    authTypeButton.setText(authOptions.get(0).label);
                }
            } else {
                // The button label comes from the option whose code matches sel and stays visible,
                // because several methods can be chosen.
                for (int i = 0; i < authOptions.size(); i++) {
                    if (authOptions.get(i).code == sel) {
                        authTypeButton.setText(authOptions.get(i).label);
                        break;
                    }
                }
                if (sel == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authTypeButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    authTypeButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
            }

            safeType = sel;
        }
    }

    /**
     * Stores the local time as "yyyy-MM-dd HH:mm:ss" under "login_time_qq".
     */
    private void recordLoginTime() {
        // 打印当前时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateStr = sdf.format(new Date());
        DebugLog.logError("当前时间：" + dateStr);
        // 保存登录时间
        app.spUtils.putString("login_time_qq", dateStr + "");
    }

    /**
     * The counter is incremented first, so the new slot number is the count after the increment.
     * The record keeps the account name, the password and one Shares entry for each stock-holder
     * account in qqAccountInfo.gdzhList.
     */
    private void saveQqAccount() {
        app.COUNTQQ++;
        Account accountInfo = new Account();
        String tempaccName = accountName;
        String tempaccPwd = password;
        accountInfo.accName = tempaccName;
        accountInfo.accPwd = tempaccPwd;
        List<AccountInfo.StockHolderInfo> lstShare = app.qqAccountInfo.gdzhList;
        for (AccountInfo.StockHolderInfo holderInfo : lstShare) {
            String tempgdzhName = holderInfo.gdzh;
            Shares share = new Shares();
            share.shaName = tempgdzhName;
            accountInfo.lst.add(share);
        }
        AccountStore.saveAccount(accountInfo, gson, accountStore, "QQ_Account" + app.COUNTQQ);
    }

    /**
     * Lists the stored servers from "addr_trade_qq", labelling each with token 2 of its
     * '|'-separated entry. The entry equal to the current connection is preselected and marked.
     * Picking one reconnects with a one-element list holding only that address, and an empty or
     * missing list returns without showing anything.
     */
    private void showAddressPicker() {
        final List<String> addrs = app.spUtils.getStringList("addr_trade_qq");
        String currentAddr = app.mConnectAddress.qqAddress;

        if (addrs == null || addrs.size() < 1) {
            return;
        }
        List<String> items = new ArrayList<>();
        
        int defaultIndex = 0;
        int idx = 0;
        for (String addr : addrs) {
            String display = StringUtils.extractToken(addr, 2, '|');
            if (TextUtils.equals(addr, currentAddr)) {
                defaultIndex = idx;
                display += " (当前连接服务器)";
            }
            items.add(display);
            idx++;
        }
        
        // Set before the dialog opens so that connection-failure dialogs stay silent while the
        // user is choosing.
        this.addressSelecting = true;
        SingleChoiceDialog dialog = new SingleChoiceDialog(this);
        dialog.setDialogTitle("选择交易服务器");
        dialog.setData(items, defaultIndex, new SingleChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoiceSelected(String selectedItem, int position) {
                List<String> selectedAddr = new ArrayList<String>();
                selectedAddr.add(addrs.get(position));
                DebugLog.logInfo("address==选择==>" + selectedAddr.get(0));

                connectTrade(selectedAddr);
                LianXunLoginForQQActivity.this.addressSelecting = false;
            }
        });
        dialog.setOnDismissListener(d -> addressSelecting = false);
        dialog.show();

    }

    /**
     * Opens the change-command-password form; selecting in the dialog runs modfiyPwd on the same
     * inflated view.
     */
    private void showChangePwdDialog() {
        View customView = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);
        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.setDialogTitle("修改口令");
        dialog.showCustomView(customView, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int position) {
                modfiyPwd(customView);
            }
        });
        dialog.show();
    }

    /**
     * Each of the three fields must be non-empty after trimming, and the new value must match its
     * confirmation; otherwise a message is shown and nothing is sent. The new value is kept in
     * commandPwd so that status 25 can store it, and it is sent with password type 4.
     */
    public void modfiyPwd(View view) {
        EditText pwd = view.findViewById(R.id.et_pwd);
        EditText newPwd = view.findViewById(R.id.et_newPwd);
        EditText confirmPwd = view.findViewById(R.id.et_confirmPwd);
        String pwdStr = pwd.getText().toString().trim();// 获取密码输入框内容
        if (TextUtils.isEmpty(pwdStr)) {
            showToastMessage("请输入原密码");
            return;
        }
        String newPwdStr = newPwd.getText().toString().trim();
        if (TextUtils.isEmpty(newPwdStr)) {
            showToastMessage("请输入新密码");
            return;
        }
        String confirmPwdStr = confirmPwd.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwdStr)) {
            showToastMessage("请输入确认密码");
            return;
        }

        if (!TextUtils.equals(newPwdStr, confirmPwdStr)) {
            showToastMessage("新密码与确认密码不一致,请重新输入");
            return;
        }
        commandPwd = newPwdStr;
        requestModifyPwd(pwdStr, newPwdStr, 4);
    }

    /**
     * Any cancelled result closes this screen, whatever the request code, so backing out of the
     * phone binding (1) or account management (0) also leaves the login.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_CANCELED) {
            finish();
        } else if (resultCode == 577) {
            savedAccount = data.getStringExtra("account_qq_zjzh");
            accountEdit.setText(StringUtils.maskMiddle(data.getStringExtra("account_qq_zjzh")));// 从账户管理回显
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());//光标显示在文字末尾
		}

        // Request 1 with result 273 comes from RiskCheckActivity.
        if (requestCode == 1) {
            if (resultCode == 273) {
                showTestConfirmDialog();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // 1.获取登陆界面各个输入参数
        int id = v.getId();
        // Login runs its checks in order: network, account, password, captcha, then the
        // phone-state permission. When the permission is already granted, the device identifiers
        // are read and the connection starts; otherwise the flow continues in
        // onRequestPermissionsResult.
        if (id == R.id.btn_login_trade) {
            String inputAccount = accountEdit.getText().toString().trim();
            password = pwdEdit.getText().toString().trim();
            if (!DeviceInfoUtil.isNetworkAvailable(this)) {
                showToast("请检查网络是否连接!");
                return;
            }
            if (TextUtils.isEmpty(inputAccount)) {
                showToastMessage("输入账户不能为空！");
                return;
            } else {
                // Chooses between the typed text and savedAccount, which holds the unmasked value
                // behind the masked text that initListener and onActivityResult put in the field.
                accountName = StringUtils.fallbackIfMasked(inputAccount, savedAccount);
            }
            if (TextUtils.isEmpty(password)) {
                showToastMessage("输入密码不能为空！");
                return;
            }
            if (!checkAuthCode()) {
                return;
            }
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                // Request code 122 is the one onRequestPermissionsResult handles.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
            } else {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
                app.IMEI = DeviceInfoUtil.getImei(activity);
                app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
                app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
                connectTrade(addressList);
            }
        } else if (id == R.id.layout_loginqq_on) {
            // Offers a session-duration picker. The chosen value is shown in minutes and saved
            // both to "ProgressTimeQQ_progress" and app.ProgressTimeQQ, which initListener
            // restores next time.
            loginPopup = new LoginProgressPopup(this, 0);
            // 设置动画效果
            loginPopup.setAnimationStyle(R.style.PopupAnimation);
            if (loginPopup.isShowing()) {
                loginPopup.dismiss();
            } else {
                loginPopup.showAtLocation(popupLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                loginPopup.isShowing();
                loginPopup.setListener(new LoginProgressPopup.OnLoginListener() {
                    @Override
                    public void onLogin(String progress) {
                        minuteText.setText(progress + "分钟");
                        app.spUtils.putString("ProgressTimeQQ_progress", progress);// 保存选择的进度条值
                        app.ProgressTimeQQ = progress;
                    }
                });
            }
        } else if (id == R.id.tv_back) {
            setCancelResult();
            finish();
        } else if (id == R.id.iv_user) {
            // Opens account management as caller 13 with request code 0; a picked account comes
            // back as result 577.
            Intent intent = new Intent(LianXunLoginForQQActivity.this, AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 13);
            startActivityForResult(intent, 0);
        } else if (id == R.id.iv_authCode) {
            refreshAuthCode();
        } else if (id == R.id.iv_accType) {
            DebugLog.logInfo(TAG, "点击选择账号类型" + accountTypeOptions.size());
            // The choosers open only when there is more than one option to pick.
            if (accountTypeOptions.size() <= 1) {
                return;
            }
            showAccountTypeChooser(accountTypeOptions);
        } else if (id == R.id.bt_check) {// 选择登录方式
            if (authOptions.size() <= 1) {
                return;
            }
            showAuthCodeChooser(authOptions);
        } else if (id == R.id.tv_clear) {
            accountEdit.setText("");

        }
    }

    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.rl_account) {
                Intent intent = new Intent(appContext, QLSelectBrokersActivity.class);
                startActivity(intent);
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The connection goes ahead either way. A refusal only puts fixed placeholder IMEI and
        // IMSI values and empty ICCID and line number into the login request.
        switch (requestCode) {
            case 122: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    app.IMEI = DeviceInfoUtil.getImei(activity);
                    app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
                    connectTrade(addressList);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    app.ICCID = "";
                    app.LINENUMBER = "";
                    connectTrade(addressList);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window out of screenshots and screen captures while the password
        // is on screen.
        if (QlMobileApp.getInstance().mConfigInfo.getScreensInPwdDisabled()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * 设置broker信息
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent brokersEvent) {
        // A broker event without a broker is ignored. Otherwise the broker is applied and its code
        // and name are saved, so initBrokers can restore them on the next launch.
        BrokersInfo brokers = brokersEvent.getBrokers();
        if (brokers == null) {
            return;
        }
        applyBroker(brokers);
        app.spUtils.putInt("brokers_code", brokers.qsdm);
        app.spUtils.putString("brokers_name", brokers.qsName);
    }

    @Override
    protected void initListener() {
        // Brokers are set up first because applyBroker can reset and reload the trade config;
        // loadTradeConfig then fills the choosers for whatever config is current.
        initBrokers();
        loadTradeConfig();
        titleText.setText(R.string.ql_option_trade_login);
        String tempsavedAccount = getIntent().getStringExtra("account_qq_zjzh");
        // Prefill order: the intent extra, then nothing for caller 3, then the last account saved
        // by startTradeSession.
        if (TextUtils.isEmpty(tempsavedAccount)) {
            if (fromPage == 3) {
                tempsavedAccount = "";
            } else {
                tempsavedAccount = app.spUtils.getString("account_qq");// 读取用户最后一次输入的账号
            }
        }
        savedAccount = tempsavedAccount;
        accountEdit.setText(StringUtils.maskMiddle(tempsavedAccount));// 把用户输入账户就读取显示在输入框
        accountEdit.setSelection(accountEdit.getText().toString().trim().length());//光标显示在文字末尾

        String qqflag = app.spUtils.getString("ProgressTimeQQ_progress");
        if (!TextUtils.isEmpty(qqflag)) {
            minuteText.setText(qqflag + "分钟");
            app.ProgressTimeQQ = qqflag;
        } else {
            minuteText.setText(app.ProgressTimeQQ + "分钟");
        }

        // The captcha row and its first code appear only when the captcha is enabled in the ini
        // file.
        if (authCodeEnabled == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }

        // Rebuilds the server list from preferences and prefers the user's selected server when an
        // entry contains it.
        List<String> serverAddrList = app.spUtils.getStringList("addr_trade_qq");
        String selectAddr = app.spUtils.getString("select_addr_trade_qq");
        List<String> filteredAddrList = filterAddresses(serverAddrList, selectAddr);
        addressList = filteredAddrList;
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initOther() {
        // Wires this activity's onClick to the back, login, duration, account-manage, captcha,
        // account-type, method and clear views.
        backText.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        popupLayout.setOnClickListener(this);
        accountManageIcon.setOnClickListener(this);
        authCodeIcon.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(this);
        authTypeButton.setOnClickListener(this);
        clearText.setOnClickListener(this);
    }

    @Override
    protected void initParams() {
        // These lookups only find views once the layout set by setContentView in initData is in
        // place.
        fromPage = getIntent().getIntExtra("from_which_page", -1);
        authCodeEnabled = iniFile.getInt("LoginAuthCode", "authcode", 0);
        titleText = findViewById(R.id.tv_title);
        backText = findViewById(R.id.tv_back);
        brokerText = findViewById(R.id.tv_qs);
        brokerIcon = findViewById(R.id.iv_qsicon);
        accountEdit = findViewById(R.id.et_user);
        pwdEdit = findViewById(R.id.et_pwd);
        accTypeText = findViewById(R.id.tv_type);
        loginButton = findViewById(R.id.btn_login_trade);
        popupLayout = findViewById(R.id.layout_loginqq_on);
        minuteText = findViewById(R.id.tv_loginqq_minute);
        accountManageIcon = findViewById(R.id.iv_user);
        authCodeEdit = findViewById(R.id.et_authCode);
        authCodeIcon = findViewById(R.id.iv_authCode);
        authCodeLayout = findViewById(R.id.rl_login_authcode);
        clearText = findViewById(R.id.tv_clear);
        accountStore = PreferenceHelper.getInstance(this);
        // The saved-account counter is restored before any save, so new slots continue after the
        // existing ones.
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
        authTypeButton = findViewById(R.id.bt_check);// 选择登录方式
        accountEdit.addTextChangedListener(accountWatcher);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // 成功提议绑定手机号后获取的手机号
        boolean isBindPhone = TextUtils.isEmpty(app.spUtils.getString("phone"));

        // The boolean is true when no phone number is stored. With the SMS switch on and no phone,
        // phone binding opens first under request code 1, and a cancelled return closes this
        // screen.
        if (iniFile.getInt("SmsSwitch", "switch", 0) == 1) {
            if (isBindPhone) {// 未绑定手机号
                Intent intent = new Intent(LianXunLoginForQQActivity.this, AuthCodeActivity.class);
                intent.putExtra("from_which_page", 9);
                startActivityForResult(intent, 1);
            }
        }
        setContentView(R.layout.ql_activity_login_qq);

        qlApp = QlMobileApp.getInstance();
    }

    /**
     * 单根据用户选择，调整交易连接地址。
     */
    private List<String> filterAddresses(List<String> list, String select) {
        // Returns a one-element list with the first entry that contains select as a substring. For
        // example, select "B" with ["A|x", "B|y"] gives ["B|y"]. An empty select, or no match,
        // returns the original list object unchanged. The list must be non-null whenever select is
        // non-empty.
        List<String> filtered = new ArrayList<>();
        if (!TextUtils.isEmpty(select)) {
            for (String s : list) {
                if (s.contains(select)) {
                    filtered.add(s);
                    break;
                }
            }
        }
        if (filtered.size() == 0) {
            return list;
        }
        return filtered;
    }

    /**
     * Preselects the option whose code equals safeType. A choice is saved under "auth_code_qq"
     * (read back by updateAuthCodeView), becomes safeType, and switches the field between the
     * captcha with a new code (0) and hidden numeric input.
     */
    private void showAuthCodeChooser(SparseArray<AuthOption> options) {
        String[] items = new String[options.size()];
        int defaultIndex = 0;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).code == safeType) {
                defaultIndex = i;
            }
            items[i] = options.get(i).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.showListWithSelection(items, defaultIndex, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int position) {
                app.spUtils.putInt("auth_code_qq", options.get(position).code);
                safeType = options.get(position).code;
                if (options.get(position).code == 0) {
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
                authTypeButton.setText(item);
            }
        });
        dialog.show();
    }

    @Override
    public void onMessage(Message msg) {
        // Code 100 carries a status in arg1. 0 means the connection is ready, so the login is
        // sent. 1 means the login was accepted. 25 means the command password was changed. Codes
        // 102, 106 and 204 are failures that close the loading view and renew the captcha.
        switch (msg.what) {
            case 100:
                int status = msg.arg1;
                if (status == 0) {
                    // The password and command password are read again at send time, so edits made
                    // after tapping login are used.
                    password = pwdEdit.getText().toString().trim();
                    commandPwd = authCodeEdit.getText().toString().trim();// 认证口令输入框
                    loginInBackground(accountName, password, accountType);
                } else if (status == 1) {
                    dismissLoading();
                    AccountInfo.BasicInfo mBasicInfo = app.qqAccountInfo.mBasicInfo;
                    // These choices and secrets are kept in the account's basic info, where
                    // sendMutualValue and requestModifyPwd later read PassWord.
                    mBasicInfo.safeType = safeType;
                    mBasicInfo.accountType = accountType;
                    mBasicInfo.PassWord = password;
                    mBasicInfo.CommandPassWord = commandPwd;
                    // With qqSdxEnable set, a non-empty AccountHint is shown first and its button
                    // leads to showRiskInfo; without it the login goes straight on.
                    if (qlApp.qqSdxEnable) {
                        String content = qlApp.qqAccountInfo.mBasicInfo.AccountHint; // 显示弹窗内容
                        if (!TextUtils.isEmpty(content)) {
                            Bundle data = new Bundle();
                            data.putString("dialog_content", content); // 显示弹窗内容
                            data.putString("dialog_button", getString(R.string.ql_ok)); // 显示弹窗按钮
                            SdxDialogFragment dialog = SdxDialogFragment.newInstance(data);
                            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                                @Override
                                public void onButtonClick(SdxDialogFragment.DialogButton dialogButton) {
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
                } else if (status == 25) {
                    showToastMessage("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    // The changed command password is stored before the session starts, matching
                    // the message that the new one applies from the next login.
                    app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    app.isTradeLogin = true;
                    startTradeSession();
                    recordLoginTime();
                    finish();
                }

                break;
            case 102:
                if (msg.obj instanceof String) {
                    // When isSubHandError is set the text is ignored, but the captcha below is
                    // still renewed.
                    if (!isSubHandError) {
                        String errorMsg = (String) msg.obj;
                        int qsdm = iniFile.getInt("login", "qsdm", 0);

                        // 判断登录时是否遭遇机器绑定
                        if (qsdm == 34 && errorMsg.contains("您的账户已做过机器绑定") && safeType != 1) {
                            DebugLog.logError("您的账户已做过机器绑定");
                            safeType = 1;// 账户已做过机器绑定，再次发送机器绑定请求
                            loginInBackground(accountName, password, accountType);
                            return;
                        }
                        dismissLoading();
                        // A connection failure shows the dialog that offers the server picker, and
                        // the early return skips renewing the captcha.
                        if (errorMsg.contains("连接交易服务器失败")) {
                            showErrorDialog("连接交易服务器失败!");
                            return;
                        }
                        // The toast is skipped while a message dialog is already showing.
                        if (messageDialog == null || !messageDialog.isShowing()) {
                            showToast((String) msg.obj);
                        }
                    }
                }
                refreshAuthCode();
                break;
            case 106:
                dismissLoading();
                // Any 106 clears the trade-login flag. arg1 1 marks a connection failure, and any
                // other value shows the server's text.
                app.isTradeLogin = false;
                if (msg.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    if (msg.obj instanceof String) {
                        showToastMessage((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;
            case 204:
                dismissLoading();
                // The network state picks between the server-failure dialog and a plain no-network
                // toast.
                if (DeviceInfoUtil.isNetworkAvailable(appContext)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
        }
    }

	/**
	 * Searches again from one past each match, so overlapping matches count too: "a|b|c|" with "|"
	 * gives 3, and "aaa" with "aa" gives 2. The -2 start value makes the first search begin at
	 * index 0.
	 */
	private int countOccurrences(String text, String sub) {
        int count = 0;
        int found = -2;
        while (found != -1) {
            if (found == -2) {
                found = -1;
            }
            int idx = text.indexOf(sub, found + 1);
            if (idx != -1) {
                count++;
                found = idx;
            } else {
                found = -1;
            }
        }
        return count;
    }

    /**
     * The handler is set before sending, so any reply reaches onMessage.
     */
    private void sendMarkBean(MarkBean markBean) {
        qlApp.mTradeqqNet.setHandler(handler);
        RequestBuilder.sendMarkRequest(qlApp.mTradeqqNet, markBean);
    }

    /**
     * Preselects the option matching accountType. A choice is saved under "account_type_qq", which
     * loadTradeConfig reads back, and it updates the label with the same code-7 rule.
     */
    private void showAccountTypeChooser(SparseArray<AuthOption> options) {
        String[] items = new String[options.size()];
        int defaultIndex = 0;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).code == accountType) {
                defaultIndex = i;
            }
            items[i] = options.get(i).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.showListWithSelection(items, defaultIndex, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int position) {
                app.spUtils.putInt("account_type_qq", options.get(position).code);
                accountType = options.get(position).code;
                if (options.get(position).code == 7) {
                    accTypeText.setText("账户类型(客户号)");
                } else {
                    accTypeText.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    /**
     * Empty letter text skips straight to proceedLogin. Otherwise the dialog has a single button
     * given in the same "key,label|" form that MutualInfo uses, with key 5. Its handler sends a
     * mark request and the mutual value, and an exception in either send is only logged.
     * proceedLogin then runs at once without waiting for the replies.
     */
    private void showLetterConfirm(final String mutualValue) {
        Bundle data = new Bundle();
        final String content = qlApp.qqAccountInfo.mBasicInfo.LetterContentOne + qlApp.qqAccountInfo.mBasicInfo.LetterContentTwo; // 显示弹窗内容
        if (TextUtils.isEmpty(content)) {
            proceedLogin();
        } else {
            data.putString("dialog_title", getString(R.string.lianxun_txt_confirm_title)); // 显示弹窗标题
            data.putString("dialog_content", content); // 显示弹窗内容
            data.putString("dialog_button", "5,确认|"); // 显示弹窗按钮
            SdxDialogFragment dialog = SdxDialogFragment.newInstance(data);
            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton dialogButton) {
                    try {

                        MarkBean markBean = new MarkBean();
                        markBean.mutualValue = "y";
                        String riskMark = qlApp.qqAccountInfo.mBasicInfo.RiskMark;
                        // Carriage returns and line feeds are stripped from RiskMark before it is
                        // sent.
                        riskMark = riskMark.replace("\r", "");
                        riskMark = riskMark.replace("\n", "");
                        markBean.riskMark = riskMark;
                        markBean.elecSign = "1";
                        markBean.account = qlApp.qqAccountInfo.mBasicInfo.ZJZH;
                        markBean.password = qlApp.qqAccountInfo.mBasicInfo.PassWord;
                        sendMarkBean(markBean);
                        sendMutualValue(mutualValue);



                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    refreshAuthCode();
                    dialog.dismiss();
                    proceedLogin();
                }
            });
            dialog.show(getSupportFragmentManager(), "");
        }
    }

    /**
     * Account and password come from the basic info filled in on status 1, so this must run after
     * a successful login.
     */
    private void sendMutualValue(String value) {
        qlApp.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = qlApp.qqAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = qlApp.qqAccountInfo.mBasicInfo.PassWord;
        sdxInfo.mutualValue = value;
        qlApp.mTradeqqNet.requestSdx4(sdxInfo);
    }

    /**
     * A dialog that is already open is replaced rather than stacked. OK opens the server picker so
     * the user can reconnect to a different address, and cancel only closes.
     */
    private void showErrorDialog(String content) {

        // 如果当前正在执行交易服务器地址选择，则不再弹出连接失败的提示。
        if (this.addressSelecting)
        {
            return;
        }
        
		try {
			if (messageDialog != null && messageDialog.isShowing()) {
				messageDialog.cancel();
				messageDialog.dismiss();
				messageDialog = null;
			}
			messageDialog = new DialogUtils(this, "提示", content, null, true);
			messageDialog.setonClick(new IClickCallBack() {
				@Override
				public void onClickCancel() {
					messageDialog.dismiss();
				}

				@Override
				public void onClickOk() {
					showAddressPicker();
					messageDialog.dismiss();
				}
			});
			messageDialog.show();
		} catch (Exception e) {
			DebugLog.logError(TAG + "--->DialogShow:" + e.toString());
		}
	}

    /**
     * Sets the broker label and the icon named "appicon_" plus the broker code, falling back to
     * the default login icon when no such resource exists. It then collects server entries from
     * the saved "addr_list" and from the bundled brokers.cfg, keeps those that name this broker
     * and do not contain "股票", saves them, and reloads the trade config.
     */
    private void applyBroker(BrokersInfo brokers) {
        brokerText.setText(brokers.qsName);
        app.mBrokersInfo = brokers;

        String iconName = "appicon_" + brokers.qsdm;
        int resourceId = getResources().getIdentifier(iconName, "mipmap", appContext.getPackageName());
        DebugLog.logInfo(TAG, "imgId:" + resourceId);
        if (resourceId == 0) {
            resourceId = R.mipmap.login_icon;
        }
        brokerIcon.setImageResource(resourceId);

        HashSet<String> hashSet = new HashSet<>();


        String serverAddrList = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            DebugLog.logInfo(TAG,"serverAddrList="+serverAddrList);
            // The number of '|' characters sets how many keys addr1, addr2 and so on are probed,
            // and the first missing key ends the loop.
            int count = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= count; i++) {
                String addrKey = "addr" + i;
                String value = StringUtils.extractField(serverAddrList,addrKey,'=' ,',');

                if (TextUtils.isEmpty(value)) {
                    break;
                }
                if (value.contains(brokers.qsName) && !value.contains("股票")) {
                    DebugLog.logInfo(TAG, "serveraddr:" + value);
                    hashSet.add(value);
                }
            }
        }

        IniFile config = new IniFile();
        String fileContent = config.readAsset(appContext, "brokers.cfg");
        config.parse(fileContent);
        String addrList = config.getValue("addr_list", "add", "");
        DebugLog.logInfo(TAG,"addrList="+addrList);
        int count = countOccurrences(addrList, "|");
        for (int i = 1; i <= count; i++) {
            String addrKey = "addr" + i;
            String value = StringUtils.extractField(addrList,addrKey,'=' ,',');
            if (TextUtils.isEmpty(value)) {
                break;
            }
            if (value.contains(brokers.qsName) && !value.contains("股票")) {
                DebugLog.logInfo(TAG, "localaddr:" + value);
                hashSet.add(value);
            }
        }

        // The HashSet removes entries that appear in both sources, but its iteration order is
        // arbitrary, so the stored and picker order need not follow the config order.
        List<String> addrList2 = new ArrayList<>();
        addrList2.addAll(hashSet);
        for (String addr : addrList2) {
            DebugLog.logInfo(TAG, "Final addr--->" + addr);
        }
        app.spUtils.putStringList(addrList2, "addr_trade_qq");
        addressList = filterAddresses(addrList2, app.spUtils.getString("select_addr_trade_qq"));

        // init trade config file with the broker code
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();

        // The choosers are rebuilt from the new broker's config, replacing any earlier options.
        loadTradeConfig();

    }

    private void connectTrade(List<String> serverAddrList) {
        // A new connection attempt clears the picker flag, so later failures show their dialog
        // again.
        addressSelecting = false;
        showLoading("登录中，请稍侯...");
        app.initQqTradeNet(serverAddrList);
        // A null connection after init means no address was usable, so only a toast is shown and
        // the loading view closes.
        if (app.mTradeqqNet != null) {
            app.mTradeqqNet.setHandler(handler);
            DebugLog.logInfo(TAG, "是否断开连接：" + app.mTradeqqNet.isConnected());
            // A fresh connection is opened when needed; an existing one instead starts the option
            // handshake with the fixed version string. The replies arrive on the handler.
            if (!app.mTradeqqNet.isConnected()) {
                app.mTradeqqNet.connect();// 开始连接交易服务器
            } else {
                app.mTradeqqNet.startOptionConnect("20090514.01");// 检测 dlc版本号
            }
        } else {
            Toast.makeText(this, "无期权交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
        }
    }

    // 修改密码
    private void requestModifyPwd(String oldPwd, String newPwd, int passwordType) {
        // The request also carries the current trade password from the basic info, and status 25
        // in onMessage completes the flow.
        app.mTradeqqNet.setHandler(handler);
        ModfiyPwdBean modfiyPwdBean = new ModfiyPwdBean();
        modfiyPwdBean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        modfiyPwdBean.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        modfiyPwdBean.pwd = oldPwd;
        modfiyPwdBean.newPwd = newPwd;
        modfiyPwdBean.pwdType = passwordType;
        app.mTradeqqNet.sendModifyPwd(modfiyPwdBean);
    }

    public void initBrokers() {
        // This applies only when the ini broker code is 0, meaning the broker is chosen at
        // runtime. A stored code of 0 means none has been chosen yet, so the label asks for one.
        int index = iniFile.getInt("login", "qsdm", -1);
        if (index == 0) {
            int code = app.spUtils.getInt("brokers_code");
            if (code == 0) {
                brokerText.setText("请选择券商");
            } else {
                app.mBrokersInfo = new BrokersInfo();
                app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
                app.mBrokersInfo.qsName = app.spUtils.getString("brokers_name");
                applyBroker(app.mBrokersInfo);
            }
            findViewById(R.id.iv_accType).setOnClickListener(this);
            // The broker row opens broker selection only when no broker is set or isGpLogin is
            // false.
            if (app.mBrokersInfo == null || !app.isGpLogin) {
                findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
            }
        } else {
            return;
        }
    }

    public void loginInBackground(final String qqAccount, final String qqPwd, final int accountType) {
        // The IP lookup and the send run inside CallbackUtil.execute rather than directly in the
        // caller.
        CallbackUtil.execute(new CallbackUtil.Callback() {

            @Override
            public void run() {
                String ip = DeviceInfoUtil.getIpAddress();
                doTradeLogin(qqAccount, qqPwd, accountType, ip);
            }
        });
    }

    private void doTradeLogin(String qqAccount, String qqPwd, int accountType, String ip) {
        DebugLog.logInfo(TAG, "IMEI:" + app.IMEI);
        app.mTradeqqNet.setHandler(handler);
        TradeLoginBean bean = new TradeLoginBean();
        // The request carries the chosen account type, the fixed att 6 and market 0 values, the
        // stored phone, the device identifiers from the permission step, and the build model and
        // OS release.
        bean.type = accountType;
        bean.att = 6;
        bean.market = 0;
        bean.account = qqAccount;
        bean.tradePwd = qqPwd;
        bean.phone = app.spUtils.getString("phone");
        bean.ip = ip;
        bean.mac = DeviceInfoUtil.getMacAddress2(this);
        bean.imei = app.IMEI;
        bean.imsi = app.IMSI;
        bean.iccid = app.ICCID;
        bean.lineNumber = app.LINENUMBER;
        bean.version = "V5.4.0.63(20210309)";
        bean.code_yyb = app.yybCode;
        bean.phoneOs = android.os.Build.MODEL + "," + Build.VERSION.RELEASE;
        // Only method 4 sends the typed field as safePwd; every other method sends an empty one.
        if (this.safeType == 4) {
            bean.safeType = safeType;
            bean.safePwd = authCodeEdit.getText().toString().trim();
        } else {
            bean.safeType = safeType;
            bean.safePwd = "";
        }
        bean.fileVersion = app.fileVersion;// 配置文件版本
        app.mTradeqqNet.sendLogin(bean);

        // The request is also saved as JSON under "qqlogin_info" right after sending.
        String json = new Gson().toJson(bean, TradeLoginBean.class);
        app.spUtils.putString("qqlogin_info", json);// 保存json 登录信息
    }
}
