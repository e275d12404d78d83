package com.sellalia.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * Horizontal scroller linked to one other (a title row and its content): scrolling either moves
 * the other to the same position.
 */
public class MLinkageHScrollView extends HorizontalScrollView {

    /**
     * The link runs one way. For two views to follow each other, each must be set as the other's
     * link.
     */
    private MLinkageHScrollView linkageScrollView;

    public MLinkageHScrollView(Context context) {
        super(context);
    }

    public MLinkageHScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MLinkageHScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The linked view reports back the same position, which changes nothing there.
        if (linkageScrollView != null && linkageScrollView.getScrollX() != l) {
            // The linked view keeps its own vertical position.
            linkageScrollView.scrollTo(l, linkageScrollView.getScrollY());
        }
    }

    /**
     * Passing null unlinks the view.
     */
    public void setLinkageScrollView(MLinkageHScrollView scrollView) {
        this.linkageScrollView = scrollView;
    }
}
