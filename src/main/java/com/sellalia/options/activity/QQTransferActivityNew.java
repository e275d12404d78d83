/*
 * Pages a BankTransferFragment and a QueryDateFragment in a ViewPager under a tab strip labelled
 * from the titles list. The layout is set in initData and the views are looked up in initParams.
 * initListener then fills the lists and wires the adapter, so initParams must have run first or
 * viewPager and tabStrip are still null.
 */
package com.sellalia.options.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.norvoza.BankTransferFragment;
import app.norvoza.QueryDateFragment;

import com.datong.fz.R;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.view.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

/**
 * 银衍互转与转账查询
 */
public class QQTransferActivityNew extends BaseActivity {

    private ViewPager viewPager;
    private PagerSlidingTabStrip tabStrip;
    /**
     * Pages and their tab titles are parallel lists: index i of one matches index i of the other,
     * so each added page needs a title at the same position.
     */
    private List<Fragment> fragments = new ArrayList<>();
    private List<String> titles = new ArrayList<>();

    @Override
    protected void initListener() {
        fragments.add(BankTransferFragment.newInstance());
        fragments.add(QueryDateFragment.newInstance("opt_银衍操作记录", true));
        titles.add("银衍互转");
        titles.add("转账查询");

        // The adapter reads both lists live. getCount uses fragments.size(), so a fragment without
        // a matching title would make getPageTitle throw for that index.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return fragments.size();
            }

            @Override
            public Fragment getItem(int pos) {
                return fragments.get(pos);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles.get(position);
            }
        });

        // The strip is attached after the adapter is set, so it can read the page count and titles
        // from it.
        tabStrip.setViewPager(viewPager);
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initParams() {
        viewPager = findViewById(R.id.pager);
        tabStrip = findViewById(R.id.tabs);

        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Result code 988 is handed to the calling activity before this screen closes.
                setResult(988);
                finish();
            }
        });
    }

    @Override
    protected void initOther() {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int pos, float offset, int offsize) {

            }

            @Override
            public void onPageSelected(int pos) {
            }
        });
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.activity_qqtransfer_new);
    }

    @Override
    public void onMessage(Message msg) {

    }
}
