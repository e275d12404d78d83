package com.sellalia.common.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.datong.fz.R;

/**
 * List of the price kinds an option order can take: the quote-based prices, and the market
 * order kinds of the contract's exchange (market 18 Shanghai, 19 Shenzhen). The tapped label is
 * reported to the listener, which sets the order price from it.
 */
public class PriceSelectPopup extends PopupWindow {

    private static final String[] QUOTE_PRICES = {"对手价", "挂单价", "涨停价", "跌停价"};
    private static final String[] SH_MARKET_PRICES = {"市价转限", "市价FOK", "市价IOC"};
    private static final String[] SZ_MARKET_PRICES = {"对方最优价", "本方最优价", "即时成交剩余撤销", "五档即成剩撤", "全额成交或撤销"};

    private PriceSelectListener selectListener;

    /**
     * @param currentPrice   the price or price kind the order shows now; its label is marked
     *                       unless a typed number is shown
     * @param isNumericInput whether the order shows a typed number
     * @param priceTimes     decimals of the contract's prices
     * @param market         market of the contract
     */
    public PriceSelectPopup(Activity activity, String currentPrice, boolean isNumericInput, int priceTimes, int market) {
        super(activity);
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(0xFFFFFFFF);
        addLabels(activity, list, QUOTE_PRICES, currentPrice, isNumericInput);
        // Market 18 gets the Shanghai kinds; every other market gets the Shenzhen kinds.
        addLabels(activity, list, market == 18 ? SH_MARKET_PRICES : SZ_MARKET_PRICES, currentPrice, isNumericInput);
        setContentView(list);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable so the popup takes the touches and the back key while it shows.
        setFocusable(true);
        setOutsideTouchable(true);
        // A background lets a touch outside the list close it.
        setBackgroundDrawable(new ColorDrawable(0x00000000));
    }

    private void addLabels(Activity activity, LinearLayout list, String[] labels, String currentPrice, boolean isNumericInput) {
        int padding = (int) (activity.getResources().getDisplayMetrics().density * 12);
        for (final String label : labels) {
            TextView item = new TextView(activity);
            item.setText(label);
            item.setGravity(Gravity.CENTER);
            item.setPadding(0, padding, 0, padding);
            // A label is marked when the shown text begins with it, so text after the label still
            // matches. A typed number never marks a label, and neither does an empty price.
            boolean current = !isNumericInput && !TextUtils.isEmpty(currentPrice) && currentPrice.startsWith(label);
            item.setTextColor(activity.getResources().getColor(current ? R.color.sub_text_orange : R.color.ql_text_main));
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectListener != null) {
                        selectListener.onPriceSelected(label);
                    }
                    // Closes after any tap, whether or not a listener is set.
                    dismiss();
                }
            });
            list.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    public void showAt(View anchor) {
        // Bottom gravity with zero offsets places it at the bottom of the anchor's window.
        showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
    }

    public void setPriceSelectListener(PriceSelectListener listener) {
        this.selectListener = listener;
    }

    public interface PriceSelectListener {
        void onPriceSelected(String price);
    }
}
