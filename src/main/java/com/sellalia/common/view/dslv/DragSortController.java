package com.sellalia.common.view.dslv;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

/**
 * Touch listener of a DragSortListView: a touch that goes down on a row's drag handle starts a
 * drag of that row, moving the finger carries it, and lifting it drops the row there.
 */
public class DragSortController implements View.OnTouchListener {

    private final DragSortListView listView;
    private int dragHandleId;
    private int backgroundColor;
    private final Rect handleRect = new Rect();

    public DragSortController(DragSortListView listView) {
        this.listView = listView;
    }

    public void setDragHandleId(int id) {
        this.dragHandleId = id;
    }

    /** Rows are only moved by a drag, never removed, so this changes nothing. */
    public void setRemoveEnabled(boolean enabled) {
    }

    /** Colour drawn behind the floating row. */
    public void setBackgroundColor(int color) {
        this.backgroundColor = color;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                int position = listView.pointToPosition((int) event.getX(), (int) event.getY());
                // Only a down on a row's handle starts a drag. Returning false leaves other
                // touches to the list for scrolling and clicks.
                if (position != AdapterView.INVALID_POSITION && isOnHandle(position, event)) {
                    return listView.startDrag(position, event.getY(), backgroundColor);
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (listView.isDragging()) {
                    listView.moveDrag(event.getY());
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listView.isDragging()) {
                    // A cancel also drops the row, at the last reported point.
                    listView.stopDrag(event.getX(), event.getY());
                    return true;
                }
                return false;
            default:
                // Other actions are consumed only while a drag runs.
                return listView.isDragging();
        }
    }

    private boolean isOnHandle(int position, MotionEvent event) {
        // pointToPosition gives an adapter position, while children are indexed from the first
        // visible row.
        View row = listView.getChildAt(position - listView.getFirstVisiblePosition());
        if (row == null) {
            return false;
        }
        // An id of 0 makes the whole row the handle.
        View handle = dragHandleId == 0 ? row : row.findViewById(dragHandleId);
        if (handle == null) {
            return false;
        }
        handle.getHitRect(handleRect);
        // The handle's rectangle is relative to its row; the row sits at its top in the list.
        int x = (int) event.getX() - row.getLeft();
        int y = (int) event.getY() - row.getTop();
        // The hit rectangle is in the handle's parent's coordinates, so a layout between the row
        // and the handle has its offset taken off too. Only one such level is covered.
        if (handle.getParent() != row && handle.getParent() instanceof View) {
            View parent = (View) handle.getParent();
            x -= parent.getLeft();
            y -= parent.getTop();
        }
        return handleRect.contains(x, y);
    }
}
