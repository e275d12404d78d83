package com.sellalia.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import com.sellalia.hq.activity.MTxbjActivity;

/**
 * Horizontal scroller of one half of a T-quote row. Inside MTxbjActivity the one the user last
 * touched hands its scrolls to the activity, which moves the other rows' scrollers.
 */
public class MCHScrollView extends HorizontalScrollView {

    public MCHScrollView(Context context) {
        super(context);
    }

    public MCHScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MCHScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Outside MTxbjActivity this is a plain scroller.
        if (getContext() instanceof MTxbjActivity) {
            MTxbjActivity activity = (MTxbjActivity) getContext();
            // Only the scroller last touched reports. The others are moved by the activity and
            // stay silent, so their moves do not echo back.
            if (activity.currentScrollView == this) {
                activity.syncScroll(l, t, oldl, oldt);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The scroller is marked as current on every touch event, before the touch is handled.
        if (getContext() instanceof MTxbjActivity) {
            ((MTxbjActivity) getContext()).currentScrollView = this;
        }
        return super.onTouchEvent(ev);
    }
}
