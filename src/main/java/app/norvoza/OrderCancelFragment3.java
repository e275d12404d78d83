/*
 * Lists orders from a trade query configured by the opt_组合行权委托 group of the trade config and lets
 * the user cancel them. initAdapter reads the column layout and request ids, builds the header and
 * sends the first query through initBase; a reply with what 100 and arg1 equal to responseId fills
 * orderList in showOrders. Tapping a row toggles its buttons, and its cancel icon stores
 * selectedOrder and opens a confirm dialog whose confirm sends the cancel request. A cancel reply
 * shows the entrust number and re-queries a second later.
 */
package app.norvoza;

import android.os.Bundle;
import android.os.Message;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.datong.fz.R;
import com.sellalia.common.adapter.ViewHolder;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseOrderQueryFragment;
import com.sellalia.common.bean.DisEntrustBean;
import com.sellalia.common.bean.OrderQueryInfo;
import com.sellalia.common.bean.TradeBaseBean;
import com.sellalia.common.view.LinkageHScrollView;
import com.sellalia.common.view.OrderConfirmDialog;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.StringUtils;

import java.util.ArrayList;

import trade.protocol.RecordSet;

public class OrderCancelFragment3 extends BaseOrderQueryFragment {

    /**
     * Adapter position of the last tapped row, -1 before any tap; after a refresh it can point
     * past the end of orderList.
     */
    private int selectedRow = -1;
    /**
     * Written by CancelClickListener just before the confirm dialog opens and read by
     * cancelCallback when the user confirms.
     */
    private OrderQueryInfo selectedOrder;
    private int nameColumn;// 合约名称的列号
    private SparseArray<String> columnNames;

    /**
     * Both come from the func1 entry; initBase sends them with each query, and handleResultMessage
     * recognizes the query reply by arg1 equal to responseId.
     */
    private int funcId = 0, responseId = 0;

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Re-query whenever the fragment is shown again, so the list reflects the current orders.
        if (!hidden) {
            initBase();
        }
    }

    @Override
    public void initAdapter() {
        super.initAdapter();
        iniFile = app.getTradeCfg();
        columnNames = new SparseArray<>();

        String group = "opt_组合行权委托";
        // cn counts the c1..cN entries; with 0 the loop adds no columns and the query still goes
        // out.
        int count = iniFile.getInt(group, "cn", 0);
        String string = iniFile.getValue(group, "func1", "");
        funcId = StringUtils.parseIntAtIndex(string, 1, ',');
        responseId = StringUtils.parseIntAtIndex(string, 2, ',');

        for (int i = 0; i < count; i++) {
            int index = i + 1;
            String letter = "c" + index;
            string = iniFile.getValue(group, letter, "");
            // Each cN entry is comma separated: token 1 is the header text and token 3 holds a
            // colon-separated part whose field 1 is the record column number.
            String name = StringUtils.extractToken(string, 1, ',');
            String columnString = StringUtils.extractToken(string, 3, ',');
            int column = StringUtils.parseIntAtIndex(columnString, 1, ':');
            columnNames.put(column, name);
            // Entry c1 becomes the contract name column in the fixed name header; every later
            // entry adds a header cell and its column to selectedPositions. Example: cn of 3 gives
            // one name column plus two scrolling columns, each screenWidth/5 wide to match the
            // cells bindItem builds.
            if (i != 0) {
                // 初始化头部
                TextView tvName = new TextView(context);
                tvName.setLayoutParams(new LayoutParams(
                        screenWidth / 5, LayoutParams.MATCH_PARENT));
                tvName.setGravity(Gravity.CENTER);
                tvName.setText(name);
                tvName.setTextColor(getResources().getColor(R.color.text_gray));
                tvName.setTextSize(14);
                llGroup.addView(tvName);
                selectedPositions.add(column);
            } else {
                nameColumn = column;
                tvName.setText(name);
            }
        }
        // Sent only after the loop, because showOrders needs nameColumn and selectedPositions to
        // read the reply.
        initBase();
    }

    @Override
    public void bindItem(ViewHolder holder, OrderQueryInfo item) {
        LinearLayout llContainer = holder.getView(R.id.ll_group);
        // Row views are reused, so old cells are removed before new ones are added.
        llContainer.removeAllViews();
        addScrollView((LinkageHScrollView) holder.getView(R.id.lhsv));
        for (int i = 0, s = selectedPositions.size(); i < s; i++) {
            TextView clText = new TextView(context);
            clText.setLayoutParams(new LayoutParams(screenWidth / 5, LayoutParams.WRAP_CONTENT));
            clText.setGravity(Gravity.CENTER);
            int color = context.getResources().getColor(R.color.ql_text_main);
            int column = selectedPositions.get(i);
            clText.setTextColor(color);
            // FiledList is keyed by record column number and filled by showOrders for the same
            // selectedPositions, so every cell finds its value.
            clText.setText(item.FiledList.get(column));
            llContainer.addView(clText);
        }
        holder.getView(R.id.tv_name).setOnClickListener(new RowClickListener(holder.getPosition()));
        llContainer.setOnClickListener(new RowClickListener(holder.getPosition()));
        View ivBtnCancel = holder.getView(R.id.iv_right);
        // The listener keeps the item itself rather than its position, so the dialog describes the
        // order this row was bound to.
        CancelClickListener clickListener = new CancelClickListener(item);
        ivBtnCancel.setOnClickListener(clickListener);
    }

    @Override
    public void handleResultMessage(Message msg) {
        super.handleResultMessage(msg);
        DebugLog.logInfo("OrderCancelFragment", "what:" + msg.what + " arg1:" + msg.arg1);
        // what 100 carries a reply whose arg1 tells which request it answers; 102 and 106 report
        // the same state as an empty list; any other what reports empty only when no orders are
        // held.
        switch (msg.what) {
            case 100:
                if (msg.arg1 == responseId && msg.obj instanceof RecordSet) {
                    // 显示委托列表
                    listView.setVisibility(View.VISIBLE);
                    showOrders((RecordSet) msg.obj);
                } else if (msg.arg1 == 214
                        && msg.obj instanceof RecordSet) {
                    // This reply's field 20 is shown as the entrust number and the list is
                    // re-queried after 1000 ms.
                    RecordSet result = (RecordSet) msg.obj;
                    String entrustNo = result.getText(20);
                    showMessageDialog("委托编号:" + entrustNo);
                    handler.postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    initBase();
                                }
                            },
                            1000
                    );
                } else if (msg.arg1 == 4 && msg.obj instanceof RecordSet) {
                    // 撤单
                    RecordSet recordset = (RecordSet) msg.obj;

                    // arg1 4 is the value cancelOrder passes last to sendDisEntrustOpt, so this is
                    // the cancel reply; field 193 is the column showOrders reads as the entrust
                    // number, and the delayed re-query refreshes the list.
                    String entrustNo = recordset.getText(193);
                    showMessageDialog("委托编号:" + entrustNo);
                    handler.postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    initBase();
                                }
                            },
                            1000
                    );
                }
                break;

            case 102:
            case 106:
                showState(false, true);
                break;

            default:
                boolean orderListNull = orderList.isEmpty() || orderList == null;
                showState(false, orderListNull);
                break;
        }
    }

    /**
     * Runs on confirm in OrderConfirmDialog; the null check covers a confirm with no order picked.
     */
    private OrderConfirmDialog.ConfirmListener cancelCallback = new OrderConfirmDialog.ConfirmListener() {
        @Override
        public void onConfirm() {
            if (selectedOrder == null) return;
            cancelOrder(selectedOrder);
        }
    };


    /**
     * 显示委托
     */
    private void showOrders(RecordSet rs) {
        // A reply can arrive after the fragment has left its activity; then the list and adapter
        // are left untouched.
        if (getActivity() == null) {
            return;
        }

        orderList.clear();
        int count = rs.getCount();
        for (int j = 0; j < count; j++) {
            rs.getNumber(j);
            OrderQueryInfo info = new OrderQueryInfo();
            info.hyName = rs.getText(nameColumn).trim();// 合约名称
            info.FiledList.clear();
            // Only the configured columns are copied, each trimmed, keyed by column number for
            // bindItem.
            for (Integer col : selectedPositions) {
                info.FiledList.put(col, rs.getText(col).trim());
            }

            // These fixed columns, independent of the config, feed the confirm dialog lines and
            // the identifying fields of the cancel request.
            info.kp = rs.getText(219);// 开平
            info.wtPrice = rs.getText(185);// 委托价格
            info.wtNum = rs.getText(360);// 委托数量
            info.market = rs.getLength(22);// 市场
            info.wtbh = rs.getText(193);// 委托编号
            info.wtDate = rs.getText(237);// 委托日期
            info.wtTime = rs.getText(1336);// 委托时间

            info.ycd = rs.getText(757);// 预撤单
            info.xwh = rs.getText(1534);
            info.OrderXwh = rs.getText(1694);
            info.gdzh = rs.getText(190);// 股东账号
            info.zqdm = rs.getText(183);// 标的代码
            info.wtztname = rs.getText(242);// 委托状态名称
            info.hydm = rs.getText(736);// 合约代码

            orderList.add(info);
        }
        if (orderList != null && orderList.size() != 0) {
            showState(false, false);
        } else {
            showState(false, true);
        }
        adapter.setData(orderList);
    }

    /**
     * 查询委托
     */
    private void initBase() {
        QlMobileApp qlApp = app;
        // The trade connection belongs to the app, so the handler is set again before every
        // request to route the reply to this fragment.
        qlApp.mTradeqqNet.setHandler(handler);

        TradeBaseBean base = new TradeBaseBean();
        base.zjzh = qlApp.qqAccountInfo.mBasicInfo.ZJZH;
        base.tradePwd = qlApp.qqAccountInfo.mBasicInfo.PassWord;

        qlApp.mTradeqqNet.sendTradeBase(funcId, responseId, base);
    }

    /**
     * 发起撤单请求
     */
    private void cancelOrder(OrderQueryInfo item) {
        QlMobileApp qlApp = app;
        qlApp.mTradeqqNet.setHandler(handler);

        DisEntrustBean disEntrust = new DisEntrustBean();
        //发起撤单
        disEntrust.zjzh = qlApp.qqAccountInfo.mBasicInfo.ZJZH;
        disEntrust.tradePwd = qlApp.qqAccountInfo.mBasicInfo.PassWord;

        disEntrust.tradeMarket = item.market;
        disEntrust.wtbh = item.wtbh;
        disEntrust.wtDate = item.wtDate;
        disEntrust.xwh = item.xwh;
        disEntrust.OrderXwh = item.OrderXwh;
        disEntrust.gdzh = item.gdzh;
        // Reuses the identifying fields read in showOrders; the final 4 is the arg1 that
        // handleResultMessage matches for the cancel reply.
        qlApp.mTradeqqNet.sendDisEntrustOpt(disEntrust, 16, 4);
    }

    private class CancelClickListener implements View.OnClickListener {
        OrderQueryInfo o;

        public CancelClickListener(OrderQueryInfo order) {
            super();
            o = order;
        }

        @Override
        public void onClick(View v) {
            // Stored in the fragment so cancelCallback can find it; opening another row's dialog
            // overwrites it.
            selectedOrder = o;

            ArrayList<String> content = new ArrayList<>();
            Bundle data = new Bundle();
            data.putString("order_name", "撤单");
            content.add("资金账号：" + app.qqAccountInfo.mBasicInfo.ZJZH);
            content.add("股东账号：" + o.gdzh);
            content.add("委托编号：" + o.wtbh);
            content.add("委托状态：" + o.wtztname);
            content.add("合约代码：" + o.hydm);
            content.add("合约名称：" + o.hyName);
            content.add("标的代码：" + o.zqdm);
            content.add("委托价格：" + o.wtPrice);
            content.add("委托数量：" + o.wtNum);
            data.putStringArrayList("order_content", content);
            OrderConfirmDialog orderConfirmDialog = OrderConfirmDialog.newInstance(data);
            orderConfirmDialog.setConfirmListener(cancelCallback);
            orderConfirmDialog.show(getFragmentManager(), "orderConfirmDialog");
        }

    }

    private class RowClickListener implements View.OnClickListener {
        int position;

        public RowClickListener(int position) {
            super();
            this.position = position;

        }

        @Override
        public void onClick(View v) {
            OrderQueryInfo order = orderList.get(position);
            // Example: tapping row 2 shows its buttons and sets selectedRow to 2; tapping row 2
            // again hides them; tapping row 5 then shows row 5's buttons and clears row 2's flag,
            // if row 2 still exists in the refreshed list.
            if (selectedRow == position) {
                // 如果选的是同一行,则反转显示/隐藏按钮状态
                order.isShowBtn = !order.isShowBtn;
            } else {
                // 如果选的不是同一行,则原选择行为不选择,新选择行为选择
                order.isShowBtn = true;
                // 列表刷新后原选择行可能已不存在
                if (selectedRow != -1 && selectedRow < orderList.size()) {
                    OrderQueryInfo lastClicked = orderList.get(selectedRow);
                    lastClicked.isShowBtn = false;
                }
            }

            selectedRow = position;

            // Re-setting the data rebinds the rows so the changed isShowBtn flags reach the views.
            adapter.setData(orderList);
        }
    }
}
