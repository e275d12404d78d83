/*
 * Adds data-driven content to the base chart: axis label text under and beside the plot, and
 * filled polygons placed by mapping price and profit values into the plot area. Subclasses fill
 * xLabels, yLabels, the price range and the vertical base and span, then invalidate. onDraw draws
 * the base grid first, then the labels. drawPolyline reads those range fields and the layout
 * fields that PolicyChartView.onDraw recomputes, so it must be called after super.onDraw. Results
 * reach OnResultListener through the shared resultData bundle.
 */
package com.sellalia.policy.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.datong.fz.R;
import com.sellalia.policy.Presenter.ChartPoint;
import com.sellalia.policy.Presenter.TextBundle;
import com.sellalia.utils.DebugLog;

import java.util.ArrayList;
import java.util.List;

import cn.feng.skin.manager.ThemeManager;

public class PolicyView extends PolicyChartView {

    private static final String TAG = PolicyView.class.getSimpleName();

    protected Resources resources;

    //x,y轴标签
    public List<String> xLabels;
    public List<String> yLabels;

    //最大，小值
    protected int priceMax;
    protected int priceMin;

    //纵轴基准值，跨度
    protected int valueBase;
    protected int valueSpan;

    //绑定信息
    protected TextBundle resultData = new TextBundle();

    protected OnResultListener onResultListener;

    /**
     * 绘制X轴坐标
     */
    private void drawAxes(Canvas canvas) {
        //x轴为空退出
        if (this.xLabels == null || xLabels.size() == 0) return;
        DebugLog.logInfo(TAG, "----绘制X轴坐标----");
        Paint paint = new Paint();
        paint.setColor(ThemeManager.getInstance().getColor(R.color.ql_text_main));
        paint.setTextSize(labelTextSize);
        paint.setAntiAlias(true);
        /**
         * getTextHeight()计算文字在画布中的高度。
         * (bottomMargin - getTextHeight(paint))计算下边距除文字高度以后剩余的高度。
         * (bottomMargin - getTextHeight(paint)) / 2计算折半的高度。
         * textTop表示文字绘制位置的纵坐标值。
         */
        float textTop = this.axisBottomY + (bottomMargin - getTextHeight(paint)) / 2.0f + labelTextSize;
        int i = 0;
        int count = xLabels.size();
        // ++i runs first, so label k sits at 2k x-steps. With four labels they land at xStep times
        // 2, 4, 6 and 8, the last at the plot's right edge. Middle labels are centred on their
        // position; the last is right-aligned so it stays inside the view.
        for (String label : xLabels) {
            if (++i == count) {
                canvas.drawText(label, leftMargin + xStep * 2 * i - measureText(paint, label), textTop, paint);
            } else {
                canvas.drawText(label, leftMargin + xStep * 2 * i - measureText(paint, label) / 2.0f, textTop, paint);
            }
        }
    }

    /**
     * 绘制Y轴坐标
     *
     * @param canvas
     */
    private void drawGrid(Canvas canvas) {
        //判断Y轴为空则返回
        if (this.yLabels == null || yLabels.size() == 0) return;
        DebugLog.logInfo(TAG, "----绘制Y轴坐标----");
        Paint paint = new Paint();
        paint.setTextSize(labelTextSize);
        paint.setAntiAlias(true);
        int i = 0;
        //绘制y轴刻度
        for (String label : yLabels) {
            //绘制刻度左边x坐标
            float x = leftMargin - measureText(paint, label) - 6;
            float y = topMargin + yStep * i + getTextHeight(paint) / 2 - 6;
            //根据是正负数判断不同颜色
            if (label.contains("-")) {
                paint.setColor(resources.getColor(R.color.ql_price_down));
            } else if (label.equals("0") || label.equals("损益值")) {
                paint.setColor(ThemeManager.getInstance().getColor(R.color.ql_text_main));
            } else {
                paint.setColor(resources.getColor(R.color.ql_price_up));
            }
            canvas.drawText(label, x, y, paint);
            i++;
        }
    }

    /**
     * 获取填充Paint
     */
    protected Paint getFillPaint() {
        // A new Paint per call lets callers set colour and text size freely; the corner effect
        // rounds the polygon joins.
        Paint fillPaint = new Paint();
        fillPaint.setPathEffect(new CornerPathEffect(2));
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setStrokeWidth(2);

        return fillPaint;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //绘制X轴坐标
        drawAxes(canvas);
        //绘制Y轴坐标
        drawGrid(canvas);
    }

    public void setOnResultListener(OnResultListener onResultListener) {
        this.onResultListener = onResultListener;
    }

    public interface OnResultListener {
        void onResult(TextBundle resultData);
    }

    public PolicyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        resources = context.getResources();
        xLabels = new ArrayList<>();
        yLabels = new ArrayList<>();
    }

    protected void drawPolyline(Canvas canvas, Paint paint, List<ChartPoint> points) {
        // A null or empty list draws nothing.
        if (points == null || points.size() == 0) return;

        Path path = new Path();//路径。
        int i = -1;
        for (ChartPoint point : points) {
            ++i;

            // Price maps linearly to x, and profit to y with y growing downward. With priceMin
            // 100, priceMax 200 and plotWidth 800, a point at 150 gets x = leftMargin + 402. With
            // valueBase 50, valueSpan 100 and plotHeight 400, a profit of 50 gets y = topMargin
            // and -50 gets topMargin + 400. The mapping needs priceMax different from priceMin and
            // a non-zero valueSpan.
            float x = leftMargin + 2 + plotWidth / (priceMax - priceMin) * (point.x - priceMin);
            float y = topMargin + plotHeight / valueSpan * (valueBase - point.y);

            // The first point starts the path, and each later point adds a straight segment.
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }

        // Closing joins the last point to the first, so under the fill style the line encloses an
        // area drawn as one shape; fewer than three points enclose nothing.
        path.close(); //确保path封闭。
        canvas.drawPath(path, paint);
    }

    protected float measureText(Paint paint, String text) {
        return paint.measureText(text);
    }

    protected float getTextHeight(Paint paint) {
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // ascent is negative, so the difference is the full line height.
        return fontMetrics.descent - fontMetrics.ascent;
    }
}
