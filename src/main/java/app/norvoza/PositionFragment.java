/*
 * Shows the account's option positions in a table and lets the user pick one row; the picked row
 * is sent as JSON to the page passed to newInstance when that page is an NorvoZaFragment.
 * initAdapter builds the header from the trade config through initColumns, then initBase sends a
 * position request through app.mTradeqqNet. handleResultMessage takes the position RecordSet and
 * passes it to loadPositions, which builds orders. Rows whose exercise-profit field came back
 * empty go to requestQuotes, and the quote reply, reaching handler2 directly or through onEvent,
 * fills that column in. loadPositions reads rows with the field keys that initColumns sets, so
 * initColumns has to run first.
 */
package app.norvoza;

import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import trade.protocol.QuoteRequests;
import trade.protocol.RecordSet;

import com.datong.fz.R;
import com.google.gson.Gson;
import com.sellalia.common.adapter.ViewHolder;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.base.BaseQueryFragment;
import com.sellalia.common.base.MessageParams;
import com.sellalia.common.bean.OrderQueryInfo;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.TradePosition;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DecimalUtil;
import com.sellalia.utils.StringUtils;
import com.sellalia.utils.WeakActivityHandler;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Lists option positions from a position query and lets one row be picked; the picked row goes to
 * the page given to newInstance when that page is an NorvoZaFragment.
 */
public class PositionFragment extends BaseQueryFragment {

    private static final String TAG = PositionFragment.class.getSimpleName();

    /**
     * Index into orders of the row marked selected, or -1 when none. Each loadPositions resets it,
     * and onColumnClick compares against it so a click on the same row is skipped.
     */
    private int selectedIndex = -1;
    /**
     * When set, loadPositions marks the new row with the same hydm and market as selected.
     */
    private OrderQueryInfo selectedInfo = null;
    /**
     * Static, so each newInstance call replaces the target for every instance. Code here acts on
     * it only when it is an NorvoZaFragment.
     */
    private static BaseFragment pageCallback;

    /**
     * Rows of the latest position reply, replaced by a new list on each loadPositions and null
     * until the first reply.
     */
    public List<OrderQueryInfo> orders;


    /**
     * Takes quote replies for the connection that requestQuotes points here. For what 100 and arg1
     * 36 it treats obj as a List of StockInfo. For each order whose hydm equals a quote's zqdm, it
     * writes an exercise-profit string into FiledList under the orderType key. Any exception, for
     * example a different obj type, is logged and skips the adapter refresh.
     */
    private WeakActivityHandler handler2 = new WeakActivityHandler((BaseActivity) getActivity()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            DebugLog.logInfo(TAG, "行情--->what:" + msg.what + " arg1:" + msg.arg1);

            if (msg.what == 100) {
                if (msg.arg1 == 36) {
                    try {
                        List<StockInfo> stockInfos = (List<StockInfo>) msg.obj;
                        for (OrderQueryInfo ex : orders) {
                            for (StockInfo info : stockInfos) {
                                if (TextUtils.equals(info.zqdm, ex.hydm)) {
                                    // xqPrice stays 0 when the position's price text did not parse
                                    // or, per the comment below, when the exercise order is at
                                    // market. In that case the quote's zxj is formatted with
                                    // priceTimes and parsed back instead; a failed parse leaves it
                                    // 0.
                                    float wtPrice = ex.xqPrice;
                                    if (wtPrice == 0) {//当行权委托为市价时，去当前行情价
                                        String value = DecimalUtil.formatFloatScaled((float) info.zxj, (int) info.priceTimes, (int) info.priceTimes);
                                        try {
                                            wtPrice = Float.parseFloat(value);
                                        } catch (Exception e) {
                                        }
                                    }
                                    // The queried value is used when present. Only an empty xqyk
                                    // is computed by calcProfit from the quote's titleNow and
                                    // VOLUNIT.
                                    String yk = ex.xqyk;
                                    if (TextUtils.isEmpty(ex.xqyk)) {//当行权盈亏字段没有从查询回来取当前行情价来计算盈亏
                                        yk = calcProfit(ex, wtPrice, (float) info.titleNow, info.VOLUNIT);
                                    }
                                    ex.FiledList.put(orderType, yk);
                                }
                            }
                        }
                        // Refreshes once after every matching row is written, not once per match.
                        adapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        DebugLog.logError(TAG, e.toString());
                    }
                }
            }

        }
    };

    /**
     * Points quote replies at handler2 before sending, so the reply reaches the loop that fills
     * the profit column. The same five flag values are sent for every listed code.
     */
    private void requestQuotes(List<StockInfo> list) {
        app.mHqNet.setHandler(handler2);
        List<Integer> flagList = new ArrayList<Integer>();
        flagList.add(9);
        flagList.add(10);
        flagList.add(19);
        flagList.add(170);
        flagList.add(188);
        for (StockInfo stockInfo : list) {
            DebugLog.logInfo(TAG, stockInfo.zqdm + " 市场：" + stockInfo.market);
        }
        QuoteRequests.requestStockList(app.mHqNet, list, flagList);
    }

    /**
     * 初始化表头
     */
    private void initColumns() {
        // Reads section opt_协议行权持仓. Key cn gives the column count: 0 when absent, which builds no
        // columns. Keys c1 to cn each hold a comma-separated entry; token 1 is the title, and
        // token 3, split on ':', yields the record field key.
        iniFile = app.getTradeCfg();
        int tabCount = iniFile.readInt("opt_协议行权持仓", "cn", 0);
        for (int i = 0; i < tabCount; i++) {
            String key = "c" + (i + 1);
            String tabTxt = iniFile.readString("opt_协议行权持仓", key, "");
            String title = StringUtils.extractToken(tabTxt, 1, ',');
            String str3 = StringUtils.extractToken(tabTxt, 3, ',');
            int filedKey = StringUtils.parseIntAtIndex(str3, 1, ':');
            DebugLog.logInfo(TAG, "filedKey:" + filedKey);

            // Entry c1 gets no header cell: its title labels nameView and its key becomes
            // sortType, which later reads each row's hyName. Every other entry adds one cell a
            // quarter of the screen wide and appends its key to columnIndexes in order, so cn 4
            // gives nameView plus three cells. Titles 可用数量, 浮动盈亏 and 行权盈亏 also store their keys in
            // columnCount, rowCount and orderType.
            if (i != 0) {
                TextView view = new TextView(context);
                view.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 4, ViewGroup.LayoutParams.MATCH_PARENT));
                view.setGravity(Gravity.CENTER);
                view.setText(title);
                view.setTextColor(getResources().getColor(R.color.text_gray));
                view.setTextSize(14);
                groupLayout.addView(view);
                if (TextUtils.equals(title, "可用数量")) {
                    columnCount = filedKey;
                }
                if (TextUtils.equals(title, "浮动盈亏")) {
                    rowCount = filedKey;
                }
                if (TextUtils.equals(title, "行权盈亏")) {
                    orderType = filedKey;
                }
                columnIndexes.add(filedKey);
            } else {
                sortType = filedKey;
                nameView.setText(title);
            }
        }
    }


    /**
     * 选中第一条并计算
     */
    private void selectFirst() {
        // Returns when detached, leaving the adapter untouched.
        if (getActivity() == null) {
            return;
        }
        // Row 0 is sent and marked only when the target is an NorvoZaFragment, so that page starts
        // with the first position filled in. Otherwise no row is marked unless loadPositions
        // matched selectedInfo.
        if (orders.size() > 0) {
            if (pageCallback instanceof NorvoZaFragment) {
                ((NorvoZaFragment) pageCallback).restoreOrderInfo(new Gson().toJson(orders.get(0)));
                orders.get(0).isSelected = true;
                selectedIndex = 0;
            }
        }
        adapter.setData(orders);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageParams messageParams) {
        // Passes every posted message to handler2 on the main thread; handler2 acts only on the
        // quote reply.
        if (handler2 != null) {
            if (messageParams.getMessage() != null) {
                handler2.handleMessage(messageParams.getMessage());
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        DebugLog.logInfo(TAG, "hidden:" + hidden);

        // Asks for positions again each time the fragment is shown, so the list reflects changes
        // made while it was hidden.
        if (!hidden && (pageCallback instanceof NorvoZaFragment)) {
            initBase();
        }
    }

    @Override
    public void initAdapter() {
        super.initAdapter();
        // Columns are read before the first request because the reply is decoded with the keys
        // they set.
        initColumns();

        if (pageCallback instanceof NorvoZaFragment) {
            initBase();
        }
    }

    /**
     * Sets the inherited handler on app.mTradeqqNet before sending, then asks for positions with
     * flag 2 using the account's ZJZH and PassWord. Called from initAdapter and again whenever the
     * fragment becomes visible.
     */
    public void initBase() {
        app.mTradeqqNet.setHandler(handler);
        TradePosition posRequest = new TradePosition();
        posRequest.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        posRequest.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        posRequest.flag = 2;
        app.mTradeqqNet.requestPositionUpdate(posRequest);
    }

    /**
     * Stores back in the static pageCallback before creating the fragment; no arguments bundle is
     * used.
     */
    public static PositionFragment newInstance(BaseFragment back) {
        pageCallback = back;
        return new PositionFragment();
    }

    @Override
    public void bindItem(ViewHolder holder, OrderQueryInfo item) {

    }

    @Override
    public void handleResultMessage(Message msg) {
        super.handleResultMessage(msg);
        DebugLog.logInfo(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
        // Among what 100 replies, arg1 8 with arg2 16 carries the position RecordSet. arg1 21
        // carries a RecordSet that goes straight to the NorvoZaFragment target's
        // onPermissionResult.
        if (msg.what == 100) {
            if (msg.arg1 == 8 && msg.arg2 == 16) {
                if (msg.obj instanceof RecordSet) {
                    loadPositions((RecordSet) msg.obj);
                }
            }
            if (msg.arg1 == 21) {
                if (pageCallback instanceof NorvoZaFragment) {
                    if (msg.obj instanceof RecordSet) {
                        ((NorvoZaFragment) pageCallback).onPermissionResult((RecordSet) msg.obj);
                    }
                }
            }
        }
    }

    private void loadPositions(RecordSet set) {
        // Returns before touching any state, so orders keeps the previous rows when the reply
        // lands after detach.
        if (getActivity() == null) {
            return;
        }
        int counts = set.getCount();
        selectedIndex = -1;
        orders = new ArrayList<>();
        List<StockInfo> list = new ArrayList<StockInfo>();
        for (int i = 0; i < counts; i++) {
            // getNumber(i) is called for its effect before the reads for row i; its result is not
            // kept.
            set.getNumber(i);
            OrderQueryInfo info = new OrderQueryInfo();
            info.hyName = set.getText(sortType).trim();
            info.FiledList.clear();
            // One trimmed text per header column, keyed by its field key. kysl, fdyk and xqyk
            // below read the same keys again, untrimmed.
            for (int filedKey : columnIndexes) {
                String text = set.getText(filedKey).trim();
                info.FiledList.put(filedKey, text);
            }
            info.kysl = set.getText(columnCount);
            info.fdyk = set.getText(rowCount);
            info.xqyk = set.getText(orderType);
            info.hydm = set.getText(736);
            info.wtPrice = set.getText(1801);
            info.gdzh = set.getText(190);
            info.market = set.getLength(22);
            info.hyType = set.getText(1704);
            info.hyTypeName = set.getText(1705);
            info.posType = set.getLength(1032);
            info.wtPrice = set.getText(1801);
            try {
                // A parse failure leaves xqPrice unchanged.
                info.xqPrice = Float.parseFloat(info.wtPrice);
            } catch (Exception e) {

            }
            // Field 263 falls back to 285 only when it is empty. A non-empty but unparsable value
            // skips the fallback and leaves cjjPrice unchanged.
            String cjjg = set.getText(263);
            try {
                if (TextUtils.isEmpty(cjjg)) {
                    cjjg = set.getText(285);
                }
                info.cjjPrice = Float.parseFloat(cjjg);
            } catch (Exception e) {

            }
            try {
                // Tries the numeric reading of 287 first. If that throws, the text is parsed, and
                // 0 is used when that fails too.
                info.hynum = set.getLength(287);
            } catch (Exception e) {
                String ccsl = set.getText(287);
                try {
                    info.hynum = Float.parseFloat(ccsl);
                } catch (Exception e1) {
                    info.hynum = 0;
                }
            }
            // Matches a previous selection by hydm and market, not by position, so it survives
            // reordering between replies.
            if (selectedInfo != null &&
                    TextUtils.equals(selectedInfo.hydm, info.hydm) && selectedInfo.market == info.market) {
                info.isSelected = true;
                selectedIndex = i;
            }

            orders.add(info);

            // no exercise profit from the query: request quotes to compute it
            if (TextUtils.isEmpty(info.xqyk)) {
                StockInfo stockInfo = new StockInfo();
                stockInfo.zqdm = info.hydm;
                // Market 1 maps to quote market 18 and any other value to 19; for example, market
                // 0 gives 19.
                stockInfo.market = info.market == 1 ? (byte) 18 : (byte) 19;
                list.add(stockInfo);
            }
        }
        // Selection and adapter refresh happen before the quote request, so rows show first and
        // the profit column fills in later. No request is sent when every row had xqyk.
        selectFirst();

        if (list.size() > 0) {
            requestQuotes(list);
        }
    }

    @Override
    protected void onColumnClick(int index) {
        super.onColumnClick(index);
        // A click on the row already selected does nothing, so the target is not sent the same row
        // again.
        if (selectedIndex == index) {
            return;
        }
        OrderQueryInfo info = orders.get(index);
        if (pageCallback instanceof NorvoZaFragment) {
            ((NorvoZaFragment) pageCallback).restoreOrderInfo(new Gson().toJson(info));
        }
        info.isSelected = true;
        // The old row is cleared through selectedIndex before that index is overwritten; with -1
        // there is nothing to clear.
        if (selectedIndex != -1) {
            orders.get(selectedIndex).isSelected = false;
        }
        adapter.setData(orders);
        selectedIndex = index;
    }
}
