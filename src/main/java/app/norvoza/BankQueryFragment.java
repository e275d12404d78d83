/*
 * Shows a record list of bank operations in a table whose columns come from the trade config.
 * loadConfig picks a config section from the "isBank" argument and reads the column titles, the
 * field ids and the request's main and child type. initAdapter builds the header cells and the
 * adapter, then initBase sends the request over whichever account connection matches the stored
 * transfer type. The reply arrives in handleResultMessage and is filtered by what and childType.
 * showQueryResult then copies each record's fields into the adapter. All horizontal scrollers
 * registered through bindScrollView are kept at the same offset.
 */
package app.norvoza;

import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sellalia.utils.StringUtils;
import cn.feng.skin.manager.ThemeManager;

import com.datong.fz.R;
import com.sellalia.common.adapter.BankQueryAdapter;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.bean.BeakQueryInfo;
import com.sellalia.common.bean.TradeBaseBean;
import com.sellalia.common.view.LinkageHScrollView;
import com.sellalia.utils.IniFile;

import trade.protocol.RecordSet;
import trade.protocol.RequestBuilder;

import java.util.ArrayList;
import java.util.List;

public class BankQueryFragment extends BaseFragment implements LinkageHScrollView.ScrollListener {

    /**
     * Loaded from the app on the first loadConfig call and reused after that.
     */
    private IniFile tradeCfg = null;

    private int backgroundColor;
    private int textColor;
    private View itemView;
    private TextView nameView;
    private LinearLayout groupLayout;
    private LinkageHScrollView linkageView;
    private ListView listView;

    /**
     * Holds every horizontally linked scroller. bindScrollView adds to it and onScrollChanged
     * walks it. The header scroller joins in findViews.
     */
    protected List<LinkageHScrollView> scrollViews = new ArrayList<>();
    private BankQueryAdapter adapter;
    private int mainType;
    private int childType;
    private List<String> titles;
    private List<BeakQueryInfo> queryResults = new ArrayList<>();
    /**
     * Stays true when the fragment has no arguments.
     */
    private boolean isBank = true;
    /**
     * Field ids in column order, parallel to titles. Index 0 belongs to the fixed name column and
     * the rest to the scrolling columns.
     */
    private List<Integer> columnKeys = new ArrayList<>();

    public static BankQueryFragment newInstance(Bundle args) {
        BankQueryFragment ret = new BankQueryFragment();
        ret.setArguments(args);
        return ret;
    }

    @Override
    public int getLayoutId() {
        return R.layout.ql_fragment_bank_query;
    }

    private void loadConfig() {
        if (tradeCfg == null) tradeCfg = app.getTradeCfg();

        // If arguments are present but lack the "isBank" key, getBoolean returns false, so the
        // securities section is used.
        if (getArguments() != null) isBank = getArguments().getBoolean("isBank");
        titles = new ArrayList<>();
        List<Integer> columnNumbers = new ArrayList<>();
        columnKeys.clear();

        String title = (isBank ? "opt_银衍操作记录" : "opt_银证操作记录");
        // Column count comes from key "cn". It is 0 when missing, which leaves titles and
        // columnKeys empty.
        int count = tradeCfg.getInt(title, "cn", 0);
        String func1 = tradeCfg.getValue(title, "func1", "");
        // func1 is comma-separated, and its first two entries give the request's main and child
        // type. The child type is also used to filter replies in handleResultMessage.
        mainType = StringUtils.parseIntAtIndex(func1, 1, ',');
        childType = StringUtils.parseIntAtIndex(func1, 2, ',');
        // Keys are 1-based: with cn=3 the loop reads c1, c2 and c3. In each value, token 1 is the
        // column title and token 3 holds the field id before its ':'.
        for (int i = 1; i < count + 1; i++) {
            String key = "c" + i;
            String value = tradeCfg.getValue(title, key, "");
            String columnTitle = StringUtils.extractToken(value, 1, ',');
            String columnNumber = StringUtils.extractToken(value, 3, ',');
            int keyNumber = StringUtils.parseIntAtIndex(columnNumber, 1, ':');
            titles.add(columnTitle);
            columnKeys.add(keyNumber);
        }
    }

    @Override
    public void initAdapter() {
        loadConfig();

        itemView.setVisibility(View.VISIBLE);

        // Starts at 1 because column 0 goes into the fixed nameView below. Each other column gets
        // a header one fifth of the screen wide.
        for (int i = 1; i < columnKeys.size(); i++) {
            TextView tvTitle = new TextView(context);
            tvTitle.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 5, LinearLayout.LayoutParams.MATCH_PARENT));
            tvTitle.setGravity(Gravity.CENTER);
            tvTitle.setText(titles.get(i));
            tvTitle.setTextColor(textColor);
            tvTitle.setPadding(0, 15, 0, 15);
            tvTitle.setTextSize(16);
            tvTitle.setBackgroundColor(backgroundColor);
            tvTitle.setTextSize(14);
            groupLayout.addView(tvTitle);
        }
        if (titles != null && titles.size() > 0) {
            nameView.setText(titles.get(0));
            nameView.setTextSize(14);
        }
        // The adapter gets the same columnKeys, so row cells line up with the headers built above.
        adapter = new BankQueryAdapter(getActivity(), screenWidth, columnKeys, this);
        listView.setAdapter(adapter);

        // The request is sent only after the adapter exists, because showQueryResult writes
        // straight into it.
        initBase();
    }

    @Override
    public void findViews() {
        // initAdapter uses these colors and views, so findViews has to run first.
        backgroundColor = ThemeManager.getInstance().getColor(R.color.ql_divider);
        textColor = ThemeManager.getInstance().getColor(R.color.ql_text_main);
        nameView = rootView.findViewById(R.id.tv_name);
        nameView.setBackgroundColor(backgroundColor);

        linkageView = rootView.findViewById(R.id.lhsv);
        bindScrollView(linkageView);
        groupLayout = rootView.findViewById(R.id.ll_group);
        listView = rootView.findViewById(R.id.lv_query);
        itemView = rootView.findViewById(R.id.view_bank_list_item);
    }

    protected void initBase() {
        if (handler == null) initHandler();
        // The stored transfer type picks the account. "transfer_type_qq" with a trade login uses
        // the qq connection, and "transfer_type" with a gp login uses the gp one. Otherwise
        // nothing is sent and the list stays empty.
        String transferType = app.spUtils.getString("transferType");
        TradeBaseBean btInfo = new TradeBaseBean();
        btInfo.start = 1;
        btInfo.requesNum = 0;
        if (app.isTradeLogin && !StringUtils.isEmpty(transferType) && "transfer_type_qq".equals(transferType)) {
            // The handler is attached before sending so the reply reaches handleResultMessage.
            app.mTradeqqNet.setHandler(handler);
            btInfo.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
            btInfo.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
            RequestBuilder.sendTradeRequest(app.mTradeqqNet, btInfo, mainType, childType);
        } else if (app.isGpLogin && !StringUtils.isEmpty(transferType) && "transfer_type".equals(transferType)) {
            app.mTradegpNet.setHandler(handler);
            btInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
            btInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
            RequestBuilder.sendTradeRequest(app.mTradegpNet, btInfo, mainType, childType);
        }
    }

    @Override
    public void handleResultMessage(Message msg) {
        // Only replies with what 100, an arg1 equal to the configured childType and a RecordSet
        // payload are shown. Everything else is ignored.
        if (msg.what == 100 && msg.arg1 == childType && msg.obj instanceof RecordSet) {
            showQueryResult((RecordSet) msg.obj);
        }
    }

    private void showQueryResult(RecordSet set) {
        // Skips results that arrive after the fragment has been detached.
        if (getActivity() == null) return;
        int count = set.getCount();
        for (int i = 0; i < count; i++) {
            // Called for each index before that record's fields are read with getText.
            set.getNumber(i);

            BeakQueryInfo info = new BeakQueryInfo();
            info.FiledList.clear();
            // Each cell is stored under its field id, in the order of columnKeys.
            for (int j = 0; j < columnKeys.size(); j++) {
                int value = columnKeys.get(j);
                info.FiledList.put(value, set.getText(value));
            }
            queryResults.add(info);
        }
        // New records are appended to queryResults, so the adapter receives everything collected
        // so far.
        adapter.setData(queryResults);
    }

    /**
     * 增加滚动视图，加入联动列表
     *
     * @param scrollView 要联动的滚动视图
     */
    public void bindScrollView(LinkageHScrollView scrollView) {
        // Registers this fragment as the scroll listener and adds the view to the linked group.
        scrollView.setOnScrollViewListener(this);
        scrollViews.add(scrollView);
    }

    /**
     * contentview的滚动事件出发，通知titleview和其他的下面的view同时滚动。
     */
    @Override
    public void onScrollChanged(LinkageHScrollView scrollView, int x, int y, int oldx, int oldy) {
        for (LinkageHScrollView scrollViewItem : scrollViews) {
            // Every other linked view moves to the same offsets. The source is skipped because it
            // is already there.
            if (scrollView != scrollViewItem) {
                scrollViewItem.smoothScrollTo(x, y);
            }
        }
    }
}
