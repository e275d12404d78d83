/*
 * Tabbed screen that switches four fragments with a RadioGroup: IndexFragment instances built with
 * 3, 4 and 5, and a WebViewFragment loading the configured URL. Each fragment is added to
 * fl_content the first time its tab is picked and is only hidden or shown after that, so it keeps
 * its state across switches. initListener builds the fragment list before checking the first tab,
 * because onCheckedChanged indexes into that list. The fourth tab's button is shown only when two
 * config flags are both true.
 */
package com.sellalia.hq.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import app.detail.IndexFragment;
import app.detail.WebViewFragment;

import com.datong.fz.R;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class BDZSActivity extends BaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    private RadioGroup tabGroup;
    private RadioButton waveButton;
    private TextView titleView;

    /**
     * 装载tab
     */
    private List<BaseFragment> tabFragments;

    /**
     * 当前显示tab
     */
    private int selectedIndex = -1;

    /**
     * List position must match the index onCheckedChanged derives from each button id:
     * rbtn_1..rbtn_4 map to 0..3.
     */
    private void initApp() {
        tabFragments = new ArrayList<>();
        BaseFragment fragment1 = IndexFragment.newInstance(3);
        BaseFragment fragment2 = IndexFragment.newInstance(4);
        BaseFragment fragment3 = IndexFragment.newInstance(5);
        BaseFragment fragment4 = WebViewFragment.newInstance(app.mConfigInfo.getBdlUrl(),"","");
        tabFragments.add(fragment1);
        tabFragments.add(fragment2);
        tabFragments.add(fragment3);
        tabFragments.add(fragment4);
    }

    @Override
    public void onMessage(Message msg) {

    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_bdzs);
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initListener() {
        // Must run before setChecked below, since any resulting onCheckedChanged reads
        // tabFragments.
        initApp();
        // 默认选中第一个tab
        View topTab = tabGroup.getChildAt(0);
        if (topTab instanceof RadioButton) {
            ((RadioButton) topTab).setChecked(true);
        }
    }

    @Override
    protected void initParams() {
        tabGroup = findViewById(R.id.rg_tab);
        waveButton = findViewById(R.id.rbtn_4);
        titleView = findViewById(R.id.tv_title);

        titleView.setText("\u6ce2\u52a8\u6307\u6570");

        // Both flags must be true for the fourth tab to appear; with either one false it is GONE
        // and takes no space.
        if (app.mConfigInfo.getShowSeptemberDemand() && app.mConfigInfo.getShowBdlPage()) {
            waveButton.setVisibility(View.VISIBLE);
        } else {
            waveButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initOther() {
        tabGroup.setOnCheckedChangeListener(this);
        findViewById(R.id.tv_back).setOnClickListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        int currentIndex = -2;
        // Turns the checked button id into a list position, e.g. rbtn_3 gives 2.
        switch (checkedId) {
            case R.id.rbtn_1:
                currentIndex = 0;
                break;
            case R.id.rbtn_2:
                currentIndex = 1;
                break;
            case R.id.rbtn_3:
                currentIndex = 2;
                break;
            case R.id.rbtn_4:
                currentIndex = 3;
                break;
        }
        // Re-checking the tab already shown does nothing, so no duplicate transaction is made.
        if (currentIndex != selectedIndex) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            // selectedIndex is -1 only before the first tab is shown, when there is nothing to
            // hide.
            if (selectedIndex != -1) {
                ft.hide(tabFragments.get(selectedIndex));
            }
            // A fragment is added only once; later selections just show it, which keeps its
            // earlier state.
            if (!tabFragments.get(currentIndex).isAdded()) {
                ft.add(R.id.fl_content, tabFragments.get(currentIndex));
            }
            ft.show(tabFragments.get(currentIndex));

            ft.commit();

            // Recorded only after commit, so the next switch knows which fragment to hide.
            selectedIndex = currentIndex;
        }
    }

    @Override
    public void onClick(View view) {
        finish();
    }
}
