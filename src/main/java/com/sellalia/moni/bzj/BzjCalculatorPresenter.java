/*
 * Computes a margin figure for a contract stored in preferences under "hyinfo" and shows it on the
 * view, rounded up to two decimals. subscribeQuote loads that contract and requests its quote with
 * id 4. onStockInfo stores the quote and may request the list for the matching menu entry with id
 * 5, which onStockListData stores. calculateMargin reads both stored results, fills a shared
 * CalcParams (partly through buildPriceList), then calls OptionPricing.marginRequirement. Until a
 * list has arrived, calculateMargin returns without touching the view.
 */
package com.sellalia.moni.bzj;

import android.content.Context;
import android.text.TextUtils;

import app.hq.callback.StockInfoCallback;
import app.hq.callback.StockListDataCallback;

import com.datong.fz.R;
import com.google.gson.Gson;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.basenew.BasePresenterNew;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.StockItemData;
import com.sellalia.common.bean.StockListData;
import com.sellalia.common.bean.TypeTmenu;
import com.sellalia.common.bean.ZxStockInfo;
import com.sellalia.common.hq.presenter.Hq10Presenter;
import com.sellalia.common.hq.presenter.Hq27Presenter;
import com.sellalia.utils.DateUtils;
import com.sellalia.utils.DecimalUtil;
import com.sellalia.utils.StringUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BzjCalculatorPresenter extends BasePresenterNew<MarginTextTarget> implements StockInfoCallback, StockListDataCallback {
    /**
     * Both helpers get this presenter as callback: hq10 answers through onStockInfo and hq27
     * through onStockListData.
     */
    private Hq10Presenter hq10Presenter;
    private Hq27Presenter hq27Presenter;
    /**
     * Shared with app.mTMenu, so the date, startPos and num written in onStockInfo stay on the
     * shared menu entries.
     */
    private final List<TypeTmenu> menuList;

    private ZxStockInfo zxStock;

    /**
     * Last quote delivered for id 4, kept whether or not that callback reported success.
     */
    private StockInfo selectedStock;
    private StockListData stockList;

    /**
     * Reused across calls, so any field a later calculation does not overwrite keeps its earlier
     * value.
     */
    private CalcParams calcParams;

    public BzjCalculatorPresenter(MarginTextTarget view) {
        super(null);
        setView(view);
        calcParams = new CalcParams();
        hq10Presenter = new Hq10Presenter(this, null);
        hq27Presenter = new Hq27Presenter(this, null);
        menuList = app.mTMenu.menuList;
    }

    @Override
    public void onStockInfo(StockInfo stockInfo, int id, boolean isSuccess) {
        // Id 4 is the request id used in subscribeQuote; quotes for other ids are ignored.
        if (id == 4) {
            try {
                selectedStock = stockInfo;
                if (isSuccess) {
                    return;
                }
                TypeTmenu tmenu = null;
                // Takes the first menu entry whose trimmed name occurs in the trimmed zqmc_qq;
                // with no match tmenu stays null, the next line throws, and the catch below only
                // logs it.
                for (TypeTmenu typeTmenu : menuList) {
                    if (stockInfo.zqmc_qq.trim().contains(typeTmenu.name.trim())) {
                        tmenu = typeTmenu;
                        break;
                    }
                }
                tmenu.date = stockInfo.dqDate;
                tmenu.startPos = 0;
                tmenu.num = -1;
                // Id 5 is the one onStockListData accepts; startPos 0 and num -1 are passed
                // through as set above.
                hq27Presenter.requestStockList(tmenu, 5);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void unregister() {
        super.unregister();
    }

    public ZxStockInfo loadZxStockInfo() {
        // Returns null when nothing is stored; Gson parsing errors are not caught here.
        String jsonStr = QlMobileApp.getInstance().spUtils.getString("hyinfo");
        if (!TextUtils.isEmpty(jsonStr)) {
            Gson gson = new Gson();
            return gson.fromJson(jsonStr, ZxStockInfo.class);
        }
        return null;
    }

    /**
     * Expects a contract under "hyinfo"; both helpers are registered before the request so the
     * callbacks can be delivered.
     */
    public void subscribeQuote() {
        zxStock = loadZxStockInfo();
        hq10Presenter.register();
        hq27Presenter.register();
        hq10Presenter.requestStockData(zxStock.market, zxStock.zqdm, 4);
    }

    @Override
    public void onStockListData(StockListData stockListData, int id, boolean isSuccess) {
        if (id == 5) {
            stockList = stockListData;
        }
    }

    public void calculateMargin(String price) {
        try {
            zxStock = loadZxStockInfo();
            if (selectedStock != null) {
                try {
                    // A non-numeric price is only logged, leaving inputPrice and lastPrice from
                    // the previous call.
                    calcParams.inputPrice = Double.valueOf(price);
                    calcParams.lastPrice = selectedStock.titleNow;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // With no list yet, the method ends before any parameter below changes or the view is
            // updated.
            if (stockList == null) {
                return;
            }
            List<StockInfo> mStockInfos = stockList.mStockInfos;
            // Only the entry with the stored contract's zqdm supplies stockType and avgPrice; with
            // no match both keep earlier values.
            for (StockInfo stockInfo : mStockInfos) {
                if (!stockInfo.zqdm.equals(zxStock.zqdm)) {
                    continue;
                }
                calcParams.stockType = stockInfo.stockType;
                try {
                    calcParams.avgPrice = Double.valueOf(DecimalUtil.formatFloatScaled((float) stockInfo.zxj, stockInfo.priceTimes, stockInfo.priceTimes));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            calcParams.unit = selectedStock.VOLUNIT;
            // The shifted target price is lastPrice minus inputPrice plus avgPrice, e.g. 3.5 - 3.2
            // + 3.0 = 3.3.
            float selectedPriceNew = (float) (calcParams.lastPrice - calcParams.inputPrice + calcParams.avgPrice);
            buildPriceList(app.getContext(), mStockInfos, selectedPriceNew);

            // targetPrice, nowPrice, ratio, buyPrice, sellPrice, days and rate come from
            // buildPriceList, either from a chosen entry or reset by initCalcParams.
            double marginReq = OptionPricing.marginRequirement(calcParams.ratio, calcParams.nowPrice, calcParams.lastPrice,
                    calcParams.inputPrice, calcParams.targetPrice, calcParams.avgPrice, calcParams.days, calcParams.unit,
                    calcParams.stockType, calcParams.rate, calcParams.buyPrice, calcParams.sellPrice);
            try {
                // RoundingMode.UP rounds away from zero, so 1234.561 becomes 1234.57; as
                // BigDecimal(double) takes the exact binary value, 0.1 becomes 0.11.
                BigDecimal bigDecimal = new BigDecimal(marginReq).setScale(2, RoundingMode.UP);
                getView().setMarginText(String.valueOf(bigDecimal));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Looks for the list entry whose price equals or lies nearest to the target price and
    // fills the calculation parameters from it; resets them when the target is out of range.
    public void buildPriceList(Context context, List<StockInfo> mStockInfos, float selectedPriceNew) {
        // A zero or negative target skips the search and resets the parameters.
        if (selectedPriceNew <= 0) {
            initCalcParams(selectedPriceNew);
            return;
        }
        // Collects display data for each entry passed over; since the loop stops at the first
        // chosen entry, index i-1 here is the previous list entry.
        CopyOnWriteArrayList<StockItemData> f10Item = new CopyOnWriteArrayList<StockItemData>();
        List<StockInfo> sn1 = new ArrayList<StockInfo>();
        List<StockInfo> sn2 = new ArrayList<StockInfo>();
        // Entries with stockType 0 go to sn1, all others to sn2; the longer list is searched and a
        // tie picks sn2.
        for (StockInfo info : mStockInfos) {
            if (info.stockType == 0) {
                sn1.add(info);
            } else {
                sn2.add(info);
            }
        }
        List<StockInfo> getListInfoPrice = sn1.size() > sn2.size() ? sn1 : sn2;
        float perValue = 0;
        boolean isExistInList = false;
        for (int i = 0; i < getListInfoPrice.size(); i++) {
            StockInfo tranMarginFuModulMap = getListInfoPrice.get(i);
            StockItemData stockItemData = new StockItemData();
            int nowJg = tranMarginFuModulMap.zxj;
            int priceTimes = tranMarginFuModulMap.priceTimes;
            // '\0' marks an entry as not chosen; 'H' marks the chosen one.
            tranMarginFuModulMap.isHighlightShow = '\0';
            stockItemData.stockItem = DecimalUtil.formatFloatScaled((float) nowJg, priceTimes, priceTimes);
            String middlr = DecimalUtil.formatFloatScaled((float) nowJg, priceTimes, priceTimes);
            // number of decimals to scale factor
            if (priceTimes == 1) {
                priceTimes = 10;
            } else if (priceTimes == 2) {
                priceTimes = 100;
            } else if (priceTimes == 3) {
                priceTimes = 1000;
            } else if (priceTimes == 4) {
                priceTimes = 10000;
            }
            float newMiddle = 0;
            try {
                newMiddle = Float.valueOf(middlr) * priceTimes;
            } catch (NumberFormatException e) {

            }
            // Target expressed in the same integer units, truncating any remainder, e.g. 3.25 at
            // scale 100 gives 325.
            int rightInputPrice = (int) (selectedPriceNew * priceTimes);
            if (!isExistInList) {
                try {
                    if (i == 0 && newMiddle == rightInputPrice) {
                        tranMarginFuModulMap.isHighlightShow = 'H';
                    } else if (i == getListInfoPrice.size() - 1 && rightInputPrice == newMiddle) {
                        getListInfoPrice.get(i).isHighlightShow = 'H';
                    } else if (newMiddle == rightInputPrice) {
                        getListInfoPrice.get(i).isHighlightShow = 'H';
                    } else if (i == getListInfoPrice.size() - 1 && rightInputPrice > newMiddle) {
                        // above the last entry: accepted only within half a step of it
                        String zxjValue = getListInfoPrice.get(getListInfoPrice.size() - 2).zxj + "";
                        String cur_timeValue = getListInfoPrice.get(getListInfoPrice.size() - 1).zxj + "";
                        String priceTimeValue_2 = DecimalUtil.formatFloatScaled(Float.valueOf(zxjValue), getListInfoPrice.get(getListInfoPrice.size() - 2).priceTimes, getListInfoPrice.get(getListInfoPrice.size() - 2).priceTimes);
                        String priceTimeValue_1 = DecimalUtil.formatFloatScaled(Float.valueOf(cur_timeValue), getListInfoPrice.get(getListInfoPrice.size() - 1).priceTimes, getListInfoPrice.get(getListInfoPrice.size() - 1).priceTimes);
                        float F_change_2 = Float.valueOf(priceTimeValue_2) * priceTimes;
                        float F_change_1 = Float.valueOf(priceTimeValue_1) * priceTimes;
                        // E.g. last two prices 3.0 and 3.1 at scale 100: step 10, middle 315; a
                        // target of 3.14 (314) picks the last entry, 3.16 (316) resets.
                        float tab_interval = F_change_1 - F_change_2;
                        float middle = F_change_1 + tab_interval / 2f;
                        if (rightInputPrice - F_change_1 > tab_interval) {
                            initCalcParams(selectedPriceNew);
                            break;
                        } else if (rightInputPrice > middle) {
                            initCalcParams(selectedPriceNew);
                            break;
                        } else {
                            getListInfoPrice.get(getListInfoPrice.size() - 1).isHighlightShow = 'H';
                        }
                    } else if (i == 0 && newMiddle > rightInputPrice) {
                        // below the first entry: accepted only within half a step of it
                        String zxjValue = getListInfoPrice.get(0).zxj + "";
                        // With a single entry get(1) throws, the catch below logs it, and no entry
                        // is chosen, so calcParams keep earlier values.
                        String cur_timeValue = getListInfoPrice.get(1).zxj + "";
                        String priceTimeValue_1 = DecimalUtil.formatFloatScaled(Float.valueOf(zxjValue), getListInfoPrice.get(0).priceTimes, getListInfoPrice.get(0).priceTimes);
                        String priceTimeValue_2 = DecimalUtil.formatFloatScaled(Float.valueOf(cur_timeValue), getListInfoPrice.get(1).priceTimes, getListInfoPrice.get(1).priceTimes);
                        float F_change_1 = Float.valueOf(priceTimeValue_1) * priceTimes;
                        float F_change_2 = Float.valueOf(priceTimeValue_2) * priceTimes;
                        float tab_interval = F_change_2 - F_change_1;
                        // E.g. first two prices 3.0 and 3.1 at scale 100: step 10, middle 295;
                        // 2.97 (297) picks the first entry, 2.93 (293) resets.
                        float middle = F_change_1 - tab_interval / 2f;
                        if (F_change_1 - rightInputPrice > tab_interval) {
                            initCalcParams(selectedPriceNew);
                            break;
                        } else if (rightInputPrice > middle) {
                            getListInfoPrice.get(0).isHighlightShow = 'H';
                        } else {
                            initCalcParams(selectedPriceNew);
                            break;
                        }
                    } else if (!(newMiddle > rightInputPrice)) {
                        // An entry at or below the target only records its scaled price, so the
                        // next entry can be compared against it.
                        perValue = newMiddle;
                    } else if (rightInputPrice > newMiddle - (newMiddle - perValue) / 2f) {
                        // between the previous and this entry, nearer to this one
                        getListInfoPrice.get(i).isHighlightShow = 'H';
                    } else {
                        // nearer to the previous entry
                        if (getListInfoPrice.size() <= i - 1) break;
                        isExistInList = true;
                        // Uses the previous entry's display text, so targetPrice becomes that
                        // entry's price.
                        StockItemData _perStockItemData = f10Item.get(i - 1);
                        fillParamsFromStock(sn1, sn2, i - 1, _perStockItemData);
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // A chosen entry fills the parameters from its own data and ends the search; every
            // other entry gets default styling and is appended to f10Item.
            if (tranMarginFuModulMap.isHighlightShow == 'H' && !isExistInList) {
                fillParamsFromStock(sn1, sn2, i, stockItemData);
                break;
            } else {
                stockItemData.isLight = false;
                stockItemData.colorId = context.getResources().getColor(R.color.ql_txbj_zxj_filed_text);
                stockItemData.bgColorId = context.getResources().getColor(R.color.ql_txbj_zxj_default_bg);
                stockItemData.isDefaultSelection = false;
                f10Item.add(stockItemData);
            }
        }
    }

    /**
     * Keeps the target but zeroes the price-related fields; days is set to 0 first, so the rate
     * here is always 1.2.
     */
    private void initCalcParams(float selectedPriceNew) {
        calcParams.targetPrice = selectedPriceNew;
        calcParams.nowPrice = 0;
        calcParams.ratio = 0;
        calcParams.buyPrice = 0;
        calcParams.sellPrice = 0;
        calcParams.days = 0;
        if (calcParams.days > 0) {
            calcParams.rate = (calcParams.days <= 2) ? 1.6 : 1.2;
        } else {
            calcParams.rate = 1.2;
        }
    }

    /**
     * indexForten indexes the searched list, yet the entry is read from sn1 or sn2 by
     * calcParams.stockType. nowPrice uses this entry's priceTimes and the quote's priceTimes. Rate
     * is 1.6 when days to dqDate are 2 or fewer, else 1.2. An exception stops the remaining
     * assignments, leaving earlier values.
     */
    private void fillParamsFromStock(List<StockInfo> sn1, List<StockInfo> sn2, int indexForten, StockItemData _perStockItemData) {
        try {
            calcParams.targetPrice = Double.valueOf(_perStockItemData.stockItem);
            StockInfo firstStockInfo;
            if (calcParams.stockType == 0) {
                firstStockInfo = sn1.get(indexForten);
            } else {
                firstStockInfo = sn2.get(indexForten);
            }
            calcParams.nowPrice = Double.valueOf(DecimalUtil.formatFloatScaled((float) firstStockInfo.now, firstStockInfo.priceTimes, selectedStock.priceTimes));
            StockItemData zdf = StringUtils.buildSignedItem(app.getContext(), firstStockInfo.yb, 2, 2, false);
            // Dividing by the long 100 still gives a double, so a formatted yb of "25.00" yields
            // 0.25.
            calcParams.ratio = Double.valueOf(zdf.stockItem) / 100L;
            try {
                calcParams.buyPrice = Double.valueOf(DecimalUtil.formatFloatScaled((float) firstStockInfo.buy, firstStockInfo.priceTimes, firstStockInfo.priceTimes));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                calcParams.sellPrice = Double.valueOf(DecimalUtil.formatFloatScaled((float) firstStockInfo.sell, firstStockInfo.priceTimes, firstStockInfo.priceTimes));
            } catch (Exception e) {
                e.printStackTrace();
            }
            calcParams.days = DateUtils.daysSinceToday(String.valueOf(firstStockInfo.dqDate));
            calcParams.rate = (calcParams.days <= 2) ? 1.6 : 1.2;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inner class holding every input passed to marginRequirement; buyPrice and sellPrice are
     * package-private while the rest are public.
     */
    public class CalcParams {
        public int stockType;
        public int unit;
        public double lastPrice;
        public double inputPrice;
        public double avgPrice;
        public int days;
        public double rate;
        public double targetPrice;
        public double nowPrice;
        public double ratio;
        double buyPrice;
        double sellPrice;
    }
}
