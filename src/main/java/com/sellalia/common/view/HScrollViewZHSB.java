/*
 * Horizontal scroll view that keeps the views in a shared list at one horizontal offset: when one
 * scrolls, the others move to the same position. Touching a view records it in the
 * CombinationFragment's scrollView field once setViews has supplied that fragment.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import app.norvoza.CombinationFragment;
import com.sellalia.utils.DebugLog;

import java.util.List;

public class HScrollViewZHSB extends HorizontalScrollView {

    CombinationFragment controller;
    private List<HScrollViewZHSB> views;

    public HScrollViewZHSB(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public HScrollViewZHSB(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HScrollViewZHSB(Context context) {
        super(context);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        DebugLog.logDebug("坐标数据","===oldx:"+oldl+"===oldy:"+oldt+"===newX:"+l+"===newY:"+t);
        // Without a list from setViews, scroll changes end here and HorizontalScrollView's handler
        // is not called.
        if (views == null)
            return;
        // Each peer's scrollTo triggers its own callback, which repeats the move to the rest;
        // peers already at the offset do not scroll again, so the chain ends.
        for (View v : views) {
            if (HScrollViewZHSB.this == v) {
                super.onScrollChanged(l, t, oldl, oldt);
            } else {
                v.scrollTo(l, t);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (controller != null)
            controller.scrollView = HScrollViewZHSB.this;
        return super.onTouchEvent(ev);
    }

    public void setViews(List<HScrollViewZHSB> views, CombinationFragment controller) {
        this.views = views;
        this.controller = controller;
    }
}
