/*
 * Lays out 2*(visibleItems/2)+1 equal rows around currentItem. Every row is rebuilt from the
 * adapter whenever the adapter, the visible count, the current item or the adapter's data changes.
 * The wheel takes every touch from its children: vertical drags move currentItem by whole row
 * heights and tell the scrolling listeners when a drag starts and ends, and a tap without a drag
 * jumps to the tapped row. All changes pass through setCurrentItem, which clamps the index and
 * notifies the changing listeners.
 */
package com.sellalia.common.view.wheel.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.sellalia.common.view.picker.adapters.BaseWheelTextAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A picker wheel: it shows the current item in the middle with its neighbours above and below.
 * Dragging up or down turns it one item per row height, a tap on a neighbour picks that one, and
 * every change of the current item is reported to the changing listeners.
 */
public class WheelView extends LinearLayout {

    private BaseWheelTextAdapter viewAdapter;
    /**
     * Number of rows shown; an even count still gives an odd number of rows, e.g. 4 builds 5.
     */
    private int visibleItems = 5;
    private int currentItem;
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
    private final List<WheelScrollListener> scrollingListeners = new ArrayList<>();
    private float lastY;
    private boolean scrolling;

    /**
     * Clamps currentItem again against the new item count, e.g. to 9 when the list shrinks to 10,
     * and redraws.
     */
    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            setCurrentItem(currentItem);
            rebuild();
        }
    };

    public WheelView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
    }

    public void setViewAdapter(BaseWheelTextAdapter adapter) {
        // Detaches from the old adapter so its later changes no longer rebuild this wheel.
        if (viewAdapter != null) {
            viewAdapter.unregisterDataSetObserver(dataObserver);
        }
        viewAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
        }
        rebuild();
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        rebuild();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        int count = viewAdapter == null ? 0 : viewAdapter.getItemsCount();
        // With no adapter or no items, the index is left as it is and nothing is redrawn.
        if (count == 0) {
            return;
        }
        // Example: index 12 with 10 items becomes 9, and -3 becomes 0.
        int item = Math.max(0, Math.min(index, count - 1));
        if (item != currentItem) {
            int old = currentItem;
            currentItem = item;
            // Iterates over a copy so a listener can add listeners without breaking the loop.
            for (OnWheelChangedListener listener : new ArrayList<>(changingListeners)) {
                listener.onChanged(this, old, item);
            }
        }
        rebuild();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void addScrollingListener(WheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    private void rebuild() {
        // Rows are recreated each time without cached views, so getItem always inflates.
        removeAllViews();
        if (viewAdapter == null) {
            return;
        }
        int count = viewAdapter.getItemsCount();
        int half = visibleItems / 2;
        for (int i = currentItem - half; i <= currentItem + half; i++) {
            // Positions outside the list become blank views, which keeps the current item in the
            // middle row.
            View item = i >= 0 && i < count ? viewAdapter.getItem(i, null, this) : new View(getContext());
            addView(item, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Children never see touches; each gesture is handled in onTouchEvent.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both max calls keep a zero height or count from dividing by zero; e.g. 500 px with 5
        // rows gives 100 px rows.
        int rowHeight = Math.max(1, getHeight() / Math.max(1, visibleItems));
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                // Stops scrolling parents from taking over the vertical drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                // A finger moving up gives positive steps, which select later items. Example:
                // lastY 300 and the finger at 140 give 160/100 = 1 step.
                int steps = (int) ((lastY - event.getY()) / rowHeight);
                if (steps != 0) {
                    if (!scrolling) {
                        scrolling = true;
                        for (WheelScrollListener listener : scrollingListeners) {
                            listener.onScrollingStarted(this);
                        }
                    }
                    // lastY moves by whole rows only, so the 60 px left over in the example
                    // carries into the next move.
                    lastY -= steps * rowHeight;
                    setCurrentItem(currentItem + steps);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (scrolling) {
                    scrolling = false;
                    for (WheelScrollListener listener : scrollingListeners) {
                        listener.onScrollingFinished(this);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A tap picks the row under the finger.
                    int row = (int) (event.getY() / rowHeight);
                    // The middle row is visibleItems/2. Example: with 5 rows of 100 px, a tap at y
                    // 120 is row 1, so the item one above the current one is picked.
                    setCurrentItem(currentItem + row - visibleItems / 2);
                }
                return true;
            default:
                return true;
        }
    }
}
