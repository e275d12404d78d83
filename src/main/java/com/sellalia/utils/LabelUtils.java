/*
 * Maps small integer filter ids to Chinese display labels for expiry month, activity level,
 * call/put type and moneyness. Each switch falls back to the "all" label for any id not listed, so
 * out-of-range ids such as -1 or 6 read as no filter rather than failing.
 */
package com.sellalia.utils;

public class LabelUtils {
    /**
     * 根据id获取到期月份名称
     */
    public static String getPeriodName(int periodId) {
        String name;
        switch (periodId) {
            case 0:
                name = "当月";
                break;
            case 1:
                name = "下月";
                break;
            case 2:
                name = "下季";
                break;
            case 3:
                name = "隔季";
                break;
            default:
                name = "全部";
                break;
        }
        return name;
    }

    /**
     * 根据id获取活跃度名称
     */
    public static String getActivityName(int activityId) {
        String name;
        switch (activityId) {
            case 0:
                name = "非常活跃";
                break;
            case 1:
                name = "较活跃";
                break;
            case 2:
                name = "不活跃";
                break;
            default:
                name = "全部";
                break;
        }
        return name;
    }

    /**
     * 根据id获取认购认沽类型名称
     */
    public static String getWarrantTypeName(int warrantId) {
        String name;
        switch (warrantId) {
            case 0:
                name = "认购";
                break;
            case 1:
                name = "认沽";
                break;
            default:
                name = "全部";
                break;
        }
        return name;
    }

    /**
     * 根据id获取期权实虚值类型名称
     */
    public static String getMoneynessName(int moneynessId) {
        String name;
        // Ids 0 to 2 are in-the-money grades from deep to shallow and ids 3 to 5 are
        // out-of-the-money grades from shallow to deep. Ascending ids therefore run from deepest
        // in-the-money to deepest out-of-the-money.
        switch (moneynessId) {
            case 0:
                name = "深实值";
                break;
            case 1:
                name = "中实值";
                break;
            case 2:
                name = "浅实值";
                break;
            case 3:
                name = "浅虚值";
                break;
            case 4:
                name = "中虚值";
                break;
            case 5:
                name = "深虚值";
                break;
            default:
                name = "全部";
                break;
        }
        return name;
    }
}
