/*
 * Shows two quote views: a grid of the stocks listed in the "exp" section of the app's ini file,
 * and a list of the app's menu stocks sorted by market and category. Whenever the fragment becomes
 * visible, reload asks app.mHqNet for quotes on both sets and on the chosen market types. Results
 * that reach handleResultMessage through onEvent either replace allStocks (a full list, what 100)
 * or patch it in place (an update, what 101). After either one, refreshList splits allStocks into
 * zxStocks and menuStocks, which back the grid and the list. Tapping an item opens a detail
 * activity for that stock.
 */
package app.detail;

import android.content.Intent;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sellalia.utils.StringUtils;

import app.net.connection.TaskExecutor;

import trade.protocol.QuoteRequests;

import com.datong.fz.R;
import com.google.gson.Gson;
import com.sellalia.common.adapter.GenericListAdapter;
import com.sellalia.common.adapter.ViewHolder;
import com.sellalia.common.app.StatusEvent;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.base.MessageParams;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.StockItemData;
import com.sellalia.common.bean.StockListData;
import com.sellalia.common.bean.TypeTmenu;
import com.sellalia.common.bean.ZxStockInfo;
import com.sellalia.hq.activity.QQBDActivity;
import com.sellalia.hq.activity.TxbjActivity;
import com.sellalia.main.activity.SubMainActivity;
import com.sellalia.utils.DensityUtils;
import com.sellalia.utils.PreferenceHelper;
import com.sellalia.utils.TradeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class QqbdFragment extends BaseFragment implements View.OnClickListener {

    private final static String TAG = QqbdFragment.class.getSimpleName();
    private ListView listView;
    private ImageView moreView;
    private GridView gridView;
    private TextView titleView;
    private ProgressBar progressBar;

    private StockAdapter stockAdapter;    //股票列表适配器
    /**
     * Stays true until the first full list arrives, so the progress bar is hidden only once.
     */
    private boolean firstLoad = true;
    /**
     * 所有股票
     */
    private List<StockInfo> allStocks = new CopyOnWriteArrayList<>();
    /**
     * 配置中的自选股行情
     */
    private List<StockInfo> zxStocks = new CopyOnWriteArrayList<>();
    /**
     * 菜单中的股票，排序后的数据
     */
    private List<StockInfo> menuStocks = new CopyOnWriteArrayList<>();
    /**
     * 配置文件中的自选股票
     */
    private List<ZxStockInfo> configStocks = new ArrayList<>();
    /**
     * 向服务器订阅的市场
     */
    private List<Integer> marketTypes = new ArrayList<>();
    /**
     * The number of entries the "exp" section declares under its "num" key; initAdapter reads it.
     */
    private int expCount = 0;

    /**
     * 按市场和类别分组后排序：上证ETF、深证ETF、上证其他、深证其他
     * 159919 存在且有 510300 时排在 510300 后面
     */
    private List<StockInfo> sortStocks(List<StockInfo> list) {

        List<StockInfo> stocks = new ArrayList<>();
        List<StockInfo> shEtfStocks = new ArrayList<>();
        List<StockInfo> shAStocks = new ArrayList<>();
        List<StockInfo> szEtfStocks = new ArrayList<>();
        List<StockInfo> szAStocks = new ArrayList<>();
        StockInfo hs300Stock = null;
        StockInfo hs300IdxStock = null;
        StockInfo zxStockInfo;
        if (list != null && list.size() > 0) {
            for (StockInfo stockInfo : list) {
                if (stockInfo == null) continue;
                // Entries without a name are dropped from every group.
                if (StringUtils.isEmpty(stockInfo.zqmc)) continue;
                if (stockInfo.zqlb == 5) {
                    if (stockInfo.market == 1) {
                        shEtfStocks.add(stockInfo);
                        //510300沪深300ETF 保持这个股票在的位置
                        if (stockInfo.zqdm.equals("510300")) hs300Stock = stockInfo;
                    } else if (stockInfo.zqdm.trim().equals("159919")) {
                        // 159919 is kept out of the Shenzhen ETF group here and placed after the
                        // Shanghai ETF group is sorted.
                        hs300IdxStock = stockInfo;
                    } else {
                        szEtfStocks.add(stockInfo);
                    }
                } else {
                    if (stockInfo.market == 1) {
                        shAStocks.add(stockInfo);
                    } else {
                        szAStocks.add(stockInfo);
                    }
                }
            }
            // Swap: from here on hs300Stock holds the 159919 entry and zxStockInfo the 510300
            // entry, or null when either is absent.
            zxStockInfo = hs300Stock;
            hs300Stock = hs300IdxStock;
        } else {
            zxStockInfo = null;
        }
        //上证ETF 排序
        Collections.sort(shEtfStocks);
        // When 159919 is present, it goes right after 510300 in the sorted Shanghai ETF group if
        // 510300 was seen; otherwise it rejoins the Shenzhen ETF group before that group is
        // sorted.
        if (hs300Stock != null) {
            if (zxStockInfo != null) {
                int hs300IdxStockPos = -1;
                for (int i = 0; i < shEtfStocks.size(); i++) {
                    StockInfo stockInfo = shEtfStocks.get(i);
                    if (stockInfo == null) continue;
                    if (StringUtils.isEmpty(stockInfo.zqdm)) continue;
                    //将 159919 插入到 510300后面
                    if (TextUtils.equals("510300", stockInfo.zqdm)) {
                        hs300IdxStockPos = i;
                    }
                }
                // Example: if sorting gives [510300, 510500], 510300 sits at 0 and 159919 is
                // inserted at 1, giving [510300, 159919, 510500]. If 510300 sorted last, 159919 is
                // appended instead.
                if (hs300IdxStockPos != -1) {
                    if (hs300IdxStockPos == shEtfStocks.size() - 1) {
                        shEtfStocks.add(hs300Stock);
                    } else {
                        shEtfStocks.add(hs300IdxStockPos + 1, hs300Stock);
                    }
                }
            } else {
                szEtfStocks.add(hs300Stock);
            }
        }
        //上证其他 排序
        Collections.sort(shAStocks);
        //深证ETF 排序
        Collections.sort(szEtfStocks);
        Collections.sort(szAStocks);
        // The groups are joined as Shanghai ETF, Shenzhen ETF, Shanghai other, Shenzhen other;
        // null or empty input yields an empty list.
        if (shEtfStocks.size() > 0) {
            stocks.addAll(shEtfStocks);
        }
        if (szEtfStocks.size() > 0) {
            stocks.addAll(szEtfStocks);
        }
        if (shAStocks.size() > 0) {
            stocks.addAll(shAStocks);
        }
        if (szAStocks.size() > 0) {
            stocks.addAll(szAStocks);
        }
        return stocks;
    }

    /**
     * Rebuilds zxStocks and menuStocks from a quote list and rebinds both views. It returns
     * without changes when the fragment is detached or the list is empty, and leaves the views as
     * they are when neither set matches anything.
     */
    private void refreshList(List<StockInfo> list) {
        if (getActivity() == null) {
            Log.i(TAG, TAG + ">>>notifyExp>>>return");
            return;
        }
        if (list == null || zxStocks == null || menuStocks == null || list.size() < 1) {
            Log.i(TAG, TAG + ">>>notifyExp>>>return1");
            return;
        }
        // Both lists are cleared in place. stockAdapter holds menuStocks itself rather than a
        // copy, so the list view reads the cleared and refilled data until notifyDataSetChanged
        // runs at the end.
        zxStocks.clear();
        menuStocks.clear();
        List<StockInfo> mTmenuList = new CopyOnWriteArrayList<>();
        TradeUtils.loadTxbjMenu();
        for (StockInfo stockInfo : list) {
            //自选
            for (ZxStockInfo zxStockInfo : configStocks) {
                if (TextUtils.equals(zxStockInfo.zqdm, stockInfo.zqdm)) {
                    // A match is skipped when its code equals the last stock added, so a stock
                    // matched by two config entries, or listed twice in a row, is added once;
                    // order follows the quote list.
                    if (this.zxStocks.size() == 0) {
                        this.zxStocks.add(stockInfo);
                    } else {
                        StockInfo lastStockInfo = this.zxStocks.get(this.zxStocks.size() - 1);
                        if (!stockInfo.zqdm.equals(lastStockInfo.zqdm)) {
                            this.zxStocks.add(stockInfo);
                        }

                    }
                }
            }
            //菜单
            for (TypeTmenu item : app.mTMenu.menuList) {
                // Menu matching is by code alone; a stock whose code appears in several menu items
                // is added once per item.
                if (TextUtils.equals(item.code, stockInfo.zqdm)) {
                    mTmenuList.add(stockInfo);
                }
            }
        }

        Log.i(TAG, TAG + ">>>notifyExp>>>app.mTMenu.menuList:" + app.mTMenu.menuList);
        menuStocks.addAll(sortStocks(mTmenuList));

        // With nothing to show, the previously bound adapters stay in place.
        if (zxStocks.size() < 1 && menuStocks.size() < 1) {
            Log.i(TAG, TAG + ">>>notifyExp>>>return2");
            return;
        }

        // A new grid adapter is built on every refresh and bound to zxStocks.
        gridView.setAdapter(new GenericListAdapter<StockInfo>(getActivity(), R.layout.ql_item_qqbd, zxStocks) {

            @Override
            public void convert(ViewHolder holder, StockInfo stockInfo) {
                TextView name = holder.getView(R.id.tv_name);
                TextView price = holder.getView(R.id.tv_now);
                TextView change = holder.getView(R.id.tv_zdf);

                StockItemData item = StringUtils.buildPriceItemByRef(QqbdFragment.this.context, stockInfo.now, stockInfo.yesterday, stockInfo.priceTimes, stockInfo.priceTimes);
                StockItemData changeItem = StringUtils.buildSignedItem(QqbdFragment.this.context, stockInfo.zd, stockInfo.priceTimes, stockInfo.priceTimes, true);
                StockItemData zdItem = StringUtils.buildSignedItem(QqbdFragment.this.context, stockInfo.zf, 2, 2, true);

                name.setText(stockInfo.zqmc);
                price.setText(item.stockItem);
                price.setTextColor(item.colorId);
                change.setText(changeItem.stockItem + "  " + zdItem.stockItem + "%");
                // The combined change and percent text takes the percent item's color.
                change.setTextColor(zdItem.colorId);
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Grid positions index zxStocks, the list this grid shows.
                openStock(position, 2, false);
            }
        });
        if (stockAdapter != null) stockAdapter.setStocks(menuStocks);
    }

    /**
     * Builds the request list from a copy of the config stocks plus one entry per menu item. It
     * then points app.mHqNet at this fragment's handler and requests quotes for that list and
     * marketTypes. It does nothing when app.mHqNet is null.
     */
    private void initBase() {
        // A copy, so the menu entries are not added to configStocks itself.
        List<ZxStockInfo> data = new ArrayList<>(configStocks);
        TradeUtils.loadTxbjMenu();
        for (TypeTmenu item : app.mTMenu.menuList) {
            ZxStockInfo zxStockInfo = new ZxStockInfo();
            zxStockInfo.market = item.market;
            zxStockInfo.zqdm = item.code;
            zxStockInfo.name = item.name;
            data.add(zxStockInfo);
        }
        if (app.mHqNet == null) {
            Log.i(TAG, "sendRequest_145_12: app.mHqNet is null");
            return;
        }
        if (handler == null) {
            initHandler();
        }
        app.mHqNet.setHandler(handler);
        QuoteRequests.requestZxStockInfo(app.mHqNet, data, marketTypes);
    }

    /**
     * Runs whenever the fragment is shown or resumed; initBase loads the menu again on its own.
     */
    private void reload() {
        //初始化菜单
        TradeUtils.loadTxbjMenu();
        //请求自选和菜单股票行情
        initBase();
    }

    @Override
    public int getLayoutId() {
        return R.layout.ql_fragment_qqbd;
    }

    /**
     * Loads the config stocks from the ini file and wires the list. For N from 1 to the "num"
     * count, each non-empty "menuN" value in "exp" is split on commas: field 2 is the code and
     * field 3, parsed as an int, is the market. Entries are appended to configStocks on every
     * call.
     */
    @Override
    public void initAdapter() {
        stockAdapter = new StockAdapter();
        iniFile = app.getMIniFile();
        expCount = iniFile.getInt("exp", "num", 0);
        for (int i = 0; i < expCount; i++) {
            int index = i + 1;
            String menuName = "menu" + index;
            String menuValue = iniFile.getValue("exp", menuName, "");
            if (menuValue.length() > 0) {
                StringUtils.extractToken(menuValue, 1, ',');
                String codeStr = StringUtils.extractToken(menuValue, 2, ',');
                int marketType = StringUtils.parseIntAtIndex(menuValue, 3, ',');
                ZxStockInfo zxStockInfo = new ZxStockInfo();
                zxStockInfo.zqdm = codeStr;
                zxStockInfo.market = (byte) marketType;
                configStocks.add(zxStockInfo);
            }
        }
        moreView.setImageResource(R.mipmap.qqbd_search);
        moreView.setVisibility(View.INVISIBLE);
        titleView.setText(getResources().getString(R.string.ql_qqbd));
        marketTypes.clear();
        marketTypes.addAll(app.spUtils.getTxbjFieldIds());
        // Market type 30 is requested in addition to the configured ids.
        marketTypes.add(30);
        listView.setAdapter(stockAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions index menuStocks, which stockAdapter shows.
                openStock(position, 2, true);
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Reloads when the fragment is shown again, since onResume skips hidden fragments.
        if (!hidden) {
            reload();
        }
    }

    @Override
    public void findViews() {
        TextView backView = rootView.findViewById(R.id.tv_back);
        boolean isQrbdActivity = getActivity() instanceof QQBDActivity;
        // The back button appears only in SDK mode or inside QQBDActivity, and it closes the host
        // activity.
        if (!app.getIsOpenSdk() && !isQrbdActivity) {
            backView.setVisibility(View.GONE);
        } else {
            backView.setVisibility(View.VISIBLE);
            backView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });
        }
        listView = rootView.findViewById(R.id.lv_qqbd);
        gridView = rootView.findViewById(R.id.grid_zs);
        titleView = rootView.findViewById(R.id.tv_title);
        progressBar = rootView.findViewById(R.id.progressBar);
        moreView = rootView.findViewById(R.id.iv_more);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageParams params) {
        int eventType = params.getWhat();
        int type = params.getArg1();
        int subType = params.getArg3();
        Object bytes = params.getObj();
        Message message = new Message();
        message.arg1 = subType;
        message.arg2 = params.getArg2();
        message.obj = bytes;
        message.what = type;
        Log.i(TAG, TAG + ">>>onEvent--->type:" + eventType + "--->[" + type + "," + subType + "]");
        if (eventType == 0) {
            if (params.getArg2() == 145) {
                if (!(params.getArg3() == 12)) {
                    if (params.getArg3() == 26) {
                        // 延迟一秒后再处理
                        TaskExecutor.getInstance().execute(() -> {
                            SystemClock.sleep(1000L);
                            handleResultMessage(message);
                        });
                    }
                } else {
                    handleResultMessage(message);
                }
            }
        }
    }

    /**
     * what is the response kind and arg1 the subtype; only subtype 12 with a StockListData payload
     * changes the data.
     */
    @Override
    public void handleResultMessage(Message msg) {
        Log.i(TAG, TAG + ">>>handlerRecvMsg>>>what:" + msg.what + " arg1:" + msg.arg1 + ",obj:" + msg.obj);
        if (msg == null) return;
        switch (msg.what) {
            // A full list replaces allStocks and redraws both views.
            case 100:
                if (msg.arg1 == 12 && msg.obj instanceof StockListData) {
                    StockListData stockListData = (StockListData) msg.obj;
                    allStocks.clear();
                    allStocks.addAll(stockListData.mStockInfos);
                    refreshList(allStocks);
                    // The first full list also posts 1234 so the progress bar is hidden.
                    if (firstLoad) {
                        firstLoad = false;
                        handler.sendEmptyMessage(1234);
                    }
                    return;
                }
                break;
            case 101:
                if (msg.arg1 == 12 && msg.obj instanceof StockListData) {
                    // Updates that arrive before any full list are ignored, since there is nothing
                    // to patch.
                    if (allStocks == null || allStocks.size() == 0) {
                        return;
                    }
                    StockListData stockListData = (StockListData) msg.obj;
                    List<StockInfo> datas = stockListData.mStockInfos;
                    for (StockInfo abQkStockInfo : datas) {
                        int pos = 0;
                        // allStocks is a CopyOnWriteArrayList, so this loop walks a snapshot while
                        // remove/add swap the entry at pos. A quote that matches on both code and
                        // market replaces that entry in place; a quote with no match is dropped.
                        // Example: an update for 510300 in market 1, held at index 3, replaces
                        // index 3 and the order is kept.
                        for (StockInfo stockInfo : allStocks) {
                            if (stockInfo != null && TextUtils.equals(stockInfo.zqdm, abQkStockInfo.zqdm) && stockInfo.market == abQkStockInfo.market) {
                                allStocks.remove(pos);
                                allStocks.add(pos, abQkStockInfo);
                            }
                            pos++;
                        }
                    }
                    refreshList(allStocks);
                }
                break;
            // Posted once, after the first full list.
            case 1234:
                //隐藏加载进度
                progressBar.setVisibility(View.GONE);
                break;
            default:
                break;
        }

    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hidden fragments wait for onHiddenChanged to reload.
        if (!isHidden()) {
            reload();
        }
    }

    /**
     * isMore selects menuStocks and opens TxbjActivity; otherwise it selects zxStocks and opens
     * SubMainActivity with index as the sub_index extra. pos indexes the selected list.
     */
    private void openStock(int pos, int index, boolean isMore) {
        if (isMore) {
            if (menuStocks.get(pos) == null) return;
            StockInfo stockInfo = menuStocks.get(pos);
            TypeTmenu subIndex = null;
            // The last menu item with a matching code wins; with no match, nothing opens.
            for (TypeTmenu tmenu : app.mTMenu.menuList) {
                if (tmenu == null) continue;
                if (StringUtils.isEmpty(tmenu.code)) continue;
                if (StringUtils.isEmpty(stockInfo.zqdm)) continue;
                if (TextUtils.equals(stockInfo.zqdm, tmenu.code)) {
                    subIndex = tmenu;
                }
            }
            if (subIndex != null) {
                //跳自定义投资报价
                Intent intent = new Intent(context, TxbjActivity.class);
                intent.putExtra("sub_index", subIndex);
                context.startActivity(intent);
            }
            return;
        }

        if (zxStocks.get(pos) == null) return;
        PreferenceHelper pHelper = PreferenceHelper.getInstance(context);
        StockInfo stockInfo = new StockInfo();
        stockInfo = zxStocks.get(pos);
        ZxStockInfo zxStockInfo = new ZxStockInfo();

        zxStockInfo.name = stockInfo.zqmc_qq;
        zxStockInfo.market = stockInfo.market;
        zxStockInfo.zqdm = stockInfo.zqdm;
        // stockType 0 is stored as "C" and any other value as "P".
        zxStockInfo.hytype = stockInfo.stockType == 0 ? "C" : "P";
        //期权报价小数点位
        zxStockInfo.priceTimes = stockInfo.priceTimes;
        // The selection reaches SubMainActivity as JSON stored in encrypted preferences under
        // "hyinfo", not in the intent.
        pHelper.putEncryptedString("hyinfo", new Gson().toJson(zxStockInfo));
        Intent intent = new Intent(context, SubMainActivity.class);
        intent.putExtra("sub_index", index);
        context.startActivity(intent);
    }

    @Override
    public void onAppEvent(StatusEvent event) {
        super.onAppEvent(event);
        // Event type 4 reruns onResume, which reloads quotes when the fragment is visible.
        if (event.getType() == 4) {
            this.onResume();
        }
    }

    /**
     * Adapter for the menu list. It keeps the list it is given rather than a copy, so after
     * setStocks(menuStocks), any later change to menuStocks shows on the next redraw.
     */
    class StockAdapter extends BaseAdapter {

        private List<StockInfo> stocks = new CopyOnWriteArrayList<>();

        protected void setStocks(List<StockInfo> stocks) {
            this.stocks = stocks;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return stocks == null ? 0 : stocks.size();
        }

        @Override
        public Object getItem(int position) {
            return stocks == null ? null : stocks.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each row is inflated once, and its views are cached in an ItemHolder tag for reuse.
            ItemHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.ql_listview_qqbd, parent, false);

                holder = new ItemHolder();
                holder.titleView = convertView.findViewById(R.id.tv_listtitle);
                holder.priceView = convertView.findViewById(R.id.tv_listXz);
                holder.changeView = convertView.findViewById(R.id.tv_listtvFd);
                holder.changePercentView = convertView.findViewById(R.id.tv_listtvBFFd);
                holder.codeView = convertView.findViewById(R.id.tv_code);

                convertView.setTag(holder);
            } else {
                holder = (ItemHolder) convertView.getTag();
            }
            //set view
            StockInfo stockInfo = stocks.get(position);

            holder.titleView.setText(stockInfo.zqmc);
            holder.codeView.setText(stockInfo.zqdm);

            // Name and code are indented 15dp, converted to pixels for the screen density.
            holder.titleView.setPadding(DensityUtils.dpToPx(context, 15.0F), 0, 0, 0);
            holder.codeView.setPadding(DensityUtils.dpToPx(context, 15.0F), 0, 0, 0);

            StockItemData item = StringUtils.buildPriceItemByRef(context, stockInfo.now, stockInfo.yesterday, stockInfo.priceTimes, stockInfo.priceTimes);
            StockItemData changeItem = StringUtils.buildSignedItem(context, stockInfo.zd, stockInfo.priceTimes, stockInfo.priceTimes, true);
            StockItemData zdItem = StringUtils.buildSignedItem(context, stockInfo.zf, 2, 2, true);

            holder.priceView.setText(item.stockItem);
            holder.priceView.setTextColor(item.colorId);

            holder.changeView.setText(changeItem.stockItem);
            holder.changeView.setTextColor(changeItem.colorId);

            holder.changePercentView.setText(zdItem.stockItem + "%");
            // The percent text uses the absolute change's color, unlike the grid, which uses the
            // percent's color.
            holder.changePercentView.setTextColor(changeItem.colorId);

            return convertView;
        }

        class ItemHolder {
            public TextView titleView;
            public TextView priceView;
            public TextView changeView;
            public TextView changePercentView;
            public TextView codeView;
        }
    }

}
