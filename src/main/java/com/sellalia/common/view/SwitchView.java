/*
 * Draws an on/off switch as a rounded green or grey track with a white knob at its right or left
 * end. It is sized 52 × 30 dp unless the layout dictates otherwise. The view is its own click
 * listener, and the opened field drives both the colour and the knob position. A tap either flips
 * opened directly or, when a listener is set, only reports the wanted change. In that case the
 * state changes only when something calls setOpened, which also redraws the switch.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * An on/off switch. A tap asks the listener to open or close it (the listener then calls
 * setOpened); without a listener the switch turns itself.
 */
public class SwitchView extends View implements View.OnClickListener {

    private static final int COLOR_ON = 0xFF4CD964;
    private static final int COLOR_OFF = 0xFFCCCCCC;

    private boolean opened;
    private OnStateChangedListener stateChangedListener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();

    public SwitchView(Context context) {
        super(context);
        setOnClickListener(this);
    }

    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public SwitchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnClickListener(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // resolveSize keeps 52 × 30 dp when the parent allows it and otherwise takes the exact or
        // smaller size the spec gives.
        setMeasuredDimension(resolveSize((int) (52 * density), widthMeasureSpec),
                resolveSize((int) (30 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float height = getHeight();
        track.set(0, 0, getWidth(), height);
        paint.setColor(opened ? COLOR_ON : COLOR_OFF);
        // A corner radius of half the height makes the track's ends fully round.
        canvas.drawRoundRect(track, height / 2, height / 2, paint);
        paint.setColor(0xFFFFFFFF);
        // The knob is 2 px short of the track's half height so a rim of track shows around it. At
        // 90 px high its radius is 43, and its centre sits 45 px from the left or right edge.
        float radius = height / 2 - 2;
        float centerX = opened ? getWidth() - height / 2 : height / 2;
        canvas.drawCircle(centerX, height / 2, radius, paint);
    }

    @Override
    public void onClick(View v) {
        if (stateChangedListener == null) {
            setOpened(!opened);
        } else if (opened) {
            stateChangedListener.onClosed(this);
        } else {
            stateChangedListener.onOpened(this);
        }
    }

    public void setOpened(boolean opened) {
        this.opened = opened;
        invalidate();
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        this.stateChangedListener = listener;
    }

    public interface OnStateChangedListener {
        void onOpened(View view);

        void onClosed(View view);
    }
}
