/*
 * Runs a trade-server login screen: it builds the account-type and security-method choices from
 * the trade config, checks the typed fields and the local captcha, then connects through
 * app.mTradeqqNet and sends a login request once handleResultMessage gets the matching reply.
 * Server replies all come back to handleResultMessage through the handler that each sending method
 * registers first. A successful login can pass through an account hint, a risk dialog, an
 * assessment dialog or a forced command-password change before finishLogin or the arg1 25 reply
 * saves the account, starts the heartbeat, posts a sticky LoginEvent and closes the activity. The
 * fields account, password, accountType, authCodeType and commandPassword carry the user's input
 * between the click handler and these later callbacks. The broker choice sets the server address
 * list, so showBrokerInfo must run before a connect for the list to match the broker.
 */
package com.sellalia.ui.dongfangcaifu.login;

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
import android.util.Log;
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
import com.sellalia.common.bean.TradeBaseBean;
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
 * Login fragment that is also the click listener for the login button, the duration row, the
 * account-manager icon, the captcha image, the account-type icon, the security-method button and
 * the clear button.
 */
public class QqTradeLoginFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = QqTradeLoginFragment.class.getSimpleName();

    /**
     * Shared with AccountStore to turn saved Account objects to and from preference strings.
     */
    public Gson gson = new Gson();

    /**
     * 交易配置文件
     */
    private IniFile tradeCfg = null;
    /**
     * Holds the tip dialog now on screen, so a new tip replaces it and a 102 error message is not
     * stacked on top of it.
     */
    private DialogUtils dialogUtils;
    private ImageView brokerIcon;
    private TextView brokerNameText;
    private EditText accountEdit;
    private EditText passwordEdit;
    private TextView accountTypeText;
    private EditText authCodeEdit;
    private Button checkButton;
    private RelativeLayout authCodeLayout;
    private Button loginButton;
    private LinearLayout loginLayout;
    private TextView minuteText;
    private ImageView userIcon;
    private TextView clearView;
    private ImageView authCodeImage;


    /**
     * Rebuilt on every click of the duration row.
     */
    private LoginProgressPopup minutePopup;

    /**
     * Text of the captcha now drawn, set by refreshAuthCode and compared with the input in
     * checkAuthCode.
     */
    private String authCode;

    /**
     * Taken from the account field on the login click; saveNewAccount and startTradeSession store
     * this value, not the current field text.
     */
    private String account;

    /**
     * Stored into mBasicInfo.PassWord and into the saved account after a successful login.
     */
    private String password;

    /**
     * Read from the LoginAuthCode/authcode entry in findViews; only 1 shows the captcha row and
     * turns on the local captcha check. It stays -1 until findViews runs.
     */
    private int authCodeMode = -1;
    /**
     * Code of the chosen account type; it is sent as TradeLoginBean.type and saved to mBasicInfo
     * on success.
     */
    private int accountType;

    /**
     * Security code sent with the login, or the new command password after modfiyPwd; the arg1 25
     * reply copies it into mBasicInfo.
     */
    private String commandPassword;
    /**
     * Store handed to AccountStore for the numbered saved-account slots.
     */
    public PreferenceHelper prefs;

    /**
     * Chosen security method: 0 is the picture captcha, which is checked only on the device. Only
     * 4 sends the typed code to the server, and the 102 retry path forces it to 1.
     */
    private int authCodeType;
    /**
     * Server addresses the normal login click connects to; filled by initAdapter and by
     * showBrokerInfo.
     */
    private List<String> tradeAddrs;

    // 配置项：名称与取值
    private class AuthOption {
        /**
         * The empty label keeps picker rows and button text from getting null when a config item
         * has no label token.
         */
        public AuthOption() {
            label = "";
        }

        /**
         * Text shown in the pickers and on the security-method button.
         */
        public String label;
        /**
         * Numeric value parsed from the config item; this value, not the label, is saved and sent.
         */
        public int code;
    }

    /**
     * Makes both the random code text and its bitmap in refreshAuthCode.
     */
    private CaptchaGenerator captchaMaker = new CaptchaGenerator();

    // 账户类型与安全方式的可选项
    private SparseArray<AuthOption> accountTypes = new SparseArray<AuthOption>();
    /**
     * Both arrays are keyed 0..n-1 in config order, so get(i) in the loops and the picker position
     * index the same entry.
     */
    private SparseArray<AuthOption> authCodeTypes = new SparseArray<AuthOption>();


    /**
     * 处理交易网络回传的消息
     */
    @Override
    public void handleResultMessage(Message msg) {
        // Every reply from app.mTradeqqNet arrives here because connectTrade, sendLoginRequest,
        // sendRiskAnswer and modifyPassword each set this fragment's handler first.
        switch (msg.what) {
            case 100:
                // On arg2 146 with arg1 0 the fields are read again, including the security code,
                // and the login request is sent; this is the step that follows connectTrade.
                if (msg.arg2 == 146 && msg.arg1 == 0) {
                    account = accountEdit.getText().toString().trim();
                    password = passwordEdit.getText().toString().trim();
                    commandPassword = authCodeEdit.getText().toString().trim();
                    loginTrade(account, password, accountType);
                } else if (msg.arg1 == 1) {

                    // For arg1 1 the entered password, security code and chosen codes are copied
                    // into mBasicInfo before any dialog, since the risk and assessment requests
                    // read ZJZH and PassWord from there.
                    dismissLoading();
                    app.qqAccountInfo.mBasicInfo.safeType = authCodeType;
                    app.qqAccountInfo.mBasicInfo.accountType = accountType;
                    app.qqAccountInfo.mBasicInfo.PassWord = password;
                    app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPassword;
                    // With qqSdxEnable set, a non-empty AccountHint is shown first and its button
                    // leads to showRiskDialog; without the flag, login finishes at once.
                    if (app.qqSdxEnable) {
                        String accountHint = app.qqAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(accountHint)) {
                            Bundle args = new Bundle();
                            args.putString("dialog_content", accountHint);
                            args.putString("dialog_button", getString(R.string.ql_ok));
                            final SdxDialogFragment dialog = SdxDialogFragment.newInstance(args);
                            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                                @Override
                                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                                    dialog.dismiss();
                                    showRiskDialog();
                                }
                            });

                            dialog.show(getFragmentManager(), "accounthint");
                        } else {
                            showRiskDialog();
                        }
                    } else {
                        finishLogin();
                    }
                } else if (msg.arg1 == 25) {
                    // The reply to modifyPassword repeats finishLogin's success steps directly;
                    // the forced password change would otherwise loop back into
                    // showChangePwdDialog.
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPassword;
                    app.isTradeLogin = true;
                    startTradeSession();
                    saveLoginTime();
                    getActivity().finish();
                } else if (msg.arg2 == 18 && msg.arg1 == 0 && msg.obj instanceof RecordSet) {
                    // A RecordSet reply with arg2 18 and arg1 0 opens the assessment dialog with
                    // the Compwdforcmodiflag text as its content.
                    showAssessmentDialog(app.qqAccountInfo.mBasicInfo.Compwdforcmodiflag);
                }
                break;

            case 204:
                dismissLoading();
                // With a network, a failed connect shows the tip whose OK opens the server picker;
                // without one, only a toast appears.
                if (DeviceInfoUtil.isNetworkAvailable(context)) {
                    showTipDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                // A new captcha is drawn after each failure so a code already used cannot be sent
                // again.
                refreshAuthCode();
                break;
            case 106:
                // Clears the logged-in flag before telling the user, so nothing treats the session
                // as active.
                app.isTradeLogin = false;
                dismissLoading();
                if (msg.arg1 == 1) {
                    showTipDialog("连接交易服务器失败!");
                } else {
                    if (msg.obj instanceof String) {
                        showToast((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;
            case 102:
                if (msg.obj instanceof String) {
                    String message = (String) msg.obj;
                    // When the main ini has login/qsdm 34 and the error reports a machine binding,
                    // the login is sent once more with authCodeType 1. The second error then fails
                    // the authCodeType check, which stops any loop.
                    if (app.getMIniFile().getInt("login", "qsdm", 0) == 34 &&
                            message.contains("您的账户已做过机器绑定") && authCodeType != 1) {
                        DebugLog.logError("您的账户已做过机器绑定");
                        authCodeType = 1;
                        loginTrade(account, password, accountType);
                        // Returns with the loading view still up and the captcha unchanged,
                        // because a new reply for the resent login is on its way.
                        return;
                    }
                    dismissLoading();
                    if (message.contains("连接交易服务器失败")) {
                        showTipDialog("连接交易服务器失败!");
                        return;
                    }
                    // A tip dialog already on screen wins over the plain error message.
                    if (dialogUtils == null || !dialogUtils.isShowing()) {
                        showMessageDialog((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;

        }
    }

    /**
     * 连接交易服务器失败的提示弹窗，确定后可重新选择服务器
     *
     * @param message
     */
    private void showTipDialog(String message) {
        // Does nothing while the server picker is open, so repeated failures cannot cover it.
        if (selectingAddress) {
            return;
        }
        try {
            // The old tip is closed and dropped first, so dialogUtils always points at the tip on
            // screen.
            if (dialogUtils != null && dialogUtils.isShowing()) {
                dialogUtils.cancel();
                dialogUtils.dismiss();
                dialogUtils = null;
            }
            dialogUtils = new DialogUtils(context, "提示", message, null, true);
            dialogUtils.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    // OK opens the server picker so the user can retry against another address.
                    showAddressDialog();
                    dialogUtils.dismiss();
                }

                @Override
                public void onClickCancel() { //点击取消按钮
                    dialogUtils.dismiss();
                }
            });
            dialogUtils.show();
        } catch (Exception e) {
            DebugLog.logError(TAG + "--->" + "DialogShow:" + e.toString());
        }
    }

    private boolean selectingAddress;

    /**
     * 弹出交易服务器选择地址窗口
     */
    private void showAddressDialog() {
        // List saved by showBrokerInfo; each entry is a '|' separated string whose token 2, from
        // StringUtils.extractToken, is the name shown.
        List<String> addresses = app.spUtils.getStringList("addr_trade_qq");

        String serverAddress = app.mConnectAddress.qqAddress;

        // Returns before selectingAddress is set, so the tip dialog is not blocked when there are
        // no addresses.
        if (addresses == null || addresses.size() < 1) return;

        // 列表中展示的服务器名称
        List<String> maps = new ArrayList<String>();

        int defaultItem = 0;
        int index = 0;
        for (String addr : addresses) {
            String name = StringUtils.extractToken(addr, 2, '|');
            // The address now connected is marked and preselected; when none match, the first row
            // stays selected.
            if (TextUtils.equals(addr, serverAddress)) {
                name += " (当前连接服务器)";
                defaultItem = index;
            }
            maps.add(name);
            index++;
        }

        // Set before showing so showTipDialog stays quiet; the choice callback, the dismiss
        // listener and connectTrade each clear it.
        selectingAddress = true;
        SingleChoiceDialog singleChoiceDialog = new SingleChoiceDialog(context);
        singleChoiceDialog.setDialogTitle("选择交易服务器");
        singleChoiceDialog.setData(maps, defaultItem, new SingleChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoiceSelected(String item, int position) {
                List<String> aitem = new ArrayList<String>();
                // Only the picked address is passed to connectTrade, so this retry tries one
                // server while tradeAddrs stays unchanged.
                aitem.add(addresses.get(position));
                DebugLog.logInfo("address==选择==>" + aitem.get(0));
                connectTrade(aitem);
                selectingAddress = false;
            }
        });
        singleChoiceDialog.setOnDismissListener(d -> selectingAddress = false);
        singleChoiceDialog.show();
    }

    /**
     * 保存登录时间
     */
    private void saveLoginTime() {
        // Stores the local time as text such as "yyyy-MM-dd HH:mm:ss" under login_time_qq.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());
        String date = formatter.format(curDate);
        DebugLog.logError("当前时间：" + date);
        app.spUtils.putString("login_time_qq", date + "");
    }

    // 确认修改口令
    public void modfiyPwd(View V1) {
        // Reads the old, new and confirm fields of the dialog view and stops at the first empty
        // field or at a mismatch, with a toast for each case.
        EditText PWDEdit = V1.findViewById(R.id.et_pwd);
        EditText NewEdit = V1.findViewById(R.id.et_newPwd);
        EditText ConfriEdit = V1.findViewById(R.id.et_confirmPwd);

        String pwd = PWDEdit.getText().toString().trim();
        if (TextUtils.isEmpty(pwd)) {
            showToast("请输入原密码");
            return;
        }

        String newPwd = NewEdit.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToast("请输入新密码");
            return;
        }

        String confirmPwd = ConfriEdit.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            showToast("请输入确认密码");
            return;
        }

        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        // Kept before sending so the arg1 25 success reply can store the new command password; the
        // request uses password type 4.
        commandPassword = newPwd;
        modifyPassword(pwd, newPwd, 4);
    }

    /**
     * Opened by finishLogin when loginType is "1"; confirming calls modfiyPwd, and login completes
     * only when the arg1 25 reply arrives.
     */
    private void showChangePwdDialog() {

        final View V1 = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);

        MultiFunctionDialog multiFunctionDialog = new MultiFunctionDialog(context);
        multiFunctionDialog.setDialogTitle("修改口令");
        multiFunctionDialog.showCustomView(V1, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int position) {
                modfiyPwd(V1);
            }
        });
        multiFunctionDialog.show();

    }

    /**
     * A loginType of "1" sends the user through the forced command-password change instead of
     * ending the login.
     */
    private void finishLogin() {
        if ("1".equals(app.qqAccountInfo.mBasicInfo.loginType)) {
            showChangePwdDialog();
        } else {
            // Marks the login, saves the account and starts the heartbeat, records the time, then
            // closes the host activity.
            app.isTradeLogin = true;
            startTradeSession();
            saveLoginTime();
            getActivity().finish();
        }
    }

    /**
     * Shows RiskInfo with the buttons described by MutualInfo; when RiskInfo is empty, login
     * finishes at once.
     */
    private void showRiskDialog() {
        String riskInfo = app.qqAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
                Bundle args = new Bundle();
                args.putString("dialog_content", riskInfo);
                args.putString("dialog_button", app.qqAccountInfo.mBasicInfo.MutualInfo);

                final SdxDialogFragment dialog = SdxDialogFragment.newInstance(args);
                final String forceRiskBJ = app.qqAccountInfo.mBasicInfo.ForceRiskBJ;
                dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                    @Override
                    public void onButtonClick(SdxDialogFragment.DialogButton button) {
                        // Each button press draws a new captcha and closes the dialog before
                        // acting on the button key.
                        refreshAuthCode();
                        dialog.dismiss();
                        String mutualBJ = app.qqAccountInfo.mBasicInfo.MutualBJ;
                        // Key 0 only sends the answer when MutualBJ is "1" and does not finish the
                        // login.
                        if ("0".equals(button.key)) {
                            if ("1".equals(mutualBJ)) {
                                //发送所选选项
                                sendRiskAnswer(button.key);
                            }
                        } else if ("1".equals(button.key) || "2".equals(button.key)) {
                            if ("1".equals(mutualBJ)) {
                                //发送所选选项
                                sendRiskAnswer(button.key);
                                finishLogin();
                            } else {
                                finishLogin();
                            }
                        } else if ("3".equals(button.key) || "4".equals(button.key)) {
                            // Keys 3 and 4 leave the login unfinished and open either the in-app
                            // assessment or the QQBIniURL link.
                            String qqBIniUrl = app.qqAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(qqBIniUrl)) {
                                // A URL that does not start with http opens RiskCheckActivity with
                                // from_where 1; otherwise the link goes to a VIEW intent.
                                if (!qqBIniUrl.toLowerCase().startsWith("http") && !qqBIniUrl.toLowerCase().startsWith("https")) {
                                    //进入风险测评
                                    try {
                                        Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("from_where", 1);
                                        intent.putExtras(bundle);
                                        getActivity().startActivity(intent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    //打开链接
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(qqBIniUrl);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                }
                            }
                        } else if ("99".equals(button.key)) { //风险等级对照表
                            // The level table reopens this risk dialog when the user confirms it.
                            showRiskLevelTable();
                        } else if ("8".equals(button.key)) {
                            // Key 8 sends requestTradeBase0 with the account and password stored
                            // at login.
                            TradeBaseBean baseInfo = new TradeBaseBean();
                            baseInfo.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
                            baseInfo.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
                            app.mTradeqqNet.requestTradeBase0(baseInfo);
                        }
                    }
                });
                dialog.show(getFragmentManager(), "riskInfo");
        } else {
            finishLogin();
        }
    }

    /**
     * Shows a web-backed table from the feng_xian_url resource with one button, in the same
     * "key,label|" button format used by the other dialogs.
     */
    private void showRiskLevelTable() {
        Bundle args = new Bundle();
        args.putString("dialog_title", "风险等级对照表");
        args.putString("data_url", getString(R.string.feng_xian_url));
        args.putString("dialog_button", "5,确认|");

        final SdxDialogFragment dialog = SdxDialogFragment.newInstance(args);
        dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
            @Override
            public void onButtonClick(SdxDialogFragment.DialogButton button) {
                try {
                    // The risk dialog is reopened before this one closes, so the user comes back
                    // to the risk choice.
                    showRiskDialog();
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        dialog.show(getFragmentManager(), "");
    }

    /**
     * Key 0 confirms with requestTradeBase1 and finishes the login; key 1 only closes the dialog
     * and leaves the user logged out.
     */
    private void showAssessmentDialog(String cpfcmodiflag) {
        Bundle args = new Bundle();
        args.putString("dialog_title", "动态测评");
        args.putString("dialog_content", cpfcmodiflag);
        args.putString("dialog_button", "0,确认|1,取消");

        final SdxDialogFragment dialog = SdxDialogFragment.newInstance(args);
        dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
            @Override
            public void onButtonClick(SdxDialogFragment.DialogButton button) {
                try {
                    if ("0".equals(button.key)) {
                        TradeBaseBean baseInfo = new TradeBaseBean();
                        baseInfo.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
                        baseInfo.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
                        app.mTradeqqNet.requestTradeBase1(baseInfo);
                        finishLogin();
                    }
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        dialog.show(getFragmentManager(), "");
    }

    private void sendRiskAnswer(String mutualValue) {
        // The handler is set so the reply comes back to handleResultMessage.
        app.mTradeqqNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        sdxInfo.mutualValue = mutualValue;
        app.mTradeqqNet.requestSdx4(sdxInfo);
    }

    /**
     * Gets the device IP inside a CallbackUtil callback, as the source comment requires, and sends
     * the request from there with that address.
     */
    public void loginTrade(final String account, final String password, final int accountType) {
        // 获取IP需在回调中执行
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                sendLoginRequest(account, password, accountType, DeviceInfoUtil.getIpAddress());
            }
        });

    }

    private void sendLoginRequest(String account, String tradePwd,
                                  int accountType, String ipAddress) {
        DebugLog.logInfo(TAG, "IMEI:" + app.IMEI);
        // The handler is set again so the login reply comes back here, even if another sender
        // changed it.
        app.mTradeqqNet.setHandler(handler);

        TradeLoginBean loginInfo = new TradeLoginBean();
        loginInfo.type = accountType;
        loginInfo.att = 6;
        loginInfo.market = 0;
        loginInfo.account = account;
        loginInfo.tradePwd = tradePwd;
        // Phone number saved under "phone"; getLayoutId sends the user to AuthCodeActivity to
        // enter it when the SMS switch is on and none is saved.
        loginInfo.phone = app.spUtils.getString2("phone");
        loginInfo.ip = ipAddress;
        loginInfo.mac = DeviceInfoUtil.getMacAddress2(context);
        loginInfo.imei = app.IMEI;
        loginInfo.imsi = app.IMSI;
        loginInfo.version = "V5.4.0.63(20210309)";
        loginInfo.code_yyb = app.yybCode;
        loginInfo.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;

        // Only security type 4 sends the typed code; every other type sends an empty safePwd, and
        // the picture captcha is checked only in checkAuthCode.
        if (authCodeType == 4) {
            loginInfo.safeType = authCodeType;
            loginInfo.safePwd = authCodeEdit.getText().toString().trim();
        } else {
            loginInfo.safeType = authCodeType;
            loginInfo.safePwd = "";
        }
        // Set by initAccountConfig from base/ver of the trade config.
        loginInfo.fileVersion = app.fileVersion;

        app.mTradeqqNet.sendLogin(loginInfo);

        // The whole request bean is also stored as JSON under qqlogin_info.
        app.spUtils.putString("qqlogin_info", new Gson().toJson(loginInfo));
    }

    private void startTradeSession() {
        // The last account is saved so initAdapter can fill the account field next time.
        app.spUtils.putString("account_qq", this.account);
        updateSavedAccount();

        // The heartbeat is started on a new thread rather than on the calling thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.mTradeqqNet.startHeartbeat();
                Log.d(TAG, "run: 开始发送心跳");
            }
        }).start();


        // 通知登录成功
        EventBus.getDefault().postSticky(new LoginEvent(1, 3));
    }

    /**
     * Checks slots QQ_Account0 through QQ_Account{COUNTQQ}, removes the first one whose accName
     * equals the account, then saves the account to a new slot.
     */
    private void updateSavedAccount() {
        // 删除同名的已保存账号
        for (int i = 0; i < app.COUNTQQ + 1; i++) {
            if (AccountStore.loadAccount(gson, prefs, "QQ_Account" + i) != null) {
                if (TextUtils.equals(AccountStore.loadAccount(gson, prefs, "QQ_Account" + i).accName, account)) {
                    AccountStore.removeAccount(prefs, "QQ_Account" + i);
                    break;
                }
            }
        }

        saveNewAccount();

        // The counter is saved so findViews can restore it next time.
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    private void saveNewAccount() {
        // The counter goes up before the save: with COUNTQQ 2 the account goes to QQ_Account3 and
        // the saved counter becomes 3.
        app.COUNTQQ++;
        Account account1 = new Account();

        account1.accName = QqTradeLoginFragment.this.account;
        account1.accPwd = QqTradeLoginFragment.this.password;
        // Each shareholder account in gdzhList from the login reply is stored as one Shares entry.
        for (AccountInfo.StockHolderInfo stockInfo : app.qqAccountInfo.gdzhList) {
            String shareName = stockInfo.gdzh;
            Shares shares = new Shares();
            shares.shaName = shareName;
            account1.lst.add(shares);
        }

        AccountStore.saveAccount(account1, gson, prefs, "QQ_Account" + app.COUNTQQ);
    }

    /**
     * 按所选安全方式刷新验证码输入区
     */
    private void refreshAuthCodeType() {
        // With no options it does nothing and authCodeType keeps its value. Otherwise it starts
        // from the saved auth_code_qq or falls back to the first option's code.
        if (authCodeTypes.size() > 0) {
            int authCode = app.spUtils.getIntWithDefault("auth_code_qq", -1);
            if (authCode == -1) {
                authCode = authCodeTypes.get(0).code;
            }

            // With a single option that option is forced, whatever was saved; a picture captcha
            // then hides the button, since there is nothing to switch to.
            if (authCodeTypes.size() == 1) {
                int codeType = authCodeTypes.get(0).code;
                authCode = codeType;
                if (codeType == 0) {        //图形验证码
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    checkButton.setVisibility(View.GONE);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {    //口令验证码
                    authCodeImage.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请口令验证码");
                    authCodeEdit.setText("");
                    checkButton.setText(authCodeTypes.get(0).label);
                }
            } else {
                // With several options the button shows the label of the option matching the
                // chosen code and stays visible, so the user can switch methods.
                for (int i = 0; i < authCodeTypes.size(); i++) {
                    if (authCodeTypes.get(i).code == authCode) {
                        checkButton.setText(authCodeTypes.get(i).label);
                        break;
                    }
                }

                if (authCode == 0) {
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
            // Example: options with codes 0 and 4 and nothing saved give 0, so the image is shown
            // and authCodeType becomes 0.
            authCodeType = authCode;
        }
    }

    /**
     * 从交易配置读取账号类型与安全方式
     */
    private void initAccountConfig() {

        // The trade config is loaded on first use; showBrokerInfo replaces it after a config
        // reset.
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        // Both values list items split by '|', each item split into ',' tokens; account types take
        // token 1 as label and token 2 as code.
        String accs = tradeCfg.getValue("login", "账号类型", "");

        String authCodes = tradeCfg.getValue("login", "安全方式",
                ""
        );
        String fileVersion = tradeCfg.getValue("base", "ver", "");
        // Kept on the app so sendLoginRequest can send it as fileVersion.
        app.fileVersion = fileVersion;

        DebugLog.logInfo(TAG, "账号类型:" + accs);
        DebugLog.logInfo(TAG, "安全方式:" + authCodes);

        // 多项以“|”分隔，每项以“,”分隔
        String[] accArray = accs.split("\\|");
        // Cleared before refilling, since showBrokerInfo calls this again after a broker change.
        accountTypes.clear();
        if (accArray.length > 0) {
            for (int i = 0; i < accArray.length; i++) {
                String item = accArray[i];
                AuthOption option = new AuthOption();
                option.label = StringUtils.extractToken(item, 1, ',');
                // For an empty config value, split returns a single empty item, so one option is
                // still created with whatever StringUtils parses from it.
                option.code = StringUtils.parseIntAtIndex(item, 2, ',');
                StringUtils.parseIntAtIndex(item, 3, ',');

                accountTypes.put(i, option);
            }
        }

        // The saved choice wins; otherwise the first option's code is used.
        int accountType = app.spUtils.getIntWithDefault("account_type_qq", -1);
        if (accountType == -1) {
            accountType = accountTypes.get(0).code;
        }

        // Code 7 is labeled as customer number; every other code is labeled as fund account.
        if (accountType == 7) {
            accountTypeText.setText("账户类型(客户号)");
        } else {
            accountTypeText.setText("账户类型(资金账号)");
        }
        this.accountType = accountType;

        String[] authCodeArray = authCodes.split("\\|");
        authCodeTypes.clear();
        if (accArray.length > 0) {
            for (int i = 0; i < authCodeArray.length; i++) {
                String authCodeItem = authCodeArray[i];
                AuthOption codeOption = new AuthOption();
                codeOption.label = StringUtils.extractToken(authCodeItem, 1, ',');
                // Security methods take their code from token 3, not token 2 as account types do.
                codeOption.code = StringUtils.parseIntAtIndex(authCodeItem, 3, ',');
                StringUtils.parseIntAtIndex(authCodeItem, 2, ',');

                authCodeTypes.put(i, codeOption);
            }
        }

        // The input area is rebuilt from the new options and authCodeType is reset from them.
        refreshAuthCodeType();
    }

    /**
     * 显示账户类型选择器
     *
     * @param options
     */
    private void showAccountTypePicker(SparseArray<AuthOption> options) {
        // The row whose code matches the current accountType is preselected, otherwise row 0; the
        // pick is saved under account_type_qq and changes the label.
        String[] types = new String[options.size()];
        int chooseItem = 0;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).code == accountType) {
                chooseItem = i;
            }
            types[i] = options.get(i).label;
        }

        MultiFunctionDialog multiFunctionDialog = new MultiFunctionDialog(getActivity());
        multiFunctionDialog.showListWithSelection(types, chooseItem, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int position) {
                app.spUtils.putInt("account_type_qq", options.get(position).code);
                accountType = options.get(position).code;
                if (options.get(position).code == 7) {   //客户号
                    accountTypeText.setText("账户类型(客户号)");
                } else {    //资金账户
                    accountTypeText.setText("账户类型(资金账号)");
                }
            }
        });
        multiFunctionDialog.show();

    }

    /**
     * 显示验证码类型选择器
     *
     * @param options
     */
    private void showAuthCodeTypePicker(SparseArray<AuthOption> options) {
        // Preselects the current method; picking the picture captcha draws a new code, picking any
        // other method clears the field, and the button text shows the choice.
        String[] types = new String[options.size()];
        int chooseItem = 0;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).code == authCodeType) {
                chooseItem = i;
            }
            types[i] = options.get(i).label;
        }

        MultiFunctionDialog multiFunctionDialog = new MultiFunctionDialog(getActivity());
        multiFunctionDialog.showListWithSelection(types, chooseItem, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int position) {
                app.spUtils.putInt("auth_code_qq", options.get(position).code);
                authCodeType = options.get(position).code;
                if (options.get(position).code == 0) {  //图形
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
                checkButton.setText(item);
            }
        });
        multiFunctionDialog.show();
    }

    /**
     * 校验图形验证码
     *
     * @return
     */
    private boolean checkAuthCode() {
        // Only the picture method is checked here, and only when authCodeMode is 1; every other
        // case passes.
        if (authCodeType != 0) {
            return true;
        }

        String authCode = authCodeEdit.getText().toString().trim();
        if (authCodeMode == 1) {
            if (authCode.length() < 1) {
                showMessageDialog("请输入验证码!");
                return false;
            }

            // The check is an exact, case-sensitive match of the trimmed input; a wrong code draws
            // a new one so the same guess cannot be tried twice.
            if (!this.authCode.equals(authCode)) {
                showMessageDialog("验证码不正确!");
                refreshAuthCode();
                return false;
            }
        }
        return true;
    }

    @Override
    public int getLayoutId() {
        //短信验证开启且没有手机号时，跳转填写手机号
        if (app.getMIniFile().getInt("SmsSwitch", "switch", 0) == 1) {
            if (TextUtils.isEmpty(app.spUtils.getString2("phone"))) {
                Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
                intent.putExtra("from_which_page", 9);
                startActivityForResult(intent, 1);
            }
        }
        return R.layout.ql_activity_login_qq;
    }

    @Override
    public void initAdapter() {

        // Runs after findViews; initBrokers may call showBrokerInfo, which already runs
        // initAccountConfig, so the config can be parsed twice.
        initBrokers();

        initAccountConfig();

        // 上次登录的账号
        String account = app.spUtils.getString2("account_qq");
        // The local account only fills the field; the account field stays unset until the login
        // click.
        if (!TextUtils.isEmpty(account)) {
            accountEdit.setText(account);
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
        // A saved duration overrides app.ProgressTimeQQ; otherwise the app's value is shown.
        String pwtime = app.spUtils.getString2("ProgressTimeQQ_progress");
        if (!TextUtils.isEmpty(pwtime)) {
            minuteText.setText(pwtime + "分钟");
            app.ProgressTimeQQ = pwtime;
        } else {
            minuteText.setText(app.ProgressTimeQQ + "分钟");
        }

        // The captcha row appears only when authCodeMode is 1, and a first code is drawn for it.
        if (authCodeMode == 1) {    //启用验证码时显示验证码
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }

        // Uses the list saved by an earlier showBrokerInfo, narrowed to the user's saved server if
        // it is present.
        tradeAddrs = filterAddresses(app.spUtils.getStringList("addr_trade_qq"), app.spUtils.getString2("select_addr_trade_qq"));

    }

    /**
     * 取第一个包含所选地址的服务器地址，没有则返回全部
     */
    private List<String> filterAddresses(List<String> targets, String selecteAddr) {
        // Returns a list holding only the first address that contains selecteAddr, or targets
        // itself when the selection is empty or matches nothing. Example: ["A|x","B|y"] with "B"
        // gives ["B|y"].
        List<String> selectedDatas = new ArrayList<String>();
        if (!TextUtils.isEmpty(selecteAddr)) {
            for (String addr : targets) {
                if (addr.contains(selecteAddr)) {
                    selectedDatas.add(addr);
                    break;
                }
            }
        }

        // 如果都没有用全量 targets
        if (selectedDatas.size() == 0) {
            return targets;
        } else {
            return selectedDatas;
        }
    }

    @Override
    public void findViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        // Read here, before initAdapter and checkAuthCode use it.
        authCodeMode = app.getMIniFile().getInt("LoginAuthCode", "authcode", 0);
        brokerNameText = rootView.findViewById(R.id.tv_qs);
        brokerIcon = rootView.findViewById(R.id.iv_qsicon);
        accountEdit = rootView.findViewById(R.id.et_user);
        passwordEdit = rootView.findViewById(R.id.et_pwd);
        accountTypeText = rootView.findViewById(R.id.tv_type);
        loginButton = rootView.findViewById(R.id.btn_login_trade);
        loginLayout = rootView.findViewById(R.id.layout_loginqq_on);
        minuteText = rootView.findViewById(R.id.tv_loginqq_minute);
        userIcon = rootView.findViewById(R.id.iv_user);
        authCodeEdit = rootView.findViewById(R.id.et_authCode);
        authCodeImage = rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = rootView.findViewById(R.id.rl_login_authcode);
        clearView = rootView.findViewById(R.id.tv_clear);

        prefs = PreferenceHelper.getInstance(context);
        // Restores the slot counter that updateSavedAccount saves.
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
        checkButton = rootView.findViewById(R.id.bt_check);
        /// 注册监听输入框
        accountEdit.addTextChangedListener(accountWatcher);

        // These listeners are set on every run; initBrokers also sets the account-type icon
        // listener when it does not return early.
        setClickListeners();
    }

    public void initBrokers() {
        // Runs only when login/qsdm in the main ini is 0; a missing entry gives -1 and returns.
        if (app.getMIniFile().getInt("login", "qsdm", -1) != 0) {
            return;
        }
        // A saved broker code is rebuilt into app.mBrokersInfo and shown; otherwise the user is
        // asked to pick a broker.
        if (app.spUtils.getInt("brokers_code") != 0) {
            app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString2("brokers_name");
            showBrokerInfo(app.mBrokersInfo);
        } else {
            brokerNameText.setText("请选择券商");
        }
        ///选择账户类型
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);

        // The broker row can be clicked only when no broker is set or isGpLogin is false.
        if (app.mBrokersInfo == null || !app.isGpLogin) {
            rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    /**
     * UI 交互
     */
    protected void setClickListeners() {
        loginButton.setOnClickListener(this);
        loginLayout.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }

    // 点击券商栏跳转选择券商界面
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            // Picking a broker there comes back as a BrokersEvent to onEvent.
            if (viewId == R.id.rl_account) {    //选择券商
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
            }
        }
    };

    /**
     * 账号输入框有内容时显示清除按钮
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
            // The clear button is shown only while the account field has text.
            if (s.length() > 0) {
                clearView.setVisibility(View.VISIBLE);
            } else {
                clearView.setVisibility(View.GONE);
            }
        }
    };

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Checks run in order: network, account, password, captcha, then the phone-state
        // permission; the first failure stops the login.
        if (id == R.id.btn_login_trade) {
            account = accountEdit.getText().toString().trim();
            password = passwordEdit.getText().toString().trim();
            // 检测网络是否断开
            if (!DeviceInfoUtil.isNetworkAvailable(getActivity())) {
                showMessageDialog("请检查网络是否连接!");
            } else if (TextUtils.isEmpty(account)) {
                showToast("输入账户不能为空！");
                return;
            } else if (TextUtils.isEmpty(password)) {
                showToast("输入密码不能为空！");
                return;
            } else {
                if (!checkAuthCode()) {
                    return;
                }
                // 读取IMEI需要权限
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE)
                        != PackageManager.PERMISSION_GRANTED) {
                    DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                    // Without the permission, the connect waits for onRequestPermissionsResult
                    // with request code 122.
                    requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
                } else {
                    DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
                    // 更新 IMEI 信息
                    app.IMEI = DeviceInfoUtil.getImei(getActivity());
                    app.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                    // The device ids are read before connecting because sendLoginRequest puts them
                    // in the request.
                    connectTrade(tradeAddrs);
                }
            }
        } else if (id == R.id.layout_loginqq_on) {
            ///单位 分钟
            minutePopup = new LoginProgressPopup(getActivity(), 0);
            minutePopup.setAnimationStyle(R.style.PopupAnimation);
            if (minutePopup.isShowing()) {
                minutePopup.dismiss();
            } else {
                //设置layout在PopupWindow中显示的位置
                minutePopup.showAtLocation(loginLayout, Gravity.BOTTOM | Gravity
                        .CENTER_HORIZONTAL, 0, 10);

                minutePopup.isShowing();

                //选择分钟后的回调
                minutePopup.setListener(new LoginProgressPopup.OnLoginListener() {
                    @Override
                    public void onLogin(String time) {
                        // The picked minutes are shown, saved under ProgressTimeQQ_progress and
                        // set on the app.
                        minuteText.setText(time + "分钟");
                        app.spUtils.putString("ProgressTimeQQ_progress", time);
                        app.ProgressTimeQQ = time;
                    }
                });

            }

        } else if (id == R.id.iv_user) {
            Intent intent = new Intent(getActivity(), AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 13);
            // Request code 0; a result code of 577 from that screen logs in with the picked
            // account.
            startActivityForResult(intent, 0);

        } else if (id == R.id.iv_authCode) {
            refreshAuthCode();

        } else if (id == R.id.iv_accType) {
            DebugLog.logInfo(TAG, "点击选择账号类型" + accountTypes.size());
            // The picker opens only when there is more than one account type to choose from.
            if (accountTypes.size() <= 1) {
                return;
            }
            showAccountTypePicker(accountTypes);

        } else if (id == R.id.bt_check) {
            // The picker opens only when there is more than one security method to choose from.
            if (authCodeTypes.size() <= 1) {
                return;
            }
            showAuthCodeTypePicker(authCodeTypes);

        } else if (id == R.id.tv_clear) {
            accountEdit.setText("");

        }
    }

    /**
     * 刷新验证码
     */
    private void refreshAuthCode() {
        // A 4-character code is drawn and its bitmap set as the image background.
        authCode = captchaMaker.generateCode(4);
        authCodeImage.setBackgroundDrawable(captchaMaker.createCaptchaImage(authCode));

        captchaMaker.createCaptchaImage(authCode).getBitmap().recycle();

        // Debug builds fill the field with the code for the picture method; release builds clear
        // the field for every method.
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authCodeType == 0) {
                authCodeEdit.setText(authCode);
            }
        } else {
            authCodeEdit.setText("");
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getActivity();

        // Any cancelled result closes the host activity, whether it came from the phone screen or
        // the account manager.
        if (resultCode == Activity.RESULT_CANCELED) {
            getActivity().finish();
            return;
        }
        // Result 577 fills the account field and connects straight away, skipping the empty-field,
        // captcha and permission checks of the login click.
        if (resultCode == 577) { // 从账户管理界面选择了账号，直接登录
            accountEdit.setText(data.getStringExtra("account_qq_zjzh"));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
            DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
            // 更新 IMEI 信息
            app.IMEI = DeviceInfoUtil.getImei(getActivity());
            app.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
            connectTrade(tradeAddrs);
        }
    }

    /**
     * 选择券商后更新界面并保存
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo brokersInfo = event.getBrokers();
        // A null broker is ignored and nothing is saved.
        if (brokersInfo == null) return;

        showBrokerInfo(brokersInfo);

        // Saved so initBrokers can restore the broker next time.
        app.spUtils.putInt("brokers_code", brokersInfo.qsdm);
        app.spUtils.putString("brokers_name", brokersInfo.qsName);
    }

    /**
     * 连接交易服务器
     *
     * @param addrs
     */
    private void connectTrade(List<String> addrs) {
        // Clearing selectingAddress here lets failures of this attempt show the tip dialog again.
        selectingAddress = false;
        showLoading("登录中，请稍侯...");
        // Builds app.mTradeqqNet from the list; if it is still null, the loading view is removed
        // and nothing is sent.
        app.initQqTradeNet(addrs);

        if (app.mTradeqqNet == null) {
            showToast("无期权交易连接地址");
            dismissLoading();
            return;
        }
        app.mTradeqqNet.setHandler(handler);
        DebugLog.logInfo(TAG, "是否断开连接：" + app.mTradeqqNet.isConnected());
        // A fresh connection is opened when not connected; otherwise the existing one is restarted
        // with a fixed string. Both paths report back through handleResultMessage.
        if (!app.mTradeqqNet.isConnected()) {
            app.mTradeqqNet.connect();
        } else {
            app.mTradeqqNet.startOptionConnect("20090514.01");
        }
    }

    /**
     * 修改口令
     *
     * @param pwd
     * @param newpwd
     * @param pwd_type
     */
    private void modifyPassword(String pwd, String newpwd, int pwd_type) {
        // The reply, arg1 25 on success, comes back to handleResultMessage.
        app.mTradeqqNet.setHandler(handler);

        ModfiyPwdBean modfiyPwdBean = new ModfiyPwdBean();
        modfiyPwdBean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        modfiyPwdBean.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        modfiyPwdBean.pwd = pwd;
        modfiyPwdBean.newPwd = newpwd;
        modfiyPwdBean.pwdType = pwd_type;

        app.mTradeqqNet.sendModifyPwd(modfiyPwdBean);

    }

    /**
     * 显示券商信息并整理其交易服务器地址
     */
    private void showBrokerInfo(BrokersInfo brokersInfo) {
        brokerNameText.setText(brokersInfo.qsName);
        app.mBrokersInfo = brokersInfo;

        ///图标名为 appicon_券商代码，没有则用默认图标
        String imgName = "appicon_" + brokersInfo.qsdm;
        // getIdentifier returns 0 when no mipmap named appicon_<qsdm> exists, and the default icon
        // is used instead.
        int imgId = getResources().getIdentifier(imgName, "mipmap", context.getPackageName());

        DebugLog.logInfo(TAG, "imgId:" + imgId);

        if (imgId == 0) {
            imgId = R.mipmap.login_icon;
        }
        brokerIcon.setImageResource(imgId);

        // 已保存的服务器地址列表
        Set<String> addrSet = new HashSet<>();
        // Saved addr_list holds items named addr1, addr2 and so on; the count of '|' sets how many
        // are read, and the loop stops at the first empty one.
        String serverAddrList = app.spUtils.getString2("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            DebugLog.logInfo(TAG, "serverAddrList=" + serverAddrList);
            int itemNum = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= itemNum; i++) {
                String item = StringUtils.extractField(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(item)) break;

                // Only items that contain the broker's name and do not contain the word for stocks
                // are kept.
                if (item.contains(brokersInfo.qsName) && !item.contains("股票")) {
                    DebugLog.logInfo(TAG, "serveraddr:" + item);
                    addrSet.add(item);
                }
            }
        }

        // 本地 brokers.cfg 中的地址
        IniFile serversex = new IniFile();
        // The bundled brokers.cfg is read in the same format from addr_list/add and merged into
        // the same set.
        serversex.parse(serversex.readAsset(context, "brokers.cfg"));
        String addrList = serversex.getValue("addr_list", "add", "");
        DebugLog.logInfo(TAG, "addrList=" + addrList);
        int itemNum = countOccurrences(addrList, "|");
        for (int i = 1; i <= itemNum; i++) {
            String item = StringUtils.extractField(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(item)) break;
            if (item.contains(brokersInfo.qsName) && !item.contains("股票")) {
                DebugLog.logInfo(TAG, "localaddr:" + item);
                addrSet.add(item);
            }
        }

        ///去重后的地址
        List<String> addrs = new ArrayList<>();
        // The set removes duplicates, so the list order follows HashSet iteration, not the order
        // the addresses were read in.
        addrs.addAll(addrSet);
        for (String addr : addrs) {
            DebugLog.logInfo(TAG, "Final addr--->" + addr);
        }

        // Saved for showAddressDialog and initAdapter, then narrowed to the saved server for the
        // next connect.
        app.spUtils.putStringList(addrs, "addr_trade_qq");
        tradeAddrs = filterAddresses(addrs, app.spUtils.getString2("select_addr_trade_qq"));

        // 重新加载配置
        app.resetConfigurationFile();
        // After the reset the trade config is loaded again and initAccountConfig rebuilds the
        // pickers for this broker.
        tradeCfg = app.getTradeCfg();
        initAccountConfig();

    }

    /**
     * 统计子串在字符串中出现的次数
     *
     * @param mainStr
     * @param strings
     * @return
     */
    private int countOccurrences(String mainStr, String strings) {
        // fromIndex starts at -2 so the first search begins at 0; each later search starts one
        // past the last match. Example: "a|b|c" with "|" finds 1 and 3, giving 2.
        int count = 0, fromIndex = -2;
        while ((fromIndex = mainStr.indexOf(strings,
                (fromIndex == -2 ? -1 : fromIndex) + 1)) != -1) {
            count++;
        }
        return count;
    }

    /**
     * 读取手机状态权限的申请结果
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 122 matches the request in onClick; granted reads the real ids, denied sets fixed
        // text, and both then connect to tradeAddrs.
        switch (requestCode) {
            case 122:
                ///用户授权 成功
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceInfoUtil.getImei(context);
                    app.IMSI = DeviceInfoUtil.getSubscriberId(context);
                } else {
                    //临时设置个值
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                }
                connectTrade(tradeAddrs);
                break;
            default:
                break;
        }
    }

}
