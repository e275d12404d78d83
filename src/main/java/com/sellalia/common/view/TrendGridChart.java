/*
 * Splits the view into a price area, a time strip and a volume area once its size is known, then
 * draws the grid over them. onSizeChanged derives every boundary from the view's size and the
 * label text height and stores it in protected fields. onDraw and subclasses read those fields, so
 * onDraw depends on a size having been set first. The drawing is a solid frame around each area,
 * dashed row and column lines inside them, and three session time labels along the strip.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import cn.feng.skin.manager.ThemeManager;

import com.datong.fz.R;

/**
 * Grid under the intraday chart. From the top: the price area of six rows, a strip with the
 * session times, and the volume area of two rows, all rows of one height, split into four
 * columns of one trading hour. It measures these areas when the view is sized and draws their
 * frames, lines and times; TrendView draws the labels and lines into them.
 */
public class TrendGridChart extends View {

    /**
     * These counts drive both the layout sums in onSizeChanged and the number of dashed lines
     * drawn.
     */
    private static final int PRICE_ROWS = 6;
    private static final int VOLUME_ROWS = 2;
    private static final int COLUMNS = 4;

    /** Set by TrendView when the day runs on to 15:30 for after-hours trading. */
    protected boolean isPreMarket;

    protected int viewWidth;
    protected float paddingLeft = 1;
    protected float paddingRight = 1;
    /** Width of one column, one trading hour of 60 points. */
    protected float plotWidth;
    /**
     * The price area's bounds in whole pixels, truncated from the float values.
     */
    protected Rect plotRect = new Rect();
    protected float chartTop = 1;
    protected float chartBottom;
    protected float priceHeight;
    protected float priceBottom;
    protected float volumeTop;
    protected float volumeHeight;
    protected float volumeBottom;
    /**
     * Height of one grid row, the same in the price and volume areas.
     */
    protected float rowGap;
    protected float labelTextSize;

    public TrendGridChart(Context context) {
        super(context);
        // Label size comes from a dimension resource, so onSizeChanged can size the time strip
        // from it.
        labelTextSize = context.getResources().getDimension(R.dimen.text_coordinate);
    }

    public TrendGridChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        labelTextSize = context.getResources().getDimension(R.dimen.text_coordinate);
    }

    public TrendGridChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        labelTextSize = context.getResources().getDimension(R.dimen.text_coordinate);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Paint paint = new Paint();
        paint.setTextSize(labelTextSize);
        // The strip is one and a half text heights tall, leaving room for the time labels under
        // the price area.
        float timeStripHeight = measureTextHeight(paint) * 1.5f;
        viewWidth = w;
        plotWidth = (w - paddingLeft - paddingRight) / COLUMNS;
        // 1 px above the chart and 1 px at the bottom are kept clear so both frames stay inside
        // the view, and the height left after the strip is split into eight equal rows. For
        // example, w = 402, h = 426 and a 24 px strip give plotWidth 100 and rowGap 50, with the
        // price area at 1–301 and the volume area at 325–425.
        rowGap = (h - chartTop - timeStripHeight - 1) / (PRICE_ROWS + VOLUME_ROWS);
        priceHeight = rowGap * PRICE_ROWS;
        priceBottom = chartTop + priceHeight;
        volumeTop = priceBottom + timeStripHeight;
        volumeHeight = rowGap * VOLUME_ROWS;
        volumeBottom = volumeTop + volumeHeight;
        chartBottom = volumeBottom;
        plotRect.set((int) paddingLeft, (int) chartTop, (int) (w - paddingRight), (int) priceBottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint();
        paint.setColor(ThemeManager.getInstance().getColor(R.color.ql_divider));
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        float right = viewWidth - paddingRight;
        canvas.drawRect(paddingLeft, chartTop, right, priceBottom, paint);
        canvas.drawRect(paddingLeft, volumeTop, right, volumeBottom, paint);

        Paint dashPaint = new Paint(paint);
        dashPaint.setPathEffect(new DashPathEffect(new float[]{6, 6}, 0));
        // Starts at 1 and stops before the count, so only inner lines are dashed: five in the
        // price area, one in the volume area and three columns across both. The frames form the
        // outer edges.
        for (int i = 1; i < PRICE_ROWS; i++) {
            float y = chartTop + rowGap * i;
            canvas.drawLine(paddingLeft, y, right, y, dashPaint);
        }
        for (int i = 1; i < VOLUME_ROWS; i++) {
            float y = volumeTop + rowGap * i;
            canvas.drawLine(paddingLeft, y, right, y, dashPaint);
        }
        for (int i = 1; i < COLUMNS; i++) {
            float x = paddingLeft + plotWidth * i;
            canvas.drawLine(x, chartTop, x, priceBottom, dashPaint);
            canvas.drawLine(x, volumeTop, x, volumeBottom, dashPaint);
        }

        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(labelTextSize);
        textPaint.setColor(ThemeManager.getInstance().getColor(R.color.ql_text_main));
        // Baseline one text height below the price area, which places the labels in the strip.
        float textY = priceBottom + measureTextHeight(textPaint);
        String closeTime = isPreMarket ? "15:30" : "15:00";
        canvas.drawText("09:30", paddingLeft + 2, textY, textPaint);
        String middle = "11:30/13:00";
        // The midday label is centred on the second column line, the break between the morning and
        // afternoon hours. The closing label is right-aligned 2 px in from the right frame.
        canvas.drawText(middle, paddingLeft + plotWidth * 2 - measureTextWidth(textPaint, middle) / 2, textY, textPaint);
        canvas.drawText(closeTime, right - measureTextWidth(textPaint, closeTime) - 2, textY, textPaint);
    }

    public float measureTextHeight(Paint paint) {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Full line height from ascent to descent; ascent is negative, so the difference is
        // positive.
        return metrics.descent - metrics.ascent;
    }

    public float measureTextWidth(Paint paint, String text) {
        return paint.measureText(text);
    }
}
