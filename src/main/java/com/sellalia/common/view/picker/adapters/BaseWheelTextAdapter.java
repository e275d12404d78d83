/*
 * Turns an index into a row view for WheelView: it reuses a given cached view or inflates the item
 * layout, fills the view's text, and sizes the text by whether the index is the highlighted one.
 * Subclasses supply the count and the text. notifyDataChanged reaches each registered wheel
 * through the DataSetObservable so that the wheel rebuilds its rows.
 */
package com.sellalia.common.view.picker.adapters;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Items of a WheelView as text: each item is the item layout with getItemText(index) in its text
 * view, the current item in the larger text size and the others in the smaller one.
 */
public abstract class BaseWheelTextAdapter {

    protected final Context context;
    private final int itemLayout;
    /**
     * Id of the text view inside the item layout; 0 means the inflated root itself is the
     * TextView.
     */
    private int itemTextResource;
    /**
     * The index drawn at maxTextSize; it is kept only here and changes only through
     * setCurrentIndex.
     */
    private int currentIndex;
    private final int maxTextSize;
    private final int minTextSize;
    private final DataSetObservable observable = new DataSetObservable();

    protected BaseWheelTextAdapter(Context context, int itemLayout, int itemTextResource,
                                   int currentIndex, int maxTextSize, int minTextSize) {
        this.context = context;
        this.itemLayout = itemLayout;
        this.itemTextResource = itemTextResource;
        this.currentIndex = currentIndex;
        this.maxTextSize = maxTextSize;
        this.minTextSize = minTextSize;
    }

    public abstract int getItemsCount();

    protected abstract CharSequence getItemText(int index);

    public void setItemTextResource(int itemTextResource) {
        this.itemTextResource = itemTextResource;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    public View getItem(int index, View cachedView, ViewGroup parent) {
        View view = cachedView != null ? cachedView
                : LayoutInflater.from(context).inflate(itemLayout, parent, false);
        TextView textView = (TextView) (itemTextResource == 0 ? view : view.findViewById(itemTextResource));
        textView.setText(getItemText(index));
        // Sizes are in sp, so they scale with the user's font setting; e.g. 24 for the current
        // index and 14 for the others.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, index == currentIndex ? maxTextSize : minTextSize);
        return view;
    }

    public void registerDataSetObserver(DataSetObserver observer) {
        observable.registerObserver(observer);
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        observable.unregisterObserver(observer);
    }

    /** Tells the wheels showing these items that they changed. */
    public void notifyDataChanged() {
        observable.notifyChanged();
    }
}
