/*
 * Presenter for the position page that sends position queries and routes their replies to
 * PositionView. Queries go out through OptionOrderSender, or straight over the app's option trade
 * connection in queryStockPosition. A RecordSet reply in event 1, type 100, group 218 is loaded
 * into OptionPositionLoader, and a quote request follows for the returned stocks. The quote push
 * in event 0 then redraws the list from that same loader. Group 213 error strings show a notice or
 * code and end the pull-to-refresh.
 */
package app.trade.presenter;

import app.option.trade.OptionOrderSender;
import app.option.trade.OptionPositionLoader;
import app.trade.view.PositionView;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseEventSubscriber;
import com.sellalia.common.bean.AccountInfo;
import com.sellalia.common.bean.PositionInfo;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.TradePosition;
import com.sellalia.utils.DebugLog;

import java.util.ArrayList;
import java.util.List;

import trade.protocol.RecordSet;
import trade.protocol.QuoteRequests;

/**
 * <p/>
 * 查询页面 -- 持仓业务
 */
public class PositionPresenter extends BaseEventSubscriber {
    private static final String TAG = "c";
    /**
     * One loader instance is shared by both event paths: loadPositions fills it, and getPositions
     * and refreshPrices are later read from it during quote pushes, so it must not be swapped
     * between a query and its push.
     */
    private OptionPositionLoader positionManager;
    /**
     * Sends the three list queries below, which differ only in the flag argument and in whether
     * the list is cleared first.
     */
    private OptionOrderSender orderManager;
    private PositionView view;

    public PositionPresenter(PositionView view) {
        this.view = view;
        positionManager = new OptionPositionLoader();
        orderManager = new OptionOrderSender();
    }

    @Override
    public void handleEvent(int event, int type, int groupId, Object obj) {
        switch (event) {
            case 0:    // 行情推送来的通知
                switch (type) {
                    case -100:
                        if (groupId == 36) {
                            // Every redraw branch calls showLoading; within this class hideLoading
                            // is called only from queryStockPosition.
                            view.showLoading();
                            // Types -100, 102 and 106 redraw from the loader's cached positions;
                            // type 100 uses the pushed list with prices refreshed.
                            List<PositionInfo> positions = positionManager.getPositions();
                            view.showPositions(positions);
                        }
                        break;
                    case 100:
                        if (groupId == 36) {
                            view.showLoading();
                            // Unchecked cast: the [145,36] payload is the List of StockInfo quotes.
                            List<StockInfo> positions = (List<StockInfo>) obj;
                            List<PositionInfo> positions2 = positionManager.refreshPrices(positions);
                            view.showPositions(positions2);
                        }
                        break;
                    case 102:
                    case 106:
                        if (groupId == 36) {
                            view.showLoading();
                            List<PositionInfo> positions = positionManager.getPositions();
                            view.showPositions(positions);
                        }
                        break;
                }
                break;
            // Replies on this event carry either a RecordSet of rows or a plain String error
            // message, depending on the group.
            case 1:
                switch (type) {
                    case 100:
                        if (groupId == 218) {
                            if (obj instanceof RecordSet) {
                                RecordSet result = (RecordSet) obj;
                                // The loader turns the reply rows into the StockInfo list that the
                                // quote request in queryQuoteFields needs.
                                List<StockInfo> stockInfos = positionManager.loadPositions(result);
                                // Loaded positions are followed by a quote request, whose push
                                // comes back as event 0, type 100.
                                queryQuoteFields(stockInfos);
                            }
                        } else if (groupId == 213) {
                            // Both error paths end the pull-to-refresh so the indicator never
                            // stays spinning.
                            String errorInfo = (String) obj;
                            view.showPositionNotice(errorInfo);
                            view.finishRefresh();
                        }
                        break;
                    case 102:
                        if (groupId == 213) {
                            String errorInfo = (String) obj;
                            // Type 102 in group 213 uses showPositionCode, while type 100 in group
                            // 213 uses showPositionNotice.
                            view.showPositionCode(errorInfo);
                            view.finishRefresh();
                        }
                        break;
                }
                break;
        }
    }

    /**
     * 清空列表后查询持仓，标志 2
     */
    public void queryAllPositions() {
        // The list is cleared first so rows from an earlier query are not mixed with the new ones.
        view.clearPositions();
        // The selection and reference code are read after the clear, so the view must keep them
        // when its rows are cleared.
        PositionInfo item = view.getSelectedPosition();
        String refCode = view.getPositionCode();
        orderManager.placeOrderWithFlag(item, refCode, 2);
    }

    /**
     * 查询持仓，标志 1，不清空列表
     */
    public void queryEnablePositions() {
        PositionInfo item = view.getSelectedPosition();
        String refCode = view.getPositionCode();
        // Flag 1 leaves the current rows in place, unlike flag 2 in queryAllPositions.
        orderManager.placeOrderWithFlag(item, refCode, 1);
    }

    /**
     * 清空列表后查询持仓，不带标志
     */
    public void queryPositionsSimple() {
        view.clearPositions();
        PositionInfo item = view.getSelectedPosition();
        String refCode = view.getPositionCode();
        // Same flow as queryAllPositions but through placeOrder, which takes no flag argument.
        orderManager.placeOrder(item, refCode);
    }

    /**
     * [146,218] 个股持仓查询
     */
    public void queryStockPosition() {
        DebugLog.logInfo(TAG, "[146,218] 个股持仓查询");
        // The indicator is hidden before the request is sent, so no loading state is shown while
        // this query runs.
        view.hideLoading();
        QlMobileApp app = QlMobileApp.getInstance();
        TradePosition tradePosition = new TradePosition();
        // Takes the account number and trade password from the logged-in option account for the
        // position request.
        AccountInfo.BasicInfo qqAccountInfo = app.qqAccountInfo.mBasicInfo;
        tradePosition.zjzh = qqAccountInfo.ZJZH;
        tradePosition.tradePwd = qqAccountInfo.PassWord;
        // The request object carries only the two account fields set above.
        app.mTradeqqNet.queryPosition(tradePosition);
    }

    /**
     * 查询标题
     */
    public void queryPositionSummary() {
        // Column titles are shown first, then the column keys that map each row field to its
        // title.
        view.showPositionSummary(positionManager.loadPositionColumns());
        view.showPositionFields(positionManager.getColumnKeys());
    }


    // ----------------------------- Help Methods ---------------------------------

    /**
     * 查询行情信息
     */
    private void queryQuoteFields(List<StockInfo> stockInfos) {
        // Quotes go over the quote connection mHqNet, not the trade connection mTradeqqNet used
        // for position queries.
        QlMobileApp instance = QlMobileApp.getInstance();
        // 查询的字段
        List<Integer> colList = new ArrayList<>();
        // Quote column ids requested for each position; the reply is matched to positions by the
        // loader.
        colList.add(19);
        colList.add(5);
        colList.add(72);
        colList.add(73);
        colList.add(163);
        // The same column list is requested for every stock in stockInfos in a single call.
        QuoteRequests.requestStockList(instance.mHqNet, stockInfos, colList);
    }


    @Override
    public void handleEventDetail(int event, int type, int groupId, int subGroupId, Object obj) {

    }
}
