/*
 * Builds the order cell in code as a vertical stack: a header with icon, title and contract code,
 * then the price and rate lines, a lot counter between minus and plus buttons, and the order
 * button. All shown values come from one RiseFallCellData object. The buttons either change its
 * lot count or pass it to the listener, and showCell copies it into the text views after every
 * change. setCell swaps in the caller's object and setCellStyle sets only the look, so the two can
 * be called in either order.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.datong.fz.R;

import java.util.Locale;

/**
 * One order cell of the rise/fall screen: the contract, its price, the expected rate, the number
 * of lots (changed with minus and plus) and an order button that hands the cell's data to
 * cellActionListener. Prices are raw values scaled by 10^-4.
 */
public class RiseFallCellView extends LinearLayout {

    /**
     * For example, a raw 12345 is shown as 1.2345.
     */
    private static final double PRICE_RATIO = 0.0001;

    /**
     * The owner assigns this directly; while it is null the order button does nothing.
     */
    public CellActionListener cellActionListener;

    /**
     * Starts as an empty object so showCell can run in init before any setCell; it then shows an
     * empty code, 0.0000 and one lot.
     */
    private RiseFallCellData cellData = new RiseFallCellData();
    private ImageView iconView;
    private TextView titleView;
    private TextView codeView;
    private TextView priceView;
    private TextView rateView;
    private TextView numView;
    private Button orderButton;

    public RiseFallCellView(Context context) {
        super(context);
        init(context);
    }

    public RiseFallCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RiseFallCellView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        // 8 dp in pixels, used for the cell's padding and for the gap before the code.
        int padding = (int) (context.getResources().getDisplayMetrics().density * 8);
        setPadding(padding, padding, padding, padding);

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        iconView = new ImageView(context);
        header.addView(iconView);
        titleView = new TextView(context);
        header.addView(titleView);
        codeView = new TextView(context);
        codeView.setPadding(padding, 0, 0, 0);
        header.addView(codeView);
        addView(header);

        priceView = new TextView(context);
        addView(priceView);
        rateView = new TextView(context);
        addView(rateView);

        LinearLayout numBar = new LinearLayout(context);
        numBar.setGravity(Gravity.CENTER_VERTICAL);
        Button minusButton = new Button(context);
        minusButton.setText("-");
        minusButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The minus button never takes the lot count below 1; a press at 1 is ignored.
                if (cellData.getOrderNum() > 1) {
                    cellData.setOrderNum(cellData.getOrderNum() - 1);
                    showCell();
                }
            }
        });
        numBar.addView(minusButton);
        numView = new TextView(context);
        numView.setGravity(Gravity.CENTER);
        numBar.addView(numView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        Button plusButton = new Button(context);
        plusButton.setText("+");
        plusButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The plus button has no upper limit.
                cellData.setOrderNum(cellData.getOrderNum() + 1);
                showCell();
            }
        });
        numBar.addView(plusButton);
        addView(numBar);

        orderButton = new Button(context);
        orderButton.setText("下单");
        orderButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cellActionListener != null) {
                    // Hands over the object itself, so the listener sees the lot count as it is
                    // currently shown.
                    cellActionListener.onPlaceOrder(cellData);
                }
            }
        });
        addView(orderButton);

        // Default look until the owner calls setCellStyle: red text, no frame or icon, and the
        // rise title.
        setCellStyle(0, R.color.bg_rise_red, 0, false, false);
        showCell();
    }

    /**
     * @param backgroundRes the cell's frame
     * @param colorRes      colour of the title, price and order button
     * @param iconRes       icon before the title
     * @param isBreach      the cell orders both legs (a breakout either way)
     * @param isFall        the cell orders the put
     */
    public void setCellStyle(int backgroundRes, int colorRes, int iconRes, boolean isBreach, boolean isFall) {
        // A zero resource leaves the current background in place, and the same applies to the icon
        // below, so each can be changed separately. colorRes, in contrast, is always looked up and
        // must name a real colour.
        if (backgroundRes != 0) {
            setBackgroundResource(backgroundRes);
        }
        if (iconRes != 0) {
            iconView.setImageResource(iconRes);
        }
        int color = getResources().getColor(colorRes);
        // isBreach takes precedence over isFall when both are set.
        titleView.setText(isBreach ? "突破" : isFall ? "看跌" : "看涨");
        titleView.setTextColor(color);
        priceView.setTextColor(color);
        orderButton.setTextColor(color);
    }

    public void setCell(RiseFallCellData cellData) {
        // Keeps the caller's object rather than a copy, so lot changes made through the buttons
        // are written into it.
        this.cellData = cellData;
        showCell();
    }

    private void showCell() {
        // A null code or rate text is shown as empty rather than as the word null.
        codeView.setText(cellData.getCode() == null ? "" : cellData.getCode());
        // Locale.CHINA fixes the decimal point as '.', and four decimals match the 10^-4 scale.
        priceView.setText(String.format(Locale.CHINA, "%.4f", cellData.getOrderPrice() * PRICE_RATIO));
        rateView.setText(cellData.getRateText() == null ? "" : cellData.getRateText());
        numView.setText(String.valueOf(cellData.getOrderNum()));
    }

    public interface CellActionListener {
        void onPlaceOrder(RiseFallCellData cellData);
    }

    /**
     * The order one cell places. cellType is 1 for the call, 2 for the put and 3 for both.
     */
    public static class RiseFallCellData {
        private String code;
        private byte market;
        /**
         * New data starts at one lot, the same floor the minus button keeps.
         */
        private int orderNum = 1;
        /**
         * Raw price in 10^-4 units, as showCell scales it.
         */
        private int orderPrice;
        private int nowPrice;
        private double lastPrice;
        private int cellType;
        private String rateText;

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public byte getMarket() {
            return market;
        }

        public void setMarket(byte market) {
            this.market = market;
        }

        public int getOrderNum() {
            return orderNum;
        }

        public void setOrderNum(int orderNum) {
            this.orderNum = orderNum;
        }

        public int getOrderPrice() {
            return orderPrice;
        }

        public void setOrderPrice(int orderPrice) {
            this.orderPrice = orderPrice;
        }

        public void setNowPrice(int nowPrice) {
            this.nowPrice = nowPrice;
        }

        public double getLastPrice() {
            return lastPrice;
        }

        public void setLastPrice(double lastPrice) {
            this.lastPrice = lastPrice;
        }

        public int getCellType() {
            return cellType;
        }

        public void setCellType(int cellType) {
            this.cellType = cellType;
        }

        public String getRateText() {
            return rateText;
        }

        public void setRateText(String rateText) {
            this.rateText = rateText;
        }
    }
}
