/*
 * Lists the account's option positions, lets the user pick one row, and sends close or reverse
 * orders for it from a popup and a confirmation dialog. A position query reply is turned into rows
 * by fillPositions, which then asks for quotes; quote replies come through messageHandler or the
 * EventBus onEvent, are merged in by updateQuotes, and redraw the list. Clicking a row saves it as
 * JSON under "hyinfo" so the highlight can be restored after the next query. A close goes from
 * closePosition to submitOrder. A reverse goes from reverseOrder to sendOrder(2) and then, through
 * onBatchDone, to sendOrder(1). Large quantities may be split into pieces by DivideOrderHandler,
 * and handleResultMessage counts order replies in remainingOrders to know when each leg ends.
 * setOrderParams must run before an action is picked, because it supplies the price, price group
 * and margin figures.
 */
package app.norvoza;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellalia.utils.StringUtils;
import cn.feng.skin.manager.ThemeManager;

import com.datong.fz.R;
import com.google.gson.Gson;
import com.sellalia.common.adapter.GenericListAdapter;
import com.sellalia.common.adapter.ViewHolder;
import com.sellalia.common.app.StatusEvent;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.base.MessageParams;
import com.sellalia.common.bean.AccountInfo;
import com.sellalia.common.bean.OrderBean;
import com.sellalia.common.bean.PositionInfo;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.TradePosition;
import com.sellalia.common.bean.ZxStockInfo;
import com.sellalia.common.view.EntrustPopup;
import com.sellalia.common.view.OrderConfirmDialog;
import com.sellalia.main.activity.SubMainActivity;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DecimalUtil;
import com.sellalia.utils.MarketIconUtils;
import com.sellalia.utils.PreferenceHelper;

import trade.protocol.RecordSet;
import trade.protocol.QuoteRequests;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PositionFragment2 extends BaseFragment {
    /**
     * Index into positions of the highlighted row, or -1 when there is none. fillPositions resets
     * it and rebuilds it from the saved selection, and a row click moves it while keeping each
     * row's isSelected flag in step.
     */
    public int selectedIndex = -1;
    private static final String TAG = PositionFragment2.class.getSimpleName();
    /**
     * Instrument last chosen, restored from the saved "hyinfo" JSON by initBase. fillPositions
     * compares each record with it to highlight the same row again after a requery.
     */
    private ZxStockInfo selectedStock;
    /**
     * The four header cells; initColumns fills them with the merged column titles.
     */
    private List<TextView> headerViews = new ArrayList();
    /**
     * Record field keys read from the trade config. directionKey gives the position direction; the
     * other keys are set when a column label contains matching text, and they pick the cells that
     * fillPositions and updateQuotes fill in.
     */
    private int directionKey;
    private int nameKey;
    private int avgPriceKey;
    private int nowPriceKey;
    private int profitLossKey;
    protected RelativeLayout loadingLayout;
    protected ProgressBar progressBar;
    private ListView listView;
    private PositionListener listener = null;
    /**
     * Record field key for each configured column, in config order. Each row's convert reads
     * entries 0 to 5, so the config must define at least six columns.
     */
    protected List<Integer> columnKeys = new ArrayList();
    private GenericListAdapter<PositionInfo> positionAdapter = null;
    /**
     * Rows from the latest position reply. They are cleared and refilled on each reply and changed
     * in place by updateQuotes.
     */
    private List<PositionInfo> positions = new ArrayList();
    /**
     * Row that the order actions act on. A row click sets it, and so does the adapter whenever it
     * draws the highlighted row.
     */
    private PositionInfo selectedPosition = null;
    /**
     * -1 when no order is pending, 0 for a close and 1 for a reverse. It is set from the popup
     * type and read when order replies arrive.
     */
    private int pendingAction = -1;
    /**
     * Number of finished reverse legs. onBatchDone sends the open leg when it reaches 1 and wraps
     * up when it reaches 2.
     */
    private int orderCount = 0;
    /**
     * Outcome texts gathered while orders run. At the end of a reverse, the first entry is the
     * text shown in the toast.
     */
    private List<String> resultMessages = new ArrayList();
    private EntrustPopup operationPopup = null;
    /**
     * Splitting settings that loadDivideSettings reloads before each action. When splitting is on
     * and the quantity exceeds divideNumber, the order is sent in pieces of divideNumber.
     */
    private boolean divideEnabled;
    private int divideNumber;
    /**
     * The price, price group, margin and holding figures are set only by setOrderParams.
     */
    private String entrustPrice;
    private int orderGroup;
    private int entrustNum;
    /**
     * Order replies still expected for the current leg. It is set to 1 for a single order or to
     * the piece count by DivideOrderHandler, and it goes down by one on each success or failure
     * reply.
     */
    private int remainingOrders = 1;
    /**
     * Holds the price shown in the confirmation dialog under priceKey, and the send methods read
     * it from here.
     */
    private Map<String, String> orderPrices = new HashMap<>();
    private String priceKey = "wtPrice";
    private boolean isOptionType = false;
    private int textMainColor;
    private String marginAmount;
    private String actualHolding;

    // 点击事件
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A click on a different row makes that row the selection. A click on the row already
            // selected only notifies the listener again.
            if (selectedIndex != position) {
                //切换不同行情
                final PositionInfo info2 = positions.get(position);
                selectedPosition = info2;
                ZxStockInfo mStockInfo = new ZxStockInfo();
                mStockInfo.name = info2.hyName;
                // Position market 1 is stored as quote market 18 and any other market as 19.
                // fillPositions maps 18 back to 1 and anything else to 2, so markets 1 and 2
                // survive the round trip.
                mStockInfo.market = (byte) (info2.tradeMarket == 1 ? 18 : 19);
                mStockInfo.zqdm = info2.hydm;
                mStockInfo.hytype = info2.hyType;
                mStockInfo.bdFlag = info2.bdFlag;
                mStockInfo.openType = info2.type;
                selectedStock = mStockInfo;
                // Saves the choice as JSON so the highlight can be restored after a resume or a
                // reload.
                PreferenceHelper.getInstance(context).putEncryptedString("hyinfo", new Gson().toJson(mStockInfo));
                // Turns the favourite toggle on in the right-hand menu when the contract code is
                // in the app's favourites list.
                boolean isAddToFavourite = false;
                //是否加入自选股
                for (ZxStockInfo item :
                        app.mZxStockInfos) {
                    if (TextUtils.equals(item.zqdm, info2.hydm)) {
                        isAddToFavourite = true;
                        break;
                    }
                }
                if (getActivity() instanceof SubMainActivity) {
                    SubMainActivity mActivity = (SubMainActivity) getActivity();
                    if (mActivity != null && mActivity.rightMenuFragment != null)
                        mActivity.rightMenuFragment.setFavorite(isAddToFavourite);
                }
                // Moves the highlight: the new row is flagged, the previous row is cleared if
                // there was one, and the adapter redraws from the flags.
                info2.isSelected = true;
                if (selectedIndex != -1)
                    positions.get(selectedIndex).isSelected = false;
                selectedIndex = position;
                if (PositionFragment2.this.listener != null) {
                    PositionFragment2.this.listener.onPositionSelected(info2);
                }
                positionAdapter.updateData(positions);
                return;
            }
            if (listener != null) {
                listener.onPositionSelected(positions.get(position));
            }
        }
    };

    /**
     * Tapping a row's action button on a row that is not selected only selects it; tapping it on
     * the selected row opens the action popup. The row position comes from the view tag that
     * convert sets.
     */
    private class EntrustClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            int position = (int) view.getTag();
            if (position == selectedIndex) {
                // The popup is created once and reused; bind loads the current row into it each
                // time it is shown.
                if (operationPopup == null) {
                    operationPopup = new EntrustPopup(context);
                    operationPopup.setOnTypeSelectedListener(operationListener);
                }
                operationPopup.bind(positionAdapter.getItem(position));
                operationPopup.showAt((getActivity()).findViewById(R.id.id_drawerLayout));
            } else {
                // Passing null for the parent and the view works because the click handler uses
                // only the position.
                itemClickListener.onItemClick(null, null, position, -1);
            }
        }
    }


    /**
     * Runs when an action is picked in the popup. The price groups listed below load the "sj"
     * split settings; every other group loads the "xj" settings chosen by market.
     */
    private EntrustPopup.OnEntrustTypeListener operationListener = new EntrustPopup.OnEntrustTypeListener() {
        @Override
        public void onTypeSelected(int type) {
            switch (orderGroup) {
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                    isOptionType = true;
                    break;
                default:
                    isOptionType = false;
                    break;

            }
            loadDivideSettings(isOptionType);

            // Type 0 starts a close and type 1 a reverse. Any other type only records
            // pendingAction and sends nothing.
            pendingAction = type;
            switch (type) {
                case 0:
                    closePosition();
                    break;
                case 1:
                    reverseOrder();
                    break;
            }
        }
    };

    /**
     * Builds the confirmation text for closing the whole available quantity of the selected row.
     * Nothing is sent until the dialog is confirmed, which then calls submitOrder.
     */
    private void closePosition() {
        if (selectedPosition == null) return;
        entrustNum = 0;
        // The available quantity may arrive as a decimal string: "5.0" is cut to 5 through float,
        // while "5" is parsed as an integer.
        if (selectedPosition.kysl.contains(".")) {
            entrustNum = (int) Float.parseFloat(selectedPosition.kysl);
        } else {
            entrustNum = Integer.parseInt(selectedPosition.kysl);
        }

        // With zero available, a message is shown and no dialog or order follows.
        if (entrustNum == 0) {
            showMessageDialog("您要平仓的合约可用数量为0，请选择有效合约进行平仓");
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("order_name", "委托确认");
        ArrayList<String> content = new ArrayList<>();
        bundle.putStringArrayList("order_content", content);
        content.add("合约名称:" + selectedPosition.hyName);
        content.add("合约代码:" + selectedPosition.hydm);
        content.add("委托价格:" + entrustPrice);
        orderPrices.put(priceKey, entrustPrice);
        content.add("委托数量:" + entrustNum);
        content.add("交易类型:" + (selectedPosition.type == 0 ? "卖出平仓" : "买入平仓"));
        // For obligation rows (type 1) that are not covered, the released margin is estimated as
        // margin / holding × quantity, e.g. 3000 / 10 × 4 = 1200. If either figure fails to parse,
        // the line is left out and the dialog still opens.
        if (selectedPosition.type == 1 && selectedPosition.bdFlag == 0) {
            try {
                float theryMargin = (Float.parseFloat(marginAmount) / (Float.parseFloat(actualHolding))) * entrustNum;//理论保证金=实际占用保证金 / 实际持仓 * 委托张数
                theryMargin = StringUtils.isNumeric(String.valueOf(theryMargin)) ? theryMargin : 0;
                DebugLog.logInfo(TAG, "占用保证金:" + marginAmount + " 实际持仓张数:" + actualHolding + "委托张数:" + entrustNum);
                content.add("释放保证金:" + theryMargin + " (预估值,仅供参考)");
            } catch (Exception e) {
            }
        }
        // Splitting example: 25 lots with a piece size of 10 give 3 pieces, two of 10 and a last
        // one of 5; 30 lots give 3 pieces of 10 each.
        if (divideEnabled && entrustNum > divideNumber) {
            int piece = entrustNum % divideNumber > 0 ? entrustNum / divideNumber + 1 : entrustNum / divideNumber;
            int lastPiece = entrustNum % divideNumber;
            if (lastPiece == 0)//可以整除
                content.add("将分成" + piece + "笔委托," + "每笔" + divideNumber + "张");
            else
                content.add("将分成" + piece + "笔委托,前" + (piece - 1) + "笔每笔" + divideNumber + "张，最后1笔" + lastPiece + "张");
        }

        OrderConfirmDialog dialog = OrderConfirmDialog.newInstance(bundle);
        dialog.setConfirmListener(confirmListener);
        dialog.show(getFragmentManager(), "orderConfirmDialog");
    }

    /**
     * Confirming a close goes to submitOrder, which shows the loading view itself.
     */
    private OrderConfirmDialog.ConfirmListener confirmListener = new OrderConfirmDialog.ConfirmListener() {
        @Override
        public void onConfirm() {
            submitOrder();
        }
    };

    @Override
    public void handleResultMessage(Message msg) {
        DebugLog.logInfo(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
        switch (msg.what) {
            case 100:
                //持仓查询
                if (msg.arg1 == 218) {
                    if (msg.obj instanceof RecordSet) {//持仓查询结果
                        fillPositions((RecordSet) msg.obj);
                    }
                } else {
                    if (msg.arg1 == 217 && msg.obj instanceof RecordSet) {
                        if (listener != null)
                            listener.onRecordsLoaded((RecordSet) msg.obj);
                        return;
                    }
                    if (msg.arg1 == 213 && msg.obj instanceof String) {//委托回报
                        // A close is finished once every piece has replied; the list is then
                        // queried again to show the new holdings.
                        if (pendingAction == 0) {
                            remainingOrders--;
                            if (remainingOrders == 0) {
                                dismissLoading();
                                showToast("委托成功");
                                resultMessages.clear();
                                pendingAction = -1;
                                queryPositions();
                            }
                        } else if (pendingAction == 1) {
                            // For a reverse, the end of either leg goes to onBatchDone, which
                            // decides whether to send the open leg or wrap up.
                            remainingOrders--;
                            if (remainingOrders == 0) {
                                dismissLoading();
                                resultMessages.add("委托成功");
                                onBatchDone();
                            }
                        }
                    }
                }
                break;
            case 102:
                //委托出错，否则就是查询出错
                if (msg.arg1 == 213) {
                    // A failed order still counts as a reply, so the leg can end; e.g. three
                    // pieces with one failure end after the third reply, with "委托失败" recorded.
                    if (pendingAction == 1 || pendingAction == 0) {
                        remainingOrders--;
                        resultMessages.add("委托失败");
                        if (remainingOrders == 0) {
                            dismissLoading();
                            // A failed close leg ends a reverse too, so no open leg is sent.
                            if (pendingAction == 0 || orderCount == 0) {
                                showToast("委托失败");
                                resultMessages.clear();
                                pendingAction = -1;
                                queryPositions();
                            } else {
                                // A failed open leg still ends the reverse through onBatchDone,
                                // which raises orderCount to 2 and shows the first recorded
                                // outcome.
                                onBatchDone();
                            }
                        }
                        return;
                    }
                }
                // Any other error hides the spinner and hands the listener an empty position.
                progressBar.setVisibility(View.GONE);
                if (listener != null)
                    listener.onPositionAdded(new PositionInfo());
                break;
        }
    }

    /**
     * Sends one leg as several orders, one per message, spaced by the "dp_time" interval (200 by
     * default). The message what counts down the pieces left, and the same OrderBean is reused,
     * with its quantity changed before each send.
     */
    private class DivideOrderHandler extends Handler {
        private int remaining;
        private final int divideNum;
        private int interval;
        private OrderBean mOrderBean;

        public DivideOrderHandler(OrderBean bean, int divideNum) {
            this.divideNum = divideNum;
            mOrderBean = bean;
            remaining = entrustNum;
            // Ceiling division: 25 lots with pieces of 10 give 3, 30 lots give 3, 31 lots give 4.
            remaining = remaining % divideNum > 0 ? remaining / divideNum + 1 : remaining / divideNum;
            // Tells handleResultMessage how many replies end this leg.
            remainingOrders = remaining;
            interval = app.spUtils.getInt("dp_time", 200);
        }

        public void start() {
            sendEmptyMessageDelayed(remaining, interval);
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            if (what != 0) {
                // Example with 25 lots and pieces of 10: what 3 and what 2 each send (25 − 5) / (3
                // − 1) = 10, and what 1 sends 5. With 30 lots, every piece is 30 / 3 = 10. Because
                // splitting only happens when entrustNum > divideNum, remaining is at least 2, so
                // remaining − 1 is never zero.
                if (entrustNum % divideNum > 0) {
                    if (msg.what == 1) {
                        mOrderBean.wtNum = entrustNum % divideNum;
                    } else
                        mOrderBean.wtNum = (entrustNum - entrustNum % divideNum) / (remaining - 1);
                } else
                    mOrderBean.wtNum = entrustNum / remaining;

                app.mTradeqqNet.sendOrder(mOrderBean);
                DebugLog.logInfo("insen", "" + mOrderBean.wtNum);
                DebugLog.logInfo("insen", "num=" + msg.what);
                DebugLog.logInfo("insen", "mOrderBean=" + mOrderBean.wtNum);
                // Schedules the next piece; the message with what 0 ends the chain.
                sendEmptyMessageDelayed(msg.what - 1, interval);
            } else
                removeMessages(what);
        }
    }

    /**
     * Called when a reverse leg has received all its replies. The close leg ends with orderCount 1
     * and sends the open leg; the open leg ends with 2, shows the first outcome, resets the state
     * and requeries.
     */
    private void onBatchDone() {
        try {

            orderCount++;
            if (orderCount == 2) {
                //批量委托完成
                orderCount = 0;
                if (resultMessages.size() > 0 && !TextUtils.isEmpty(resultMessages.get(0)))
                    showToast(resultMessages.get(0));
                resultMessages.clear();
                pendingAction = -1;
                queryPositions();
            } else if (orderCount == 1) {
                //这里是反手，平仓后再开仓
                sendOrder(1);
            }
        } catch (Exception e) {
            // On an exception, only the outcome list is cleared; pendingAction and orderCount keep
            // their values.
            resultMessages.clear();
            DebugLog.logError(TAG, e.toString());
        }
    }

    /**
     * Builds a two-part confirmation for the same available quantity: the close part first, then
     * the open part. Confirming goes to closeConfirmListener, which sends the close leg; the open
     * leg follows from onBatchDone.
     */
    private void reverseOrder() {
        isFragmentReady = true;
        if (selectedPosition == null) return;
        entrustNum = 0;
        if (selectedPosition.kysl.contains(".")) {
            entrustNum = (int) Float.parseFloat(selectedPosition.kysl);
        } else {
            entrustNum = Integer.parseInt(selectedPosition.kysl);
        }

        if (entrustNum == 0) {
            showMessageDialog("您要快捷反手的合约可用数量为0，请选择有效合约进行快捷反手");
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("order_name", "委托确认");
        ArrayList<String> content = new ArrayList<>();
        bundle.putStringArrayList("order_content", content);
        content.add("合约名称:" + selectedPosition.hyName);
        content.add("合约代码:" + selectedPosition.hydm);
        content.add("委托价格:" + entrustPrice);
        orderPrices.put(priceKey, entrustPrice);
        content.add("委托数量:" + entrustNum);
        content.add("交易类型:" + (selectedPosition.type == 0 ? "卖出平仓" : "买入平仓"));
        if (selectedPosition.type == 1 && selectedPosition.bdFlag == 0) {
            try {
                float theryMargin = (Float.parseFloat(marginAmount) / (Float.parseFloat(actualHolding))) * entrustNum;//理论保证金=实际占用保证金 / 实际持仓 * 委托张数
                theryMargin = StringUtils.isNumeric(String.valueOf(theryMargin)) ? theryMargin : 0;
                DebugLog.logInfo(TAG, "占用保证金:" + marginAmount + " 实际持仓张数:" + actualHolding + "委托张数:" + entrustNum);
                content.add("释放保证金:" + theryMargin + " (预估值,仅供参考)");
            } catch (Exception e) {
            }
        }
        if (divideEnabled && entrustNum > divideNumber) {
            int piece = entrustNum % divideNumber > 0 ? entrustNum / divideNumber + 1 : entrustNum / divideNumber;
            int lastPiece = entrustNum % divideNumber;
            if (lastPiece == 0)
                //可以整除
                content.add("将分成" + piece + "笔委托," + "每笔" + divideNumber + "张");
            else
                content.add("将分成" + piece-- + "笔委托,前" + piece + "笔每笔" + divideNumber + "张，最后1笔" + lastPiece + "张");
        }

        // A blank line separates the close part from the open part in the dialog.
        content.add(" ");
        content.add("合约名称:" + selectedPosition.hyName);
        content.add("合约代码:" + selectedPosition.hydm);
        content.add("委托价格:" + entrustPrice);
        orderPrices.put(priceKey, entrustPrice);
        content.add("委托数量:" + entrustNum);
        content.add("交易类型:" + (selectedPosition.type == 0 ? "卖出开仓" : "买入开仓"));
        if (divideEnabled && entrustNum > divideNumber) {
            int piece = entrustNum % divideNumber > 0 ? entrustNum / divideNumber + 1 : entrustNum / divideNumber;
            int lastPiece = entrustNum % divideNumber;
            if (lastPiece == 0)
                //可以整除
                content.add("将分成" + piece + "笔委托," + "每笔" + divideNumber + "张");
            else
                content.add("将分成" + piece + "笔委托,前" + (piece - 1) + "笔每笔" + divideNumber + "张，最后1笔" + lastPiece + "张");
        }
        OrderConfirmDialog dialog = OrderConfirmDialog.newInstance(bundle);
        dialog.setConfirmListener(closeConfirmListener);
        dialog.show(getFragmentManager(), "orderConfirmDialog");
    }

    /**
     * Starts a reverse with the close leg (flag 2). orderCount is 0 at this point, so when that
     * leg ends, onBatchDone sends the open leg with flag 1.
     */
    private OrderConfirmDialog.ConfirmListener closeConfirmListener = new OrderConfirmDialog.ConfirmListener() {
        @Override
        public void onConfirm() {
            showLoading("委托中，请稍后...");
            sendOrder(2);
        }
    };

    /**
     * Sends the close order (flag 2) for the selected row. Direction is 1 when the row type is not
     * 0, and 2 otherwise. The quantity is read again from the row at send time.
     */
    private void submitOrder() {
        showLoading("委托中，请稍后...");
        // Routes the trade connection's replies to handler before the order goes out, so the
        // replies reach this fragment.
        app.mTradeqqNet.setMainHandler(handler);
        OrderBean orderBean = new OrderBean();
        AccountInfo.BasicInfo mBasicInfo = app.qqAccountInfo.mBasicInfo;
        orderBean.zjzh = mBasicInfo.ZJZH;
        orderBean.tradePwd = mBasicInfo.PassWord;
        orderBean.gdzh = selectedPosition.gdzh;
        orderBean.hydm = selectedPosition.hydm;
        orderBean.market = selectedPosition.tradeMarket;
        orderBean.kpcFlag = 2;//平仓
        orderBean.bdFlag = selectedPosition.bdFlag;
        orderBean.mmlb = selectedPosition.type != 0 ? 1 : 2;
        // Uses the price stored when the dialog was built.
        orderBean.wtPrice = orderPrices.get(priceKey);
        orderBean.jglb = orderGroup;
        this.entrustNum = 0;
        if (selectedPosition.kysl.contains(".")) {
            entrustNum = (int) Float.parseFloat(selectedPosition.kysl);
        } else {
            entrustNum = Integer.parseInt(selectedPosition.kysl);
        }
        if (divideEnabled && entrustNum > divideNumber) {
            DivideOrderHandler orderHandler = new DivideOrderHandler(orderBean, divideNumber);
            orderHandler.start();
        } else {
            orderBean.wtNum = entrustNum;
            remainingOrders = 1;
            app.mTradeqqNet.sendOrder(orderBean);
        }

    }

    /**
     * Sends one reverse leg, with flag 2 for the close leg and 1 for the open leg. It splits the
     * quantity and sets remainingOrders the same way as submitOrder.
     */
    private void sendOrder(int kpfFlage) {
        app.mTradeqqNet.setMainHandler(handler);
        OrderBean orderBean = new OrderBean();
        AccountInfo.BasicInfo mBasicInfo = app.qqAccountInfo.mBasicInfo;
        orderBean.zjzh = mBasicInfo.ZJZH;
        orderBean.tradePwd = mBasicInfo.PassWord;
        orderBean.gdzh = selectedPosition.gdzh;
        orderBean.hydm = selectedPosition.hydm;
        orderBean.market = selectedPosition.tradeMarket;
        orderBean.kpcFlag = kpfFlage;
        orderBean.bdFlag = selectedPosition.bdFlag;
        // Rows that are not covered use direction 2 for type 0 and 1 otherwise. Covered rows
        // always use direction 1, and their open leg clears the covered flag.
        if (orderBean.bdFlag == 0)
            orderBean.mmlb = selectedPosition.type == 0 ? 2 : 1;
        else {
            //备兑情况下，注意买卖类别和备兑标识
            orderBean.mmlb = 1;
            orderBean.bdFlag = kpfFlage == 1 ? 0 : orderBean.bdFlag;
        }
        orderBean.wtPrice = orderPrices.get(priceKey);
        orderBean.jglb = orderGroup;
        entrustNum = 0;
        if (selectedPosition.kysl.contains(".")) {
            entrustNum = (int) Float.parseFloat(selectedPosition.kysl);
        } else {
            entrustNum = Integer.parseInt(selectedPosition.kysl);
        }
        if (divideEnabled && entrustNum > divideNumber) {
            DivideOrderHandler orderHandler = new DivideOrderHandler(orderBean, divideNumber);
            orderHandler.start();
        } else {
            orderBean.wtNum = entrustNum;
            remainingOrders = 1;
            app.mTradeqqNet.sendOrder(orderBean);
        }
    }

    /**
     * Loads the split switch and piece size from preferences. Market price groups use one shared
     * size; the other groups use a size for markets 1/18 or 2/19.
     */
    private void loadDivideSettings(boolean isShijia) {
        if (!isShijia) {
            //限价
            divideEnabled = app.spUtils.getBoolean("dp_is_xj_divide", false);
            // If no row is selected, or the market is not 1, 2, 18 or 19, divideNumber keeps its
            // value from the previous call.
            if (selectedPosition != null)
                switch (selectedPosition.tradeMarket) {
                    case 1:
                    case 18:
                        String hushidivideNum = app.spUtils.getString("dp_xj_divide_number_hushi");
                        try {
                            divideNumber = Integer.parseInt(hushidivideNum);
                        } catch (NumberFormatException e) {
                            // A missing or non-numeric setting falls back to the default size from
                            // the string resources.
                            divideNumber = Integer.parseInt(getString(R.string.text_xianjia_defaultnum_hushi));
                        }
                        break;
                    case 2:
                    case 19:
                        String shidivideNum = app.spUtils.getString("dp_xj_divide_number_shi");
                        try {
                            divideNumber = Integer.parseInt(shidivideNum);
                        } catch (NumberFormatException e) {
                            divideNumber = Integer.parseInt(getString(R.string.text_xianjia_defaultnum_shengshi));
                        }
                        break;
                }
        } else {
            divideEnabled = app.spUtils.getBoolean("dp_is_sj_divide", false);
            String divideNum = app.spUtils.getString("dp_sj_divide_number");
            try {
                divideNumber = Integer.parseInt(divideNum);
            } catch (NumberFormatException e) {
                divideNumber = Integer.parseInt(getString(R.string.text_shijia_defaultnum));
            }
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.ql_fragment_position;
    }

    @Override
    public void findViews() {
        // Text colour used for cells of rows that are not selected.
        textMainColor = ThemeManager.getInstance().getColor(R.color.ql_text_main);
        headerViews.add((TextView) rootView.findViewById(R.id.tv_filed1));
        headerViews.add((TextView) rootView.findViewById(R.id.tv_filed2));
        headerViews.add((TextView) rootView.findViewById(R.id.tv_filed3));
        headerViews.add((TextView) rootView.findViewById(R.id.tv_filed4));
        listView = rootView.findViewById(R.id.listview);
        loadingLayout = rootView.findViewById(R.id.rl_buffer);
        progressBar = rootView.findViewById(R.id.pb);
        TextView view = rootView.findViewById(R.id.tv_result);
    }

    @Override
    public void initAdapter() {
        initColumns();
        this.app.getMIniFile().getInt("login", "qsdm", 0);
    }

    /**
     * Reads the column layout of the position list from the trade config. It fills columnKeys and
     * the special keys, sets the header titles, then creates the adapter.
     */
    private void initColumns() {
        iniFile = app.getTradeCfg();
        int cnum = iniFile.getInt("opt_期权下单持仓列表", "cn",
                0);
        directionKey = iniFile.getInt("opt_期权下单持仓列表",
                "ccfx", 0);
        List<String> titles = new ArrayList<>();
        // Columns 2 and 3 share one header joined by "/", and so do columns 4 and 5, so six
        // columns give four titles: c1, c2/c3, c4/c5, c6.
        StringBuilder label = new StringBuilder();
        for (int i = 0; i < cnum; i++) {
            String key = "c" + (i + 1);
            String valueAt = iniFile.getValue("opt_期权下单持仓列表",
                    key, "");
            // Each entry is comma separated; the label and the field key are taken from its
            // tokens.
            String name = StringUtils.extractToken(valueAt, 1, ',');
            String value2 = StringUtils.extractToken(valueAt, 3, ',');
            int filedKey = StringUtils.parseIntAtIndex(value2, 1, ':');
            DebugLog.logInfo(TAG, "filedKey:" + filedKey + " label:" + name);
            // The label text decides which field keys hold the name, average price, current price
            // and profit.
            if (name.contains("合约名称"))
                nameKey = filedKey;
            if (name.contains("均价"))
                avgPriceKey = filedKey;
            if (name.contains("现价"))
                nowPriceKey = filedKey;
            if (name.contains("盈亏"))
                profitLossKey = filedKey;

            //调整列名
            if (i == 1 || i == 3)
                label.append(name).append("/");
            else {
                label.append(name);
                titles.add(label.toString());
                label.delete(0, label.length());
            }

            columnKeys.add(filedKey);
        }
        // Titles go into the four header cells in order, so the config must give at least four
        // titles.
        int index = 0;
        for (TextView view :
                headerViews) {
            view.setText(titles.get(index));
            index++;
        }
        // The adapter is created only after columnKeys is filled, because convert reads it.
        initAdapter3();
    }

    private void initAdapter3() {
        positionAdapter = new GenericListAdapter<PositionInfo>(context,
                R.layout.ql_item_listview_orderopen) {
            @Override
            protected void convert(ViewHolder holder, PositionInfo item) {
                int fontColor;
                int index = 0;
                TextView ccfxTv = holder.getView(R.id.tv_ccfx);
                ccfxTv.setVisibility(View.VISIBLE);
                // The badge shows covered for covered rows, otherwise a label by type 0 or 1.
                ccfxTv.setText(item.bdFlag == 1 ? "备兑" : (item.type == 0 ? "权利" : "义务"));

                // A selected row draws its badge in white on a white frame; otherwise the colour
                // follows covered, type 0 or type 1.
                ccfxTv.setTextColor(getResources().getColor(item.isSelected ? android.R.color.white : (item.bdFlag == 1 ? R.color.ql_yellow : (item.type == 0 ? R.color.ql_price_up : R.color.ql_price_down))));
                ccfxTv.setBackgroundResource(item.isSelected ? R.drawable.bg_rectangle_white : (item.bdFlag == 1 ? R.drawable.bg_rectangle_yellow : (item.type == 0 ? R.drawable.bg_rectangle_red : R.drawable.bg_rectangle_green)));

                List<TextView> views = new ArrayList<>();
                views.add((TextView) holder.getView(R.id.tv_filed1));
                views.add((TextView) holder.getView(R.id.tv_filed2));
                views.add((TextView) holder.getView(R.id.tv_filed3));
                views.add((TextView) holder.getView(R.id.tv_filed4));
                views.add((TextView) holder.getView(R.id.tv_filed5));
                views.add((TextView) holder.getView(R.id.tv_filed6));
                for (TextView alabel : views) {
                    index = index + 1;
                    // Cell n shows the record value for the n-th configured column key; a missing
                    // or empty value shows as blank.
                    String name = item.reponseValues.get(columnKeys.get(index - 1));
                    alabel.setText(TextUtils.isEmpty(name) ? "" : name);
                    // Columns keyed 22 or 737 get the market icon placed before the text.
                    if (columnKeys.get(index - 1) == 22 || columnKeys.get(index - 1) == 737)
                        MarketIconUtils.setDrawableLeft(PositionFragment2.this.context, alabel, item.tradeMarket);
                    // The sixth cell is coloured by sign: a value containing "-" uses the down
                    // colour and any other value the up colour. -1 is white, used for the selected
                    // row.
                    if (index == 6 && !TextUtils.isEmpty(name)) {
                        fontColor = item.isSelected ? -1 : getResources().getColor(name.contains("-") ? R.color.ql_price_down : R.color.ql_price_up);
                        alabel.setTextColor(fontColor);
                    } else {
                        fontColor = item.isSelected ? -1 : PositionFragment2.this.textMainColor;
                        alabel.setTextColor(fontColor);
                    }

                }
                // The row position in the tag tells EntrustClickListener which row was tapped.
                holder.getView(R.id.iv_entrust).setTag(holder.getPosition());
                holder.getView(R.id.iv_entrust).setOnClickListener(new EntrustClickListener());

                // Drawing keeps selectedPosition pointing at the highlighted row after the list is
                // refilled.
                if (item.isSelected)
                    selectedPosition = item;
                holder.getView(R.id.ll_group).setBackgroundColor(item.isSelected ? getActivity().getResources().getColor(R.color.ql_page_theme_color) : -1);
            }
        };
        listView.setAdapter(positionAdapter);
        listView.setOnItemClickListener(itemClickListener);
    }

    @Override
    public void onEvent(StatusEvent statusEvent) {
        super.onEvent(statusEvent);
        if (statusEvent.getType() == 3
                && statusEvent.getData() instanceof String
                && TextUtils.equals("DisconnectQQSucceed",
                (String) statusEvent.getData())) {
            if (this.app.isTradeLogin && !isHidden() && isResumed) {
                DebugLog.logError(TAG, "--->持仓");
            }
            queryPositions();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        //隐藏了即不可见了
        if (app.isTradeLogin && !hidden) {
            reloadPositions();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the saved selection. It only queries when the parent's activity is
        // SubMainActivity with checkedIndex 4, the user is logged in and the fragment is not
        // hidden.
        selectedStock = initBase();
        DebugLog.logDebug(TAG, "是否隐藏:" + isHidden());
        if (getParentFragment().getActivity() instanceof SubMainActivity
                && ((SubMainActivity) getParentFragment().getActivity()).checkedIndex == 4 && app.isTradeLogin && !isHidden()) {
            queryPositions();
        }
    }

    public ZxStockInfo initBase() {
        String temp = app.spUtils.getString("hyinfo");
        // Returns null when nothing has been saved; fillPositions then uses an empty selection.
        if (TextUtils.isEmpty(temp)) return null;
        return new Gson().fromJson(temp, ZxStockInfo.class);
    }

    /**
     * Differs from refresh by reading the saved selection again before querying.
     */
    public void reloadPositions() {
        selectedStock = initBase();
        queryPositions();
    }

    public void refresh() {
        queryPositions();
    }

    /**
     * 发送持仓查询命令
     */
    public void queryPositions() {
        // Shows the list straight away. The request is sent only when messageHandler, app and the
        // trade connection exist and the user is logged in; the reply with arg1 218 is turned into
        // rows by fillPositions.
        loadingLayout.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);

        DebugLog.logInfo(TAG, "[146,218] 个股持仓查询");
        if (messageHandler != null && null != app
                && app.mTradeqqNet != null) {
            app.mTradeqqNet.setMainHandler(handler);
            TradePosition mInfoSend = new TradePosition();
            AccountInfo.BasicInfo mBasicInfo = app.qqAccountInfo.mBasicInfo;
            mInfoSend.zjzh = mBasicInfo.ZJZH;
            mInfoSend.tradePwd = mBasicInfo.PassWord;
            if (app.isTradeLogin)
                app.mTradeqqNet.queryPosition(mInfoSend);
        }
    }

    /**
     * Handles quote replies for request 36. A success (what 100) merges the prices through
     * updateQuotes; the error codes -100, 102 and 106 only redraw the current rows.
     */
    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            DebugLog.logInfo(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
            switch (msg.what) {
                case -100:
                case 102:
                case 106: {
                    if (msg.arg1 == 36) {
                        positionAdapter.updateData(positions);
                    }
                    break;
                }
                case 100: {

                    switch (msg.arg1) {
                        case 36: {
                            List<StockInfo> obj = (List<StockInfo>) msg.obj;
                            updateQuotes(obj);
                            positionAdapter.updateData(positions);
                        }
                        break;
                    }
                }
                return;
            }
        }
    };

    /**
     * For each position, finds quotes with the same contract code and copies their prices in, each
     * scaled by the quote's priceTimes. When several quotes match, each of them is applied in
     * turn.
     */
    private void updateQuotes(List<StockInfo> obj) {
        for (PositionInfo item :
                positions) {
            for (StockInfo quote :
                    obj) {
                if (quote != null && item != null && !StringUtils.isEmpty(item.hydm) && !StringUtils.isEmpty(quote.zqdm) && TextUtils.equals(item.hydm, quote.zqdm)) {
                    item.buyPrice = DecimalUtil.formatFloatScaled(quote.buy, quote.priceTimes, quote.priceTimes);
                    item.sellPrice = DecimalUtil.formatFloatScaled(quote.sell, quote.priceTimes, quote.priceTimes);
                    item.zrjsjPrice = DecimalUtil.formatFloatScaled(quote.ZRJSJ, quote.priceTimes, quote.priceTimes);
                    // The quote sets nowPrice only when the row has none or has a value ≤ 0. The
                    // quote's jrjsj is used when positive, otherwise its now price.
                    if (StringUtils.isEmpty(item.nowPrice) || Double.parseDouble(item.nowPrice) <= 0) {
                        if (quote.jrjsj > 0) {
                            item.nowPrice = DecimalUtil.formatFloatScaled((float) quote.jrjsj, quote.priceTimes, quote.priceTimes);
                        } else
                            item.nowPrice = DecimalUtil.formatFloatScaled(quote.now, quote.priceTimes, quote.priceTimes);
                    }
                    // The visible current-price cell is overwritten only when it is empty or ≤ 0.
                    final String cprice = item.reponseValues.get(nowPriceKey);
                    if (TextUtils.isEmpty(cprice) || Double.parseDouble(cprice)<=0)
                        item.reponseValues.put(nowPriceKey,item.nowPrice);
                    // When the average-price cell is empty, it is computed as buyCb / (num ×
                    // VOLUNIT) with priceTimes decimals; e.g. 1200 / (2 × 10000) = 0.06. Any parse
                    // failure writes "0.00".
                    if (TextUtils.isEmpty(item.reponseValues.get(avgPriceKey)))
                        try {
                            float buyCb = Float.parseFloat(item.buyCb);
                            float num = Float.parseFloat(item.num);
                            item.reponseValues.put(avgPriceKey, new BigDecimal(buyCb / (num * quote.VOLUNIT)).setScale(quote.priceTimes, BigDecimal.ROUND_HALF_UP).toString());
                        } catch (Exception ee) {
                            item.reponseValues.put(avgPriceKey, "0.00");
                        }
                    // Floating profit is (now − CBJ) for type 0 and (|CBJ| − now) otherwise, times
                    // num × VOLUNIT, rounded to 2 places. E.g. type 0, now 0.065, CBJ 0.060, num
                    // 2, VOLUNIT 10000 gives 100.0. On a parse failure, the old values stay.
                    if (app.mConfigInfo.getChiCangFuDongYingKui()) {
                        double tempvalue = 0;
                        try {
                            tempvalue = item.type == 0 ? Double
                                    .parseDouble(item.nowPrice)
                                    - Double.parseDouble(item.CBJ)
                                    : Math.abs(Double.parseDouble(item.CBJ))
                                    - Double.parseDouble(item.nowPrice);
                            tempvalue = tempvalue
                                    * Integer.parseInt(item.num)
                                    * quote.VOLUNIT;
                            BigDecimal bdecimal = new BigDecimal(tempvalue);
                            bdecimal = bdecimal.setScale(2, BigDecimal.ROUND_HALF_UP);
                            item.fdyk = String.valueOf(bdecimal.doubleValue());
                            item.reponseValues.put(profitLossKey, "" + bdecimal.doubleValue());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    }

                }
            }
            DebugLog.logInfo(TAG, "showHq36Data>>>代码:" + item.hydm + ",名称:" + item.hyName
                    + ",现价:" + item.nowPrice + ",浮动盈亏:" + item.fdyk);
        }
    }

    /**
     * 填充持仓列表
     */
    private void fillPositions(RecordSet pack) {
        // Rebuilds the rows from a position reply and restores the highlight from the saved
        // selection. It then asks for quotes for every kept row and tells the listener which row
        // is selected.
        DebugLog.logDebug(TAG, "开始加载持仓列表");
        if (getActivity() == null) {
            DebugLog.logError(TAG, "getActivity() == null");
            return;
        }
        loadingLayout.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        // With nothing saved, an empty selection is used, so the comparisons below need no null
        // checks.
        if (selectedStock == null) selectedStock = new ZxStockInfo();
        DebugLog.logDebug(TAG, "选中的market:"
                + selectedStock.market + "hydm:" + selectedStock.zqdm);
        //先清空原数据
        positions.clear();
        // The selection is rebuilt from scratch on every reply.
        selectedIndex = -1;
        List<StockInfo> stockInfos = new ArrayList<>();
        int recNum = pack.getRecordCount();
        DebugLog.logInfo(TAG, "recNum:" + recNum);
        // i counts only the rows kept, so selectedIndex stays a valid index into positions even
        // when records are filtered out.
        int i = 0;
        for (int pos = 0; pos < recNum; pos++) {

            pack.moveTo(pos);
            PositionInfo info = new PositionInfo();
            info.reponseValues.clear();
            for (int key :
                    columnKeys) {
                // Every configured column is read and trimmed; the fields below are read from
                // fixed record keys.
                info.reponseValues.put(key, pack.getString(key).trim());
            }
            info.hyName = pack.getString(nameKey).trim();
            info.type = pack.getInt(directionKey);//合约0:权利;1:义务
            info.tradeMarket = pack.getInt(7);
            info.gdzh = pack.getString(5);
            info.kysl = pack.getString(31);
            info.hydm = pack.getString(20);//合约编码
            info.typeName = pack.getString(27);//合约类型名称
            info.fdyk = pack.getString(32);//浮动盈亏
            info.isHasPosition = true;
            info.num = pack.getString(34);
            info.hyType = pack.getString(23);
            info.bdFlag = pack.getInt(28);
            info.bdName = pack.getString(29);
            info.bdNum = pack.getString(54);
            info.CBJ = pack.getString(40);
            info.buyCb = pack.getString(36);
            info.bzj = pack.getString(33);
            info.sjcc = pack.getString(34);
            info.xj = pack.getString(41);
            info.nowPrice = pack.getString(41);
            info.ccjj = pack.getString(48);
            //不过滤
            if (PreferenceHelper.getInstance(this.context).shouldShowPositionFilterTip()) {
                // When shouldShowPositionFilterTip is true, every record is kept.
                positions.add(info);
                // Only the first match is highlighted. When the saved bdFlag and openType are both
                // -1, code and market are enough; when both are set, the covered flag and type
                // must also match; any other mix highlights nothing.
                if (TextUtils.equals(selectedStock.zqdm, info.hydm)
                        && (selectedStock.market == 18 ? 1 : 2) == info.tradeMarket
                        && selectedIndex == -1 && selectedStock.bdFlag == -1&&selectedStock.openType==-1) {
                    info.isSelected = true;
                    selectedIndex = i;
                } else if (TextUtils.equals(selectedStock.zqdm, info.hydm)
                        && (selectedStock.market == 18 ? 1 : 2) == info.tradeMarket
                        && selectedIndex == -1 && selectedStock.bdFlag != -1
                        && selectedStock.openType != -1) {
                    if (info.bdFlag == selectedStock.bdFlag && info.type == selectedStock.openType) {
                        info.isSelected = true;
                        selectedIndex = i;
                    }
                }
                // Each kept row is added to the quote request under market 18 or 19.
                StockInfo stockInfo = new StockInfo();
                stockInfo.zqdm = info.hydm;
                stockInfo.market = info.tradeMarket == 1 ? (byte) 18 : (byte) 19;
                stockInfos.add(stockInfo);
                i++;
            } else {
                //过滤
                if (!StringUtils.isEmpty(info.sjcc) && StringUtils.isNumeric(info.sjcc) && Double.parseDouble(info.sjcc) > 0) {
                    // Otherwise, only rows whose sjcc is numeric and above zero are kept.
                    positions.add(info);
                    if (TextUtils.equals(selectedStock.zqdm, info.hydm)
                            && (selectedStock.market == 18 ? 1 : 2) == info.tradeMarket
                            && selectedIndex == -1 && selectedStock.bdFlag == -1 &&selectedStock.openType==-1) {
                        info.isSelected = true;
                        selectedIndex = i;
                    } else if (TextUtils.equals(selectedStock.zqdm, info.hydm)
                            && (selectedStock.market == 18 ? 1 : 2) == info.tradeMarket
                            && selectedIndex == -1 && selectedStock.bdFlag != -1
                            && selectedStock.openType != -1) {
                        if (info.bdFlag == selectedStock.bdFlag && info.type == selectedStock.openType) {
                            info.isSelected = true;
                            selectedIndex = i;
                        }
                    }

                    StockInfo stockInfo = new StockInfo();
                    stockInfo.zqdm = info.hydm;
                    stockInfo.market = info.tradeMarket == 1 ? (byte) 18 : (byte) 19;
                    stockInfos.add(stockInfo);
                    i++;
                }
            }

        }
        // Quote fields requested for each kept contract.
        List<Integer> stockFields = new ArrayList();
        stockFields.add(10);
        stockFields.add(32);
        stockFields.add(19);
        stockFields.add(188);
        stockFields.add(5);
        stockFields.add(72);
        stockFields.add(73);
        stockFields.add(163);
        stockFields.add(160);
        stockFields.add(189);
        // Rows are not redrawn here; they appear when a quote reply or quote error for request 36
        // calls updateData.
        if (messageHandler != null && null != app && app.mHqNet != null) {
            QuoteRequests.requestStockList(app.mHqNet, stockInfos, stockFields);
            // The listener gets the highlighted row, or an empty PositionInfo when nothing
            // matched.
            if (selectedIndex != -1) {
                showDetail(positions.get(selectedIndex));
            } else {
                showDetail(new PositionInfo());
            }
        }
    }

    public void setPositionListener(PositionListener l) {
        listener = l;
    }

    /**
     * onPositionSelected fires on row clicks. onRecordsLoaded fires for arg1 217 replies.
     * onPositionAdded fires after a position reply while visible, and on query errors.
     */
    public interface PositionListener {
        void onPositionSelected(PositionInfo position);

        void onRecordsLoaded(RecordSet user);

        void onPositionAdded(PositionInfo position);
    }

    /**
     * tzbzj is stored as actualHolding, the divisor in the released-margin estimate, and
     * entrustPrice is the price used by both order paths.
     */
    public void setOrderParams(String entrustPrice, int orderGroup, String margin, String tzbzj) {
        this.entrustPrice = entrustPrice;
        this.orderGroup = orderGroup;
        marginAmount = margin;
        actualHolding = tzbzj;
    }

    @Override
    public void onAppEvent(StatusEvent event) {
        super.onAppEvent(event);
        // A type 4 app event reloads the saved selection and queries again.
        if (event.getType() == 4) {
            reloadPositions();
        }
    }

    private void showDetail(PositionInfo positionInfo) {

        // The listener is told only while the fragment is visible.
        if (isVisible()) {

            if (listener != null) {
                listener.onPositionAdded(positionInfo);
            }
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageParams msgValue) {
        msgValue.getWhat();
        int arg1 = msgValue.getArg1();
        int arg3 = msgValue.getArg3();
        Object obj = msgValue.getObj();

        switch (arg1) {
            case -100:
            case 102:
            case 106: {
                if (arg3 == 36) {
                    positionAdapter.updateData(positions);
                }
                break;
            }
            case 100: {
                if (msgValue.getArg2() == 145 && arg3 == 36) {
                    // With no rows, there is nothing to merge, and the redraw is skipped too.
                    if (positions==null||positions.size()==0)return;
                    updateQuotes((List<StockInfo>) obj);
                    DebugLog.logInfo("insen", "Hq36");
                    positionAdapter.updateData(positions);
                }
            }
            break;
        }
    }

}
