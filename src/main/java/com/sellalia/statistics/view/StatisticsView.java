/*
 * Draws two data series on top of the grid that `BaseStatisticsView` provides, using its `mode`,
 * `valuePoints`, `xStep` and vertical bounds. `setDetailData` clears the previous shapes and then
 * lays them out by mode. Mode 5 produces line segments, mode 6 produces stacked bars plus a shaded
 * column behind the column with the smallest total, and every other mode produces side-by-side
 * bars. `onDraw` then paints the stored float arrays, choosing rectangles, sign-aware rectangles
 * or lines from the same `mode`.
 */
package com.sellalia.statistics.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.datong.fz.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class StatisticsView extends BaseStatisticsView {
    /**
     * Maps column index to the sum of both series' values in that column. It is only filled in
     * mode 6.
     */
    private Map<Integer, Double> valueTotals = new TreeMap<>();
    List<Map.Entry<Integer, Double>> sortedEntries = new ArrayList<>();
    /**
     * Each array holds four floats: left, top, right, bottom for bars, or x1, y1, x2, y2 for line
     * segments.
     */
    private List<float[]> primaryRects = new ArrayList<>();
    private List<float[]> secondaryRects = new ArrayList<>();
    /**
     * 高亮区域
     */
    private float[] highlightRect;

    private Paint redPaint;
    private Paint bgPaint;
    private Paint shadePaint;
    private Paint blackPaint;

    public StatisticsView(Context context) {
        super(context);
    }

    public StatisticsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StatisticsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void init(Context context) {
        super.init(context);
        redPaint = new Paint();
        bgPaint = new Paint();
        shadePaint = new Paint();
        blackPaint = new Paint();

        redPaint.setStyle(Paint.Style.FILL);
        redPaint.setColor(Color.RED);
        redPaint.setStrokeWidth(2);
        redPaint.setDither(true);

        bgPaint.setStyle(Paint.Style.FILL);
        bgPaint.setColor(ContextCompat.getColor(context, R.color.ql_txbj_put_bg));
        bgPaint.setStrokeWidth(2);
        bgPaint.setDither(true);

        shadePaint.setStyle(Paint.Style.FILL);
        shadePaint.setStrokeWidth(2);
        shadePaint.setDither(true);
        shadePaint.setColor(ContextCompat.getColor(context, R.color.translucent_black));

        blackPaint.setStyle(Paint.Style.FILL);
        blackPaint.setStrokeWidth(2);
        blackPaint.setDither(true);
        blackPaint.setColor(Color.BLACK);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //绘制高亮背景色
        if (highlightRect != null && mode == 6) {
            // The shade is painted before both series, so the bars cover it.
            canvas.drawRect(highlightRect[0], highlightRect[1], highlightRect[2], highlightRect[3], shadePaint);
        }

        //绘制p
        drawSeries(canvas, primaryRects, redPaint);
        //绘制s
        drawSeries(canvas, secondaryRects, bgPaint);

        // The base class draws after the series, so whatever it paints lies on top of them.
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setDetailData(List<Double> primaryValues, List<Double> secondaryValues, List<Double> neuVal) {
        // All stored geometry is cleared first, so a call with shorter lists leaves no stale
        // shapes from the previous data.
        primaryRects.clear();
        secondaryRects.clear();
        valueTotals.clear();
        sortedEntries.clear();
        highlightRect = null;
        if (mode == 5) {
            layoutLines(primaryValues, secondaryValues);
        } else if (mode == 6) {
            layoutHighlight(primaryValues, secondaryValues);
        } else {
            layoutBars(primaryValues, secondaryValues);
        }
        invalidate();
    }

    /**
     * 绘制柱状图
     */
    private void layoutBars(List<Double> primaryValues, List<Double> secondaryValues) {
        // Each column is `xStep` wide starting at its `valuePoints` x. The primary bar fills the
        // left half, inset 2px, and the secondary bar fills the right half, inset 2px. For
        // example, with left 100 and `xStep` 40, the primary bar spans 102 to 120 and the
        // secondary bar spans 120 to 138.
        float bottom = getbottom();
        float slotWidth;
        float highlightEndX;
        int i = 0;
        for (double value : primaryValues) {
            float left = valuePoints.get(i)[0];
            highlightEndX = xStep / 2 + left;
            slotWidth = getSlotWidth(value);
            primaryRects.add(new float[]{left + 2, slotWidth, highlightEndX, bottom});
            i++;
        }

        int j = 0;
        for (double value : secondaryValues) {
            float left = valuePoints.get(j)[0];
            highlightEndX = xStep / 2 + left;
            slotWidth = getSlotWidth(value);
            secondaryRects.add(new float[]{highlightEndX, slotWidth, left + xStep - 2, bottom});
            j++;
        }
    }

    /**
     * Secondary bars sit in the middle half of each column. Each primary bar is stacked directly
     * above the secondary bar in the same column. `primaryValues` must be no longer than
     * `secondaryValues`, because each primary value reads the secondary rectangle and total at its
     * index.
     */
    private void layoutHighlight(List<Double> primaryValues, List<Double> secondaryValues) {
        float bottom = getbottom();
        float slotWidth;
        int j = 0;
        for (double value : secondaryValues) {
            float left = valuePoints.get(j)[0];
            float highlightStartX = (xStep / 4) + left;
            float highlightEndX = highlightStartX + 1;
            slotWidth = getSlotWidth(value);
            secondaryRects.add(new float[]{highlightEndX, slotWidth, left + xStep - (xStep / 4), bottom});
            valueTotals.put(j, value);
            j++;

        }
        int k = 0;
        for (double value : primaryValues) {
            float[] secondaryRect = secondaryRects.get(k);

            float highlightStartX = secondaryRect[0];
            float highlightEndX = secondaryRect[2];
            // `getSlotWidth(value) - plotBottom` equals 1 minus the value's scaled height when
            // `minValue` is not negative. The primary bar's top is therefore that height above the
            // secondary bar's top, and its bottom is the secondary top.
            float highStartY = secondaryRect[1] + getSlotWidth(value) - plotBottom;
            float sBottom = secondaryRect[1];
            primaryRects.add(new float[]{highlightStartX, highStartY, highlightEndX, sBottom});
            valueTotals.put(k, valueTotals.get(k) + value);
            k++;
        }
        sortedEntries.addAll(valueTotals.entrySet());
        Collections.sort(sortedEntries, new Comparator<Map.Entry<Integer, Double>>() {
            @Override
            public int compare(Map.Entry<Integer, Double> e1, Map.Entry<Integer, Double> e2) {
                return e1.getValue().compareTo(e2.getValue());
            }
        });

        // The sort is ascending by total, so entry 0 is the column with the smallest sum. For
        // totals {0: 5, 1: 2, 2: 8}, column 1 is chosen. An empty series would make this `get(0)`
        // fail.
        int maxKey = sortedEntries.get(0).getKey();
        float left = valuePoints.get(maxKey)[0];
        // The shade covers the whole column width from the top padding down to the plot bottom.
        highlightRect = new float[]{left, paddingTop, left + xStep, plotBottom};
    }

    private void layoutLines(List<Double> primatyVal, List<Double> secondVal) {
        for (int i = 0; i < primatyVal.size(); i++) {
            addLinePoint(primatyVal, primaryRects, i);
        }
        for (int i = 0; i < secondVal.size(); i++) {
            addLinePoint(secondVal, secondaryRects, i);
        }
    }

    /**
     * Segment 0 joins values 0 and 1. Each later segment starts at the previous segment's end
     * point. The last index adds nothing, so n values give n - 1 segments, and at least two values
     * are needed because index `i + 1` is read. Each x is shifted one `xStep` right of its
     * `valuePoints` entry.
     */
    private void addLinePoint(List<Double> values, List<float[]> points, int i) {
        if (i == 0) {
            float startX = valuePoints.get(i)[0] + xStep;
            float slotWidth = getSlotWidth(values.get(i));
            float endX = valuePoints.get(i + 1)[0] + xStep;
            float eSlotWidth = getSlotWidth(values.get(i + 1));
            points.add(new float[]{startX, slotWidth, endX, eSlotWidth});
        } else if (i != values.size() - 1) {
            float startX = points.get(i - 1)[2];
            float slotWidth = points.get(i - 1)[3];
            float endX = valuePoints.get(i + 1)[0] + xStep;
            float eSlotWidth = getSlotWidth(values.get(i + 1));
            points.add(new float[]{startX, slotWidth, endX, eSlotWidth});
        }
    }

    /**
     * 坐标点映射
     *
     * @param value 对应的坐标值
     */
    private float getSlotWidth(double value) {
        // Turns a value into a y coordinate: the baseline minus the value's share of `maxValue`
        // times the drawable height, plus 1. For example, with `plotBottom` 300, `paddingTop` 20,
        // `maxValue` 100 and value 50, the result is 300 - 140 + 1 = 161. Negative values land
        // below the baseline.
        double height, levelHeight, scaleBase;
        if (minValue < 0) {
            // When negatives exist, `gridY2` is used as the zero line instead of the plot bottom.
            height = gridY2;
            scaleBase = gridY2 - paddingTop;
            levelHeight = scaleBase * value / maxValue;
        } else {
            height = plotBottom;
            scaleBase = plotBottom - paddingTop;
            levelHeight = scaleBase * value / maxValue;
        }

        return (float) (height - levelHeight + 1);
    }

    private float getbottom() {
        // Bars rise from 1px above the zero line, which is `gridY2` when negatives exist and
        // `plotBottom` otherwise.
        float bottom = minValue < 0 ? gridY2 : plotBottom;
        return bottom - 1;
    }

    /**
     * 绘制
     */
    private void drawSeries(Canvas canvas, List<float[]> primaryRects, Paint primaryPaint) {
        for (float[] rect : primaryRects) {
            // Modes 2 and 4 go through `drawSegment` so that bars below the zero line are ordered
            // top to bottom. Mode 5 draws each array as a line segment, and every other mode draws
            // it as a plain rectangle.
            if (mode == 2 || mode == 4) {
                //绘制负数的
                drawSegment(canvas, rect, primaryPaint);
            } else if (mode == 5) {
                drawLine(canvas, rect, primaryPaint);
            } else {
                canvas.drawRect(rect[0], rect[1], rect[2], rect[3], primaryPaint);
            }
        }
    }

    private void drawLine(Canvas canvas, float[] value, Paint paint) {
        // `drawLines` reads the array in groups of four floats, so each stored array is exactly
        // one segment.
        canvas.drawLines(value, paint);
    }


    private void drawSegment(Canvas canvas, float[] mRect, Paint paint) {
        // A value point at or below `gridY2` belongs to a bar below the zero line. Its coordinates
        // are swapped so the smaller y is passed as the top.
        if (mRect[1] >= gridY2) {
            canvas.drawRect(mRect[0], mRect[3], mRect[2], mRect[1], paint);
        } else {
            canvas.drawRect(mRect[0], mRect[1], mRect[2], mRect[3], paint);
        }
    }
}
