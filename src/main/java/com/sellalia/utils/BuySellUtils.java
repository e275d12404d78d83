/*
 * Builds the order-book rows that a quote screen shows for a StockInfo: either five sell levels
 * then five buy levels, or only the best of each. Each row's price is formatted against a
 * reference close. When a stock is in a bulletin category during a special trading period, the
 * live quote arrays are replaced by one matched price (phcjj) with its buy and sell quantities,
 * and the outer levels are zeroed. The same category checks pick which cache supplies a name
 * suffix in appendStockSuffix. The remaining helpers map market codes to prefixes and order flags
 * to type codes.
 */
package com.sellalia.utils;

import android.content.Context;
import android.text.TextUtils;

import app.cache.CybCacheManager;
import app.cache.ExtraStockInfo;
import app.cache.KcbCacheManager;
import app.cache.TradeStatusText;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.SingleBuySellInfo;
import com.sellalia.common.bean.StockInfo;

import java.util.ArrayList;
import java.util.List;

public class BuySellUtils {
    /**
     * True only for market 2 with category 8 or 21, and only while the app-wide isKCB_CYBGG flag
     * is set. For example, market 2 with category 21 but the flag off gives false.
     */
    public static boolean isKcbCybBulletin(int market, int category) {
        return market == 2
                && (category == 8 || category == 21)
                && QlMobileApp.getInstance().isKCB_CYBGG;
    }
    /**
     * True only for market 1 with category 22 while the same app flag is set. Because the markets
     * differ, this check and isKcbCybBulletin are never both true for one stock.
     */
    public static boolean isCybBulletin(int market, int category) {
        return market == 1
                && category == 22
                && QlMobileApp.getInstance().isKCB_CYBGG;
    }

    public static List<SingleBuySellInfo> buildBuySellList(Context context, StockInfo stockInfo, boolean isBj) {
        List<SingleBuySellInfo> list = new ArrayList<>();

        //昨收价
        int upRate;
        // Markets 1 and 2 use yesterday as the reference and every other market uses ZRJSJ. The
        // value is passed as the reference for every row that has a real price.
        if (stockInfo.market == 1 || stockInfo.market == 2) {
            upRate = stockInfo.yesterday;
        } else {
            upRate = stockInfo.ZRJSJ;
        }

        boolean isCybBulletin = isCybBulletin(stockInfo.market, stockInfo.zqlb);
        boolean isKcbCybBulletin = isKcbCybBulletin(stockInfo.market, stockInfo.zqlb);
        // A special period in either status field counts, whichever bulletin check matched.
        // Matched-price mode needs both a bulletin match and a special period: market 2, category
        // 8 and a non-special kcbStatus and cybStatus still read the live arrays.
        boolean isKcbStatus = TradeStatusText.isSpecialPeriod(stockInfo.hqtime, stockInfo.kcbStatus);
        boolean isCyb = TradeStatusText.isSpecialPeriod(stockInfo.hqtime, stockInfo.cybStatus);
        boolean isBulletin = (isKcbCybBulletin || isCybBulletin) && (isKcbStatus || isCyb);

        if (isBulletin) {
            // In bulletin mode the outer sell levels show price 0 against reference 0 with volume
            // 0, so only the best level carries data. VOLUNIT must be non-null because
            // shortValue() is called on it for every row.
            list.add(new SingleBuySellInfo("卖5", StringUtils.buildPriceItem(context, 0, 0, stockInfo.priceTimes, stockInfo.priceTimes), VolumeFormatter.format(0L, stockInfo.VOLUNIT.shortValue())));
            list.add(new SingleBuySellInfo("卖4", StringUtils.buildPriceItem(context, 0, 0, stockInfo.priceTimes, stockInfo.priceTimes), VolumeFormatter.format(0L, stockInfo.VOLUNIT.shortValue())));
            list.add(new SingleBuySellInfo("卖3", StringUtils.buildPriceItem(context, 0, 0, stockInfo.priceTimes, stockInfo.priceTimes), VolumeFormatter.format(0L, stockInfo.VOLUNIT.shortValue())));
            list.add(new SingleBuySellInfo("卖2", StringUtils.buildPriceItem(context, 0, 0, stockInfo.priceTimes, stockInfo.priceTimes), VolumeFormatter.format(0L, stockInfo.VOLUNIT.shortValue())));
            // The best sell row uses the matched price phcjj with phSellNum. The best buy row
            // below uses the same price with phBuyNum.
            list.add(new SingleBuySellInfo("卖1", StringUtils.buildPriceItem(context, stockInfo.phcjj, upRate, stockInfo.priceTimes, stockInfo.priceTimes), VolumeFormatter.format(stockInfo.phSellNum, stockInfo.VOLUNIT.shortValue())));
        } else {
            // Rows run from sell 5 down to sell 1, so the best ask sits next to the buy side.
            // sellprice and sellvolume need at least five entries here or the indexing throws.
            list.add(new SingleBuySellInfo("卖5", StringUtils.buildPriceItem(context, stockInfo.sellprice[4], upRate, stockInfo.priceTimes, stockInfo.priceTimes), VolumeFormatter.format(stockInfo.sellvolume[4], stockInfo.VOLUNIT.shortValue())));
            list.add(new SingleBuySellInfo("卖4", StringUtils.buildPriceItem(context, stockInfo.sellprice[3], upRate, stockInfo.priceTimes, stockInfo.priceTimes), VolumeFormatter.format(stockInfo.sellvolume[3], stockInfo.VOLUNIT.shortValue())));
            list.add(new SingleBuySellInfo("卖3", StringUtils.buildPriceItem(context, stockInfo.sellprice[2], upRate, stockInfo.priceTimes, stockInfo.priceTimes), VolumeFormatter.format(stockInfo.sellvolume[2], stockInfo.VOLUNIT.shortValue())));
            list.add(new SingleBuySellInfo("卖2", StringUtils.buildPriceItem(context, stockInfo.sellprice[1], upRate, stockInfo.priceTimes, stockInfo.priceTimes), VolumeFormatter.format(stockInfo.sellvolume[1], stockInfo.VOLUNIT.shortValue())));
            list.add(new SingleBuySellInfo("卖1", StringUtils.buildPriceItem(context, stockInfo.sellprice[0], upRate, stockInfo.priceTimes, stockInfo.priceTimes), VolumeFormatter.format(stockInfo.sellvolume[0], stockInfo.VOLUNIT.shortValue())));
        }

        // When isBj is true, an empty row separates the two sides, giving 11 rows instead of 10
        // (or 3 instead of 2 in the simple list). Callers that index rows by position must allow
        // for it.
        if (isBj) {
            list.add(new SingleBuySellInfo("", null, ""));
        }

        //买盘

        if (isBulletin) {
            list.add(new SingleBuySellInfo("买1", StringUtils.buildPriceItem(context, stockInfo.phcjj, upRate, stockInfo.priceTimes, stockInfo.priceTimes), VolumeFormatter.format(stockInfo.phBuyNum, stockInfo.VOLUNIT.shortValue())));
            list.add(new SingleBuySellInfo("买2", StringUtils.buildPriceItem(context, 0, 0, stockInfo.priceTimes, stockInfo.priceTimes), VolumeFormatter.format(0L, stockInfo.VOLUNIT.shortValue())));
            list.add(new SingleBuySellInfo("买3", StringUtils.buildPriceItem(context, 0, 0, stockInfo.priceTimes, stockInfo.priceTimes), VolumeFormatter.format(0L, stockInfo.VOLUNIT.shortValue())));
            list.add(new SingleBuySellInfo("买4", StringUtils.buildPriceItem(context, 0, 0, stockInfo.priceTimes, stockInfo.priceTimes), VolumeFormatter.format(0L, stockInfo.VOLUNIT.shortValue())));
            list.add(new SingleBuySellInfo("买5", StringUtils.buildPriceItem(context, 0, 0, stockInfo.priceTimes, stockInfo.priceTimes), VolumeFormatter.format(0L, stockInfo.VOLUNIT.shortValue())));
        } else {
            // Buy rows run outward from the best bid (index 0) to buy 5, mirroring the sell side
            // around the gap.
            list.add(new SingleBuySellInfo("买1", StringUtils.buildPriceItem(context, stockInfo.buyprice[0], upRate, stockInfo.priceTimes, stockInfo.priceTimes), VolumeFormatter.format(stockInfo.buyvolume[0], stockInfo.VOLUNIT.shortValue())));
            list.add(new SingleBuySellInfo("买2", StringUtils.buildPriceItem(context, stockInfo.buyprice[1], upRate, stockInfo.priceTimes, stockInfo.priceTimes), VolumeFormatter.format(stockInfo.buyvolume[1], stockInfo.VOLUNIT.shortValue())));
            list.add(new SingleBuySellInfo("买3", StringUtils.buildPriceItem(context, stockInfo.buyprice[2], upRate, stockInfo.priceTimes, stockInfo.priceTimes), VolumeFormatter.format(stockInfo.buyvolume[2], stockInfo.VOLUNIT.shortValue())));
            list.add(new SingleBuySellInfo("买4", StringUtils.buildPriceItem(context, stockInfo.buyprice[3], upRate, stockInfo.priceTimes, stockInfo.priceTimes), VolumeFormatter.format(stockInfo.buyvolume[3], stockInfo.VOLUNIT.shortValue())));
            list.add(new SingleBuySellInfo("买5", StringUtils.buildPriceItem(context, stockInfo.buyprice[4], upRate, stockInfo.priceTimes, stockInfo.priceTimes), VolumeFormatter.format(stockInfo.buyvolume[4], stockInfo.VOLUNIT.shortValue())));
        }

        return list;
    }

    /**
     * Uses the same mode selection as buildBuySellList but emits only the best sell and best buy
     * rows, so only index 0 of each quote array is read.
     */
    public static List<SingleBuySellInfo> buildSimpleBuySellList(Context context, StockInfo stockInfo, boolean isBj) {
        List<SingleBuySellInfo> list = new ArrayList<>();

        //昨收价
        int upRate;
        if (stockInfo.market == 1 || stockInfo.market == 2) {
            upRate = stockInfo.yesterday;
        } else {
            upRate = stockInfo.ZRJSJ;
        }

        boolean isCybBulletin = isCybBulletin(stockInfo.market, stockInfo.zqlb);
        boolean isKcbCybBulletin = isKcbCybBulletin(stockInfo.market, stockInfo.zqlb);
        boolean isKcbStatus = TradeStatusText.isSpecialPeriod(stockInfo.hqtime, stockInfo.kcbStatus);
        boolean isCyb = TradeStatusText.isSpecialPeriod(stockInfo.hqtime, stockInfo.cybStatus);
        boolean isBulletin = (isKcbCybBulletin || isCybBulletin) && (isKcbStatus || isCyb);

        if (isBulletin) {
            list.add(new SingleBuySellInfo("卖1", StringUtils.buildPriceItem(context, stockInfo.phcjj, upRate, stockInfo.priceTimes, stockInfo.priceTimes), VolumeFormatter.format(stockInfo.phSellNum, stockInfo.VOLUNIT.shortValue())));
        } else {
            list.add(new SingleBuySellInfo("卖1", StringUtils.buildPriceItem(context, stockInfo.sellprice[0], upRate, stockInfo.priceTimes, stockInfo.priceTimes), VolumeFormatter.format(stockInfo.sellvolume[0], stockInfo.VOLUNIT.shortValue())));
        }

        if (isBj) {
            list.add(new SingleBuySellInfo("", null, ""));
        }

        //买盘
        if (isBulletin) {
            list.add(new SingleBuySellInfo("买1", StringUtils.buildPriceItem(context, stockInfo.phcjj, upRate, stockInfo.priceTimes, stockInfo.priceTimes), VolumeFormatter.format(stockInfo.phBuyNum, stockInfo.VOLUNIT.shortValue())));
        } else {
            list.add(new SingleBuySellInfo("买1", StringUtils.buildPriceItem(context, stockInfo.buyprice[0], upRate, stockInfo.priceTimes, stockInfo.priceTimes), VolumeFormatter.format(stockInfo.buyvolume[0], stockInfo.VOLUNIT.shortValue())));
        }


        return list;
    }

    /**
     * Markets 1 to 4 map to their prefix labels and any other code gives an empty label. The
     * trailing space is always added, so market 5 returns a single space.
     */
    public static String getMarketPrefix(int market) {
        String marketPrefix = "";
        switch (market) {
            case 1:
                marketPrefix = "沪A";
                break;
            case 2:
                marketPrefix = "深A";
                break;
            case 3:
                marketPrefix = "沪B";
                break;
            case 4:
                marketPrefix = "深B";
                break;
            default:
                break;
        }
        return marketPrefix + " ";
    }


    /**
     * Looks up extra info by zqdm in the cache chosen by whichever bulletin check matched, then
     * appends "-" plus its uwv to zqmc_qq and zqmc. A name that already contains the suffix is
     * left alone, so repeated calls do not stack it: with uwv "U", "ABC" becomes "ABC-U" once.
     * Nothing changes when neither check matches (including when the app flag is off), when the
     * lookup returns null, or when uwv or the name is empty.
     */
    public static void appendStockSuffix(StockInfo stockInfo) {
        ExtraStockInfo extraFund = null;
        if (isCybBulletin(stockInfo.market, stockInfo.zqlb)) {
            extraFund = KcbCacheManager.getInstance().queryKcb(stockInfo.zqdm);
        } else if (isKcbCybBulletin(stockInfo.market, stockInfo.zqlb)) {
            extraFund = CybCacheManager.getInstance().queryCybFund(stockInfo.zqdm);
        }
        if (extraFund != null && !TextUtils.isEmpty(extraFund.uwv)) {
            String suffix = "-" + extraFund.uwv;
            if (!TextUtils.isEmpty(stockInfo.zqmc_qq) && !stockInfo.zqmc_qq.contains(suffix)) {
                stockInfo.zqmc_qq += suffix;
            }
            if (!TextUtils.isEmpty(stockInfo.zqmc) && !stockInfo.zqmc.contains(suffix)) {
                stockInfo.zqmc += suffix;
            }
        }
    }

    /**
     * Mutates each StockInfo in place. The list must be non-null, and an empty list does nothing.
     */
    public static void appendStockSuffixes(List<StockInfo> list) {
        if (!list.isEmpty()) {
            for (StockInfo item : list) {
                appendStockSuffix(item);
            }
        }
    }

    /**
     * isCredit is checked first: credit gives 216 or 217 and non-credit gives 1 or 2, with
     * isSubscribe picking the first value of each pair.
     */
    public static int getOrderTypeCode(boolean isSubscribe, boolean isCredit) {
        if (isCredit) {
            return isSubscribe ? 216 : 217;
        }
        return isSubscribe ? 1 : 2;
    }
}
