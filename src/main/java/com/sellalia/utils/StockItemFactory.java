/*
 * Turns StockInfo fields into display items for a quote screen. Each requested key becomes a
 * StockItemData stored under that key in a SparseArray. Both methods first choose a reference
 * price by market, then walk the keys. Price fields are coloured against that reference through
 * StringUtils.createCompareItem; other values use StringUtils.createValueItem or a fixed colour.
 * createItems covers option fields and falls back to placeholder items, while createSummaryItems
 * covers more stock fields without those fallbacks.
 */
package com.sellalia.utils;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseArray;

import com.datong.fz.R;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.StockItemData;

import java.util.List;

public class StockItemFactory {
    /**
     * Every key gets an entry. A null info, an unknown key, or an exception while formatting one
     * key each yield an empty item in the ql_text_main colour, and the other keys are still
     * processed.
     */
    public static SparseArray<StockItemData> createItems(Context context, StockInfo info, List<Integer> keys) {
        SparseArray<StockItemData> items = new SparseArray<>();
        // Markets 1 and 2 use yesterday's close. Markets 18 and 19 use it only when zqlb is 3, 4
        // or 5 and otherwise use ZRJSJ. Every other market uses ZRJSJ, so market 18 with zqlb 1 is
        // compared against ZRJSJ. With a null info it stays 0 and is never used.
        int defaultPrice = 0;
        // Colour for the rows whose colour does not depend on a comparison.
        int textColor = context.getResources().getColor(R.color.ql_orange);
        if (info != null) {
            switch (info.market) {
                case 1:
                case 2:
                    defaultPrice = info.yesterday;
                    break;
                case 18:
                case 19:
                    if (info.zqlb == 3 || info.zqlb == 4 || info.zqlb == 5) {
                        defaultPrice = info.yesterday;
                    } else {
                        defaultPrice = info.ZRJSJ;
                    }
                    break;
                default:
                    defaultPrice = info.ZRJSJ;
                    break;
            }
        }
        // SparseArray.put replaces an existing entry, so a duplicated key leaves one entry, and
        // the result is ordered by key rather than by list order.
        for (int key : keys) {
            // Checked inside the loop rather than by returning early, so a null info still gives a
            // placeholder for every requested key.
            if (info == null) {
                items.put(key, new StockItemData(context.getResources().getColor(R.color.ql_text_main)));
                continue;
            }
            try {
                switch (key) {
                    case 5: // 最新价
                        items.put(key, StringUtils.createCompareItem(context, info.now, defaultPrice, info.priceTimes, info.priceTimes));
                        break;
                    case 1: // 昨收
                        // The reference here is the latest price rather than defaultPrice; the
                        // operands are the reverse of the other price rows.
                        items.put(key, StringUtils.createCompareItem(context, info.yesterday, info.now, info.priceTimes, info.priceTimes));
                        break;
                    case 2: // 今开
                        items.put(key, StringUtils.createCompareItem(context, info.open, defaultPrice, info.priceTimes, info.priceTimes));
                        break;
                    case 3: // 最高
                        items.put(key, StringUtils.createCompareItem(context, info.high, defaultPrice, info.priceTimes, info.priceTimes));
                        break;
                    case 4: // 最低
                        items.put(key, StringUtils.createCompareItem(context, info.low, defaultPrice, info.priceTimes, info.priceTimes));
                        break;
                    case 6: // 总量
                        // Volume is formatted with the instrument's own VOLUNIT.
                        items.put(key, new StockItemData(VolumeFormatter.format(info.volume, info.VOLUNIT), textColor));
                        break;
                    case 72: // 买一
                        items.put(key, StringUtils.createCompareItem(context, info.buy, defaultPrice, info.priceTimes, info.priceTimes));
                        break;
                    case 73: // 卖一
                        items.put(key, StringUtils.createCompareItem(context, info.sell, defaultPrice, info.priceTimes, info.priceTimes));
                        break;
                    case 17: // 涨跌
                        items.put(key, StringUtils.createValueItem(context, info.zd, info.priceTimes, info.priceTimes, true));
                        break;
                    case 23:
                        // Fixed 2 and 2 instead of priceTimes, unlike the price-based rows.
                        items.put(key, StringUtils.createValueItem(context, info.zf, 2, 2, true));
                        break;
                    case 24: // 振幅
                        // amplitude is cast to float and always drawn in textColor, with no
                        // comparison.
                        items.put(key, new StockItemData(DecimalUtil.format((float) info.amplitude, 2, 2), textColor));
                        break;
                    case 160: // 持仓量
                        items.put(key, new StockItemData(VolumeFormatter.format(info.cc, info.VOLUNIT), textColor));
                        break;


                    // The last argument is false for llPrice, inValue, timeValue, gg and yb, and
                    // true for the rest of these rows.
                    case 171: // 理论价
                        items.put(key, StringUtils.createValueItem(context, info.llPrice, info.priceTimes, info.priceTimes, false));
                        break;
                    case 172: // Delta
                        items.put(key, StringUtils.createValueItem(context, info.Delta, 4, 4, true));
                        break;
                    case 173: // Gamma
                        items.put(key, StringUtils.createValueItem(context, info.Gamma, 4, 4, true));
                        break;
                    case 174: // Vega
                        items.put(key, StringUtils.createValueItem(context, info.Vega, 4, 4, true));
                        break;
                    case 175: // Theta
                        items.put(key, StringUtils.createValueItem(context, info.Theta, 4, 4, true));
                        break;
                    case 176: // Rho
                        items.put(key, StringUtils.createValueItem(context, info.Rho, 4, 4, true));
                        break;
                    case 177:
                        items.put(key, StringUtils.createValueItem(context, info.yjl, 2, 2, true));
                        break;
                    case 178: // 内在值
                        items.put(key, StringUtils.createValueItem(context, info.inValue, info.priceTimes, info.priceTimes, false));
                        break;
                    case 179: // 时间值
                        // Uses the stored timeValue field; the value is not recomputed here.
                        items.put(key, StringUtils.createValueItem(context, info.timeValue, info.priceTimes, info.priceTimes, false));
                        break;
                    case 180: // 杠杆
                        // The only rows that pass two different precision arguments, 4 and 3; the
                        // next row uses the same pair with true.
                        items.put(key, StringUtils.createValueItem(context, info.gg, 4, 3, false));
                        break;
                    case 181: // 杠杆
                        items.put(key, StringUtils.createValueItem(context, info.zsgg, 4, 3, true));
                        break;
                    case 182: // 虚实度
                        items.put(key, StringUtils.createValueItem(context, info.xsd, 2, 2, true));
                        break;
                    case 183:
                        items.put(key, StringUtils.createValueItem(context, info.yb, 2, 2, false));
                        break;

                    default:
                        items.put(key, new StockItemData(context.getResources().getColor(R.color.ql_text_main)));
                        break;
                }
            } catch (Exception e) {
                items.put(key, new StockItemData(context.getResources().getColor(R.color.ql_text_main)));
                e.printStackTrace();
            }
        }
        return items;
    }

    /**
     * There is no null check or try/catch: a null info throws at info.market, and any formatter
     * exception aborts the whole map. Unknown keys get an empty StockItemData with no colour
     * argument. Keys 9, 11, 13, 19, 507 and 508 get no entry at all, so get() returns null for
     * them.
     */
    public static SparseArray<StockItemData> createSummaryItems(Context context, StockInfo info, List<Integer> keys) {
        SparseArray<StockItemData> items = new SparseArray<>();
        // Only markets 1 and 2 use yesterday's close; every other market uses ZRJSJ, with no zqlb
        // check as in createItems.
        int defaultPrice;
        switch (info.market) {
            case 1:
            case 2:
                defaultPrice = info.yesterday;
                break;
            default:
                defaultPrice = info.ZRJSJ;
                break;
        }
        // text_blue here, not the ql_orange used by createItems.
        int textColor = context.getResources().getColor(R.color.text_blue);
        for (int key : keys) {
            switch (key) {
                case 5: // 最新价
                    items.put(key, StringUtils.createCompareItem(context, info.now, defaultPrice, info.priceTimes, info.priceTimes));
                    break;
                case 1: // 昨收
                    items.put(key, StringUtils.createCompareItem(context, info.yesterday, info.now, info.priceTimes, info.priceTimes));
                    break;
                case 17: // 涨跌
                    items.put(key, StringUtils.createValueItem(context, info.zd, info.priceTimes, info.priceTimes, true));
                    break;
                case 24: // 振幅
                    items.put(key, new StockItemData(DecimalUtil.format((float) info.amplitude, 2, 2), textColor));
                    break;
                case 6: // 成交量
                    // Fixed divisor 100 and Color.BLUE, not VOLUNIT and textColor.
                    items.put(key, new StockItemData(VolumeFormatter.format(info.volume, 100), Color.BLUE));
                    break;
                case 2: // 今开
                    items.put(key, StringUtils.createCompareItem(context, info.open, defaultPrice, info.priceTimes, info.priceTimes));
                    break;
                case 3: // 最高
                    items.put(key, StringUtils.createCompareItem(context, info.high, defaultPrice, info.priceTimes, info.priceTimes));
                    break;
                case 4: // 最低
                    items.put(key, StringUtils.createCompareItem(context, info.low, defaultPrice, info.priceTimes, info.priceTimes));
                    break;
                case 72: // 买一
                    items.put(key, StringUtils.createCompareItem(context, info.buy, defaultPrice, info.priceTimes, info.priceTimes));
                    break;
                case 73: // 卖一
                    items.put(key, StringUtils.createCompareItem(context, info.sell, defaultPrice, info.priceTimes, info.priceTimes));
                    break;
                case 7: // 成交额
                    // Amount also uses the fixed divisor 100.
                    items.put(key, new StockItemData(VolumeFormatter.format(info.amount, 100), textColor));
                    break;
                case 16: // 市盈率
                    items.put(key, StringUtils.createValueItem(context, info.syl, 4, 2, true));
                    break;
                case 15: // 换手率
                    items.put(key, StringUtils.createValueItem(context, info.hsl, 2, 2, true));
                    break;
                case 14: // 量比
                    items.put(key, new StockItemData(DecimalUtil.format((float) info.lb, 4, 2), textColor));
                    break;
                case 8: // 现    手
                    // Scaled by info.unit rather than VOLUNIT.
                    items.put(key, new StockItemData(VolumeFormatter.format(info.realvol, info.unit), textColor));
                    break;
                // These keys break without calling put.
                case 9:
                case 11:
                case 13:
                case 19:

                    break;
                case 18: // 均价
                    items.put(key, new StockItemData(DecimalUtil.format((float) info.average, 4, 2), textColor));
                    break;
                case 10: // 代码
                    items.put(key, new StockItemData(info.zqdm, textColor));
                    break;
                case 12: // 名称
                    items.put(key, new StockItemData(info.zqmc, textColor));
                    break;

                case 44:
                    // A unit of 1 formats the count without scaling; keys 42 and 43 do the same.
                    items.put(key, new StockItemData(VolumeFormatter.format(info.index_down, 1), textColor));
                    break;
                case 75:
                    items.put(key, new StockItemData(VolumeFormatter.format(info.wpzl, info.VOLUNIT), textColor));
                    break;
                case 80: // 流通股本
                    items.put(key, new StockItemData(VolumeFormatter.format(info.ltgb, info.VOLUNIT), textColor));
                    break;
                case 62:
                    items.put(key, new StockItemData(VolumeFormatter.format(info.npzl, info.VOLUNIT), textColor));
                    break;
                case 84: // 流通市值
                    items.put(key, new StockItemData(VolumeFormatter.format(info.ltsz, info.VOLUNIT), textColor));
                    break;
                case 85: // 总市值
                    items.put(key, new StockItemData(VolumeFormatter.format(info.zsz, info.VOLUNIT), textColor));
                    break;
                case 46:
                    items.put(key, StringUtils.createValueItem(context, info.qrd, 4, 2, true));
                    break;
                case 25: // 市价
                    items.put(key, StringUtils.createValueItem(context, info.sj, 4, 2, false));
                    break;
                case 40:
                    items.put(key, StringUtils.buildPercentSuffixItem(context, info.wb, 2, 2));
                    break;
                case 163:
                    // ZRJSJ is formatted with priceTimes and the instrument's xsws digits.
                    items.put(key, new StockItemData(DecimalUtil.format((float) info.ZRJSJ, info.priceTimes, info.xsws), textColor));
                    break;
                case 160: //持仓量
                    items.put(key, new StockItemData(VolumeFormatter.format(info.cc, info.VOLUNIT), textColor));
                    break;
                case 23:
                    // Compared against 0 rather than against a price.
                    items.put(key, StringUtils.createCompareItem(context, info.zf, 0, 2, 2));

                    break;
                case 501: // 持仓量
                    // Raw String.valueOf output, unlike key 160, which scales cc by VOLUNIT.
                    items.put(key, new StockItemData(String.valueOf(info.cc), textColor));
                    break;
                case 502: // 持仓变化
                    // The change is cc minus zrcc, narrowed to int and compared with 0: cc 1500
                    // and zrcc 1200 give 300.
                    items.put(key, StringUtils.createCompareItem(context, (int) (info.cc - info.zrcc), 0, info.priceTimes, info.priceTimes));
                    break;
                case 503: // 今日结算价
                    // Today's settlement price is compared with the latest price, and 2 is passed
                    // as the last argument instead of priceTimes.
                    items.put(key, StringUtils.createCompareItem(context, info.jrjsj, info.now, info.priceTimes, 2));
                    break;
                case 504: // 昨日持仓量
                    items.put(key, new StockItemData(String.valueOf(info.zrcc), textColor));
                    break;
                case 505:
                    items.put(key, new StockItemData(String.valueOf(info.KC), textColor));
                    break;
                case 506:
                    items.put(key, new StockItemData(String.valueOf(info.PC), textColor));
                    break;
                // Like 507, key 508 also adds no entry.
                case 507:

                    break;
                case 508:

                    break;
                case 26: // 5分钟涨跌幅
                    items.put(key, StringUtils.createValueItem(context, info.zf5, 2, 2, true));
                    break;
                case 42:
                    items.put(key, new StockItemData(VolumeFormatter.format(info.index_up, 1), textColor));
                    break;
                case 43: // 平盘
                    items.put(key, new StockItemData(VolumeFormatter.format(info.index_same, 1), textColor));
                    break;
                case 30: // 名称
                    items.put(key, new StockItemData(info.zqmc, textColor));
                    break;
                // Empty item for any other key.
                default:
                    items.put(key, new StockItemData());
                    break;
            }
        }
        return items;
    }
}
