/*
 * Pages four fragments in a ViewPager, switched by a RadioGroup whose buttons are built from the
 * "trade" section of iniFile. Each button's id is its 0-based config position. Checking a button
 * moves the pager to that index, and a page change checks the child at the same index, which keeps
 * the two in step. initListener needs menuGroup and viewPager already bound by initParams. It
 * builds the fragments first, then the menu, then the adapter.
 */
package com.sellalia.options.qqtrade.activity;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.lockunlock.ExerciseFragment;
import app.lockunlock.LockUnlockFragment;
import app.lockunlock.OrderFragment;
import app.lockunlock.VisibilityLogFragment;

import com.datong.fz.R;
import com.sellalia.common.adapter.FragmentPageAdapter;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class TradeQqActivity extends BaseActivity {
    /** 交易菜单  */
    private RadioGroup menuGroup;
    private ViewPager viewPager;
    private List<Fragment> fragments = new ArrayList<>();

    /**
     * The checked id is used directly as a page index. This works because initApp gives each
     * button the id i.
     */
    private RadioGroup.OnCheckedChangeListener checkListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int checkId) {
            viewPager.setCurrentItem(checkId);
        }
    };

    private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int i) {

        }

        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        // getChildAt returns null when there are fewer buttons than pages, so the instanceof test
        // skips the check instead of failing.
        @Override
        public void onPageSelected(int i) {
            View view = menuGroup.getChildAt(i);
            if (view instanceof RadioButton)
                ((RadioButton) view).setChecked(true);
        }
    };

    @Override
    protected void initListener() {
        initScreenMetrics();
        initApp();
        initStatusBar();
    }

    private void initScreenMetrics() {

        OrderFragment orderFragment = new OrderFragment();
        VisibilityLogFragment visibilityLogFragment = new VisibilityLogFragment();
        LockUnlockFragment lockUnlockLogFragment = new LockUnlockFragment();
        ExerciseFragment exerciseFragment = new ExerciseFragment();

        fragments.add(orderFragment);
        fragments.add(visibilityLogFragment);
        fragments.add(lockUnlockLogFragment);
        fragments.add(exerciseFragment);
	}

    private void initStatusBar() {
        // With four pages, a limit of 3 on each side keeps every fragment alive while switching.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(new FragmentPageAdapter(getSupportFragmentManager(), fragments));
        viewPager.addOnPageChangeListener(pageListener);
    }

    private void initApp() {
        Resources res = getBaseContext().getResources();
        // A getQsId() of 35 selects its own text colour selector, and every other value uses the
        // default one.
        ColorStateList colorList = app.mConfigInfo.getQsId() != 35 ? res.getColorStateList(R.color.btmbar_text_selector) : res.getColorStateList(R.color.btmbar_text_selector_donghai);
        int menuCnt = iniFile.getInt("trade", "num", 0);
        String menuStr = "";
        // Entries are read as menu1 to menu<num>. An empty entry makes no button, while later
        // buttons still take their own index as id, so child positions and ids then differ.
        for (int i = 0; i < menuCnt; i++) {
            menuStr = iniFile.getValue("trade", "menu" + (i + 1), "");
            if (menuStr.length() > 0) {
                final String menuName = StringUtils.extractToken(menuStr, 1, ',');
                StringUtils.parseIntAtIndex(menuStr, 2, ',');
                RadioButton radioButton = new RadioButton(this);
                radioButton.setId(i);
                radioButton.setButtonDrawable(android.R.color.transparent);
                radioButton.setCompoundDrawablePadding(5);
                radioButton.setGravity(Gravity.CENTER);
                radioButton.setText(menuName);
                radioButton.setTextColor(colorList);
                radioButton.setBackgroundResource(R.drawable.btmbar_bg_selector);
                radioButton.setPadding(0, 15, 0, 10);
                // Width is split by the configured count, not by the number of buttons actually
                // added: with screenWidth 1080 and num 4, each button is 270 wide. A num of 0
                // never enters the loop, so no division happens.
                menuGroup.addView(radioButton, screenWidth / menuCnt, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
        menuGroup.setOnCheckedChangeListener(checkListener);
        // This check runs checkListener before initStatusBar sets the adapter, and the pager shows
        // page 0 once the adapter is attached.
        View firstView = menuGroup.getChildAt(0);
        if (firstView instanceof RadioButton) {
            ((RadioButton) firstView).setChecked(true);
        }
    }

    @Override
    protected void initParams() {
        menuGroup = findViewById(R.id.rg_btm);
        viewPager = findViewById(R.id.viewPager);
    }

    @Override
    protected void initOther() {

    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_trade_qq);
    }

    @Override
    public void onMessage(Message msg) {

    }

    @Override
    protected void initView() {

    }
}
