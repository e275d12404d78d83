/*
 * ViewPager whose swiping is off until setCanScroll(true): while canScroll is false both touch
 * methods return false, so children get the touches and pages change only through code such as
 * setCurrentItem.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {

    /**
     * Defaults to false, so a newly created pager ignores swipes.
     */
    private boolean canScroll = false;

    public void setOnLoginListener(LoginListener onCanSroll) {
    }

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (canScroll)
            return super.onInterceptTouchEvent(ev);
        else
            return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (canScroll)
            return super.onTouchEvent(ev);
        else
            return false;
    }

    public void setCanScroll(boolean canScroll){
        this.canScroll = canScroll;
    }
    public interface LoginListener {
    }

    public void setCan(boolean can) {
    }
}
