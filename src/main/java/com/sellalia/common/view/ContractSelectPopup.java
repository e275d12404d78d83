/*
 * Builds a keypad in code from twelve labels, three buttons to a row, and sends every press to
 * onKey. onKey edits the code string held by the popup and passes the new whole code to the
 * listener whenever it changes. setCode seeds that string before the keypad is shown. showAt
 * places the popup along the bottom of the anchor's window.
 */
package com.sellalia.common.view;

import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.fragment.app.FragmentActivity;

/**
 * Digit keypad under the order screen for typing an option contract code. Every key changes the
 * code held here and reports the whole code to the listener; a full code is eight digits.
 */
public class ContractSelectPopup extends PopupWindow {

    private static final int CODE_LENGTH = 8;
    /**
     * Laid out in this order, three to a row, so the clear key, 0 and the delete key make up the
     * bottom row.
     */
    private static final String[] KEYS = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "清空", "0", "删除"};

    private String code = "";
    private ContractSelectListener selectListener;

    public ContractSelectPopup(FragmentActivity activity) {
        super(activity);
        LinearLayout keypad = new LinearLayout(activity);
        keypad.setOrientation(LinearLayout.VERTICAL);
        keypad.setBackgroundColor(0xFFEEEEEE);
        // 48 dp in pixels: at density 3 each row is 144 px high.
        int keyHeight = (int) (activity.getResources().getDisplayMetrics().density * 48);
        LinearLayout row = null;
        for (int i = 0; i < KEYS.length; i++) {
            // A new row starts at i = 0, 3, 6 and 9, giving four rows of three.
            if (i % 3 == 0) {
                row = new LinearLayout(activity);
                keypad.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, keyHeight));
            }
            final String key = KEYS[i];
            Button button = new Button(activity);
            button.setText(key);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onKey(key);
                }
            });
            // A width of 0 with weight 1 gives the three buttons of a row equal shares.
            row.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        setContentView(keypad);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setOutsideTouchable(true);
        // A background lets a touch outside the keypad close it.
        setBackgroundDrawable(new ColorDrawable(0x00000000));
    }

    /**
     * Clear and delete always notify, even when the code is already empty. A digit is added only
     * below eight digits: from "1234567", pressing 8 gives "12345678" and notifies, and a further
     * 9 is ignored without a call to the listener.
     */
    private void onKey(String key) {
        if ("清空".equals(key)) {
            code = "";
        } else if ("删除".equals(key)) {
            if (code.length() > 0) {
                code = code.substring(0, code.length() - 1);
            }
        } else if (code.length() < CODE_LENGTH) {
            code = code + key;
        } else {
            return;
        }
        if (selectListener != null) {
            selectListener.onContractSelected(code);
        }
    }

    /** The code the keypad starts from: the one already in the contract field. */
    public void setCode(String code) {
        // A null code is stored as empty, so onKey can always read its length.
        this.code = code == null ? "" : code;
    }

    public void showAt(View anchor) {
        // Shown at the bottom of the anchor's window with no offset.
        showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
    }

    public void setContractSelectListener(ContractSelectListener listener) {
        this.selectListener = listener;
    }

    public interface ContractSelectListener {
        void onContractSelected(String code);
    }
}
