/*
 * Runs the stock trading login screen. It reads the trade server config to build the account-type
 * and security-mode choices and an optional branch spinner, checks the typed input, collects phone
 * identifiers once the phone-state permission is settled, connects to a trade server and sends a
 * login request. Server replies come back through onMessage, and fields such as loginAccount,
 * safeType, accountType and addrList carry state between the click handler and those callbacks.
 * After a successful login the flow may show an account hint, then risk info, then a
 * password-change dialog, and ends in startTradeSession. A broker picked through BrokersEvent
 * rebuilds the address list and reloads the config; initParams must run before the other init
 * methods because it looks up the views they use.
 */
package com.sellalia.ui.zhongxinjiantou.login;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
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
import com.geemee.devices.DeviceConfig;
import com.geemee.devices.NetworkChange;
import com.geemee.devices.NetworkListener;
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

public class ZhongXinJianTouLoginForGPActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = ZhongXinJianTouLoginForGPActivity.class.getSimpleName();
    // 营业部配置项，格式为 "名称,代码"
    private static String[] depItems = null;

    private QlMobileApp qlApp;
    private TextView tvTitle;
    private TextView tvBack;
    private EditText etAccount;
    private EditText etPassword;
    private TextView tvAccountType;
    private Button btnLogin;
    private LinearLayout layoutLoginOn;
    private TextView tvLoginMinute;
    private ImageView ivYybSelect;
    /**
     * Unmasked account number. The edit box shows only the maskMiddle form, so onClick passes this
     * value to fallbackIfMasked to get back the real account when the text was not edited.
     */
    private String zjzhAccount;
    private String loginAccount;
    private String loginPassword;
    LoginProgressPopup popupWindow;
    public PreferenceHelper cacheStore;
    private RelativeLayout layoutBranch;
    private Spinner spinnerBranch;
    protected IniFile zhongtaiConfig;
    private BranchSpinnerAdapter branchAdapter = null;
    /**
     * Set to 1 when the trade config asks for a branch and to -1 otherwise; only 1 shows the
     * branch row and lets saveBusinessCode store the spinner index.
     */
    private int needBranch = -1;
    private String selectedBranch = "";
    /**
     * Set only as a side effect of BranchSpinnerAdapter.getView drawing the selected row, so it
     * stays -1 until the spinner has rendered that row.
     */
    private int selectedBranchIndex = -1;
    /**
     * Read from the ini key LoginAuthCode/authcode with a default of 0; only the value 1 shows the
     * captcha row and makes checkAuthCode compare the typed code.
     */
    private int authCodeMode = -1;
    private CaptchaGenerator authCodeGenerator = new CaptchaGenerator();
    private IniFile tradeCfg = null;
    /**
     * Keys run 0..n-1 in config order, so get(i) works like a list index; both selection dialogs
     * depend on these keys having no gaps.
     */
    private SparseArray<SelectItem> accountTypes = new SparseArray<>();
    private SparseArray<SelectItem> authCodeTypes = new SparseArray<>();
    DeviceConfig deviceInfo = null;

    private ImageView ivUser;
    private EditText etAuthCode;
    private ImageView ivAuthCode;
    private RelativeLayout layoutAuthCode;
    private String authCode;
    private Button btnAuthType;
    private int fromWhichPage = -1;
    private int accountType;
    public Gson gson = new Gson();

    /**
     * Type of the chosen security mode, taken from the config type value. Type 0 is the locally
     * checked image captcha, type 4 sends the auth field text as safePwd, and onMessage may switch
     * it to 1 for a retry.
     */
    private int safeType;
    private String commandPwd;

    private TextView tvClear;
    private TextView tvBrokerName;
    private ImageView ivBrokerIcon;

    /**
     * Addresses handed to connectTradeServer. After filterAddrs this is either the one saved
     * address that matched or the whole list.
     */
    private List<String> addrList;

    private DialogUtils dialog;
    private boolean addrDialogShown; // 地址选择对话框是否已显示

    /**
     * A caller that uses fromWhichPage 2 gets RESULT_CANCELED back through setResult; any other
     * caller learns of the cancel from a LoginEvent posted on the default EventBus.
     */
    private void setCancelResult() {
        if (fromWhichPage == 2) {
            setResult(RESULT_CANCELED);
        } else {
            EventBus.getDefault().post(new LoginEvent(RESULT_CANCELED));
        }
    }


    /**
     * Runs once login is accepted. It stores the account encrypted, marks the stock login active,
     * puts the account at the top of the saved history and starts the heartbeat; fromWhichPage
     * then picks where the user goes next before the login time and branch index are saved and the
     * screen closes.
     */
    private void startTradeSession() {
        int fromWhere = fromWhichPage;
        DebugLog.logInfo(TAG, "fromWhere:" + fromWhichPage);
        // 保存登录账号
        app.spUtils.putEncryptedString("account_gp", loginAccount);
        app.isGpLogin = true;
        // 去掉重复的已保存账号后重新保存
        replaceSavedAccount();
        // startHeartbeat is called from a new plain thread instead of the calling thread; the
        // thread is not kept anywhere, so nothing can join or stop it from here.
        new Thread(new Runnable() {
            @Override
            public void run() {
            //启动心跳线程
            qlApp.mTradegpNet.startHeartbeat();
            DebugLog.logDebug(TAG, "run: 开始发送心跳");
            }

        }).start();

        // How each fromWhichPage value ends the login: 2 and 9 set RESULT_OK, 10 sets 988, 3
        // finishes, 5 opens LockUnlockActivity, 14 opens TradeActivity with trade_index 1, and 18
        // forwards to the policy screen. Any other value goes straight on to the save-and-finish
        // steps below.
        if (fromWhere == 2) {
            setResult(RESULT_OK);
        } else if (fromWhere == 3) {
            finish();
        } else if (fromWhere == 5) {
            Intent  intent_lock = new Intent(this, LockUnlockActivity.class);
            startActivity(intent_lock);
        } else if (fromWhere == 10) {
            setResult(988);
        } else if (fromWhere == 9) {
            setResult(RESULT_OK);
        } else if (fromWhere == 14) {
            Intent intent = new Intent(this, TradeActivity.class);
            intent.putExtra("trade_index", 1);
            startActivity(intent);
        }
        else if (fromWhere == 18) {
            // 期权与股票账户须为同一客户，才进入策略交易页面
            if (!TextUtils.equals(app.qqAccountInfo.mBasicInfo.NAME, app.gpAccountInfo.mBasicInfo.NAME)) {
                // On a name mismatch the method returns before saveLoginTime, saveBusinessCode and
                // finish, so the screen stays open with the stock login flag cleared and pending
                // network work cancelled.
                showToastMessage("期权与股票账户不一致");
                app.isGpLogin = false;
                app.mTradegpNet.cancelPending();
                return;
            }
            // Reuses the launching intent with only its target class changed, so the caller's
            // extras reach QLPolicyTradeActivity unchanged.
            Intent intentpolicy = getIntent();
            intentpolicy.setClass(this, QLPolicyTradeActivity.class);
            startActivity(intentpolicy);
        }

        // Reached by every branch except the name-mismatch return.
        saveLoginTime();
        saveBusinessCode();
        this.finish();
    }

    /**
     * 显示风险信息
     */
    private void showRiskInfo(){
        // When RiskInfo is empty login goes on at once. Otherwise a dialog shows it with
        // MutualInfo as the button set. Keys 1 and 2 continue the login; keys 3 and 4 open the
        // agreement named by QQBIniURL; any other key only closes the dialog and leaves the login
        // unfinished.
        String riskInfo = qlApp.gpAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content",riskInfo);
            bundle.putString("dialog_button", qlApp.gpAccountInfo.mBasicInfo.MutualInfo);
            final SdxDialogFragment sdxDialog = SdxDialogFragment.newInstance(bundle);
            sdxDialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                    sdxDialog.dismiss();
                    if ("1".equals(button.key) || "2".equals(button.key)) {
                        continueLogin();
                    }else if ("3".equals(button.key) || "4".equals(button.key)) {
                        String mutualInfoStr = qlApp.gpAccountInfo.mBasicInfo.QQBIniURL;
                        if (!TextUtils.isEmpty(mutualInfoStr)) {
                            // The check ignores case, so any value beginning with http is sent to
                            // ACTION_VIEW as a web address; anything else is read as a
                            // comma-separated value.
                            if (mutualInfoStr.toLowerCase().startsWith("http") || mutualInfoStr.toLowerCase().startsWith("https")) {
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.VIEW");
                                Uri content_url = Uri.parse(mutualInfoStr);
                                intent.setData(content_url);
                                startActivity(intent);
                            }else {
                                // The protocol index is the first character of the second comma
                                // field; for example "a,3x" gives "3". The value must contain a
                                // comma, or reading index 1 fails.
                                String[] mutualInfo = mutualInfoStr.split(",");
                                String protocolIndex = mutualInfo[1].substring(0,1);
                                DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                try {
                                    Intent getIntent = new Intent(ZhongXinJianTouLoginForGPActivity.this, RiskCheckActivity.class);
                                    Bundle b = new Bundle();
                                    b.putString("protical_index",protocolIndex);
                                    b.putInt("from_where",2);
                                    getIntent.putExtras(b);
                                    // Request code 101 is matched in onActivityResult, where
                                    // RESULT_OK resumes continueLogin and RESULT_CANCELED finishes
                                    // this screen.
                                    startActivityForResult(getIntent, 101);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            });
            sdxDialog.show(getSupportFragmentManager(),"riskInfo");
        }else {
            continueLogin();
        }
    }

    /**
     * Passes without checking when safeType is not 0 or authCodeMode is not 1. Otherwise the
     * trimmed input must equal authCode exactly, case included. A wrong code brings a new image,
     * so the old code cannot be tried again.
     */
    private boolean checkAuthCode() {
        if (safeType != 0) {
            return true;
        }

        String strAuthCode_input = etAuthCode.getText().toString().trim();
        if (authCodeMode != 1) {
            return true;
        }
        if (strAuthCode_input.length() < 1) {
            showToast("请输入验证码!");
            return false;
        }
        if (!authCode.equals(strAuthCode_input)) {
            showToast("验证码不正确!");
            refreshAuthCode();
            return false;
        }

        return true;
    }

    /**
     * Makes a new 4-character code and sets its image as the captcha background. When the app
     * debug flag is on and safeType is 0 the field is filled with the code; when the flag is off
     * the field is cleared.
     */
    private void refreshAuthCode() {
        authCode = authCodeGenerator.generateCode(4);
        ivAuthCode.setBackgroundDrawable(authCodeGenerator.createCaptchaImage(authCode));
        authCodeGenerator.createCaptchaImage(authCode).getBitmap().recycle();
        if(QlMobileApp.getInstance().getIsDebug()){
            if (safeType == 0) {
                etAuthCode.setText(authCode);
            }
        } else {
            etAuthCode.setText("");
        }
    }

    /**
     * Returns the branch index stored under Busines_Code by saveBusinessCode; loadBranchConfig
     * uses it to preselect the spinner.
     */
    private int getSavedBranchIndex() {
        String businesCodeStr = app.spUtils.getInt("Busines_Code") + "";
        int saveItem = 0;
        if (!TextUtils.isEmpty(businesCodeStr)) {
            saveItem = app.spUtils.getInt("Busines_Code");
        }
        return saveItem;
    }

    /**
     * Opens this package's system app-details page, where the user can grant the refused
     * permission by hand.
     */
    private void openAppSettings() {
        Intent mIntent = new Intent();
        mIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        mIntent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(mIntent);
    }

    /**
     * 继续登录
     */
    private void continueLogin() {
        // A loginType of "1" from the server makes the user change the password first, and the
        // session starts only after that change succeeds (onMessage arg1 25). Any other value
        // starts the session now.
        if ("1".equals(app.gpAccountInfo.mBasicInfo.loginType)) {
            showChangePwdDialog();
        }else{
            app.isGpLogin = true;
            startTradeSession();
        }
    }

    // 加载交易服务器配置
    private void loadLoginConfig() {
        // Reads the login section of the trade config. Each "|"-separated account-type entry uses
        // comma token 1 as its label and token 2 as its type. split always returns at least one
        // element, so accountTypes.get(0) exists even when the value is empty, and that first
        // entry is the fallback when no type was saved.
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String accValue = tradeCfg.getValue("login", "账号类型", "");
        String safeValue = tradeCfg.getValue("login", "安全方式", "");
        app.fileVersion = tradeCfg.getValue("base", "ver", "");

        String[] items = accValue.split("\\|");
        accountTypes.clear();
        if (items.length > 0) {
            for (int i = 0; i < items.length; i++) {
                SelectItem item = new SelectItem();
                item.text = StringUtils.extractToken(items[i], 1, ',');
                item.type = StringUtils.parseIntAtIndex(items[i], 2, ',');
                StringUtils.parseIntAtIndex(items[i], 3, ',');
                accountTypes.put(i, item);
            }
        }
        int savedType = app.spUtils.getIntWithDefault("account_type_gp", -1);
        if (savedType == -1) {
            savedType = accountTypes.get(0).type;
        }
        // Type 7 sets the customer-number label; every other type sets the fund-account label. The
        // same rule is used again in showAccountTypeDialog.
        if (savedType == 7) {
            tvAccountType.setText("账户类型(客户号)");
        } else {
            tvAccountType.setText("账户类型(资金账号)");
        }
        accountType = savedType;

        // 安全方式配置
        String[] safeItems = safeValue.split("\\|");
        authCodeTypes.clear();
        if (items.length > 0) {
            // Security-mode entries use comma token 1 as the label and token 3 as the type;
            // updateAuthCodeView must run after this list is filled because it reads it.
            for (int i = 0; i < safeItems.length; i++) {
                SelectItem item = new SelectItem();
                item.text = StringUtils.extractToken(safeItems[i], 1, ',');
                item.type = StringUtils.parseIntAtIndex(safeItems[i], 3, ',');
                StringUtils.parseIntAtIndex(safeItems[i], 2, ',');
                authCodeTypes.put(i, item);
            }
        }
        updateAuthCodeView();

        // Run last, because the branch row depends on the same tradeCfg that may have just been
        // loaded above.
        loadBranchConfig();
    }

    /**
     * Scans slots GP_Account0 through GP_Account(COUNTGP) and removes the first one saved under
     * loginAccount, then saveAccount writes it to a new slot. For example, with COUNTGP 3 and a
     * match in slot 1, slot 1 is removed, the account goes into GP_Account4, and 4 is stored in
     * GPACCOUNTVELUE, which initParams reads back.
     */
    private void replaceSavedAccount() {
        for (int i = 0; i < app.COUNTGP + 1; i++) {
            if (AccountStore.loadAccount(gson, cacheStore, "GP_Account" + i) != null
                    && TextUtils.equals(AccountStore.loadAccount(gson, cacheStore, "GP_Account" + i).accName, loginAccount)) {
                AccountStore.removeAccount(cacheStore, "GP_Account" + i);
                break;
            }
        }
        saveAccount();
        app.spUtils.putInt("GPACCOUNTVELUE", app.COUNTGP);
    }

    /**
     * Does nothing when no security modes were configured. Otherwise it takes the saved
     * auth_code_gp type, or the first configured type when none is saved. Type 0 shows the captcha
     * image with numeric input; other types hide the image and use a numeric password field. With
     * only one mode the selector button is hidden for type 0. safeType is set last.
     */
    private void updateAuthCodeView() {
        if (authCodeTypes.size() > 0) {
            int savedAuthCodeIndex = app.spUtils.getIntWithDefault("auth_code_gp", -1);
            // 判断保存的标志值是否有效
            if (savedAuthCodeIndex == -1) {
                savedAuthCodeIndex = authCodeTypes.get(0).type;
            }
            if (authCodeTypes.size() != 1) {
                for (int i = 0; i < authCodeTypes.size(); i++) {
                    // When the saved type is not among the configured modes, the button text is
                    // left as it was but safeType still takes the saved value below.
                    if (authCodeTypes.get(i).type == savedAuthCodeIndex) {
                        btnAuthType.setText(authCodeTypes.get(i).text);
                        break;
                    }
                }

                if (savedAuthCodeIndex == 0) {
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                    ivAuthCode.setVisibility(View.VISIBLE);
                    btnAuthType.setVisibility(View.VISIBLE);
                    etAuthCode.setHint("请输入验证码");
                } else {
                    ivAuthCode.setVisibility(View.GONE);
                    btnAuthType.setVisibility(View.VISIBLE);
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    etAuthCode.setHint("请输入口令验证码");
                    etAuthCode.setText("");
                }
            } else {
                savedAuthCodeIndex = authCodeTypes.get(0).type;
                if (authCodeTypes.get(0).type == 0) {
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                    btnAuthType.setVisibility(View.GONE);
                    ivAuthCode.setVisibility(View.VISIBLE);
                    etAuthCode.setHint("请输入验证码");
                } else {
                    ivAuthCode.setVisibility(View.GONE);
                    btnAuthType.setVisibility(View.VISIBLE);
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    etAuthCode.setHint("请口令验证码");
                    etAuthCode.setText("");
                    btnAuthType.setText(authCodeTypes.get(0).text);
                }
            }
            safeType = savedAuthCodeIndex;
        }
    }

    /**
     * Starts the permission request and the DeviceConfig collector whose system info
     * sendLoginRequest adds to the login bean, and registers the network listener that onDestroy
     * removes.
     */
    private void initDeviceAndNetwork() {
        requestPhonePermissions();
        deviceInfo = DeviceConfig.getInstance(this);
        deviceInfo.start();

        NetworkChange.getInstance().register(this);
        NetworkChange.getInstance().addListener(networkListener);
    }

    private void requestPhonePermissions() {
        // 如果sdk大于等于23
        int version = Build.VERSION.SDK_INT;
        // Runtime permission requests exist only from API 23 (M); the result for request code 1 is
        // handled in onRequestPermissionsResult.
        if (version >= android.os.Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(this, permissions, 1);
        }
    }

    /**
     * Stores the spinner position, not the branch code, and only when the branch row is in use, so
     * getSavedBranchIndex can restore the selection next time.
     */
    private void saveBusinessCode() {
        if (needBranch == 1) {
            app.spUtils.putInt("Busines_Code", selectedBranchIndex);
        }
    }

    // 保存登录账号信息
    private void saveAccount() {
        // COUNTGP is increased before saving, so the new entry goes into the next free slot.
        // Besides name and password it stores every shareholder account from
        // gpAccountInfo.gdzhList, which the accepted login must already have filled.
        app.COUNTGP++;
        Account saveAccount = new Account();
        String acc = loginAccount;
        String pwd = loginPassword;
        saveAccount.accName = acc;
        saveAccount.accPwd = pwd;
        for (AccountInfo.StockHolderInfo mnj : app.gpAccountInfo.gdzhList) {
            String mGddm = mnj.gdzh;
            Shares sharess = new Shares();
            sharess.shaName = mGddm;
            saveAccount.lst.add(sharess);
        }
        AccountStore.saveAccount(saveAccount, gson, cacheStore, "GP_Account" + app.COUNTGP);
    }

    /**
     * 保存当前登录时间
     */
    @SuppressLint("SimpleDateFormat") 
    private void saveLoginTime() {
        // Formats the current local time as year-month-day and 24-hour time and stores it
        // encrypted under login_time_gp.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String format = f.format(new Date());
        DebugLog.logError("当前时间：" + format);
        app.spUtils.putEncryptedString("login_time_gp", format + "");
    }

    /**
     * The branch row appears only when the config value is exactly "yes". DepAccount gives the
     * count N, and keys dep1..depN each become "name,code" from comma tokens 1 and 3; for N = 2
     * the keys dep1 and dep2 are read into an array of length 2. An empty value leaves its slot
     * null, which the adapter shows as a blank row.
     */
    private void loadBranchConfig() {//读取是否需要营业部号配置
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        boolean isOK = TextUtils.equals(tradeCfg.getValue("login", "是否需要设置营业部", "no"), "yes");
        if (isOK) {
            needBranch = 1;
        } else {
            needBranch = -1;
        }
        if (needBranch == 1) {
            layoutBranch.setVisibility(View.VISIBLE);
            // 读取营业部配置
            zhongtaiConfig = app.getTradZtMIniFile();
            int depAccount = zhongtaiConfig.getInt("trade_zhongtai", "DepAccount", 0);
            depItems = new String[depAccount];
            for (int i = 0; i < depAccount; i++) {
                String key = "dep" + (i + 1);
                String depValue = zhongtaiConfig.getValue("trade_zhongtai", key, "");
                if (depValue.length() > 0) {
                    String depName = StringUtils.extractToken(depValue, 1, ',');
                    int depCode = StringUtils.parseIntAtIndex(depValue, 3, ',');
                    depItems[i] = depName + "," + depCode;
                }
            }
            branchAdapter = new BranchSpinnerAdapter();
            spinnerBranch.setAdapter(branchAdapter);
            spinnerBranch.setSelection(getSavedBranchIndex());
        } else {
            layoutBranch.setVisibility(View.GONE);
        }
    }

    /**
     * Also used in onRequestPermissionsResult, where its length is compared with the number of
     * grant results for request code 1.
     */
    private static final String[] permissions = new String[]{
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_NETWORK_STATE
    };


    /**
     * The dialog cannot be cancelled by back or outside touch; the user must pick going to
     * settings or staying.
     */
    private void showPermissionDialog() {
        new AlertDialog.Builder(this)
                .setMessage("手机READ_PHONE_STATE权限，是否去设置？")
                .setPositiveButton("是", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        openAppSettings();
                    }
                })
                .setNegativeButton("否", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(false).show();
    }

    /**
     * Does nothing when no addresses are saved. Each label is token 2 of the entry split on '|'.
     * The entry exactly equal to the current connection address gets a marker and is preselected.
     * addrDialogShown stays true while the dialog is open, and showErrorDialog is suppressed
     * during that time.
     */
    private void showAddressDialog() {
        List<String> addrs = app.spUtils.getStringList("addr_trade_gp");
        String gpAddress = app.mConnectAddress.gpAddress;
        if (addrs != null && addrs.size() >= 1) {
            List<String> list = new ArrayList<>();
            int selectIndex = 0;
            int i = 0;
            for (String val : addrs) {
                String mValue = StringUtils.extractToken(val, 2, '|');
                // 标记当前连接的服务器
                if (TextUtils.equals(val, gpAddress)) {
                    selectIndex = i;
                    mValue = mValue + " (当前连接服务器)";
                }
                list.add(mValue);
                i++;
            }
            addrDialogShown = true;
            SingleChoiceDialog dialog = new SingleChoiceDialog(this);
            dialog.setDialogTitle("选择交易服务器");
            dialog.setData(list, selectIndex, new SingleChoiceDialog.OnChoiceListener() {
                @Override
                public void onChoiceSelected(String text, int position) {
                    List<String> mList = new ArrayList<>();
                    // Only the chosen entry is passed on, so the new connection attempt targets
                    // that server alone.
                    mList.add(addrs.get(position));
                    DebugLog.logInfo("address==选择==>" + mList.get(0));
                    connectTradeServer(mList);
                    addrDialogShown = false;
                }
            });
            dialog.setOnDismissListener(d -> addrDialogShown = false);
            dialog.show();
        }
    }

    /**
     * The confirm action runs modfiyPwd on the inflated view; the dialog is not dismissed here, so
     * a failed check leaves it open for another try.
     */
    private void showChangePwdDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);
        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.setDialogTitle("修改口令");
        dialog.showCustomView(dialogView, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String text, int position) {
                modfiyPwd(dialogView);
            }
        });
        dialog.show();
    }


    /**
     * 修改口令
     *
     * @param view 修改口令对话框的视图
     */
    public void modfiyPwd(View view) {
        // Checks run in order (old password, new password, confirmation, then match) and the first
        // failure shows a toast and returns. commandPwd is set before sending so that onMessage
        // can copy it into BasicInfo when the change succeeds.
        EditText etOldPwd = view.findViewById(R.id.et_pwd);
        EditText etNewPwd = view.findViewById(R.id.et_newPwd);
        EditText etConfirmPwd = view.findViewById(R.id.et_confirmPwd);

        String oldPwd = etOldPwd.getText().toString().trim();
        if (TextUtils.isEmpty(oldPwd)) {
            showToastMessage("请输入原密码");
            return;
        }
        String newPwd = etNewPwd.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToastMessage("请输入新密码");
            return;
        }
        String confirmPwd = etConfirmPwd.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            showToastMessage("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showToastMessage("新密码与确认密码不一致,请重新输入");
            return;
        }
        commandPwd = newPwd;
        sendModifyPwd(oldPwd, newPwd, 4);
    }

    /**
     * Any child returning RESULT_CANCELED closes this screen, including AuthCodeActivity and
     * RiskCheckActivity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_CANCELED) {

            this.finish();

        }
        // A result code of 577 carries an account: the raw value goes to zjzhAccount, the masked
        // form is shown, and the cursor is placed at the end.
        if (resultCode == 577) {
            zjzhAccount = data.getStringExtra("account_gp_zjzh");
            etAccount.setText(StringUtils.maskMiddle(data.getStringExtra("account_gp_zjzh")));
            etAccount.setSelection(etAccount.getText().toString().trim().length());
        } else if (requestCode == 101 && resultCode == RESULT_OK) {
            continueLogin();
        }
    }


    @Override
    public void onClick(View v) {
        int vId = v.getId();
        // Checks run in this order: network, account, password, then captcha. If phone-state
        // permission is missing it is requested with code 122, and the connection starts from that
        // callback instead of here.
        if (vId == R.id.btn_login_trade) {       //登录
            String txtAccount = etAccount.getText().toString().trim();
            loginPassword = etPassword.getText().toString().trim();
            if (!DeviceInfoUtil.isNetworkAvailable(this)) {
                showToast("请检查网络是否连接!");
                return;
            }
            if (TextUtils.isEmpty(txtAccount)) {
                showToastMessage("输入账户不能为空！");
                return;
            }
            // If the box still shows masked text, the stored unmasked zjzhAccount is used in its
            // place.
            loginAccount = StringUtils.fallbackIfMasked(txtAccount, zjzhAccount);
            if (TextUtils.isEmpty(loginPassword)) {
                showToastMessage("输入密码不能为空！");
                return;
            }

            if (!checkAuthCode()) {
                return;
            }
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {//验证是否许可权限
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 122);//申请权限
            } else {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
                app.IMEI = DeviceInfoUtil.getImei(activity);
                app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
                app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
                //连接交易服务器
                connectTradeServer(addrList);
            }


        } else if (vId == R.id.layout_logingp_on) {   // 弹出登录等待方式popupwindow
            // The chosen waiting time is shown in minutes, stored encrypted under
            // ProgressTimeGP_progress and copied to app.ProgressTimeGP, the same key initListener
            // reads.
            popupWindow = new LoginProgressPopup(this, 1);

            // 设置动画效果
            popupWindow.setAnimationStyle(R.style.PopupAnimation);
            if (popupWindow.isShowing()) {

                popupWindow.dismiss();

            } else {

                popupWindow.showAtLocation(layoutLoginOn,
                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                popupWindow.isShowing();

                popupWindow.setListener(new LoginProgressPopup.OnLoginListener() {
                    @Override
                    public void onLogin(String waittingTime) {
                        tvLoginMinute.setText(waittingTime + "分钟");
                        app.spUtils.putEncryptedString("ProgressTimeGP_progress", waittingTime);
                        app.ProgressTimeGP = waittingTime;
                    }
                });

            }
        } else if (vId == R.id.tv_back) {  // 返回
            setCancelResult();
            finish();
        } else if (vId == R.id.iv_yyb2) {   //营业部选择
            // The arrow image opens the branch spinner's drop-down.
            spinnerBranch.performClick();
        } else if (vId == R.id.iv_user) {
            //账号历史记录
            Intent intent = new Intent(this, AccountManageActivity.class);
            // History selection is opened with request code 1; an account it returns is handled by
            // the result-577 branch of onActivityResult.
            intent.putExtra("from_which_page_account", 14);
            startActivityForResult(intent, 1);
        } else if (vId == R.id.iv_authCode) {
            //更换验证码
            refreshAuthCode();
        } else if (vId == R.id.iv_accType) {
            // With one account type or none there is nothing to choose, so the dialog is skipped;
            // the security-mode button below does the same.
            if (accountTypes.size() <= 1)
                return;
            showAccountTypeDialog(accountTypes);
        } else if (vId == R.id.bt_check) {
            //更改安全方式
            if (authCodeTypes.size() <= 1)
                return;
            showAuthCodeDialog(authCodeTypes);
        } else if (vId == R.id.tv_clear) {
            etAccount.setText("");
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // FLAG_SECURE blocks screenshots and screen recording of this window when the app config
        // turns them off on password screens.
        super.onCreate(savedInstanceState);
        //防截屏
        if (QlMobileApp.getInstance().mConfigInfo.getScreensInPwdDisabled()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        // 设备信息与网络状态
        initDeviceAndNetwork();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 注销网络状态监听
        NetworkChange.getInstance().removeListener(this.networkListener);
    }

    /**
     * Runs on the main thread. A null broker is ignored; otherwise the broker is applied, and its
     * code and name are stored so initBrokers can restore it later.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent msg) {
        BrokersInfo mBrokersInfo = msg.getBrokers();
        if (mBrokersInfo == null) {
            return;
        }
        applyBroker(mBrokersInfo);
        app.spUtils.putInt("brokers_code", mBrokersInfo.qsdm);
        app.spUtils.putEncryptedString("brokers_name", mBrokersInfo.qsName);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            if (grantResults.length == ZhongXinJianTouLoginForGPActivity.permissions.length) {
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        showPermissionDialog();
                        Toast.makeText(this, "请求权限被拒绝", Toast.LENGTH_LONG).show();
                        return;
                    }
                }
            } else {
                Toast.makeText(this, "已授权", Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == 122) {//申请手机识别码返回
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceInfoUtil.getImei(activity);
                    app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
                    connectTradeServer(addrList);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    app.ICCID = "";
                    app.LINENUMBER = "";
                    connectTradeServer(addrList);
                }
            } else {
                app.IMEI = "NoPermissionGetIMEI";
                app.IMSI = "NoPermissionGetIMSI";
                app.ICCID = "";
                app.LINENUMBER = "";
                connectTradeServer(addrList);
            }
        }
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initOther() {
        // Wires every clickable view to onClick; ivUser is registered twice, which has the same
        // effect as once.
        tvBack.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
        layoutLoginOn.setOnClickListener(this);
        layoutBranch.setOnClickListener(this);
        ivYybSelect.setOnClickListener(this);
        ivUser.setOnClickListener(this);
        ivUser.setOnClickListener(this);
        ivAuthCode.setOnClickListener(this);
        (findViewById(R.id.iv_accType)).setOnClickListener(this);
        btnAuthType.setOnClickListener(this);
        tvClear.setOnClickListener(this);
    }

    /**
     * Applies only when the ini value login/qsdm is 0. A stored non-zero brokers_code restores the
     * broker and runs applyBroker, which also rebuilds the address list and config. The broker row
     * opens the broker picker only while no broker is set or the trade login flag is off.
     */
    public void initBrokers() {
        if (iniFile.getInt("login", "qsdm", -1) != 0) {
            return;
        }
        int code = app.spUtils.getInt("brokers_code");
        if (code != 0) {
            app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString2("brokers_name");

            applyBroker(app.mBrokersInfo);
        } else {
            tvBrokerName.setText("请选择券商");
        }

        findViewById(R.id.iv_accType).setOnClickListener(this);
        if (app.mBrokersInfo == null || !app.isTradeLogin) {
            findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    /**
     * Suppressed while the address dialog is open. Any error dialog already showing is replaced.
     * OK opens the server list so the user can try another address, and exceptions from showing
     * are logged instead of thrown.
     */
    private void showErrorDialog(String msg) {
        if (addrDialogShown) return;
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
                dialog.dismiss();
                dialog = null;
            }
            dialog = new DialogUtils(ZhongXinJianTouLoginForGPActivity.this, "提示", msg, null, true);
            dialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    dialog.dismiss();
                }

                @Override
                public void onClickOk() {
                    showAddressDialog();
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception e) {
            DebugLog.logError(TAG + "--->DialogShow:" + e.toString());
        }

    }

    @Override
    protected void initListener() {
        initBrokers();
        loadLoginConfig();
        tvTitle.setText(R.string.ql_gp_trade_login);
        String zjzh_value = getIntent().getStringExtra("account_gp_zjzh");
        if (TextUtils.isEmpty(zjzh_value)) {
            zjzh_value = fromWhichPage == 3 ? "" : app.spUtils.getString2("account_gp");
        }
        zjzhAccount = zjzh_value;
        etAccount.setText(StringUtils.maskMiddle(zjzhAccount));
        etAccount.setSelection(etAccount.getText().toString().trim().length());
        if (authCodeMode == 1) {
            layoutAuthCode.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            layoutAuthCode.setVisibility(View.GONE);
        }
        String progressValue = app.spUtils.getString2("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(progressValue)) {
            tvLoginMinute.setText(progressValue + "分钟");
            app.ProgressTimeGP = progressValue;
        } else {
            tvLoginMinute.setText(app.ProgressTimeGP + "分钟");
        }
        List<String> addrs = app.spUtils.getStringList(
                "addr_trade_gp");

        String selectedAddr = app.spUtils.getString2("select_addr_trade_gp");

        addrs = filterAddrs(addrs, selectedAddr);

        addrList = addrs;

    }

    @Override
    protected void initParams() {
        fromWhichPage = getIntent().getIntExtra("from_which_page", -1);
        getIntent().getStringExtra("go_sy");
        authCodeMode = iniFile.getInt(
                "LoginAuthCode", "authcode", 0);

        tvTitle = findViewById(R.id.tv_title);
        tvBack = findViewById(R.id.tv_back);
        tvBrokerName = findViewById(R.id.tv_qs);
        ivBrokerIcon = findViewById(R.id.iv_qsicon);
        etAccount = findViewById(R.id.et_user);
        etPassword = findViewById(R.id.et_pwd);
        tvAccountType = findViewById(R.id.tv_type);
        btnLogin = findViewById(R.id.btn_login_trade);
        layoutLoginOn = findViewById(R.id.layout_logingp_on);
        tvLoginMinute = findViewById(R.id.tv_logingp_minute);
        spinnerBranch = findViewById(R.id.spinner_yyb);
        TextView tvBranch = findViewById(R.id.tv_yyb);
        layoutBranch = findViewById(R.id.rl_yyb_code);
        ivYybSelect = findViewById(R.id.iv_yyb2);
        ivUser = findViewById(R.id.iv_user);
        etAuthCode = findViewById(R.id.et_authCode);
        ivAuthCode = findViewById(R.id.iv_authCode);
        layoutAuthCode = findViewById(R.id.rl_login_authcode);
        tvClear = findViewById(R.id.tv_clear);
        cacheStore = PreferenceHelper.getInstance(this);
        app.COUNTGP = app.spUtils.getInt("GPACCOUNTVELUE");
        btnAuthType = findViewById(R.id.bt_check);

        etAccount.addTextChangedListener(clearWatcher);
    }

    /**
     * Sets the handler first so the reply reaches onMessage. ZJZH and the trade password come from
     * the BasicInfo filled after login; 4 is the password type passed by modfiyPwd.
     */
    private void sendModifyPwd(String pwd, String newPwd, int pwtTypes) {
        app.mTradegpNet.setHandler(handler);
        ModfiyPwdBean bean = new ModfiyPwdBean();
        bean.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        bean.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        bean.pwd = pwd;
        bean.newPwd = newPwd;
        bean.pwdType = pwtTypes;
        app.mTradegpNet.changePassword(bean);
    }

    /**
     * Shows the loading view and builds the connection from the given addresses. A null connection
     * means no usable address, so a toast is shown and loading is dismissed. When checkWorker is
     * false the versioned connect is used, otherwise connectTrade; replies arrive in onMessage.
     */
    private void connectTradeServer(List<String> addrList) {
        addrDialogShown = false;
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
        // With the SMS switch on and no saved phone, AuthCodeActivity is opened first; if it is
        // cancelled, onActivityResult finishes this screen. The layout is set afterwards either
        // way.
        if (iniFile.getInt("SmsSwitch", "switch", 0) == 1) {
            if (TextUtils.isEmpty(app.spUtils.getString2("phone"))) {
                Intent  intent = new Intent(this, AuthCodeActivity.class);
                intent.putExtra("from_which_page", 10);
                startActivityForResult(intent, 1);
            }
        }
        setContentView(R.layout.ql_activity_login_gp);
        qlApp = QlMobileApp.getInstance();
    }

    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
            case 100://登录回调
                // arg1 0 follows a successful connect. The password is read again and the auth
                // field is kept as commandPwd before the login request goes out.
                if (msg.arg1 == 0) {
                    loginPassword = etPassword.getText().toString().trim();
                    commandPwd = etAuthCode.getText().toString().trim();
                    loginWithPassword(loginAccount, loginPassword, accountType);
                } else if (msg.arg1 == 1) {//进入主页
                    // arg1 1 is an accepted login: the local choices and passwords are copied into
                    // BasicInfo, which sendModifyPwd and later screens read. With gpSdxEnable on,
                    // the account hint and risk info come before continueLogin.
                    dismissLoading();
                    AccountInfo.BasicInfo bi = app.gpAccountInfo.mBasicInfo;
                    bi.safeType = safeType;
                    bi.accountType = accountType;
                    bi.PassWord = loginPassword;
                    bi.CommandPassWord = commandPwd;
                    if (qlApp.gpSdxEnable) {
                        // 登录后展示账户提示
                        String sdxData = qlApp.gpAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(sdxData)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", sdxData);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));
                            final SdxDialogFragment sdxDialog = SdxDialogFragment.newInstance(bundle);
                            sdxDialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                                @Override
                                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                                    sdxDialog.dismiss();
                                    showRiskInfo();
                                }
                            });
                            sdxDialog.show(getSupportFragmentManager(), "accounthint");
                        }else {
                            showRiskInfo();
                        }
                    }else {
                        continueLogin();
                    }

                } else if (msg.arg1 == 25) {
                    // arg1 25 is a successful password change: the new password becomes
                    // CommandPassWord and the session starts.
                    showToastMessage("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    app.isGpLogin = true;
                    startTradeSession();
                    saveLoginTime();
                    //保存营业部号
                    saveBusinessCode();
                    this.finish();
                }
                break;

            case 205:
                // When the network is up the user is offered the server list through the error
                // dialog; otherwise only a toast appears. Both paths make a new captcha.
                dismissLoading();
                if (DeviceInfoUtil.isNetworkAvailable(activity)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();

                }
                refreshAuthCode();
                break;

            case 107:
                dismissLoading();
                // arg1 1 opens the server-list error dialog; other values show the message text
                // when it is a String.
                if (msg.arg1 != 1) {
                    if (msg.obj instanceof String) {
                        showToastMessage((String) msg.obj);
                    }
                } else {
                    showErrorDialog("连接交易服务器失败!");
                }
                refreshAuthCode();
                break;

            case 102: //错误回调

                // isSubHandError comes from the base class; while it is set, only the captcha is
                // refreshed.
                if (msg.obj instanceof String && !isSubHandError) {

                    String failedString = msg.obj.toString();
                    int accounttype2 = iniFile.getInt("login", "qsdm", 0);
                    // For qsdm 34, a device-binding error switches to security mode 1 and sends
                    // the login again without hiding the loading view; the safeType check limits
                    // this to one retry.
                    if (accounttype2 == 34) { //账户已绑定设备时改用安全方式1重新登录
                        if (failedString.contains("您的账户已做过机器绑定") && safeType != 1) {
                            DebugLog.logError("您的账户已做过机器绑定");
                            safeType = 1;
                            loginWithPassword(loginAccount, loginPassword, accountType);
                            return;
                        }
                    }
                    dismissLoading();

                    if (failedString.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");

                        return;
                    }
                    // arg1 4 ends quietly without a toast or a new captcha, as do the retry and
                    // connect-failure returns above.
                    if (msg.arg1 == 4) {
                        return;
                    }
                    if (dialog == null || !dialog.isShowing()) {
                        String errorStr = (String) msg.obj;
                        showToast(errorStr);
                    }
                }
                refreshAuthCode();
                break;
        }
    }


    /**
     * Counts matches by restarting one position after each hit, so overlapping matches count too;
     * the -2 sentinel makes the first search start at 0. For example, "a|b|c" with "|" gives 2.
     */
    private int countOccurrences(String srcText, String findText) {
        int count = 0;
        int index = -2;
        while (index != -1) {
            if (index == -2) {
                //第一次执行，index=-1
                index = -1;
            }
            //从这个索引往后开始第一个出现的位置
            index = srcText.indexOf(findText, index + 1);
            if (index != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Preselects the entry whose type equals accountType. A choice is stored under
     * account_type_gp, which loadLoginConfig reads back, and updates the label with the same
     * type-7 rule.
     */
    private void showAccountTypeDialog(final SparseArray<SelectItem> items) {
        String[] arrs = new String[items.size()];
        int selectIndex = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).type == accountType) {
                selectIndex = i;
            }
            arrs[i] = items.get(i).text;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.showListWithSelection(arrs, selectIndex, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String text, int position) {
                app.spUtils.putInt("account_type_gp", items.get(position).type);
                accountType = items.get(position).type;
                if (items.get(position).type == 7) {
                    tvAccountType.setText("账户类型(客户号)");
                } else {
                    tvAccountType.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    /**
     * 密码登录
     */
    public void loginWithPassword(final String account, final String pwd, final int tradeAccountType) {
        // Passes the work to CallbackUtil.execute; the device IP is looked up inside that callback
        // and handed to sendLoginRequest.
        CallbackUtil
                .execute(new CallbackUtil.Callback() {
                    @Override
                    public void run() {
                        String linkaddrsip = DeviceInfoUtil.getIpAddress();
                        sendLoginRequest(account, pwd, tradeAccountType, linkaddrsip);
                    }
                });
    }


    /**
     * Builds the login bean from the form values, the phone identifiers gathered in the permission
     * flow, the branch code set by the spinner adapter and the config file version. The bean is
     * stored as Gson JSON, encrypted under gplogin_info, after the request is sent.
     */
    private void sendLoginRequest(String account, String pwd, int tradeAccountType, String ipAddress) {
        app.mTradegpNet.setHandler(handler);

        TradeLoginBean bean = new TradeLoginBean();

        bean.type = tradeAccountType;
        bean.att = 0;
        bean.market = 0;
        bean.account = account;
        bean.tradePwd = pwd;
        bean.phone = app.spUtils.getString2("phone");
        // deviceInfo is created in initDeviceAndNetwork; when it is null the system info field
        // stays unset.
        if (deviceInfo != null) {
            DeviceConfig.setPhone(bean.phone);
            DeviceConfig.setFlag("0");
            bean.app_sys_info = deviceInfo.getSysInfo();
        }
        // Records the process id and the id of whichever thread runs this method.
        bean.tfi_1_pid = String.valueOf(android.os.Process.myPid());
        bean.tfi_1_thread_id = String.valueOf(Thread.currentThread().getId());
        bean.ip = ipAddress;
        bean.mac = DeviceInfoUtil.getMacAddress2(this);
        bean.imei = app.IMEI;
        bean.imsi = app.IMSI;
        bean.iccid = app.ICCID;
        bean.lineNumber = app.LINENUMBER;
        bean.version = "V5.4.0.63(20210309)";
        bean.code_yyb = app.yybCode;
        bean.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;
        // Only security mode 4 sends the auth field text; every other mode sends an empty safePwd.
        if (safeType == 4) {
            bean.safeType = safeType;
            bean.safePwd = etAuthCode.getText().toString().trim();
        } else {
            bean.safeType = safeType;
            bean.safePwd = "";
        }
        bean.fileVersion = app.fileVersion;
        app.mTradegpNet.login(bean);
        //保存登录信息
        this.app.spUtils.putEncryptedString("gplogin_info", new Gson().toJson(bean));
    }

    /**
     * Shows the broker name and the icon mipmap named appicon_ plus its code, or the default icon
     * when there is none. It then collects trade addresses from the saved addr_list and the
     * bundled brokers.cfg, stores them, and reloads the config for this broker.
     */
    private void applyBroker(BrokersInfo mBrokersInfo) {
        tvBrokerName.setText(mBrokersInfo.qsName);
        app.mBrokersInfo = mBrokersInfo;
        String iconName = "appicon_" + mBrokersInfo.qsdm;
        int imgId = getResources().getIdentifier(iconName, "mipmap", appContext.getPackageName());
        DebugLog.logInfo(TAG, "imgId:" + imgId);
        ivBrokerIcon.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);
        //交易协议地址列表
        Set<String> mAddrsList = new HashSet<>();
        String serverAddrList = app.spUtils.getString2("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            DebugLog.logInfo(TAG, "serverAddrList=" + serverAddrList);
            // The number of "|" characters sets how many keys are tried: 3 bars means addr1..addr3
            // are read. The loop stops at the first missing key, and an entry is kept only if it
            // names the broker and does not contain the options marker 期权.
            int num = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= num; i++) {
                String add = StringUtils.extractField(
                        serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(add)) {
                    break;
                }

                if (add.contains(mBrokersInfo.qsName)) {
                    if (!add.contains("期权")) {
                        DebugLog.logInfo(TAG, "serveraddr:" + add);
                        mAddrsList.add(add);
                    }
                }
            }
        }

        IniFile iniConfig = new IniFile();
        iniConfig.parse(iniConfig.readAsset(
                appContext,
                "brokers.cfg"));

        String addrList = iniConfig.getValue("addr_list", "add", "");
        DebugLog.logInfo(TAG, "addrList=" + addrList);
        int num = countOccurrences(addrList, "|");
        for (int i = 1; i <= num; i++) {
            String add = StringUtils.extractField(
                    addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(add)) {
                break;
            }

            if (add.contains(mBrokersInfo.qsName)) {
                if (!add.contains("期权")) {
                    DebugLog.logInfo(TAG, "localaddr:" + add);
                    mAddrsList.add(add);
                }
            }
        }
        // The HashSet drops duplicates found in both sources, but its order is not kept, so the
        // list order shown in the address dialog can change between runs.
        List<String> mAddrsList2 = new ArrayList<>();
        mAddrsList2.addAll(mAddrsList);
        for (String a : mAddrsList2) {
            DebugLog.logInfo(TAG, "Final addr--->" + a);
        }
        app.spUtils.putStringList(
                mAddrsList2,
                "addr_trade_gp");
        this.addrList = filterAddrs(mAddrsList2, app.spUtils.getString2("select_addr_trade_gp"));

        DebugLog.logInfo(TAG, "读取配置文件:trade_server" + mBrokersInfo.qsdm + ".ini");

        // The config is reset and read again so loadLoginConfig sees this broker's account types,
        // modes and branch setting.
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        loadLoginConfig();
    }

    /**
     * Returns a one-element list holding the first address that contains selectedAddr; if nothing
     * matches or the selection is empty, the input list itself is returned. For example,
     * ["x|a","y|b"] with "y" gives ["y|b"], and with "z" gives the input list.
     */
    private List<String> filterAddrs(List<String> addrs, String selectedAddr) {
        List<String> out = new ArrayList<>();
        if (!TextUtils.isEmpty(selectedAddr)) {
            for (String a : addrs) {
                if (a.contains(selectedAddr)) {
                    out.add(a);
                    break;
                }
            }
        }
        if (out.size() == 0) {
            out = addrs;
        }
        return out;
    }

    /**
     * 可选项：类型值与显示文本
     */
    private class SelectItem {
        /**
         * Config type value: it is stored in preferences and compared with accountType or safeType
         * to find the preselected entry.
         */
        public int type;
        public String text = "";
    }

    /**
     * Preselects the entry that matches safeType. A choice is stored under auth_code_gp, read back
     * by updateAuthCodeView, and sets safeType. Type 0 shows a new captcha image; other types hide
     * it and clear the field for a numeric password code.
     */
    private void showAuthCodeDialog(final SparseArray<SelectItem> items) {
        String[] arrs = new String[items.size()];
        int selectIndex = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).type == safeType) {
                selectIndex = i;
            }
            arrs[i] = items.get(i).text;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.showListWithSelection(arrs, selectIndex, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String text, int position) {
                app.spUtils.putInt("auth_code_gp", items.get(position).type);
                safeType = items.get(position).type;
                if (items.get(position).type == 0) {
                    ivAuthCode.setVisibility(View.VISIBLE);
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                    etAuthCode.setHint("请输入验证码");
                    refreshAuthCode();
                } else {
                    ivAuthCode.setVisibility(View.GONE);
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    etAuthCode.setHint("请输入口令验证码");
                    etAuthCode.setText("");
                }
                btnAuthType.setText(text);
            }
        });
        dialog.show();
    }

    /**
     * 网络状态变化的监听
     */
    NetworkListener networkListener = new NetworkListener() {
        // Only logs the status; the login flow does not react to network changes here.
        @Override
        public void onNetworkChanged(int WIFI_TYPE, int MOBILE_TYPE, int NONE_TYPE_SELF, int NETWORK_TYPE, int NETWORK_STATUS) {
            // 当前没有网络
            if (NETWORK_STATUS == NONE_TYPE_SELF)
                DebugLog.logInfo("没有网络" + NETWORK_STATUS);
            // 当前是移动网络
            if (NETWORK_STATUS == MOBILE_TYPE)
                DebugLog.logInfo("移动" + NETWORK_STATUS);

            if (NETWORK_STATUS == WIFI_TYPE) {
                DebugLog.logInfo("移动" + NETWORK_STATUS);
                if (NETWORK_TYPE == MOBILE_TYPE) {
                    DebugLog.logInfo("移动" + NETWORK_STATUS);
                }
            }


        }
    };

//=== 适配器 ==============================================================================================

    /**
     * 营业部下拉列表适配器
     */
    private class BranchSpinnerAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Zero rows until loadBranchConfig has filled depItems.
            return depItems == null ? 0 : depItems.length;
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
            ViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(appContext).inflate(R.layout.ql_spinner_yyb_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.textView = convertView.findViewById(R.id.tv_text);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            String[] s = (depItems[position] == null ? "" : depItems[position]).split(",");
            if (position == spinnerBranch.getSelectedItemPosition() && depItems[position] != null) {
                selectedBranch = depItems[position];
                selectedBranchIndex = position;
                app.yybCode = s[1];
            }
            viewHolder.textView.setText(s[0] + "");
            return convertView;
        }

        public final class ViewHolder {
            public TextView textView;
        }
    }

    private TextWatcher clearWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The clear button is visible only while the account box holds text; tapping it
            // empties the box, which hides it again.
            if (s.length() > 0) {
                tvClear.setVisibility(View.VISIBLE);
            } else {
                tvClear.setVisibility(View.GONE);
            }
        }
    };

    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the broker picker; the chosen broker comes back through the BrokersEvent
            // handled in onEvent.
            if (v.getId() == R.id.rl_account) {
                startActivity(new Intent(appContext, QLSelectBrokersActivity.class));
            }
        }
    };
}
