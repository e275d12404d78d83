/*
 * Lists pending stock orders and lets the user cancel one. initAdapter builds header cells from
 * the "tra_股票撤单信息" configuration and records a field number for each column. Each time the
 * fragment becomes visible, queryPosition sends request 7. handleResultMessage turns a RecordSet
 * reply into OrderQueryInfo rows via parseOrderList and shows them in the list. showCancelDialog
 * builds a confirmation dialog, and its OK button sends the cancel request through cancelOrder. A
 * reply with arg1 28 closes the dialog and re-queries after one second. Horizontally scrolling
 * views registered with addScrollView scroll together.
 */
package app.trade.stock;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.feng.skin.manager.ThemeManager;

import com.datong.fz.R;
import com.sellalia.common.adapter.HistoryQueryAdapter;
import com.sellalia.common.app.IClickCallBack;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.bean.OrderBean;
import com.sellalia.common.bean.OrderQueryInfo;
import com.sellalia.common.bean.StockPosition;
import com.sellalia.common.view.LinkageHScrollView;
import com.sellalia.main.activity.SubMainActivity;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.StringUtils;

import trade.protocol.RecordSet;

import java.util.ArrayList;
import java.util.List;

/**
 * 股票 撤单
 */
public class WithdrawFragment extends BaseFragment implements LinkageHScrollView.ScrollListener {
    private static final String TAG = WithdrawFragment.class.getSimpleName();

    private LinkageHScrollView headerScroll;
    private LinearLayout columnContainer;
    private ListView listView;

    /**
     * Field numbers in header order. parseOrderList reads positions 0 to 10, so at least eleven
     * entries are required.
     */
    private List<Integer> columnKeys = new ArrayList<Integer>();
    /**
     * Cleared and refilled on every parse, then handed to a freshly built adapter.
     */
    private List<OrderQueryInfo> orderList = new ArrayList<OrderQueryInfo>();
    private int dividerColor;
    private int textColor;

    /**
     * Every view registered here follows the scroll offset of whichever one the user moves.
     */
    protected List<LinkageHScrollView> scrollViews = new ArrayList<LinkageHScrollView>();

    @Override
    public int getLayoutId() {
        return R.layout.ql_fragment_stock_withdraw;
    }

    public static WithdrawFragment newInstance(Bundle bundle) {
        WithdrawFragment f = new WithdrawFragment();
        f.setArguments(bundle);
        return f;
    }

    /**
     * Reads textColor and dividerColor, so findViews must have run first. Column keys are only
     * appended, so each extra call adds duplicate keys and duplicate header cells.
     */
    @Override
    public void initAdapter() {
        IniFile cfgFile = app.getTradeCfg();
        int cn = cfgFile.getInt("tra_股票撤单信息", "cn", 0);
        String key;
        String value;
        int filedKey = 0;
        // 列配置从 c2 开始读取
        for (int i = 1; i < cn; i++) {
            key = "c" + (i+1);
            value = cfgFile.getValue("tra_股票撤单信息", key, "");
            String s = StringUtils.extractToken(value, 1, ',');
            String element = StringUtils.extractToken(value, 3, ',');
            filedKey = StringUtils.parseIntAtIndex(element, 1, ':');
            columnKeys.add(filedKey);
            final TextView text = new TextView(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    screenWidth/5, LinearLayout.LayoutParams.MATCH_PARENT);
            text.setLayoutParams(params);
            text.setGravity(Gravity.CENTER);
            text.setText(s);
            text.setTextColor(textColor);
            text.setPadding(0, 15, 0, 15);
            text.setBackgroundColor(dividerColor);
            columnContainer.addView(text);
        }
    }

    @Override
    public void findViews() {
        // Theme colors are resolved once here and reused for every header cell.
        dividerColor = ThemeManager.getInstance().getColor(R.color.ql_divider);
        textColor = ThemeManager.getInstance().getColor(R.color.ql_text_main);
        View headerName = rootView.findViewById(R.id.tv_name);
        headerName.setBackgroundColor(dividerColor);
        headerScroll = rootView.findViewById(R.id.lhsv);
        // The header scroller is registered so it stays aligned with any other registered scroll
        // view.
        addScrollView(headerScroll);
        columnContainer = rootView.findViewById(R.id.ll_group);
        listView = rootView.findViewById(R.id.lv_stock_grid);
    }

    public void initBase() {
        if (getActivity() instanceof SubMainActivity) {
            ((SubMainActivity) getActivity()).showSpecialTitle("股票撤单", true);
        }
    }

    /**
     * Points the shared trade connection at this fragment's handler before sending, so the reply
     * comes back here.
     */
    private void queryPosition() {
        app.mTradegpNet.setHandler(handler);
        StockPosition stockPosition = new StockPosition();
        stockPosition.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        stockPosition.Pwd = app.gpAccountInfo.mBasicInfo.PassWord;
        // Request code 7 matches the arg1 value that handleResultMessage routes to parseOrderList.
        app.mTradegpNet.sendStockPosition(stockPosition, 7);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without this check, a hidden fragment would still send a query when resumed.
        // onHiddenChanged covers the case where it is shown again.
        if (!isHidden()) {
            initBase();
            queryPosition();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            initBase();
            queryPosition();
        }
    }

    /**
     * Moves the cursor to each row in turn. Some fields come from fixed record indices. The ones
     * shown as columns are read by position from columnKeys: position 4 is read as an int, the
     * others as strings.
     */
    public void parseOrderList(RecordSet msg) {
        orderList.clear();
        int count = msg.getRowCount();
        for (int i = 0; i < count; i++) {
            msg.moveToRow(i);
            OrderQueryInfo orderQueryInfoW = new OrderQueryInfo();
            orderQueryInfoW.hyName = msg.getString(26);
            orderQueryInfoW.kp = msg.getString(33);
            orderQueryInfoW.ycd = msg.getString(46);
            orderQueryInfoW.ycj = msg.getString(43);
            orderQueryInfoW.status = msg.getString(42);
            orderQueryInfoW.cjDate = msg.getString(69);
            orderQueryInfoW.cjTime = msg.getString(25);
            orderQueryInfoW.cjPrice = msg.getString(23);
            orderQueryInfoW.cjje = msg.getString(24);

            orderQueryInfoW.wtrq = msg.getString(35);
            orderQueryInfoW.market = msg.getInt(7);
            orderQueryInfoW.zqlbName = msg.getString(9);
            orderQueryInfoW.zqdm = msg.getString(8);
            orderQueryInfoW.mmmc = msg.getString(columnKeys.get(0));
            orderQueryInfoW.wtPrice = msg.getString(columnKeys.get(1));
            orderQueryInfoW.wtNum = msg.getString(columnKeys.get(2));
            orderQueryInfoW.cjNum = msg.getString(columnKeys.get(3));
            orderQueryInfoW.cdsl = msg.getInt(columnKeys.get(4));
            orderQueryInfoW.wtztname = msg.getString(columnKeys.get(5));
            orderQueryInfoW.wtDate = msg.getString(columnKeys.get(6));
            orderQueryInfoW.wtTime = msg.getString(columnKeys.get(7));
            orderQueryInfoW.wtbh = msg.getString(columnKeys.get(8));
            orderQueryInfoW.gdzh = msg.getString(columnKeys.get(9));
            orderQueryInfoW.scmc = msg.getString(columnKeys.get(10));
            orderList.add(orderQueryInfoW);
        }
        // A new adapter is created for each reply. It is given the same column keys so its cells
        // follow the header order.
        HistoryQueryAdapter adapter = new HistoryQueryAdapter(getActivity(), screenWidth, columnKeys, this);
        listView.setAdapter(adapter);
        adapter.setOrders(orderList);
    }

    @Override
    public void handleResultMessage(Message msg) {
        // what selects the outcome: -100 and 102 show a message, and 100 is a result whose arg1 is
        // the request code.
        DebugLog.logError(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
        switch (msg.what) {
            case -100:
                showMessageDialog((String) msg.obj);
                break;
            case 100:
                switch (msg.arg1) {
                    case 7:
                        if (msg.obj instanceof RecordSet) {
                            RecordSet msgObj = (RecordSet) msg.obj;
                            parseOrderList(msgObj);
                        }
                        break;
                    // The reply carries no data that is used. Success is reported, and the
                    // confirmation dialog opened by showConfirmDialog is closed.
                    case 28:
                        if (msg.obj instanceof RecordSet) {
                            RecordSet msgObj = (RecordSet) msg.obj;
                        }
                        Toast.makeText(context, "撤单成功", Toast.LENGTH_LONG).show();
                        currentDialog.cancel();
                        // Re-sends the order query one second later so the list reflects the
                        // cancellation.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                queryPosition();
                            }
                        }, 1 * 1000); // 延时1秒
                        break;

                    default:
                        break;
                }
                break;
            case 102:
                if (msg.obj instanceof String) {
                    showMessageDialog((String) msg.obj);
                }
                break;
            default:
                break;
        }
    }

    public void addScrollView(LinkageHScrollView scrollView) {
        scrollView.setOnScrollViewListener(this);
        scrollViews.add(scrollView);
    }

    /**
     * Scrolls every other registered view to the same x and y. The source view is skipped because
     * it is already at that offset.
     */
    @Override
    public void onScrollChanged(LinkageHScrollView scrollView, int x, int y, int oldx, int oldy) {
        for (LinkageHScrollView s : scrollViews) {
            if (scrollView != s) {
                s.smoothScrollTo(x, y);
            }
        }
    }

    /**
     * Builds one "label: value" line per field for the dialog body. Appending "" turns a null
     * field into the text "null" rather than failing.
     */
    public void showCancelDialog(OrderQueryInfo orderQueryInfo) {
        ArrayList<String> strings = new ArrayList<String>();
        strings.add("资金账号：" + app.gpAccountInfo.mBasicInfo.ZJZH);
        strings.add("股东账号：" + orderQueryInfo.gdzh + "");
        strings.add("委托编号：" + orderQueryInfo.wtbh + "");
        strings.add("委托状态：" + orderQueryInfo.wtztname + "");
        strings.add("证券代码：" + orderQueryInfo.zqdm + "");
        strings.add("证券名称：" + orderQueryInfo.zqlbName + "");
        strings.add("委托类别：" + orderQueryInfo.mmmc + "");
        strings.add("委托价格：" + orderQueryInfo.wtPrice + "");
        strings.add("委托数量：" + orderQueryInfo.wtNum + "");
        showConfirmDialog("委托撤单", "您确定要撤单吗？", strings, orderQueryInfo);
    }

    /**
     * Any dialog still showing is closed and dropped first, so currentDialog always refers to the
     * one created here.
     */
    public void showConfirmDialog(String title, String content, ArrayList<String> content2, final OrderQueryInfo qInfo) {
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.cancel();
            currentDialog.dismiss();
            currentDialog = null;
        }
        currentDialog = new DialogUtils(context, title, content, content2, false);
        currentDialog.show();
        currentDialog.setonClick(new IClickCallBack() {
            @Override
            public void onClickOk() {
                cancelOrder(qInfo);
            }

            @Override
            public void onClickCancel() {
                currentDialog.dismiss();
            }
        });
    }

    /**
     * Identifies the order by account, shareholder account, market, order number and order date.
     * The reply arrives through the handler set just before sending.
     */
    public void cancelOrder(OrderQueryInfo orderQueryInfo) {
        app.mTradegpNet.setHandler(handler);
        OrderBean orderBean = new OrderBean();
        orderBean.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        orderBean.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;

        orderBean.gdzh = orderQueryInfo.gdzh;
        orderBean.market = orderQueryInfo.market;
        orderBean.wtbh = orderQueryInfo.wtbh;
        orderBean.wtrq = orderQueryInfo.wtrq;
        app.mTradegpNet.sendOrderQuery(orderBean);
    }
}
