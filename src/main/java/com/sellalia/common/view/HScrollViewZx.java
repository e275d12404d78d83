/*
 * Horizontal scroll view that, once given a list through setViews, moves every other view in that
 * list to its own offset whenever it scrolls. It has no touch tracking and only the two-argument
 * constructor that XML inflation uses.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

import com.sellalia.utils.DebugLog;

import java.util.List;

public class HScrollViewZx extends HorizontalScrollView {

    private List<HScrollViewZx> views;

    public HScrollViewZx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        DebugLog.logDebug("坐标数据","===oldx:"+oldl+"===oldy:"+oldt+"===newX:"+l+"===newY:"+t);
        if (views == null)
            return;
        for (View v : views) {
            if (HScrollViewZx.this == v) {
                super.onScrollChanged(l, t, oldl, oldt);
            } else {
                v.scrollTo(l, t);
            }
        }
    }

    public void setViews(List<HScrollViewZx> views) {
        this.views = views;
    }
}
