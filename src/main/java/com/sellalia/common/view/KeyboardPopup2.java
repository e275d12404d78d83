/*
 * Shows a popup at the bottom of the screen with preset value buttons and passes the tapped
 * button's label to a listener. The constructor inflates the layout and sets the popup to full
 * width with focus, outside-touch dismissal, a transparent background and the dialog animation. It
 * then wires a dismiss control and binds six buttons. Secondary mode shows only buttons four and
 * six; otherwise buttons one to five are shown. Each tap stores the label in selectedValue and
 * forwards it to the KeyValueListener if one is set, and the popup stays open. show toggles: it
 * opens the popup or closes it if it is already showing.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.datong.fz.R;

public class KeyboardPopup2 extends PopupWindow implements View.OnClickListener {

    private View contentView;
    private Button button1, button2, button3, button4, button5, button6;
    /**
     * Label of the most recently tapped button; it is null until the first tap.
     */
    private String selectedValue; // 选中的值
    private KeyValueListener listener;
    /**
     * Read only by bindButtons during construction, so it fixes which buttons appear for the life
     * of the popup.
     */
    private boolean isSecondary;

    public KeyboardPopup2(Context context, boolean isSecondary) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Must be assigned before bindButtons runs at the end of the constructor, because that
        // method reads it.
        this.isSecondary = isSecondary;
        contentView = inflater.inflate(R.layout.ql_keyboard_sub_price, null);
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Together with setOutsideTouchable, this lets a touch outside the popup dismiss it and
        // keeps key input inside the popup.
        setFocusable(true);
        setOutsideTouchable(true);
        update();

        // A fully transparent background keeps the layout's own look while still giving the popup
        // a background drawable, which outside-touch dismissal relies on.
        ColorDrawable dw = new ColorDrawable(0x00000000);
        setBackgroundDrawable(dw);

        setAnimationStyle(android.R.style.Animation_Dialog);

        contentView.findViewById(R.id.iv_dismiss).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
        bindButtons();
    }

    /**
     * 绑定Button
     */
    private void bindButtons() {
        button1 = contentView.findViewById(R.id.btn_1);
        button2 = contentView.findViewById(R.id.btn_2);
        button1.setOnClickListener(this);
        button2.setOnClickListener(this);

        button3 = contentView.findViewById(R.id.btn_3);
        button4 = contentView.findViewById(R.id.btn_4);
        button3.setOnClickListener(this);
        button4.setOnClickListener(this);

        button5 = contentView.findViewById(R.id.btn_5);
        button6 = contentView.findViewById(R.id.btn_6);
        button5.setOnClickListener(this);
        button6.setOnClickListener(this);
        // Secondary mode shows only btn_4 and btn_6; primary mode shows btn_1 to btn_5 with btn_6
        // hidden. All six keep their listeners, but GONE buttons cannot be tapped.
        if (isSecondary) {
            button1.setVisibility(View.GONE);
            button2.setVisibility(View.GONE);
            button3.setVisibility(View.GONE);
            button4.setVisibility(View.VISIBLE);
            button5.setVisibility(View.GONE);
            button6.setVisibility(View.VISIBLE);
        } else {
            button1.setVisibility(View.VISIBLE);
            button2.setVisibility(View.VISIBLE);
            button3.setVisibility(View.VISIBLE);
            button4.setVisibility(View.VISIBLE);
            button5.setVisibility(View.VISIBLE);
            button6.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // An id outside the six leaves selectedValue unchanged, so the previous label, or null,
        // would be reported again.
        int i = v.getId();
        if (i == R.id.btn_1) {
            selectedValue = button1.getText().toString();
        } else if (i == R.id.btn_2) {
            selectedValue = button2.getText().toString();
        } else if (i == R.id.btn_3) {
            selectedValue = button3.getText().toString();
        } else if (i == R.id.btn_4) {
            selectedValue = button4.getText().toString();
        } else if (i == R.id.btn_5) {
            selectedValue = button5.getText().toString();
        } else if (i == R.id.btn_6) {
            selectedValue = button6.getText().toString();
        }

        // Selecting a value does not dismiss the popup; it stays open until the dismiss control is
        // tapped, the user touches outside it, or show is called again.
        if (listener != null) {
            listener.onKeyValue(selectedValue);
        }
    }

    /**
     * 显示或关闭PopupWindow
     */
    public void show(View parent) {
        // A second call while the popup is showing closes it; Gravity.BOTTOM with offsets 0,0
        // places it flush against the bottom of the window that holds parent.
        if (!isShowing()) {
            showAtLocation(parent, Gravity.BOTTOM, 0, 0);
        } else {
            dismiss();
        }
    }

    /**
     * Replaces any earlier listener; passing null stops notifications.
     */
    public void setListener(KeyValueListener listener) {
        this.listener = listener;
    }

    /**
     * 选中的回调用
     */
    public interface KeyValueListener {
        void onKeyValue(String text);
    }

    public void onValueSelected(String selectedValue) {

    }

}
