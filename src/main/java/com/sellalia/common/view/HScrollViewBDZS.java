/*
 * Horizontal scroll view that keeps a group of peers at the same horizontal offset. setViews
 * supplies the shared list and a controlling fragment; touching a view records it in the
 * fragment's scrollView field when that fragment is an IndexFragment.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import app.detail.IndexFragment;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.utils.DebugLog;

import java.util.List;

public class HScrollViewBDZS extends HorizontalScrollView {

    BaseFragment syncListener;
    private List<HScrollViewBDZS> views;

    public HScrollViewBDZS(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public HScrollViewBDZS(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HScrollViewBDZS(Context context) {
        super(context);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        DebugLog.logDebug("坐标数据","===oldx:"+oldl+"===oldy:"+oldt+"===newX:"+l+"===newY:"+t);
        // Before setViews runs, scroll changes stop here without reaching HorizontalScrollView's
        // own handler.
        if (views == null)
            return;
        // Example: when A in [A, B, C] reaches x = 120, B and C get scrollTo(120, t); their own
        // callbacks repeat this to the others, and View.scrollTo ignores unchanged positions, so
        // the chain ends.
        for (View v : views) {
            if (HScrollViewBDZS.this == v) {
                super.onScrollChanged(l, t, oldl, oldt);
            } else {
                v.scrollTo(l, t);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(syncListener != null && syncListener instanceof IndexFragment){
            IndexFragment indexFragment = (IndexFragment) syncListener;
            indexFragment.scrollView = this;
        }
        return super.onTouchEvent(ev);
    }

    public void setViews(List<HScrollViewBDZS> views, BaseFragment controller) {
        this.views = views;
        this.syncListener = controller;
    }
}
