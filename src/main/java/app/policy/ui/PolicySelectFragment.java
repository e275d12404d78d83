/*
 * Builds a strategy-trading screen with two parts: a header that shows one instrument's name and
 * live quote, and a list of strategy groups whose button labels come from the trade ini file.
 * initAdapter reads the config, sorts the instrument menus into policyMenus and fills items before
 * it installs the adapter. onResume then requests the quote for policyMenus[selectedIndex], and
 * handleResultMessage paints the reply. Tapping the header opens a picker whose result replaces
 * selectedIndex, and each strategy button opens the trade or login screen with its field index and
 * selectedMenu. hasStock decides which rows exist and is read again when rows are bound, so both
 * uses must agree.
 */
package app.policy.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sellalia.utils.StringUtils;

import com.datong.fz.R;
import com.sellalia.common.adapter.GenericListAdapter;
import com.sellalia.common.adapter.ItemViewTypeProvider;
import com.sellalia.common.adapter.ViewHolder;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.StockItemData;
import com.sellalia.common.bean.TypeTmenu;
import com.sellalia.login.LoginForGPActivity;
import com.sellalia.policy.activity.QLPolicyTitleActivity;
import com.sellalia.policy.activity.QLPolicyTradeActivity;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DensityUtils;
import com.sellalia.utils.IniFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import trade.protocol.QuoteRequests;

/**
 * <p/>
 * 策略交易
 */
public class PolicySelectFragment extends BaseFragment {
    private static final String TAG = PolicySelectFragment.class.getSimpleName();
    /**
     * Position in policyMenus of the instrument to quote; it is set from the picker result and
     * read by loadSelectedQuote.
     */
    private int selectedIndex = 0;
    private TextView titleView;
    private TextView backView;
    private LinearLayout entryLayout;
    private TextView nameView;
    private TextView nowPriceView;
    private TextView zdView;
    private TextView fdView;
    private ListView listView;
    private List<TypeTmenu> policyMenus = new ArrayList<>();
    /**
     * Rows shown by the list, titles and button pairs in display order; convert maps these row
     * positions back to field indexes.
     */
    private ArrayList<PolicyItem> items = new ArrayList<>();
    /**
     * Menu last picked by loadSelectedQuote; it stays null until a quote load reaches it, and it
     * is sent with every strategy button click.
     */
    private TypeTmenu selectedMenu = null;
    /**
     * True when the HaveStock/isHave ini value is 1; it drops the first strategy group, so every
     * later row sits two positions earlier.
     */
    private boolean hasStock = false;

    /**
     * 入口点击事件
     */
    private View.OnClickListener entryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Request code 100 is the one onActivityResult checks for the picked position.
            Intent intent = new Intent(getContext(), QLPolicyTitleActivity.class);
            startActivityForResult(intent, 100);
        }
    };

    /**
     * 排序
     */
    private List<TypeTmenu> sortPolicies(List<TypeTmenu> menuList) {
        // Orders menus as market-1 ETFs, then other ETFs, then market-1 stocks, then other stocks,
        // each group sorted by TypeTmenu's natural order; null menus and menus with empty names
        // are dropped, and null or empty input yields an empty list.
        List<TypeTmenu> returnMenuList = new ArrayList<>();
        List<TypeTmenu> stockList1 = new ArrayList<>();
        List<TypeTmenu> stockList2 = new ArrayList<>();
        List<TypeTmenu> etfList1 = new ArrayList<>();
        List<TypeTmenu> etfList2 = new ArrayList<>();

        TypeTmenu etfItem = null;
        TypeTmenu etf159919 = null;
        if (menuList != null && menuList.size() > 0) {
            for (TypeTmenu menu : menuList) {
                if (menu == null || StringUtils.isEmpty(menu.name))
                    continue;
                // zqlb 5 marks the ETF groups; every other menu falls into a stock group by its
                // market.
                if (menu.zqlb == 5) {
                    if (menu.market == 1) {
                        etfList1.add(menu);
                        if (menu.code.equals("510300")) {
                            etfItem = menu;
                        }
                    } else {
                        // 159919 is held out of etfList2 so it can be placed after 510300 below.
                        if (menu.code.equals("159919")) {
                            etf159919 = menu;
                        } else {
                            etfList2.add(menu);
                        }
                    }
                } else {
                    if (menu.market == 1) {
                        stockList1.add(menu);
                    } else {
                        stockList2.add(menu);
                    }
                }
            }
        }

        // Sorted before 159919 is inserted and not sorted again, so the inserted entry keeps its
        // place.
        Collections.sort(etfList1);

        // 159919 排在 510300 之后，没有 510300 时归入另一组
        if (etf159919 != null) {
            if (etfItem != null) {
                int index = -1;
                // The loop does not break, so index ends at the last 510300 entry; for example, a
                // sorted [A, 510300, B] becomes [A, 510300, 159919, B].
                for (int i = 0; i < etfList1.size(); i++) {
                    TypeTmenu item = etfList1.get(i);
                    if (item == null || StringUtils.isEmpty(item.code)) {
                        continue;
                    }
                    if (TextUtils.equals("510300", item.code)) {
                        index = i;
                    }
                }
                if (index != -1) {
                    if (index == etfList1.size() - 1) { // 510300 是最后一个
                        etfList1.add(etf159919);
                    } else {
                        etfList1.add(index + 1, etf159919);
                    }
                }
            } else {
                // etfList2 is sorted after this, so here 159919 just takes its natural sorted
                // place.
                etfList2.add(etf159919);
            }
        }

        Collections.sort(stockList1);
        Collections.sort(etfList2);
        Collections.sort(stockList2);

        if (etfList1.size() > 0) {
            returnMenuList.addAll(etfList1);
        }
        if (etfList2.size() > 0) {
            returnMenuList.addAll(etfList2);
        }
        if (stockList1.size() > 0) {
            returnMenuList.addAll(stockList1);
        }
        if (stockList2.size() > 0) {
            returnMenuList.addAll(stockList2);
        }
        return returnMenuList;
    }

    /**
     * 初始化适配器
     */
    private void initAdapter4() {
        // Title rows map to view type 1 and the title layout, content rows to type 2 and the
        // content layout; the type count of 2 must match these two cases.
        ItemViewTypeProvider typeProvider4 = new ItemViewTypeProvider<PolicyItem>() {
            @Override
            public int getRightViewType(int position, PolicyItem content) {
                if (content.isTitle) {
                    return 1;
                } else {
                    return 2;
                }
            }

            @Override
            public int getLeftViewType(int position, PolicyItem content) {
                if (content.isTitle) {
                    return R.layout.ql_item_listview_policy_title;
                } else {
                    return R.layout.ql_item_listview_policy_content;
                }
            }

            @Override
            public int getViewTypeCount() {
                return 2;
            }
        };

        GenericListAdapter<PolicyItem> adapter = new GenericListAdapter<PolicyItem>(getContext(), items, typeProvider4) {
            @Override
            protected void convert(ViewHolder holder, PolicyItem data) {
                // 填充数据
                int layoutId = holder.layoutId;
                // Branches on the layout the holder was inflated for, not on the item, so these
                // ids must match the ones getLeftViewType returns.
                if (layoutId == R.layout.ql_item_listview_policy_title) {// 标题
                    holder.setText(R.id.tv_title, data.title);
                } else if (layoutId == R.layout.ql_item_listview_policy_content) {// 列表内容
                    Button leftBtn = holder.getView(R.id.btn_red);
                    leftBtn.setText(data.leftText);

                    // 每组最后一项留出底部间距
                    int position = holder.getPosition();
                    LinearLayout ll_content = holder.getView(R.id.ll_content);
                    // Positions follow initAdapter's row order: without stock the groups end at
                    // rows 1, 4 and 9, and with stock at rows 2 and 7. Padding is set in both
                    // branches so a reused row view does not keep another row's bottom gap.
                    int padding = DensityUtils.dip2px(PolicySelectFragment.this.context, 10.0F);
                    if (!hasStock) {
                        if (position == 1 || position == 4 || position == 9) {
                            ll_content.setPadding(padding, padding, padding, padding);
                        } else {
                            ll_content.setPadding(padding, padding, padding, 0);
                        }
                    } else {
                        if (position == 2 || position == 7) {
                            ll_content.setPadding(padding, padding, padding, padding);
                        } else {
                            ll_content.setPadding(padding, padding, padding, 0);
                        }
                    }

                    // 添加点击事件
                    Button rightBtn = holder.getView(R.id.btn_green);
                    rightBtn.setText(data.rightText);
                    PolicyClickListener listener1;
                    PolicyClickListener listener2;
                    int rdIndex;
                    int grIndex;
                    // Maps the row position to the filedStrList indexes of its two button labels,
                    // so each button reports the ini field it shows. Without stock, row 4 is the
                    // second 投机 row, labelled from fields 4 and 5, and its buttons send 4 and 5;
                    // with stock the same row is at position 2. The final else covers only
                    // positions that hold no content row.
                    if (!hasStock) {
                        if (position == 1) {
                            rdIndex = 0;
                            grIndex = 1;
                        } else if (position == 3) {
                            rdIndex = 2;
                            grIndex = 3;
                        } else if (position == 4) {
                            rdIndex = 4;
                            grIndex = 5;
                        } else if (position == 6) {
                            rdIndex = 6;
                            grIndex = 7;
                        } else if (position == 7) {
                            rdIndex = 8;
                            grIndex = 9;
                        } else if (position == 8) {
                            rdIndex = 10;
                            grIndex = 11;
                        } else if (position == 9) {
                            rdIndex = 12;
                            grIndex = 13;
                        } else {
                            rdIndex = 0;
                            grIndex = 1;
                        }
                    } else {
                        if (position == 1) {
                            rdIndex = 2;
                            grIndex = 3;
                        } else if (position == 2) {
                            rdIndex = 4;
                            grIndex = 5;
                        } else if (position == 4) {
                            rdIndex = 6;
                            grIndex = 7;
                        } else if (position == 5) {
                            rdIndex = 8;
                            grIndex = 9;
                        } else if (position == 6) {
                            rdIndex = 10;
                            grIndex = 11;
                        } else if (position == 7) {
                            rdIndex = 12;
                            grIndex = 13;
                        } else {
                            rdIndex = 0;
                            grIndex = 1;
                        }
                    }

                    // New listeners are made on every bind so a reused button always carries the
                    // index of the row it now shows.
                    listener1 = new PolicyClickListener(rdIndex);
                    listener2 = new PolicyClickListener(grIndex);
                    leftBtn.setOnClickListener(listener1);
                    rightBtn.setOnClickListener(listener2);
                }
            }
        };
        listView.setAdapter(adapter);
    }

    /**
     * 加载策略交易数据
     */
    private void loadSelectedQuote() {
        // Nothing is requested until initAdapter has filled policyMenus.
        if (policyMenus == null || policyMenus.size() == 0) {
            return;
        }
        try {
            // 获取选中的菜单
            selectedMenu = policyMenus.get(selectedIndex);
            nameView.setText(selectedMenu.name);
            // 查询行情信息
            byte market = selectedMenu.market;
            String code = selectedMenu.code;
            // The handler is set before the request is sent so the reply for this code is
            // delivered to it.
            app.mHqNet.setHandler(handler);
            QuoteRequests.requestMarketCode(app.mHqNet, market, code);
        } catch (Exception e) {
            DebugLog.logError(TAG, e.toString());
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100 && resultCode == Activity.RESULT_OK && data != null) {
            // The picked position indexes policyMenus, sorted as the picker sorts its list;
            // onResume then shows it and requests its quote.
            selectedIndex = data.getIntExtra("position", 0);
        }
    }

    @Override
    public void onResume() {
        // Runs after onActivityResult when the picker returns, so the newly picked menu is loaded
        // here; the quote is also requested again each time the screen comes back.
        super.onResume();
        // 查询行情
        loadSelectedQuote();
    }

    @Override
    public void initAdapter() {
        titleView.setText("策略交易");
        IniFile tradMIniFile = app.getTradMIniFile();
        // policy/num says how many filedN entries to read; the rows below read indexes 0 to 13, so
        // fewer than 14 entries makes get throw.
        int policyNum = tradMIniFile.getInt("policy", "num", 0);
        IniFile mIniFile = app.getMIniFile();

        int isHaveStock = mIniFile.getInt("HaveStock", "isHave", 0);
        if (isHaveStock == 1) {
            hasStock = true;
        }
        List<String> filedStrList = new ArrayList<>();

        for (int i = 0; i < policyNum; i++) {
            // Keys count from 1 (filed1, filed2, …) while list indexes count from 0, so key filedN
            // lands at index N-1; only token 1 of each comma-separated value is kept as the button
            // label.
            String filedStr = tradMIniFile.getValue("policy", "filed" + (i + 1), "");
            filedStrList.add(StringUtils.extractToken(filedStr, 1, ','));
        }

        // Cleared first so that a repeated call does not duplicate menus.
        policyMenus.clear();
        policyMenus.addAll(sortPolicies(app.mTMenu.menuList));

        // This row order fixes the positions that convert's padding and index tables assume, so
        // the two must change together.
        if (!hasStock) {
            items.add(new PolicyItem(true, "期现策略", "", ""));
            items.add(new PolicyItem(false, "", filedStrList.get(0), filedStrList.get(1)));
        }
        items.add(new PolicyItem(true, "投机策略", "", ""));
        items.add(new PolicyItem(false, "", filedStrList.get(2), filedStrList.get(3)));
        items.add(new PolicyItem(false, "", filedStrList.get(4), filedStrList.get(5)));
        items.add(new PolicyItem(true, "套利策略", "", ""));
        items.add(new PolicyItem(false, "", filedStrList.get(6), filedStrList.get(7)));
        items.add(new PolicyItem(false, "", filedStrList.get(8), filedStrList.get(9)));
        items.add(new PolicyItem(false, "", filedStrList.get(10), filedStrList.get(11)));
        items.add(new PolicyItem(false, "", filedStrList.get(12), filedStrList.get(13)));
        // The adapter is built only after items is filled, and initBase wires the header click
        // last.
        initAdapter4();
        initBase();
    }

    @Override
    public void findViews() {
        titleView = rootView.findViewById(R.id.tv_title);
        backView = rootView.findViewById(R.id.tv_back);
        // The back control is shown only in SDK mode, where it closes the hosting activity.
        if (app.getIsOpenSdk()) {
            backView.setVisibility(View.VISIBLE);
            backView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });
        } else {
            backView.setVisibility(View.GONE);
        }
        entryLayout = rootView.findViewById(R.id.ll_entry);
        nameView = rootView.findViewById(R.id.tv_name);
        nowPriceView = rootView.findViewById(R.id.tv_nowPrice);
        zdView = rootView.findViewById(R.id.tv_zd);
        fdView = rootView.findViewById(R.id.tv_fd);
        listView = rootView.findViewById(R.id.lv_policy);
    }

    @Override
    public int getLayoutId() {
        return R.layout.ql_fragment_policy_select;
    }

    protected void initBase() {
        entryLayout.setOnClickListener(entryClickListener);
    }

    /**
     * 更新行情价格
     */
    private void updatePriceViews(StockInfo stockInfo) {
        // 现价
        StockItemData priceItem = StringUtils.buildPriceItemByRef(context, stockInfo.now, stockInfo.yesterday, stockInfo.priceTimes, stockInfo.priceTimes);
        nowPriceView.setText(priceItem.stockItem);
        nowPriceView.setTextColor(priceItem.colorId);
        // 涨跌
        StockItemData zdItem = StringUtils.buildSignedItem(context, stockInfo.zd, stockInfo.priceTimes, stockInfo.priceTimes, true);
        zdView.setText(zdItem.stockItem);
        zdView.setTextColor(zdItem.colorId);
        //涨幅
        StockItemData zfItem = StringUtils.buildSignedItem(context, stockInfo.zf, 2, 2, true);
        // The percentage uses a fixed 2 where the price fields use priceTimes, and it gets a %
        // appended.
        fdView.setText(zfItem.stockItem + "%");
        fdView.setTextColor(zfItem.colorId);
    }

    @Override
    public void handleResultMessage(Message msg) {
        // Both what 100 and what 101 update the header only when arg1 is 10 and obj is a
        // StockInfo; any other message is just logged.
        DebugLog.logInfo(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
        switch (msg.what) {
            case 100:
                if (msg.arg1 == 10) {
                    if (msg.obj instanceof StockInfo) {
                        StockInfo stockInfo = (StockInfo) msg.obj;
                        updatePriceViews(stockInfo);
                    }
                }
                break;
            case 101:
                if (msg.arg1 == 10) {
                    if (msg.obj instanceof StockInfo) {
                        StockInfo stockInfo = (StockInfo) msg.obj;
                        updatePriceViews(stockInfo);
                    }
                }
                break;
        }
    }

    /**
     * Holds the field index of the button it is attached to and opens the screen for that
     * strategy.
     */
    private class PolicyClickListener implements View.OnClickListener {
        private int index = 0;

        public PolicyClickListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            // visible_index is the field index; sub_index carries selectedMenu, which is null if
            // no quote load has picked a menu.
            intent.putExtra("visible_index", index);
            intent.putExtra("sub_index", selectedMenu);
            // Indexes 0 and 1 are the first strategy group's buttons. When the gp account has a
            // name that differs from the qq account's, the gp login is dropped and its pending
            // requests are cancelled, so the check below sends the user to log in again.
            if ((index == 0 || index == 1) && !TextUtils.isEmpty(app.gpAccountInfo.mBasicInfo.NAME)
                    && !TextUtils.equals(app.qqAccountInfo.mBasicInfo.NAME, app.gpAccountInfo.mBasicInfo.NAME)) {
                app.isGpLogin = false;
                app.mTradegpNet.cancelPending();
            }
            // Only indexes 0 and 1 need the gp login, and all other indexes go straight to the
            // trade screen; the login screen gets the same extras plus from_which_page 18.
            if ((index == 0 || index == 1) && !app.isGpLogin) {
                intent.setClass(getContext(), LoginForGPActivity.class);
                intent.putExtra("from_which_page", 18);
                startActivity(intent);
            } else {
                intent.setClass(getContext(), QLPolicyTradeActivity.class);
                startActivity(intent);
            }
        }
    }

    /**
     * One list row: title rows use only title, and content rows use only the two button labels.
     */
    private class PolicyItem {
        private boolean isTitle;
        private String title;
        private String leftText;
        private String rightText;

        public PolicyItem(boolean isTitle, String title, String leftText, String rightText) {
            this.isTitle = isTitle;
            this.title = title;
            this.leftText = leftText;
            this.rightText = rightText;
        }
    }
}
