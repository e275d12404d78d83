/*
 * Lists stored QQ and GP trade accounts in two expandable lists and sends the chosen account name
 * back to the calling activity. onResume rebuilds both lists from preference keys "QQ_Account"+i
 * and "GP_Account"+i. Each account passes through addAccountToList, which filters by the page the
 * activity was opened from. Group taps and the add buttons finish with result 577 and an account
 * name, and back finishes with 578. The delete buttons log out that account type and redraw its
 * list. The per-type account counts live on app: initParams reads them from preferences and
 * onDestroy writes them back.
 */
package com.sellalia.main.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.datong.fz.R;
import com.google.gson.Gson;
import com.sellalia.common.adapter.AccountExpandAdapter;
import com.sellalia.common.adapter.CustomExpandableListView;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.Account;
import com.sellalia.common.bean.Shares;
import com.sellalia.utils.AccountStore;
import com.sellalia.utils.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;

public class AccountManageActivity extends BaseActivity implements
        View.OnClickListener {
    private TextView titleView;
    private TextView backView;
    private CustomExpandableListView qqListView;
    private TextView addAccountButton;
    private TextView deleteAccountButton;
    private LinearLayout layoutQq;
    private LinearLayout layoutGp;
    /**
     * qqAccounts and qqShares are parallel lists, and entry i of qqShares holds the share names of
     * account i. The gp pair works the same way. All four are created in initListener, and both
     * rebuild methods return early while they are null.
     */
    private List<Account> qqAccounts;
    private List<List<String>> qqShares;
    private List<Account> gpAccounts;
    private List<List<String>> gpShares;
    private CustomExpandableListView gpListView;
    private TextView addQqAccountButton;
    private TextView deleteQqAccountButton;
    private LinearLayout qqBlockLayout;
    private LinearLayout gpBlockLayout;
    public PreferenceHelper accountStore;
    public Gson gson = new Gson();
    Account currentAccount = new Account();
    AccountExpandAdapter qqAdapter;
    /**
     * initApp replaces this list and initScreenMetrics appends GP keys to it, so initApp must run
     * first, as it does in onResume.
     */
    private List<String> accountKeys;
    // 来源页面，由 from_which_page_account 传入
    private int fromPage = -1;


    @Override
    protected void initView() {

    }

    @Override
    public void onMessage(Message msg) {

    }

    private void initScreenMetrics() {
        if (gpAccounts == null || gpShares == null)
            return;
        gpAccounts.clear();
        gpShares.clear();
        List<String> allShare;
        // Probes indices from COUNTGP + 1 down to 0 and skips keys with no stored account. With
        // COUNTGP = 2, keys GP_Account3 to GP_Account0 are tried, and the highest stored index
        // becomes group 0.
        for (int i = app.COUNTGP + 1; i >= 0; i--) {
            if (AccountStore.loadAccount(gson, accountStore, "GP_Account" + i) != null) {
                currentAccount = AccountStore.loadAccount(gson, accountStore, "GP_Account" + i);
                accountKeys.add("GP_Account" + i);
                if (currentAccount != null) {
                    allShare = new ArrayList<String>();
                    for (Shares shares : currentAccount.lst) {
                        allShare.add(shares.shaName);
                    }
                    addAccountToList(currentAccount, allShare, false);
                }
            }
        }

        // The adapter gets the GP login flag and type 1, where initApp passes 0. While logged in,
        // group 0 starts expanded.
        gpListView.setAdapter(new AccountExpandAdapter(activity, gpAccounts, gpShares, app.isGpLogin, 1));
        gpListView.setGroupIndicator(null);
        gpListView.setDivider(null);
        if (app.isGpLogin) {
            gpListView.expandGroup(0);
        }

        // 父节点点击事件
		gpListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Every branch returns true, so a tap never expands or collapses a group. From
                // page 11, or with a GP count of 0, taps do nothing. Otherwise, tapping group 0
                // while logged in shows a toast, and any other tap returns that account's name.
                if (fromPage == 11) {
                    return true;
                } else if (app.COUNTGP != 0) {
                    if (groupPosition == 0) {
                        if (app.isGpLogin) {
                            showToastMessage("该账号已登陆");
                        } else {
                            returnGpAccount(gpAccounts.get(groupPosition).accName);
                        }
                    } else {
                        returnGpAccount(gpAccounts.get(groupPosition).accName);
                    }
                }
                return true;
            }
		});
    }

    private void initStatusBar(){
        // Any value not listed, including the -1 default, leaves the visibility set by the layout.
        // Cases 0, 1 and 11 change only the two button rows. Cases 13 and 14 also show one account
        // block and hide the other.
        switch (fromPage){
            case 0:
                layoutQq.setVisibility(View.VISIBLE);
                layoutGp.setVisibility(View.VISIBLE);
                break;
            case 1:
                layoutQq.setVisibility(View.GONE);
                layoutGp.setVisibility(View.GONE);
                break;
            case 11:
                layoutQq.setVisibility(View.GONE);
                layoutGp.setVisibility(View.GONE);
                break;
            case 13:
                gpBlockLayout.setVisibility(View.GONE);
                qqBlockLayout.setVisibility(View.VISIBLE);
                layoutQq.setVisibility(View.GONE);
                layoutGp.setVisibility(View.GONE);
                break;
            case 14:
                qqBlockLayout.setVisibility(View.GONE);
                gpBlockLayout.setVisibility(View.VISIBLE);
                layoutQq.setVisibility(View.GONE);
                layoutGp.setVisibility(View.GONE);
                break;
        }

    }

    /**
     * 登出GP交易账号
     */
    private void logoutGp() {
        if (app.isGpLogin) {
            // The flag is cleared before the list is redrawn, so initScreenMetrics builds the
            // adapter as logged out and leaves group 0 collapsed.
            app.isGpLogin = false;
            app.mTradegpNet.cancelPending();
            gpAccounts.clear();
            gpShares.clear();
            initScreenMetrics();
        } else {
            showToastMessage("当前没有账号在登陆状态");
        }
    }

    /**
     * 登出QQ交易账号
     */
    private void logoutQq() {
        if (app.isTradeLogin) {
            // The flag is cleared before initApp runs, so the QQ adapter is rebuilt as logged out
            // and group 0 stays collapsed.
            app.isTradeLogin = false;
            app.mTradeqqNet.closeAllConnections();
            qqAccounts.clear();
            qqShares.clear();
            initApp();
        } else {
            showToastMessage("当前没有账号在登陆状态");
        }
    }

    /**
     * 选中QQ账号处理
     */
    private void returnQqAccount(String accountNameQQ) {
        Intent intent = new Intent();
        // Both return paths use result 577 and from_which_page 3, so the caller tells them apart
        // by the extra key. The add buttons pass an empty name.
        intent.putExtra("from_which_page", 3);
        intent.putExtra("account_qq_zjzh", accountNameQQ);
        setResult(577, intent);
        finish();
    }

    /**
     * 选中gp账号处理
     */
    private void returnGpAccount(String accountNameGP) {
        Intent intent = new Intent();
        intent.putExtra("from_which_page", 3);
        intent.putExtra("account_gp_zjzh", accountNameGP);
        setResult(577, intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The tv_account_add and tv_account_delect ids act on QQ, while the tv_account_qq_add
            // and tv_account_qq_delect ids act on GP.
            case R.id.tv_account_add:
                returnQqAccount("");
                break;
            case R.id.tv_account_delect:
                logoutQq();
                // The stored login time is reset to "0" after the logout call even when no account
                // was logged in.
                app.spUtils.putEncryptedString("login_time_qq", "0");
                break;
            case R.id.tv_account_qq_add:
                returnGpAccount("");
                break;

            case R.id.tv_account_qq_delect:
                logoutGp();
                app.spUtils.putEncryptedString("login_time_gp", "0");
                break;
            case R.id.tv_back:
                setResult(578);
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // These counts are read back by initParams the next time the activity starts.
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
        app.spUtils.putInt("GPACCOUNTVELUE", app.COUNTGP);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first event of a held back key is handled here, giving the same 578 result as
        // tv_back. Repeats fall through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            setResult(578);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // QQ is rebuilt first because it creates the accountKeys list that the GP rebuild appends
        // to.
        initApp();
        initScreenMetrics();

    }

    @Override
    protected void initListener() {
        titleView.setText("账户选择");
        qqAccounts = new ArrayList<Account>();
        qqShares = new ArrayList<List<String>>();
        gpAccounts = new ArrayList<Account>();
        gpShares = new ArrayList<List<String>>();
    }

    @Override
    protected void initParams() {
        // Copies the current funds account IDs and the stored account counts onto app before any
        // list is built.
        app.QQZJZH=app.qqAccountInfo.mBasicInfo.ZJZH;
        app.GPZJZH=app.gpAccountInfo.mBasicInfo.ZJZH;
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
        app.COUNTGP = app.spUtils.getInt("GPACCOUNTVELUE");

        Intent intent = getIntent();
        // Missing extra gives -1, which matches no case in initStatusBar and no filter in
        // addAccountToList.
        fromPage = intent.getIntExtra("from_which_page_account", -1);

        titleView = findViewById(R.id.tv_title);
        backView = findViewById(R.id.tv_back);
        qqListView = findViewById(R.id.elv);
        addAccountButton = findViewById(R.id.tv_account_add);
        deleteAccountButton = findViewById(R.id.tv_account_delect);
        layoutQq = findViewById(R.id.layout_qq);
        layoutGp = findViewById(R.id.layout_gp);
        gpListView = findViewById(R.id.elv_qq);
        addQqAccountButton = findViewById(R.id.tv_account_qq_add);
        deleteQqAccountButton = findViewById(R.id.tv_account_qq_delect);
        qqBlockLayout = findViewById(R.id.layout_qq_block);
        gpBlockLayout = findViewById(R.id.layout_gp_block);
        accountStore = PreferenceHelper.getInstance(this);
        // Called last because it needs fromPage and every layout looked up above.
        initStatusBar();
    }

    @Override
    protected void initOther() {
        backView.setOnClickListener(this);
        addAccountButton.setOnClickListener(this);
        deleteAccountButton.setOnClickListener(this);
        addQqAccountButton.setOnClickListener(this);
        deleteQqAccountButton.setOnClickListener(this);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_account_manage);
    }

    public void initApp() {
        if (qqAccounts == null || qqShares == null)
            return;
        qqAccounts.clear();
        qqShares.clear();
        List<String> allShare;
        accountKeys = new ArrayList<String>();
        // Same probing as the GP list. With COUNTQQ = 1, keys QQ_Account2 down to QQ_Account0 are
        // tried, each found account is loaded twice, and the highest index lands in group 0.
        for (int i = app.COUNTQQ + 1; i >= 0; i--) {
            if (AccountStore.loadAccount(gson, accountStore, "QQ_Account" + i) != null) {
                currentAccount = AccountStore.loadAccount(gson, accountStore, "QQ_Account" + i);
                accountKeys.add("QQ_Account" + i);
                if (currentAccount != null) {
                    allShare = new ArrayList<String>();
                    for (Shares shares : currentAccount.lst) {
                        allShare.add(shares.shaName);
                    }
                    addAccountToList(currentAccount, allShare, true);
                }
            }
        }
        // The QQ adapter is kept in a field, while the GP adapter is created inline.
        qqAdapter = new AccountExpandAdapter(activity, qqAccounts, qqShares, app.isTradeLogin, 0);
        qqListView.setAdapter(qqAdapter);
        qqListView.setGroupIndicator(null);
        qqListView.setDivider(null);
        if (app.isTradeLogin) {
            qqListView.expandGroup(0);
        }

        // 父节点点击事件
		qqListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                if (fromPage == 11) {
                    return true;
                } else if (app.COUNTQQ != 0) {
                    if (groupPosition != 0) {
                        returnQqAccount(qqAccounts.get(groupPosition).accName);
                    } else {
                        if (!app.isTradeLogin) {
                            returnQqAccount(qqAccounts.get(groupPosition).accName);
                        } else {
                            showToastMessage("该账号已登陆");
                        }
                    }
                }
                return true;
            }
        });
    }

    /**
     * 按来源页面筛选后加入账号列表
     */
    private void addAccountToList(Account account, List<String> shares, boolean isQq) {
        boolean isAdd = true;
        // From page 11, only the account whose name equals the current funds account ID of its own
        // type (QQ or GP) is kept. Other pages keep every account.
        if (fromPage == 11 && !account.accName.equals(isQq ? app.qqAccountInfo.mBasicInfo.ZJZH
                : app.gpAccountInfo.mBasicInfo.ZJZH)) {
            isAdd = false;
        }
        // An account and its share names are added together, so indexes in the parallel lists stay
        // aligned for the adapter and the group click handlers.
        if (isAdd) {
            if (isQq) {
                qqAccounts.add(account);
                qqShares.add(shares);
            } else {
                gpAccounts.add(account);
                gpShares.add(shares);
            }
        }
    }
}
