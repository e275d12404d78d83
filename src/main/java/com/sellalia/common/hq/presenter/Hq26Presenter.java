/*
 * Groups TypeTmenu rows into one entry per run of consecutive rows that share a code, with the
 * entry carrying all dates of that run. Only sequence 100 with package type 145 and main id 26 is
 * handled. When the sub-request id is 26, the rows are grouped and the same list goes to
 * onTypeMenu. Any other sub-request id rebuilds the shared app.mTMenu menu list and sends one
 * StockInfo per run to onStockList.
 */
package com.sellalia.common.hq.presenter;

import android.text.TextUtils;

import app.hq.callback.StockListCallback;
import hq.message.MessageEvent;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.basenew.BasePresenterNew;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.TMenu;
import com.sellalia.common.bean.TypeTmenu;
import com.sellalia.utils.DebugLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 会将全局TMenu数据类更新
 */
public class Hq26Presenter extends BasePresenterNew<StockListCallback> {
    private static final String logTag = Hq26Presenter.class.getSimpleName();

    @Override
    public void onTypeTwo(int sequenceId, int pkgType, int mainRequestID, int subRequestID, Object data, MessageEvent event) {
        DebugLog.logInfo(logTag, "onEvent--->type:行情26--->[" + sequenceId + "," + mainRequestID + "]");
        switch (sequenceId) {
            case 100:
                // This check sits inside case 100, so other sequences are logged and then ignored
                // without ever reaching it.
                if (pkgType != 145 || mainRequestID != 26) return;
                // The payload must be a List of TypeTmenu here; it is cast without a check.
                List<TypeTmenu> resultL = (List<TypeTmenu>) data;
                if (subRequestID == 26) {
                    // Grouping rewrites dateList on the last row of each run, and those same row
                    // objects are what onTypeMenu receives next.
                    buildMenu(resultL);
                    getView().onTypeMenu(resultL, subRequestID);
                } else {//股票列表
                    List<StockInfo> stockList = buildStockList(resultL);
                    getView().onStockList(stockList, subRequestID);
                }
                break;
        }
    }

    /**
     * Walks the rows while tracking the previous code and the dates gathered so far. When the code
     * changes, the previous row, which is the last row of the finished run, gets those dates. For
     * example, rows (A,d1),(A,d2),(B,d3) leave row 1 with [d1,d2] and row 2 with [d3]. An empty
     * list leaves the menu empty.
     */
    private void buildMenu(List<TypeTmenu> resultL) {
        TMenu tMenu = new TMenu();
        String code = "";
        List<Integer> date_ = new ArrayList<>();
        int j = 0;
        for (TypeTmenu m : resultL) {
            if (!TextUtils.equals(code, m.code)) {
                if (j != 0) {
                    TypeTmenu tMenu_ = resultL.get(j - 1);
                    tMenu_.dateList.clear();
                    tMenu_.dateList.addAll(date_);
                    tMenu.menuList.add(tMenu_);
                }
                date_.clear();
                date_.add(m.date);
            } else {
                date_.add(m.date);
            }

            // The last row has no following row to close its run, so its dates are attached here.
            if (j == resultL.size() - 1) {
                TypeTmenu tMenu_ = resultL.get(j);
                tMenu_.dateList.clear();
                tMenu_.dateList.addAll(date_);
                tMenu.menuList.add(tMenu_);
            }
            code = m.code;
            j++;
        }
    }

    private List<StockInfo> buildStockList(List<TypeTmenu> resultL) {
        // Clearing first makes each stock-list reply replace the shared menu list rather than add
        // to it.
        app.mTMenu.menuList.clear();
        List<StockInfo> stockList = new ArrayList<>();
        String code = "";
        List<Integer> date_ = new ArrayList<>();
        int j = 0;
        for (TypeTmenu m : resultL) {
            if (!TextUtils.equals(code, m.code)) {
                // A StockInfo is created only on the first row of each run, so stockList keeps
                // input order with one entry per run. Its market and code come from that first
                // row.
                StockInfo stockInfo = new StockInfo();
                stockInfo.market = m.market;
                stockInfo.zqdm = m.code;
                stockList.add(stockInfo);
                if (j != 0) {
                    TypeTmenu tmenu = resultL.get(j - 1);
                    tmenu.dateList.clear();
                    tmenu.dateList.addAll(date_);
                    app.mTMenu.menuList.add(tmenu);
                }
                date_.clear();
                date_.add(m.date);
            } else {
                date_.add(m.date);
            }
            // Closes the final run just as buildMenu does; without this the last code would be
            // missing from the shared menu list.
            if (j == resultL.size() - 1) {
                TypeTmenu tmenu = resultL.get(j);
                tmenu.dateList.clear();
                tmenu.dateList.addAll(date_);
                app.mTMenu.menuList.add(tmenu);
            }
            code = m.code;
            j++;
        }
        // In debug builds each rebuilt entry is logged with its code followed by its dates, each
        // date followed by a slash.
        if (QlMobileApp.getInstance().getIsDebug()) {
            for (TypeTmenu typeTmenu : app.mTMenu.menuList) {
                StringBuilder sb = new StringBuilder();
                sb.append("股票代码:").append(typeTmenu.code).append("日期：");
                for (Integer date : typeTmenu.dateList) {
                    sb.append(date).append("/");
                }
                DebugLog.logDebug(logTag, sb.toString());
            }
        }
        return stockList;
    }

    protected Hq26Presenter() {
        super(null);
    }
}
