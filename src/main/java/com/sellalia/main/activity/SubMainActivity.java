/*
 * Hosts the detail screen for one stored stock or contract. A bottom radio bar, built from the
 * "sub" section of the ini file, maps one-to-one onto pager pages: tick detail, dish, trend,
 * K-line, then an optional trade or options page. The current instrument is re-read as JSON from
 * the "hyinfo" preference through initStatusBar on each use, so tab selection, title, favourite
 * icon and arrow switching follow whatever is stored there. Tab changes go through selectTab,
 * which may first open a login or contract-choosing screen; their results come back through
 * onActivityResult as handler messages -19 (retry tab 4) or -18 (restore the previous tab).
 * Favourite toggles upload the code list, and the reply is handled in onMessage, which also
 * forwards other network messages to the current page.
 */
package com.sellalia.main.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.norvoza.OrderOptionsFragment;
import app.norvoza.RightMenuFragment;
import app.detail.KLineFragment;
import app.detail.StockDishFragment;
import app.detail.StockTrendFragment;
import app.detail.TickDetailFragment;
import trade.protocol.QuoteRequests;
import app.trade.stock.OrderEntryFragment;
import app.trade.stock.TradeTabsFragment;

import com.datong.fz.R;
import com.google.gson.Gson;
import com.sellalia.common.app.GetTokenCallBack;
import com.sellalia.common.app.QLOptionsSDK;
import com.sellalia.common.app.StatusEvent;
import com.sellalia.common.app.StockListManager;
import com.sellalia.common.app.ValueHolder;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.bean.KlineSetingInfor;
import com.sellalia.common.bean.PageEvent;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.ZxStockBean;
import com.sellalia.common.bean.ZxStockInfo;
import com.sellalia.common.service.AppStatusService;
import com.sellalia.common.view.CustomViewPager;
import com.sellalia.common.view.TimePickerPopup;
import com.sellalia.login.LoginForGPActivity;
import com.sellalia.login.LoginForQQActivity;
import com.sellalia.options.activity.ChooseContractActivity;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DrawableUtil;
import com.sellalia.utils.MarketIconUtils;
import com.sellalia.utils.ResourceIds;
import com.sellalia.utils.PreferenceHelper;
import com.sellalia.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Listens to its own bottom bar through the listener set in initOther, so a checked button id,
 * which equals its page index, drives selectTab.
 */
public class SubMainActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {
    private static final String TAG = SubMainActivity.class.getSimpleName();
    private TextView titleText;
    private TextView cancelAllText;
    private TextView backText;
    public ImageView refreshImage;
    public ImageView moreImage;
    public ImageView zxImage;
    private ProgressBar progressBar;

    private DrawerLayout drawerLayout;
    public RadioGroup bottomBar;

    public RightMenuFragment rightMenuFragment;
    private RefreshListener refreshListener;

    private CustomViewPager viewPager;
    /**
     * Static, so the page last accepted in selectTab stays reachable from outside the activity;
     * only selectTab assigns it.
     */
    public static BaseFragment currentPage;
    /**
     * Number of bottom buttons: ini "sub"/"num", less one when hasHolding; it also divides the
     * screen width among the buttons.
     */
    private int tabCount = 0;
    /**
     * Page index used to route network messages and activity results; seeded from the intent's
     * sub_index or the saved "position", then kept equal to selectedIndex after each accepted tab
     * change.
     */
    private int currentIndex = 0;
    /**
     * Initial inner tab passed to TradeTabsFragment when that page is built.
     */
    private int secondSubIndex = 0;
    /**
     * Shared by reference with TabPagerAdapter, so initPages must fill it before initListener sets
     * the adapter.
     */
    private List<BaseFragment> pages = new ArrayList<>();

    private ImageView leftArrow, rightArrow;

    /**
     * From the intent's is_stock flag; when true, a missing code does not force contract selection
     * in selectTab.
     */
    private boolean isStock;

    private int selectedIndex = -1;//当前选中的页面

    private boolean finishOnBack = false;//登录取消时直接退出本窗口

    private boolean inZxStock = false;//是否已加入自选

    /**
     * Set by the drawer listener; onBackPressed reads it to close the drawer instead of leaving.
     */
    public boolean drawerOpen = false;

    public int checkedIndex = -1;//当前窗口的第几个tab

    private boolean hasHolding = false;//HaveStock配置开启且当前为股票

    /**
     * 工具栏左右图标操作监听
     */
    private View.OnClickListener toolbarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.tv_back) {
                PreferenceHelper.getInstance(appContext).putBoolean("is_pingcang", false);
                finish();
            } else if (id == R.id.iv_more) {
                // initScreenMetrics only opens the right drawer; the drawer is locked against
                // swiping, so the more icon opens it.
                initScreenMetrics();
            } else if (id == R.id.tv_title) {
                DebugLog.logInfo("checkId:", "" + checkedIndex);
            }
        }
    };
    /**
     * 点击自选图标监听
     */
    public View.OnClickListener zxClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            toggleZx();
        }
    };

    /**
     * Flips the favourite state of the stored instrument in the shared app.mZxStockInfos list,
     * matching by zqdm only, swaps the icon, then uploads the whole code list. The reply arrives
     * as message 100 with arg1 53 in onMessage, which persists the list and clears the menu's
     * loading state.
     */
    private void toggleZx() {
        DebugLog.logDebug(TAG, "是否已加入自选:" + inZxStock);
        ZxStockInfo stockInfo = initStatusBar();
        if (stockInfo == null) return;

        if (inZxStock) {//已自选了去除
            inZxStock = false;
            // Removing inside the for-each works only because the loop breaks right after; only
            // the first entry with the same code is removed.
            for (ZxStockInfo info : app.mZxStockInfos) {
                if (TextUtils.equals(info.zqdm, stockInfo.zqdm)) {
                    app.mZxStockInfos.remove(info);
                    break;
                }
            }
            zxImage.setImageResource(R.mipmap.btn_add_zx);
        } else {//未自选加入
            inZxStock = true;
            app.mZxStockInfos.add(stockInfo);
            zxImage.setImageResource(R.mipmap.btn_del_zx);
        }

        // Points the quote connection's replies at this activity's handler, so the response
        // reaches onMessage here.
        app.mHqNet.setHandler(handler);
        ZxStockBean zxStockBean = new ZxStockBean();
        zxStockBean.codeList = app.getZxCodeList();
        // An empty code list is still sent, as an empty string, so removing the last favourite
        // still issues a request.
        if (TextUtils.isEmpty(zxStockBean.codeList)) {
            zxStockBean.codeList = "";//防止错误
        }

        QuoteRequests.requestZxStock(app.mHqNet, zxStockBean);
    }

    /**
     * 添加底部Tab选项
     */
    private void initTabs() {
        RadioButton radioButton;
        String menu;
        int id;
        String menuText;
        String menuName;
        Resources resources = getBaseContext().getResources();
        ColorStateList csl;
        // Qs id 35 selects a different text colour selector; every other id uses the default one.
        if (app.mConfigInfo.getQsId() == 35) {//东海风格
            csl = resources.getColorStateList(R.color.btmbar_text_selector_donghai);
        } else {
            csl = resources.getColorStateList(R.color.btmbar_text_selector);
        }

        // Example: num=5 with hasHolding gives 4 buttons, so menu5 is never read and each button
        // is screenWidth/4 wide. When the count is 0 or less, the loop body never runs and no
        // division happens.
        tabCount = iniFile.readInt("sub", "num", 0);
        if (hasHolding) {
            tabCount--;
        }
        for (int i = 0; i < tabCount; i++) {
            menu = "menu" + (i + 1);
            // Each entry is "name,iconIndex"; the icon index selects from
            // ResourceIds.menuIconPressedIds, so it must lie inside that array.
            menuText = iniFile.readString("sub", menu, "");
            if (menuText.length() > 0) {
                //第1项为菜单名，第2项为图标序号
                menuName = StringUtils.extractToken(menuText, 1, ',');
                id = StringUtils.parseIntAtIndex(menuText, 2, ',');

                radioButton = new RadioButton(SubMainActivity.this);
                // The view id equals the loop index, which is also the page index. An empty entry
                // skips a button but not an index, so after a gap, getChildAt positions no longer
                // match ids.
                radioButton.setId(i);
                radioButton.setButtonDrawable(android.R.color.transparent);
                DrawableUtil.setRadioButtonDrawables(appContext, radioButton, 0,
                        ResourceIds.menuIconPressedIds[id], 0, 0);
                radioButton.setCompoundDrawablePadding(5);
                radioButton.setGravity(Gravity.CENTER);
                radioButton.setText(menuName);
                radioButton.setTextColor(csl);
                radioButton.setBackgroundResource(R.drawable.btmbar_bg_selector);
                radioButton.setPadding(0, 15, 0, 10);
                bottomBar.addView(radioButton, screenWidth / tabCount, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
        // Pages are built after the buttons; initPages decides whether a fifth page exists.
        initPages();
    }

    private void initDrawer() {
        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Slides the main content left in step with the drawer: a 300px drawer at offset
                // 0.5 moves the content by -150px, keeping it beside the drawer edge.
                drawerLayout.getChildAt(0).setTranslationX(-drawerView.getMeasuredWidth() * slideOffset);
            }

            @Override
            public void onDrawerOpened(View view) {
                DebugLog.logDebug(TAG, "抽屉菜单 打开");
                drawerOpen = true;
                // Dereferences both account infos and their basic info, so qqAccountInfo and
                // gpAccountInfo must be set before the drawer can open.
                app.QQZJZH = app.qqAccountInfo.mBasicInfo.ZJZH;
                app.GPZJZH = app.gpAccountInfo.mBasicInfo.ZJZH;
            }

            @Override
            public void onDrawerClosed(View view) {
                DebugLog.logDebug(TAG, "抽屉菜单 关闭");
                drawerOpen = false;
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });
    }

    /**
     * Builds the four quote pages in fixed order (0 tick detail, 1 dish, 2 trend, 3 K-line) and
     * may append a fifth page. Markets 1/2 get a stock trade page unless hasHolding, 18/19 get the
     * options order page, and other markets get none. Without a fifth page, selectTab's size check
     * keeps tab 4 from being accepted.
     */
    private void initPages() {
        ZxStockInfo info = initStatusBar();
        if (info == null) return;
        TickDetailFragment detailFragment = TickDetailFragment.newInstance();
        StockDishFragment dishFragment = StockDishFragment.newInstance();
        StockTrendFragment trendFragment = StockTrendFragment.newInstance();
        // Kept in klinePage so KlinePeriodListener can push period changes to it.
        klinePage = KLineFragment.newInstance();
        pages.add(detailFragment);
        pages.add(dishFragment);
        pages.add(trendFragment);
        pages.add(klinePage);
        switch (info.market) {
            case 1:
            case 2:
                if (!hasHolding) {
                    setArrowsVisibility(View.GONE);
                    // The config flag chooses the tabbed trade page, opened at secondSubIndex,
                    // over the single order-entry page.
                    if (app.mConfigInfo.getGuPiaoNewPageEnabled()) {
                        TradeTabsFragment fragment = TradeTabsFragment.newInstance(secondSubIndex);
                        pages.add(fragment);
                    } else {
                        OrderEntryFragment entryFragment = OrderEntryFragment.newInstance();
                        pages.add(entryFragment);
                    }
                }
                break;
            case 18:
            case 19:
                setArrowsVisibility(View.VISIBLE);
                OrderOptionsFragment qqFragment = new OrderOptionsFragment();
                pages.add(qqFragment);
                break;
        }
    }

    /**
     * 更新自选图标显示/隐藏
     */
    private void updateZxState() {
        ZxStockInfo info = initStatusBar();
        // Resetting first keeps a true value from a previous instrument from surviving. The flag
        // is then recomputed by code match against the favourites and mirrored to the right menu.
        inZxStock = false;
        if (info == null || StringUtils.isEmpty(info.zqdm)) {
            zxImage.setVisibility(View.INVISIBLE);
        } else {
            zxImage.setVisibility(View.VISIBLE);
            for (ZxStockInfo ele : app.mZxStockInfos) {
                if (TextUtils.equals(ele.zqdm, info.zqdm)) {
                    inZxStock = true;
                    break;
                }
            }
            if (inZxStock) {
                zxImage.setImageResource(R.mipmap.btn_del_zx);
            } else {
                zxImage.setImageResource(R.mipmap.btn_add_zx);
            }
        }
        if (rightMenuFragment != null) {
            rightMenuFragment.setFavorite(inZxStock);
        }
    }

    /**
     * 打开右侧抽屉菜单
     */
    public void initScreenMetrics() {

        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    /**
     * 读取用户当前浏览的股票信息
     *
     * @return 保存的股票信息，没有时返回空对象
     */
    public ZxStockInfo initStatusBar() {
        // An absent value yields an empty ZxStockInfo rather than null; callers treat its empty
        // zqdm as no instrument chosen.
        String hyinfo = app.spUtils.getString("hyinfo");
        if (TextUtils.isEmpty(hyinfo)) {
            return new ZxStockInfo();
        } else {
            Gson gson = new Gson();
            return gson.fromJson(hyinfo, ZxStockInfo.class);
        }
    }

    public void updateTitle() {

        // Unlike updateRightButtons, this shows all three toolbar icons regardless of page and
        // hides the cancel-all text, undoing showSpecialTitle.
        ZxStockInfo zxStockInfo = initStatusBar();
        updateTitleText(zxStockInfo == null ? "" : zxStockInfo.name, zxStockInfo.market);
        refreshImage.setVisibility(View.VISIBLE);
        moreImage.setVisibility(View.VISIBLE);
        zxImage.setVisibility(View.VISIBLE);
        cancelAllText.setVisibility(View.GONE);
    }

    // 点击EditText控件以外的地方隐藏键盘
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only a finger-down checks the keyboard before the normal dispatch. Other actions go
        // straight to the window and fall back to onTouchEvent, the same path
        // Activity.dispatchTouchEvent takes apart from its onUserInteraction call.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (shouldHideKeyboard(v, ev)) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
            return super.dispatchTouchEvent(ev);
        }
        if (getWindow().superDispatchTouchEvent(ev)) {
            return true;
        }
        return onTouchEvent(ev);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DebugLog.logDebug(TAG, "onActivityResult:" + resultCode);
        // OK posts -19, which makes onMessage re-run tab selection for index 4.
        if (resultCode == RESULT_OK) {
            handler.sendEmptyMessage(-19);
        } else if (resultCode == RESULT_CANCELED) {
            // finishOnBack is set when the screen opened straight onto tab 4, so a cancel there
            // leaves the screen; otherwise -18 re-checks the previously selected button.
            if (finishOnBack) {
                finish();
            } else {
                handler.sendEmptyMessage(-18);
            }
        } else if (resultCode == 222) {
            // 不处理
        } else if (resultCode == 989) {
            // 989 both retries tab 4 and forwards the result to the current page; 990 below only
            // forwards.
            handler.sendEmptyMessage(-19);
            BaseFragment curFragment = pages.get(currentIndex);
            curFragment.onActivityResult(requestCode, resultCode, data);
        } else if (resultCode == 988 && requestCode == 1) {
            // 988 closes the screen only for request code 1, the code this activity uses for the
            // login and contract screens it starts.
            finish();
        } else if (resultCode == 990) {
            BaseFragment curFragment = pages.get(currentIndex);
            curFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        /**
         * 抽屉式菜单打开时,点击后退 只会关闭抽屉式菜单
         */

        if (drawerOpen) {
            initApp();
        } else {
            finish();
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        selectTab(group, checkedId);
    }

    /**
     * 当前页为K线页时，根据事件值切到相邻的tab
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ValueHolder holder) {
        // Finds the K-line page by type rather than assuming index 3, and acts only while it is
        // the selected tab. Value 1 moves to the next tab and 0 to the previous one; for example,
        // K-line at 3 goes to 4 or 2. Other values are ignored.
        int fragmentIndex = -1;
        for (int i = 0; i < pages.size(); i++) {
            if (pages.get(i) instanceof KLineFragment) {
                fragmentIndex = i;
                break;
            }
        }
        if (fragmentIndex == -1) {
            return;
        }
        if (fragmentIndex == selectedIndex) {
            if (holder.getValue() == 1) {
                selectTab(bottomBar, fragmentIndex + 1);

            } else if (holder.getValue() == 0) {
                selectTab(bottomBar, fragmentIndex - 1);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateRightButtons(currentIndex);
        switchStock(null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves selectedIndex, which stays -1 until a tab is accepted; initData restores it into
        // currentIndex, and getChildAt(-1) then finds no button to check.
        outState.putInt("position", selectedIndex);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            currentIndex = savedInstanceState.getInt("position");
            DebugLog.logDebug(TAG, "savedInstanceState index:" + currentIndex);
        }
        setContentView(R.layout.ql_activity_sub_main);

        //是否显示保证金信息
        findViewById(R.id.include_bzj).setVisibility(app.mConfigInfo.getGuaranteeCalculator()
                ? View.VISIBLE : View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PageEvent holder) {
        // Only events for sub-index 2 switch tabs here, with secondSubIndex used directly as the
        // tab index.
        if (holder.subIndex == 2) {
            selectTab(bottomBar, holder.secondSubIndex);
        }
    }

    public void setTitleIfChanged(String stockName, int market) {
        // Compares trimmed text so whitespace alone triggers no update; an empty name never
        // replaces the title. Skipping the call also skips the favourite recheck inside
        // updateTitleText.
        if (!TextUtils.isEmpty(stockName)
                && !titleText.getText().toString().trim().equals(stockName.trim())) {
            updateTitleText(stockName, market);
        }
    }

    @Override
    public void onMessage(Message msg) {
        DebugLog.logInfo(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
        // what 100 with arg1 53 is the favourites reply requested in toggleZx; every other 100 or
        // 101 message belongs to the visible page and is forwarded to pages[currentIndex].
        switch (msg.what) {
            case 100:
                if (msg.arg1 == 53) {//自选股票请求返回
                    rightMenuFragment.setLoading(false);
                    rightMenuFragment.setFavorite(inZxStock);
                    app.spUtils.putString("zx_data", (new Gson().toJson(app.mZxStockInfos)));
                    // The progress bar is left as it is while page 4 is current.
                    if (currentIndex != 4) {
                        progressBar.setVisibility(View.GONE);
                    }
                } else {
                    BaseFragment fragment = pages.get(currentIndex);
                    if (fragment != null) {
                        fragment.onMessage(msg);
                    }
                }
                break;
            case 101:
                BaseFragment fragment = pages.get(currentIndex);
                if (fragment != null) {
                    fragment.onMessage(msg);
                }
                break;
            case -18:
                // Restores the check on the previously selected button after a cancelled screen;
                // with selectedIndex -1 there is no child and nothing changes.
                View firstView = bottomBar.getChildAt(selectedIndex);
                if (firstView instanceof RadioButton) {
                    ((RadioButton) firstView).setChecked(true);
                }
                break;
            case -19:
                // Calls onCheckedChanged directly instead of checking the button, so tab 4 is
                // re-evaluated even when its button is already checked.
                onCheckedChanged(bottomBar, 4);
                break;
        }
    }

    /**
     * 切换底部tab，需要时先弹出登录或合约选择界面
     */
    public void selectTab(RadioGroup group, int checkedId) {
        DebugLog.logInfo(TAG, "checkId:" + checkedId);
        ZxStockInfo info = initStatusBar();
        if (info == null) {
            return;
        }
        // Requests the instrument list for the stored market and code on every tab choice;
        // switchStock later walks that list.
        StockListManager.getInstance().requestStocks(info.market, info.zqdm);
        DebugLog.logInfo(TAG, "name:" + info.name + " market:" + info.market);
        // This branch is entered when a code is stored or tab 4 is chosen; otherwise the else
        // branch below runs.
        if (info.market == 1
                && info.market == 2
                && info.market == 18
                && info.market == 19
                || !TextUtils.isEmpty(info.zqdm)
                || checkedId == 4) {

            // noTradeLogin marks an options market without trade login; noGPTradeLogin does the
            // same for stock markets 1/2.
            boolean noTradeLogin = false;
            if (!app.isTradeLogin) {
                if (info.market == 18
                        || info.market == 19) {
                    noTradeLogin = true;
                }
            }
            boolean noGPTradeLogin = false;
            if (!app.isGpLogin) {
                if (info.market == 1
                        || info.market == 2) {
                    noGPTradeLogin = true;
                }
            }

            // Swiping between pages is disabled only while tab 3 is chosen.
            if (checkedId == 3) {
                viewPager.setCanScroll(false);
            } else {
                viewPager.setCanScroll(true);
            }

            // Choosing tab 4 on an options market without login stops here. Qs id 75 logs in
            // through the options SDK and, on success, posts -19 to retry tab 4. Other ids open
            // LoginForQQActivity with request code 1, whose result comes back through
            // onActivityResult.
            if (checkedId == 4 && noTradeLogin) {
                int qsid = app.getQSIDFromMIniFile();
                if (qsid == 75) {
                    QLOptionsSDK.getInstance().getToken(this, true, new GetTokenCallBack() {
                        @Override
                        public void tokenCallBack(String optionsToken) {
                            QLOptionsSDK.getInstance().setTokenValue(optionsToken);
                            if (!StringUtils.isEmpty(optionsToken)) {
                                showLoading("期权交易正在登录,请稍等...");
                                QLOptionsSDK.getInstance().initQQtradeLoginForHuarong(SubMainActivity.this, new  QLOptionsSDK.TradeLoginListener() {
                                    @Override
                                    public void onTradeLoginSuccess() {
                                        handler.sendEmptyMessage(-19);
                                        dismissLoading();
                                    }

                                    @Override
                                    public void onTradeLoginFail(String errorMsg) {
                                        showToast("登录期权交易失败:" + errorMsg);
                                        dismissLoading();
                                    }
                                });
                            } else {
                                showToast("登录期权交易失败:无token值");
                            }
                        }
                    });
                } else {
                    Intent intent = new Intent(this, LoginForQQActivity.class);
                    intent.putExtra("from_which_page", 2);
                    // Skips starting the login screen when it is already the top activity, so
                    // repeated taps do not stack copies.
                    if (!AppStatusService.isTopActivity(LoginForQQActivity.class.getSimpleName())) {
                        startActivityForResult(intent, 1);
                    }
                }
                return;
            }
            // With HaveStock off, tab 4 on a stock market without stock login opens
            // LoginForGPActivity instead; with it on, stock markets have no fifth page.
            if (app.getMIniFile().readInt("HaveStock", "isHave", 0) == 0) {
                if ((info.market == 1
                        || info.market == 2)
                        && checkedId == 4 && noGPTradeLogin) {
                    Intent intent = new Intent(this, LoginForGPActivity.class);
                    intent.putExtra("from_which_page", 2);
                    startActivityForResult(intent, 1);
                    return;
                }
            }

            // checkedIndex and the pager position are set before the checks below, which can still
            // return without updating selectedIndex.
            checkedIndex = checkedId;
            viewPager.setCurrentItem(checkedId);
            if (selectedIndex != checkedId) {//若再次点击了同一tab，则不再重新整理
                // With no stored code, markets other than 7 send the user to
                // ChooseContractActivity first, unless the screen was opened as a stock.
                if ((info == null || TextUtils.isEmpty(info.zqdm))
                        && info.market != 7 && !isStock) {
                    Intent intent = new Intent(this, ChooseContractActivity.class);
                    startActivityForResult(intent, 1);
                    return;
                }

                // Stops buttons that have no page, for example tab 4 when initPages added no fifth
                // page.
                if (checkedId >= pages.size()) {
                    return;
                }
                // The indices and currentPage move together, so message routing, saved state and
                // toolbar buttons agree.
                selectedIndex = checkedId;
                currentIndex = selectedIndex;
                currentPage = pages.get(currentIndex);
                updateRightButtons(selectedIndex);
                // The tabbed trade page is re-initialised each time it becomes current.
                if (currentPage instanceof TradeTabsFragment) {
                    ((TradeTabsFragment) currentPage).initBase();
                }
            }
        } else {
            // Reached when no code is stored and a tab other than 4 was chosen. Checking button 4
            // re-enters selectTab through the listener with checkedId 4, which takes the first
            // branch.
            View firstView = bottomBar.getChildAt(4);
            if (firstView instanceof RadioButton) {
                ((RadioButton) firstView).setChecked(true);
            }
            showToastMessage("请先选择期权合约");
        }
    }

    /**
     * Set in initPages and null before that; KlinePeriodListener calls it directly.
     */
    KLineFragment klinePage;

    public void setRefreshListener(RefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    public boolean shouldHideKeyboard(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            // Example: an EditText at window position (20,100) sized 200x40 spans x 20..220 and y
            // 100..140. A tap at (50,120) keeps the keyboard, while a tap at (50,150) hides it.
            // Edges count as outside because the comparisons are strict.
            int[] l = {0, 0};
            v.getLocationInWindow(l);
            int left = l[0],
                    top = l[1],
                    bottom = top + v.getHeight(),
                    right = left + v.getWidth();
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                // 点击EditText的事件，忽略它。
                return false;
            } else {
                // Making the field unfocusable drops its focus; re-enabling touch-mode focus lets
                // a later tap focus it again.
                v.setFocusable(false);
                v.setFocusableInTouchMode(true);
                return true;
            }
        }
        // 如果焦点不是EditText则忽略
        return false;
    }

    @Override
    public void onBusEvent(StatusEvent event) {
        super.onBusEvent(event);
        // Types 4 and 5 call switchStock without a view, which only refreshes arrow visibility,
        // and close any loading dialog.
        if (event.getType() == 4
                || event.getType() == 5) {
            switchStock(null);
            dismissLoading();
        }

    }

    /**
     * Registered by a page through setRefreshListener; the refresh icon shown for page 4 calls it.
     */
    public interface RefreshListener {
        void refresh();
    }

    public void selectOptionTab(String price) {
        // If button 4 was not already checked, checking it fires onCheckedChanged, so selectTab
        // runs before dishPrice is stored.
        View firstView = bottomBar.getChildAt(4);
        if (firstView instanceof RadioButton) {
            ((RadioButton) firstView).setChecked(true);
        }
        app.dishPrice = price;
    }

    private void setArrowsVisibility(int visibility) {
        // The arrows change only when quick switching is enabled in config; otherwise they keep
        // the GONE state set in initParams.
        if (app.mConfigInfo.getQuickSwitchLevel()) {
            leftArrow.setVisibility(visibility);
            rightArrow.setVisibility(visibility);
        }
    }

    public void showSpecialTitle(String title, boolean isShow) {
        // Shows plain text without the market icon and hides the refresh, favourite and more
        // icons; updateTitle shows them again.
        titleText.setText(title);
        titleText.setTextSize(18);
        titleText.setCompoundDrawables(null, null, null, null);
        refreshImage.setVisibility(View.GONE);
        zxImage.setVisibility(View.GONE);
        moreImage.setVisibility(View.GONE);
    }

    /**
     * Hands out the pre-built fragments by position instead of creating new ones; it holds the
     * activity's own list, so its count follows that list.
     */
    static class TabPagerAdapter extends FragmentStatePagerAdapter {
        List<BaseFragment> pages;

        public TabPagerAdapter(FragmentManager fm, List<BaseFragment> pages) {
            super(fm);
            this.pages = pages;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public BaseFragment getItem(int position) {
            return pages.get(position);
        }
    }

    @Override
    protected void initListener() {
        ZxStockInfo stockInfo = initStatusBar();
        if (stockInfo == null) return;
        // hasHolding holds only for stock markets 1/2 with HaveStock isHave equal to 1; it removes
        // the last button and the stock trade page.
        boolean isGP = (stockInfo.market == 1
                || stockInfo.market == 2);
        int num = app.getMIniFile().readInt("HaveStock", "isHave", 0);
        if (num == 1 && isGP) {
            hasHolding = true;
        }
        // Needs initParams to have run, since bottomBar, viewPager and the arrows are found there.
        initTabs();
        // Keeps every page alive off-screen, so switching tabs does not recreate them.
        viewPager.setOffscreenPageLimit(pages.size());
        viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager(), pages));
        // Checks the button at currentIndex, taken from the intent or saved state; an index with
        // no button, such as -1, checks nothing.
        View firstView = bottomBar.getChildAt(currentIndex);
        if (firstView instanceof RadioButton) {
            ((RadioButton) firstView).setChecked(true);
        }
    }

    @Override
    protected void initParams() {
        titleText = findViewById(R.id.tv_title);
        backText = findViewById(R.id.tv_back);
        zxImage = findViewById(R.id.iv_zx);
        moreImage = findViewById(R.id.iv_more);
        refreshImage = findViewById(R.id.iv_refresh);
        cancelAllText = findViewById(R.id.tv_cancel_all);
        progressBar = findViewById(R.id.mProgressBar);
        drawerLayout = findViewById(R.id.id_drawerLayout);
        // Locking the right drawer closed stops edge swipes, while openDrawer from the more icon
        // still opens it.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                Gravity.RIGHT);
        initDrawer();

        bottomBar = findViewById(R.id.rl_btm);
        rightMenuFragment = new RightMenuFragment();
        rightMenuFragment.setFavoriteListener(rightMenuListener);

        // The right menu is added once here; its favourite clicks come back through
        // rightMenuListener.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.id_right_menu, rightMenuFragment);
        fragmentTransaction.commit();
        viewPager = findViewById(R.id.vp_content);
        leftArrow = findViewById(R.id.iv_left);
        rightArrow = findViewById(R.id.iv_right);
        leftArrow.setVisibility(app.mConfigInfo.getQuickSwitchLevel()
                ? View.VISIBLE : View.GONE);
        rightArrow.setVisibility(app.mConfigInfo.getQuickSwitchLevel()
                ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void initOther() {
        backText.setOnClickListener(toolbarClickListener);
        zxImage.setOnClickListener(zxClickListener);
        moreImage.setOnClickListener(toolbarClickListener);
        bottomBar.setOnCheckedChangeListener(this);
        titleText.setOnClickListener(toolbarClickListener);
        // Pager swipes check the matching button, which feeds back into selectTab, so swipes pass
        // the same login and contract checks as taps.
        viewPager.setOnPageChangeListener(new PageChangeListener());
        viewPager.setOnLoginListener(new CustomViewPager.LoginListener() {

        });

        // Both arrows share switchStock, which tells them apart by view id.
        leftArrow.setOnClickListener(v -> switchStock(v));
        rightArrow.setOnClickListener(v -> switchStock(v));
    }

    @Override
    protected void initView() {
        // sub_index picks the starting tab; starting on tab 4 also makes a cancelled login close
        // the screen (see onActivityResult).
        currentIndex = getIntent().getIntExtra("sub_index", 0);
        secondSubIndex = getIntent().getIntExtra("second_sub_index", 0);
        isStock = getIntent().getBooleanExtra("is_stock", false);
        if (currentIndex == 4) {
            finishOnBack = true;
        }
    }


    public class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Keeps the bar in step with the pager; checking a button that is already checked
            // fires no listener.
            View firstView = bottomBar.getChildAt(position);
            if (firstView instanceof RadioButton) {
                ((RadioButton) firstView).setChecked(true);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    public void initApp() {
        drawerLayout.closeDrawer(Gravity.RIGHT);
    }

    /**
     * 更新标题
     */
    private void updateTitleText(String stockName, int market) {
        // Recomputes favourite state before drawing, so each title change also refreshes the
        // favourite icon and menu. An empty name keeps the old text but sets the icon for market
        // -1.
        updateZxState();
        if (!StringUtils.isEmpty(stockName)) {
            titleText.setText(stockName);
            titleText.setTextSize(14);
            MarketIconUtils.setDrawableLeft(appContext, titleText, market);
        } else {
            MarketIconUtils.setDrawableLeft(appContext, titleText, -1);
        }
    }

    /**
     * 更新标题栏按钮
     */
    private void updateRightButtons(int pageIndex) {
        ZxStockInfo info = initStatusBar();
        if (info == null) {
            return;
        }
        // Options markets 18/19 get the options menu items; every other market gets the default
        // set.
        if (info.market == 1 || info.market == 2) {
            rightMenuFragment.setMenuItems(false);
        } else if (info.market == 18
                || info.market == 19) {//期权
            rightMenuFragment.setMenuItems(true);
        } else {
            rightMenuFragment.setMenuItems(false);
        }

        // Same code match as updateZxState; updateTitleText below repeats it and also updates the
        // icon.
        inZxStock = false;
        for (ZxStockInfo ele : app.mZxStockInfos) {
            if (TextUtils.equals(ele.zqdm, info.zqdm)) {
                inZxStock = true;
                break;
            }
        }
        rightMenuFragment.setFavorite(inZxStock);
        updateTitleText(info == null ? "" : info.name, info.market);
        moreImage.setVisibility(View.VISIBLE);
        // Page 4 shows a refresh icon that calls the registered listener, page 3 shows the period
        // picker, and other pages hide the icon.
        if (pageIndex == 4) {//刷新图标
            progressBar.setVisibility(View.GONE);
            refreshImage.setVisibility(View.VISIBLE);
            refreshImage.setImageResource(R.mipmap.tbt_refresh);
            // The click handler is replaced on every call, so the icon acts for whichever page was
            // set last.
            refreshImage.setOnClickListener(v -> {
                if (refreshListener != null) {
                    refreshListener.refresh();
                }
            });
        } else if (pageIndex == 3) {//K线周期设置图标
            refreshImage.setVisibility(View.VISIBLE);
            refreshImage.setImageResource(R.mipmap.set_time);
            refreshImage.setOnClickListener(v -> {
                // A transparent full-size view goes to the popup, together with the period
                // position saved in k_setingdata, so the picker opens on the current choice.
                View background = new View(appContext);
                background.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                background.setAlpha(0);
                String resetKlineSetting = PreferenceHelper.getInstance(appContext).getString("k_setingdata");
                Gson gson = new Gson();
                klineSetting = gson.fromJson(resetKlineSetting, KlineSetingInfor.class);
                periodPopup = TimePickerPopup.create(appContext, this, new KlinePeriodListener(), klineSetting.periodPositon, background);
                periodPopup.showAnchored(v);
            });
        } else {
            refreshImage.setVisibility(View.GONE);//不需要显示刷新按钮应该隐藏
        }
    }

    /**
     * 左右箭头切换股票
     *
     * @param v
     */
    private void switchStock(View v) {
        StockListManager instance = StockListManager.getInstance();
        List<StockInfo> stockList = instance.stockList;
        ZxStockInfo info = initStatusBar();
        if (info == null) {
            return;
        }
        // Arrow visibility is updated even when v is null; that is the only work done for the
        // calls from onResume and onBusEvent.
        if (info.market == 18
                || info.market == 19) {//期权
            setArrowsVisibility(View.VISIBLE);
        } else if (info.market == 1//股票
                || info.market == 2) {
            setArrowsVisibility(View.GONE);
        }
        // This local shadows the tab field: it is StockListManager's position in its list.
        int selectedIndex = instance.selectedIndex;
        StockInfo stock = null;

        if (v == null) {
            return;
        }
        if (stockList == null || stockList.size() == 0) {
            return;
        }

        // Left wraps from the first entry to the last and right from the last to the first: with 3
        // entries, left at 0 gives 2 and right at 2 gives 0.
        if (v.getId() == R.id.iv_left) {//前一个
            int index = selectedIndex - 1;
            if (index < 0) {
                index = stockList.size() - 1;
            }
            stock = stockList.get(index);
            instance.selectedIndex = index;
        } else if (v.getId() == R.id.iv_right) {
            int index = selectedIndex + 1;
            if (index > stockList.size() - 1) {
                index = 0;
            }
            stock = stockList.get(index);
            instance.selectedIndex = index;
        }
        // Only a matched arrow id yields a stock. The new instrument is written as JSON under
        // hyinfo, with stockType 0 mapped to "C" and any other value to "P".
        if (stock != null) {
            setTitleIfChanged(stock.zqmc, stock.market);
            ZxStockInfo stockInfo = new ZxStockInfo();
            stockInfo.name = stock.zqmc;
            stockInfo.market = stock.market;
            stockInfo.zqdm = stock.zqdm;
            stockInfo.hytype = stock.stockType == 0 ? "C" : "P";
            stockInfo.priceTimes = stock.priceTimes;
            PreferenceHelper.getInstance(this).putString("hyinfo", new Gson().toJson(stockInfo));
        }
        // Both events are sticky, so subscribers that register later still receive the latest
        // switch.
        EventBus.getDefault().postSticky(new StatusEvent(6));
        EventBus.getDefault().postSticky(new StatusEvent(4, 6));
        updateZxState();
    }

    RightMenuFragment.FavoriteListener rightMenuListener = new RightMenuFragment.FavoriteListener() {

        @Override
        public void onFavoriteClick(boolean isFavorite) {
            // Assigns the menu's value before toggleZx, which then acts on it: true removes the
            // code and false adds it. Loading stays on until the reply reaches onMessage.
            inZxStock = isFavorite;
            rightMenuFragment.setLoading(true);
            toggleZx();
        }
    };

    /**
     * The most recent period picker, replaced on each click of the page 3 icon.
     */
    TimePickerPopup periodPopup;

    public class KlinePeriodListener implements TimePickerPopup.TimeSelectListener {

        @Override
        public void onTimeSelected(int type, int position) {
            // Applies the new period to the K-line page first, then writes position and type back
            // into the saved k_setingdata JSON so the picker reopens on them.
            klinePage.updatePeriod(type, position);
            String resetKlineSetting = PreferenceHelper.getInstance(appContext).getString("k_setingdata");
            Gson gson = new Gson();
            klineSetting = gson.fromJson(resetKlineSetting, KlineSetingInfor.class);
            klineSetting.periodPositon = position;
            klineSetting.period = type;
            String json = new Gson().toJson(klineSetting);
            PreferenceHelper.getInstance(appContext).putString("k_setingdata", json);
        }
    }

    /**
     * Last settings read from k_setingdata; overwritten each time the picker opens and on each
     * selection.
     */
    KlineSetingInfor klineSetting;
}
