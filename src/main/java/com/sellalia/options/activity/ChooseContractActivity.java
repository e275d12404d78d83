/*
 * Contract picker with three pages (all contracts, watchlist and search) shown in a ViewPager
 * under a PagerSlidingTabStrip. initData picks the layout by broker id, and initParams finds the
 * pager and tab strip and wires the back view. initListener fills the fragment and title lists and
 * binds them, so initParams must run before initListener. Leaving by the back view returns result
 * code 988.
 */
package com.sellalia.options.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.datong.fz.R;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.view.PagerSlidingTabStrip;
import app.norvoza.ContractChooseFragment;
import app.norvoza.SearchFragment;
import app.norvoza.ZxStockFragment;

import java.util.ArrayList;
import java.util.List;

public class ChooseContractActivity extends BaseActivity {
    private PagerSlidingTabStrip tabStrip;
    private ViewPager pager;
    /**
     * Parallel to titles: the fragment at index i is shown under titles.get(i), so both lists must
     * be filled in the same order.
     */
    private List<Fragment> fragments = new ArrayList<>();
    private List<String> titles = new ArrayList<>();

    @Override
    protected void initData(Bundle bundle) {
        // Broker 61 selects a different layout; both must provide the pager, tabs and back
        // views looked up in initParams.
        if (app.mConfigInfo.getQsId() == 61) {
            setContentView(R.layout.ql_activity_choose_contract1);
        } else {
            setContentView(R.layout.ql_activity_choose_contract);
        }
    }

    @Override
    public void onMessage(Message message) {

    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initListener() {
        fragments.add(ContractChooseFragment.newInstance());
        fragments.add(ZxStockFragment.newInstance());
        fragments.add(SearchFragment.newInstance());

        titles.add("全部");
        titles.add("自选");
        // The search page's tab label is blank spaces rather than text.
        titles.add("  ");

        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return fragments.size();
            }

            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles.get(position);
            }
        });
        // Called after setAdapter, so the pager already has its pages and titles when the strip is
        // attached.
        tabStrip.setViewPager(pager);
    }

    @Override
    protected void initParams() {
        pager = findViewById(R.id.pager);
        tabStrip = findViewById(R.id.tabs);
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 988 lets the caller tell a back-out apart from other results.
                setResult(988);
                finish();
            }
        });
    }

    @Override
    protected void initOther() {
        // All three callbacks are empty, so changing pages triggers no extra work here.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int position) {

            }

            @Override
            public void onPageSelected(int position) {

            }
        });
    }

}
