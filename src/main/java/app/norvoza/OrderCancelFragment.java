/*
 * Shows the account's cancellable option orders and lets the user cancel one order, a merged
 * group, a checked batch or every listed order, then reacts to the trade connection's replies.
 * initAdapter loads a menu and builds the columns from the trade config, whose func1 entry sets
 * requestType and subType; refreshOrderList sends the query, and replies reach
 * handleResultMessage, which parses rows with parseStockOrders (type 146) or parseOptionOrders
 * (type 16). When configValue is 31 and singleCancelMode is false, filterSameContractItems merges
 * rows that share contract, price and open/close, and groupedOrders maps each shown row back to
 * all the orders behind it. Bulk cancels set suppressRefresh so that one delayed scheduleRefresh
 * stands in for per-reply refreshes. The "cancel then re-order" path sets isCancelOrder, waits for
 * reply 214, queries 221 for the cancelled quantity, and onCancelSucceeded saves a ZxStockInfo and
 * opens or signals the position screen.
 */
package app.norvoza;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sellalia.utils.StringUtils;
import cn.feng.skin.manager.ThemeManager;

import app.trade.model.PositionItem;

import com.datong.fz.R;
import com.google.gson.Gson;
import com.ql.widgetmodle.dialog.QlDialog;
import com.sellalia.common.adapter.ViewHolder;
import com.sellalia.common.app.IClickCallBack;
import com.sellalia.common.app.StatusEvent;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.base.BaseOrderQueryFragment;
import com.sellalia.common.base.MessageParams;
import com.sellalia.common.bean.DisEntrustBean;
import com.sellalia.common.bean.OrderQueryInfo;
import com.sellalia.common.bean.TMenu;
import com.sellalia.common.bean.TradePosition;
import com.sellalia.common.bean.TypeTmenu;
import com.sellalia.common.bean.ZxStockInfo;
import com.sellalia.common.view.LinkageHScrollView;
import com.sellalia.common.view.OrderConfirmDialog;
import com.sellalia.main.activity.SubMainActivity;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.PreferenceHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import trade.protocol.RecordSet;
import trade.protocol.RequestBuilder;
import app.net.connection.TaskExecutor;

/**
 * Fields such as orderList, adapter, selectedPositions, configValue, isCancelOrder, orderInfo and
 * expandedPosition are not declared here, so they come from BaseOrderQueryFragment or its
 * supertypes.
 */
public class OrderCancelFragment extends BaseOrderQueryFragment {

    private static final String TAG = "OrderCancelFragment";

    /**
     * Field key of the first configured column (c1), read as each row's name; set in
     * initTitleColumns and left at 0 when no columns are configured.
     */
    private int nameColumn;
    /**
     * Set when the right-arrow icon opens the confirm dialog and read by confirmCallback, which
     * does nothing while it is still null.
     */
    private OrderQueryInfo selectedOrder;//选中的委托
    /**
     * Index into orderList of the row whose buttons RowClickListener last toggled; -1 means none,
     * and both parsers reset it because a new result changes the indexes.
     */
    private int selectedRow = -1;

    /**
     * Created on the first checkbox click; holds the rows checked in batch mode and is emptied
     * after a batch cancel and whenever the fragment is shown again.
     */
    private List<OrderQueryInfo> checkedOrders;
    /**
     * True from the start of a bulk cancel until its delayed refresh runs, so 214 replies for the
     * individual orders do not each schedule another refresh.
     */
    private boolean suppressRefresh = false;

    /**
     * Rebuilt by filterSameContractItems on each parse; LinkedHashMap keeps first-seen order at
     * every level, so merged rows appear in the order their first order arrived.
     */
    private Map<String, Map<String, Map<String, List<OrderQueryInfo>>>> groupedOrders = new LinkedHashMap<>();//key为合约代码，value 按委托价格、开平分组

    /**
     * 是否是单独撤每一个委托
     */
    public boolean singleCancelMode = false;
    /**
     * Menu of codes and names used to fill a blank contract name by matching the row's security
     * code.
     */
    private TMenu tradeMenu = null;
    /**
     * Token at index 1 of the func1 config value; refreshOrderList only sends a query for 146 or
     * 16, so any other value leaves the list unloaded.
     */
    private int requestType = 0;
    /**
     * Token at index 2 of func1, passed along with each list query.
     */
    private int subType = 0;

    /**
     * 撤单成功后是否打开子页面
     */
    public boolean openedFromMain = false;

    /**
     * Uses the app's in-memory menu when it has entries, otherwise decodes the copy saved as JSON
     * under "txbj_menu", then builds the header and column keys.
     */
    @Override
    public void initAdapter() {
        super.initAdapter();
        if (app.mTMenu.menuList.size() <= 0) {
            tradeMenu = new Gson().fromJson(app.spUtils.getString2("txbj_menu"), TMenu.class);
        } else {
            tradeMenu = app.mTMenu;
        }

        initTitleColumns();
    }

    /**
     * Every row is clickable; the per-row listeners attached in bindItem decide what a tap does.
     */
    @Override
    protected boolean isItemClickable(View itemView, OrderQueryInfo item) {
        return true;
    }

    /**
     * Handles the cancel-all button and the batch button, whose current label is the only record
     * of which batch state it is in.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Cancel-all asks for confirmation first; see initBase.
            case R.id.btn_all_chedan:
                initBase();
                break;
            case R.id.btn_confirm_chedan:
                String butText = confirmButton.getText().toString();
                List<OrderQueryInfo> stockList = adapter.getItems();
                // The label decides the step, so changing either label text here means changing it
                // at both setText calls and in onHiddenChanged too.
                if (butText.equals("批量撤单")) {
                    if (stockList.size() > 0) {
                        // First press: collapse any expanded row, flag every row isShowBtn, clear
                        // all checks, and relabel the button so the next press confirms.
                        expandedPosition = -1;
                        for (OrderQueryInfo stockInfo : stockList) {
                            stockInfo.isShowBtn = true;
                            stockInfo.isCheckBox = false;
                        }
                    }
                    adapter.notifyDataSetChanged();
                    confirmButton.setText("确定撤单");
                } else if (butText.equals("确定撤单")) {
                    if (stockList.size() > 0) {
                        // Second press: undo the row flags and restore the label before sending,
                        // so the list is back in normal mode even when nothing was checked.
                        expandedPosition = -1;
                        for (OrderQueryInfo stockInfo : stockList) {
                            stockInfo.isShowBtn = false;
                            stockInfo.isCheckBox = false;
                        }
                    }
                    adapter.notifyDataSetChanged();
                    confirmButton.setText("批量撤单");
                    if (checkedOrders != null && checkedOrders.size() > 0) {
                        // Set before any send so that 214 replies arriving during the batch do not
                        // schedule refreshes of their own.
                        suppressRefresh = true;
                        for (OrderQueryInfo stockInfo : checkedOrders) {
                            // A checked merged row expands to all its orders; for example a row
                            // built from orders of 3 and 5 lots sends two cancel requests.
                            for (OrderQueryInfo order : ordersRepresentedBy(stockInfo)) {
                                cancelOrder(order);
                            }
                        }
                        // One delayed refresh covers the whole batch and clears suppressRefresh
                        // when it runs.
                        scheduleRefresh();

                        // Emptied only after the loop finishes, because the loop iterates over
                        // this same list.
                        checkedOrders.clear();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 撤销全部委托
     */
    public void initBase() {
        // With nothing listed the user gets a message and no request is sent.
        if (orderList == null || orderList.size() == 0) {
            showMessageDialog("无单可撤!");
        } else {
            //提示窗口
            showDialog("提示", "您确定撤销所有?", false);
            // The callbacks are attached to the static currentDialog immediately after showDialog,
            // so they apply to the dialog just opened.
            BaseFragment.currentDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    // Confirming cancels every displayed row, expanded through ordersRepresentedBy
                    // so merged rows cancel each underlying order, then schedules a single
                    // refresh.
                    suppressRefresh = true;
                    for (OrderQueryInfo orderInfo : orderList) {
                        for (OrderQueryInfo order : ordersRepresentedBy(orderInfo)) {
                            cancelOrder(order);
                        }
                    }
                    scheduleRefresh();
                }

                @Override
                public void onClickCancel() {
                    // Cancelling only closes the dialog; no state was changed.
                    BaseFragment.currentDialog.dismiss();
                }
            });

        }
    }

    /**
     * Shows the loading state and hides the list until a 100 or 102 reply in handleResultMessage
     * makes it visible again.
     */
    public void refreshOrderList() {
        showState(true, true);
        listView.setVisibility(View.GONE);
        // Points the connection's replies at this fragment's handler before sending, as every
        // request method here does.
        app.mTradeqqNet.setHandler(handler);

        TradePosition tradePosition = new TradePosition();
        tradePosition.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        tradePosition.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        // 146 goes through sendPositionOpt and 16 through RequestBuilder, both carrying the
        // account, password and subType.
        if (requestType == 146) {
            app.mTradeqqNet.sendPositionOpt(tradePosition, subType);
        } else if (requestType == 16) {
            RequestBuilder.sendTradeRequest(app.mTradeqqNet, tradePosition, requestType, subType);
        }
    }

    /**
     * Plain cancel: clearing isCancelOrder makes the 214 reply show "委托已发送成功" instead of starting
     * the status query used by cancel-and-reorder.
     */
    private void cancelOrder(OrderQueryInfo stockInfo) {
        isCancelOrder = false;
        sendCancelRequest(stockInfo);
    }

    /**
     * Returns every order a displayed row stands for. In merged mode it looks up contract, then
     * price, then open/close; if that group contains the row (the shown row is the group's first
     * order) the whole group is returned. Otherwise, including when singleCancelMode is set or any
     * lookup misses, it returns a one-item list. Example: orders A(3) and B(5) with the same
     * contract, price and kp show as row A with 8, and ordersRepresentedBy(A) gives [A, B].
     */
    private List<OrderQueryInfo> ordersRepresentedBy(OrderQueryInfo info) {
        if (configValue == 31 && !singleCancelMode) {
            Map<String, Map<String, List<OrderQueryInfo>>> priceMap = groupedOrders.get(info.hydm);
            Map<String, List<OrderQueryInfo>> kpMap = priceMap == null ? null : priceMap.get(info.wtPrice);
            List<OrderQueryInfo> group = kpMap == null ? null : kpMap.get(info.kp);
            if (group != null && group.contains(info)) {
                return group;
            }
        }
        List<OrderQueryInfo> single = new ArrayList<>();
        single.add(info);
        return single;
    }

    /**
     * Blank or whitespace-only text counts as 0; other text is trimmed and parsed as BigDecimal,
     * then intValue drops any fraction, so "2.9" gives 2; text that is not a number throws
     * NumberFormatException.
     */
    private int parseQuantity(String text) {
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(text.trim())) {
            return 0;
        }
        return new BigDecimal(text.trim()).intValue();
    }

    @Override
    public void bindItem(ViewHolder holder, OrderQueryInfo info) {
        // Cells are rebuilt on every bind; removeAllViews stops a recycled row from keeping the
        // previous item's cells.
        LinearLayout ll_group = holder.findView(R.id.ll_group);
        ll_group.removeAllViews();
        LinkageHScrollView lhsv = holder.findView(R.id.lhsv);
        // Registers this row's horizontal scroller with the shared list of linked scroll views.
        addScrollView(lhsv);
        // One cell per configured field key, each a fifth of the screen wide, so the cells follow
        // the same order as the header built in initTitleColumns.
        for (Integer key : selectedPositions) {
            TextView textView = new TextView(context);
            textView.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 5, ViewGroup.LayoutParams.WRAP_CONTENT));
            textView.setGravity(Gravity.CENTER);
            int textColor = isCheckMode ? ThemeManager.getInstance().getColor(R.color.horizontal_scroll_content) : ThemeManager.getInstance().getColor(R.color.ql_text_main);
            textView.setTextColor(textColor);
            textView.setText(info.FiledList.get(key));
            textView.setTextSize(isCheckMode ? 15 : 11);
            ll_group.addView(textView);
        }

        // In check mode the checkbox drives selection; otherwise tapping the name or cells toggles
        // the row's buttons and the right arrow opens the confirm dialog.
        if (checkMode != -1) {
            CheckBox checkBox = holder.findView(R.id.checkbox);
            checkBox.setOnClickListener(new CheckClickListener(info));
        } else {
            // The listener keeps the holder position taken at bind time and uses it as an index
            // into orderList.
            holder.findView(R.id.tv_name).setOnClickListener(new RowClickListener(holder.getPosition()));
            ll_group.setOnClickListener(new RowClickListener(holder.getPosition()));

            ImageView righTimageView = holder.findView(R.id.iv_right);
            righTimageView.setOnClickListener(new CheckClickListener(info));
        }

        // Flag 0 is a plain cancel, expanded to the row's whole merged group.
        holder.findView(R.id.action_revoke).setOnClickListener(v -> confirmCancelOrder(info, 0));

        Button action_alter = holder.findView(R.id.action_alter);
        // The follow-up label depends on the open/close text: buy-open and sell-open reorder the
        // same side, every other value offers closing.
        if (TextUtils.equals(info.kp, "买入开仓")) {
            action_alter.setText("撤单后再买入");
        } else if (TextUtils.equals(info.kp, "卖出开仓")) {
            action_alter.setText("撤单后再卖出");
        } else {
            action_alter.setText("撤单后再平仓");
        }

        // Exercise, lock and unlock orders get no cancel-then-reorder button.
        if (info.kp.contains("行权") || info.kp.contains("锁定") || info.kp.contains("解锁")) {
            action_alter.setVisibility(View.GONE);
        } else {
            action_alter.setVisibility(View.VISIBLE);
            action_alter.setOnClickListener(v -> confirmCancelOrder(info, 1));
        }
    }

    /**
     * Shows the action buttons for one row at a time. Tapping the same row again flips its flag;
     * tapping another row shows it and hides the previous one. Example: tap row 2, then row 5, and
     * row 2 is hidden, row 5 shown, and selectedRow becomes 5.
     */
    private class RowClickListener implements View.OnClickListener {
        private int rowIndex;

        public RowClickListener(int rowIndex) {
            this.rowIndex = rowIndex;
        }

        @Override
        public void onClick(View v) {
            OrderQueryInfo selectedOrder = orderList.get(rowIndex);

            if (selectedRow == rowIndex) {
                if (selectedOrder.isShowBtn) {
                    selectedOrder.isShowBtn = false;
                } else {
                    selectedOrder.isShowBtn = true;
                }
            } else {
                selectedOrder.isShowBtn = true;
                if (selectedRow != -1) {
                    orderList.get(selectedRow).isShowBtn = false;
                }
            }
            selectedRow = rowIndex;
            // Passing the list back to the adapter redraws the rows with their new flags.
            adapter.setData(orderList);
        }
    }

    /**
     * In check mode it is attached only to the row checkbox, so the cast to CheckBox holds;
     * otherwise it is attached to the right-arrow icon and opens the confirm dialog.
     */
    private class CheckClickListener implements View.OnClickListener {
        private OrderQueryInfo order;

        public CheckClickListener(OrderQueryInfo order) {
            this.order = order;
        }

        @Override
        public void onClick(View v) {
            if (checkMode != -1) {
                if (checkedOrders == null) {
                    checkedOrders = new ArrayList<>();
                }

                CheckBox cb_all = (CheckBox) v;
                // The checkbox state after the click decides whether the order joins or leaves the
                // batch, and isCheckBox stores that state on the item so redraws show it.
                if (cb_all.isChecked()) {
                    checkedOrders.add(order);
                } else {
                    checkedOrders.remove(order);
                }
                order.isCheckBox = cb_all.isChecked();
                adapter.notifyDataSetChanged();
            } else {
                // Kept in the field because confirmCallback runs later with no argument.
                selectedOrder = order;

                // Builds the details lines shown in the dialog from the account and the order's
                // fields.
                ArrayList<String> content = new ArrayList<>();
                Bundle bundle = new Bundle();
                bundle.putString("order_name", "撤单");
                content.add("资金账号：" + app.qqAccountInfo.mBasicInfo.ZJZH);
                content.add("股东账号：" + order.gdzh);
                content.add("委托编号：" + order.wtbh);
                content.add("委托状态：" + order.wtztname);
                content.add("合约代码：" + order.hydm);
                content.add("合约名称：" + order.hyName);
                content.add("标的代码：" + order.zqdm);
                content.add("委托价格：" + order.wtPrice);
                content.add("委托数量：" + order.wtNum);

                bundle.putStringArrayList("order_content", content);

                OrderConfirmDialog orderConfirmDialog = OrderConfirmDialog.newInstance(bundle);
                // Confirmation is handled by confirmCallback, shared by every dialog this listener
                // opens.
                orderConfirmDialog.setConfirmListener(confirmCallback);
                orderConfirmDialog.show(getFragmentManager(), "orderConfirmDialog");
            }
        }
    }

    /**
     * Cancels the order chosen in the details dialog. In merged mode the whole group with the same
     * contract, price and open/close is cancelled under suppressRefresh with one scheduled
     * refresh; any exception from the lookups is logged and reported with a toast. In other modes
     * one order is cancelled and its 214 reply schedules the refresh.
     */
    private OrderConfirmDialog.ConfirmListener confirmCallback = new OrderConfirmDialog.ConfirmListener() {
        @Override
        public void onConfirm() {
            if (selectedOrder == null) {
                return;
            }

            if (configValue == 31) {
                if (singleCancelMode) {
                    cancelOrder(selectedOrder);
                } else {
                    try {
                        String contractCode = selectedOrder.hydm;//合约代码
                        String contractPreice = selectedOrder.wtPrice;//委托价格
                        String kp = selectedOrder.kp;
                        // Each key is checked for empty text before lookup, and nothing is sent
                        // unless all three levels are found.
                        if (!TextUtils.isEmpty(contractCode)) {
                            Map<String, Map<String, List<OrderQueryInfo>>> stringListMap = groupedOrders.get(contractCode);
                            if (!TextUtils.isEmpty(contractPreice) && stringListMap.containsKey(contractPreice)) {
                                Map<String, List<OrderQueryInfo>> kpMap = stringListMap.get(contractPreice);
                                if (!TextUtils.isEmpty(kp) && kpMap.containsKey(kp)) {
                                    List<OrderQueryInfo> stockInfos = kpMap.get(kp);
                                    suppressRefresh = true;
                                    for (OrderQueryInfo stockInfo : stockInfos) {
                                        cancelOrder(stockInfo);
                                    }
                                    scheduleRefresh();
                                }
                            }
                        }
                    } catch (Exception e) {
                        DebugLog.logInfo(TAG, "orderConfirm: 撤单出现空指针异常" + e.getLocalizedMessage());
                        Toast.makeText(getActivity(), "撤单出现问题", Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                cancelOrder(selectedOrder);
            }
        }
    };

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Shown and logged in: collapse rows, reload, re-register the header scroller and reset
        // batch selection and label; any other case empties the scroll view list.
        if (app.isTradeLogin && !isHidden()) {
            expandedPosition = -1;
            refreshOrderList();
            addScrollView(scrollView);
            if (checkMode != -1) {
                if (checkedOrders != null) {
                    checkedOrders.clear();
                }
                confirmButton.setText("批量撤单");
            }
        } else {
            scrollViews.clear();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on resume only when logged in and visible, so a hidden fragment sends no query.
        if (app.isTradeLogin && !isHidden()) {
            refreshOrderList();
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageParams params) {
        // The event's fields are repacked into a Message: arg1 becomes what, arg3 becomes arg1 and
        // arg2 stays. Example: an event (1, 100, 146, 222) yields what 100, arg1 222, arg2 146,
        // which handleResultMessage sends to parseStockOrders.
        int msgType = params.getWhat();
        int msgType2 = params.getArg1();
        int what2 = params.getArg3();
        Object obj = params.getObj();
        Message message = new Message();
        message.arg1 = what2;
        message.arg2 = params.getArg2();
        message.obj = obj;
        message.what = msgType2;
        DebugLog.logInfo(TAG, "onEvent--->type:" + msgType + "--->[" + msgType2 + "," + what2 + "]");
        if (msgType == 1) {
            // Only type 1 events carrying the list replies (222 with 146, or 11 with 16) are
            // forwarded; & binds tighter than ||, so each pair is tested as a unit.
            if ((what2 == 222) & (params.getArg2() == 146) || (what2 == 11) & (params.getArg2() == 16)) {
                handleResultMessage(message);
            }
        }
    }

    @Override
    public void handleResultMessage(Message msg) {
        super.handleResultMessage(msg);
        DebugLog.logInfo(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
        // Any reply ends the loading indicator, including the one shown by cancelOrderWithLoading.
        dismissLoading();
        switch (msg.what) {
            case 100:
                // Type 16 list replies go to parseOptionOrders, type 146 list replies to
                // parseStockOrders; the other 146 codes below are cancel and order replies.
                if (msg.arg2 == 16) {
                    if (msg.arg1 == 11 && msg.obj instanceof RecordSet) {
                        listView.setVisibility(View.VISIBLE);
                        parseOptionOrders((RecordSet) msg.obj);
                    }
                } else if (msg.arg2 == 146) {
                    if ((msg.arg1 == 222) && (msg.obj instanceof RecordSet)) {
                        listView.setVisibility(View.VISIBLE);
                        parseStockOrders((RecordSet) msg.obj);
                        break;
                    }

                    if (msg.arg1 == 214) {//返回的委托信息;
                        if (msg.obj instanceof RecordSet) {
                            RecordSet queryResult = (RecordSet) msg.obj;
                            // Column 20 of the reply holds the order number used to look the order
                            // up in the follow-up 221 query.
                            String serialNumber = queryResult.getText(20);//委托编号
                            if (!suppressRefresh) {
                                scheduleRefresh();
                            }
                            if (isCancelOrder) {
                                // Cancel-and-reorder waits 500 ms on a TaskExecutor thread, not
                                // the main thread, before asking for order status.
                                TaskExecutor.getInstance().execute(() -> {
                                    //等待发送委托成功
                                    SystemClock.sleep(500);
                                    requestOrderStatus(serialNumber);//send 221
                                });
                            } else {
                                showMessageDialog("委托已发送成功");
                            }
                            break;
                        }
                    }

                    // An order reply carrying a String shows it as the order number and reloads
                    // the list.
                    if (msg.arg1 == 213) {//返回的委托信息;
                        if (msg.obj instanceof String) {
                            showDialog("委托已发送", String.format("委托编号:%s", msg.obj), true);
                            scheduleRefresh();
                        }
                        break;
                    }
                    // Scans the status rows for the one whose number matches orderInfo.wtbh and
                    // takes column 46 as the cancelled quantity; with no match an empty string is
                    // passed on.
                    if (msg.arg1 == 221) {//撤单时请求的 用于获取撤单数量的
                        if (isCancelOrder) {
                            if (msg.obj instanceof RecordSet) {
                                RecordSet queryResult = (RecordSet) msg.obj;
                                int cancelNum = queryResult.getCount();
                                String cancelSize = "";
                                for (int i = 0; i < cancelNum; i++) {
                                    // getText takes no row argument, so calling getNumber(i) first
                                    // is what moves each read to row i.
                                    queryResult.getNumber(i);
                                    String serialNumber = queryResult.getText(20);//委托编号
                                    if (TextUtils.equals(orderInfo.wtbh, serialNumber)) {
                                        cancelSize = queryResult.getText(46);
                                        break;
                                    }
                                }
                                onCancelSucceeded(cancelSize);
                            }
                        }
                    }
                }
                break;
            // An error reply still shows the list; a "结果集没有记录" message means an empty result, so
            // the list is cleared.
            case 102:
                listView.setVisibility(View.VISIBLE);
                showState(false, true);
                if (msg.obj instanceof String && ((String) msg.obj).contains("结果集没有记录")) {
                    if (adapter != null) {
                        orderList.clear();
                        adapter.setData(orderList);
                    }
                }
                // If the status query fails during cancel-and-reorder, the flow still continues
                // with an empty quantity.
                if (msg.arg1 == 221 && isCancelOrder) {
                    onCancelSucceeded("");
                }
                break;
            default:
                // Other replies only update the empty state from the current list.
                showState(false, orderList == null || orderList.isEmpty());
                break;
        }
    }

    /**
     * 撤单发送请求
     */
    private void sendCancelRequest(OrderQueryInfo info) {
        // Fills a cancel bean from the account and the order's own identifiers; 214 is the same
        // value the reply branch in handleResultMessage checks.
        app.mTradeqqNet.setHandler(handler);
        DisEntrustBean bean = new DisEntrustBean();
        bean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        bean.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        bean.tradeMarket = info.market;

        bean.wtbh = info.wtbh;
        bean.wtDate = info.wtDate;
        bean.xwh = info.xwh;
        bean.OrderXwh = info.OrderXwh;
        bean.gdzh = info.gdzh;
        DebugLog.logError("bean.gdzh" + bean.gdzh);
        app.mTradeqqNet.sendDisEntrust(bean, 214);
    }

    /**
     * 解析期权撤单查询结果(功能号146)
     */
    private void parseStockOrders(RecordSet result) {
        // Starts from an empty list and resets selection and expansion, since the old indexes no
        // longer match.
        orderList.clear();
        selectedRow = -1;
        expandedPosition = -1;
        int num = result.getCount();
        DebugLog.logInfo(TAG, "期权撤单 num:" + num);
        for (int i = 0; i < num; i++) {
            // Moves the record set to row i before the fixed-column reads below.
            result.getNumber(i);
            OrderQueryInfo info = new OrderQueryInfo();
            info.hyName = result.getText(nameColumn);
            // A blank name is replaced by the menu name whose code matches column 27.
            if (TextUtils.isEmpty(info.hyName) || TextUtils.isEmpty(info.hyName.trim())) {
                if (tradeMenu != null && tradeMenu.menuList.size() > 0) {
                    for (TypeTmenu typeTmenu : tradeMenu.menuList) {
                        if (result.getText(27).equals(typeTmenu.code)) {
                            info.hyName = typeTmenu.name;
                            info.FiledList.put(nameColumn, info.hyName);
                        }
                    }
                }
            }
            //公共字段
            for (int key : selectedPositions) {
                String value = result.getText(key).trim();
                // Column 30 gets an open/close suffix unless it already contains 开仓 or 平仓.
                // Example: "买入" with column 33 empty and column 32 "1" becomes "买入开仓"; flag "G"
                // blanks the value and gives "合约持仓调整"; a non-empty column 33 is appended instead.
                // info.kp is set only when column 30 is a configured column.
                if (key == 30) {
                    String kp = "开仓";
                    if (value.contains("开仓") || value.contains("平仓")) {
                        kp = "";
                    } else {
                        String bdname = result.getText(33);//备兑类型
                        if (StringUtils.isEmpty(bdname)) {
                            String opt_kpflag = result.getText(32);//开平标志
                            if ("1".equals(opt_kpflag)) {
                                kp = "开仓";
                            } else if ("2".equals(opt_kpflag)) {
                                kp = "平仓";
                            } else if ("G".equals(opt_kpflag)) {
                                kp = "合约持仓调整";
                                value = "";
                            } else {
                                kp = bdname;
                            }
                        } else {
                            kp = bdname;
                        }
                    }
                    value = value + kp;
                    info.kp = value;
                }

                // A blank column 26 is filled from the menu in the same way as the name.
                if (key == 26) {
                    if (TextUtils.isEmpty(value) || TextUtils.isEmpty(value.trim())) {
                        if (tradeMenu != null && tradeMenu.menuList.size() > 0) {
                            for (TypeTmenu typeTmenu : tradeMenu.menuList) {
                                if (typeTmenu.code.equals(result.getText(27))) {
                                    value = typeTmenu.name;
                                    info.hyName = value;
                                }
                            }
                        }
                    }
                }

                info.FiledList.put(key, value);
            }
            // These fields feed the cancel request, the details dialogs and the grouping keys,
            // read from fixed columns whatever the configured display columns are.
            info.wtPrice = result.getText(39);//委托价格
            info.wtNum = result.getText(38);//委托数量
            info.market = result.getLength(7);
            info.wtbh = result.getText(20);//委托编号
            info.wtDate = result.getText(21);//委托日期
            info.wtTime = result.getText(23);

            info.ycd = result.getText(46);

            info.bdname = result.getText(35);
            info.xwh = result.getText(62);//委托序号
            info.OrderXwh = result.getText(63);//委托原序号
            info.gdzh = result.getText(5);//股东代码

            info.zqdm = result.getText(27);//证券代码
            info.wtztname = result.getText(42);//委托状态

            info.hydm = result.getText(24);//合约代码
            orderList.add(info);
        }

        // Merging runs before the adapter gets the list, so the view only ever shows the merged
        // rows.
        if (configValue == 31 && !singleCancelMode) {
            filterSameContractItems();
        }

        if (orderList == null || orderList.size() == 0) {
            showState(false, true);
        } else {
            showState(false, false);
        }

        adapter.setData(orderList);
    }

    /**
     * 解析普通期权查询
     */
    private void parseOptionOrders(RecordSet recordSet) {
        // Same steps as parseStockOrders with this request type's column numbers: 183 for the
        // security code, 220 for open/close, 1998 and 1750 for the suffix decision.
        orderList.clear();
        selectedRow = -1;
        expandedPosition = -1;
        int num = recordSet.getCount();
        DebugLog.logInfo(TAG, "期权撤单 num:" + num);
        for (int i = 0; i < num; i++) {
            recordSet.getNumber(i);
            OrderQueryInfo info = new OrderQueryInfo();
            info.hyName = recordSet.getText(nameColumn);
            if (TextUtils.isEmpty(info.hyName) || TextUtils.isEmpty(info.hyName.trim())) {
                if (tradeMenu != null && tradeMenu.menuList.size() > 0) {
                    for (TypeTmenu typeTmenu : tradeMenu.menuList) {
                        if (recordSet.getText(183).equals(typeTmenu.code)) {
                            info.hyName = typeTmenu.name;
                            info.FiledList.put(nameColumn, info.hyName);
                        }
                    }
                }
            }
            //公共字段
            for (int key : selectedPositions) {
                String value = recordSet.getText(key).trim();
                // The raw value is stored first; for column 220 it is then overwritten with the
                // value plus suffix.
                info.FiledList.put(key, value);
                if (key == 220) {
                    String kp = "开仓";
                    if (value.contains("开仓") || value.contains("平仓")) {
                        kp = "";
                    } else {
                        String bdname = recordSet.getText(1998);//备兑类型
                        if (StringUtils.isEmpty(bdname)) {
                            String opt_kpflag = recordSet.getText(1750);//开平标志
                            if ("1".equals(opt_kpflag)) {
                                kp = "开仓";
                            } else if ("2".equals(opt_kpflag)) {
                                kp = "平仓";
                            } else if ("G".equals(opt_kpflag)) {
                                kp = "合约持仓调整";
                                value = "";
                            } else {
                                kp = bdname;
                            }
                        } else {
                            kp = bdname;
                        }
                    }
                    value = value + kp;
                    info.FiledList.put(key, value);
                }
            }
            // info.kp keeps the raw column 220 text, while FiledList holds the suffixed text that
            // onCancelSucceeded reads for this request type.
            info.kp = recordSet.getText(220);
            info.wtPrice = recordSet.getText(185);//委托价格
            info.wtNum = recordSet.getText(360);//委托数量
            info.market = recordSet.getLength(22);
            info.wtbh = recordSet.getText(193);//委托编号
            info.wtDate = recordSet.getText(237);//委托日期
            info.wtTime = recordSet.getText(238);

            info.ycd = recordSet.getText(757);

            info.xwh = recordSet.getText(296);//委托序号
            info.OrderXwh = recordSet.getText(1766);//委托原序号
            info.gdzh = recordSet.getText(190);//股东代码

            info.zqdm = recordSet.getText(183);//证券代码
            info.wtztname = recordSet.getText(242);//委托状态

            info.hydm = recordSet.getText(736);//合约代码
            orderList.add(info);
        }

        if (configValue == 31 && !singleCancelMode) {
            filterSameContractItems();
        }

        if (orderList == null || orderList.size() == 0) {
            showState(false, true);
        } else {
            showState(false, false);
        }

        adapter.setData(orderList);
    }

    private void initTitleColumns() {
        // Reads the "opt_期权撤单信息" section: cn is the column count (0 when absent) and func1
        // supplies requestType and subType.
        iniFile = app.getTradeCfg();
        int columnCount = iniFile.getInt("opt_期权撤单信息", "cn", 0);
        String valueF = iniFile.getValue("opt_期权撤单信息", "func1", "");
        requestType = StringUtils.parseIntAtIndex(valueF, 1, ',');
        subType = StringUtils.parseIntAtIndex(valueF, 2, ',');
        // Each cN entry gives the title as token 1, and the number after ':' inside token 3 as the
        // field key. Example: with cn=3, c1 becomes the name column and c2, c3 become two header
        // cells whose keys are appended to selectedPositions, which both parsers and bindItem
        // walk.
        for (int i = 0; i < columnCount; i++) {
            String keyC = "c" + (i + 1);
            String keyValue = iniFile.getValue("opt_期权撤单信息", keyC, "");
            String title = StringUtils.extractToken(keyValue, 1, ',');
            String inKeyValue3 = StringUtils.extractToken(keyValue, 3, ',');
            int fieldKey = StringUtils.parseIntAtIndex(inKeyValue3, 1, ':');
            DebugLog.logInfo(TAG, "filedKey:" + fieldKey);
            if (i == 0) {
                nameColumn = fieldKey;
                tvName.setText(title);
            } else {
                TextView textView = new TextView(context);
                textView.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 5, ViewGroup.LayoutParams.MATCH_PARENT));
                textView.setGravity(Gravity.CENTER);
                textView.setText(title);
                textView.setTextColor(isCheckMode ? getResources().getColor(R.color.horizontal_scroll_title) : getResources().getColor(R.color.text_gray));
                textView.setTextSize(isCheckMode ? 15 : 14);
                llGroup.addView(textView);
                selectedPositions.add(fieldKey);
            }
        }
    }

    /**
     * Builds the order to place after a cancel from orderInfo, which confirmCancelOrder set.
     * Market 1 maps to 18 and any other to 19; the quantity keeps only its integer part, so "3.00"
     * gives "3".
     */
    private void onCancelSucceeded(String canceledContractNum) {
        DebugLog.logInfo(TAG, "成功撤单数量:" + canceledContractNum);
        isCancelOrder = false;
        ZxStockInfo zxStockInfo = new ZxStockInfo();
        zxStockInfo.name = orderInfo.hyName;
        zxStockInfo.market = (byte) (orderInfo.market == 1 ? 18 : 19);
        zxStockInfo.zqdm = orderInfo.hydm;
        zxStockInfo.hytype = orderInfo.hyType;
        zxStockInfo.kysl = canceledContractNum.contains(".") ? canceledContractNum.split("\\.")[0] : canceledContractNum;
        zxStockInfo.kyslShowStyle = 1;
        // Type 16 keeps the open/close text under key 220, otherwise under key 30; buy-open or
        // sell-close gives openType 0, sell-open or buy-close gives 1, anything else leaves it
        // unset.
        String opt_ordertype = requestType == 16 ? orderInfo.FiledList.get(220) : orderInfo.FiledList.get(30);
        if (TextUtils.equals(opt_ordertype, "买入开仓") || TextUtils.equals(opt_ordertype, "卖出平仓")) {
            zxStockInfo.openType = 0;
        } else if (TextUtils.equals(opt_ordertype, "卖出开仓") || TextUtils.equals(opt_ordertype, "买入平仓")) {
            zxStockInfo.openType = 1;
        }

        // A 备兑 order overrides the side with openType 2 and bdFlag 1.
        if (TextUtils.equals(orderInfo.bdname, "备兑")) {
            zxStockInfo.bdFlag = 1;
            zxStockInfo.openType = 2;
        } else {
            zxStockInfo.bdFlag = 0;
        }
        // Saved as encrypted JSON under "hyinfo" before navigating.
        PreferenceHelper.getInstance(context).putEncryptedString("hyinfo", new Gson().toJson(zxStockInfo));
        // From the main screen it opens SubMainActivity at index 4; otherwise it posts a
        // PositionItem event.
        if (openedFromMain) {
            Intent intent = new Intent();
            intent.setClass(requireActivity(), SubMainActivity.class);
            intent.putExtra("sub_index", 4);
            startActivity(intent);
        } else {
            EventBus.getDefault().post(new PositionItem(2, null));
        }
    }

    private void requestOrderStatus(String serialNumber) {
        if (app.mTradeqqNet != null) {
            // The serial number only gates the request; it is not part of what is sent.
            if (TextUtils.isEmpty(serialNumber)) {
                return;
            }
            app.mTradeqqNet.setHandler(handler);

            TradePosition tradePosition = new TradePosition();
            tradePosition.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
            tradePosition.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
            app.mTradeqqNet.sendPositionOpt(tradePosition, 221);
        }
    }

    /**
     * 过滤同合约，按委托价格和开平合并委托数量
     */
    private void filterSameContractItems() {
        // Each order joins the list under its contract, price and open/close keys, creating any
        // missing level. Then the list is rebuilt with one row per group: the group's first order,
        // whose field 38 and wtNum are overwritten with the group total. Any exception is logged.
        try {
            groupedOrders.clear();
            if (orderList.size() >= 1) {
                for (OrderQueryInfo stockInfo : orderList) {
                    String contractCode = stockInfo.hydm;//合约代码
                    Map<String, Map<String, List<OrderQueryInfo>>> optMap;

                    if (groupedOrders.containsKey(contractCode)) {
                        optMap = groupedOrders.get(contractCode);
                        String wtPrice = stockInfo.wtPrice;
                        String kp = stockInfo.kp;
                        if (optMap.containsKey(wtPrice)) {
                            Map<String, List<OrderQueryInfo>> kpMap = optMap.get(wtPrice);
                            if (kpMap.containsKey(kp)) {
                                List<OrderQueryInfo> stockInfos = kpMap.get(kp);
                                stockInfos.add(stockInfo);
                            } else {
                                List<OrderQueryInfo> stockInfos = new ArrayList<>();
                                stockInfos.add(stockInfo);
                                kpMap.put(kp, stockInfos);
                            }
                        } else {
                            Map<String, List<OrderQueryInfo>> kpMap = new LinkedHashMap<>();
                            List<OrderQueryInfo> stockInfos = new ArrayList<>();
                            stockInfos.add(stockInfo);
                            kpMap.put(stockInfo.kp, stockInfos);
                            optMap.put(stockInfo.wtPrice, kpMap);
                        }
                    } else {
                        optMap = new LinkedHashMap<>();
                        Map<String, List<OrderQueryInfo>> kpMap = new LinkedHashMap<>();
                        List<OrderQueryInfo> stockInfos = new ArrayList<>();
                        stockInfos.add(stockInfo);
                        kpMap.put(stockInfo.kp, stockInfos);
                        optMap.put(stockInfo.wtPrice, kpMap);
                        groupedOrders.put(contractCode, optMap);
                    }
                }
                orderList.clear();
                for (Map.Entry<String, Map<String, Map<String, List<OrderQueryInfo>>>> entry : groupedOrders.entrySet()) {
                    Map<String, Map<String, List<OrderQueryInfo>>> value = entry.getValue();
                    for (Map.Entry<String, Map<String, List<OrderQueryInfo>>> orderQueryInfoEntry : value.entrySet()) {
                        Map<String, List<OrderQueryInfo>> kpPriceMap = orderQueryInfoEntry.getValue();
                        for (Map.Entry<String, List<OrderQueryInfo>> optOrderInfo : kpPriceMap.entrySet()) {
                            List<OrderQueryInfo> stockInfos = optOrderInfo.getValue();
                            int totalNum = 0;
                            for (OrderQueryInfo orderQueryInfo : stockInfos) {
                                // Orders sharing contract, price and open/close are merged into
                                // one row. For example, quantities "3" and "5" give a row showing
                                // 8. Decimal text such as "2.0" counts by its integer part, and
                                // empty text counts as 0.
                                totalNum = totalNum + parseQuantity(orderQueryInfo.wtNum);
                            }
                            OrderQueryInfo posItem = stockInfos.get(0);
                            posItem.FiledList.put(38, String.valueOf(totalNum));
                            posItem.wtNum = String.valueOf(totalNum);
                            orderList.add(posItem);
                        }
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.logDebug(TAG, "filterSameHydmItem: 过滤相同和合约和相同的价格失败" + e.getLocalizedMessage());
        }
    }

    /**
     * 撤单请求
     */
    private void cancelOrderWithLoading(OrderQueryInfo orderInfo) {
        // isCancelOrder makes the 214 reply start the 221 status query, and the loading text stays
        // until the next reply calls dismissLoading.
        isCancelOrder = true;
        showLoading("撤单中,请稍后...");
        sendCancelRequest(orderInfo);
    }

    /**
     * Shows the order's details and, on confirmation, flag 0 cancels the row's whole merged group
     * and schedules a refresh without setting suppressRefresh. Flag 1 stores the order in
     * orderInfo for the 221 reply and onCancelSucceeded, then cancels only that order.
     */
    private void confirmCancelOrder(final OrderQueryInfo orderinfo, final int flag) {
        QlDialog.Builder builder = new QlDialog.Builder(requireActivity(), "撤单");
        builder.setTitleColor(getResources().getColor(R.color.bg_red));
        String ZJZH = "资金账号：" + app.qqAccountInfo.mBasicInfo.ZJZH;
        String GDZH = "股东账号：" + orderinfo.gdzh;
        String WTBH = "委托编号：" + orderinfo.wtbh;
        String WTZT = "委托状态：" + orderinfo.wtztname;
        String HYDM = "合约代码：" + orderinfo.hydm;
        String HYMC = "合约名称：" + orderinfo.hyName;
        String BDDM = "标的代码：" + orderinfo.zqdm;
        String WTJG = "委托价格：" + orderinfo.wtPrice;
        String WTSL = "委托数量：" + orderinfo.wtNum;
        builder.addItem(ZJZH);
        builder.addItem(GDZH);
        builder.addItem(WTBH);
        builder.addItem(WTZT);
        builder.addItem(HYDM);
        builder.addItem(HYMC);
        builder.addItem(BDDM);
        builder.addItem(WTJG);
        builder.addItem(WTSL);
        builder.setCancelText(R.string.ql_cancel);
        builder.setConfirmColor(getResources().getColor(R.color.alter_price_dialog_btn));
        builder.setConfirmText(R.string.cancel_price);
        builder.setCancelColor(getResources().getColor(R.color.alter_price_dialog_btn));
        builder.setPositiveCallback(() -> {
            if (flag == 0) {
                for (OrderQueryInfo order : ordersRepresentedBy(orderinfo)) {
                    cancelOrder(order);
                }
                scheduleRefresh();
            } else {
                orderInfo = orderinfo;
                cancelOrderWithLoading(orderInfo);
            }
        });
        builder.setMessage("您确认委托吗？");
        builder.show();
    }

    /**
     * 延迟500毫秒刷新委托列表
     */
    private void scheduleRefresh() {
        try {
            // The Handler uses the calling thread's Looper; after 500 ms it reloads the list and
            // clears suppressRefresh, and each call queues its own refresh.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshOrderList();
                    suppressRefresh = false;
                }
            }, 500);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onAppEvent(StatusEvent event) {
        super.onAppEvent(event);
        // After a type 3 "DisconnectQQSucceed" event, the list is reloaded only while logged in,
        // visible and resumed.
        if (event.getType() == 3) {
            if (event.getData() instanceof String && TextUtils.equals("DisconnectQQSucceed", (String) event.getData())) {
                if (app.isTradeLogin && !isHidden() && this.isResumed) {
                    refreshOrderList();
                }
            }
        }
    }
}
