/*
 * Horizontal scroll view tied to an OptionsOpenActivity. Touching it makes it the activity's
 * scrollView, so its later scroll changes go to the activity's syncScroll with new and old
 * offsets, while every other instance handles its scroll changes as a plain HorizontalScrollView.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import com.sellalia.options.activity.OptionsOpenActivity;

/**
 * 横向滚动展示控件
 */
public class HScrollViewPosition extends HorizontalScrollView {

    /**
     * The context must be an OptionsOpenActivity, or the constructors throw ClassCastException.
     */
    private OptionsOpenActivity activity;

    public HScrollViewPosition(Context context) {
        super(context);
        activity = (OptionsOpenActivity) context;
    }

    public HScrollViewPosition(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = (OptionsOpenActivity) context;
    }

    public HScrollViewPosition(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        activity = (OptionsOpenActivity) context;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The view stays the forwarding one until another instance is touched, so scrolling that
        // continues after the finger lifts, such as a fling, is still forwarded.
        if (activity.scrollView == HScrollViewPosition.this) {
            activity.syncScroll(l, t, oldl, oldt);
        } else {
            super.onScrollChanged(l, t, oldl, oldt);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        activity.scrollView = this;
        return super.onTouchEvent(ev);
    }
}
