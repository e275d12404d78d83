/*
 * Hosts the main screen. initListeners builds a bottom RadioGroup from the ini file's menu entries
 * and five content fragments, and checkedChangeListener swaps the fragment in R.id.fl_content when
 * a tab is checked. The trade tab is gated by login state: depending on the HaveStock setting, it
 * either starts LoginForQQActivity for a result, or opens QLLoginForAllActivity and snaps back to
 * the current tab. LoginEvent posts, login results, session timeouts and restored state all work
 * by checking a tab or calling the listener directly, with currentIndex recording the fragment
 * shown.
 */
package com.sellalia.main._new.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.detail.QqbdFragment;
import app.detail.WatchlistFragment;
import app.home.HomeFragment3;
import app.home.HomeFragment;
import app.home.MoreFragment;
import app.home.SettingsFragment;
import app.home.HomeFragment2;
import app.home.TradeTabFragment;
import app.policy.ui.PolicySelectFragment;

import com.datong.fz.R;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.basenew.BaseActivityNew;
import com.sellalia.common.service.AppStatusService;
import com.sellalia.login.LoginEvent;
import com.sellalia.login.LoginForQQActivity;
import com.sellalia.login.QLLoginForAllActivity;
import com.sellalia.utils.BrokerLookup;
import com.sellalia.utils.DateUtils;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.DrawableUtil;
import com.sellalia.utils.PrivacyPolicyDialog;
import com.sellalia.utils.ResourceIds;
import com.sellalia.utils.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class QLMainActivity extends BaseActivityNew {
    private static final String TAG = QLMainActivity.class.getSimpleName();
    private int menuCount = 0;
    //记录上次按下退出时间
    private long lastBackPressTime = 0;
    /**
     * Indexed by radio button id, which is the menu position; initFragments fills five entries, so
     * only ids 0 to 4 can be shown.
     */
    public List<BaseFragment> fragments = new ArrayList<>();
    /**
     * -1 means no tab has been shown yet; the first switch then removes only a fragment restored
     * into the container.
     */
    public int currentIndex = -1;
    public RadioGroup tabGroup;
    /**
     * The tab checked after setup; it is 0 unless initData found a saved position.
     */
    private int savedPosition = 0;
    private TradeTabFragment tradeFragment = null;
    /**
     * Stays -1 when no menu entry is labelled 交易; then no checked id matches and the trade gating
     * never runs.
     */
    private int tradeTabId = -1;
    /**
     * True when the ini value HaveStock/isHave is 1; it selects which trade-login flow the
     * listener uses.
     */
    private boolean haveStock = false;


    /**
     * 检查年龄提示
     */
    private void checkAgeHint() {
        // Shows the age hint at most once per calendar day. When the stored millisecond stamp is
        // missing or not from today, the stamp is replaced and the dialog shown; for example,
        // yesterday's stamp triggers it and a stamp from an hour ago does not. A stored value that
        // is not a number makes parseLong throw.
        String time = app.spUtils.getString("time");
        if (TextUtils.isEmpty(time) || !DateUtils.isToday(new Date(Long.parseLong(time)))) {
            app.spUtils.putString("time", String.valueOf(System.currentTimeMillis()));
            String hintStr = getString(R.string.home_age_hint);
            if (!StringUtils.isEmpty(hintStr))
                new DialogUtils(activity, "提示", hintStr, null, true).show();
        }
    }

    private void initFragments() {
        // The home variant depends on qsId: 35 gets HomeFragment2; 52, 11, 13 and 31 get
        // HomeFragment3; any other id gets HomeFragment.
        BaseFragment homeFragment = app.mConfigInfo.getQsId() == 35 ? new HomeFragment2()
                : app.mConfigInfo.getQsId() != 52 && app.mConfigInfo.getQsId() != 11
                && app.mConfigInfo.getQsId() != 13 && app.mConfigInfo.getQsId() != 31
                ? new HomeFragment() : new HomeFragment3();
        WatchlistFragment watchlistFragment = new WatchlistFragment().createInstance(false, true);
        QqbdFragment qqbdFragment = new QqbdFragment();
        PolicySelectFragment policySelectFragment = new PolicySelectFragment();
        MoreFragment moreFragment = new MoreFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isshowback", false);
        SettingsFragment settingsFragment = SettingsFragment.newInstance(bundle);
        // configValue comes from the base class and is assumed to equal mConfigInfo's type. Both
        // branches add exactly five fragments; a menu with more than five entries would make
        // fragments.get fail when the extra tab is checked.
        if (configValue == 61) {
            fragments.add(watchlistFragment);
            fragments.add(qqbdFragment);
            fragments.add(policySelectFragment);
            tradeFragment = new TradeTabFragment();
            fragments.add(tradeFragment);
            fragments.add(moreFragment);
        } else {
            fragments.add(homeFragment);
            fragments.add(watchlistFragment);
            fragments.add(qqbdFragment);
            tradeFragment = new TradeTabFragment();
            fragments.add(tradeFragment);
            fragments.add(settingsFragment);
        }
    }

    public RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            DebugLog.logInfo(TAG, "onCheckedChanged--->checkedId:" + checkedId + ",交易入口tradeId====>" + tradeTabId);
            if (haveStock) {
                // With HaveStock on, checking the trade tab while not logged in, with the trade
                // fragment on tab 0, starts the login for request code 1 and returns before any
                // swap; onActivityResult then replays or reverts the check.
                if (checkedId == tradeTabId && !app.isTradeLogin) {
                    if (tradeFragment != null && tradeFragment.selectedTab == 0) {
                        Intent intent = new Intent(QLMainActivity.this, LoginForQQActivity.class);
                        intent.putExtra("from_which_page", 9);
                        startActivityForResult(intent, 1);
                        return;
                    }
                }
            } else {
                if (checkedId == tradeTabId) {  // 交易入口
                    DebugLog.logInfo(TAG, "LoginWay:" + app.LoginWay);
                    // LoginWay is recomputed only when the trade tab is checked. For other tabs
                    // the old value stays, and it cannot trigger the login branch below, which
                    // also requires the trade id.
                    if (!app.isTradeLogin && !app.isGpLogin) {  // 如果都没有登录，则弹出登录页面
                        app.LoginWay = 0;
                    } else {    // 否则置成登录过的
                        if (app.isTradeLogin) { // 优先登录期权交易
                            app.LoginWay = 1;
                            tradeFragment.selectedTab = 0;
                        } else if (app.isGpLogin) { // 否则登录股票
                            app.LoginWay = 2;
                            tradeFragment.selectedTab = 1;
                        }
                    }
                }

                if (checkedId == tradeTabId && app.LoginWay == 0) {  // 交易入口
                    Intent intent = new Intent(QLMainActivity.this, QLLoginForAllActivity.class);
                    // Skips starting the login screen when it is already on top, so repeated
                    // checks do not stack copies.
                    boolean isLoginUI = AppStatusService.isTopActivity(QLLoginForAllActivity.class.getSimpleName());
                    if (!isLoginUI) {
                        startActivity(intent);
                    }
                    // Re-checks the previous tab. setChecked calls this listener again with
                    // currentIndex, which matches and so changes nothing; with currentIndex -1,
                    // getChildAt returns null and nothing is checked.
                    checkTab(currentIndex);
                    return;
                }
            }
            if (currentIndex != checkedId) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                if (currentIndex != -1) {
                    // The previous fragment is removed, not hidden, so its view is destroyed and
                    // rebuilt when its tab returns.
                    transaction.remove(fragments.get(currentIndex));
                } else {
                    // On the first switch after recreation, a fragment the system restored into
                    // the container is dropped so it does not overlap the new one.
                    Fragment restored = getSupportFragmentManager().findFragmentById(R.id.fl_content);
                    if (restored != null) {
                        transaction.remove(restored);
                    }
                }
                if (!fragments.get(checkedId).isAdded())
                    transaction.add(R.id.fl_content, fragments.get(checkedId));
                transaction.show(fragments.get(checkedId));
                // Lets a switch made after onSaveInstanceState go through; such a switch is not
                // part of the saved state.
                transaction.commitAllowingStateLoss();
                currentIndex = checkedId;
            }
        }
    };

    @Override
    public void handlerMsg(Message msg) {
        super.handlerMsg(msg);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DebugLog.logDebug(TAG, "onActivityResult");
        // On success the trade tab is replayed through the listener. On cancel the check moves
        // back to the shown tab and the listener runs for it, which swaps nothing because the
        // index is unchanged.
        if (resultCode == RESULT_OK) {
            checkedChangeListener.onCheckedChanged(tabGroup, tradeTabId);
        } else if (resultCode == RESULT_CANCELED) {
            checkTab(currentIndex);
            checkedChangeListener.onCheckedChanged(tabGroup, currentIndex);
        }

        try {
            // The result is also forwarded to the shown fragment; any exception, such as an
            // out-of-range index while currentIndex is still -1, is swallowed.
            fragments.get(currentIndex).onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        // In SDK mode one press finishes the activity without ending the process.
        if (app.getIsOpenSdk()) {
            finish();
        } else {
            // Exit needs two presses within 2000 ms. A press at t shows the toast; a second press
            // at t+1500 finishes and ends the process, while one at t+2500 only shows the toast
            // again and restarts the window.
            if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                showToast("再按一次退出程序");
                lastBackPressTime = System.currentTimeMillis();
            } else {
                finish();
                System.exit(0);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DebugLog.logInfo(TAG, "----onConfigurationChanged----");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterEventBus();
    }

    //在主线程中执行
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LoginEvent event) {
        // checkTab runs while LoginWay still holds its old value, so if the checked tab changes,
        // the listener fires once before LoginWay is set and again in the switch below. Types
        // other than 0, 1 and 2 only check the tab.
        int type = event.getType();
        checkTab(event.getExtra());
        switch (type) {
            case 0:
                app.LoginWay = 0;
                checkedChangeListener.onCheckedChanged(tabGroup, event.getExtra());
                break;
            case 1://期权交易
                app.LoginWay = 1;
                checkedChangeListener.onCheckedChanged(tabGroup, event.getExtra());
                break;
            case 2://股票交易
                app.LoginWay = 2;
                checkedChangeListener.onCheckedChanged(tabGroup, event.getExtra());
                break;
        }
        DebugLog.logInfo(TAG, "LoginWay:" + app.LoginWay);
    }

    @Override
    protected void onResume() {
        super.onResume();                          //会话超时
        // After a session timeout both flags are cleared and the listener runs for index 0, which
        // makes fragment 0 current unless 0 is the trade tab; checkTab then marks the button at
        // currentIndex.
        if (app.IsQQTimeOut || app.IsGPTimeOut) {
            if (app.IsQQTimeOut) {
                app.IsQQTimeOut = false;
            }
            if (app.IsGPTimeOut) {
                app.IsGPTimeOut = false;
            }
            checkedChangeListener.onCheckedChanged(tabGroup, 0);
            checkTab(currentIndex);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // initData reads this back into savedPosition. registerEventBus skips the call when
        // already registered.
        outState.putInt("position", currentIndex);
        registerEventBus();
    }

    @Override
    public void initViews() {

    }

    @Override
    public void initListeners() {
        tabGroup = findViewById(R.id.rl_btm);
        PrivacyPolicyDialog.create().checkPrivacyProtocol(this);
        DebugLog.logInfo(TAG, "----initData----");
        Resources resource = getBaseContext().getResources();
        ColorStateList csl = null;
        if (app.mConfigInfo.getQsId() != 35) {
            csl = resource.getColorStateList(R.color.btmbar_text_selector);
        } else {
            csl = resource.getColorStateList(R.color.btmbar_text_selector_donghai);
        }
        // The menu count defaults to 0, which adds no buttons; the listener is still attached, and
        // checkTab finds no child.
        menuCount = iniFile.getInt("main", "num", 0);
        if (iniFile.getInt("HaveStock", "isHave", 0) == 1) {
            haveStock = true;
        }
        for (int i = 0; i < menuCount; i++) {
            // Keys run from menu1 to menuN. An empty entry adds no button, but later buttons keep
            // id i, so after each gap the ids and child positions drift apart by one, while
            // checkTab looks buttons up by position.
            String sKey = "menu" + (i + 1);
            String sMenu = iniFile.getString("main", sKey, "");
            if (sMenu.length() > 0) {
                // In each entry, the comma token at index 1 is the label and the token at index 2
                // is the icon index into ResourceIds.menuIconIds; the trade entry is found by its
                // label.
                String sStr = StringUtils.extractToken(sMenu, 1, ',');
                int icon_id = StringUtils.parseIntAtIndex(sMenu, 2, ',');
                if (sStr.equals("交易")) {
                    // tradeTabId takes the icon index, but the listener compares it with button
                    // ids, which are menu positions; trade gating matches only when the trade
                    // entry's icon index equals its position.
                    tradeTabId = icon_id;
                }
                RadioButton rbtn = new RadioButton(this);
                rbtn.setId(i);
                rbtn.setButtonDrawable(android.R.color.transparent);
                DrawableUtil.setRadioButtonDrawables(context, rbtn, 0, ResourceIds.menuIconIds[icon_id], 0, 0);

                rbtn.setCompoundDrawablePadding(10);
                rbtn.setGravity(Gravity.CENTER);
                rbtn.setText(sStr);
                rbtn.setTextColor(csl);
                rbtn.setBackgroundResource(R.drawable.btmbar_bg_selector);
                rbtn.setPadding(0, 10, 0, 10);

                RadioGroup.LayoutParams rl = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT,
                        RadioGroup.LayoutParams.MATCH_PARENT, 1);
                tabGroup.addView(rbtn, rl);
            }
        }

        // Order matters: the fragments must exist before the listener is attached, and the
        // listener must be attached before checkTab, so that checking savedPosition runs the first
        // swap through it.
        initFragments();
        tabGroup.setOnCheckedChangeListener(checkedChangeListener);
        checkTab(savedPosition);
        // Both notices can appear, each in its own dialog; the OK button clears the field it
        // displayed.
        if (!TextUtils.isEmpty(app.notificationMsg)) {
            showNotificationDialog(BrokerLookup.getBrokerName(app.mConfigInfo.getQsId()) + "公告", app.notificationMsg);
        }
        if (!TextUtils.isEmpty(app.fieldPMDTxt)) {
            showNotificationDialog(BrokerLookup.getBrokerName(app.mConfigInfo.getQsId()) + "公告", app.fieldPMDTxt);
        }
        checkAgeHint();
    }

    public void registerEventBus() {
        try {
            // isRegistered guards the repeated calls from initData and onSaveInstanceState,
            // because EventBus throws when the same subscriber registers twice.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    public void unregisterEventBus() {
        try {
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.ql_activity_main;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        registerEventBus();
        if (savedInstanceState != null) {
            // getInt returns 0 when the key is absent.
            savedPosition = savedInstanceState.getInt("position");
            DebugLog.logDebug(TAG, "savedInstanceState index:" + currentIndex);
        }
    }

    public void checkTab(int index) {
        // tabGroup is null until initListeners runs, so earlier calls do nothing.
        if (null == tabGroup) {
            return;
        }
        // Looks the button up by child position, not by id; positions out of range, including -1,
        // yield null. setChecked fires checkedChangeListener only when the group's checked button
        // changes.
        View child = tabGroup.getChildAt(index);
        if (child instanceof RadioButton) {
            ((RadioButton) child).setChecked(true);
        }
    }


    /**
     * show notification dialog
     */

    private void showNotificationDialog(String title, final String msg) {
        try {
            View messageContent = LayoutInflater.from(this).inflate(R.layout.dialog_notification, null, false);
            TextView tvToastTitle = messageContent.findViewById(R.id.tv_toast_title);
            TextView tvToastContent = messageContent.findViewById(R.id.tv_toast_message);
            Button tvToastOk = messageContent.findViewById(R.id.btn_toast_ok);
            if (!StringUtils.isEmpty(title)) {
                tvToastTitle.setText(title);
            }

            if (!StringUtils.isEmpty(msg)) {
                tvToastContent.setText(msg);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.dialog_translucent);
            // Not cancelable, so the dialog closes only through the OK button.
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.setView(messageContent, 0, 0, 0, 0);
            dialog.show();
            tvToastOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // fieldPMDTxt is compared first, so when both fields hold the same text, only
                    // fieldPMDTxt is cleared.
                    if (msg.equals(app.fieldPMDTxt)) {
                        app.fieldPMDTxt = "";
                    } else if (msg.equals(app.notificationMsg)) {
                        app.notificationMsg = "";
                    }
                    dialog.dismiss();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
