/*
 * Static helpers that keep no state. describeTradeStatus maps integer trade-state codes to fixed
 * Chinese labels. The other two compare a numeric nowTime against 150500 and 153000 (1505 * 100
 * and 1530 * 100), or accept a tradeStatus of 'H' regardless of nowTime.
 */
package app.cache;

/**
 * @ClassName TradeStatusText
 * @Description 交易状态描述和交易时段判断。
 */
public class TradeStatusText {

    /**
     * Some codes share a label (68 with 69, 72 with 84); any code not listed, including 0 and
     * negatives, returns the placeholder "- - - -".
     */
    public static String describeTradeStatus(int tradeState) {
        String result;
        switch (tradeState) {
            case 68:
            case 69:
                result = "闭市";
                break;
            case 70:
                result = "停盘";
                break;
            case 77:
                result = "盘中集合竞价";
                break;
            case 78:
                result = "暂停交易至闭市";
                break;
            case 80:
                result = "产品停牌";
                break;
            case 85:
                result = "收盘集合竞价";
                break;
            case 65:
                result = "集中撮合";
                break;
            case 72:
            case 84:
                result = "连续交易";
                break;
            case 73:
                result = "启动时段";
                break;
            case 83:
                result = "启动";
                break;
            case 67:
                result = "开盘集合竞价";
                break;
            case 1:
                result = "输入买卖盘(开盘集合竞价)";
                break;
            case 2:
                result = "对盘(开盘集合竞价时段)";
                break;
            case 3:
                result = "持续交易";
                break;
            case 4:
                result = "对盘(收盘集合竞价时段)";
                break;
            case 5:
                result = "输入买卖盘(收盘集合竞价时段)";
                break;
            case 7:
                result = "暂停";
                break;
            case 100:
                result = "未开市";
                break;
            case 101:
                result = "对盘前(开盘集合竞价时段)";
                break;
            case 102:
                result = "Exchange Intervention";
                break;
            case 103:
                result = "收市";
                break;
            case 104:
                result = "取消买卖盘";
                break;
            case 105:
                result = "参考价定价(收盘集合竞价时段)";
                break;
            case 106:
                result = "不可取消(收盘集合竞价时段)";
                break;
            case 107:
                result = "随机收市(收盘集合竞价时段)";
                break;
            default:
                result = "- - - -";
                break;
        }
        return result;
    }

    /**
     * Both bounds are exclusive: nowTime 151000 gives true, while 150500 or 153000 give true only
     * when tradeStatus is 'H'.
     */
    public static boolean isSpecialPeriod(int nowTime, char tradeStatus) {
        return (nowTime > 1505 * 100 && nowTime < 1530 * 100) || tradeStatus == 'H';
    }

    /**
     * The lower bound is inclusive and there is no upper bound, so 150500 and 160000 both give
     * true here, though isSpecialPeriod returns false for both unless tradeStatus is 'H'.
     */
    public static boolean isAfterPeriodStart(int nowTime, char tradeStatus) {
        return nowTime >= 1505 * 100 || tradeStatus == 'H';
    }
}
