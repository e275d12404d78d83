/*
 * Maps market type codes to a badge drawable and puts it on an ImageView or beside a TextView's
 * text. Types 1 and 18 share one drawable, types 2 and 19 share another, and any other type has
 * none. Also holds checks of the configured qsId and a price-based time value for a StockInfo.
 */
package com.sellalia.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.datong.fz.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.StockInfo;

/**
 * @ Description: 市场标记
 */

public class MarketIconUtils {

    /**
     * With no drawable the view is hidden, and the null drawable still clears any earlier image.
     */
    public static void showIcon(Context context, ImageView iv, int marketType) {
        iv.setVisibility(View.VISIBLE);
        Drawable drawable = getDrawableByType(context, marketType);
        if (drawable == null) {
            iv.setVisibility(View.GONE);
        }
        iv.setImageDrawable(drawable);
    }

    /**
     * True only for the four listed qsId values from the app configuration.
     */
    public static boolean isSpecialMarket() {
        final int qsId = QlMobileApp.getInstance().mConfigInfo.getQsId();
        return qsId == 13 || qsId == 3002 || qsId == 3001 || qsId == 3003;
    }

    /**
     * The icon is 18x18 dp, but the padding of 5 is in raw pixels.
     */
    public static void setDrawableLeft(Context context, TextView view, int marketType) {
        applyCompoundDrawable(context, view, marketType, 18, 18, 0);
        view.setCompoundDrawablePadding(5);
    }

    /**
     * Adds 0.5 before truncating, so the result is rounded: 18 dp at density 2.75 gives 49.5 +
     * 0.5, which becomes 50. It uses the application's context, not the caller's.
     */
    private static int dpToPx( int dp) {
        Context mContext = QlMobileApp.getInstance().getContext();
        float density = mContext.getResources().getDisplayMetrics().density;
        double d = (dp * density) + 0.5;
        return (int) d;
    }

    /**
     * iconLocation 0 to 3 places the icon left, top, right or bottom. Any other value sets bounds
     * but attaches nothing. An unknown market type returns early and leaves existing compound
     * drawables untouched.
     */
    private static void applyCompoundDrawable(Context context, TextView view, int marketType, int iconWidthDp, int iconHeightDp, int iconLocation) {
        final Drawable drawable = getDrawableByType(context, marketType);
        if (drawable == null) {
            return;
        }

        // Bounds start at x = 5, so the drawn width is 5 px less than the requested width: 18 dp
        // at density 2 gives bounds 5 to 36, which is 31 px wide.
        final int left = 5;
        final int top = 0;
        final int right = dpToPx(iconWidthDp);
        final int bottom = dpToPx(iconHeightDp);
        drawable.setBounds(left, top, right, bottom);
        switch (iconLocation) {
            case 0:
                view.setCompoundDrawables(drawable, null, null, null);
                break;
            case 1:
                view.setCompoundDrawables(null, drawable, null, null);
                break;
            case 2:
                view.setCompoundDrawables(null, null, drawable, null);
                break;
            case 3:
                view.setCompoundDrawables(null, null, null, drawable);
                break;
            default:
                break;
        }
    }

    private static Drawable getDrawableByType(Context context, int marketType) {
        Drawable drawable = null;
        if (marketType == 1 || marketType == 18) {
            drawable = context.getResources().getDrawable(R.mipmap.hu);
        } else if (marketType == 2 || marketType == 19) {
            drawable = context.getResources().getDrawable(R.mipmap.sheng);
        }
        return drawable;
    }

    /**
     * True only for the five listed qsId values.
     */
    public static boolean isSpecialAccount() {
        final int qsId = QlMobileApp.getInstance().mConfigInfo.getQsId();
        return qsId == 45 ||qsId == 49 || qsId == 85 || qsId == 34 || qsId == 31;
    }

    /**
     * Picks a price in this order: the latest price, then the midpoint of the first buy and sell
     * prices, then whichever of them is positive, then ZRJSJ. It subtracts inValue from that
     * price. With now 0, buy 1201 and sell 1204, integer division gives 1202; with inValue 1000
     * the result is 202.
     */
    public static int getTimeValue(StockInfo info){
        int qqPrice = info.now;
        if (qqPrice == 0) {
            // Index 0 must exist in both arrays when now is 0.
            int buyPrice = info.buyprice[0];
            int sellPrice = info.sellprice[0];
            if (buyPrice > 0 && sellPrice > 0) {
                qqPrice = (buyPrice + sellPrice) / 2;
            } else if (buyPrice > 0) {
                qqPrice = buyPrice;
            } else if (sellPrice > 0) {
                qqPrice = sellPrice;
            } else {
                qqPrice = info.ZRJSJ;
            }
        }
        final int timeValue = qqPrice - info.inValue;
        Log.i("getTimeValue","getTimeValue>>>timeValue:"+timeValue+",qqPrice:"+qqPrice);
        return timeValue;
    }
}
