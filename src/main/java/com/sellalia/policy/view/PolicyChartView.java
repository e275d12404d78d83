/*
 * Base chart view that, on every draw, recomputes its layout from the current width and height,
 * then paints a white plot rectangle, black left and bottom axes and a dashed grey grid.
 * computeLayout must run before drawAxes because drawing reads the margins, plot size and steps it
 * sets. Subclasses call super.onDraw first so these fields are current when they draw on top.
 */
package com.sellalia.policy.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.util.AttributeSet;
import android.view.View;

/**
 * 策略图类
 */
public class PolicyChartView extends View {

    /**
     * Dash pattern of 8 px on and 6 px off, phase 1, shared by every grid line.
     */
    private static final PathEffect dashEffect = new DashPathEffect(new float[]{8, 6, 8, 6}, 1);

    //高，宽
    public int viewHeight;
    public int viewWidth;

    //步长
    protected float xStep;
    protected float yStep;

    //左，上，下，右边距
    protected float leftMargin;
    /**
     * Fixed pixel margins; only leftMargin is derived, in computeLayout.
     */
    protected float topMargin = 20;
    protected float bottomMargin = 60;
    protected float rightMargin = 20;

    //X轴纵坐标
    protected float axisBottomY;
    //图标高，宽
    protected float plotHeight;
    protected float plotWidth;

    //坐标文字大小
    public float labelTextSize = 22f;

    /**
     * 画表格线段
     */
    private void drawGrid(Canvas canvas) {
        Paint gridPaint = new Paint();
        gridPaint.setStrokeWidth(1);
        gridPaint.setColor(Color.GRAY);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setAntiAlias(true);
        gridPaint.setPathEffect(dashEffect);

        for (int i = 1; i <= 7; i++) {
            // Seven lines split the plot into eight columns; the +2 offset matches the one
            // subclasses use when mapping prices to x.
            canvas.drawLine(leftMargin + 2 + xStep * i, topMargin, leftMargin + 2 +
                    xStep * i, axisBottomY, gridPaint);
        }

        // Nine lines split the plot into ten rows; the x axis closes the bottom row.
        for (int i = 1; i <= 9; i++) {
            canvas.drawLine(leftMargin + 2, topMargin + yStep * i, viewWidth - rightMargin,
                    topMargin + yStep * i, gridPaint);
        }
    }

    /**
     * 画坐标轴
     */
    private void drawAxes(Canvas canvas) {
        Paint axesPaint = new Paint();
        axesPaint.setColor(Color.WHITE);
        // The white fill gives later layers an opaque plot area even though the view background is
        // transparent.
        canvas.drawRect(leftMargin, topMargin, viewWidth - rightMargin, axisBottomY,
                axesPaint);

        axesPaint.setColor(Color.BLACK);
        axesPaint.setStrokeWidth(4);
        canvas.drawLine(leftMargin, topMargin, leftMargin, axisBottomY, axesPaint);
        canvas.drawLine(leftMargin, axisBottomY, viewWidth - rightMargin, axisBottomY,
                axesPaint);

        drawGrid(canvas);
    }

    /**
     * 计算布局
     */
    private void computeLayout() {
        viewHeight = getHeight();// 视图高。
        viewWidth = getWidth();// 视图宽。

        // Example: an 800 x 600 view gives leftMargin 100, axisBottomY 540, plotHeight 520,
        // plotWidth 680, yStep 52 and xStep 85.
        leftMargin = viewWidth / 8.0f;// 左边距。
        axisBottomY = viewHeight - bottomMargin;// X轴y坐标。

        plotHeight = viewHeight - topMargin - bottomMargin;// 绘图区域高。
        plotWidth = viewWidth - leftMargin - rightMargin;// 绘图区域宽。

        yStep = plotHeight / 10.0f;
        xStep = plotWidth / 8.0f;
    }

    public PolicyChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Layout is recomputed on every draw, so size changes need no separate handling.
        setBackgroundResource(android.R.color.transparent);
        computeLayout();
        drawAxes(canvas);
    }
}
