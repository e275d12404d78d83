/*
 * Floats a bitmap copy of the dragged row over the list while the real row stays hidden in place.
 * The controller drives it through startDrag, moveDrag and stopDrag, in that order. dragFrom marks
 * whether a drag is in progress, and the snapshot and its position are kept in fields that
 * dispatchDraw reads on every frame. stopDrag turns the release point into a target position,
 * restores the rows and then reports the move to the drop listener.
 */
package com.sellalia.common.view.dslv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * A list whose rows can be dragged to a new place. The DragSortController starts a drag from a
 * row's handle; the row then floats under the finger, and where it is let go the DropListener is
 * told drop(from, to) and reorders the data.
 */
public class DragSortListView extends ListView {

    private DragSortController floatViewManager;
    private DropListener dropListener;
    private boolean dragEnabled = true;
    private Bitmap floatBitmap;
    private int floatBackgroundColor;
    /**
     * INVALID_POSITION means no drag is in progress; every drag method and isDragging test for it.
     */
    private int dragFrom = INVALID_POSITION;
    private float floatTop;
    /**
     * Distance from the row's top to the finger, kept so the floating row does not jump to put its
     * top at the finger.
     */
    private float touchOffset;
    private final Paint floatPaint = new Paint();

    public DragSortListView(Context context) {
        super(context);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragSortListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setFloatViewManager(DragSortController manager) {
        this.floatViewManager = manager;
    }

    public void setDragEnabled(boolean enabled) {
        this.dragEnabled = enabled;
    }

    public void setDropListener(DropListener listener) {
        this.dropListener = listener;
    }

    /** Lifts the row at this position; y is where the finger is. */
    boolean startDrag(int position, float y, int backgroundColor) {
        View row = getChildAt(position - getFirstVisiblePosition());
        // Refuses when dragging is off, the row is not on screen, or a drag is already running.
        if (!dragEnabled || row == null || dragFrom != INVALID_POSITION) {
            return false;
        }
        floatBackgroundColor = backgroundColor;
        floatBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        // Snapshots the row as it looks now, before it is hidden.
        row.draw(new Canvas(floatBitmap));
        dragFrom = position;
        touchOffset = y - row.getTop();
        floatTop = row.getTop();
        // INVISIBLE rather than GONE keeps the row's space, so the other rows do not shift during
        // the drag.
        row.setVisibility(INVISIBLE);
        invalidate();
        return true;
    }

    void moveDrag(float y) {
        if (dragFrom == INVALID_POSITION) {
            return;
        }
        // For example, a touch 20 px below a row's top keeps the floating row's top 20 px above
        // the finger wherever it moves.
        floatTop = y - touchOffset;
        invalidate();
    }

    void stopDrag(float x, float y) {
        if (dragFrom == INVALID_POSITION) {
            return;
        }
        int to = pointToPosition((int) x, (int) y);
        if (to == INVALID_POSITION) {
            // A release over no row falls back to the first visible position when it is above the
            // list, and to the last visible position otherwise.
            to = y < 0 ? getFirstVisiblePosition() : getLastVisiblePosition();
        }
        int from = dragFrom;
        // State is cleared before the listener runs, so isDragging already reports false inside
        // drop.
        dragFrom = INVALID_POSITION;
        floatBitmap = null;
        // Every child is made visible, not just one, so the hidden row is restored whichever child
        // now holds it.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(VISIBLE);
        }
        invalidate();
        if (dropListener != null && to != INVALID_POSITION) {
            // from and to can be equal when the row is let go where it started.
            dropListener.drop(from, to);
        }
    }

    boolean isDragging() {
        return dragFrom != INVALID_POSITION;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawing after the children keeps the floating row on top of them.
        super.dispatchDraw(canvas);
        if (floatBitmap != null) {
            // A zero colour skips the backdrop, so the snapshot is drawn straight over the rows.
            if (floatBackgroundColor != 0) {
                floatPaint.setColor(floatBackgroundColor);
                canvas.drawRect(0, floatTop, floatBitmap.getWidth(), floatTop + floatBitmap.getHeight(), floatPaint);
            }
            canvas.drawBitmap(floatBitmap, 0, floatTop, null);
        }
    }

    public interface DropListener {
        void drop(int from, int to);
    }
}
