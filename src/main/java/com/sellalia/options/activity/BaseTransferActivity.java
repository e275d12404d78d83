/*
 * Base screen for moving funds, holding three tabs (in, out, query) in a ViewPager linked to a
 * TabLayout. initParams builds the fragments once, keeps the first two as listener references, and
 * installs the adapter and tab listener. initListener loads the trade config, reads field keys
 * from its "f_303" section and shows a loading prompt. The selected bank lives in bankInfo and its
 * split fields, which are set through setBankInfo. A tab switch onto a TransferFragment refreshes
 * it and pushes that bank to it. buildPromptList turns bank and broker flags into password
 * prompts.
 */
package com.sellalia.options.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.datong.fz.R;
import com.google.android.material.tabs.TabLayout;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.BankDataInfo;
import app.norvoza.BankPasswordFragment;
import app.norvoza.TransferFragment;
import app.norvoza.TransferInfoFragment;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 资金划转基类
 */
public class BaseTransferActivity extends BaseActivity {
    private static final String TAG = BaseTransferActivity.class.getSimpleName();
    protected TextView titleView;//标题

    protected ViewPager viewPager;
    protected TabLayout tabLayout;

    /**
     * Tab labels. Index i here matches index i in fragments, which getPageTitle relies on.
     */
    protected String[] tabTitles = {"转入", "转出", "查询"};
    /**
     * Filled only in initParams, in the order TransferFragment, BankPasswordFragment,
     * TransferInfoFragment.
     */
    protected List<Fragment> fragments = new ArrayList<>();

    /**
     * One entry per configured "cN" line, in config order, added by initApp.
     */
    private List<Integer> fileKeys = new ArrayList<>(); //保存读取到的字段键

    // 银行信息
    public BankDataInfo bankInfo;

    // 回调
    public interface TextInputListener {
        public void onTextEntered(String text);
    }

    public interface BankSelectListener {
        public void onBankSelected(BankDataInfo bankDataInfo);
    }

    /**
     * Set in initParams to the BankPasswordFragment at tab 1. firstBankListener is the
     * TransferFragment at tab 0, and secondBankListener is the same object as inputListener.
     */
    public TextInputListener inputListener;
    public BankSelectListener firstBankListener;
    public BankSelectListener secondBankListener;

    public List<BankDataInfo> bankList = new ArrayList<>();

    protected IniFile tradeCfg = null;
    protected String bankCode; //银行代码
    protected int bankType;  //银行币种
    protected String bankAccount; //银行账户

    /**
     * Called on each tab selection, and only a TransferFragment reacts. It always refreshes its
     * bank name, then receives bankInfo only when one has been set. Any exception, for example a
     * position outside fragments, is printed and swallowed.
     */
    protected void notifyFragment(int position) {
        try {
            if (fragments.get(position) instanceof TransferFragment) {
                ((TransferFragment) fragments.get(position)).refreshBankName();
                if(bankInfo!=null){
                    ((TransferFragment) fragments.get(position)).onBankSelected(bankInfo);
                }else {
                    return;
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the line count from key "cn" of section "f_303" and the lines from keys "c1".."cN";
     * with cn=2 it reads c1 and c2. From each line it takes the token at index 3 split by commas,
     * then the int at index 1 of that token split by ':'. A missing cn gives 0, so no keys are
     * added.
     */
    private void initApp() {

        // Fetched only when unset, so a config already assigned to tradeCfg is kept.
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }

        int cnum = tradeCfg.getInt("f_303", "cn", 0);//读取配置数量
        for (int i = 0; i < cnum; i++) {
            String countKey = "c" + (i + 1);
            String cVal = tradeCfg.getValue("f_303", countKey, "");
            String zl = StringUtils.extractToken(cVal, 1, ',');
            String bh = StringUtils.extractToken(cVal, 3, ',');
            int filedKey = StringUtils.parseIntAtIndex(bh, 1, ':');
            DebugLog.logInfo(TAG, "filedKey:" + filedKey);
            fileKeys.add(filedKey);
        }
    }

    /**
     * 构造提示列表
     *
     * @param yhbz 银行标志
     * @param qsbz 券商标志
     */
    public List<String> buildPromptList(int yhbz, int qsbz) {
        // The bank prompt comes first, then the broker prompt. For example, yhbz=1 and qsbz=2 give
        // ["请输入银行查询密码", "请输入交易密码"]. A flag of 0, or any value outside 0..2, adds nothing.
        List<String> pdppList = new ArrayList<>();

        switch (yhbz) {
            case 0:
                break;
            case 1:
                pdppList.add("请输入银行查询密码");
                break;
            case 2:
                pdppList.add("请输入银行资金密码");
                break;
        }

        switch (qsbz) {
            case 0:
                break;
            case 1:
                pdppList.add("请输入资金密码");
                break;
            case 2:
                pdppList.add("请输入交易密码");
                break;
        }

        // Only the pair (3,3) yields "不能查询". It is then the sole entry, since 3 matches neither
        // switch.
        if (yhbz == 3 && qsbz == 3) {
            pdppList.add("不能查询");
        }
        DebugLog.logError("yhbz==" + yhbz + "qsbz==" + qsbz);
        return pdppList;
    }

    /**
     * A null argument is ignored, so the previously selected bank and its code, currency and
     * account stay in place.
     */
    public void setBankInfo(BankDataInfo bankInfo) {
        if(bankInfo==null){
            return;
        }
        this.bankInfo = bankInfo;
        this.bankCode =bankInfo.yhbm;
        this.bankType = bankInfo.bz;
        this.bankAccount = bankInfo.yhzh;
    }

    @Override
    protected void initData(Bundle bundle) {
        setContentView(R.layout.activity_base_transfer);
    }

    @Override
    public void onMessage(Message message) {

    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initListener() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        // initApp repeats the null check, so the fetch above only ensures tradeCfg is set before
        // initApp reads it.
        initApp();
        showLoading("请求数据,请稍后...");
    }

    @Override
    protected void initParams() {
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleView = findViewById(R.id.tv_title);
        tabLayout = findViewById(R.id.sliding_tabs);
        viewPager = findViewById(R.id.viewPager);

        // Prevents a second set of fragments from being added if initParams runs again on the same
        // instance.
        if (fragments.size() <= 0) {
            for (int i = 0; i < tabTitles.length; i++) {
                if (i == 0) {
                    // The result of newInstance is kept as a BankSelectListener and cast back to
                    // TransferFragment for the list, so one object serves both roles.
                    firstBankListener = TransferFragment.newInstance(i);
                    fragments.add((TransferFragment) firstBankListener);
                } else if (i == 1) {
                    BankPasswordFragment fragment = BankPasswordFragment.newInstance(i);
                    inputListener = fragment;
                    secondBankListener = fragment;
                    fragments.add(fragment);
                } else {
                    fragments.add(TransferInfoFragment.newInstance(1));
                }
            }
        }

        TransferPagerAdapter transferPagerAdapter = new TransferPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(transferPagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        // Selecting a tab moves the pager and then calls notifyFragment, so the transfer tab picks
        // up the current bank each time it is shown.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                DebugLog.logDebug(TAG, "onTabReselected: " + tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                DebugLog.logDebug(TAG, "onTabUnselected: " + tab.getPosition());
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                viewPager.setCurrentItem(position);
                notifyFragment(position);
                DebugLog.logDebug(TAG, "onTabSelected: " + tab.getPosition());
            }
        });
    }

    @Override
    protected void initOther() {

    }

    /**
     * Serves the prebuilt fragments list by position rather than creating fragments in getItem.
     * The count therefore follows fragments, and the titles follow tabTitles.
     */
    private class TransferPagerAdapter extends FragmentPagerAdapter {

        public TransferPagerAdapter(FragmentManager fm) {
            super(fm);
        }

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
            return tabTitles[position];
        }
    }

}
