package com.sellalia.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 左侧或右侧图标与文字整体水平居中对齐的TextView
 */
public class DrawableCenterTextView extends TextView {
    /**
     * @param defStyle style attribute
     */
    public DrawableCenterTextView(Context context, AttributeSet attrs,
                                  int defStyle) {
        super(context, attrs, defStyle);
    }

    public DrawableCenterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawableCenterTextView(Context context) {
        super(context);
    }

    /**
     * shift the canvas so that the text and the compound drawable are centered horizontally
     */
    private void drawCenteredCompound(Drawable drawable, Canvas canvas) {
        // Get the size of the text
        String text = getText().toString();
        Paint textPaint = getPaint();
        float textWidth = textPaint.measureText(text);
        int drawablePadding = getCompoundDrawablePadding();

        // Get the size of the drawable
        int drawableWidth = drawable.getIntrinsicWidth();
        // Left offset that centres text, padding and icon together. For example, width 200, text
        // 80, icon 20 and padding 10 give an offset of 45.
        float centeredLeft = (getWidth() - (textWidth + drawableWidth + drawablePadding)) / 2.0f;
        // Move the canvas to the position where you want the drawable to be
        // drawn
        canvas.translate(drawable == getCompoundDrawables()[0] ? centeredLeft : -centeredLeft, 0);

    }

    @Override
    protected void onDraw(Canvas canvas) {

        Drawable[] drawables = getCompoundDrawables();
        if (drawables != null) {
            // Left drawable
            Drawable drawable = drawables[0];
            if (drawable != null) {
                drawCenteredCompound(drawable, canvas);
            }

            // Right drawable
            drawable = drawables[2];
            if (drawable != null) {
                drawCenteredCompound(drawable, canvas);
            }
        }

        super.onDraw(canvas);
    }
}
