/*
 * Snaps, sizes and marks the centre row of a RecyclerView whose adapter implements Picker; with
 * any other adapter it behaves as a plain RecyclerView. onMeasure records the row height that
 * onDraw needs for the divider lines. updateSelection runs after every layout and every scroll
 * step, so the adapter's marking follows the list.
 */
package com.ql.widgetmodle.scorllpicker.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.ql.widgetmodle.scorllpicker.Picker;

/**
 * A vertical list used as a picker wheel. It is as tall as the Picker adapter's visible count of
 * rows, stops with a row in the middle, draws the divider lines around that row, and tells the
 * adapter which row is in the middle (setItemSelected) whenever the list moves.
 */
public class ScrollPickerView extends RecyclerView {

    private final Paint dividerPaint = new Paint();
    /**
     * Height of the first child at the last measure. It stays 0 until then, which keeps onDraw
     * from drawing the lines.
     */
    private int itemHeight;

    public ScrollPickerView(Context context) {
        this(context, null);
    }

    public ScrollPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScrollPickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        new LinearSnapHelper().attachToRecyclerView(this);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                updateSelection();
            }
        });
    }

    private Picker getPicker() {
        return getAdapter() instanceof Picker ? (Picker) getAdapter() : null;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        Picker picker = getPicker();
        View first = getChildAt(0);
        if (picker != null && first != null) {
            itemHeight = first.getMeasuredHeight();
            // Every row is taken to be as tall as the first: with 40 px rows and a visible count
            // of 5, the view is 200 px high.
            setMeasuredDimension(getMeasuredWidth(), itemHeight * picker.getVisibleCount());
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        updateSelection();
    }

    private void updateSelection() {
        Picker picker = getPicker();
        if (picker == null) {
            return;
        }
        float middle = getHeight() / 2f;
        View centre = null;
        float best = Float.MAX_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Distance from the child's centre to the view's middle. On a tie the earlier child
            // wins, since only a strictly smaller distance replaces it.
            float distance = Math.abs((child.getTop() + child.getBottom()) / 2f - middle);
            if (distance < best) {
                best = distance;
                centre = child;
            }
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Children without a tag are never passed to setItemSelected.
            if (child.getTag() != null) {
                picker.setItemSelected(child, child == centre);
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Picker picker = getPicker();
        if (picker == null || itemHeight == 0) {
            return;
        }
        dividerPaint.setColor(picker.getDividerColor());
        // The lines bound the middle row: in a 200 px view with 40 px rows they fall at y 80 and y
        // 120.
        float top = (getHeight() - itemHeight) / 2f;
        canvas.drawLine(0, top, getWidth(), top, dividerPaint);
        canvas.drawLine(0, top + itemHeight, getWidth(), top + itemHeight, dividerPaint);
    }
}
