/*
 * Shows a two-page pager: bank-securities transfer, and a history query built for the "opt_银证操作记录"
 * config section. The pages and the tab titles are kept in parallel lists, so page i takes
 * titles.get(i). initParams binds the views and the back button, and initListener then fills the
 * lists and attaches the adapter and the tab strip.
 */
package com.sellalia.options.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.norvoza.BankTransferFragment3;
import app.trade.stock.StockHistoryQueryFragment;

import com.datong.fz.R;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.view.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

public class GpTransferActivityNew extends BaseActivity {
    private PagerSlidingTabStrip tabs;
    private ViewPager pager;
    /**
     * Both lists are filled in initListener, so adding a page means adding to both in the same
     * position.
     */
    private List<Fragment> fragments = new ArrayList<>();
    private List<String> titles = new ArrayList<>();

    @Override
    protected void initListener() {
        // Relies on pager and tabs having been bound in initParams, because the adapter and the
        // tab strip are attached to them here.
        fragments.add(BankTransferFragment3.newInstance());
        fragments.add(StockHistoryQueryFragment.newInstance("opt_银证操作记录", true));

        titles.add("银证互转");
        titles.add("转账查询");

        // The adapter returns the prebuilt fragments instead of creating new ones, so each page
        // keeps one instance for the activity's lifetime.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return fragments.size();
            }

            @Override
            public Fragment getItem(int i) {
                return fragments.get(i);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles.get(position);
            }
        });
        // The tab strip takes its tab count and labels from the pager's adapter, so it must be
        // attached after setAdapter.
        tabs.setViewPager(pager);
    }

    @Override
    protected void initParams() {
        pager = findViewById(R.id.pager);
        tabs = findViewById(R.id.tabs);
        findViewById(R.id.tv_back).setOnClickListener(new android.view.View.OnClickListener(){
            @Override
            public void onClick(View view){
                // Result code 988 is set before finishing, so the caller can tell that this screen
                // was left through the back button.
                setResult(988);
                finish();
            }
        });
    }

    @Override
    protected void initOther() {
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int position) {

            }

            @Override
            public void onPageSelected(int state) {

            }
        });
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // The layout has to be set here because initParams looks up pager, tabs and tv_back in it.
        setContentView(R.layout.activity_gptransfer_new);
    }

    @Override
    protected void initView() {

    }

    @Override
    public void onMessage(Message msg) {

    }
}
