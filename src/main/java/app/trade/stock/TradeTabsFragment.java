/*
 * Builds a five-tab radio strip, slides a cursor image under the checked tab, and swaps the
 * matching child fragment into R.id.fl_query_1 through the parent fragment manager. findViews must
 * set tabGroup before initAdapter creates the buttons, sizes the cursor and checks the starting
 * tab. That check fires TabChangeListener, which adds the first fragment. fragmentAt creates each
 * tab's fragment lazily and caches it in a field, so the hide and show calls on later switches act
 * on the same instances. EventBus events select tabs only between onResume and onPause.
 */
package app.trade.stock;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.FragmentTransaction;

import com.datong.fz.R;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.bean.PageEvent;
import com.sellalia.utils.DensityUtils;

import cn.feng.skin.manager.ThemeManager;

import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 交易页：买入、卖出、持仓、撤单、查询标签切换
 */
public class TradeTabsFragment extends BaseFragment implements View.OnClickListener{

    private ImageView cursorView;
    private int cursorOffset = 0;
    /**
     * Measured in dp. initCursor subtracts it from the tab width to centre the cursor, and
     * TabChangeListener uses it to compute the step between tabs.
     */
    private int cursorPaddingDp = 60;
    private RadioGroup tabGroup;
    private int selectedTab = 0;
    private int tabWidth = 0;
    /**
     * The array index is the tab index. It matches the RadioButton ids set in initAdapter and the
     * cases in fragmentAt, so reordering the titles requires reordering those cases too.
     */
    private String[] tabTitles = {"买入", "卖出", "持仓", "撤单", "查询"};

    private StockOpenFragment holdingFragment;
    private StockOrderFragment buyFragment;
    private StockOrderFragment sellFragment;
    private OptionsQueryFragment queryFragment;
    private WithdrawFragment historyFragment;

    /**
     * Set only by TabChangeListener. It stays null until the first check change, which initAdapter
     * triggers by checking the starting tab.
     */
    private BaseFragment currentFragment;

    /**
     * 初始化游标
     */
    private void initCursor() {
        cursorView = rootView.findViewById(R.id.cursor_1);
        tabWidth = screenWidth / tabTitles.length;
        // Example: with screenWidth 1080 and dp2px(60) = 180, tabWidth is 216 and the offset is
        // (216 − 180) / 2 = 18. The cursor therefore starts 18 px from the left edge of the first
        // tab.
        cursorOffset = (int) ((tabWidth - DensityUtils.dp2px(context, cursorPaddingDp)) / 2.0f);
        Matrix matrix = new Matrix();
        matrix.postTranslate(cursorOffset, 0);
        cursorView.setImageMatrix(matrix);
    }

    @Override
    public void initAdapter() {
        ColorStateList colorStateList = ThemeManager.getInstance().getColorStateList(R.color.text_main_red_selector);
        int size = tabTitles.length;
        for (int i = 0; i < size; i++) {
            RadioButton radioButton = new RadioButton(context);
            // Ids 0 to 4 make checkedId equal to the tab index. onCheckedChanged relies on this
            // for both the cursor position and the fragmentAt lookup.
            radioButton.setId(i);
            radioButton.setButtonDrawable(android.R.color.transparent);
            radioButton.setGravity(Gravity.CENTER);
            radioButton.setText(tabTitles[i]);
            radioButton.setTextColor(colorStateList);
            radioButton.setTextSize(18);
            tabGroup.addView(radioButton, screenWidth / size, LinearLayout.LayoutParams.MATCH_PARENT);
        }
        // Must run before the listener is created, because TabChangeListener computes tabStep from
        // cursorOffset in its field initializer.
        initCursor();
        tabGroup.setOnCheckedChangeListener(new TabChangeListener());
        View childAt = tabGroup.getChildAt(selectedTab);
        // Checking the button fires onCheckedChanged with checkedId equal to selectedTab. That
        // fragment is not yet added, so the hide is skipped and the add places it in the
        // container.
        if (childAt instanceof RadioButton)
            ((RadioButton) childAt).setChecked(true);
    }

    @Override
    public void findViews() {
        tabGroup = rootView.findViewById(R.id.rl_tab_1);
    }

    /**
     * 让当前标签页的 Fragment 重新执行 onResume
     */
    public void initBase() {
        BaseFragment baseFragment = fragmentAt(selectedTab);
        if (baseFragment != null && baseFragment.getActivity() != null)
            baseFragment.onResume();
    }

    /**
     * selectedTab is set directly on the instance, so initAdapter checks that tab instead of tab
     * 0.
     */
    public static TradeTabsFragment newInstance(int tab) {
        TradeTabsFragment rl_tab = new TradeTabsFragment();
        rl_tab.selectedTab = tab;
        return rl_tab;
    }

    /**
     * Indices 0 to 4 each return a cached fragment, creating it on first use. Any other index
     * returns null, which the requireNonNull calls in the listener turn into a
     * NullPointerException.
     */
    private BaseFragment fragmentAt(int position) {
        Bundle bundle = new Bundle();
        switch (position) {
            default:
                return null;
            case 0:
                if (buyFragment == null)
                    buyFragment = StockOrderFragment.newInstance(true);
                return buyFragment;
            case 1:
                if (sellFragment == null)
                    sellFragment = StockOrderFragment.newInstance(false);
                return sellFragment;
            case 2:
                if (holdingFragment == null)
                    holdingFragment = StockOpenFragment.newInstance(0);
                return holdingFragment;
            case 3:
                if (historyFragment == null) {
                    bundle.putInt("history_query_child_type", 3);
                    historyFragment = WithdrawFragment.newInstance(bundle);
                }
                return historyFragment;
            case 4:
                if (queryFragment == null)
                    queryFragment = new OptionsQueryFragment();
                return queryFragment;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result only when resultCode is 990. If no tab has been checked yet,
        // currentFragment is null and requireNonNull throws.
        int MESSAGE_REQUIRED_ERROR = 990;
        if (resultCode == MESSAGE_REQUIRED_ERROR)
            Objects.requireNonNull(currentFragment).onActivityResult(requestCode, resultCode, data);
    }

    private class TabChangeListener implements RadioGroup.OnCheckedChangeListener{

        /**
         * Equals the tab width up to rounding. With tabWidth 216 and dp2px(60) = 179, the offset
         * becomes (int) 18.5 = 18, so the step is 36 + 179 = 215.
         */
        private int tabStep = cursorOffset * 2 + DensityUtils.dp2px(context, cursorPaddingDp);

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Moves the cursor from the old tab's x to the new one's. Because of fillAfter, the
            // view stays drawn at the end position after the 300 ms animation.
            Animation animation = new TranslateAnimation(tabStep * selectedTab, tabStep * checkedId, 0, 0);
            animation.setFillAfter(true);
            animation.setDuration(300);
            cursorView.startAnimation(animation);
            FragmentTransaction beginTransaction = getParentFragmentManager().beginTransaction();
            // The previous tab is looked up before selectedTab is updated at the end of this
            // method. Moving that update earlier would hide the wrong fragment.
            BaseFragment preFrag = fragmentAt(selectedTab);
            currentFragment = fragmentAt(checkedId);
            if (Objects.requireNonNull(preFrag).isAdded())
                beginTransaction.hide(preFrag);
            if (Objects.requireNonNull(currentFragment).isAdded())
                beginTransaction.show(currentFragment);
            else
                beginTransaction.add(R.id.fl_query_1, Objects.requireNonNull(currentFragment));
            // Allows the commit to go through even after the host has saved its state.
            beginTransaction.commitAllowingStateLoss();
            selectedTab = checkedId;
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.ql_fragment_subject_new_new;
    }

    @Override
    public void handleResultMessage(Message msg) {

    }

    @Override
    public void onClick(View v) {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PageEvent pageEvent) {
        int MODULE_TRADE_FRAGMENT = 4;
        if (pageEvent.subIndex == MODULE_TRADE_FRAGMENT) {
            int checkId = pageEvent.secondSubIndex;
            // secondSubIndex picks the child button directly. An index with no child makes
            // getChildAt return null, and setChecked then throws. Checking a button that is
            // already checked changes nothing, so no switch happens.
            RadioButton button = (RadioButton) tabGroup.getChildAt(checkId);
            button.setChecked(true);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Registration lasts only while the fragment is resumed. The isRegistered checks keep
            // register and unregister from running twice on the same instance.
            if (EventBus.getDefault().isRegistered(this))
                EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            if (!EventBus.getDefault().isRegistered(this))
                EventBus.getDefault().register(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
