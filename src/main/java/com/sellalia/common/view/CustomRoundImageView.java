/*
 * ImageView that clips its drawing to a rectangle whose four corners are rounded with separate
 * radii. onLayout caches the view size, and onDraw uses it to build the clip path before the image
 * is drawn.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * 自定义带圆角的Imageview
 */
public class CustomRoundImageView  extends AppCompatImageView {
    private int viewWidth = 0;
    private int viewHeight = 0;
    //四个角的半径
    private int radiusTopLeft = 0;
    private int radiusTopRight = 0;
    private int radiusBottomRight = 0;
    private int radiusBottomLeft = 0;

    public CustomRoundImageView(Context context) {
        super(context, null);
    }

    public CustomRoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public CustomRoundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Worked case: radii 20, 10, 30, 5 clockwise from top-left need a width of at least
     * max(20,5)+max(10,30) = 50 and a height above max(20,10)+max(5,30) = 50. Before the first
     * layout both sizes are 0, so nothing is clipped.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        // 只有视图足够容纳各个圆角时才裁剪
        if((Math.max(radiusTopLeft, radiusBottomLeft)
                + Math.max(radiusTopRight, radiusBottomRight)) <= viewWidth
                && (Math.max(radiusTopLeft, radiusTopRight)
                + Math.max(radiusBottomLeft, radiusBottomRight)) < viewHeight){
            // The outline runs clockwise, and each quadTo uses the exact corner point as its
            // control point, so corners are quadratic curves rather than circular arcs.
            Path path = new Path();
            path.moveTo(radiusTopLeft, 0);
            path.lineTo(viewWidth - radiusTopRight, 0);
            path.quadTo(viewWidth, 0, viewWidth, radiusTopRight);
            path.lineTo(viewWidth, viewHeight - radiusBottomRight);
            path.quadTo(viewWidth, viewHeight, viewWidth - radiusBottomRight, viewHeight);
            path.lineTo(radiusBottomLeft, viewHeight);
            path.quadTo(0, viewHeight, 0, viewHeight - radiusBottomLeft);
            path.lineTo(0,radiusTopLeft);
            path.quadTo(0, 0, radiusTopLeft, 0);
            canvas.clipPath(path);
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        viewWidth = getWidth();
        viewHeight = getHeight();
    }


}
