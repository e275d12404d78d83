/*
 * Hosts a three-tab pager for bank transfers: transfer in, transfer out and query. findViews
 * builds the page fragments once, keeps references to the first two as listeners, wires all three
 * into a FragmentPagerAdapter and hooks tab selection. setBankData stores the chosen bank, and
 * each tab switch pushes that stored BankDataInfo into the selected page through selectPage.
 * initAdapter reads the trade configuration and shows a loading message, and getPasswordHints
 * turns two password flags into prompt strings.
 */
package app.norvoza;

import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.datong.fz.R;
import com.google.android.material.tabs.TabLayout;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.bean.BankDataInfo;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 银行转账
 */

public class BankTransferFragment2 extends BaseFragment {

    private static final String TAG = BankTransferFragment2.class.getSimpleName();
    /**
     * findViews creates one page per entry, and getPageTitle indexes this array by position, so it
     * must stay the same length as fragments.
     */
    protected String[] tabTitles = new String[]{"转入", "转出", "查询"};
    protected TabLayout tabLayout;
    protected ViewPager viewPager;
    protected RelativeLayout titleLayout;
    /**
     * These point at pages created in findViews: inPageListener is page 0, and outPageListener and
     * textListener are both the page 1 BankPasswordFragment2.
     */
    public BankInfoListener inPageListener;
    public BankInfoListener outPageListener;
    public ResultTextListener textListener;
    protected List<Fragment> fragments = new ArrayList<>();
    private List<Integer> fieldKeys = new ArrayList<>();
    public List<BankDataInfo> bankInfoList = new ArrayList<>();
    protected BankDataInfo bankInfo;
    protected String bankCode;
    protected int bankFlag;
    protected String bankAccount;
    protected IniFile tradeCfg = null;
    /**
     * Passed to every page's newInstance when findViews builds the pages, so it must be set before
     * then; this class does not forward later changes.
     */
    public int bankType = -1;

    /**
     * Reads the f_303 section: cn gives the column count, and for each entry c1..cn the
     * comma-separated token at index 3 is split on ':' and its index-1 part is parsed as a field
     * key. For example, cn=2 reads c1 and c2 and appends two keys. Keys are appended, so each call
     * adds cn more.
     */
    private void loadFieldKeys() {
        if (tradeCfg == null) {
            tradeCfg = this.app.getTradeCfg();
        }

        int cn = tradeCfg.getInt("f_303", "cn", 0);
        for (int i = 0; i < cn; i++) {
            String cx = "c" + (i + 1);
            String col = tradeCfg.getValue("f_303", cx, "");
            StringUtils.extractToken(col, 1, ',');
            int filedKey = StringUtils.parseIntAtIndex(StringUtils.extractToken(col, 3, ','), 1, ':');
            DebugLog.logInfo(TAG, "filedKey:" + filedKey);
            fieldKeys.add(filedKey);
        }
    }

    /**
     * Refreshes the bank name on the selected page and, once setBankData has stored a bank,
     * applies it. Only pages that are TransferFragment2 instances are touched, which includes the
     * BankPasswordFragment2 on page 1. Any exception, such as a page index outside fragments, is
     * printed and swallowed.
     */
    protected void selectPage(int page) {
        try {
            if (fragments.get(page) instanceof TransferFragment2) {
                ((TransferFragment2) fragments.get(page)).refreshBankName();
                if (bankInfo == null) {
                    return;
                }
                ((TransferFragment2) fragments.get(page)).applyBankInfo(bankInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Null input is ignored and the previous bank is kept. Otherwise the info and its yhbm, bz and
     * yhzh are cached. Pages are not updated here; the bank reaches a page on the next tab
     * selection.
     */
    public void setBankData(BankDataInfo info) {
        if (info == null) {
            return;
        }
        this.bankInfo = info;
        this.bankCode = info.yhbm;
        this.bankFlag = info.bz;
        this.bankAccount = info.yhzh;
    }

    /**
     * Serves pages directly from the fragments list and titles from tabTitles, both by position.
     */
    private class TransferPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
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

    @Override
    public void initAdapter() {
        // tradeCfg is fetched from the app only when it is still null, so loadFieldKeys always has
        // a configuration to read.
        if (tradeCfg == null) {
            tradeCfg = this.app.getTradeCfg();
        }
        loadFieldKeys();
        showLoading("请求数据,请稍后...");
    }

    @Override
    public void findViews() {
        tabLayout = rootView.findViewById(R.id.sliding_tabs);
        viewPager = rootView.findViewById(R.id.viewPager);
        titleLayout = rootView.findViewById(R.id.rl_title);
        titleLayout.setVisibility(View.GONE);
        // Pages are built only while the list is empty, so a recreated view reuses the existing
        // page fragments and listener references instead of adding duplicates.
        if (fragments.size() <= 0) {
            for (int i = 0; i < tabTitles.length; i++) {
                if (i == 0) {
                    BankTransferFragment2.this.inPageListener = TransferFragment2.newInstance(i, bankType);
                    fragments.add((TransferFragment2) inPageListener);
                } else if (i == 1) {
                    BankPasswordFragment2 outFragment = BankPasswordFragment2.newInstance(i, bankType);
                    textListener = outFragment;
                    outPageListener = outFragment;
                    fragments.add(outFragment);
                } else {
                    // The query page gets a fixed page argument of 1 together with the same
                    // bankType.
                    fragments.add(PagedTransferFragment.newInstance(1, bankType));
                }
            }
        }
        // Uses the child fragment manager because the pages are nested inside this fragment.
        TransferPagerAdapter adapter = new TransferPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                DebugLog.logDebug(TAG, "onTabReselected: " + tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                DebugLog.logDebug(TAG, "onTabUnselected: " + tab.getPosition());
            }

            // Moves the pager to the tapped tab and then pushes the stored bank into that page.
            // Tab selection is the only place in this class that triggers applyBankInfo.
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int page = tab.getPosition();
                viewPager.setCurrentItem(page);
                selectPage(page);
                DebugLog.logDebug(TAG, "onTabSelected: " + tab.getPosition());
            }
        });

    }

    /**
     * Adds the bank prompt first, then the second one. yhbz 1 or 2 adds a bank query or bank fund
     * password prompt, and qsbz 1 or 2 adds a fund or trade password prompt; 0 or any other value
     * adds nothing. For example, (1, 2) gives two prompts, (3, 3) gives only the cannot-query
     * message, and (0, 0) gives an empty list.
     */
    public List<String> getPasswordHints(int yhbz, int qsbz) {
        List<String> hints = new ArrayList<>();

        switch (yhbz) {
            case 0:
                break;
            case 1:
                hints.add("请输入银行查询密码");
                break;
            case 2:
                hints.add("请输入银行资金密码");
                break;
        }

        switch (qsbz) {
            case 0:
                break;
            case 1:
                hints.add("请输入资金密码");
                break;
            case 2:
                hints.add("请输入交易密码");
                break;
        }
        if (yhbz == 3 && qsbz == 3) {
            hints.add("不能查询");
        }
        DebugLog.logError("yhbz==" + yhbz + "qsbz==" + qsbz);
        return hints;
    }

    @Override
    public void handleResultMessage(Message msg) {

    }


    /**
     * Lets the host push a selected bank's BankDataInfo into a page.
     */
    public interface BankInfoListener {
        void applyBankInfo(BankDataInfo info);
    }

    /**
     * Lets the host put a result string on a page; the out page shows it on its search amount
     * button.
     */
    public interface ResultTextListener {
        void showText(String text);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_base_transfer;
    }
}
