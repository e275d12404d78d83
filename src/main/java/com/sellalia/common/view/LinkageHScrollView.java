package com.sellalia.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * Horizontal scroller of a table row or header that reports each scroll to its listener, which
 * moves the other rows' scrollers to the same position.
 */
public class LinkageHScrollView extends HorizontalScrollView {

    private ScrollListener scrollListener;

    public LinkageHScrollView(Context context) {
        super(context);
    }

    public LinkageHScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinkageHScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // super runs first, so the new position is applied before it is reported.
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            // Scrolls made by scrollTo are reported too, not only those made by the finger.
            scrollListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    /**
     * Only one listener is held: a new one replaces the old, and null stops reporting.
     */
    public void setOnScrollViewListener(ScrollListener listener) {
        this.scrollListener = listener;
    }

    public interface ScrollListener {
        void onScrollChanged(LinkageHScrollView scrollView, int x, int y, int oldx, int oldy);
    }
}
