/*
 * ScrollView that intercepts a touch stream from its children only when its own logic wants to and
 * the latest scroll step is more vertical than horizontal, so sideways drags stay with the child.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.sellalia.utils.DebugLog;

public class CustomScrollView extends ScrollView {

    private GestureDetector gestureDetector = new GestureDetector(new ScrollGestureListener());

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFadingEdgeLength(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Both calls run on every event instead of short-circuiting, so the detector sees the DOWN
        // event that its onScroll depends on.
        boolean yl = super.onInterceptTouchEvent(ev);
        boolean scl = gestureDetector.onTouchEvent(ev);
        DebugLog.logInfo("CustomScrollView", "---onInterceptTouchEvent---yl:" + yl + " scl:"+scl);
        return yl && scl;
    }

    class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // A step with distanceX 3 and distanceY 8 counts as vertical; equal distances count as
            // horizontal.
            if (Math.abs(distanceY) > Math.abs(distanceX)) {
                DebugLog.logInfo("CustomScrollView", "onScroll：true");
                return true;
            }
            DebugLog.logInfo("CustomScrollView", "onScroll：false");
            return false;
        }
    }
}
