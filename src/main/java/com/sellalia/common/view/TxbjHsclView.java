/*
 * Links the horizontal scrolling of this view to two lists of other views: one list follows the
 * same position and the other is mirrored around scrollOffset. syncScrolling decides which list
 * follows directly and which is mirrored. setSyncScrollViews must be called before the first
 * scroll, since onScrollChanged walks both lists without a null check.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import java.util.List;

/**
 * 滚动同步的ScrollView
 */
public class TxbjHsclView extends HorizontalScrollView {

    /**
     * Both lists are the caller's own list objects, stored without copying.
     */
    private List<TxbjHsclView> primaryViews;
    private List<TxbjHsclView> secondaryViews;

    /**
     * Mirrored views go to scrollOffset - l; with offset 300 and l 100 they scroll to 200.
     */
    private int scrollOffset = 0;
    private boolean syncScrolling;

    public TxbjHsclView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        if (syncScrolling) {
            for (TxbjHsclView hsclView : primaryViews) {
                // super is called only when this view is in the list that follows directly; other
                // members of that list are moved to the same position.
                if (this == hsclView) {
                    super.onScrollChanged(l, t, oldl, oldt);
                } else {
                    hsclView.scrollTo(l, t);
                }
            }

            for (TxbjHsclView hsclView : secondaryViews) {
                hsclView.scrollTo(scrollOffset - l, t);
            }
        } else {
            for (TxbjHsclView hsclView : secondaryViews) {
                if (this == hsclView) {
                    super.onScrollChanged(l, t, oldl, oldt);
                } else {
                    hsclView.scrollTo(l, t);
                }
            }

            for (TxbjHsclView hsclView : primaryViews) {
                hsclView.scrollTo(scrollOffset - l, t);
            }
        }
    }

    /**
     * 设置滚动同步的HorizontalScrollView
     *
     * @param primaryView   第一组view
     * @param secondaryView 第二组view
     * @param offset        反向同步时使用的滚动偏移量
     * @param syncScroll    为true时第一组同向同步、第二组反向同步，否则相反
     */
    public void setSyncScrollViews(List<TxbjHsclView> primaryView, List<TxbjHsclView> secondaryView, int offset, boolean syncScroll) {
        primaryViews = primaryView;
        secondaryViews = secondaryView;

        this.scrollOffset = offset;
        this.syncScrolling = syncScroll;
    }
}
