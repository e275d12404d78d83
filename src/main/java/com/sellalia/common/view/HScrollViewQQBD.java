/*
 * Horizontal scroll view that reports edge and middle states of its scroll position to a
 * ScrollStateListener. After the first layout with a listener set it reports the left edge once;
 * later, each scroll change is checked against zero and the largest offset, and one change can
 * fire several callbacks.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * 横向滚动展示控件
 */
public class HScrollViewQQBD extends HorizontalScrollView {

    public HScrollViewQQBD(Context context) {
        super(context);
    }

    public HScrollViewQQBD(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HScrollViewQQBD(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // 初始状态是否尚未通知
    private boolean initialScrollPending = true;

    // 定义滚动事件监听接口
    public interface ScrollStateListener {
        void onReachLeftEdge();

        void onReachRightEdge();

        void onLeaveRightEdge();

        void onScrollMiddle();
    }

    private ScrollStateListener listener;

    // 设置监听器
    public void setScrollStateListener(ScrollStateListener listener) {
        this.listener = listener;
    }

    // 初始状态处理方法
    private void dispatchInitialScroll() {
        // If the listener is set after layouts already ran, the initial left-edge call waits for
        // the next layout.
        if (listener != null && initialScrollPending) {
            listener.onReachLeftEdge();
            initialScrollPending = false;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        dispatchInitialScroll(); // 在布局完成后触发初始检测
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);

        if (listener != null) {
            // 边界检测
            if (x == 0) {
                listener.onReachLeftEdge();
            }

            // Assumes a child at index 0; a 1500-pixel child in a 1080-pixel view gives a limit of
            // 420, while a child narrower than the view gives a negative limit, so every change
            // reports the right edge.
            final int maxScrollX = getChildAt(0).getWidth() - getWidth();
            if (x >= maxScrollX) {
                listener.onReachRightEdge();
            }

            if (oldX >= maxScrollX && x < maxScrollX) {
                listener.onLeaveRightEdge();
            }

            // 中间状态判断
            if (x != 0 && oldX <= maxScrollX && x < maxScrollX) {
                listener.onScrollMiddle();
            }
        }
    }
}
