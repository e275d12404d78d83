/*
 * Hosts two child trade screens behind two tabs, index 0 for options or TradeHomeFragment and
 * index 1 for stock, and switches between them with hide and show transactions. A tab click needs
 * the matching login, otherwise a login activity opens and its result code picks the tab
 * afterwards. initBase switches only when currentTab differs from selectedTab, so initAdapter and
 * onHiddenChanged set currentTab to the other index to force a redraw. A refresh button asks the
 * visible child to reload.
 */
package app.home;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.norvoza.TradeHomeFragment;
import app.norvoza.TradeOptionsFragment;
import app.trade.stock.StockTradeFragment;

import com.datong.fz.R;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.login.LoginForGPActivity;
import com.sellalia.login.LoginForQQActivity;
import com.sellalia.main.activity.TradeActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能：交易主页面
 *
 */
public class TradeTabFragment extends BaseFragment {
    /**
     * Index into tabViews and fragments to be shown; only 0 and 1 are used.
     */
    public int selectedTab = 0;//点的Tab
    /**
     * Index last shown by initBase; making it differ from selectedTab forces the next initBase to
     * switch.
     */
    public int currentTab = 0;//当前的Tab
    public RelativeLayout titleBar;
    private TextView[] tabViews;//Tab
    private List<Fragment> fragments;//所有的Fragment
    private Fragment currentFragment = null;//当前的Fragment
    private StockTradeFragment stockFragment = null;//股票的Fragment
    private View.OnClickListener tabClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_options://点击了期权
                    // Without this login the login screen opens and the tab stays as it was; the
                    // outcome arrives in onActivityResult.
                    if (!app.isTradeLogin) {
                        Intent intent = new Intent(getActivity(), LoginForQQActivity.class);
                        intent.putExtra("from_which_page", 12);
                        startActivityForResult(intent, 1);
                        return;
                    }
                    selectedTab = 0;
                    break;
                case R.id.tv_stock://点击了股票
                    if (!app.isGpLogin) {
                        Intent intent = new Intent(getActivity(), LoginForGPActivity.class);
                        intent.putExtra("from_which_page", 10);
                        startActivityForResult(intent, 1);
                        return;
                    }
                    selectedTab = 1;
                    break;
            }
            initBase();

        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.ql_fragment_trade;
    }

    @Override
    public void handleResultMessage(Message msg) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 988 selects the stock tab and 986 the options tab; other codes leave the tabs unchanged.
        if (resultCode == 988) {//登录完成后，跳转过来
            selectedTab = 1;
            initBase();
        } else if (resultCode == 986) {//登录完成后，跳转过来
            selectedTab = 0;
            initBase();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Does nothing until initAdapter has built both children.
        if (fragments == null || fragments.size() != 2) return;
        if (hidden) {
            for (Fragment fragment : fragments) {
                // Each child is hidden in its own transaction; an exception stops hiding the rest.
                try {
                    androidx.fragment.app.FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                    transaction.hide(fragment);
                    transaction.commit();
                } catch (Exception e) {
                    return;
                }
            }

        } else {
            // Sets currentTab to the other index so initBase shows selectedTab again, e.g.
            // selectedTab 1 gives currentTab 0.
            currentTab = selectedTab == 0 ? 1 : 0;
            initBase();
        }
    }

    @Override
    public void initAdapter() {
        fragments = new ArrayList<>();
        // With QSID 75 the title bar is hidden and TradeHomeFragment fills tab 0; titleBar must
        // already be set by findViews.
        if (app.getQSIDFromMIniFile() == 75) {
            titleBar.setVisibility(View.GONE);
            currentFragment = new TradeHomeFragment();
        } else {
            currentFragment = new TradeOptionsFragment();
        }
        fragments.add(currentFragment);
        stockFragment = new StockTradeFragment();
        fragments.add(stockFragment);
        // Makes the first initBase add and show the selected child.
        currentTab = selectedTab == 0 ? 1 : 0;
        initBase();
    }

    @Override
    public void findViews() {
        titleBar = rootView.findViewById(R.id.re_title);
        TextView textView = rootView.findViewById(R.id.tv_back);
        if (app.getIsOpenSdk() || getActivity() instanceof TradeActivity) { // 有返回功能
            textView.setVisibility(View.VISIBLE);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });
        } else {
            textView.setVisibility(View.GONE);
        }
        tabViews = new TextView[2];
        tabViews[0] = rootView.findViewById(R.id.tv_options);
        tabViews[0].setOnClickListener(tabClickListener);
        tabViews[1] = rootView.findViewById(R.id.tv_stock);
        tabViews[1].setOnClickListener(tabClickListener);
        // An isHave value of 1 in the HaveStock section hides the stock tab and its separator.
        if (app.getMIniFile().getInt("HaveStock", "isHave", 0) == 1) {//没有股票功能
            rootView.findViewById(R.id.iv_separate).setVisibility(View.GONE);
            tabViews[1].setVisibility(View.GONE);
        }
        rootView.findViewById(R.id.iv_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refresh acts only on the visible tab and only when that tab's login flag is set;
                // the options child is reloaded by a method chosen by its class.
                if (selectedTab == 0 && currentFragment != null) {
                    if (app.isTradeLogin) {
                        if (currentFragment instanceof TradeOptionsFragment) {
                            ((TradeOptionsFragment) currentFragment).requestCapitalInfo(true);
                        }else if (currentFragment instanceof TradeHomeFragment){
                            ((TradeHomeFragment) currentFragment).initBase();
                        }
                    }
                } else if (selectedTab == 1 && stockFragment != null) {
                    if (app.isGpLogin) {
                        stockFragment.requestPositions(true);
                    }
                }
            }
        });
    }

    public void initBase() {
        // Before findViews tabViews is null, and equal indices leave nothing to switch; both cases
        // skip the transaction.
        if (tabViews != null && currentTab != selectedTab) {
            tabViews[selectedTab].setSelected(true);
            tabViews[selectedTab].setTextSize(20);
            tabViews[currentTab].setSelected(false);
            tabViews[currentTab].setTextSize(16);
            androidx.fragment.app.FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            // The old child is hidden only if added, and the new one is added into fl_content on
            // first use before being shown.
            if (fragments.get(currentTab).isAdded()) {
                transaction.hide(fragments.get(currentTab));
            }
            if (!fragments.get(selectedTab).isAdded()) {
                transaction.add(R.id.fl_content, fragments.get(selectedTab));
            }
            transaction.show(fragments.get(selectedTab));
            // commitAllowingStateLoss does not throw when called after the fragment's state has
            // been saved.
            transaction.commitAllowingStateLoss();
            currentTab = selectedTab;
        }
    }
}
