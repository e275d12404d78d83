/*
 * Edits one leg of a strategy order in a column with a title, a price field, and an amount field
 * between minus and plus buttons. setOrderBean fills the fields from the leg. Each later text
 * change, whether typed, stepped or set by setOrderBean, is written as the raw string into the
 * leg's price or count field and then reported to the listener. The buttons only change the amount
 * text and rely on the watcher to write it back.
 */
package com.sellalia.moni.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellalia.moni.bean.CelueOrderList;

/**
 * One leg of a strategy order: its contract and side, and the price and amount, which can be
 * edited. Edits are written back into the leg and reported to the listener.
 */
public class OptPriceAmountView extends LinearLayout {

    /**
     * The leg being edited; the watchers write into it directly, so the caller's object reflects
     * edits without a separate save.
     */
    private CelueOrderList orderBean;
    private OnAmountChangeListener listener;
    private TextView titleView;
    private EditText priceInput;
    private EditText amountInput;

    public OptPriceAmountView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // Padding is in raw pixels and is not scaled by density.
        setPadding(20, 10, 20, 10);
        titleView = new TextView(context);
        addView(titleView);

        LinearLayout priceRow = new LinearLayout(context);
        priceRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView priceLabel = new TextView(context);
        priceLabel.setText("价格");
        priceRow.addView(priceLabel);
        priceInput = new EditText(context);
        // The price keyboard accepts digits and a decimal point; the amount field takes digits
        // only, so negative values cannot be typed.
        priceInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        priceRow.addView(priceInput, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(priceRow);

        LinearLayout amountRow = new LinearLayout(context);
        amountRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView amountLabel = new TextView(context);
        amountLabel.setText("数量");
        amountRow.addView(amountLabel);
        Button minusButton = new Button(context);
        minusButton.setText("-");
        amountRow.addView(minusButton);
        amountInput = new EditText(context);
        amountInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        amountRow.addView(amountInput, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        Button plusButton = new Button(context);
        plusButton.setText("+");
        amountRow.addView(plusButton);
        addView(amountRow);

        minusButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                stepAmount(-1);
            }
        });
        plusButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                stepAmount(1);
            }
        });
        // The flag tells each watcher which field of the leg its text belongs to.
        priceInput.addTextChangedListener(new InputWatcher(true));
        amountInput.addTextChangedListener(new InputWatcher(false));
    }

    public void setOrderBean(CelueOrderList orderBean) {
        // Needs a non-null leg. It is assigned before the texts are set, so the watchers fired by
        // setText write into this leg and the listener is notified twice.
        this.orderBean = orderBean;
        titleView.setText(orderBean.getOptionsName() + " " + orderBean.getOptionsCode() + " " + orderBean.getOptionsBSType());
        priceInput.setText(orderBean.getOptionsTradePrice());
        amountInput.setText(orderBean.getOptionsTradeCount());
    }

    public void setListener(OnAmountChangeListener listener) {
        this.listener = listener;
    }

    /**
     * The amount does not go below 1.
     */
    private void stepAmount(int step) {
        // Empty or unparsable text, including a number too large for an int, counts as 0, and the
        // result is at least 1; e.g. an empty field with minus gives 1, and "3" with minus gives
        // 2.
        int amount = 0;
        try {
            amount = Integer.parseInt(amountInput.getText().toString());
        } catch (NumberFormatException e) {
            amount = 0;
        }
        // Setting the text fires the amount watcher, which stores the value in the leg and
        // notifies the listener.
        amountInput.setText(String.valueOf(Math.max(1, amount + step)));
    }

    private class InputWatcher implements TextWatcher {
        private boolean price;

        InputWatcher(boolean price) {
            this.price = price;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Edits made before a leg is set change only the field.
            if (orderBean == null) {
                return;
            }
            if (price) {
                // Stored exactly as typed, even when empty or partial such as "1.", with no
                // parsing.
                orderBean.optionsTradePrice = s.toString();
            } else {
                orderBean.optionsTradeCount = s.toString();
            }
            if (listener != null) {
                listener.onAmountChanged();
            }
        }
    }

    public interface OnAmountChangeListener {
        void onAmountChanged();
    }
}
