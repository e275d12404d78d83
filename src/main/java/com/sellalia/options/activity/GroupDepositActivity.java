/*
 * Hosts the combination margin screen. Two tab fragments live in fl_content: a CombinationFragment
 * at index 0 and a CombinePositionFragment at index 1. A bottom popup switches between the
 * Shanghai market (id 18) and the Shenzhen market (id 19). Every market change and every onResume
 * runs initApp, which passes the market id to both fragments and hands them a fixed table of
 * combination strategy types built locally for that market. A ZuHeCeLueTypeData arriving on the
 * event bus for this page id replaces that table through onEvent and onMessage. The views must be
 * found in initParams before initListener builds the fragment list and checks the first tab.
 */
package com.sellalia.options.activity;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.datong.fz.R;
import app.norvoza.CombinePositionFragment;
import app.norvoza.CombinationFragment;

import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.base.MessageParams;
import com.sellalia.common.bean.ZuHeCeLueTypeData;
import com.sellalia.common.bean.ZuHeCelueType;
import com.sellalia.utils.DebugLog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 组合保证金
 */
public class GroupDepositActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener,
        View.OnClickListener, PopupWindow.OnDismissListener {
    /**
     * Log tag used by onMessage.
     */
    private final static String TAG = GroupDepositActivity.class.getSimpleName();
    /**
     * Identifies this screen in incoming strategy data; onMessage ignores a ZuHeCeLueTypeData
     * whose pageId is not 105.
     */
    public static int pageId = 105;

    private TextView titleView;
    private TextView marketView;
    private TextView backView;
    private RadioGroup tabGroup;

    /**
     * Created anew by each showMarketPopup call that isn't blocked by an already showing popup;
     * its dismissal restores full window alpha through onDismiss.
     */
    private PopupWindow marketPopup;
    /**
     * Index matches tab position: 0 is the CombinationFragment, 1 the CombinePositionFragment. It
     * stays null until initListener runs initScreenMetrics, which is why initApp and
     * updateComboTypes check for null.
     */
    private List<BaseFragment> fragments;

    /**
     * Index of the fragment now shown; -1 means no tab has been shown yet, which makes
     * onCheckedChanged hide every restored fragment except the chosen one.
     */
    private int currentTab = -1;
    /**
     * Selected market id; 18 shows as 上证 and 19 as 深证, and it picks which table buildComboTypes
     * returns.
     */
    private int marketId = 18;

    /**
     * Points at the last list given to updateComboTypes, the same instance the fragments received,
     * not a copy.
     */
    private List<ZuHeCelueType> comboTypes = new ArrayList<>();

    /**
     * Left empty; view lookup happens in initParams and listener wiring in initOther.
     */
    @Override
    protected void initView() {
    }


    /**
     * Only inflates the layout, so every findViewById in the other init callbacks depends on this
     * having run first.
     */
    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_group_deposit);
    }

    /**
     * Builds the fragment list, reusing fragments the FragmentManager restored under the tags
     * "tab0" and "tab1" (the tags onCheckedChanged adds them with), so a recreated activity
     * doesn't stack a second copy of each fragment over the restored one.
     */
    private void initScreenMetrics() {
        fragments = new ArrayList<>();
        Fragment restored0 = getSupportFragmentManager().findFragmentByTag("tab" + 0);
        Fragment restored1 = getSupportFragmentManager().findFragmentByTag("tab" + 1);
        // A restored fragment is reused only if its class matches the slot; otherwise a fresh
        // instance is created and added on first show.
        BaseFragment fragment0 = restored0 instanceof CombinationFragment
                ? (CombinationFragment) restored0 : new CombinationFragment();
        BaseFragment fragment1 = restored1 instanceof CombinePositionFragment
                ? (CombinePositionFragment) restored1 : new CombinePositionFragment();
        // Insertion order defines the tab index mapping used by onCheckedChanged.
        fragments.add(fragment0);
        fragments.add(fragment1);
    }

    /**
     * Creates the fragments, then selects the first tab. tabGroup must already be set by
     * initParams. The check shows tab 0 only if onCheckedChanged is already registered as
     * tabGroup's listener.
     */
    @Override
    protected void initListener() {
        initScreenMetrics();
        // The instanceof test means nothing is checked when the first child of rg_tab is not a
        // RadioButton.
        View radioButton = tabGroup.getChildAt(0);
        if (radioButton instanceof RadioButton) ((RadioButton) radioButton).setChecked(true);
    }

    /**
     * Looks up the header views from the layout set in initData and sets the fixed title.
     */
    @Override
    protected void initParams() {
        backView = findViewById(R.id.tv_back);
        tabGroup = findViewById(R.id.rg_tab);
        titleView = findViewById(R.id.tv_title);
        marketView = findViewById(R.id.tv_market);

        titleView.setText("组合保证金");
    }

    /**
     * Routes the back and market taps to onClick and tab changes to onCheckedChanged.
     */
    @Override
    protected void initOther() {
        backView.setOnClickListener(this);
        marketView.setOnClickListener(this);
        tabGroup.setOnCheckedChangeListener(this);
        findViewById(R.id.tv_back).setOnClickListener(this);
    }

    /**
     * Pushes the current marketId to the header and both fragments, then rebuilds the strategy
     * table for that market. It runs on every onResume and after each market pick, so any strategy
     * list that arrived through onMessage is replaced by the local table at those points.
     */
    public void initApp() {
        // getMarketName returns an empty string for ids other than 18 and 19, leaving the label
        // blank.
        marketView.setText(getMarketName(marketId));
        // Skipped while fragments is still null, in which case only the label and the strategy
        // table are updated.
        if (fragments != null && fragments.size() > 0) {
            for (BaseFragment fragment : fragments) {
                if (fragment instanceof CombinationFragment) {
                    ((CombinationFragment) fragment).setMarketType(marketId);
                }
                if (fragment instanceof CombinePositionFragment) {
                    ((CombinePositionFragment) fragment).setMarket(marketId);
                }
            }
        }
        // 更新组合策略数据
        updateComboTypes(buildComboTypes(marketId));
    }

    /**
     * Runs on the main thread, so it may touch views and fragments directly. It forwards only
     * events with arg2 16 and arg3 115 to onMessage.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageParams params) {
        params.getWhat();
        // Only arg1, arg2 and arg3 steer the forwarding.
        int arg1 = params.getArg1();
        int arg3 = params.getArg3();
        int arg2 = params.getArg2();
        //监听组合策略消息
        if (arg2 == 16 && arg3 == 115) {
            // The fields are remapped on the way in: params arg1 becomes msg.what and params arg3
            // (115) becomes msg.arg1. An event with arg1 100, arg2 16 and arg3 115 therefore
            // yields what 100 and arg1 115, the pair onMessage acts on.
            Message msg = new Message();
            msg.arg1 = arg3;
            msg.arg2 = arg2;
            msg.obj = params.getObj();
            msg.what = arg1;
            onMessage(msg);
        }
    }

    /**
     * Refreshing in onResume re-applies marketId and the local strategy table each time the screen
     * returns to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initApp();
    }

    /**
     * Shows the market chooser anchored to the bottom of the window and dims the activity while it
     * is open.
     */
    private void showMarketPopup(View tvOption) {
        // Returns early while a popup is on screen, so repeated taps on the market label don't
        // stack popups.
        if (marketPopup != null && marketPopup.isShowing()) return;
        View popupView = LayoutInflater.from(this).inflate(R.layout.view_marketpopupwindow, null);
        marketPopup = new PopupWindow(popupView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background drawable plus focusable and outside-touchable lets a touch outside the
        // popup, or the back key, dismiss it, which then runs onDismiss.
        marketPopup.setBackgroundDrawable(new BitmapDrawable());
        marketPopup.setFocusable(true);
        marketPopup.setOutsideTouchable(true);

        marketPopup.setAnimationStyle(R.style.PopupWindow);
        // The tapped view only supplies the window token; Gravity.BOTTOM with zero offsets pins
        // the popup to the bottom edge.
        marketPopup.showAtLocation(tvOption, Gravity.BOTTOM, 0, 0);
        // Registered after showing; onDismiss is what brings the window alpha back from 0.5 to 1.
        marketPopup.setOnDismissListener(this);
        bindPopupViews(popupView);
        // Pairs with setWindowAlpha(1f) in onDismiss.
        setWindowAlpha(0.5f);//设置屏幕透明度
    }

    /**
     * All three popup buttons report to this activity's onClick, which tells them apart by view
     * id.
     */
    private void bindPopupViews(View view) {
        TextView shanghai = view.findViewById(R.id.tv_market_shanghai);
        TextView shenzheng = view.findViewById(R.id.tv_market_shegnzheng);
        TextView cancel = view.findViewById(R.id.tv_cancel);

        shanghai.setOnClickListener(this);
        shenzheng.setOnClickListener(this);
        cancel.setOnClickListener(this);
    }

    /**
     * Changes the alpha of the activity's own window and adds FLAG_DIM_BEHIND. Writing the
     * attributes back with setAttributes is what applies the change.
     */
    public void setWindowAlpha(float alpha) {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = alpha;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setAttributes(params);
    }

    /**
     * Maps 18 to 上证 and 19 to 深证; any other id gives an empty string.
     */
    public String getMarketName(int id) {
        String name = "";
        if (id == 18) {
            name = "上证";
        } else if (id == 19) {
            name = "深证";
        }
        return name;
    }

    /**
     * Maps rbtn_1 to tab 0 and rbtn_2 to tab 1, then swaps the visible fragment in one
     * transaction. Checking the tab that is already shown does nothing.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Stays -1 when the checked id is neither tab button.
        int currentTabTemp = -1;
        if (checkedId == R.id.rbtn_1) {
            currentTabTemp = 0;
        } else if (checkedId == R.id.rbtn_2) {
            currentTabTemp = 1;
        }
        if (currentTab != currentTabTemp) {
            // Hides the previously shown tab rather than removing it, so each fragment keeps its
            // state across tab switches. On the very first check currentTab is still -1, so any
            // restored fragment other than the one being shown is hidden instead.
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // After the first switch only the previously shown fragment can be visible, so hiding
            // that one is enough.
            if (currentTab != -1) {
                transaction.hide(fragments.get(currentTab));
            } else {
                // For example, after recreation with both fragments restored and rbtn_1 checked
                // (currentTabTemp 0), only fragment 1 is hidden here.
                for (int i = 0; i < fragments.size(); i++) {
                    if (i != currentTabTemp && fragments.get(i).isAdded()) {
                        transaction.hide(fragments.get(i));
                    }
                }
            }
            // A fragment is added once under the tag "tab" plus its index, matching the lookup in
            // initScreenMetrics; later switches only hide and show it.
            if (!fragments.get(currentTabTemp).isAdded()) {
                transaction.add(R.id.fl_content, fragments.get(currentTabTemp), "tab" + currentTabTemp);
            }
            // Show runs even for a freshly added fragment so that a restored, previously hidden
            // fragment becomes visible again.
            transaction.show(fragments.get(currentTabTemp));
            transaction.commit();
            // Updated only after the commit is queued, so the next switch hides the fragment shown
            // here.
            currentTab = currentTabTemp;
        }
    }

    /**
     * Handles the header buttons and the three popup buttons, all registered with this activity.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.tv_market:
                showMarketPopup(v);
                break;
            // Picking a market sets marketId before initApp so the fragments and the strategy
            // table follow the new market. Dismissing then triggers onDismiss to restore the
            // window alpha.
            case R.id.tv_market_shanghai:
                marketId = 18;
                marketView.setText("上证");
                initApp();
                if (marketPopup != null) marketPopup.dismiss();
                break;
            case R.id.tv_market_shegnzheng:
                marketId = 19;
                marketView.setText("深证");
                initApp();
                if (marketPopup != null) marketPopup.dismiss();
                break;
            // Cancel changes nothing but closes the popup, which still restores the alpha through
            // onDismiss.
            case R.id.tv_cancel:
                if (marketPopup != null) marketPopup.dismiss();
                break;
        }
    }

    /**
     * Called whenever the market popup closes, whether by a button or by a touch outside.
     */
    @Override
    public void onDismiss() {
        setWindowAlpha(1f);
    }

    /**
     * Applies a strategy list only when what is 100, arg1 is 115, obj is a ZuHeCeLueTypeData and
     * its pageId equals this screen's pageId 105. Anything else is only logged.
     */
    @Override
    public void onMessage(Message msg) {
        DebugLog.logInfo(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
        // 组合策略数据返回
        if (msg.what == 100 && msg.arg1 == 115) {
            // A wrong object type is dropped silently through the instanceof check.
            Object obj = msg.obj;
            if (obj instanceof ZuHeCeLueTypeData) {
                ZuHeCeLueTypeData zuHeCeLueTypeData = (ZuHeCeLueTypeData) obj;
                // The pageId check keeps lists meant for other screens from replacing this
                // screen's table.
                if (zuHeCeLueTypeData != null && zuHeCeLueTypeData.pageId == pageId) {
                    updateComboTypes(zuHeCeLueTypeData.zuHeCelueTypeList);
                }
            }
        }
    }

    /**
     * 更新组合策略数据
     */
    private void updateComboTypes(List<ZuHeCelueType> zuHeCeLueTypeList) {
        // A null list leaves the current table and the fragments untouched.
        if (zuHeCeLueTypeList == null) return;
        // The previous list object is emptied before the field is repointed, so anything still
        // holding that old instance sees it empty.
        comboTypes.clear();
        // The field now shares the caller's list instance, not a copy.
        comboTypes = zuHeCeLueTypeList;
        // Both fragments receive the very same list instance; CombinationFragment gets it through
        // refreshTypes and CombinePositionFragment through setComboTypes.
        if (fragments != null && fragments.size() > 0) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof CombinationFragment) {
                    ((CombinationFragment) fragment).refreshTypes(zuHeCeLueTypeList);
                }
                if (fragment instanceof CombinePositionFragment) {
                    ((CombinePositionFragment) fragment).setComboTypes(zuHeCeLueTypeList);
                }
            }
        }
    }

    /**
     * 构建组合策略编码
     */
    private List<ZuHeCelueType> buildComboTypes(int marketId) {
        // Returns a fresh list each call. Ids 1 and 18 give 7 Shanghai entries, ids 2 and 19 give
        // 8 Shenzhen entries, and any other id gives an empty list, which updateComboTypes still
        // applies because it is not null.
        List<ZuHeCelueType> tmpData = new ArrayList<>();
        if (marketId == 1 || marketId == 18) {
            // Each pass creates one entry and exactly one branch fills it, so the loop bound
            // equals the number of entries: 7 here.
            for (int i = 0; i < 7; i++) {
                ZuHeCelueType zuHeCeLueType = new ZuHeCelueType();
                // Every entry in both tables marks expiry, underlying and contract unit as "S" /
                // 相同.
                if (i == 0) {
                    zuHeCeLueType.exchangeNum = 1;
                    zuHeCeLueType.exchangeName = "上海";
                    zuHeCeLueType.comboCode = "CNSJC";
                    zuHeCeLueType.comboName = "认购牛市价差";
                    zuHeCeLueType.sameEndDateType = "S";
                    zuHeCeLueType.sameEndDateName = "相同";
                    zuHeCeLueType.sameObjectType = "S";
                    zuHeCeLueType.sameObjectName = "相同";
                    zuHeCeLueType.sameUnitType = "S";
                    zuHeCeLueType.sameUnitName = "相同";

                    // Leg direction codes pair with their labels throughout: "0" is 权利方 and "1" is
                    // 义务方. legRightNo is 2 on the first leg and 1 on the second here, and the bear
                    // variant reverses the two numbers.
                    zuHeCeLueType.legCount = 2;
                    zuHeCeLueType.legDirect1 = "0";
                    zuHeCeLueType.legDirectN1 = "权利方";
                    zuHeCeLueType.legType1 = "C";
                    zuHeCeLueType.legTypeN1 = "认购";
                    zuHeCeLueType.legRightNo1 = 2;  //价差权利
                    zuHeCeLueType.legAmount1 = 1;

                    zuHeCeLueType.legDirect2 = "1";
                    zuHeCeLueType.legDirectN2 = "义务方";
                    zuHeCeLueType.legType2 = "C";
                    zuHeCeLueType.legTypeN2 = "认购";
                    zuHeCeLueType.legRightNo2 = 1;  //价差义务
                    zuHeCeLueType.legAmount2 = 1;
                    // The four spread entries set nearExpireDays to "2", the two short straddle
                    // entries to "0", and the single-leg entries leave it unset.
                    zuHeCeLueType.nearExpireDays = "2";  //临近到期日
                    tmpData.add(zuHeCeLueType);
                } else if (i == 1) {
                    zuHeCeLueType.exchangeNum = 1;
                    zuHeCeLueType.exchangeName = "上海";
                    zuHeCeLueType.comboCode = "CXSJC";
                    zuHeCeLueType.comboName = "认购熊市价差";
                    zuHeCeLueType.sameEndDateType = "S";
                    zuHeCeLueType.sameEndDateName = "相同";
                    zuHeCeLueType.sameObjectType = "S";
                    zuHeCeLueType.sameObjectName = "相同";
                    zuHeCeLueType.sameUnitType = "S";
                    zuHeCeLueType.sameUnitName = "相同";

                    zuHeCeLueType.legCount = 2;
                    zuHeCeLueType.legDirect1 = "0";
                    zuHeCeLueType.legDirectN1 = "权利方";
                    zuHeCeLueType.legType1 = "C";
                    zuHeCeLueType.legTypeN1 = "认购";
                    zuHeCeLueType.legRightNo1 = 1;  //价差权利
                    zuHeCeLueType.legAmount1 = 1;

                    zuHeCeLueType.legDirect2 = "1";
                    zuHeCeLueType.legDirectN2 = "义务方";
                    zuHeCeLueType.legType2 = "C";
                    zuHeCeLueType.legTypeN2 = "认购";
                    zuHeCeLueType.legRightNo2 = 2;  //价差义务
                    zuHeCeLueType.legAmount2 = 1;
                    zuHeCeLueType.nearExpireDays = "2";  //临近到期日
                    tmpData.add(zuHeCeLueType);
                } else if (i == 2) {
                    zuHeCeLueType.exchangeNum = 1;
                    zuHeCeLueType.exchangeName = "上海";
                    zuHeCeLueType.comboCode = "PNSJC";
                    zuHeCeLueType.comboName = "认沽牛市价差";
                    zuHeCeLueType.sameEndDateType = "S";
                    zuHeCeLueType.sameEndDateName = "相同";
                    zuHeCeLueType.sameObjectType = "S";
                    zuHeCeLueType.sameObjectName = "相同";
                    zuHeCeLueType.sameUnitType = "S";
                    zuHeCeLueType.sameUnitName = "相同";

                    zuHeCeLueType.legCount = 2;
                    zuHeCeLueType.legDirect1 = "0";
                    zuHeCeLueType.legDirectN1 = "权利方";
                    zuHeCeLueType.legType1 = "P";
                    zuHeCeLueType.legTypeN1 = "认沽";
                    zuHeCeLueType.legRightNo1 = 2;  //价差权利
                    zuHeCeLueType.legAmount1 = 1;

                    zuHeCeLueType.legDirect2 = "1";
                    zuHeCeLueType.legDirectN2 = "义务方";
                    zuHeCeLueType.legType2 = "P";
                    zuHeCeLueType.legTypeN2 = "认沽";
                    zuHeCeLueType.legRightNo2 = 1;  //价差义务
                    zuHeCeLueType.legAmount2 = 1;
                    zuHeCeLueType.nearExpireDays = "2";  //临近到期日
                    tmpData.add(zuHeCeLueType);
                } else if (i == 3) {
                    zuHeCeLueType.exchangeNum = 1;
                    zuHeCeLueType.exchangeName = "上海";
                    zuHeCeLueType.comboCode = "PXSJC";
                    zuHeCeLueType.comboName = "认沽熊市价差";
                    zuHeCeLueType.sameEndDateType = "S";
                    zuHeCeLueType.sameEndDateName = "相同";
                    zuHeCeLueType.sameObjectType = "S";
                    zuHeCeLueType.sameObjectName = "相同";
                    zuHeCeLueType.sameUnitType = "S";
                    zuHeCeLueType.sameUnitName = "相同";

                    zuHeCeLueType.legCount = 2;
                    zuHeCeLueType.legDirect1 = "0";
                    zuHeCeLueType.legDirectN1 = "权利方";
                    zuHeCeLueType.legType1 = "P";
                    zuHeCeLueType.legTypeN1 = "认沽";
                    zuHeCeLueType.legRightNo1 = 1;  //价差权利
                    zuHeCeLueType.legAmount1 = 1;

                    zuHeCeLueType.legDirect2 = "1";
                    zuHeCeLueType.legDirectN2 = "义务方";
                    zuHeCeLueType.legType2 = "P";
                    zuHeCeLueType.legTypeN2 = "认沽";
                    zuHeCeLueType.legRightNo2 = 2;  //价差义务
                    zuHeCeLueType.legAmount2 = 1;
                    zuHeCeLueType.nearExpireDays = "2";  //临近到期日
                    tmpData.add(zuHeCeLueType);
                } else if (i == 4) {
                    zuHeCeLueType.exchangeNum = 1;
                    zuHeCeLueType.exchangeName = "上海";
                    zuHeCeLueType.comboCode = "KS";
                    zuHeCeLueType.comboName = "跨式空头";
                    zuHeCeLueType.sameEndDateType = "S";//相同
                    zuHeCeLueType.sameEndDateName = "相同";
                    zuHeCeLueType.sameObjectType = "S";
                    zuHeCeLueType.sameObjectName = "相同";
                    zuHeCeLueType.sameUnitType = "S";
                    zuHeCeLueType.sameUnitName = "相同";

                    zuHeCeLueType.legCount = 2;
                    zuHeCeLueType.legDirect1 = "1";
                    zuHeCeLueType.legDirectN1 = "义务方";
                    zuHeCeLueType.legType1 = "C";
                    zuHeCeLueType.legTypeN1 = "认购";
                    zuHeCeLueType.legRightNo1 = 1;  //义务
                    zuHeCeLueType.legAmount1 = 1;

                    zuHeCeLueType.legDirect2 = "1";
                    zuHeCeLueType.legDirectN2 = "义务方";
                    zuHeCeLueType.legType2 = "P";
                    zuHeCeLueType.legTypeN2 = "认沽";
                    zuHeCeLueType.legRightNo2 = 1;  //义务
                    zuHeCeLueType.legAmount2 = 1;
                    zuHeCeLueType.nearExpireDays = "0";  //临近到期日
                    tmpData.add(zuHeCeLueType);
                } else if (i == 5) {
                    zuHeCeLueType.exchangeNum = 1;
                    zuHeCeLueType.exchangeName = "上海";
                    zuHeCeLueType.comboCode = "KKS";
                    zuHeCeLueType.comboName = "宽跨式空头";
                    zuHeCeLueType.sameEndDateType = "S"; //相同
                    zuHeCeLueType.sameEndDateName = "相同";
                    zuHeCeLueType.sameObjectType = "S";
                    zuHeCeLueType.sameObjectName = "相同";
                    zuHeCeLueType.sameUnitType = "S";
                    zuHeCeLueType.sameUnitName = "相同";

                    zuHeCeLueType.legCount = 2;
                    zuHeCeLueType.legDirect1 = "1";
                    zuHeCeLueType.legDirectN1 = "义务方";
                    zuHeCeLueType.legType1 = "C";
                    zuHeCeLueType.legTypeN1 = "认购";
                    zuHeCeLueType.legRightNo1 = 1;
                    zuHeCeLueType.legAmount1 = 1;

                    zuHeCeLueType.legDirect2 = "1";
                    zuHeCeLueType.legDirectN2 = "义务方";
                    zuHeCeLueType.legType2 = "P";
                    zuHeCeLueType.legTypeN2 = "认沽";
                    zuHeCeLueType.legRightNo2 = 2;
                    zuHeCeLueType.legAmount2 = 1;
                    zuHeCeLueType.nearExpireDays = "0";  //临近到期日
                    tmpData.add(zuHeCeLueType);
                } else if (i == 6) {
                    zuHeCeLueType.exchangeNum = 1;
                    zuHeCeLueType.exchangeName = "上海";
                    zuHeCeLueType.comboCode = "ZBD";
                    zuHeCeLueType.comboName = "普通转备兑";
                    zuHeCeLueType.sameEndDateType = "S";
                    zuHeCeLueType.sameEndDateName = "相同";
                    zuHeCeLueType.sameObjectType = "S";
                    zuHeCeLueType.sameObjectName = "相同";
                    zuHeCeLueType.sameUnitType = "S";
                    zuHeCeLueType.sameUnitName = "相同";

                    // With legCount 1 the leg-2 fields keep whatever defaults ZuHeCelueType gives
                    // them.
                    zuHeCeLueType.legCount = 1;
                    zuHeCeLueType.legDirect1 = "1";
                    zuHeCeLueType.legDirectN1 = "义务方";
                    zuHeCeLueType.legType1 = "C";
                    zuHeCeLueType.legTypeN1 = "认购";
                    zuHeCeLueType.legRightNo1 = 1;  //义务
                    zuHeCeLueType.legAmount1 = 1;
                    tmpData.add(zuHeCeLueType);
                }
            }
        } else if (marketId == 2 || marketId == 19) {
            // Eight passes: the first seven mirror the Shanghai table with exchangeNum 2 and 深证,
            // and the eighth adds the ZXJ entry that only this market has.
            for (int i = 0; i < 8; i++) {
                ZuHeCelueType zuHeCeLueType = new ZuHeCelueType();
                if (i == 0) {
                    zuHeCeLueType.exchangeNum = 2;
                    zuHeCeLueType.exchangeName = "深证";
                    zuHeCeLueType.comboCode = "CNSJC";
                    zuHeCeLueType.comboName = "认购牛市价差";
                    zuHeCeLueType.sameEndDateType = "S";
                    zuHeCeLueType.sameEndDateName = "相同";
                    zuHeCeLueType.sameObjectType = "S";
                    zuHeCeLueType.sameObjectName = "相同";
                    zuHeCeLueType.sameUnitType = "S";
                    zuHeCeLueType.sameUnitName = "相同";

                    zuHeCeLueType.legCount = 2;
                    zuHeCeLueType.legDirect1 = "0";
                    zuHeCeLueType.legDirectN1 = "权利方";
                    zuHeCeLueType.legType1 = "C";
                    zuHeCeLueType.legTypeN1 = "认购";
                    zuHeCeLueType.legRightNo1 = 2;  //价差权利
                    zuHeCeLueType.legAmount1 = 1;

                    zuHeCeLueType.legDirect2 = "1";
                    zuHeCeLueType.legDirectN2 = "义务方";
                    zuHeCeLueType.legType2 = "C";
                    zuHeCeLueType.legTypeN2 = "认购";
                    zuHeCeLueType.legRightNo2 = 1;  //价差义务
                    zuHeCeLueType.legAmount2 = 1;
                    zuHeCeLueType.nearExpireDays = "2";  //临近到期日
                    tmpData.add(zuHeCeLueType);
                } else if (i == 1) {
                    zuHeCeLueType.exchangeNum = 2;
                    zuHeCeLueType.exchangeName = "深证";
                    zuHeCeLueType.comboCode = "CXSJC";
                    zuHeCeLueType.comboName = "认购熊市价差";
                    zuHeCeLueType.sameEndDateType = "S";
                    zuHeCeLueType.sameEndDateName = "相同";
                    zuHeCeLueType.sameObjectType = "S";
                    zuHeCeLueType.sameObjectName = "相同";
                    zuHeCeLueType.sameUnitType = "S";
                    zuHeCeLueType.sameUnitName = "相同";

                    zuHeCeLueType.legCount = 2;
                    zuHeCeLueType.legDirect1 = "0";
                    zuHeCeLueType.legDirectN1 = "权利方";
                    zuHeCeLueType.legType1 = "C";
                    zuHeCeLueType.legTypeN1 = "认购";
                    zuHeCeLueType.legRightNo1 = 1;  //价差权利
                    zuHeCeLueType.legAmount1 = 1;

                    zuHeCeLueType.legDirect2 = "1";
                    zuHeCeLueType.legDirectN2 = "义务方";
                    zuHeCeLueType.legType2 = "C";
                    zuHeCeLueType.legTypeN2 = "认购";
                    zuHeCeLueType.legRightNo2 = 2;  //价差义务
                    zuHeCeLueType.legAmount2 = 1;
                    zuHeCeLueType.nearExpireDays = "2";  //临近到期日
                    tmpData.add(zuHeCeLueType);
                } else if (i == 2) {
                    zuHeCeLueType.exchangeNum = 2;
                    zuHeCeLueType.exchangeName = "深证";
                    zuHeCeLueType.comboCode = "PNSJC";
                    zuHeCeLueType.comboName = "认沽牛市价差";
                    zuHeCeLueType.sameEndDateType = "S";
                    zuHeCeLueType.sameEndDateName = "相同";
                    zuHeCeLueType.sameObjectType = "S";
                    zuHeCeLueType.sameObjectName = "相同";
                    zuHeCeLueType.sameUnitType = "S";
                    zuHeCeLueType.sameUnitName = "相同";

                    zuHeCeLueType.legCount = 2;
                    zuHeCeLueType.legDirect1 = "0";
                    zuHeCeLueType.legDirectN1 = "权利方";
                    zuHeCeLueType.legType1 = "P";
                    zuHeCeLueType.legTypeN1 = "认沽";
                    zuHeCeLueType.legRightNo1 = 2;  //价差权利
                    zuHeCeLueType.legAmount1 = 1;

                    zuHeCeLueType.legDirect2 = "1";
                    zuHeCeLueType.legDirectN2 = "义务方";
                    zuHeCeLueType.legType2 = "P";
                    zuHeCeLueType.legTypeN2 = "认沽";
                    zuHeCeLueType.legRightNo2 = 1;  //价差义务
                    zuHeCeLueType.legAmount2 = 1;
                    zuHeCeLueType.nearExpireDays = "2";  //临近到期日
                    tmpData.add(zuHeCeLueType);
                } else if (i == 3) {
                    zuHeCeLueType.exchangeNum = 2;
                    zuHeCeLueType.exchangeName = "深证";
                    zuHeCeLueType.comboCode = "PXSJC";
                    zuHeCeLueType.comboName = "认沽熊市价差";
                    zuHeCeLueType.sameEndDateType = "S";
                    zuHeCeLueType.sameEndDateName = "相同";
                    zuHeCeLueType.sameObjectType = "S";
                    zuHeCeLueType.sameObjectName = "相同";
                    zuHeCeLueType.sameUnitType = "S";
                    zuHeCeLueType.sameUnitName = "相同";

                    zuHeCeLueType.legCount = 2;
                    zuHeCeLueType.legDirect1 = "0";
                    zuHeCeLueType.legDirectN1 = "权利方";
                    zuHeCeLueType.legType1 = "P";
                    zuHeCeLueType.legTypeN1 = "认沽";
                    zuHeCeLueType.legRightNo1 = 1;  //价差权利
                    zuHeCeLueType.legAmount1 = 1;

                    zuHeCeLueType.legDirect2 = "1";
                    zuHeCeLueType.legDirectN2 = "义务方";
                    zuHeCeLueType.legType2 = "P";
                    zuHeCeLueType.legTypeN2 = "认沽";
                    zuHeCeLueType.legRightNo2 = 2;  //价差义务
                    zuHeCeLueType.legAmount2 = 1;
                    zuHeCeLueType.nearExpireDays = "2";  //临近到期日
                    tmpData.add(zuHeCeLueType);
                } else if (i == 4) {
                    zuHeCeLueType.exchangeNum = 2;
                    zuHeCeLueType.exchangeName = "深证";
                    zuHeCeLueType.comboCode = "KS";
                    zuHeCeLueType.comboName = "跨式空头";
                    zuHeCeLueType.sameEndDateType = "S";//相同
                    zuHeCeLueType.sameEndDateName = "相同";
                    zuHeCeLueType.sameObjectType = "S";
                    zuHeCeLueType.sameObjectName = "相同";
                    zuHeCeLueType.sameUnitType = "S";
                    zuHeCeLueType.sameUnitName = "相同";

                    zuHeCeLueType.legCount = 2;
                    zuHeCeLueType.legDirect1 = "1";
                    zuHeCeLueType.legDirectN1 = "义务方";
                    zuHeCeLueType.legType1 = "C";
                    zuHeCeLueType.legTypeN1 = "认购";
                    zuHeCeLueType.legRightNo1 = 1;  //义务
                    zuHeCeLueType.legAmount1 = 1;

                    zuHeCeLueType.legDirect2 = "1";
                    zuHeCeLueType.legDirectN2 = "义务方";
                    zuHeCeLueType.legType2 = "P";
                    zuHeCeLueType.legTypeN2 = "认沽";
                    zuHeCeLueType.legRightNo2 = 1;  //义务
                    zuHeCeLueType.legAmount2 = 1;
                    zuHeCeLueType.nearExpireDays = "0";  //临近到期日
                    tmpData.add(zuHeCeLueType);
                } else if (i == 5) {
                    zuHeCeLueType.exchangeNum = 2;
                    zuHeCeLueType.exchangeName = "深证";
                    zuHeCeLueType.comboCode = "KKS";
                    zuHeCeLueType.comboName = "宽跨式空头";
                    zuHeCeLueType.sameEndDateType = "S"; //相同
                    zuHeCeLueType.sameEndDateName = "相同";
                    zuHeCeLueType.sameObjectType = "S";
                    zuHeCeLueType.sameObjectName = "相同";
                    zuHeCeLueType.sameUnitType = "S";
                    zuHeCeLueType.sameUnitName = "相同";

                    zuHeCeLueType.legCount = 2;
                    zuHeCeLueType.legDirect1 = "1";
                    zuHeCeLueType.legDirectN1 = "义务方";
                    zuHeCeLueType.legType1 = "C";
                    zuHeCeLueType.legTypeN1 = "认购";
                    zuHeCeLueType.legRightNo1 = 1;
                    zuHeCeLueType.legAmount1 = 1;

                    zuHeCeLueType.legDirect2 = "1";
                    zuHeCeLueType.legDirectN2 = "义务方";
                    zuHeCeLueType.legType2 = "P";
                    zuHeCeLueType.legTypeN2 = "认沽";
                    zuHeCeLueType.legRightNo2 = 2;
                    zuHeCeLueType.legAmount2 = 1;
                    zuHeCeLueType.nearExpireDays = "0";  //临近到期日
                    tmpData.add(zuHeCeLueType);
                } else if (i == 6) {
                    zuHeCeLueType.exchangeNum = 2;
                    zuHeCeLueType.exchangeName = "深证";
                    zuHeCeLueType.comboCode = "ZBD";
                    zuHeCeLueType.comboName = "普通转备兑";
                    zuHeCeLueType.sameEndDateType = "S";
                    zuHeCeLueType.sameEndDateName = "相同";
                    zuHeCeLueType.sameObjectType = "S";
                    zuHeCeLueType.sameObjectName = "相同";
                    zuHeCeLueType.sameUnitType = "S";
                    zuHeCeLueType.sameUnitName = "相同";

                    zuHeCeLueType.legCount = 1;
                    zuHeCeLueType.legDirect1 = "1";
                    zuHeCeLueType.legDirectN1 = "义务方";
                    zuHeCeLueType.legType1 = "C";
                    zuHeCeLueType.legTypeN1 = "认购";
                    zuHeCeLueType.legRightNo1 = 1;  //义务
                    zuHeCeLueType.legAmount1 = 1;
                    tmpData.add(zuHeCeLueType);
                } else if (i == 7) {
                    // Built like the ZBD entry before it, a single obligation call leg, differing
                    // only in its code and name.
                    zuHeCeLueType.exchangeNum = 2;
                    zuHeCeLueType.exchangeName = "深证";
                    zuHeCeLueType.comboCode = "ZXJ";
                    zuHeCeLueType.comboName = "备兑转普通";
                    zuHeCeLueType.sameEndDateType = "S";
                    zuHeCeLueType.sameEndDateName = "相同";
                    zuHeCeLueType.sameObjectType = "S";
                    zuHeCeLueType.sameObjectName = "相同";
                    zuHeCeLueType.sameUnitType = "S";
                    zuHeCeLueType.sameUnitName = "相同";

                    zuHeCeLueType.legCount = 1;
                    zuHeCeLueType.legDirect1 = "1";
                    zuHeCeLueType.legDirectN1 = "义务方";
                    zuHeCeLueType.legType1 = "C";
                    zuHeCeLueType.legTypeN1 = "认购";
                    zuHeCeLueType.legRightNo1 = 1;  //义务
                    zuHeCeLueType.legAmount1 = 1;
                    tmpData.add(zuHeCeLueType);
                }
            }
        }

        // A list that callers own; nothing else here keeps a reference to it until
        // updateComboTypes stores it in comboTypes.
        return tmpData;
    }

}
