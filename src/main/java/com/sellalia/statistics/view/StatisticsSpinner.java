/*
 * Spinner whose two setSelection overloads call the item-selected listener again when the
 * requested position equals the current one. This way, picking the same entry again still reaches
 * the listener. The remaining overrides only delegate to the base class.
 */
package com.sellalia.statistics.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

public class StatisticsSpinner extends AppCompatSpinner {

    public StatisticsSpinner(Context context) {
        super(context);
    }

    public StatisticsSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StatisticsSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setSelection(int position) {
        // Read before super changes the selection; reading it afterwards would always match the
        // new position.
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position);
        OnItemSelectedListener listener = getOnItemSelectedListener();
        // Only the unchanged case calls the listener here. A changed position is reported through
        // the base Spinner's own notification.
        if (sameSelected && listener != null) {
            // Spinner中的数据没有发生改变时，又想监听到这个点击事件，使用如下代码去监听点击事件
            listener.onItemSelected(this, getSelectedView(),
                    position, getSelectedItemId());
        }
    }

    @Override
    public void setSelection(int position, boolean animate) {
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position, animate);

        OnItemSelectedListener listener = getOnItemSelectedListener();
        // Same rule as the single-argument overload, with animate passed through to super.
        if (sameSelected && listener != null) {
            listener.onItemSelected(this, getSelectedView(),
                    position, getSelectedItemId());
        }
    }

    public void setDropDownMenuShown(boolean shown) {
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
