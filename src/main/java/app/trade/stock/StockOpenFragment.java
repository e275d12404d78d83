/*
 * Shows stock positions: a pager of three account summary pages above a list of held stocks, with
 * trade actions on each row. initAdapter builds the pages from account data cached as JSON in
 * preferences, while each resume or unhide sends a position query whose reply reaches
 * handleResultMessage. That reply is parsed with column indexes read from the config in findViews,
 * stored in app.lstStock and passed to bindPositions, which rebuilds the list. selectedIndex is
 * shared by the row adapter and its click listeners so that one row expands. The row actions
 * either post a PageEvent or start SubMainActivity, depending on pageType.
 */
package app.trade.stock;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import trade.protocol.RecordSet;

import com.datong.fz.R;
import com.google.gson.Gson;
import com.sellalia.common.adapter.GenericListAdapter;
import com.sellalia.common.adapter.ViewHolder;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.bean.PageEvent;
import com.sellalia.common.bean.PositionInfo;
import com.sellalia.common.bean.StockPos;
import com.sellalia.common.bean.StockPosition;
import com.sellalia.common.bean.ZxStockInfo;
import com.sellalia.main.activity.SubMainActivity;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.PreferenceHelper;
import com.sellalia.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class StockOpenFragment extends BaseFragment {

    private ListView stockListView;
    /**
     * Static and not assigned in this class, so all instances share it, and it is sent as the
     * query's market.
     */
    private static int market;
    private List<PositionInfo> positions = new ArrayList<PositionInfo>();
    /**
     * Index of the expanded row, or -1 for none; reset on resume.
     */
    private int selectedIndex = -1;
    private GenericListAdapter<PositionInfo> positionAdapter;

    private int pageType = 0;//1.单独页面  0 viewpage

    private StockPosition aStock;//A股账户
    private StockPosition usStock;//美股
    private StockPosition hkStock;//港股
    private ViewPager pager;
    private ViewGroup indicatorContainer;
    private ImageView[] indicators;

    private ImageView indicatorView;
    private IniFile tradeConfig = null;
    /**
     * Read once in findViews; maps the eight configured list columns to the result-row positions
     * used by handleResultMessage.
     */
    private int[] columnIndexes = null;
    List<Fragment> fragments;

    /**
     * Each of the three keys is decoded only when it is non-empty, so a missing key leaves its
     * field null. A parse failure is caught and its stack trace printed, and any later keys are
     * then left unread.
     */
    private void loadCachedStocks() {
        try {
            String cachedStock = PreferenceHelper.getInstance(getContext()).getString2("TradeStock_Stock");
            if (!StringUtils.isEmpty((CharSequence) cachedStock)) {
                Gson gson = new Gson();
                aStock = gson.fromJson(cachedStock, StockPosition.class);
            }
            String cachedStockUs = PreferenceHelper.getInstance(getContext()).getString2("TradeStock_Stock_US");
            if (!StringUtils.isEmpty((CharSequence) cachedStockUs)) {
                Gson gson = new Gson();
                usStock = gson.fromJson(cachedStockUs, StockPosition.class);
            }
            String cachedStockHk = PreferenceHelper.getInstance(getContext()).getString2("TradeStock_Stock_HK");
            if (!StringUtils.isEmpty((CharSequence) cachedStockHk)) {
                Gson gson = new Gson();
                hkStock = gson.fromJson(cachedStockHk, StockPosition.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The cn count defaults to 8 when absent, and handleResultMessage reads positions 0 to 7, so
     * the section needs at least eight columns. Each entry's comma token at index 3 is split on
     * ':', and the piece at index 1 becomes the column index.
     */
    private int[] readColumnIndexes() {
        if (this.tradeConfig == null)
            this.tradeConfig = QlMobileApp.getInstance().getTradeCfg();
        String cfgSection = "tra_股票持仓列表";
        int cols = this.tradeConfig.getInt(cfgSection, "cn", 8);
        int[] indexes = new int[cols];
        for (int i = 0; i < cols; i++) {
            String key = "c" + (i + 1);
            String value = this.tradeConfig.getValue(cfgSection, key, "");
            indexes[i] = StringUtils.parseIntAtIndex(StringUtils.extractToken(value, 3, ','), 1, ':');
        }
        return indexes;
    }

    /**
     * Sets this fragment's handler on the shared network object before sending, so the reply is
     * delivered to it. The loading shown here is dismissed when a what 100 reply arrives.
     */
    private void queryPositions() {
        DebugLog.logError("StockOpenActivity", "[146,10] 查询股票持仓");
        showLoading("请求数据,请稍后...");
        app.mTradegpNet.setHandler(handler);

        StockPos pos = new StockPos();
        pos.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        pos.Pwd = app.gpAccountInfo.mBasicInfo.PassWord;
        // Asks from offset 0 with num 50 and the static market; the account and password come from
        // app.gpAccountInfo.
        pos.start = 0;
        pos.market = market;
        pos.num = 50;
        app.mTradegpNet.sendStockPos(pos);
    }

    @Override
    public int getLayoutId() {
        return R.layout.ql_fragment_stock_open;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Both unhide and resume re-query and reset the title, covering tab switches and returns
        // from another screen.
        if (!hidden) {
            queryPositions();
            initBase();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the expanded row so that a fresh result is not shown with a stale selection.
        selectedIndex = -1;
        if (!isHidden()) {
            queryPositions();
            initBase();
        }
    }

    @Override
    public void initAdapter() {
        Bundle bundle = getArguments();
        if (bundle != null)
            pageType = bundle.getInt("page_type");//1.单独页面  0 viewpage

        // The pages get the cached positions as they are now; later query replies refresh only the
        // list, not these pages.
        loadCachedStocks();

        fragments = new ArrayList<>();
        // Page 0 gets aStock, page 1 usStock and page 2 hkStock; indicator dot i follows page i.
        CashAccountFragment cashAccountFragment = CashAccountFragment.newInstance(aStock);
        AssetSummaryFragment assetSummaryFragment = AssetSummaryFragment.newInstance(usStock);
        StockRmbFragment stockRmbFragment = StockRmbFragment.newInstance(hkStock);
        fragments.add(cashAccountFragment);
        fragments.add(assetSummaryFragment);
        fragments.add(stockRmbFragment);
        // One dot per page, 15 by 15 pixels with a 15 pixel right gap. The first dot starts
        // selected to match the pager's first page.
        indicators = new ImageView[3];
        for (int i = 0; i < indicators.length; i++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(15, 15);
            params.setMargins(0, 0, 15, 0);
            indicatorView = new ImageView(getContext());
            indicatorView.setLayoutParams(params);
            indicators[i] = indicatorView;
            if (i == 0) {
                indicators[i].setBackgroundResource(R.mipmap.label_circle_select);
            } else {
                indicators[i].setBackgroundResource(R.mipmap.label_circle_normal);
            }
            indicatorContainer.addView(indicators[i]);
        }
        // Uses the child fragment manager, so the pages belong to this fragment and its view.
        pager.setAdapter(new HoldPagerAdapter(fragments, getChildFragmentManager()));
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                // Marks dot i selected and every other dot normal. For example, selecting page 2
                // leaves dot 2 selected and dots 0 and 1 normal.
                for (int j = 0; j < indicators.length; j++) {
                    indicators[i].setBackgroundResource(R.mipmap.label_circle_select);
                    if (i != j) {
                        indicators[j].setBackgroundResource(R.mipmap.label_circle_normal);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }
        });
    }

    /**
     * Serves the prebuilt page list; getItem returns the same instances each time rather than
     * creating new ones.
     */
    static class HoldPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

        List<Fragment> fragments;

        public HoldPagerAdapter(List<Fragment> fragments, FragmentManager fm) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int pos) {
            return fragments.get(pos);
        }
    }


    @Override
    public void findViews() {
        stockListView = rootView.findViewById(R.id.lv_stock_grid);
        pager = rootView.findViewById(R.id.myPager);
        indicatorContainer = rootView.findViewById(R.id.viewGroup);

        // Column indexes are read once per fragment instance and kept when the view is re-created.
        if (columnIndexes == null) {
            columnIndexes = readColumnIndexes();
        }

    }

    public void initBase() {
        if (getActivity() instanceof SubMainActivity) {
            ((SubMainActivity) getActivity()).showSpecialTitle("股票持仓", false);
        }
    }

    /**
     * Copies each StockPosition into a fresh PositionInfo and installs a new adapter, replacing
     * the old rows. An empty input yields an empty list view.
     */
    public void bindPositions(List<StockPosition> stocks) {
        positions.clear();
        for (int i = 0; i < stocks.size(); i++) {
            PositionInfo info = new PositionInfo();
            info.cjsz = stocks.get(i).cjsz;
            info.hyName = stocks.get(i).Name;
            info.totalloss = stocks.get(i).totalloss;
            info.totallbl = stocks.get(i).totallbl;
            info.HaveNum = stocks.get(i).HaveNum;
            info.Balance = stocks.get(i).Kyye;
            info.xj = stocks.get(i).Zxj;
            info.CBJ = stocks.get(i).Cbj;
            info.hydm = stocks.get(i).Zqdm;
            info.tradeMarket = stocks.get(i).Scdm;
            positions.add(info);
        }

        positionAdapter = new GenericListAdapter<PositionInfo>(getContext(), R.layout.ql_item_listview_stock_position_content, positions) {
            @Override
            public void convert(final ViewHolder holder, final PositionInfo info) {
                final int colorBlue = getResources().getColor(R.color.text_blue);
                final int colorRed = getResources().getColor(R.color.red);

                int color = 0;
                // Rows whose totalloss contains a minus sign use text_blue, and all others use
                // red; totalloss must not be null.
                if (info.totalloss.indexOf("-") != -1)
                    color = getResources().getColor(R.color.text_blue);
                else
                    color = getResources().getColor(R.color.red);

                holder.setText(R.id.tv_name, info.hyName);
                holder.setText(R.id.tv_name1, info.cjsz);
                holder.setText(R.id.tv_use, info.HaveNum + "");
                holder.setText(R.id.tv_use1, info.Balance + "");
                holder.setText(R.id.tv_fdyk, info.CBJ);
                holder.setText(R.id.tv_fdyk1, info.xj);
                holder.setText(R.id.tv_type, info.totalloss);
                holder.setText(R.id.tv_type1, info.totallbl);

                // A selected row shows white text on the theme colour; other rows use the profit
                // colour on a transparent background.
                setTextColors(holder, info.isSelected ? Color.WHITE : color);

                holder.getView(R.id.ll_group).setBackgroundColor(info.isSelected ? getResources().getColor(R.color.ql_page_theme_color) : Color.TRANSPARENT);

                // For the tapped row, the action strip ll_show_stock toggles from its current
                // state. Hidden becomes shown, with the theme background and white text; shown
                // becomes hidden, with a transparent background and red text.
                if (selectedIndex == holder.getPosition()) {
                    if (holder.getView(R.id.ll_show_stock).getVisibility() == View.GONE) {
                        holder.getView(R.id.ll_show_stock).setVisibility(View.VISIBLE);
                        holder.getView(R.id.ll_group).setBackgroundColor(getResources().getColor(R.color.ql_page_theme_color));
                        setTextColors(holder, Color.WHITE);
                    } else {
                        holder.getView(R.id.ll_show_stock).setVisibility(View.GONE);
                        holder.getView(R.id.ll_group).setBackgroundColor(Color.TRANSPARENT);
                        setTextColors(holder, colorRed);
                    }
                } else {
                    // Rows other than the tapped one have their action strip hidden.
                    holder.getView(R.id.ll_show_stock).setVisibility(selectedIndex == holder.getPosition() ? View.VISIBLE : View.GONE);
                }

                // Listeners are recreated on each bind so that they carry this row's position and
                // data; actions 0, 1 and 2 are handled in PositionActionListener.
                holder.getView(R.id.ll_group).setOnClickListener(new PositionSelectListener(holder.getPosition()));
                holder.getView(R.id.tv_stock_p_mr).setOnClickListener(new PositionActionListener(info, 0));
                holder.getView(R.id.tv_stock_p_mc).setOnClickListener(new PositionActionListener(info, 1));
                holder.getView(R.id.tv_stock_p_hq).setOnClickListener(new PositionActionListener(info, 2));
            }
        };

        stockListView.setAdapter(positionAdapter);
    }

    // 1.单独页面  0 viewpage
    public static StockOpenFragment newInstance(int pageType) {
        StockOpenFragment fragment = new StockOpenFragment();
        Bundle args = new Bundle();
        args.putInt("page_type", pageType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * -100 and 102 show an error text, and 100 with arg1 10 carries the position result. Loading
     * is dismissed here only on 100; for -100 and 102 the base handler has already dismissed it.
     */
    @Override
    public void handleResultMessage(Message msg) {
        DebugLog.logError("StockOpenActivity", "what:" + msg.what + " arg1:" + msg.arg1);
        switch (msg.what) {
            case -100:
                showMessageDialog((String) msg.obj);
                break;
            case 100:
                dismissLoading();
                // Other arg1 values only dismiss the loading, and a reply that is not a RecordSet
                // is ignored.
                if (msg.arg1 == 10) {
                    Object resp = msg.obj;
                    if (resp instanceof RecordSet) {
                        RecordSet gpZjzhBeans = (RecordSet) resp;

                        int count = gpZjzhBeans.getCount();
                        List<StockPosition> stocks = new ArrayList<>();
                        for (int i = 0; i < count; i++) {
                            StockPosition stock = new StockPosition();
                            // Moves the result cursor to row i. The reads below come from that
                            // row, with text values read by getText and numeric ones by getInt.
                            gpZjzhBeans.getNumber(i);
                            // Columns 1, 7, 8 and 23 are fixed positions; the rest come from the
                            // configured columnIndexes.
                            stock.Account = gpZjzhBeans.getText(1);
                            stock.Name = gpZjzhBeans.getText(columnIndexes[0]);
                            stock.HaveNum = gpZjzhBeans.getInt(columnIndexes[4]);
                            stock.Zxj = gpZjzhBeans.getText(columnIndexes[7]);
                            stock.Ccjj = gpZjzhBeans.getText(23);
                            stock.Scdm = gpZjzhBeans.getInt(7);
                            stock.Zqdm = gpZjzhBeans.getText(8);
                            stock.cjsz = gpZjzhBeans.getText(columnIndexes[1]);
                            stock.totalloss = gpZjzhBeans.getText(columnIndexes[2]);
                            stock.totallbl = gpZjzhBeans.getText(columnIndexes[3]);
                            stock.Cbj = gpZjzhBeans.getText(columnIndexes[6]);
                            stock.Kyye = gpZjzhBeans.getInt(columnIndexes[5]);
                            stocks.add(stock);
                        }
                        // Kept on the shared app object as well as bound here.
                        app.lstStock = stocks;
                        // An empty result is bound as well, so the list is cleared.
                        bindPositions(app.lstStock);
                    }
                }
                break;
            case 102:
                if (msg.obj instanceof String) {
                    showMessageDialog((String) msg.obj);
                }
                break;
        }
    }

    /**
     * Opens a page for one row: actions 0 and 1 go to sub index 4 with second index 0 or 1, and
     * action 2 goes to sub index 2. The chosen stock is saved encrypted as JSON under hyinfo
     * before navigating.
     */
    private class PositionActionListener implements View.OnClickListener {

        private PositionInfo position;
        private int action;

        public PositionActionListener(PositionInfo position, int action) {
            this.position = position;
            this.action = action;
        }

        @Override
        public void onClick(View arg0) {
            ZxStockInfo stockInfo = new ZxStockInfo();
            stockInfo.name = position.hyName;
            stockInfo.market = (byte) position.tradeMarket;
            stockInfo.zqdm = position.hydm;
            stockInfo.hytype = position.hyType;
            // Trade markets 3 and 4 are rewritten to 1 and 2; every other market value is passed
            // through as its low byte.
            if ((byte) position.tradeMarket == (byte) 3)
                stockInfo.market = 1;
            else if ((byte) position.tradeMarket == (byte) 4) {
                stockInfo.market = 2;
            }
            PreferenceHelper.getInstance(context).putEncryptedString("hyinfo", new Gson().toJson(stockInfo));
            Intent intent = new Intent(getContext(), SubMainActivity.class);
            PageEvent pageEvent = null;
            // Action 0 sets isPurchase true and action 1 sets it false, and both set isMarket.
            // Action 2 leaves those flags unchanged.
            if (action == 0) {
                app.isPurchase = true;
                app.isMarket = true;
                intent.putExtra("sub_index", 4);
                intent.putExtra("second_sub_index", 0);
                pageEvent = new PageEvent(4, 0);
            } else if (action == 1) {
                app.isPurchase = false;
                app.isMarket = true;
                intent.putExtra("sub_index", 4);
                intent.putExtra("second_sub_index", 1);
                pageEvent = new PageEvent(4, 1);
            } else if (action == 2) {
                intent.putExtra("sub_index", 2);
                pageEvent = new PageEvent(2, 2);
            }
            // pageType 0 posts the PageEvent on the default EventBus, and pageType 1 starts
            // SubMainActivity with the extras; any other value navigates nowhere.
            if (pageType == 0 && pageEvent != null) {
                EventBus.getDefault().post(pageEvent);
            } else if (pageType == 1) {
                startActivity(intent);
            }
        }
    }

    /**
     * Marks the tapped row selected, clears the previous one, then rebinds. Tapping the same row
     * twice sets its flag true and then false, because the previous index equals it, so the row
     * ends unselected while convert flips its strip.
     */
    private class PositionSelectListener implements View.OnClickListener {

        private int position;

        public PositionSelectListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View arg0) {
            positions.get(position).isSelected = true;
            // The size check guards against an index left over from a longer earlier list.
            if (selectedIndex != -1 && selectedIndex < positions.size()) {
                positions.get(selectedIndex).isSelected = false;
            }

            selectedIndex = position;
            positionAdapter.setData(positions);
        }
    }

    /**
     * Applies one colour to all eight value text views of a row.
     */
    private void setTextColors(ViewHolder holder, int color) {
        holder.setTextColor(R.id.tv_name, color);
        holder.setTextColor(R.id.tv_name1, color);

        holder.setTextColor(R.id.tv_use, color);
        holder.setTextColor(R.id.tv_use1, color);

        holder.setTextColor(R.id.tv_fdyk, color);
        holder.setTextColor(R.id.tv_fdyk1, color);

        holder.setTextColor(R.id.tv_type, color);
        holder.setTextColor(R.id.tv_type1, color);
    }
}
