/*
 * Keeps the list of contracts that share a selected contract's name prefix up to 月, and tracks
 * which entry is selected. requestStockList clears the list and sends a code-page request over the
 * quote connection. The reply arrives on the main thread in onEvent, which looks up related
 * contracts by that prefix, numbers and sorts them, and calls refreshSelection. refreshSelection
 * sets selectedIndex and posts StatusEvent(5) so listeners can redraw.
 */
package com.sellalia.common.app;

import android.os.Message;
import android.text.TextUtils;

import com.sellalia.common.base.MessageParams;
import com.sellalia.common.bean.StockInfo;

import trade.protocol.QuoteRequests;
import com.sellalia.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StockListManager {
    private static StockListManager instance;
    private final QlMobileApp app;
    /**
     * Public, and replaced wholesale by each handled reply, so a reference held elsewhere may
     * point at an old list.
     */
    public List<StockInfo> stockList = new ArrayList<>();
    /**
     * Position of the selected code in stockList; each new request resets it to 0.
     */
    public int selectedIndex;

    private StockListManager() {
        try {
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        app = QlMobileApp.getInstance();
    }

    private StockInfo selectedStock;

    public static StockListManager getInstance() {
        if (instance == null) {
            // First creation also registers the instance with the event bus.
            instance = new StockListManager();
        }
        return instance;
    }
    public void requestStocks(int market, String code) {
        // Uses page id 10, the only page onEvent accepts.
        requestStockList(market, code, 10);
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageParams messageParams){
        int type = messageParams.getWhat();
        int what = messageParams.getArg1();
        int reqId = messageParams.getArg3();
        Object data = messageParams.getObj();

        Message message = new Message();
        message.arg1 = reqId;
        message.arg2 = messageParams.getArg3();
        message.obj = data;
        // 行情服务返回的代码页数据
        if (type == 0 && what == 100 && messageParams.getArg2() == 145
                && reqId == 10 && data instanceof StockInfo) {
            try {
                selectedStock = (StockInfo) data;
                // The reply's own page id must also be 10.
                if (selectedStock.pageId != 10) {
                    return;
                }
                if (selectedStock != null && !StringUtils.isEmpty(selectedStock.zqmc_qq)) {
                    String head = "";
                    // The prefix runs through the first 月, e.g. "50ETF购6月3000" gives "50ETF购6月";
                    // spaces are removed before the fuzzy query. Without 月 there is no query, and
                    // the list keeps its previous contents.
                    if(selectedStock.zqmc_qq.contains("月")){
                        int position = selectedStock.zqmc_qq.indexOf("月");
                        head = selectedStock.zqmc_qq.substring(0, position + 1);
                    }
                    if (!StringUtils.isEmpty(head)){
                        stockList = app.getDataManager().queryStockFuzzy(head.replaceAll(" ", ""), selectedStock.market);
                    }
                }
                for (StockInfo stock : stockList) {
                    stock.market = selectedStock.market;
                    // Takes the text after 月: "…6月3000" gives 3000. If that text isn't numeric,
                    // its last character is dropped, so "…6月3000A" also gives 3000. Names with no
                    // number keep their earlier hyNumber.
                    String month = stock.zqmc.substring(stock.zqmc.indexOf("月") + 1);
                    if (!StringUtils.isNumeric(month)) {
                        month = stock.zqmc.substring(stock.zqmc.indexOf("月") + 1, stock.zqmc.length() - 1);
                    }
                    if (StringUtils.isNumeric(month)) {
                        stock.hyNumber = Integer.parseInt(month);
                    }
                }
                // Sorts ascending by the parsed number, so the lowest contract number comes first.
                Collections.sort(stockList, new Comparator<StockInfo>() {
                    @Override
                    public int compare(StockInfo o1, StockInfo o2) {
                        return o1.hyNumber - o2.hyNumber;
                    }
                });
                refreshSelection();
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }
    public void requestStockList(int market, String code, int pageId) {
        try {
            if (app.mHqNet == null) {
                return;
            }

            // If the requested code is already the selected one, only the selection is refreshed
            // and no request is sent.
            if (selectedStock != null)
                if (TextUtils.equals(selectedStock.zqdm, code)) {
                    refreshSelection();
                    return; //当前已经在相同界面了  直接刷新界面
                }

            stockList.clear();  //每次请求需要先清空列表
            selectedIndex = 0;  //清空标记

            QuoteRequests.requestMarketCodePage(app.mHqNet, market, code, pageId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    public void refreshSelection() {
        //根据最新的选中标记 更新选中状态
        try {
            int index = 0;
            for (StockInfo s : stockList) {
                // With duplicate codes the last match wins; with no match, selectedIndex keeps its
                // prior value.
                markSelected(index, s.zqdm.equals(selectedStock.zqdm));
                index++;
            }
            //刷新界面
            EventBus.getDefault().post(new StatusEvent(5));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    private void markSelected(int index, boolean select) {
        if (select) {
            selectedIndex = index;
        }
    }
}
