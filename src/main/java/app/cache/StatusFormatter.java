/*
 * Turns one-character status codes from two quote beans into Chinese display text and yes/no
 * checks. Hq46Bean carries a trade status and a stock status for one security. Hq45Bean carries
 * per-market codes that are looked up by index. Every method is static and keeps no state. Most
 * methods treat a null bean or a missing entry as unknown and return "----" or false.
 */
package app.cache;

import android.util.SparseArray;

import com.sellalia.common.bean.Hq45Bean;
import com.sellalia.common.bean.Hq46Bean;

public class StatusFormatter {

    /**
     * 基础市场状态（46包）
     */
    public static String getTradeStatusText(Hq46Bean bean) {
        // Only V, H and Y have text. Any other code, a normal trading state included, shows
        // "----".
        switch (bean.tradeStatus) {
            case 'V':
                return "波动性中断";
            case 'H':
                return "暂停交易";
            case 'Y':
                return "全天停牌";
            default:
                return "----";
        }
    }

    public static boolean isSuspended(Hq46Bean bean) {
        if (bean == null) {
            return false;
        } else {
            // This is the same three-code set that getTradeStatusText names, so a bean is
            // suspended exactly when that method returns real text.
            return bean.tradeStatus == 'H'
                    || bean.tradeStatus == 'V'
                    || bean.tradeStatus == 'Y';
        }
    }

    public static boolean isStockStatusI(Hq46Bean bean) {
        if (bean == null) {
            return false;
        } else {
            return bean.stockStatus == 'I';
        }
    }

    /**
     * The result is the trade text, a space, then the stock text, and either half may be empty.
     * For example, 'H' with 'N' gives "暂停交易 上市首日", while two unlisted codes give a single space
     * rather than "----".
     */
    public static String getFullStatusText(Hq46Bean bean) {
        if (bean == null) {
            return "----";
        }

        StringBuilder sb = new StringBuilder();

        // 交易状态
        switch (bean.tradeStatus) {
            case 'Y':
                sb.append("全天停牌");
                break;
            case 'H':
                sb.append("暂停交易");
                break;
            case 'V':
                sb.append("波动性中断");
                break;
            default:
                break;
        }

        // The space is appended even when a switch added nothing, so the result may have a leading
        // or trailing space.
        sb.append(" ");

        // 股票状态
        switch (bean.stockStatus) {
            case 'N':
                sb.append("上市首日");
                break;
            case 'M':
                sb.append("恢复上市首日");
                break;
            case 'A':
                sb.append("退市整理期");
                break;
            case 'B':
                sb.append("上市初期");
                break;
            default:
                break;
        }

        return sb.toString();
    }


    // 市场状态（45包）

    /**
     * Hq45Bean 判断某市场是否闭市
     */
    public static boolean isClosedAt(Hq45Bean b, int index) {
        // Only 'E' counts as closed. A null bean, a null array or an absent index all give false.
        boolean result = false;
        if (b != null && b.array != null) {
            // The entry is checked for null before it is unboxed into a char, so an index with no
            // entry cannot throw there.
            if (b.array.get(index) != null) {
                char status = b.array.get(index);
                if (status == 'E') {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * 根据Hq45Bean状态返回描述。
     */
    public static String getStatusText(Hq45Bean bean, int index) {
        // This default is returned for a null bean, a null array, an absent entry or any code not
        // listed below.
        String text = "----";
        if (bean != null && bean.array != null) {
            Character mc = bean.array.get(index);
            if (mc == null) {
                return text;
            }
            switch (mc) {
                case 'E':
                    text = "已闭市";
                    break;
                case 'S':
                    text = "启动（开市前）";
                    break;
                case 'O':
                    text = "开盘集合竞价";
                    break;
                case 'I':
                    text = "接受申报";
                    break;
                case 'T':
                    text = "连续竞价";
                    break;
                case 'B':
                    text = "休市";
                    break;
                case 'C':
                    text = "收盘集合竞价";
                    break;
                case 'A':
                    text = "盘后交易";
                    break;
                default:
                    break;
            }
        }
        return text;
    }
}
