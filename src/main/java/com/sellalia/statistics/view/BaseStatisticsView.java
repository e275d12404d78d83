/*
 * Abstract chart view that draws a grey plot frame, three dashed horizontal grid lines, five Y
 * labels and X-axis ticks with thinned labels. setData sorts the input, derives a Y range and five
 * label values, then computePositions places the labels and X points. onMeasure rebuilds the plot
 * bounds and grid lines and also calls computePositions, so data set before or after measuring
 * ends up placed. Subclasses implement setDetailData and read the public fields (values,
 * valuePoints, valuePositions, xStep, gridY1-3, plotRight, plotBottom, minValue, maxValue) to draw
 * their own series.
 */
package com.sellalia.statistics.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.sellalia.utils.StringUtils;

import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DensityUtils;
import com.sellalia.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * 不单纯是盈亏Y轴的view
 * */
public abstract class BaseStatisticsView extends View {

    /**
     * Size in dp. The paddings are seeded from it here and only turned into pixels by init, so
     * paddingBottom starts at 30 and becomes dpToPx(30).
     */
    private float textSize = 10;
    public float paddingTop = textSize;
    public float paddingLeft = textSize * 2;
    public float paddingRight = textSize;
    public float paddingBottom = textSize * 3;


    /**
     * A quarter of the plot height. gridY1, gridY2 and gridY3 are the interior lines from top to
     * bottom.
     */
    public float gridSpacing;
    //均分的位置
    public float gridY1;
    public float gridY2;
    public float gridY3;

    private Paint paint;
    private TextPaint textPaint;

    /**
     * Five Y label values from min to max, filled by setData. labelPositions is filled in the same
     * index order.
     */
    private List<Double> labelValues = new ArrayList<>();
    public List<Double> values = new ArrayList<>();

    public double minValue;
    public double maxValue;
    private List<float[]> gridLines = new ArrayList<>();
    public List<float[]> valuePoints = new ArrayList<>();
    private List<float[]> labelPositions = new ArrayList<>();

    /**
     * Maps each X value to its pixel x. Equal values share one key, so the later index overwrites
     * the earlier one.
     */
    public Map<Double, Float> valuePositions = new HashMap<>();
    public float xStep;

    public int mode;// 0 成交量，1 成交额，2 净买量，3 持仓量，4 持仓量变化，5 隐含波动率，6 最痛点位
    public Context context;
    /**
     * 绘图区右边界的X坐标
     */
    public float plotRight;
    /**
     * 绘图区底部的Y坐标
     */
    public float plotBottom;


    /**
     * Baseline for the X labels, halfway down the bottom padding.
     */
    private float getxYTextZb() {
        return plotBottom + paddingBottom / 2;
    }

    public BaseStatisticsView(Context context) {
        super(context);
        init(context);
    }

    public BaseStatisticsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BaseStatisticsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Converts the paddings from dp to px in place, so each call scales them again.
     */
    public void init(Context context) {
        this.context = context;
        DisplayUtils.getScreenWidth(context);
        paddingLeft = DensityUtils.dpToPx(context, paddingLeft);
        paddingTop = DensityUtils.dpToPx(context, paddingTop);
        paddingRight = DensityUtils.dpToPx(context, paddingRight);
        paddingBottom = DensityUtils.dpToPx(context, paddingBottom);
        paint = new Paint();
        paint.setDither(true);
        textPaint = new TextPaint(Paint.DEV_KERN_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        paint.setDither(true);
        textPaint.setTextSize(DensityUtils.dpToPx(getContext(), textSize));
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setTextScaleX(1f);
        textPaint.setSubpixelText(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setStrokeWidth(2.5f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.GRAY);
        canvas.drawRect(paddingLeft, paddingTop, plotRight, plotBottom, paint);
        paint.setStrokeWidth(1);


        Path path = new Path();
        // Dashes of 8 px drawn and 8 px skipped, with a phase of 1.
        float[] intervals = new float[]{8.0f, 8.0f, 8.0f, 8.0f};
        DashPathEffect effects = new DashPathEffect(intervals, 1);
        paint.setPathEffect(effects);
        for (float[] line : gridLines) {
            path.moveTo(line[0], line[1]);
            path.lineTo(line[2], line[3]);

            canvas.drawPath(path, paint);
        }
        paint.setPathEffect(null);

        //绘制Y轴标记
        if (labelPositions.size() > 0) {
            int i = 0;
            for (float[] line : labelPositions) {
                canvas.drawText(StringUtils.formatCountCn(labelValues.get(i)), line[0], line[1], textPaint);
                i++;
            }
        }


        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(2f);
        paint.setStyle(Paint.Style.FILL);
        // X labels use a smaller 7dp size; a later call restores the normal size so the next draw's Y
        // labels are not shrunk.
        textPaint.setTextSize(DensityUtils.dpToPx(getContext(), 7));
        //绘制X轴刻度及标签
        if (valuePoints.size() > 0) {
            int i = 0;
            for (Double str : values) {
                float[] line = valuePoints.get(i);
                canvas.drawLine(line[0], plotBottom, line[0], plotBottom - 5, paint);
                String textval = String.format("%.2f", str);
                int slot;
                // Thins the X labels. Fewer than 10 values labels every point; otherwise every
                // (size/10)th point is labelled, so 25 values give slot 2 and 100 give slot 10.
                // Slot cannot be 0, because valuePoints is only filled when values is non-empty.
                if (values.size() < 10 && values.size() > 0) {
                    slot = 1;
                } else {
                    slot = values.size() / 10;
                }
                if ((i % slot == 0)) {
                    // When a step is wider than the measured text, the label is nudged right by a
                    // quarter step; otherwise it starts at the tick.
                    if (xStep > measureText(textval))
                        canvas.drawText(textval, line[0] + xStep / 4, line[1], textPaint);
                    else
                        canvas.drawText(textval, line[0], line[1], textPaint);

                }
                i++;

            }

        }
        textPaint.setTextSize(DensityUtils.dpToPx(getContext(), textSize));


    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);


        int minimumWidth = getMeasuredHeight();
        int minimumHeight = getMeasuredWidth();
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // Plot bounds come from the spec sizes minus the right and bottom padding, and are
        // truncated to whole pixels.
        plotRight = (int) (MeasureSpec.getSize(widthMeasureSpec) - paddingRight);
        plotBottom = (int) (MeasureSpec.getSize(heightMeasureSpec) - paddingBottom);
        gridLines.clear();

        // Example: plotBottom 400 and paddingTop 30 give a spacing of 92.5, so the lines sit at
        // 122.5, 215 and 307.5.
        gridSpacing = (plotBottom - paddingTop) / 4;
        gridY2 = paddingTop + gridSpacing * 2;

        gridY1 = paddingTop + gridSpacing;

        gridY3 = paddingTop + gridSpacing * 3;
        float[] line1 = new float[]{paddingLeft, gridY1, plotRight, gridY1};
        float[] line2 = new float[]{paddingLeft, gridY2, plotRight, gridY2};
        float[] line3 = new float[]{paddingLeft, gridY3, plotRight, gridY3};

        gridLines.add(line1);
        gridLines.add(line2);
        gridLines.add(line3);
        // Re-places labels and points against the new bounds. This does nothing until setData has
        // supplied values.
        computePositions();
        DebugLog.logError("YView", "---minimumWidth = " + plotRight);
        DebugLog.logError("YView", "---minimumHeight = " + plotBottom);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes every touch and only logs the coordinates.
        float y = event.getY();
        float x = event.getX();
        DebugLog.logError("YView", "---y = " + y);
        DebugLog.logError("YView", "---x = " + x);

        return true;
    }

    /**
     * StatisticsLinearLayout calls this with the first series, the second series and the X values.
     */
    public abstract void setDetailData(List<Double> valueList, List<Double> valueYlist, List<Double> rangeList);

    /**
     * Sorts both caller lists in place. Both must be non-empty, because index 0 of each is read
     * and an empty list throws.
     */
    public void setData(List<Double> valueList, List<Double> rangeList, int mode) {
        this.mode = mode;
        labelValues.clear();
        values.clear();
        valuePoints.clear();
        labelPositions.clear();
        valuePositions.clear();

        Collections.sort(rangeList);
        Collections.sort(valueList);
        values.addAll(valueList);
        double first = values.get(0);
        double last = values.get(values.size() - 1);
        minValue = rangeList.get(0);
        maxValue = rangeList.get(rangeList.size() - 1);
        // A negative minimum makes the range symmetric, so -30..50 becomes -50..50. Otherwise the
        // minimum is forced to 0, so 5..80 becomes 0..80.
        if (minValue < 0) {
            minValue = -Math.max(Math.abs(maxValue), Math.abs(minValue));
            maxValue = -minValue;
        } else
            minValue = 0;


        // Label values at 0, 1/4, 1/2, 3/4 and 1 of the range; for example, 0..80 yields 0, 20,
        // 40, 60 and 80.
        double grid3 = maxValue;
        double grid2 = (maxValue + minValue) / 2;
        double grid1 = (grid2 + minValue) / 2;
        double grid4 = (grid3 + grid2) / 2;
        labelValues.add(minValue);
        labelValues.add(grid1);
        labelValues.add(grid2);
        labelValues.add(grid4);
        labelValues.add(grid3);

        computePositions();

        invalidate();
    }

    //按当前绘图区计算标签与点的位置
    private void computePositions() {
        labelPositions.clear();
        valuePoints.clear();
        valuePositions.clear();
        // onMeasure can run before setData, so nothing is placed until all five labels and some
        // values exist.
        if (labelValues.size() < 5 || values.isEmpty()) {
            return;
        }
        // Labels go from bottom to top: the minimum sits at plotBottom, label 1 at the lowest grid
        // line gridY3, and the maximum at paddingTop.
        labelPositions.add(new float[]{getSlotWidth(labelValues.get(0)), adjustTextY(plotBottom)});
        labelPositions.add(new float[]{getSlotWidth(labelValues.get(1)), adjustTextY(gridY3)});
        labelPositions.add(new float[]{getSlotWidth(labelValues.get(2)), adjustTextY(gridY2)});
        labelPositions.add(new float[]{getSlotWidth(labelValues.get(3)), adjustTextY(gridY1)});
        labelPositions.add(new float[]{getSlotWidth(labelValues.get(4)), adjustTextY(paddingTop)});

        // Example: plotRight 1000, paddingLeft 60 and 47 values give xStep 20 px.
        xStep = (plotRight - paddingLeft) / values.size();

        for (int i = 0; i < values.size(); i++) {
            valuePoints.add(new float[]{getXPosition(i), getxYTextZb()});
            valuePositions.put(values.get(i), getXPosition(i));
        }
    }

    //标签 slot 宽度
    private float getSlotWidth(double num) {
        // The label x is paddingLeft divided by the character count of the integer part, with a
        // minimum of 2 and with 2 raised to 3. So 7 uses /2, 42 and -5 use /3, and 1234 uses /4,
        // which means longer numbers start further left.
        int slot = String.valueOf(Double.valueOf(num).intValue()).length();
        if (slot < 2) {
            slot = 2;
        } else if (slot == 2) {
            slot = 3;
        }
        return paddingLeft / slot;
    }

    //微调纵向位置
    private float adjustTextY(float baseY) {
        // Moves the baseline down by a ninth of the bottom padding so the text sits near its grid
        // line.
        return baseY + paddingBottom / 9;
    }

    //横坐标位置
    private float getXPosition(int i) {
        return i * xStep + paddingLeft;
    }

    //测量文本宽度
    private float measureText(String text) {
        // The width comes from a default Paint's text bounds and is then passed through dpToPx,
        // and that scaled number is compared with xStep.
        TextView textView = new TextView(context);
        textView.setTextSize(10);
        Paint textPaint = new Paint();
        Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        return DensityUtils.dpToPx(context, bounds.width());
    }

}
