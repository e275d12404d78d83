/*
 * Builds and sends the covered-lock requests for an options account and keeps the list of lockable
 * items parsed from the lock query response. Every request copies the fund account and trade
 * password from the app's account info. The transfer and entrust requests also carry the item's
 * market, code and shareholder account, with mmlb 43 when locking and 44 when unlocking.
 * parseLockResponse or parseLockResponseAlt rebuilds lockList and then requests quotes for the
 * same items in the same order. fillStockNames later copies names from those quotes back into
 * lockList by position.
 */
package app.option.trade;

import android.text.TextUtils;

import trade.protocol.RecordSet;
import trade.protocol.QuoteRequests;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.CoveredEnableLock;
import com.sellalia.common.bean.CoveredEntrust;
import com.sellalia.common.bean.QuEnableLockAmountBean;
import com.sellalia.common.bean.QueryTransferNumBean;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.TradeBaseBean;
import com.sellalia.utils.DebugLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 期权备兑锁定管理
 */
public class CoveredLockManager {

    private static final String TAG = "a";

    /**
     * Rebuilt by each parse call and named by fillStockNames; getLockList and fillStockNames
     * return this same list object.
     */
    private List<CoveredEnableLock> lockList = new ArrayList<>();
    private QlMobileApp app;

    public CoveredLockManager() {
        this.app = QlMobileApp.getInstance();
    }

    /**
     * 查询可划转数量
     * @param isLock true：锁定，false：解锁
     */
    public void queryTransferNum(CoveredEnableLock bean, boolean isLock) {
        if (bean == null) return;
        QueryTransferNumBean transferNumBean = new QueryTransferNumBean();
        transferNumBean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        transferNumBean.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        transferNumBean.market = bean.market;
        // When the item has no shareholder account of its own, the account registered for its
        // market in the app's account info is used instead.
        transferNumBean.gdzh = TextUtils.isEmpty(bean.gdzh) ? app.qqAccountInfo.getAccount(bean.market) : bean.gdzh;
        transferNumBean.zqdm = bean.zqdm;
        transferNumBean.mmlb = isLock ? 43 : 44;
        app.mTradeqqNet.sendTransferNum215(transferNumBean);
    }

    /**
     * 查询可锁定数量
     */
    public void queryEnableLockAmount() {
        QuEnableLockAmountBean quEnableLockAmountBean = new QuEnableLockAmountBean();
        quEnableLockAmountBean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        quEnableLockAmountBean.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        app.mTradeqqNet.sendEnableLock228(quEnableLockAmountBean);
    }

    /**
     * 发送基础查询请求
     */
    public void queryAccountBase() {
        TradeBaseBean baseBean = new TradeBaseBean();
        baseBean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        baseBean.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        app.mTradeqqNet.sendBase245(baseBean);
    }

    /**
     * 获取行情数据
     */
    public void requestQuotes(List<StockInfo> stocks) {
        List<Integer> fieldKeys = new ArrayList<>();
        fieldKeys.add(9);
        fieldKeys.add(10);
        fieldKeys.add(30);
        QuoteRequests.requestStockList(app.mHqNet, stocks, fieldKeys);
    }

    /**
     * 提交锁定委托
     * @param num 锁定数量
     * @param isLock true：锁定，false：解锁
     */
    public void submitCoveredEntrust(CoveredEnableLock bean, String num, boolean isLock) {
        if (bean == null) return;

        CoveredEntrust coveredEntrust = new CoveredEntrust();
        coveredEntrust.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        coveredEntrust.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        coveredEntrust.market = bean.market;
        // Same shareholder-account fallback as in queryTransferNum.
        coveredEntrust.gdzh = TextUtils.isEmpty(bean.gdzh) ? app.qqAccountInfo.getAccount(bean.market) : bean.gdzh;
        coveredEntrust.zqdm = bean.zqdm;
        coveredEntrust.mmlb = isLock ? 43 : 44;

        // The quantity is passed on as the caller's string, with no parsing or range check here.
        coveredEntrust.wtsl = num;
        // The trade password is logged as *** rather than its value; the other fields are logged
        // as they are sent.
        DebugLog.logDebug(TAG, "zjzh:" + coveredEntrust.zjzh +
            " pwd:***" +
            "market:" + coveredEntrust.market +
            " gdzh:" + coveredEntrust.gdzh +
            " zqdm:" + coveredEntrust.zqdm+
            " mmlb" + coveredEntrust.mmlb +
            " wtsl:"  + coveredEntrust.wtsl);
        app.mTradeqqNet.sendCoveredEntrust216(coveredEntrust);
    }

    /**
     * 解析锁定标的查询响应
     * @param result 响应
     */
    public void parseLockResponse(RecordSet result) {
        // Clearing first makes the list hold only the latest response; an empty response leaves it
        // empty and still calls requestQuotes with an empty list.
        lockList.clear();
        int count = result.getRecordCount();

        List<StockInfo> stockInfos = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            result.moveToRecord(i);
            CoveredEnableLock lock = new CoveredEnableLock();
            // Column 24 is read as the locked amount and 23 as the lockable amount;
            // parseLockResponseAlt reads them the other way round.
            lock.lockedNum = result.getString(24);
            lock.canlockNum = result.getString(23);
            // 已锁定数量
            if (lock.lockedNum.indexOf(".") != -1) { // 去掉小数部分
                // Everything from the first dot on is cut off without rounding, so "300.00"
                // becomes "300" and "12.5" becomes "12".
                lock.lockedNum = lock.lockedNum.substring(0, lock.lockedNum.indexOf("."));
            }
            // 可锁定数量
            if (lock.canlockNum.indexOf(".") != -1) { // 去掉小数部分
                lock.canlockNum = lock.canlockNum.substring(0, lock.canlockNum.indexOf("."));
            }
            lock.zqmc = result.getString(21);
            lock.zqdm = result.getString(20);
            lock.market = result.getInt(7);
            lock.gdzh = result.getString(5);

            lockList.add(lock);

            // 请求行情
            StockInfo stockInfo = new StockInfo();
            stockInfo.zqdm = lock.zqdm;
            // The cast to byte keeps only the low eight bits of the market value.
            stockInfo.market = (byte)lock.market;
            stockInfos.add(stockInfo);
        }
        // Quotes are requested in the same order as the items in lockList.
        requestQuotes(stockInfos);
    }

    /**
     * 解析锁定标的查询响应（已锁定与可锁定字段对调）
     * @param result 响应
     */
    public void parseLockResponseAlt(RecordSet result) {
        lockList.clear();
        int count = result.getRecordCount();

        List<StockInfo> stockInfos = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            result.moveToRecord(i);
            CoveredEnableLock lock = new CoveredEnableLock();
            // Apart from taking column 23 as the locked amount and 24 as the lockable amount, this
            // follows parseLockResponse step for step.
            lock.lockedNum = result.getString(23);
            lock.canlockNum = result.getString(24);
            // 已锁定数量
            if (lock.lockedNum.indexOf(".") != -1) { // 去掉小数部分
                lock.lockedNum = lock.lockedNum.substring(0, lock.lockedNum.indexOf("."));
            }
            // 可锁定数量
            if (lock.canlockNum.indexOf(".") != -1) { // 去掉小数部分
                lock.canlockNum = lock.canlockNum.substring(0, lock.canlockNum.indexOf("."));
            }
            lock.zqmc = result.getString(21);
            lock.zqdm = result.getString(20);
            lock.market = result.getInt(7);
            lock.gdzh = result.getString(5);

            lockList.add(lock);

            // 请求行情
            StockInfo stockInfo = new StockInfo();
            stockInfo.zqdm = lock.zqdm;
            stockInfo.market = (byte)lock.market;
            stockInfos.add(stockInfo);
        }
        requestQuotes(stockInfos);
    }

    /**
     * 更新标的名称
     * @param stockInfos 标的列表
     */
    public List<CoveredEnableLock> fillStockNames(List<StockInfo> stockInfos) {
        // Any non-null list is processed; a null or empty one leaves lockList unchanged.
        if (stockInfos != null && stockInfos.size() >= 0) {
            int index = 0;
            for (StockInfo stock: stockInfos) {
                // Quotes are matched to locks by position, so stockInfos must follow lockList's
                // order and be no longer than it; a name already set from the lock response is
                // kept.
                if (TextUtils.isEmpty(lockList.get(index).zqmc)) {
                    lockList.get(index).zqmc = stock.zqmc;
                }

                index++;
            }
        }
        return lockList;
    }

    public List<CoveredEnableLock> getLockList() {
        return lockList;
    }

}
