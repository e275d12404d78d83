/*
 * Draws an intraday chart: a price line, an average line, seven price and percent labels, volume
 * bars with a ccl line below, and a touch crosshair. setTrendData stores the point list and
 * setRealStock merges pushed quotes into its tail. Both rebuild the label lists through
 * updatePriceRange and updateVolumeRange, and onDraw reads only those lists and the points. The
 * draw methods parse the price labels back into numbers to scale the y axis, so labels and points
 * must be rebuilt together. Touches move touchX, getCurrentKLine turns it into selectedIndex and
 * selectedInfo, and trendEndX from the last draw caps the crosshair.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.datong.fz.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.TrendData;
import com.sellalia.common.bean.TrendInfo;
import com.sellalia.utils.BuySellUtils;
import com.sellalia.utils.DateUtils;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DecimalUtil;
import cn.feng.skin.manager.ThemeManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TrendView extends TrendGridChart {
    /**
     * Last quote passed to setRealStock. setTrendData rebuilds price labels from it, so until a
     * quote arrives no price labels exist and the line and labels are not drawn.
     */
    private StockInfo stockInfo;// 上一次设置的股票
    private TrendData trendData;// 走势数据
    /**
     * Copied from priceTimes; draw code multiplies parsed labels by 10^priceScale to return to the
     * units of TrendInfo.now.
     */
    private int priceScale;// 价格的小数位数
    private OnMoveListener moveListener;
    /**
     * Divisor for ccl values in the labels and in the ccl line, taken from VOLUNIT; stays 1 until
     * a quote is seen.
     */
    private int volumeUnit = 1;
    /**
     * Set on ACTION_DOWN, on drag after a long press and by setShowLine; long press and drag cap
     * it at trendEndX.
     */
    private float touchX = 0.0F;// 手指滑动到的地方的X坐标
    private float touchY = 0.0F;// 手指滑动到的地方的Y坐标
    private boolean showCrosshair = false;// 是否显示十字坐标
    /**
     * Picked by getCurrentKLine and handed to the move listener; it keeps the last pick after the
     * finger lifts.
     */
    public TrendInfo selectedInfo = null;// 十字坐标的当前走势
    /**
     * Index into mTrendInfos, clamped to the list; drawCrosshair places the dot from it, not from
     * touchX.
     */
    private int selectedIndex = 0;// 本次走势 第几分钟

    /**
     * Written by drawTrendLines on each draw, so it lags new data until the next onDraw; touch
     * handling clamps touchX to it.
     */
    public float trendEndX; // 走势最后一个点的X坐标
    // 是否长按
    private boolean isLongPressed = false;
    private Resources resources;
    /**
     * Seven strings from top to bottom with the reference price at index 3; draw methods skip
     * their work unless exactly seven are present.
     */
    private List<String> priceLabels;// 价格
    /**
     * Three strings: maximum volume_s, half of it, and an empty bottom label.
     */
    private List<String> volumeLabels;// 总手
    /**
     * Three strings: highest, middle and lowest ccl divided by volumeUnit; drawVolumeBars parses
     * the first and last.
     */
    private List<String> ccLabels;// 仓差
    /**
     * Percent change of each price label against index 3, built in the same call as priceLabels.
     */
    private List<String> percentLabels;// 百分比

    /**
     * Static, so every TrendView instance shares one last-tap time.
     */
    private static long lastClickTime;
    /**
     * Replaced by stockInfo.minuteCount; it divides x positions only in pre-market mode.
     */
    private int minuteCount = 241; // 每日分时点数

    public TrendView(Context context) {
        super(context);
        init(context);
    }

    public TrendView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TrendView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * The long click is detected by View's own handling in super.onTouchEvent, after ACTION_DOWN
     * stored touchX and touchY; the listener tests that stored point against plotRect.
     */
    private void init(Context context) {
        resources = context.getResources();
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (plotRect.contains((int) touchX, (int) touchY)) {
                    // 进入长按状态
                    isLongPressed = true;
                    if (touchX > trendEndX) {
                        touchX = trendEndX;
                    }
                    showCrosshair = true;
                    // Picks selectedIndex and selectedInfo for the capped touchX before the
                    // listener and the redraw see them.
                    getCurrentKLine();
                    // moveListener is called without a null check, so setOnMoveListener must run
                    // before touch input reaches the view.
                    moveListener.onMove(showCrosshair, selectedInfo, touchX, chartBottom, chartTop);
                    invalidate();
                }
                return false;// 不消费长按事件
            }
        });
    }

    /**
     * 设置移动监听器
     */
    public void setOnMoveListener(OnMoveListener moveListener) {
        this.moveListener = moveListener;
    }

    /**
     * 设置实时数据
     */
    public void setRealStock(StockInfo stockInfo) {
        if (stockInfo == null) {
            return;
        }
        minuteCount = stockInfo.minuteCount; // 每日分时点数
        // Pre-market mode needs one of the two BuySellUtils checks to pass and the app flag
        // isShowPHFS to be on; it switches x scaling, the 266-point touch mapping and the
        // 241-point cutoff of the average line.
        isPreMarket = (BuySellUtils.isCybBulletin(stockInfo.market, stockInfo.zqlb)
                || BuySellUtils.isKcbCybBulletin(stockInfo.market, stockInfo.zqlb))
                && QlMobileApp.getInstance().isShowPHFS;
        // This runs before this.stockInfo is assigned, so updatePriceRange reads priceTimes from
        // its argument rather than the field, and the labels are built even on the first call.
        updatePriceRange(stockInfo);
        this.stockInfo = stockInfo;

        // 行情时间达到收盘时间则停止更新
        int limitTime = 150000; // 收盘时间
        if (isPreMarket) {
            limitTime = 153000; // 延伸到15:30:00收盘
        }
        // Times are HHmmss integers, e.g. 14:59:58 is 145958. At or past the limit only the labels
        // rebuilt above change; no point is merged and no redraw is requested.
        if (stockInfo.hqtime >= limitTime) {
            return;
        }
        // 实时走势的最后一个点用于更新图形状态
        TrendInfo tmpInfo = new TrendInfo();
        // 当前价
        tmpInfo.now = stockInfo.now;
        // 均价
        tmpInfo.average = stockInfo.average;
        // 现手
        tmpInfo.volume = stockInfo.realvol;
        // 量比
        tmpInfo.lb = stockInfo.lb;
        // 成交额
        tmpInfo.amount = 0;
        // 持仓
        tmpInfo.ccl = stockInfo.cc;
        DebugLog.logDebug("TrendView", "走势推送 行情时间:" + stockInfo.hqtime);
        // Quotes are merged only once setTrendData has supplied a list.
        if (trendData != null && trendData.mTrendInfos != null) {
            int currentSize = trendData.mTrendInfos.size(); //  走势个数
            // 如果走势个数0就初始化一个点
            if (currentSize == 0 && stockInfo.hqtime >= 93000) {
                tmpInfo.hqTime = "09:30"; // 初始化时间固定9:30
                trendData.mTrendInfos.add(tmpInfo);
            } else if (currentSize > 0) {
                // Only quotes strictly between 09:30:00 and 11:30:00, or from 13:00:00 to
                // limitTime, change the tail; a quote at exactly 93000 or in the midday break
                // skips to the volume update without touching the points.
                if ((stockInfo.hqtime > 93000 && stockInfo.hqtime < 113000) || ((stockInfo.hqtime >= 130000
                        && stockInfo.hqtime <= limitTime))) {

                    // 当前缓存最后一个点的时间 HH:mm
                    String lastHqTime = trendData.mTrendInfos.get(currentSize - 1).hqTime;
                    DebugLog.logDebug("TrendView", "size：" + currentSize + "历史走势最后一点的时间:" + lastHqTime);
                    // The tail label must contain a colon; otherwise the merge stops with no
                    // volume update or redraw.
                    if (TextUtils.isEmpty(lastHqTime) || !lastHqTime.contains(":")) {
                        return;
                    }
                    // Any parse failure below drops this quote without the volume update or
                    // redraw.
                    try {
                        // Turns "09:31" into "931" and then 93100, the same HHmmss form as hqtime.
                        lastHqTime = lastHqTime.replace(":", "");
                        if (lastHqTime.startsWith("0")) {
                            lastHqTime = lastHqTime.substring(1);
                        }
                        DebugLog.logDebug("TrendView", "行情时间:" + lastHqTime);
                        int lastIntHqTime = Integer.parseInt(lastHqTime) * 100;
                        DebugLog.logDebug("TrendView", "行情时间:" + lastIntHqTime);
                        // 要比最后一个点的时间大一分钟时间划一个点否则更新
                        int diff = stockInfo.hqtime - lastIntHqTime;
                        if (diff < 0) { // 时间倒序了，不处理
                            return;
                        } else if (diff < 60) { // 用新价格替换最后一点
                            DebugLog.logDebug("TrendView", "替换最后一点走势");
                            // With diff below 60 the quote falls in the tail's own minute, so the
                            // HH:mm label stays the same.
                            tmpInfo.hqTime = DateUtils.formatTimeHms(stockInfo.hqtime).substring(0, 5);
                            // Removing then adding keeps the list size, so earlier points keep
                            // their x positions.
                            trendData.mTrendInfos.remove(currentSize - 1);
                            trendData.mTrendInfos.add(tmpInfo);
                        } else {
                            DebugLog.logDebug("TrendView", "新增一点走势");
                            tmpInfo.hqTime = DateUtils.formatTimeHms(stockInfo.hqtime).substring(0, 5);
                            trendData.mTrendInfos.add(tmpInfo);
                        }
                    } catch (Exception e) {
                        // 时间解析异常 直接扔掉
                        return;
                    }
                }
            }
            // 更新走势
            DebugLog.logDebug("TrendView", "更新走势");
            // Recomputes the volume and ccl labels, which drawVolumeBars also uses as its scale;
            // price labels were rebuilt at the top.
            updateVolumeRange(trendData);

            // postInvalidate may be called from any thread, unlike invalidate.
            postInvalidate();
        }
    }

    /**
     * 设置十字坐标的显示状态和指针移动到的X坐标
     */
    public void setShowLine(boolean show, float x) {
        // selectedIndex and selectedInfo are not recomputed here, so the dot stays at the last
        // pick while the line follows x.
        this.showCrosshair = show;
        this.touchX = x;
        invalidate();
    }

    /**
     * 设置走势数据
     */
    public void setTrendData(TrendData trendData, int lates) {
        // The list is kept by reference; setRealStock later adds to and removes from it.
        this.trendData = trendData;

        // Uses the stored quote, so without a prior setRealStock no price labels are built and the
        // chart waits for the first quote.
        updatePriceRange(stockInfo);
        updateVolumeRange(this.trendData);
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Whatever TrendGridChart paints comes first, so the labels, lines and bars here lie on
        // top of it.
        super.onDraw(canvas);
        // 绘制价格坐标轴上的标签
        drawPriceLabels(canvas);
        // 绘制成交量坐标轴上的标签
        drawVolumeLabels(canvas);

        // 绘制走势
        drawTrendLines(canvas);
        // 绘制下面的成交和仓差
        drawVolumeBars(canvas);
        // 绘制十字线
        if (showCrosshair) {
            drawCrosshair(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false on ACTION_DOWN with no data means the view gets no further events of
        // that gesture.
        if (trendData == null || trendData.mTrendInfos.size() == 0) {
            return false;
        }
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Stores the down point that the long-click listener tests against plotRect.
                touchX = event.getX();
                touchY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Dragging moves the crosshair only after a long press has set isLongPressed and
                // while the finger stays inside plotRect.
                if (plotRect.contains((int) event.getX(), (int) event.getY()) && isLongPressed) {
                    touchX = event.getX();
                    if (touchX > trendEndX) {
                        touchX = trendEndX;
                    }
                    showCrosshair = true;
                    getCurrentKLine();
                    moveListener.onMove(showCrosshair, selectedInfo, touchX, chartBottom, chartTop);
                    invalidate();
                    // 当我们移动的时候禁止父控件拦截触摸
                    getParent().requestDisallowInterceptTouchEvent(true);

                }
                break;
            case MotionEvent.ACTION_UP:
                // Lifting always clears the long-press and crosshair state and tells the listener,
                // passing the last selectedInfo.
                isLongPressed = false;
                showCrosshair = false;
                // 取消十字线
                moveListener.onMove(showCrosshair, selectedInfo, touchX, chartBottom, chartTop);
                // The redraw removes the crosshair; the isDoubleClick call that follows only
                // stores the tap time, since its result is not read.
                invalidate();
                // 记录点击时间，用于判断双击
                isDoubleClick();
                break;
        }
        // super handles click and long-click detection, so the long-click listener depends on this
        // call.
        return super.onTouchEvent(event);
    }

    /**
     * Called on long press, drag and lift with the crosshair state, the picked point, the
     * crosshair x and the chart's vertical bounds.
     */
    public interface OnMoveListener {
        void onMove(boolean showCrosshair, TrendInfo selectedInfo, float x, float chartBottom, float chartTop);
    }

    /**
     * 绘制价格坐标轴上的标签(百分比和价格的标签)
     *
     */
    private void drawPriceLabels(Canvas canvas) {
        // percentLabels is filled in the same call as priceLabels, so it is read here without a
        // size check of its own.
        if (priceLabels == null || priceLabels.size() != 7) {
            return;
        }
        Paint paint = new Paint();
        paint.setTextSize(this.labelTextSize);
        paint.setAntiAlias(true);
        for (int i = 0; i < 7; ++i) {
            float priceX = this.paddingLeft + 6; // 价格的值
            float priceY;
            // Percent text is right-aligned by subtracting its measured width from the right edge.
            float percentX =
                    this.getWidth() - this.paddingRight - measureTextWidth(paint, percentLabels.get(i)) - 6;
            float percentY;
            // Rows sit rowGap apart from chartTop; rows 0 to 2 use the up colour, row 3 the main
            // text colour, rows 4 to 6 the down colour.
            if (i >= 0 && i < 3) { // 上方的0、1、2行
                priceY = percentY =
                        this.chartTop + this.rowGap * i + measureTextHeight(paint) / 2.0F - this.labelTextSize / 4.0F;
                if (i == 0) {
                    // Row 0 is pushed down a full text height so it stays below the top edge.
                    percentY = priceY = this.chartTop + this.rowGap * i + measureTextHeight(paint);
                }
                paint.setColor(resources.getColor(R.color.ql_price_up));
            } else if (i == 3) { // 中间的第3行
                percentY = priceY = this.chartTop + this.rowGap * i + measureTextHeight(paint) / 2.0F - this.labelTextSize / 4.0F;
                paint.setColor(ThemeManager.getInstance().getColor(R.color.ql_text_main));
            } else { // 下方的4、5、6行
                percentY = priceY = this.chartTop + this.rowGap * i + measureTextHeight(paint) / 2.0F - this.labelTextSize / 4.0F;
                if (i == 6) {
                    // Row 6 is raised half a text height so it stays above the bottom edge.
                    percentY = priceY = this.chartTop + this.rowGap * i - measureTextHeight(paint) / 2.0F;
                }
                paint.setColor(resources.getColor(R.color.ql_price_down));
            }

            canvas.drawText(priceLabels.get(i), priceX, priceY, paint);
            canvas.drawText(percentLabels.get(i), percentX, percentY, paint);
        }
    }

    /**
     * 绘制十字坐标
     *
     */
    private void drawCrosshair(Canvas canvas) {
        // Nothing is drawn until getCurrentKLine has picked a point.
        if (selectedInfo == null) {
            return;
        }
        Paint paint = new Paint();
        // 纵线
        paint.setStrokeWidth(2.0f);
        paint.setColor(ThemeManager.getInstance().getColor(R.color.ql_text_main));
        // The vertical line follows touchX, while the dot below snaps to the x of selectedIndex.
        canvas.drawLine(touchX, chartTop, touchX, priceBottom, paint);

        // 圆点
        // 只需知道 价格坐标的像素值和 时间的像素值
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1.0f);
        paint.setColor(resources.getColor(R.color.ql_price_up));

        // 最高价
        float highPrice = Float.parseFloat(priceLabels.get(0));
        // Labels 0 and 6 are the axis ends; scaling by 10^priceScale brings them to the units of
        // selectedInfo.now, e.g. "10.60" with priceScale 2 becomes 1060.
        highPrice *= Math.pow(10.0, priceScale);
        // 最低
        float lowPrice = Float.parseFloat(priceLabels.get(6));
        lowPrice *= Math.pow(10.0, priceScale);
        // Same x formula as drawTrendLines: plotWidth/60 per index, e.g. plotWidth 600 and index
        // 12 give paddingLeft + 120; pre-market mode uses viewWidth*index/minuteCount - 13 with a
        // floor just past paddingLeft.
        float dx = this.paddingLeft + plotWidth / 60.0F * selectedIndex;
        if (isPreMarket) {
            dx = (float) viewWidth * selectedIndex / minuteCount - 13.0F;
            if (dx <= paddingLeft) {
                dx = paddingLeft + (float) (selectedIndex * 0.1);
            }
        }

        // 现价的坐标
        float dy = this.chartTop + this.priceHeight / (highPrice - lowPrice) * (highPrice - selectedInfo.now);
        // y maps the top label to chartTop and the bottom label to chartTop + priceHeight; e.g.
        // range 1060 to 940, priceHeight 300 and now 1000 give chartTop + 150. A filled dot of
        // radius 5, then a ring of radius 10, marks the point.
        canvas.drawCircle(dx, dy, 5, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        canvas.drawCircle(dx, dy, 10, paint);
    }

    /**
     * 根据触摸的点，获取所对应的走势点
     *
     */
    public void getCurrentKLine() {
        // 241 points, or 266 in pre-market mode, are spread across the width between the paddings.
        int pointCnt = isPreMarket ? 266 : 241;

        if (trendData.mTrendInfos.size() <= 0) return;
        // 根据手指触控的x坐标，确定点击的是第几个点
        int rawIndex = (int) ((touchX - this.paddingLeft) * pointCnt
                / (this.getWidth() - this.paddingRight - this.paddingLeft));
        // E.g. width 1000 with 20 px paddings leaves 960 px; touchX 500 gives 480*241/960 = 120.5,
        // truncated to 120.
        selectedIndex = rawIndex;
        if (selectedIndex <= 0) {
            selectedIndex = 0;
        }
        // Touches to the right of the data select the newest point.
        if (selectedIndex >= trendData.mTrendInfos.size() - 1) {
            selectedIndex = trendData.mTrendInfos.size() - 1;
        }
        DebugLog.logInfo("TrendView", "当前按下241(266)分钟的 第几分钟" + selectedIndex);
        selectedInfo = trendData.mTrendInfos.get(selectedIndex);
    }

    /**
     * 绘制走势
     *
     */
    private void drawTrendLines(Canvas canvas) {
        if (trendData == null || trendData.mTrendInfos == null || trendData.mTrendInfos.size() == 0) {
            return;
        }
        // The y range is parsed from the seven price labels, so the line is not drawn until they
        // exist.
        if (priceLabels == null || priceLabels.size() != 7) {
            return;
        }
        float highPrice = Float.parseFloat(priceLabels.get(0));
        highPrice *= Math.pow(10.0, priceScale);
        float bottomPrice = Float.parseFloat(priceLabels.get(6));
        bottomPrice *= Math.pow(10.0, priceScale);

        Path path = new Path();
        Path fullPath = new Path();
        Path avgPath = new Path(); // 均价线
        int i = 0;
        for (TrendInfo info : trendData.mTrendInfos) {
            // Points with now 0 are skipped and do not advance i, so each later point moves one
            // slot left.
            if (info.now == 0) {
                continue;
            }
            // x advances plotWidth/60 per drawn point, e.g. 10 px when plotWidth is 600.
            float dx = this.paddingLeft + plotWidth / 60.0F * i;
            if (isPreMarket) {
                dx = (float) viewWidth * i / minuteCount - 13.0F;
                if (dx <= paddingLeft) {
                    dx = paddingLeft + (float) (i * 0.1);
                }
            }
            // y runs from chartTop at the top label to chartTop + priceHeight at the bottom one.
            // average carries four decimals, so dividing by 10^(4 - priceScale) matches it to now,
            // e.g. 102500 with priceScale 2 becomes 1025.
            float dy = this.chartTop + this.priceHeight / (highPrice - bottomPrice) * (highPrice - info.now);
            // 添加均线坐标
            float ady = (float) (this.chartTop
                    + this.priceHeight / (highPrice - bottomPrice) * (highPrice - info.average / Math.pow(10.0, 4 - priceScale)));

            DebugLog.logDebug("drawLines",
                    "i: " + i + ", mViewWidth: " + viewWidth + ", 现价x: " + dx + ", y: " + dy + ", ay: " + ady + ",info.now:"
                            + info.now);
            // The first drawn point starts every path.
            if (i == 0) {
                fullPath.moveTo(dx, dy);
                path.moveTo(dx, dy);

                avgPath.moveTo(dx, ady);
            } else {
                fullPath.lineTo(dx, dy);
                path.lineTo(dx, dy);
                // In pre-market mode the average line stops after point 240 while the price line
                // continues.
                if (!isPreMarket || (isPreMarket && i < 241)) {
                    avgPath.lineTo(dx, ady);
                }

            }

            i++;
        }
        // 最后一个点的X坐标
        i--;
        // i now indexes the last drawn point; trendEndX uses the loop's x formula so the crosshair
        // stops on it.
        trendEndX = this.paddingLeft + plotWidth / 60.0F * i;
        if (isPreMarket) {
            trendEndX = (float) viewWidth * i / minuteCount - 13.0F;
            if (trendEndX <= paddingLeft) {
                trendEndX = paddingLeft + (float) (i * 0.1);
            }
        }

        Paint avgPaint = new Paint(); // 均线
        avgPaint.setPathEffect(new CornerPathEffect(2));
        avgPaint.setAntiAlias(true);
        avgPaint.setStyle(Paint.Style.STROKE);
        avgPaint.setStrokeWidth(2.0f);
        avgPaint.setColor(resources.getColor(R.color.ql_yellow));
        // The average line is drawn first, so the price line lies over it.
        canvas.drawPath(avgPath, avgPaint);

        Paint linePaint = new Paint(); // 走势线
        linePaint.setPathEffect(new CornerPathEffect(2));
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2.0f);
        linePaint.setColor(resources.getColor(R.color.ql_price_up));
        canvas.drawPath(fullPath, linePaint);
    }

    private void drawVolumeLabels(Canvas canvas) {
        // Needs the three volume labels, drawn top-down from volumeTop at rowGap spacing.
        if (volumeLabels == null || volumeLabels.size() != 3) {
            return;
        }
        Paint paint = new Paint();
        paint.setColor(resources.getColor(R.color.ql_trend_line_cc));
        paint.setTextSize(this.labelTextSize);
        paint.setAntiAlias(true);
        for (int i = 0; i < 3; ++i) {
            float priceX = this.paddingLeft + 6;
            float priceY = this.volumeTop + this.rowGap * i + measureTextHeight(paint) + 6;
            canvas.drawText(volumeLabels.get(i), priceX, priceY, paint);
        }
        // 绘制仓差的
        if (ccLabels != null && ccLabels.size() == 3) {
            if (!TextUtils.equals(ccLabels.get(0), "0")) { // 如果没有数字仓差就是0，否则就有仓差
                paint.setColor(ThemeManager.getInstance().getColor(R.color.ql_text_main));
            }
        }
        // 不绘制仓差的数字
    }

    /**
     * 绘制成交量统计的bar
     *
     */
    private void drawVolumeBars(Canvas canvas) {
        if (trendData == null || trendData.mTrendInfos == null || trendData.mTrendInfos.size() == 0) {
            return;
        }
        if (volumeLabels == null || volumeLabels.size() != 3) {
            return;
        }
        // 总手最大的值
        float topVolume = Float.parseFloat(volumeLabels.get(0));
        // Bars scale from 0 at volumeBottom to volumeLabels[0] at volumeTop, and the ccl line
        // between ccLabels[0] and ccLabels[2]; without three ccl labels no bars are drawn either.
        if (ccLabels == null || ccLabels.size() != 3) {
            return;
        }
        float topCC = Float.parseFloat(ccLabels.get(0));
        float bottomCC = Float.parseFloat(ccLabels.get(2));

        // 成交量的上一个点 用于比较颜色
        Paint paint = new Paint();
        paint.setPathEffect(new CornerPathEffect(2));
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.0f);
        Path ccPath = new Path();
        int i = 0;
        for (TrendInfo info : trendData.mTrendInfos) {
            // Bars use the non-pre-market x formula plus 2 px in both modes, and no point is
            // skipped here.
            float dx = this.paddingLeft + plotWidth / 60.0F * i + 2;
            // E.g. topVolume 5000 and volume_s 2500 put the bar top halfway down volumeHeight.
            float dy = this.volumeTop + this.volumeHeight / (topVolume - 0) * (topVolume - info.volume_s);
            // 设置颜色 需要比较一下上一个点的情况
            if (i > 1) {
                if (trendData.mTrendInfos.get(i - 1).volume_s < info.volume_s) {
                    paint.setColor(resources.getColor(R.color.ql_price_up));
                } else {
                    paint.setColor(resources.getColor(R.color.ql_price_down));
                }
            }
            // 画竖线
            canvas.drawLine(dx, dy, dx, this.volumeBottom, paint);

            // 仓差的折线图
            float ccDy = this.volumeTop + this.volumeHeight / (topCC - bottomCC) * (topCC - info.ccl / volumeUnit);
            // ccl is divided by volumeUnit to match the labels; e.g. labels 50 and 30, ccl 4000
            // and unit 100 put the point halfway down.
            if (i == 0) {
                ccPath.moveTo(dx, ccDy);
            } else {
                ccPath.lineTo(dx, ccDy);
            }
            i++;

        }
        // 绘制仓差的折线
        paint.setColor(ThemeManager.getInstance().getColor(R.color.ql_text_main));
        // The ccl line is drawn after every bar, so it lies over them.
        canvas.drawPath(ccPath, paint);
    }

    /**
     * 更新价格的极值
     *
     * @param info 股票信息
     */
    private void updatePriceRange(StockInfo info) {
        try {
            // If either the quote or the point list is missing, the old labels stay in place.
            if (info == null || this.trendData == null) {
                return;
            }

            // A fresh list is built each call; if an exception stops it early it holds fewer than
            // seven entries and the price drawing is skipped.
            priceLabels = new ArrayList<String>();
            priceScale = info.priceTimes;
            volumeUnit = info.VOLUNIT.shortValue();
            int lowPrice = info.low;
            // The range starts from the day's high and low and widens to cover every average; the
            // points' now values are not read.
            int highPrice = Math.max(0, info.high);
            // 先取出来最大值，最小值，然后决定最高价和最低价格
            int index = 0;
            for (TrendInfo tmpInfo : this.trendData.mTrendInfos) {
                // In pre-market mode only the first 241 averages count, matching the drawn part of
                // the average line.
                if (isPreMarket && index >= 241) {
                    break;
                }
                // average carries four decimals; e.g. 102500 with priceTimes 2 becomes 1025, and
                // the int cast truncates.
                highPrice =
                        (int) Math.max(highPrice, tmpInfo.average * Math.pow(10.0, info.priceTimes) / 10000.0);
                lowPrice =
                        (int) Math.min(lowPrice, tmpInfo.average * Math.pow(10.0, info.priceTimes) / 10000.0);
                index++;
            }

            // The middle label is yesterday; markets 18 and 19 use ZRJSJ instead unless zqlb is 3,
            // 4 or 5.
            int middlePrice = info.yesterday;
            if (info.market == 18 || info.market == 19) {
                if (info.zqlb == 3 || info.zqlb == 4 || info.zqlb == 5) {
                    middlePrice = info.yesterday;
                } else {
                    middlePrice = info.ZRJSJ;
                }
            }
            int topDelta = (highPrice - middlePrice);
            int bottomDelta = middlePrice - lowPrice;


            // The larger distance from the middle sets both halves, so the axis is symmetric:
            // middle 1000, high 1060, low 980 give topDelta 60, step 20 and labels 1060, 1040,
            // 1020, 1000, 980, 960, 940.
            if (topDelta >= bottomDelta) {
                int deltaValue = DecimalUtil.divideIntRound(topDelta, 3);
                // 第一个显示高点值 第四个昨收 第七个低点值
                priceLabels.add(DecimalUtil.formatFloatScaled(highPrice, info.priceTimes, info.priceTimes));
                priceLabels.add(DecimalUtil.formatFloatScaled((float) DecimalUtil.subtractInts(highPrice, deltaValue),
                        info.priceTimes, info.priceTimes));
                priceLabels.add(DecimalUtil.formatFloatScaled((float) DecimalUtil.addInts(middlePrice, deltaValue),
                        info.priceTimes, info.priceTimes));
                priceLabels.add(DecimalUtil.formatFloatScaled(middlePrice, info.priceTimes, info.priceTimes));

                priceLabels
                        .add(DecimalUtil.formatFloatScaled(
                                (float) DecimalUtil.subtractInts(middlePrice, deltaValue), info.priceTimes,
                                info.priceTimes));
                priceLabels.add(DecimalUtil.formatFloatScaled(
                        (float) DecimalUtil.addInts(DecimalUtil.subtractInts(middlePrice, topDelta), deltaValue),
                        info.priceTimes, info.priceTimes));
                priceLabels.add(DecimalUtil.formatFloatScaled(
                        (float) DecimalUtil.subtractInts(middlePrice, topDelta), info.priceTimes,
                        info.priceTimes));
            } else { // 下方的差值大于上方的 只需要将价格替换
                // Mirror case: middle 1000, high 1020, low 940 give bottomDelta 60 and labels 1060
                // down to 940 in steps of 20.
                int deltaValue = DecimalUtil.divideIntRound(bottomDelta, 3);
                // 第一个显示高点值 第四个昨收 第七个低点值
                priceLabels.add(
                        DecimalUtil.formatFloatScaled((float) DecimalUtil.addInts(middlePrice, bottomDelta),
                                info.priceTimes, info.priceTimes));
                priceLabels.add(
                        DecimalUtil.formatFloatScaled(
                                (float) DecimalUtil.subtractInts(
                                        DecimalUtil.addInts(middlePrice, bottomDelta), deltaValue),
                                info.priceTimes, info.priceTimes));
                priceLabels.add(DecimalUtil.formatFloatScaled(
                        (float) DecimalUtil.addInts(middlePrice, deltaValue), info.priceTimes,
                        info.priceTimes));
                priceLabels.add(DecimalUtil.formatFloatScaled(middlePrice, info.priceTimes,
                        info.priceTimes));
                priceLabels.add(
                        DecimalUtil.formatFloatScaled(
                                (float) DecimalUtil.subtractInts(middlePrice, deltaValue), info.priceTimes,
                                info.priceTimes));
                priceLabels.add(DecimalUtil.formatFloatScaled(
                        (float) DecimalUtil.addInts(lowPrice, deltaValue), info.priceTimes,
                        info.priceTimes));
                priceLabels.add(DecimalUtil.formatFloatScaled(lowPrice, info.priceTimes,
                        info.priceTimes));


            }

            // 对应的百分比
            percentLabels = new ArrayList<String>();
            // Percents are computed from the label text, so they carry the same rounding as the
            // labels.
            percentLabels.add(getPercentText(0));
            percentLabels.add(getPercentText(1));
            percentLabels.add(getPercentText(2));
            // Index 3 is the reference itself, so its text is fixed.
            percentLabels.add("0.00%");
            percentLabels.add(getPercentText(4));
            percentLabels.add(getPercentText(5));
            percentLabels.add(getPercentText(6));


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 返回对应的百分比字符串
    private String getPercentText(int i) {
        // Returns an empty string when the price labels are incomplete.
        if (priceLabels == null || priceLabels.size() != 7) {
            return "";
        }
        double price = Float.valueOf(priceLabels.get(i));
        double yesterday = Float.valueOf(priceLabels.get(3));
        // Computes (price - reference) × 100 / reference, rounded half-up to two places (mode 4 is
        // ROUND_HALF_UP); e.g. 10.60 against 10.00 gives 6.00%.
        BigDecimal numerator = new BigDecimal(price - yesterday);
        BigDecimal denominator = new BigDecimal(yesterday);
        try {
            // A zero reference makes divide throw, which returns "0.0%".
            return numerator.multiply(new BigDecimal(100)).divide(denominator, 2, 4).toString() + "%";
        } catch (Exception e) {
            return "0.0%";
        }
    }

    /**
     * 更新成交量和仓差的极限范围
     *
     * @param trendData 走势数据
     */
    private void updateVolumeRange(TrendData trendData) {
        // An empty list leaves the previous volume and ccl labels unchanged.
        if (trendData == null || trendData.mTrendInfos.size() == 0) {
            return;
        }
        TrendInfo tmpInfo = trendData.mTrendInfos.get(0);
        long topVolume = tmpInfo.volume_s;
        long topCc = tmpInfo.ccl;
        for (TrendInfo info : trendData.mTrendInfos
                ) {
            topVolume = Math.max(topVolume, info.volume_s);
        }
        long bottomCC = topCc;
        for (TrendInfo info : trendData.mTrendInfos
                ) {
            topCc = Math.max(topCc, info.ccl);
            bottomCC = Math.min(bottomCC, info.ccl);
        }

        volumeLabels = new ArrayList<String>();

        // E.g. a maximum volume_s of 5000 gives labels 5000, 2500 and an empty bottom label.
        volumeLabels.add(String.valueOf(topVolume));
        volumeLabels.add(String.valueOf(DecimalUtil.divideLongRound(topVolume, 2)));
        volumeLabels.add("");

        ccLabels = new ArrayList<String>();
        // The middle label is the top minus half the spread, with integer division by volumeUnit;
        // e.g. top 5000, bottom 3000 and unit 100 give 50, 40 and 30.
        ccLabels.add(String.valueOf(topCc / volumeUnit));
        ccLabels.add(String.valueOf((topCc - DecimalUtil.divideLongRound((topCc - bottomCC), 2)) / volumeUnit));
        ccLabels.add(String.valueOf(bottomCC / volumeUnit));
    }

    /**
     * 判断是否是双击事件，较低系统的双击
     *
     * @return 与上次点击间隔小于300毫秒时为true
     */
    private boolean isDoubleClick() {
        //得到当前系统开机到现在的时间
        long uptimeMillis = SystemClock.uptimeMillis();
        // uptimeMillis does not jump with wall-clock changes; a second tap within 300 ms counts as
        // a double click.
        boolean result = (uptimeMillis - lastClickTime) < 300;
        lastClickTime = uptimeMillis;
        return result;
    }


}
