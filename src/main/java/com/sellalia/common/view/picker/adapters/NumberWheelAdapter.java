package com.sellalia.common.view.picker.adapters;

import android.content.Context;

/**
 * Wheel items for the whole numbers from minValue to maxValue, each written with the format (for
 * example "%02d"), or plainly when it is null.
 */
public class NumberWheelAdapter extends BaseWheelTextAdapter {

    private int minValue;
    private int maxValue;
    private final String format;

    public NumberWheelAdapter(Context context, int itemLayout, int itemTextResource, int currentIndex,
                              int minTextSize, int maxTextSize, int minValue, int maxValue, String format) {
        // This constructor takes the sizes as min then max and passes them to the base in its
        // max-then-min order.
        super(context, itemLayout, itemTextResource, currentIndex, maxTextSize, minTextSize);
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.format = format;
    }

    public void setMinValue(int minValue) {
        // The setters do not notify; call notifyDataChanged so the wheels rebuild.
        this.minValue = minValue;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    @Override
    public int getItemsCount() {
        // minValue 1 and maxValue 12 give 12 items.
        return maxValue - minValue + 1;
    }

    @Override
    protected CharSequence getItemText(int index) {
        // Index 0 is minValue: with minValue 1 and "%02d", index 4 reads "05".
        int value = minValue + index;
        return format == null ? Integer.toString(value) : String.format(format, value);
    }
}
