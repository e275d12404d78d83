/*
 * Lists orders returned by a query whose function number, result code and columns come from the
 * "opt_行权委托" section of the trade config, and lets the user cancel one. initAdapter builds the
 * header and fills selectedPositions, then initBase sends the query on the trade connection with
 * this fragment's handler. The reply reaches handleResultMessage, and fillOrders turns each record
 * row into an OrderQueryInfo for bindItem. Tapping a row toggles its buttons, and the cancel
 * button opens a confirm dialog whose callback calls cancelOrder through pendingCancelInfo. A
 * cancel reply shows a dialog and re-runs the query after one second.
 */
package app.norvoza;

import android.os.Bundle;
import android.os.Message;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import trade.protocol.RecordSet;

import com.datong.fz.R;
import com.sellalia.common.adapter.ViewHolder;
import com.sellalia.common.base.BaseOrderQueryFragment;
import com.sellalia.common.bean.DisEntrustBean;
import com.sellalia.common.bean.OrderQueryInfo;
import com.sellalia.common.bean.TradeBaseBean;
import com.sellalia.common.view.LinkageHScrollView;
import com.sellalia.common.view.OrderConfirmDialog;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.StringUtils;

import java.util.ArrayList;

public class OrderCancelFragment2 extends BaseOrderQueryFragment {

    /**
     * Maps each configured field key to its header name, and a repeated key keeps the last name.
     */
    private SparseArray<String> columnNames;
    /**
     * The row chosen in the cancel dialog. CancelClickListener sets it and cancelConfirmCallback
     * reads it, because the dialog's listener takes no arguments. It is not cleared after use.
     */
    private OrderQueryInfo pendingCancelInfo;
    /**
     * Field key of the first configured column. Its value fills hyName for each row instead of a
     * scrolling cell.
     */
    private int nameColumnKey;
    /**
     * Index in orderList of the row whose buttons were last toggled, or -1 for none. fillOrders
     * resets it because a new result may have fewer rows.
     */
    private int expandedPosition2 = -1;
    /**
     * Both values come from the func1 entry in initAdapter. initBase sends them, and
     * handleResultMessage matches a reply's arg1 against queryResultCode.
     */
    private int queryFuncNo = 0;    //查询功能号
    private int queryResultCode = 0;    //查询结果标识

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Re-sends the query each time the fragment becomes visible again.
        if (!hidden) {
            initBase();
        }
    }

    @Override
    public void initAdapter() {
        super.initAdapter();
        iniFile = app.getTradeCfg();
        columnNames = new SparseArray<>();
        // With no cn entry the count is 0, so no header cells or keys are set up and nameColumnKey
        // stays 0.
        int columnCount = iniFile.getInt("opt_行权委托", "cn", 0);
        String funcConfig = iniFile.getValue("opt_行权委托", "func1", "");
        // The func1 entry is split on commas, and items 1 and 2 give the function number and the
        // result code expected back in arg1.
        queryFuncNo = StringUtils.parseIntAtIndex(funcConfig, 1, ',');
        queryResultCode = StringUtils.parseIntAtIndex(funcConfig, 2, ',');
        for (int i = 0; i < columnCount; i++) {
            String indexString = "c" + (i + 1);
            String columnValue = iniFile.getValue("opt_行权委托", indexString, "");
            // Each cN entry is comma-separated. Token 1 is the header text, and token 3 is a
            // colon-separated pair whose item 1 is the record field key.
            String nameString = StringUtils.extractToken(columnValue, 1, ',');   //名字
            String keyIndexString = StringUtils.extractToken(columnValue, 3, ',');
            int filedKey = StringUtils.parseIntAtIndex(keyIndexString, 1, ':');
            columnNames.put(filedKey, nameString);
            // The first column goes to the fixed tv_name header. Each later column adds a header
            // cell and appends its key to selectedPositions, so that list's order is the on-screen
            // column order.
            if (i != 0) {
                TextView textView = new TextView(context);
                // Each cell is a fifth of the screen wide, the same width bindItem gives row cells
                // so they line up under the headers. At 1080 px that is 216 px.
                LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(screenWidth / 5, LinearLayout.LayoutParams.MATCH_PARENT);
                textView.setLayoutParams(textParams);
                textView.setGravity(Gravity.CENTER);
                textView.setText(nameString);
                textView.setTextColor(getResources().getColor(R.color.text_gray));
                textView.setTextSize(14);
                llGroup.addView(textView);
                selectedPositions.add(filedKey);
            } else {
                nameColumnKey = filedKey;
                tvName.setText(nameString);
            }
        }
        // Sent only after the columns are set, so the reply is parsed with the configured keys.
        initBase();
    }

    @Override
    public void bindItem(ViewHolder holder, OrderQueryInfo item) {
        LinearLayout layout = holder.getView(R.id.ll_group);
        //保证数据刷新后所有item清空
        layout.removeAllViews();
        // Hands this row's LinkageHScrollView to the base class's addScrollView on every bind.
        addScrollView((LinkageHScrollView) holder.getView(R.id.lhsv));
        int columnCount = selectedPositions.size();
        // Adds one cell per selected key, read from the row's FiledList in the same order as the
        // header cells.
        for (int i = 0; i < columnCount; i++) {
            TextView textView = new TextView(context);
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(screenWidth / 5, LinearLayout.LayoutParams.WRAP_CONTENT);
            textView.setLayoutParams(textParams);
            textView.setGravity(Gravity.CENTER);
            int color = context.getResources().getColor(R.color.ql_text_main);
            int selectKey = selectedPositions.get(i);
            textView.setTextColor(color);
            textView.setText(item.FiledList.get(selectKey));
            layout.addView(textView);
        }
        //合约与编号点击事件
        holder.getView(R.id.tv_name).setOnClickListener(new ExpandClickListener(holder.getPosition()));

        //点击整行弹出
        layout.setOnClickListener(new ExpandClickListener(holder.getPosition()));

        //撤单
        holder.getView(R.id.iv_right).setOnClickListener(new CancelClickListener(item));
    }

    @SuppressWarnings("all")
    @Override
    public void handleResultMessage(Message message) {
        super.handleResultMessage(message);
        DebugLog.logInfo("OrderCancelFragment", "what:" + message.what + " arg1:" + message.arg1);
        switch (message.what) {
            case 100:
                //行权委托
                if (message.arg1 == queryResultCode && message.obj instanceof RecordSet) {
                    listView.setVisibility(View.VISIBLE);
                    fillOrders((RecordSet) message.obj);
                    break;
                }
                //期权撤单
                if (message.arg1 == 214) {
                    if (message.obj instanceof RecordSet) {
                        RecordSet queryResult = (RecordSet) message.obj;
                        showMessageDialog("委托编号:" + queryResult.getText(20));
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                initBase();
                            }
                        }, 1000);
                    }
                } else if (message.arg1 == 4) {
                    if (message.obj instanceof RecordSet) {
                        RecordSet recordSet = (RecordSet) message.obj;
                        showMessageDialog("委托编号:" + recordSet.getText(193));
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                initBase();
                            }
                        }, 1000);
                    }
                }
                break;
            case 102:
            case 106:
                // These two message types pass true to showState whatever the list holds, while
                // the default case passes whether orderList is empty.
                showState(false, true);
                break;
            default:
                showState(false, orderList.isEmpty() || orderList == null);
                break;
        }
    }

    /**
     * Toggles the buttons of one row and keeps at most one row expanded. Trace: with row 2
     * expanded, tapping row 5 shows 5 and hides 2. Tapping 5 again hides it, and expandedPosition2
     * stays 5.
     */
    private class ExpandClickListener implements View.OnClickListener {

        int position;

        public ExpandClickListener(int pos) {
            this.position = pos;
        }

        @Override
        public void onClick(View view) {
            OrderQueryInfo item = orderList.get(position);
            if (expandedPosition2 == position) {
                item.isShowBtn = !item.isShowBtn;
            } else {
                item.isShowBtn = true;
                if (expandedPosition2 != -1) {
                    orderList.get(expandedPosition2).isShowBtn = false;
                }
            }
            expandedPosition2 = position;
            // Rebinding through setData is what makes the changed isShowBtn flags visible.
            adapter.setData(orderList);
        }
    }

    private class CancelClickListener implements View.OnClickListener {

        private OrderQueryInfo info;

        public CancelClickListener(OrderQueryInfo info) {
            this.info = info;
        }

        @Override
        public void onClick(View view) {
            // Stored before the dialog opens, because the confirm callback learns which row to
            // cancel only from this field.
            pendingCancelInfo = info;
            ArrayList<String> contents = new ArrayList<>();
            Bundle bundle = new Bundle();
            bundle.putString("order_name", "撤单");
            contents.add("资金账号：" + app.qqAccountInfo.mBasicInfo.ZJZH);
            contents.add("股东账号：" + info.gdzh);
            contents.add("委托编号：" + info.wtbh);
            contents.add("委托状态：" + info.wtztname);
            contents.add("合约代码：" + info.hydm);
            contents.add("合约名称：" + info.hyName);
            contents.add("标的代码：" + info.zqdm);
            contents.add("委托价格：" + info.wtPrice);
            contents.add("委托数量：" + info.wtNum);
            bundle.putStringArrayList("order_content", contents);
            OrderConfirmDialog orderConfirmDialog = OrderConfirmDialog.newInstance(bundle);
            orderConfirmDialog.setConfirmListener(cancelConfirmCallback);
            orderConfirmDialog.show(getFragmentManager(), "orderConfirmDialog");
        }
    }

    /**
     * 撤单确定回调
     */
    private OrderConfirmDialog.ConfirmListener cancelConfirmCallback = new OrderConfirmDialog.ConfirmListener() {
        @Override
        public void onConfirm() {
            // Returns early if a confirmation arrives before any row was chosen.
            if (pendingCancelInfo == null) {
                return;
            }
            cancelOrder(pendingCancelInfo);
        }
    };

    @SuppressWarnings("all")
    private void fillOrders(RecordSet recordSet) {
        // A fragment without an activity drops the reply and keeps the current list.
        if (getActivity() == null) {
            return;
        }
        orderList.clear();
        expandedPosition2 = -1;
        int count = recordSet.getCount();
        for (int i = 0; i < count; i++) {
            // getText reads from the current row, so moveTo must come first.
            recordSet.moveTo(i);
            OrderQueryInfo orderQueryInfo = new OrderQueryInfo();
            orderQueryInfo.hyName = recordSet.getText(nameColumnKey).trim();

            orderQueryInfo.FiledList.clear();
            // Only the selected keys are copied, trimmed, into FiledList. The fields below are
            // read untrimmed and feed the cancel dialog and cancelOrder.
            for (int j : selectedPositions) {
                orderQueryInfo.FiledList.put(j, recordSet.getText(j).trim());
            }
            orderQueryInfo.kp = recordSet.getText(219);
            orderQueryInfo.wtPrice = recordSet.getText(185);
            orderQueryInfo.wtNum = recordSet.getText(360);
            orderQueryInfo.market = recordSet.getLength(22);
            orderQueryInfo.wtbh = recordSet.getText(193);
            orderQueryInfo.wtDate = recordSet.getText(237);
            orderQueryInfo.wtTime = recordSet.getText(1336);
            orderQueryInfo.ycd = recordSet.getText(757);
            orderQueryInfo.xwh = recordSet.getText(1534);
            orderQueryInfo.OrderXwh = recordSet.getText(1694);
            orderQueryInfo.gdzh = recordSet.getText(190);
            orderQueryInfo.zqdm = recordSet.getText(183);
            orderQueryInfo.wtztname = recordSet.getText(242);
            orderQueryInfo.hydm = recordSet.getText(736);
            orderList.add(orderQueryInfo);
        }
        if (orderList == null || orderList.size() == 0) {
            showState(false, true);
        } else {
            showState(false, false);
        }
        adapter.setData(orderList);
    }

    /**
     * Points the trade connection's replies at this fragment's handler, then sends the configured
     * query with the account's ZJZH and password.
     */
    private void initBase() {
        app.mTradeqqNet.setHandler(handler);
        TradeBaseBean baseBean = new TradeBaseBean();
        baseBean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        baseBean.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        app.mTradeqqNet.sendTradeBase(queryFuncNo, queryResultCode, baseBean);
    }

    /**
     * Builds the cancel request from the identifying fields that fillOrders stored and sends it
     * with 16 and 4. The reply comes back through handleResultMessage.
     */
    private void cancelOrder(OrderQueryInfo info) {
        app.mTradeqqNet.setHandler(handler);
        DisEntrustBean disEntrustBean = new DisEntrustBean();
        disEntrustBean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        disEntrustBean.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        disEntrustBean.tradeMarket = info.market;
        disEntrustBean.wtbh = info.wtbh;
        disEntrustBean.wtDate = info.wtDate;
        disEntrustBean.xwh = info.xwh;
        disEntrustBean.OrderXwh = info.OrderXwh;
        disEntrustBean.gdzh = info.gdzh;
        app.mTradeqqNet.sendDisEntrustOpt(disEntrustBean, 16, 4);
    }
}
