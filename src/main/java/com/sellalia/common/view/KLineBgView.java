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
 * Grid under the K-line chart. From the top: the price area of six rows, a strip for the dates
 * and the indicator legend, and the indicator area of three rows, all rows of one height. It
 * measures these areas when the view is sized and draws their frames and row lines; KLineView
 * draws the bars, lines and labels into them.
 */
public class KLineBgView extends View {

    private static final int MAIN_ROWS = 6;
    private static final int INDICATOR_ROWS = 3;
    private static final int COLUMNS = 4;

    /**
     * These static fields are shared by every instance, so the chart sized last sets them for all.
     * KLineView reads them.
     */
    public static float mainHeight;
    public static float timeTop;
    public static float indicatorTop;
    public static float indicatorHeight;
    public static float indicatorBottom;
    /** Top edge of the crosshair popup: the top of the price area. */
    public static float popupOffset;
    public static DashPathEffect dashEffect = new DashPathEffect(new float[]{6, 6}, 0);

    protected int viewWidth;
    /**
     * The 1 px margins keep the frame strokes inside the view.
     */
    protected float chartLeft = 1;
    protected float rightPadding = 1;
    protected float chartWidth;
    protected float mainTop = 1;
    protected Rect mainRect = new Rect();
    protected float rowHeight;
    protected float bottomTextHeight;
    protected float textSize;
    protected float textPadding;
    /** Horizontal middle of the chart: the crosshair popup goes to the side away from the finger. */
    protected float viewCenterX;

    public KLineBgView(Context context) {
        super(context);
        initSizes(context);
    }

    public KLineBgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSizes(context);
    }

    public KLineBgView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initSizes(context);
    }

    private void initSizes(Context context) {
        textSize = context.getResources().getDimension(R.dimen.text_coordinate);
        textPadding = context.getResources().getDisplayMetrics().density * 2;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // This paint is used only to measure the height of one line of text.
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        viewWidth = w;
        chartWidth = w - chartLeft - rightPadding;
        // The strip under the price area holds the dates and, below them, the indicator legend.
        bottomTextHeight = getTextHeight(paint) * 3 + 4;
        // Nine rows of one height share what is left after the top margin, the text strip and 1 px
        // for the bottom frame line. For example, h = 900 with 30 px text gives a 94 px strip and
        // rows of 804 / 9 ≈ 89.3 px, so the price area is about 536 px.
        rowHeight = (h - mainTop - bottomTextHeight - 1) / (MAIN_ROWS + INDICATOR_ROWS);
        mainHeight = rowHeight * MAIN_ROWS;
        timeTop = mainTop + mainHeight;
        indicatorTop = timeTop + bottomTextHeight;
        indicatorHeight = rowHeight * INDICATOR_ROWS;
        indicatorBottom = indicatorTop + indicatorHeight;
        // The edges are cut to whole pixels.
        mainRect.set((int) chartLeft, (int) mainTop, (int) (chartLeft + chartWidth), (int) timeTop);
        popupOffset = mainTop;
        viewCenterX = viewWidth / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint();
        paint.setColor(ThemeManager.getInstance().getColor(R.color.ql_divider));
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        float right = chartLeft + chartWidth;
        canvas.drawRect(chartLeft, mainTop, right, timeTop, paint);
        canvas.drawRect(chartLeft, indicatorTop, right, indicatorBottom, paint);

        Paint dashPaint = new Paint(paint);
        dashPaint.setPathEffect(dashEffect);
        // Only the inner lines are drawn here, because the frame draws the edges: 5 lines for 6
        // rows, 2 for 3 rows, and 3 vertical lines at the quarters.
        for (int i = 1; i < MAIN_ROWS; i++) {
            float y = mainTop + rowHeight * i;
            canvas.drawLine(chartLeft, y, right, y, dashPaint);
        }
        for (int i = 1; i < INDICATOR_ROWS; i++) {
            float y = indicatorTop + rowHeight * i;
            canvas.drawLine(chartLeft, y, right, y, dashPaint);
        }
        for (int i = 1; i < COLUMNS; i++) {
            float x = chartLeft + chartWidth * i / COLUMNS;
            canvas.drawLine(x, mainTop, x, timeTop, dashPaint);
            canvas.drawLine(x, indicatorTop, x, indicatorBottom, dashPaint);
        }
    }

    public float getTextHeight(Paint paint) {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // ascent is negative, so this is the full height of a line.
        return metrics.descent - metrics.ascent;
    }

    public float getTextWidth(Paint paint, String text) {
        return paint.measureText(text);
    }
}
