/*
 * Horizontal scroll view that must be created in a HybjActivity; each constructor casts the
 * context and throws ClassCastException otherwise. A touch marks the view as the activity's
 * scrollView, and only that view forwards its scroll changes to syncScroll, while the others act
 * as a plain HorizontalScrollView.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import com.sellalia.hq.activity.HybjActivity;

/**
 * 横向滚动展示控件
 */
public class HScrollViewContract extends HorizontalScrollView {

    private HybjActivity activity;

    public HScrollViewContract(Context context) {
        super(context);
        activity = (HybjActivity) context;
    }

    public HScrollViewContract(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = (HybjActivity) context;
    }

    public HScrollViewContract(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        activity = (HybjActivity) context;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Forwarded changes skip super.onScrollChanged; syncScroll receives the new and old
        // offsets instead.
        if (activity.scrollView == HScrollViewContract.this) {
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
