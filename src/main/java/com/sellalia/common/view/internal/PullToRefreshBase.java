/*
 * Wraps a scrolling child from createRefreshableView between a header and a footer LoadingLayout,
 * both hidden at rest. onInterceptTouchEvent watches each gesture and takes it over once it moves
 * past the touch slop toward an edge that the mode allows and the subclass reports as reached.
 * onTouchEvent then shows that edge's strip and switches its label by the halved drag distance. On
 * release past the threshold it marks a refresh and calls the listener. While refreshing, no new
 * gesture is taken; onRefreshComplete clears the flag and hides both strips.
 */
package com.sellalia.common.view.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * A scrolling view that can be pulled past its top (or bottom) edge: the strip above (below) it
 * opens as it is dragged, and releasing it far enough calls the OnRefreshListener with
 * getCurrentMode() telling which edge was pulled. The caller ends the refresh with
 * onRefreshComplete().
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

        boolean permitsPullFromStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean permitsPullFromEnd() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    /** Drag distance is halved, like a spring. */
    private static final float FRICTION = 2.0f;

    private final T refreshableView;
    private final LoadingLayout headerLayout;
    private final LoadingLayout footerLayout;
    private final int touchSlop;
    /**
     * Halved drag needed to trigger a refresh, 60 dp; at density 2 that is 120 px, so the finger
     * must travel 240 px.
     */
    private final int refreshDistance;
    /**
     * mode holds the edges the caller allows; currentMode is the edge of the latest drag, which
     * the listener reads through getCurrentMode.
     */
    private Mode mode = Mode.PULL_FROM_START;
    private Mode currentMode = Mode.PULL_FROM_START;
    private OnRefreshListener<T> refreshListener;
    private boolean refreshing;
    private boolean beingDragged;
    private float initialY;
    private int pullDistance;
    /**
     * Stays false while the constructor adds the three children, so addView passes them to
     * LinearLayout itself; children added later are redirected into the scrolling view.
     */
    private boolean initialised;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        refreshDistance = (int) (context.getResources().getDisplayMetrics().density * 60);
        headerLayout = new LoadingLayout(context);
        footerLayout = new LoadingLayout(context);
        refreshableView = createRefreshableView(context, attrs);
        super.addView(headerLayout, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 lets the scrolling view fill whatever space the visible strips
        // leave.
        super.addView(refreshableView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        super.addView(footerLayout, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        headerLayout.setVisibility(GONE);
        footerLayout.setVisibility(GONE);
        initialised = true;
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    protected abstract boolean isReadyForPullStart();

    protected abstract boolean isReadyForPullEnd();

    /** Children declared inside this view in a layout go into the scrolling view. */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (!initialised) {
            super.addView(child, index, params);
        } else if (refreshableView instanceof ViewGroup) {
            ((ViewGroup) refreshableView).addView(child, index, params);
        } else {
            // A scrolling view that is not a ViewGroup cannot take children, so adding one after
            // construction throws.
            throw new UnsupportedOperationException("Refreshable View is not a ViewGroup so can't addView");
        }
    }

    public T getRefreshableView() {
        return refreshableView;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public Mode getCurrentMode() {
        return currentMode;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        this.refreshListener = listener;
    }

    public LoadingLayout getLoadingLayoutProxy(boolean includeStart, boolean includeEnd) {
        return includeStart ? headerLayout : footerLayout;
    }

    public void onRefreshComplete() {
        // Clearing the flag lets onInterceptTouchEvent accept new pulls again; resetStrips hides
        // the strip that showed the refreshing text.
        refreshing = false;
        resetStrips();
    }

    private void resetStrips() {
        pullDistance = 0;
        headerLayout.setVisibility(GONE);
        footerLayout.setVisibility(GONE);
        // The labels go back to the pull text so the next drag starts from that state.
        headerLayout.pullToRefresh();
        footerLayout.pullToRefresh();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // A running refresh or a disabled mode leaves every gesture to the scrolling view.
        if (mode == Mode.DISABLED || refreshing) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The drag distance is measured from this down point, so it includes the slop
                // travelled before the takeover.
                initialY = event.getY();
                beingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float diff = event.getY() - initialY;
                // Downward movement (positive diff) beyond the slop starts a pull at the start
                // edge, and upward movement starts one at the end edge. Example with a slop of 16:
                // a diff of 20 picks the start edge only if the mode allows it and the view is at
                // its top.
                if (diff > touchSlop && mode.permitsPullFromStart() && isReadyForPullStart()) {
                    currentMode = Mode.PULL_FROM_START;
                    beingDragged = true;
                } else if (-diff > touchSlop && mode.permitsPullFromEnd() && isReadyForPullEnd()) {
                    currentMode = Mode.PULL_FROM_END;
                    beingDragged = true;
                }
                break;
            default:
                break;
        }
        // Once true, the rest of the gesture goes to onTouchEvent instead of the child.
        return beingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a takeover the event is handled as a plain LinearLayout touch.
        if (!beingDragged) {
            return super.onTouchEvent(event);
        }
        LoadingLayout strip = currentMode == Mode.PULL_FROM_START ? headerLayout : footerLayout;
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                float diff = event.getY() - initialY;
                // Example: a finger 300 px from the down point gives 150 px, which passes a 120 px
                // threshold, so the release label shows.
                pullDistance = (int) (Math.abs(diff) / FRICTION);
                strip.setVisibility(VISIBLE);
                if (pullDistance >= refreshDistance) {
                    strip.releaseToRefresh();
                } else {
                    strip.pullToRefresh();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                beingDragged = false;
                // With no listener the pull just springs back. Otherwise the strip stays visible
                // with the refreshing text until onRefreshComplete. The flag is set before the
                // callback, so a listener that calls onRefreshComplete at once is not undone.
                if (pullDistance >= refreshDistance && refreshListener != null) {
                    refreshing = true;
                    strip.refreshing();
                    refreshListener.onRefresh(this);
                } else {
                    resetStrips();
                }
                return true;
            default:
                return true;
        }
    }
}
