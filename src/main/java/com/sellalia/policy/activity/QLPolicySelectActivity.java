/*
 * Shows one option underlying with its live quote above a grouped list of strategy rows. Each row
 * button opens either the trade screen or the login screen for the strategy it stands for.
 * initParams binds the views, and initListener reads the strategy labels and the holding flag from
 * ini files, builds policyRows and the sorted menuList, and calls initApp to attach the adapter,
 * so initParams must run before initListener. The entry area opens QLPolicyTitleActivity for a
 * result, and the returned position becomes selectedIndex. onResume then picks that menu entry,
 * registers this screen's handler and requests its quote, which arrives in onMessage and is shown
 * by bindQuote.
 */
package com.sellalia.policy.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import trade.protocol.QuoteRequests;

import com.datong.fz.R;
import com.sellalia.common.adapter.ViewHolder;
import com.sellalia.common.adapter.ItemViewTypeProvider;
import com.sellalia.common.adapter.GenericListAdapter;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.StockItemData;
import com.sellalia.common.bean.TypeTmenu;
import com.sellalia.login.LoginForGPActivity;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.DensityUtils;
import com.sellalia.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 程序说明：策略选择
 */
public class QLPolicySelectActivity extends BaseActivity {
    private static final String TAG = QLPolicySelectActivity.class.getSimpleName();
    private LinearLayout entryLayout;//进入所选择的期权
    private ListView policyList;
    private TextView nameView;//期权名称
    private TextView nowPriceView;//最新价
    private TextView zdView;//涨跌
    private TextView fdView;//幅度
    /**
     * Index into menuList, set from the picker's reply and read in initScreenMetrics; it only
     * picks the right entry while both screens sort the menu the same way.
     */
    private int selectedIndex = 0;//选择的标的物下标
    /**
     * Underlyings in the order built by sortMenuList; initListener replaces the whole content.
     */
    private List<TypeTmenu> menuList = new ArrayList<>();
    /**
     * Rows in display order; the adapter's position-based button mapping assumes exactly this
     * sequence of title and content rows.
     */
    private ArrayList<PolicyRow> policyRows = new ArrayList<>();
    /**
     * Stays null until initScreenMetrics finds a non-empty menuList; it is passed as the sub_index
     * extra on every strategy click.
     */
    private TypeTmenu selectedMenu = null;//选择的标的物对象数据
    /**
     * True when the HaveStock/isHave ini value is 1; it drops the first title and its row, which
     * shifts every later row up by two positions.
     */
    private boolean hasStock = false;//是否持有正股

    /**
     * Request code 100 pairs this launch with onActivityResult, though that method does not check
     * the code.
     */
    private View.OnClickListener entryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //进入标的物的选择列表
            startActivityForResult(new Intent(QLPolicySelectActivity.this, QLPolicyTitleActivity.class), 100);
        }
    };

    //初始化动态变化参数
    private void initScreenMetrics() {
        // With no underlyings nothing is shown and no quote is requested, and selectedMenu keeps
        // its previous value.
        if (menuList == null || menuList.size() == 0) {
            return;
        }
        try {
            // An out-of-range selectedIndex throws here and is only logged below, so the previous
            // name and quote stay on screen.
            selectedMenu = menuList.get(selectedIndex);
            //绑定期权名称
            nameView.setText(selectedMenu.name);
            // The handler is registered before the request so that the reply to requestMarketCode
            // reaches onMessage.
            final byte market = selectedMenu.market;
            final String code = selectedMenu.code;
            //注册handler
            app.mHqNet.setHandler(handler);
            // 使用注册的 handler 发送行情请求
            QuoteRequests.requestMarketCode(app.mHqNet, market, code);
        } catch (Exception e) {
            DebugLog.logError(TAG, e.toString());
        }
    }

    //初始化列表，完成UI显示
    private void initApp() {
        // Two row kinds. The left type is the layout id that convert later reads back from
        // viewHolder.layoutId, so both must name the same layouts, and the right type gives 1 or 2
        // for the same choice.
        final ItemViewTypeProvider<PolicyRow> itemViewTypeProvider = new ItemViewTypeProvider<PolicyRow>() {
            @Override
            public int getViewTypeCount() {
                return 2;
            }

            @Override
            public int getLeftViewType(int position, PolicyRow policyRow) {
                if (policyRow.isTitle) {
                    return R.layout.ql_item_listview_policy_title;
                } else {
                    return R.layout.ql_item_listview_policy_content;
                }
            }

            @Override
            public int getRightViewType(int position, PolicyRow policyRow) {
                if (policyRow.isTitle) {
                    return 1;
                } else {
                    return 2;
                }
            }
        };
        // Title rows get their text. Content rows get two buttons whose actions come from the row
        // position, not from the PolicyRow.
        GenericListAdapter<PolicyRow> policyAdapter = new GenericListAdapter<PolicyRow>(this, policyRows, itemViewTypeProvider) {
            @Override
            protected void convert(ViewHolder viewHolder, PolicyRow policyRow) {
                int layoutId = viewHolder.layoutId;
                if (layoutId == R.layout.ql_item_listview_policy_title) {
                    viewHolder.setText(R.id.tv_title, policyRow.title);
                } else if (layoutId == R.layout.ql_item_listview_policy_content) {
                    Button leftBtn = viewHolder.getView(R.id.btn_red);
                    leftBtn.setText(policyRow.leftButtonText);
                    int position = viewHolder.getPosition();
                    LinearLayout linearLayout = viewHolder.getView(R.id.ll_content);

                    // Every content row gets 10dp padding on three sides, and only the last row of
                    // each group also gets bottom padding: positions 1, 4 and 9 without stock, or
                    // 2 and 7 with stock.
                    int leftAndRightPadding = DensityUtils.dipToPx(appContext, 10);
                    if (!hasStock) {
                        if (position == 1 || position == 4 || position == 9) {
                            linearLayout.setPadding(leftAndRightPadding, leftAndRightPadding, leftAndRightPadding, leftAndRightPadding);
                        } else {
                            linearLayout.setPadding(leftAndRightPadding, leftAndRightPadding, leftAndRightPadding, 0);
                        }
                    } else if (position == 2 || position == 7) {
                        linearLayout.setPadding(leftAndRightPadding, leftAndRightPadding, leftAndRightPadding, leftAndRightPadding);
                    } else {
                        linearLayout.setPadding(leftAndRightPadding, leftAndRightPadding, leftAndRightPadding, 0);
                    }
                    Button rightBtn = viewHolder.getView(R.id.btn_green);
                    rightBtn.setText(policyRow.rightButtonText);

                    // index2 goes to the left button and index1 to the right, matching the
                    // titleList indices of that row's texts. For example, without stock position 3
                    // shows titleList 2 and 3, so left sends action 2 and right sends 3.
                    int index1 = 0;
                    int index2 = 0;
                    if (!hasStock) {
                        if (position == 1) {
                            index1 = 1;
                            index2 = 0;
                        } else if (position == 3) {
                            index1 = 3;
                            index2 = 2;
                        } else if (position == 4) {
                            index1 = 5;
                            index2 = 4;
                        } else if (position == 6) {
                            index1 = 7;
                            index2 = 6;
                        } else if (position == 7) {
                            index1 = 9;
                            index2 = 8;
                        } else if (position == 8) {
                            index1 = 11;
                            index2 = 10;
                        } else if (position == 9) {
                            index1 = 13;
                            index2 = 12;
                        } else {
                            index1 = 1;
                            index2 = 0;
                        }
                    } else {
                        // With stock the first title and row are absent, so each pair sits two
                        // positions earlier (titleList 2 and 3 are now at position 1). Every
                        // content position is matched here, so actions 0 and 1 are never produced
                        // with stock.
                        if (position == 1) {
                            index1 = 3;
                            index2 = 2;
                        } else if (position == 2) {
                            index1 = 5;
                            index2 = 4;
                        } else if (position == 4) {
                            index1 = 7;
                            index2 = 6;
                        } else if (position == 5) {
                            index1 = 9;
                            index2 = 8;
                        } else if (position == 6) {
                            index1 = 11;
                            index2 = 10;
                        } else if (position == 7) {
                            index1 = 13;
                            index2 = 12;
                        } else {
                            index1 = 1;
                            index2 = 0;
                        }
                    }
                    leftBtn.setOnClickListener(new PolicyActionListener(index2));
                    rightBtn.setOnClickListener(new PolicyActionListener(index1));
                }
            }
        };
        policyList.setAdapter(policyAdapter);
    }

    //操作监听
    private class PolicyActionListener implements View.OnClickListener {
        /**
         * Sent as visible_index. Only actions 0 and 1 can be diverted to the login screen.
         */
        private int action = 0;

        public PolicyActionListener(int action) {
            this.action = action;
        }

        @Override
        public void onClick(View view) {
            Intent intent = new Intent();
            intent.putExtra("visible_index", action);//显示页面下标
            intent.putExtra("sub_index", selectedMenu);//选择的标的物数据
            //处理策略
            if ((action == 0 || action == 1) && (!TextUtils.isEmpty(app.gpAccountInfo.mBasicInfo.NAME))) {
                // For actions 0 and 1, when gpAccountInfo has a name that differs from
                // qqAccountInfo's, isGpLogin is cleared and mTradegpNet's pending work is
                // cancelled, which sends the user to the login branch below.
                if (!TextUtils.equals(app.qqAccountInfo.mBasicInfo.NAME, app.gpAccountInfo.mBasicInfo.NAME)) {
                    app.isGpLogin = false;
                    app.mTradegpNet.cancelPending();
                }
            }
            // The login screen gets the same extras plus from_which_page 18. Any other action, or
            // an existing login, goes straight to QLPolicyTradeActivity.
            if ((action == 0 || action == 1) && (!app.isGpLogin)) {
                //如果当前选中的是交易中的策略 并且 没有登录 则跳转登录页面
                intent.setClass(QLPolicySelectActivity.this, LoginForGPActivity.class);
                intent.putExtra("from_which_page", 18);
                startActivity(intent);
            } else {
                //正常进入交易界面
                intent.setClass(QLPolicySelectActivity.this, QLPolicyTradeActivity.class);
                startActivity(intent);
            }
        }
    }

    //界面数据对象
    private class PolicyRow {
        /**
         * Title rows use only title; content rows use only the two button texts.
         */
        private boolean isTitle;
        private String title;
        private String leftButtonText;//左按钮标题
        private String rightButtonText;//右按钮标题

        public PolicyRow(boolean isTitle, String title, String leftButtonText, String rightButtonText) {
            this.isTitle = isTitle;
            this.title = title;
            this.leftButtonText = leftButtonText;
            this.rightButtonText = rightButtonText;
        }
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any RESULT_OK reply that carries data is accepted whatever the request code, and a
        // missing position extra falls back to 0. Android delivers this before onResume, which
        // then applies the new index.
        if (resultCode == Activity.RESULT_OK && data != null) {
            selectedIndex = data.getIntExtra("position", 0);
        }
    }

    @Override
    protected void onResume() {
        // Runs on every return to the screen, so the name is rebound and the quote requested again
        // each time.
        super.onResume();
        //初始化动态变化的参数
        initScreenMetrics();
    }

    @Override
    protected void initListener() {
        IniFile tradIniFile = app.getTradMIniFile();
        int totalNum = tradIniFile.getInt("policy", "num", 0);
        //判断是否持有正股
        if (app.getMIniFile().getInt("HaveStock", "isHave", 0) == 1) {
            hasStock = true;
        }
        //文字集合
        List<String> titleList = new ArrayList<>();
        // Entries filed1 to filedN are read in order, so titleList index N-1 holds the comma token
        // at index 1 of filedN.
        for (int i = 0; i < totalNum; i++) {
            String fieldStr = tradIniFile.getValue("policy", "filed" + (i + 1), "");
            String keyStr = StringUtils.extractToken(fieldStr, 1, ',');//第几项
            //存入集合
            titleList.add(keyStr);
        }
        // Cleared first so a repeated call does not add the menu entries twice.
        menuList.clear();
        menuList.addAll(sortMenuList(app.mTMenu.menuList));
        // Labels 0 and 1 are read only without stock, but labels 2 to 13 are always read, so a
        // policy/num below 14 throws IndexOutOfBoundsException in this block.
        if (!hasStock) {
            policyRows.add(new PolicyRow(true, "期现策略", "", ""));
            policyRows.add(new PolicyRow(false, "", titleList.get(0), titleList.get(1)));
        }
        policyRows.add(new PolicyRow(true, "投机策略", "", ""));
        policyRows.add(new PolicyRow(false, "", titleList.get(2), titleList.get(3)));
        policyRows.add(new PolicyRow(false, "", titleList.get(4), titleList.get(5)));
        policyRows.add(new PolicyRow(true, "套利策略", "", ""));
        policyRows.add(new PolicyRow(false, "", titleList.get(6), titleList.get(7)));
        policyRows.add(new PolicyRow(false, "", titleList.get(8), titleList.get(9)));
        policyRows.add(new PolicyRow(false, "", titleList.get(10), titleList.get(11)));
        policyRows.add(new PolicyRow(false, "", titleList.get(12), titleList.get(13)));
        //初始化列表，完成UI显示
        initApp();
    }

    @Override
    protected void initParams() {
        TextView title = findViewById(R.id.tv_title);
        title.setText("策略选择");
        entryLayout = findViewById(R.id.ll_entry);
        nameView = findViewById(R.id.tv_name);
        nowPriceView = findViewById(R.id.tv_nowPrice);
        zdView = findViewById(R.id.tv_zd);
        fdView = findViewById(R.id.tv_fd);
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        policyList = findViewById(R.id.lv_policy);
    }

    @Override
    protected void initOther() {
        entryLayout.setOnClickListener(entryClickListener);
    }

    //绑定报价信息
    private void bindQuote(StockInfo quote) {
        // Price is formatted and coloured against yesterday's value, passing priceTimes for both
        // scale arguments. The change uses the same scaling, while the percentage passes 2 and 2
        // and gets a percent sign appended.
        StockItemData nowItem = StringUtils.buildPriceItemByRef(appContext, quote.now, quote.yesterday, quote.priceTimes, quote.priceTimes);
        nowPriceView.setText(nowItem.stockItem);
        nowPriceView.setTextColor(nowItem.colorId);
        StockItemData zdItem = StringUtils.buildSignedItem(appContext, quote.zd, quote.priceTimes, quote.priceTimes, true);
        zdView.setText(zdItem.stockItem);
        zdView.setTextColor(zdItem.colorId);
        StockItemData zfItem = StringUtils.buildSignedItem(appContext, quote.zf, 2, 2, true);
        fdView.setText(zfItem.stockItem + "%");
        fdView.setTextColor(zfItem.colorId);
    }

    /**
     * Sorts underlyings into four groups, each in TypeTmenu's natural order: zqlb 5 on market 1,
     * other zqlb 5, remaining market 1, then everything else. Null entries and empty names are
     * dropped, and null or empty input gives an empty list. QLPolicyTitleActivity has the same
     * method, and the two must stay identical because a position chosen there indexes this list.
     */
    private List<TypeTmenu> sortMenuList(List<TypeTmenu> list) {
        List<TypeTmenu> result = new ArrayList<>();
        List<TypeTmenu> etfList = new ArrayList<>();
        List<TypeTmenu> ggzsList = new ArrayList<>();
        List<TypeTmenu> zsdgList = new ArrayList<>();
        List<TypeTmenu> zsqsList = new ArrayList<>();

        TypeTmenu target159919 = null;
        TypeTmenu target510300 = null;
        if (list != null && list.size() > 0) {
            for (TypeTmenu tmenu : list) {
                if (tmenu == null || StringUtils.isEmpty(tmenu.name)) {
                    continue;
                }
                // code must be non-null for zqlb 5 entries because equals is called on it.
                if (tmenu.zqlb == 5) {
                    if (tmenu.market == 1) {
                        etfList.add(tmenu);
                        if (tmenu.code.equals("510300")) {
                            target510300 = tmenu;
                        }
                    } else {
                        // 159919 is held aside instead of joining its group, so it can be placed
                        // after sorting.
                        if (tmenu.code.equals("159919")) {
                            target159919 = tmenu;
                        } else {
                            zsdgList.add(tmenu);
                        }
                    }
                } else if (tmenu.market == 1) {
                    zsqsList.add(tmenu);
                } else {
                    ggzsList.add(tmenu);
                }
            }
        }
        Collections.sort(etfList);
        // For example, a sorted etfList of 510050, 510300, 510500 becomes 510050, 510300, 159919,
        // 510500. With no 510300 entry, 159919 joins the second group and is sorted there.
        if (target159919 != null) {
            if (target510300 != null) {
                //159919 排在最后一个 510300 之后
                int targetPosition = -1;
                for (int i = 0; i < etfList.size(); i++) {
                    TypeTmenu typeTmenu = etfList.get(i);
                    if (typeTmenu != null && !StringUtils.isEmpty(typeTmenu.code)) {
                        if (TextUtils.equals("510300", typeTmenu.code)) {
                            targetPosition = i;
                        }
                    }
                }
                if (targetPosition != -1) {
                    if (targetPosition == etfList.size() - 1) {
                        etfList.add(target159919);
                    } else {
                        etfList.add(targetPosition + 1, target159919);
                    }
                }
            } else {
                zsdgList.add(target159919);
            }
        }
        Collections.sort(zsdgList);
        Collections.sort(zsqsList);
        Collections.sort(ggzsList);
        if (etfList.size() > 0) {
            result.addAll(etfList);
        }
        if (zsdgList.size() > 0) {
            result.addAll(zsdgList);
        }
        if (zsqsList.size() > 0) {
            result.addAll(zsqsList);
        }
        if (ggzsList.size() > 0) {
            result.addAll(ggzsList);
        }
        return result;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_policy_select);
    }

    @Override
    public void onMessage(Message msg) {
        DebugLog.logInfo(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
        // what 100 and 101 are handled the same way. Only arg1 10 with a StockInfo payload updates
        // the quote; anything else is logged and ignored.
        switch (msg.what) {
            case 100: { // 刷新报价
                if (msg.arg1 == 10) {
                    Object obj = msg.obj;
                    if (obj instanceof StockInfo) {
                        StockInfo quote = (StockInfo) msg.obj;
                        bindQuote(quote);
                    }
                }
            }
            break;
            case 101: {
                if (msg.arg1 == 10) {
                    Object obj = msg.obj;
                    if (obj instanceof StockInfo) {
                        StockInfo quote = (StockInfo) msg.obj;
                        bindQuote(quote);
                    }
                }
            }
            break;
        }
    }
}
