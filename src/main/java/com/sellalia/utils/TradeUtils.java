/*
 * Trade-side helpers. They choose which local IP address to use for a trade connection, multiply
 * decimals exactly, match a watch-list entry to a position, and redirect tabs on a logout event.
 * They also restore a cached menu from preferences and sum two record-set fields into a formatted
 * total.
 */
package com.sellalia.utils;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import app.net.connection.BaseConnector;
import net.valsarex.trade.TradeConnection;
import net.valsarex.trade.TradeHandler;

import com.google.gson.Gson;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.app.StatusEvent;
import com.sellalia.common.bean.PositionInfo;
import com.sellalia.common.bean.TMenu;
import com.sellalia.common.bean.ZxStockInfo;
import com.sellalia.common.service.ActivityHolder;
import com.sellalia.main._new.activity.QLMainActivity;
import com.sellalia.main.activity.SubMainActivity;
import trade.protocol.RecordSet;

import java.math.BigDecimal;
import java.util.regex.Pattern;

public class TradeUtils {
    private static final Pattern ipPattern = Pattern.compile("^(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)){3}$"); //匹配ipv4的正则表达式

    public static String getLocalIpAddress(TradeConnection mTradeConnection) {
        String tempIp = DeviceInfoUtil.getIpAddress(true);
        BaseConnector tradeHandler = (TradeHandler) mTradeConnection;
        if (tradeHandler != null) {
            String socketAddress = tradeHandler.getAddress(); // 当前连接的地址信息
            DebugLog.info("IP地址>>>当前连接的IP地址>>>" + socketAddress);
            if (!TextUtils.isEmpty(socketAddress)) {//当前连接的地址信息
                // Cuts at the last colon to drop the port.
                String currentServerIP = socketAddress.substring(0, socketAddress.lastIndexOf(":"));
                //此处判断IP的合法性
                if (!ipPattern.matcher(currentServerIP).matches()) {//当前连接的地址不是IPv4时
                    tempIp = DeviceInfoUtil.getIpAddress(false);
                }
            }
        }
        DebugLog.info("IP地址>>>获取的本地IP地址>>>" + tempIp);
        return tempIp;
    }

    /**
     * Builds each BigDecimal from the double's string form, so 0.1 × 3 gives 0.3 rather than
     * 0.30000000000000004.
     */
    public static double multiply2(double v1, double v2) {
        BigDecimal b1 = new BigDecimal(String.valueOf(v1));
        BigDecimal b2 = new BigDecimal(String.valueOf(v2));
        return b1.multiply(b2).doubleValue();
    }

    /**
     * 是否同一个标的
     */
    public static boolean isSamePosition(ZxStockInfo info, PositionInfo item) {
        // All three fields must match. TextUtils.equals treats two null codes as equal.
        return TextUtils.equals(info.zqdm, item.hydm) && info.openType == item.type && info.bdFlag == item.bdFlag;
    }

    /**
     * 处理退出登录
     */
    public static void handleLogout(StatusEvent statusEvent, Activity baseActivity) {
        // Only status type 7 is handled. If the main activity is on tab 3, it returns to tab 0 and
        // closes the current screen when that screen is another activity. Otherwise, a
        // SubMainActivity on index 4 is switched to index 2 on the UI thread.
        if (statusEvent.getType() == 7) {
            Activity currentActivity = ActivityHolder.getInstance().getActivity();
            Activity mainActivity = QlMobileApp.getInstance().mainActivity;
            if (mainActivity != null) {
                QLMainActivity qlMainActivity = (QLMainActivity) mainActivity;
                if (qlMainActivity.currentIndex == 3) {
                    qlMainActivity.checkTab(0);
                    if (!(currentActivity instanceof QLMainActivity)) {
                        currentActivity.finish();
                    }
                } else if (currentActivity instanceof SubMainActivity) {
                    SubMainActivity activity = (SubMainActivity) currentActivity;
                    if (activity.checkedIndex == 4) {
                        activity.runOnUiThread(() -> activity.onCheckedChanged(activity.bottomBar, 2));
                    }
                }
            }
        }
    }

    /**
     * Runs only when the in-memory menu is missing or empty. It parses the "txbj_menu" preference
     * with Gson and keeps the old value if the parsed menu is null or has no items.
     */
    public static void loadTxbjMenu() {
        QlMobileApp qlMobileApp = QlMobileApp.getInstance();
        if (qlMobileApp.mTMenu == null || qlMobileApp.mTMenu.menuList.isEmpty()) {
            Log.i("notifyExp", "notifyExp>>>setTxbjMenu>>>qlMobileApp.mTMenu.menuList:" + (qlMobileApp.mTMenu == null ? null : qlMobileApp.mTMenu.menuList));
            Log.i("notifyExp", "notifyExp>>>setTxbjMenu>>>qlMobileApp.mTMenu.menuList1:" + qlMobileApp.spUtils.getString("txbj_menu"));
            TMenu menu = new Gson().fromJson(qlMobileApp.spUtils.getString("txbj_menu"), TMenu.class);
            if (menu != null && !menu.menuList.isEmpty()) {
                qlMobileApp.mTMenu = menu;
                Log.i("notifyExp", "notifyExp>>>setTxbjMenu>>>qlMobileApp.mTMenu.menuList2:" + qlMobileApp.mTMenu.menuList);
            }
        }
    }

    /**
     * Each field defaults to 0 when it is not numeric or fails to parse, so one bad field does not
     * drop the other. For example, "100.5" and "20" sum to 120.5 before formatting. The float
     * parsing limits precision to about seven digits.
     */
    public static String getTotalValue(RecordSet rs) {
        float marketValue = 0;
        try {
            if (StringUtils.isNumeric(rs.getText(2134))) {
                marketValue = Float.parseFloat(rs.getText(2134));
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
        float collateralValue = 0;
        try {
            if (StringUtils.isNumeric(rs.getText(2122))) {
                collateralValue = Float.parseFloat(rs.getText(2122));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return DecimalUtil.formatFloatScaled((marketValue + collateralValue), 0, 2);
    }
}
