/*
 * Draws a candlestick chart with up to six moving-average lines and a sub-chart of volume, MACD,
 * KDJ or RSI, using layout fields from KLineBgView. setKLineData parses bars, may regroup them
 * into weekly, monthly or quarterly bars, and calls updateKLines. That method fixes the visible
 * window and price labels, then calls updateIndicator to resolve the crosshair, recompute the
 * sub-chart and invalidate. Each move event past 20 px scrolls one bar, and lifting the finger
 * calls loadMoreKLines, whose reply runs through handleKLineMessage, a background appendKLines and
 * message 111 back to updateKLines. Raw bars stay in cachedKLines and are saved encrypted in
 * preferences.
 */
package com.sellalia.common.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cn.feng.skin.manager.ThemeManager;

import trade.protocol.RecordSet;
import trade.protocol.QuoteRequests;

import com.datong.fz.R;
import com.google.gson.Gson;
import com.sellalia.common.app.IClickCallBack;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.app.ValueHolder;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.KLineBean;
import com.sellalia.common.bean.KLineData;
import com.sellalia.common.bean.KLineInfo;
import com.sellalia.common.bean.KLineMA;
import com.sellalia.common.bean.KlineSetingInfor;
import com.sellalia.common.bean.QuanXiList;
import com.sellalia.common.bean.ZxStockInfo;
import com.sellalia.utils.DateUtils;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DecimalUtil;
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.KLineMath;
import com.sellalia.utils.LoadingDialog;
import com.sellalia.utils.PreferenceHelper;
import com.sellalia.utils.VolumeFormatter;
import com.sellalia.utils.WeakActivityHandler;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Extends KLineBgView, which supplies the layout values used throughout (chartLeft, chartWidth,
 * mainTop, mainHeight, indicatorTop, indicatorBottom, indicatorHeight, timeTop, rowHeight,
 * textSize) and whose onDraw runs first in this class's onDraw.
 */
public class KLineView extends KLineBgView {

    /**
     * Static, so one dialog is shared by every KLineView; showDialog closes the current one before
     * creating the next, and both button callbacks dismiss whatever this field holds at the moment
     * of the click.
     */
    public static DialogUtils dialogUtils;

    private static final String TAG = KLineView.class.getSimpleName();

    /**
     * Application singleton; this class uses its network clients mHqNet and mHqNet1 for older-bar
     * requests and its spUtils store to read the current contract.
     */
    protected QlMobileApp app;

    /**
     * Created lazily by initHandler the first time loadMoreKLines sends a request; appendKLines,
     * which runs on a worker thread, posts message 111 through it so that updateKLines runs back
     * on the handler's thread.
     */
    protected WeakActivityHandler handler = null;

    /**
     * Where the last ACTION_DOWN landed; while the crosshair is active, move events overwrite
     * downX with the finger position and updateIndicator turns it into a bar slot. Scrolling
     * compares each move against this fixed start point.
     */
    public float downX;
    public float downY;
    /**
     * True from the moment loadMoreKLines starts until the reply is handled or no request goes
     * out; ACTION_UP does not start another request while it is set.
     */
    public boolean isLoading = false;


    /**
     * Receives every selection change from updateIndicator, which calls it without a null check,
     * so a listener must be set before data or touches arrive.
     */
    private OnMoveListener moveListener;

    /**
     * Decimal digits for price text, set through setPirceTimes; also passed to
     * KLineMath.calculateEma and to the MACD value formatting.
     */
    public int priceDigits;

    private Resources resources;

    /**
     * Cleared by dismissLoading, which the handler calls on messages -100 and 102.
     */
    public LoadingDialog loadingDialog;

    //主图Y轴的7个价格刻度
    private List<String> yLabels = new ArrayList<>();

    //全部K线数据
    private List<KLineInfo> allKLines = new ArrayList<>();

    //缓存的原始K线数据
    private List<KLineInfo> cachedKLines = new ArrayList<>();

    /**
     * Reusable wrapper for toKLineJson: every call replaces its list before serializing, so it
     * holds whichever list was converted last.
     */
    private KLineData klineData = new KLineData();

    //一屏展示多少个K线
    private int showCount = 27;
    //一屏展示的K线最高价和最低价
    private int maxHigh = 0;
    /**
     * Together with maxHigh, the price range of the visible bars; updateKLines sets both, and
     * drawKLines and drawMaLine divide the main height by their difference to place prices.
     */
    private int minLow = 0;
    //一屏展示的K线最高成交量和最低成交量
    private long maxVolume = 0;
    private long minVolume = 0;
    //每根K线的宽度
    public float itemWidth = 20;
    /**
     * 两个点或成交量柱子之间的间隙
     */
    private float itemGap = 2;
    /**
     * True while a long press is active; it makes updateIndicator follow downX, makes the title
     * and MA labels show the selected bar instead of the last visible one, and makes onDraw paint
     * the crosshair.
     */
    public boolean isTouchCrosshair = false;

    /**
     * Limits the outside-chart swipe to one ValueHolder event per gesture; reset on both down and
     * up.
     */
    boolean isFlinging = false;
    /**
     * How many bars the window is shifted back from the newest bar: 0 shows the latest bars, and
     * each scroll step to the right adds one. updateKLines derives startPos from it and resets it
     * to 0 when it would push the window before the first bar.
     */
    private int moveNum = 0;

    /**
     * K线小数位
     */
    public int decimalDigits = 4;
    /**
     * 副图当前选中的指标
     */
    public int indicatorType = 0;

    /**
     * Title entries for the sub-chart, rebuilt by every computeIndicator call and drawn by
     * drawIndicatorTitle as label:value in the entry's color.
     */
    List<IndicatorItem> indicatorItems = new ArrayList<>();
    /**
     * 当前一屏数据最大的RSI值
     */
    public double rsiMax = 0;
    /**
     * 当前一屏数据最小的RSI值
     */
    public double rsiMin = 0;
    /**
     * 当前一屏数据最大的指标值
     */
    public float indicatorMax = 0.0f;
    /**
     * 当前一屏数据最小的指标值
     */
    public float indicatorMin = 0.0f;

    /**
     * MACD lines for the whole series, indexed by absolute bar position and rebuilt in
     * computeIndicator; drawIndicator reads slots startPos to startPos + showCount - 1.
     */
    private float difValues[];
    private float deaValues[];

    /**
     * KDJ series for every bar, in fixed-point units where 100 percent is 1,000,000 (percent times
     * 10000); only the visible slice sets the axis range.
     */
    private long rsvValues[];
    private long kValues[];
    private long dValues[];
    private long jValues[];

    /**
     * Two RSI rows for periods 6 and 12, one value per bar, scaled so that 100 equals 1,000,000;
     * drawIndicator maps them with rsiMin and rsiMax rather than indicatorMin and indicatorMax.
     */
    private double rsiValues[][];

    /**
     * Axis text for the sub-chart; computeIndicator puts in a single midpoint value and
     * drawIndicatorLabels places entry i at i + 1.5 rows below the sub-chart top.
     */
    protected List<String> indicatorLabels = new ArrayList<>();

    /**
     * Set only by the long-click listener and cleared on ACTION_UP; while set, move events inside
     * the main chart move the crosshair instead of scrolling.
     */
    private boolean longPressed;

    /**
     * Absolute index of the last visible bar, capped at totalCount - 1. Without a crosshair,
     * updateIndicator sets selectedIndex to mLastIndex + 1 and computeIndicator reads the title
     * values at mLastIndex, so both show the newest visible bar.
     */
    protected int mLastIndex = 0;

    /**
     * 所有的数据条数
     */
    public int totalCount = 0;
    /**
     * 开始的索引值
     */
    private int startPos;
    /**
     * 选中的索引值(>=1)
     */
    private int selectedIndex = -1;
    /**
     * 选中K线在当前屏中的位置
     */
    private int selectedPos = 0;
    /**
     * Last settings read from the k_setingdata preference; several methods reparse it before use,
     * so it reflects whatever was saved most recently.
     */
    private KlineSetingInfor klineSetting;
    /**
     * Moving-average points for the visible window, one list per opened average in setting order;
     * updateMaValues fills them and drawMaLine puts entry i over bar slot i.
     */
    private List<KLineMA> ma1Values = new ArrayList<>();
    private List<KLineMA> ma2Values = new ArrayList<>();
    private List<KLineMA> ma3Values = new ArrayList<>();
    private List<KLineMA> ma4Values = new ArrayList<>();
    private List<KLineMA> ma5Values = new ArrayList<>();
    private List<KLineMA> ma6Values = new ArrayList<>();
    /**
     * Bars currently on screen, in time order; updateKLines assigns it and the volume case of
     * computeIndicator refills it from allKLines with the same window.
     */
    private List<KLineInfo> visibleKLines = new ArrayList<>();

    /**
     * Each constructor ends in initView, so bar width and gap come from dimension resources
     * instead of the field defaults of 20 and 2.
     */
    public KLineView(Context context) {
        super(context);
        initView(context);
    }

    public KLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public KLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Reads the application, the bar width (SPACE_10) and the gap (SPACE_1), and installs the
     * long-press listener that starts the crosshair.
     */
    private void initView(Context context) {
        app = QlMobileApp.getInstance();
        resources = context.getResources();
        itemWidth = context.getResources().getDimension(R.dimen.SPACE_10);
        itemGap = context.getResources().getDimension(R.dimen.SPACE_1);

        setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // The long-click callback carries no coordinates, so it relies on downX and downY
                // stored by the preceding ACTION_DOWN; a press outside the main chart, or while
                // QlMobileApp.isMove is set, does not start a crosshair.
                if (mainRect.contains((int) downX, (int) downY)) {
                    if (!QlMobileApp.isMove) {
                        longPressed = true;
                        isTouchCrosshair = true;
                        updateIndicator();
                    }
                }
                // Returning false leaves the long click unconsumed; the crosshair state set above
                // is what enables tracking in the move handler.
                return false;
            }
        });

    }

    /**
     * Down records the start point, moves inside the main chart scroll or drive the crosshair,
     * horizontal moves outside it post a page-switch event, and up ends the crosshair and asks for
     * older bars. Everything not consumed reaches View.onTouchEvent, which is what detects the
     * long press.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            DebugLog.logInfo(TAG, "ACTION_DOWN");
            downX = event.getX();
            downY = event.getY();
            // A new gesture may post one more swipe event.
            isFlinging = false;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            DebugLog.logInfo(TAG, "ACTION_MOVE");
            // Moves inside the main chart are consumed here and never reach the superclass.
            if (mainRect.contains((int) event.getX(), (int) event.getY())) {
                float x = event.getX();
                event.getY();
                // Crosshair mode: only x follows the finger, so the crosshair stays on bars while
                // the finger drifts vertically.
                if (longPressed) {
                    downX = x;
                    isTouchCrosshair = true;
                    updateIndicator();
                    // Stops parent views from intercepting the rest of this gesture, so an
                    // enclosing scrolling container does not take over while the crosshair moves.
                    getParent().requestDisallowInterceptTouchEvent(true);
                } else if (Math.abs(x - downX) > 20.0F) {
                    scroll(x - downX);
                }
                return true;
            }
            // Outside the main chart a 30 px swipe right posts ValueHolder(0) and a swipe left
            // posts ValueHolder(1), at most once per gesture.
            float x = event.getX();
            //主图区域外的横向滑动，通知切换
            if (!isFlinging) {
                if (x - downX > 30.0F) {
                    isFlinging = true;
                    EventBus.getDefault().post(new ValueHolder(0));
                }
                if (x - downX < -30.0F) {
                    isFlinging = true;
                    EventBus.getDefault().post(new ValueHolder(1));
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            DebugLog.logInfo(TAG, "ACTION_UP");
            // Release ends the crosshair, and updateIndicator then reports the last visible bar
            // with showPopView false.
            longPressed = false;
            isTouchCrosshair = false;
            updateIndicator();
            // Every release, including a plain tap, requests older bars unless a request is still
            // pending.
            if (!isLoading) {
                loadMoreKLines();
            }
            isFlinging = false;
        }
        return super.onTouchEvent(event);
    }


    /**
     * K线数据改变，重新绘制整个K线视图
     */
    public void updateKLines() {

        // Nothing to lay out without bars; labels and window from the previous data stay as they
        // are.
        if (allKLines.size() == 0) {
            return;
        }

        // Bars per screen is the chart width divided by one slot (bar plus gap), truncated:
        // chartWidth 1000, itemWidth 20 and itemGap 2 give 45.
        showCount = (int) ((chartWidth) / (itemWidth + itemGap));
        totalCount = allKLines.size();

        // With fewer bars than fit, all bars show and scrolling is reset.
        if (showCount > totalCount) {
            moveNum = 0;
            showCount = totalCount;
        }
        // The averages are computed again in onDraw, so the lines painted use the startPos set
        // below.
        updateMaValues();
        // Window start counts back from the newest bar: 100 bars, 45 per screen and moveNum 10
        // give startPos 45 and bars 45 to 89.
        startPos = totalCount - showCount - moveNum;
        // If scrolling overshoots the oldest bar, the window snaps back to the newest bars.
        if (startPos < 0) {
            moveNum = 0;
            startPos = totalCount - showCount - moveNum;
        }
        mLastIndex = startPos + showCount - 1;
        if (mLastIndex >= totalCount - 1) {
            mLastIndex = totalCount - 1;
        }
        DebugLog.logInfo(TAG, "mTotalKLines.size():" + totalCount + "startPos:" + startPos + " mshowKLineNum:" + showCount + " moveNum:" + moveNum);

        List<KLineInfo> newKLs = new ArrayList<>();
        // Bounded both by the window size and by the last bar, so a window running past the end is
        // cut short.
        for (int i = startPos; i < (startPos + showCount) && i <= totalCount - 1; i++) {
            newKLs.add(allKLines.get(i));
        }

        DebugLog.logInfo(TAG, "一屏展示的K线数：" + showCount);
        if (newKLs.size() == 0) {
            return;
        }

        // Extremes start from the first visible bar, so a range that never includes zero is
        // measured correctly.
        maxHigh = newKLs.get(0).high;
        minLow = newKLs.get(0).low;

        maxVolume = newKLs.get(0).volume_s;
        for (KLineInfo info : newKLs) {
            maxHigh = Math.max(maxHigh, info.high);
            minLow = Math.min(minLow, info.low);

            maxVolume = Math.max(maxVolume, info.volume_s);
            minVolume = Math.min(minVolume, info.volume_s);
        }
        visibleKLines = newKLs;
        // Seven price labels from top to bottom: maxHigh minus 0 to 5 steps of one sixth of the
        // range, then minLow itself. With maxHigh 1200 and minLow 600 the step is 100 and the
        // labels read 1200, 1100, 1000, 900, 800, 700, 600.
        int space = DecimalUtil.divideInts(maxHigh - minLow, 6);

        yLabels.clear();
        for (int i = 0; i <= 5; i++) {
            yLabels.add(DecimalUtil.formatPrice(maxHigh - space * i, priceDigits, priceDigits));
        }
        // The bottom label uses minLow directly, so any rounding of the step by divideInts cannot
        // shift it.
        yLabels.add(DecimalUtil.formatPrice(minLow, priceDigits, priceDigits));
        // Recomputes the sub-chart and schedules the redraw for the new window.
        updateIndicator();

    }

    /**
     * 指标数据改变，重新绘制指标视图
     */
    public void updateIndicator() {

        // Without bars there is no selection to resolve.
        if (allKLines.size() == 0) {
            return;
        }

        if (isTouchCrosshair) {
            // Slot under the finger is the distance from chartLeft over one slot width, truncated;
            // the remainder in moveX2 decides whether the touch passed the half gap, which makes
            // selectedPos 1-based. With chartLeft 0, itemWidth 20, itemGap 2 and downX 30, the
            // quotient is 1 and the remainder 8 is at least 1, so selectedPos becomes 2 and
            // selectedIndex startPos + 2, the second visible bar, drawn from x 24 to 44.
            selectedPos = (int) ((downX - chartLeft) / (itemGap + itemWidth));
            float moveX2 = downX - (chartLeft + selectedPos * (itemGap + itemWidth));

            if (selectedPos < 0) {
                selectedPos = 0;
            }

            if (moveX2 >= itemGap / 2) {
                selectedPos++;
                selectedIndex = startPos + selectedPos;
            } else {
                selectedIndex = startPos + selectedPos;
            }

            // Upper bounds keep selectedIndex at most totalCount, the 1-based index of the last
            // bar, and selectedPos within the window.
            if (selectedIndex >= totalCount) {
                selectedIndex = totalCount;
            }
            if (selectedPos >= showCount) {
                selectedPos = showCount;
            }

            // Lower bounds of 1 for both, because getCurrentKLine subtracts one from selectedIndex
            // and the crosshair x below needs slot 1 or later.
            if (selectedIndex < 1) {
                selectedIndex = 1;
            }

            if (selectedPos <= 1) {
                selectedPos = 1;
            }

            // Center of 1-based slot selectedPos: selectedPos 2 with itemWidth 20 and itemGap 2
            // gives 44 - 10 = 34, the same x that drawKLines uses for that bar's wick.
            float mdownX = selectedPos * (itemGap + itemWidth) - itemWidth / 2f + chartLeft;
            KLineInfo kLineInfo = getCurrentKLine();
            // Marks the bar object in allKLines itself, so the flag reaches the listener through
            // the KLineInfo it receives.
            if (selectedIndex <= 1) {
                kLineInfo.isFirstKLine = true;
            }

            moveListener.onMove(isTouchCrosshair, kLineInfo, mdownX, viewCenterX, KLineBgView.popupOffset);
            DebugLog.logInfo(TAG, "显示悬浮框mdownX=" + mdownX);

        } else {

            // Without a crosshair the selection is pinned to the last visible bar: selectedIndex
            // is 1-based, so mLastIndex + 1 makes getCurrentKLine return allKLines at mLastIndex.
            selectedPos = 0;
            selectedIndex = mLastIndex + 1;
            moveListener.onMove(isTouchCrosshair, getCurrentKLine(), 0, viewCenterX, KLineBgView.popupOffset);

        }
        // Indicator values depend on startPos, showCount and the selection fixed above, so they
        // are computed here before the redraw; postInvalidate may be called from any thread.
        computeIndicator();
        postInvalidate();
    }

    /**
     * 获取当前正在展示的K线（K线选中的K线索引值>=1）
     */
    public KLineInfo getCurrentKLine() {
        // Returns null only for an empty series; otherwise it clamps selectedIndex up to 1,
        // writing it back, and converts the 1-based index to a list position.
        if (allKLines.size() < 1) {
            return null;
        }
        if (selectedIndex < 1) {
            selectedIndex = 1;
        }
        return allKLines.get(selectedIndex - 1);
    }

    /**
     * Schedules a redraw of the current data.
     */
    public void refresh(long time) {
        postInvalidate();
    }

    /**
     * Merges daily bars into monthly bars: each run of consecutive bars in the same month by
     * DateUtils.isSameMonth becomes one bar with the first open, the last close, time and jsj, the
     * highest high, the lowest low, and summed volume, volume_s, ccl and amount. Only adjacent
     * bars merge, so the input must be in time order. The result is serialized through
     * toKLineJson, which also replaces the list in klineData.
     */
    private String toMonthlyJson(List<KLineInfo> dayKList) {
        //月分组
        List<List<KLineInfo>> kLineDataMonthGroup = new ArrayList<>();
        int listSize = dayKList.size();

        // i marks the start of a group; the inner loop collects following bars of the same month
        // and leaves i on the group's last bar so the outer i++ starts the next group. For months
        // A, A, B: i=0 takes j=1, meets B at j=2 and sets i=1; then i=2 finds no later bar and
        // forms a group of its own.
        for (int i = 0; i < listSize; i++) {
            KLineInfo friday = dayKList.get(i);
            List<KLineInfo> groupListItem = new ArrayList<>();
            groupListItem.add(friday);
            for (int j = i + 1; j < listSize; j++) {
                KLineInfo monday = dayKList.get(j);
                // Each candidate is compared with the first bar of its group, not with its
                // neighbour.
                if (DateUtils.isSameMonth(String.valueOf(friday.time), String.valueOf(monday.time))) {
                    groupListItem.add(monday);
                    // A group that reaches the last bar sets i there, which ends the outer loop
                    // after this group.
                    if (j == listSize - 1) {
                        i = j;
                        break;
                    }
                } else {
                    i = j - 1;
                    break;
                }
            }
            kLineDataMonthGroup.add(groupListItem);
        }

        // Serializes every group just for the log on each call.
        DebugLog.logDebug("月线数据", "月线数据：" + new Gson().toJson(kLineDataMonthGroup));
        //构建月K数据
        List<KLineInfo> monthKList = new ArrayList<>();

        for (int i = 0; i < kLineDataMonthGroup.size(); i++) {
            List<KLineInfo> groupList = kLineDataMonthGroup.get(i);
            //开盘价为每组的第一个
            int open = groupList.get(0).open;
            //收盘价为每组的最后一个
            int close = groupList.get(groupList.size() - 1).close;
            //初始化最高价与最低价
            int max = groupList.get(0).high;
            int min = groupList.get(0).low;
            //时间为每组最后一个交易日的日期
            int time = groupList.get(groupList.size() - 1).time;
            //结算价为每组的最后一个
            int jsj = groupList.get(groupList.size() - 1).jsj;

            long vol = 0;
            long ccl = 0;
            long lu = 0;
            long amout = 0;
            for (KLineInfo kBean : groupList) {
                //遍历每一组的数据,获取最高价与最低价
                max = Math.max(max, kBean.high);
                min = Math.min(min, kBean.low);
                vol += kBean.volume;
                lu += kBean.volume_s;
                ccl += kBean.ccl;
                amout += kBean.amount;
            }
            KLineInfo kLineInfo = new KLineInfo();
            kLineInfo.open = open;
            kLineInfo.close = close;
            kLineInfo.high = max;
            kLineInfo.low = min;
            kLineInfo.time = time;
            kLineInfo.volume = vol;
            kLineInfo.volume_s = lu;
            kLineInfo.ccl = ccl;
            kLineInfo.jsj = jsj;
            kLineInfo.amount = amout;

            monthKList.add(kLineInfo);

        }
        // Each merged bar's yesterday is the previous merged bar's close; the first has no
        // predecessor and takes its own close.
        for (int j = 0; j < monthKList.size(); j++) {
            if (j >= 1) {
                monthKList.get(j).yesterday = monthKList.get(j - 1).close;
            } else {
                monthKList.get(j).yesterday = monthKList.get(j).close;
            }
        }

        return toKLineJson(monthKList);
    }

    /**
     * Same grouping and aggregation as toMonthlyJson, keyed by DateUtils.isSameWeek, so a week's
     * bar carries the time of its last trading day.
     */
    private String toWeeklyJson(List<KLineInfo> dayKList) {
        //周分组
        List<List<KLineInfo>> kLineDataMonthGroup = new ArrayList<>();
        int listSize = dayKList.size();

        for (int i = 0; i < listSize; i++) {
            KLineInfo friday = dayKList.get(i);
            List<KLineInfo> groupListItem = new ArrayList<>();
            groupListItem.add(friday);
            for (int j = i + 1; j < listSize; j++) {
                KLineInfo monday = dayKList.get(j);
                if (DateUtils.isSameWeek(String.valueOf(friday.time), String.valueOf(monday.time))) {
                    groupListItem.add(monday);
                    if (j == listSize - 1) {
                        i = j;
                        break;
                    }
                } else {
                    i = j - 1;
                    break;
                }
            }
            kLineDataMonthGroup.add(groupListItem);
        }

        DebugLog.logDebug("周线数据", "周线数据：" + new Gson().toJson(kLineDataMonthGroup));
        //构建周K数据
        List<KLineInfo> monthKList = new ArrayList<>();

        for (int i = 0; i < kLineDataMonthGroup.size(); i++) {
            List<KLineInfo> groupList = kLineDataMonthGroup.get(i);
            //开盘价为每组的第一个
            int open = groupList.get(0).open;
            //收盘价为每组的最后一个
            int close = groupList.get(groupList.size() - 1).close;
            //初始化最高价与最低价
            int max = groupList.get(0).high;
            int min = groupList.get(0).low;
            //时间为每组最后一个交易日的日期
            int time = groupList.get(groupList.size() - 1).time;
            //结算价为每组的最后一个
            int jsj = groupList.get(groupList.size() - 1).jsj;

            long vol = 0;
            long ccl = 0;
            long lu = 0;
            long amout = 0;
            for (KLineInfo kBean : groupList) {
                //遍历每一组的数据,获取最高价与最低价
                max = Math.max(max, kBean.high);
                min = Math.min(min, kBean.low);
                vol += kBean.volume;
                lu += kBean.volume_s;
                ccl += kBean.ccl;
                amout += kBean.amount;
            }
            KLineInfo kLineInfo = new KLineInfo();
            kLineInfo.open = open;
            kLineInfo.close = close;
            kLineInfo.high = max;
            kLineInfo.low = min;
            kLineInfo.time = time;
            kLineInfo.volume = vol;
            kLineInfo.volume_s = lu;
            kLineInfo.ccl = ccl;
            kLineInfo.jsj = jsj;
            kLineInfo.amount = amout;

            monthKList.add(kLineInfo);

        }
        // Previous-close chain built as in toMonthlyJson.
        for (int j = 0; j < monthKList.size(); j++) {
            if (j >= 1) {
                monthKList.get(j).yesterday = monthKList.get(j - 1).close;
            } else {
                monthKList.get(j).yesterday = monthKList.get(j).close;
            }
        }

        return toKLineJson(monthKList);
    }

    /**
     * Same grouping and aggregation as toMonthlyJson, keyed by DateUtils.isSameQuarter; unlike the
     * other two it writes no debug log.
     */
    private String toQuarterlyJson(List<KLineInfo> dayKList) {
        //季度分组
        List<List<KLineInfo>> kLineDataMonthGroup = new ArrayList<>();
        int listSize = dayKList.size();

        for (int i = 0; i < listSize; i++) {
            KLineInfo friday = dayKList.get(i);
            List<KLineInfo> groupListItem = new ArrayList<>();
            groupListItem.add(friday);
            for (int j = i + 1; j < listSize; j++) {
                KLineInfo monday = dayKList.get(j);
                // Membership is decided against the group's first bar, so gaps between trading
                // days still merge as long as both dates share a quarter.
                if (DateUtils.isSameQuarter(String.valueOf(friday.time), String.valueOf(monday.time))) {
                    groupListItem.add(monday);
                    if (j == listSize - 1) {
                        i = j;
                        break;
                    }
                } else {
                    i = j - 1;
                    break;
                }
            }
            kLineDataMonthGroup.add(groupListItem);
        }

        //构建季度K数据
        List<KLineInfo> monthKList = new ArrayList<>();

        for (int i = 0; i < kLineDataMonthGroup.size(); i++) {
            List<KLineInfo> groupList = kLineDataMonthGroup.get(i);
            //开盘价为每组的第一个
            int open = groupList.get(0).open;
            //收盘价为每组的最后一个
            int close = groupList.get(groupList.size() - 1).close;
            //初始化最高价与最低价
            int max = groupList.get(0).high;
            int min = groupList.get(0).low;
            //时间为每组最后一个交易日的日期
            int time = groupList.get(groupList.size() - 1).time;
            //结算价为每组的最后一个
            int jsj = groupList.get(groupList.size() - 1).jsj;

            long vol = 0;
            long ccl = 0;
            long lu = 0;
            long amout = 0;
            for (KLineInfo kBean : groupList) {
                //遍历每一组的数据,获取最高价与最低价
                max = Math.max(max, kBean.high);
                min = Math.min(min, kBean.low);
                vol += kBean.volume;
                lu += kBean.volume_s;
                ccl += kBean.ccl;
                amout += kBean.amount;
            }
            KLineInfo kLineInfo = new KLineInfo();
            kLineInfo.open = open;
            kLineInfo.close = close;
            kLineInfo.high = max;
            kLineInfo.low = min;
            kLineInfo.time = time;
            kLineInfo.volume = vol;
            kLineInfo.volume_s = lu;
            kLineInfo.ccl = ccl;
            kLineInfo.jsj = jsj;
            kLineInfo.amount = amout;

            monthKList.add(kLineInfo);

        }
        for (int j = 0; j < monthKList.size(); j++) {
            if (j >= 1) {
                monthKList.get(j).yesterday = monthKList.get(j - 1).close;
            } else {
                monthKList.get(j).yesterday = monthKList.get(j).close;
            }
        }

        return toKLineJson(monthKList);
    }

    /**
     * Null or empty text yields a new empty KLineData without a Gson call; any other text is
     * parsed as is. Pairing toKLineJson with this method, as appendKLines does, gives fresh
     * KLineInfo objects unrelated to the input list.
     */
    public KLineData parseKLineData(String kLineJsonData) {
        if (kLineJsonData == null || kLineJsonData.isEmpty()) {
            return new KLineData();
        }
        return new Gson().fromJson(kLineJsonData, KLineData.class);
    }

    public void setOnMoveListener(OnMoveListener moveListener) {
        this.moveListener = moveListener;
    }

    /**
     * Receives the crosshair state after every updateIndicator: whether the popup should show, the
     * selected bar (the last visible one when hidden), its x center (0 when hidden), and
     * viewCenterX and popupOffset from KLineBgView for placing the popup.
     */
    public interface OnMoveListener {
        public void onMove(boolean showPopView, KLineInfo info, float downX, float viewCenterX, float popupOffset);
    }

    /**
     * Stores priceDigits, which the price labels, the MA labels and the MACD formatting use.
     */
    public void setPirceTimes(int priceDigits, byte maxDigit) {
        this.priceDigits = priceDigits;
    }

    /**
     * Entry point for a fresh series: the JSON is parsed into two independent lists, cachedKLines
     * keeping the raw bars, also saved encrypted under k_linedata, and allKLines holding what is
     * drawn. When the saved periodPositon is 5, 6 or 7, allKLines is regrouped into weekly,
     * monthly or quarterly bars, and updateKLines lays out the newest screen.
     */
    public void setKLineData(String json, QuanXiList quanXiList) {
        KLineData jsonObject = new Gson().fromJson(json, KLineData.class);
        // A missing or empty series is ignored and the previous bars stay on screen.
        if (jsonObject == null || jsonObject.mKLineInfos.size() == 0) {
            return;
        }
        // Parsed again rather than shared, so regrouping allKLines and flags set on drawn bars
        // never reach the raw cache that loadMoreKLines and appendKLines work from.
        this.cachedKLines = new Gson().fromJson(json, KLineData.class).mKLineInfos;
        KLineData data = new KLineData();
        data.mKLineInfos = cachedKLines;
        // The raw bars are written to preferences on every load, wrapped in a fresh KLineData.
        PreferenceHelper.getInstance(getContext()).putEncryptedString("k_linedata", new Gson().toJson(data));

        this.allKLines = new Gson().fromJson(json, KLineData.class).mKLineInfos;
        // Provisional; updateKLines recomputes it from the final window.
        mLastIndex = allKLines.size() - 1;
        // Read before regrouping because periodPositon picks the grouping; its fields are read
        // without a check, so the setting must already be saved.
        klineSetting = getKlineSetingInfor();
        if (klineSetting.periodPositon == 5) {
            this.allKLines = parseKLineData(toWeeklyJson(allKLines)).mKLineInfos;
        } else if (klineSetting.periodPositon == 6) {
            this.allKLines = parseKLineData(toMonthlyJson(allKLines)).mKLineInfos;
        } else if (klineSetting.periodPositon == 7) {
            this.allKLines = parseKLineData(toQuarterlyJson(allKLines)).mKLineInfos;
        }

        updateKLines();
    }


    /**
     * Requests older bars for the current contract after a drag ends. isLoading stays set until
     * message 111 or a rejected reply in handleKLineMessage clears it, or until no request is sent.
     */
    private void loadMoreKLines() {
        isLoading = true;
        // The contract comes from the hyinfo entry in spUtils; without one nothing is requested
        // and isLoading is cleared.
        ZxStockInfo mZxStockInfo = getCurStockInfo();
        if (mZxStockInfo == null) {
            isLoading = false;
            return;
        }
        KLineBean mKLineBean = new KLineBean();
        mKLineBean.code = mZxStockInfo.zqdm;
        mKLineBean.market = mZxStockInfo.market;
        klineSetting = getKlineSetingInfor();
        // Period 12 never requests older bars.
        if (klineSetting.period == 12) {
            isLoading = false;
            return;
        }
        // Periods 2 and 3 are requested as period 1, with 600 and 900 bars; appendKLines later
        // combines replies for these periods with the raw cache.
        if (klineSetting.period == 2) {
            mKLineBean.num = 600;
            mKLineBean.period = 1;
        } else if (klineSetting.period == 3) {
            mKLineBean.num = 900;
            mKLineBean.period = 1;
        } else {
            // Any other period is sent unchanged with 900 bars.
            mKLineBean.period = (byte) klineSetting.period;
            mKLineBean.num = 900;
        }
        try {
            // lastdate is the day before the first cached bar, derived through formatDate,
            // getDateDaysBefore and parseInt; cachedKLines.get(0) is taken as the oldest raw bar.
            String time1String = DateUtils.formatDate(cachedKLines.get(0).time);
            DebugLog.logDebug("时间1", "时间1:" + time1String);
            String time2String = DateUtils.getDateDaysBefore(1, time1String);
            DebugLog.logDebug("时间2", "时间2:" + time2String);
            mKLineBean.lastdate = Integer.parseInt(time2String);
            // The handler is registered on mHqNet while the request itself goes through mHqNet1.
            if (handler == null) {
                initHandler();
            }
            app.mHqNet.setHandler(handler);
            QuoteRequests.requestKLineDefault(app.mHqNet1, mKLineBean);
        } catch (Exception e) {
            isLoading = false;
            e.printStackTrace();
        }
    }

    /**
     * Serializes the list inside the shared klineData wrapper, which keeps a reference to the list
     * after the call.
     */
    public String toKLineJson(List<KLineInfo> dayKList) {
        this.klineData.mKLineInfos = dayKList;
        return new Gson().toJson(this.klineData);
    }

    /**
     * Current contract parsed from the hyinfo entry, or null when that entry is empty or missing.
     */
    public ZxStockInfo getCurStockInfo() {
        String str = app.spUtils.getString2("hyinfo");
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        return new Gson().fromJson(str, ZxStockInfo.class);
    }

    /**
     * Paints layers back to front: the KLineBgView background, price labels, sub-chart axis label
     * and title, candles, the sub-chart, the six average lines, their labels, and the crosshair
     * last so it lies on top.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawYLabels(canvas);
        drawIndicatorLabels(canvas);
        drawIndicatorTitle(canvas);
        drawKLines(canvas);
        // Averages are recomputed on each frame from the current startPos and settings, after the
        // candles and before the lines that use them.
        updateMaValues();
        drawIndicator(canvas);
        drawMaLine(canvas, ma1Values, resources.getColor(R.color.ql_kline_1));
        drawMaLine(canvas, ma2Values, resources.getColor(R.color.ql_kline_2));
        drawMaLine(canvas, ma3Values, resources.getColor(R.color.ql_kline_3));
        drawMaLine(canvas, ma4Values, resources.getColor(R.color.ql_kline_4));
        drawMaLine(canvas, ma5Values, resources.getColor(R.color.ql_kline_5));
        drawMaLine(canvas, ma6Values, resources.getColor(R.color.ql_kline_6));

        drawMaLabels(canvas);
        if (isTouchCrosshair) {
            drawCrosshair(canvas);
        }
    }

    private void drawKLines(Canvas canvas) {

        // Nothing to draw until updateKLines has set a window.
        if (visibleKLines.size() == 0) {
            return;
        }
        Paint paintKLine = new Paint();
        paintKLine.setAntiAlias(true);
        paintKLine.setStrokeWidth(2f);
        paintKLine.setStyle(Paint.Style.FILL);

        //Y轴坐标系的实际值
        float kLineMaxY = 0;
        float kLineMinY = 0;
        float kEffectiveY = 0;

        int maxkpos = 0;
        int minkpos = 0;

        // 一屏当中的K线最高价和最低价之差
        int priceBetween = maxHigh - minLow;
        // Finds the bars holding the screen's highest high and lowest low; on ties the later bar
        // wins because each match overwrites the index.
        for (int i = 0; i < visibleKLines.size(); i++) {
            KLineInfo kLine = visibleKLines.get(i);

            if (maxHigh == kLine.high) {
                maxkpos = i;
            }
            if (minLow == kLine.low) {
                minkpos = i;
            }
        }

        // Settings are re-read on every frame, so a changed price-tag switch shows on the next
        // draw.
        klineSetting = new Gson().fromJson(PreferenceHelper.getInstance(getContext()).getString2("k_setingdata"), KlineSetingInfor.class);

        int i = 0;
        for (KLineInfo kLine : visibleKLines) {

            // Prices map downward from mainTop: y = mainTop + mainHeight * (maxHigh - price) /
            // (maxHigh - minLow). With mainTop 40, mainHeight 600, maxHigh 1200 and minLow 600, a
            // price of 1000 lands at 40 + 1 * 200 = 240.
            kEffectiveY = KLineBgView.mainHeight;
            // Rising or unchanged bars use the up color with the body's top at close and bottom at
            // open; falling bars swap the two.
            if (kLine.open <= kLine.close) {
                paintKLine.setColor(resources.getColor(R.color.ql_price_up_column));
                kLineMaxY = kEffectiveY / priceBetween * (maxHigh - kLine.close) + mainTop;
                kLineMinY = mainTop + kEffectiveY / priceBetween * (maxHigh - kLine.open);
            } else {
                paintKLine.setColor(resources.getColor(R.color.ql_price_down_column));
                kLineMaxY = kEffectiveY / priceBetween * (maxHigh - kLine.open) + mainTop;
                kLineMinY = mainTop + kEffectiveY / priceBetween * (maxHigh - kLine.close);
            }

            // Slot i spans from chartLeft + i * (itemWidth + itemGap) + itemGap to itemWidth
            // further right, leaving the gap on each bar's left.
            float left = chartLeft + (itemWidth + itemGap)
                    * i + itemGap;
            float right = chartLeft
                    + (itemWidth + itemGap) * i + itemWidth
                    + itemGap;

            // An unchanged bar, or a body so thin that the integer quotient range / (open - close)
            // exceeds 100, is drawn as a single line; with a range of 1000 and open - close of 9
            // the quotient is 111.
            if (kLine.open == kLine.close || (priceBetween / (kLine.open - kLine.close) > 100)) {
                canvas.drawLine(left, kLineMaxY, right, kLineMaxY, paintKLine);
            } else {
                canvas.drawRect(left, kLineMaxY, right, kLineMinY, paintKLine);
            }

            // The wick runs through the body's center from high to low.
            float x = right - itemWidth / 2;
            float yMin = mainTop + kEffectiveY / priceBetween * (maxHigh - kLine.high);
            float yMax = mainTop + kEffectiveY / priceBetween * (maxHigh - kLine.low);
            canvas.drawLine(x, yMin, x, yMax, paintKLine);

            // Price tags are drawn only when the saved isSetingPoint flag is "1", and only on the
            // bars holding the screen's extremes.
            if (klineSetting.isSetingPoint.equals("1")) {

                if (maxkpos == i) {
                    // Bars in the right half of a screen of at least 10 bars get their tag
                    // pointing left (positions 2 and 4) so the text stays inside the chart; others
                    // point right. The high tag leans down from the high and the low tag up from
                    // the low, 40 px across and 10 px vertically.
                    if (i >= visibleKLines.size() / 2 && visibleKLines.size() >= 10) {

                        drawPriceTag(canvas, x, yMin, x - 40, yMin + 10,
                                DecimalUtil.formatPrice(visibleKLines.get(maxkpos).high, priceDigits, priceDigits),
                                2);

                    } else {

                        drawPriceTag(canvas, x, yMin, x + 40, yMin + 10,
                                DecimalUtil.formatPrice(visibleKLines.get(maxkpos).high, priceDigits, priceDigits),
                                1);
                    }
                }
                if (minkpos == i) {
                    if (i >= visibleKLines.size() / 2 && visibleKLines.size() >= 10) {

                        drawPriceTag(canvas, x, yMax, x - 40, yMax - 10,
                                DecimalUtil.formatPrice(visibleKLines.get(minkpos).low, priceDigits, priceDigits),
                                4);

                    } else {

                        drawPriceTag(canvas, x, yMax, x + 40, yMax - 10,
                                DecimalUtil.formatPrice(visibleKLines.get(minkpos).low, priceDigits, priceDigits),
                                3);
                    }
                }
            }

            i++;

        }

    }

    /**
     * Draws the sub-chart chosen by indicatorType from the arrays and range computeIndicator
     * prepared, so computeIndicator must have run for the same indicatorType and window first.
     * Values map upward from indicatorBottom: y = indicatorBottom - (value - indicatorMin) *
     * indicatorHeight / (indicatorMax - indicatorMin).
     */
    private void drawIndicator(Canvas canvas) {

        if (visibleKLines.size() == 0) {
            return;
        }

        Paint paintLine = new Paint();
        paintLine.setAntiAlias(true);

        //Y轴坐标系的实际值
        float lineMaxY = 0;
        float lineMinY = 0;
        float lineVolEffectiveY = 0;

        // 一屏当中的副图最大值和最小值之差
        float indicatorDiff = indicatorMax - indicatorMin;

        // 最后一个点的X坐标值
        float lastPointX = 0;
        float lastPointY = 0;
        float firstPointX = 0;

        Path mPath;

        //每单位指标值对应的高度
        float heightValue = KLineBgView.indicatorHeight / indicatorDiff;

        switch (indicatorType) {
            // Volume bars use the candle colors and grow from indicatorBottom; since indicatorMin
            // is 0, the top is indicatorTop + (indicatorMax - volume_s) * indicatorHeight /
            // indicatorMax, so with a maximum of 5000, height 200 and volume 2500 a bar is 100 px
            // tall.
            case 0://成交量
                paintLine.setStrokeWidth(2);
                paintLine.setStyle(Paint.Style.FILL);
                int num = 0;
                for (KLineInfo kLine : visibleKLines) {
                    if (kLine.open <= kLine.close) {
                        paintLine.setColor(resources.getColor(R.color.ql_price_up_column));
                    } else {
                        paintLine.setColor(resources.getColor(R.color.ql_price_down_column));
                    }
                    lineVolEffectiveY = KLineBgView.indicatorTop + (indicatorMax - kLine.volume_s) * heightValue;
                    // The x range equals the candle slot, chartLeft + itemWidth * num + itemGap *
                    // (num + 1), so each volume bar sits under its candle.
                    canvas.drawRect(chartLeft + itemWidth * num + itemGap * (num + 1),
                            lineVolEffectiveY,
                            chartLeft + itemWidth * (num + 1) + itemGap * (num + 1),
                            KLineBgView.indicatorBottom, paintLine);
                    num = num + 1;
                }
                break;
            case 1://MACD
                //副图的起始值
                firstPointX = chartLeft + 0 * (itemGap + itemWidth)
                        + itemWidth / 2;
                // Adding 0.5 before the int cast rounds the pixel offset to the nearest whole
                // pixel, since the offset is not negative inside the range.
                lineMaxY = KLineBgView.indicatorBottom - (int) ((difValues[startPos + 0] - indicatorMin)
                        * KLineBgView.indicatorHeight / indicatorDiff + 0.5);
                // lineMinY is the y of value 0, the baseline for the histogram below;
                // computeIndicator keeps 0 inside the MACD range.
                lineMinY = KLineBgView.indicatorBottom - (int) ((0 - indicatorMin)
                        * KLineBgView.indicatorHeight / indicatorDiff + 0.5);
                lineVolEffectiveY = lineMaxY;

                //0轴虚线
                mPath = new Path();
                // The dashed zero line is drawn only when zero lies strictly inside the sub-chart
                // area.
                if (lineMinY > (KLineBgView.indicatorTop)
                        && lineMinY < (KLineBgView.indicatorBottom)) {
                    paintLine.setAntiAlias(false);
                    paintLine.setColor(Color.GRAY);
                    paintLine.setStyle(Paint.Style.STROKE);
                    paintLine.setPathEffect(new DashPathEffect(new float[]{4.0F, 4.0F, 4.0F, 4.0F}, 0.0F));
                    mPath.moveTo(chartLeft, lineMinY);
                    mPath.lineTo(chartLeft + chartWidth, lineMinY);
                    canvas.drawPath(mPath, paintLine);
                }

                lastPointX = firstPointX;
                lastPointY = lineVolEffectiveY;

                // DIF线
                mPath = new Path();
                paintLine.setAntiAlias(true);
                mPath.moveTo(lastPointX, lastPointY);
                // Each later point moves one slot right; the loop reads difValues up to startPos +
                // showCount - 1, the last visible bar.
                for (int i = 1; i < showCount; i++) {
                    lastPointX += itemWidth + itemGap;

                    //Y轴的坐标点
                    lineVolEffectiveY = KLineBgView.indicatorBottom - (int) ((difValues[startPos + 0 + i] - indicatorMin)
                            * KLineBgView.indicatorHeight / indicatorDiff + 0.5);

                    mPath.lineTo(lastPointX, lineVolEffectiveY);
                }

                paintLine.setColor(Color.BLUE);
                paintLine.setPathEffect(new CornerPathEffect(3));
                paintLine.setStyle(Paint.Style.STROKE);
                paintLine.setStrokeWidth(2);
                canvas.drawPath(mPath, paintLine);

                // DEA restarts at the first slot center with its own first value.
                firstPointX = chartLeft + 0 * (itemGap + itemWidth)
                        + itemWidth / 2;
                lineVolEffectiveY = KLineBgView.indicatorBottom - (int) ((deaValues[startPos + 0] - indicatorMin)
                        * KLineBgView.indicatorHeight / indicatorDiff + 0.5);

                lastPointX = firstPointX;
                lastPointY = lineVolEffectiveY;

                // DEA线
                mPath = new Path();
                mPath.moveTo(lastPointX, lastPointY);
                for (int i = 1; i < showCount; i++) {
                    lastPointX += itemWidth + itemGap;

                    //Y轴的坐标点
                    lineVolEffectiveY = KLineBgView.indicatorBottom - (int) ((deaValues[startPos + 0 + i] - indicatorMin)
                            * KLineBgView.indicatorHeight / indicatorDiff + 0.5);
                    mPath.lineTo(lastPointX, lineVolEffectiveY);
                }
                paintLine.setColor(Color.MAGENTA);
                paintLine.setStyle(Paint.Style.STROKE);
                paintLine.setStrokeWidth(2);
                canvas.drawPath(mPath, paintLine);


                //MACD柱形图
                paintLine.setAntiAlias(false);
                lastPointX = chartLeft + 0 * (itemGap + itemWidth)
                        + itemWidth / 2;
                for (int i = 0; i < showCount; i++) {

                    // The histogram value is twice DIF minus DEA, drawn as a vertical line from
                    // the zero baseline, in the up color when positive.
                    float difToDea = (difValues[startPos + 0 + i] - deaValues[startPos + 0 + i]) * 2;

                    lineVolEffectiveY = KLineBgView.indicatorBottom - (int) ((difToDea - indicatorMin)
                            * KLineBgView.indicatorHeight / indicatorDiff + 0.5);

                    if (difToDea > 0) {
                        paintLine.setColor(resources.getColor(R.color.ql_price_up_column));
                    } else {
                        paintLine.setColor(resources.getColor(R.color.ql_price_down_column));
                    }
                    paintLine.setStrokeWidth(2);
                    canvas.drawLine(lastPointX, lineMinY, lastPointX, lineVolEffectiveY, paintLine);
                    lastPointX += itemWidth + itemGap;
                }

                break;
            // K, D and J are drawn from the long fixed-point arrays with the shared indicatorMin
            // and indicatorMax range; K starts at chartLeft, D and J half a bar width further
            // right.
            case 2: // KDJ

                //第一个k点的位置
                lastPointX = chartLeft;
                lastPointY = KLineBgView.indicatorBottom - (int) ((kValues[startPos] - indicatorMin) * heightValue + 0.5);
                firstPointX = lastPointX;
                Path kPath = new Path();
                kPath.moveTo(lastPointX, lastPointY);
                for (int i = 1; i < showCount; i++) {
                    lastPointX += itemWidth + itemGap;
                    lastPointY = KLineBgView.indicatorBottom - (int) ((kValues[startPos + i] - indicatorMin) * heightValue + 0.5);
                    kPath.lineTo(lastPointX, lastPointY);
                }
                paintLine.setAntiAlias(true);
                paintLine.setStrokeWidth(2);
                paintLine.setColor(Color.BLACK);
                paintLine.setPathEffect(new CornerPathEffect(3));
                paintLine.setStyle(Paint.Style.STROKE);
                canvas.drawPath(kPath, paintLine);


                //第一个d点的位置
                lastPointX = firstPointX + itemWidth / 2;
                lastPointY = KLineBgView.indicatorBottom - (int) ((dValues[startPos] - indicatorMin) * heightValue + 0.5);
                Path dPath = new Path();
                dPath.moveTo(lastPointX, lastPointY);
                for (int i = 1; i < showCount; i++) {
                    lastPointX += itemWidth + itemGap;
                    lastPointY = KLineBgView.indicatorBottom - 1 - (int) ((dValues[startPos + i] - indicatorMin) * heightValue + 0.5);
                    dPath.lineTo(lastPointX, lastPointY);
                }
                paintLine.setColor(Color.BLUE);
                paintLine.setStrokeWidth(2);
                paintLine.setStyle(Paint.Style.STROKE);
                canvas.drawPath(dPath, paintLine);

                //第一个J点的位置
                lastPointX = firstPointX + itemWidth / 2;
                lastPointY = KLineBgView.indicatorBottom - (int) ((jValues[startPos] - indicatorMin) * heightValue + 0.5);
                Path jPath = new Path();
                jPath.moveTo(lastPointX, lastPointY);
                for (int i = 1; i < showCount; i++) {
                    lastPointX += itemWidth + itemGap;
                    lastPointY = KLineBgView.indicatorBottom - (int) ((jValues[startPos + i] - indicatorMin) * heightValue + 0.5);
                    jPath.lineTo(lastPointX, lastPointY);
                }
                paintLine.setColor(Color.MAGENTA);
                paintLine.setStrokeWidth(2);
                paintLine.setStyle(Paint.Style.STROKE);
                canvas.drawPath(jPath, paintLine);
                break;
            // Two RSI lines in blue and magenta; points whose y falls outside the sub-chart are
            // skipped and the path joins the next in-range point directly, so clipped stretches
            // become straight segments.
            case 3: // RSI
                int[] colorList = {Color.BLUE, Color.MAGENTA};

                for (int i = 0; i < 2; i++) {
                    lastPointX = chartLeft + itemWidth / 2;
                    mPath = new Path();
                    boolean isFirstPoint = true;
                    for (int j = 0; j < showCount; j++) {
                        lastPointY = KLineBgView.indicatorBottom - (int) ((rsiValues[i][startPos + j] - rsiMin)
                                * KLineBgView.indicatorHeight / (rsiMax - rsiMin) + 0.5);
                        if (lastPointY >= KLineBgView.indicatorTop && lastPointY <= KLineBgView.indicatorBottom) {
                            if (isFirstPoint) {
                                isFirstPoint = false;
                                mPath.moveTo(lastPointX, lastPointY);
                            } else {
                                mPath.lineTo(lastPointX, lastPointY);
                            }
                        }
                        lastPointX += itemWidth + itemGap;
                    }

                    paintLine.setAntiAlias(true);
                    //线条颜色
                    paintLine.setColor(colorList[i]);
                    paintLine.setPathEffect(new CornerPathEffect(3));
                    paintLine.setStrokeWidth(2);
                    paintLine.setStyle(Paint.Style.STROKE);

                    canvas.drawPath(mPath, paintLine);
                }


                break;
            default:
                break;
        }
    }

    /**
     * 计算副图当前指标的数据
     */
    private void computeIndicator() {
        // Recomputes the selected sub-chart for the whole series, then its range over startPos to
        // startPos + showCount - 1, the title entries for one bar and a midpoint axis label. All
        // series are full length, so the window can start anywhere.
        switch (indicatorType) {
            case 0: {
                // Refills visibleKLines from allKLines for the same window that updateKLines used.
                visibleKLines.clear();
                for (int pos = startPos; pos < startPos + showCount && pos <= totalCount - 1; pos++) {
                    visibleKLines.add(allKLines.get(pos));
                }
                // The volume range starts at 0, so bar heights are proportional to volume.
                indicatorMin = 0.0f;
                indicatorMax = visibleKLines.get(0).volume_s;
                for (KLineInfo info : visibleKLines) {
                    indicatorMax = Math.max(indicatorMax, info.volume_s);
                    indicatorMin = Math.min(indicatorMin, info.volume_s);
                }
                indicatorItems.clear();
                int color = ThemeManager.getInstance().getColor(R.color.ql_text_main);
                // Same bar as getCurrentKLine: selectedIndex is 1-based while mLastIndex is
                // 0-based.
                int index = !isTouchCrosshair ? mLastIndex : selectedIndex - 1;
                indicatorItems.add(new IndicatorItem(color, "成交量",
                        VolumeFormatter.format(allKLines.get(index).volume_s, 1)));
                indicatorLabels.clear();
                // The axis label is the midpoint of the range, halved term by term.
                indicatorLabels.add(VolumeFormatter.format((long) (indicatorMax / 2.0f + indicatorMin / 2.0f), 1));
                break;
            }
            case 1: {
                int max = Math.max(12, 26);
                float[] shortEmas = new float[totalCount];
                float[] longEmas = new float[totalCount];
                deaValues = new float[totalCount];
                difValues = new float[totalCount];
                // Both EMA arrays start as copies of the closes; after KLineMath.calculateEma runs
                // over them with periods 12 and 26, they are read as the two EMAs.
                for (int k = 0; k < totalCount; k++) {
                    shortEmas[k] = allKLines.get(k).close;
                    longEmas[k] = allKLines.get(k).close;
                }
                KLineMath.calculateEma(shortEmas, totalCount, 12, priceDigits);
                KLineMath.calculateEma(longEmas, totalCount, 26, priceDigits);
                for (int k = 0; k < totalCount; k++) {
                    // DIF is the short EMA minus the long EMA for every bar.
                    difValues[k] = shortEmas[k] - longEmas[k];
                }
                // DEA starts as a copy of DIF and is smoothed with a 9-period signal EMA, leaving
                // difValues untouched.
                System.arraycopy(difValues, 0, deaValues, 0, totalCount);
                KLineMath.calculateSignalEma(deaValues, totalCount, 9);
                Math.max(max - startPos, 0);
                // The range starts at 0 on both sides, so zero is always inside it and the
                // histogram baseline stays within the sub-chart.
                indicatorMax = 0.0f;
                indicatorMin = 0.0f;
                for (int k = 0; k < showCount; k++) {
                    float dif = difValues[startPos + k];
                    indicatorMax = Math.max(indicatorMax, dif);
                    indicatorMin = Math.min(indicatorMin, dif);
                }
                Math.max(max + 9 - startPos, 0);
                // DEA and the histogram value 2 * (DIF - DEA) widen the same range.
                for (int k = 0; k < showCount; k++) {
                    float dea = deaValues[startPos + k];
                    indicatorMax = Math.max(indicatorMax, dea);
                    indicatorMin = Math.min(indicatorMin, dea);
                    float macd = (difValues[startPos + k] - deaValues[startPos + k]) * 2.0f;
                    indicatorMax = Math.max(indicatorMax, macd);
                    indicatorMin = Math.min(indicatorMin, macd);
                }
                // An all-zero window would give a zero span and a division by zero in
                // drawIndicator, so the span is forced to 100.
                if (indicatorMax <= indicatorMin) {
                    indicatorMax = indicatorMin + 100.0f;
                }
                indicatorItems.clear();
                int index = !isTouchCrosshair ? mLastIndex : selectedIndex - 1;
                // Title values are formatted with priceDigits through formatFloatScaled at the
                // selected or last visible bar.
                indicatorItems.add(new IndicatorItem(Color.BLACK, "MACD(12,26,9)  D",
                        DecimalUtil.formatFloatScaled(difValues[index], priceDigits, priceDigits)));
                indicatorItems.add(new IndicatorItem(Color.BLUE, "M",
                        DecimalUtil.formatFloatScaled(deaValues[index], priceDigits, priceDigits)));
                indicatorItems.add(new IndicatorItem(Color.MAGENTA, "D-M",
                        DecimalUtil.formatFloatScaled((difValues[index] - deaValues[index]) * 2.0f, priceDigits, priceDigits)));
                indicatorLabels.clear();
                // Midpoint label, truncated to int before formatting with 2 as the last argument.
                indicatorLabels.add(DecimalUtil.formatPrice((float) (int) (indicatorMax / 2.0f + indicatorMin / 2.0f), priceDigits, 2));
                break;
            }
            case 2: {
                // KDJ uses long fixed-point values: RSV is (close - lowest low) * 1,000,000 /
                // (highest high - lowest low) over the last 9 bars.
                rsvValues = new long[totalCount];
                kValues = new long[totalCount];
                dValues = new long[totalCount];
                jValues = new long[totalCount];
                for (int k = 0; k < totalCount; k++) {
                    int high = allKLines.get(k).high;
                    int low = allKLines.get(k).low;
                    //取最近9根K线的最高价和最低价
                    int count = Math.min(k, 8);
                    for (int m = 0; m < count; m++) {
                        int prev = k - m - 1;
                        high = Math.max(high, allKLines.get(prev).high);
                        low = Math.min(low, allKLines.get(prev).low);
                    }
                    int range = high - low;
                    if (range > 0) {
                        // Example: highest 120, lowest 100 and close 115 give 15 * 1,000,000 / 20
                        // = 750000, that is 75 percent.
                        rsvValues[k] = (allKLines.get(k).close - low) * 100L * 10000L / range;
                    } else {
                        // A flat range has no defined RSV and is set to 1000000, the top of the
                        // scale.
                        rsvValues[k] = 1000000L;
                    }
                }
                kValues[0] = rsvValues[0];
                for (int k = 1; k < totalCount; k++) {
                    // K is two thirds of the previous K plus one third of RSV, rounded by adding 1
                    // before integer division: previous K 600000 and RSV 750000 give (1200000 +
                    // 750000 + 1) / 3 = 650000.
                    kValues[k] = (kValues[k - 1] * 2L + rsvValues[k] + 1L) / 3L;
                }
                dValues[0] = kValues[0];
                for (int k = 1; k < totalCount; k++) {
                    // D smooths K the same way.
                    dValues[k] = (dValues[k - 1] * 2L + kValues[k] + 1L) / 3L;
                }
                for (int k = 0; k < totalCount; k++) {
                    // J = 3K - 2D, which can go below 0 or above 1,000,000.
                    jValues[k] = kValues[k] * 3L - dValues[k] * 2L;
                }
                // The maximum starts at 0 and the minimum at the first visible K, then both take
                // in K, D and J of every visible bar.
                indicatorMax = 0.0f;
                DebugLog.logDebug("KLineView", "startPos = " + startPos + ", K.length = " + kValues.length);
                indicatorMin = kValues[startPos];
                for (int k = 0; k < showCount; k++) {
                    indicatorMax = Math.max(indicatorMax, kValues[startPos + k]);
                    indicatorMax = Math.max(indicatorMax, dValues[startPos + k]);
                    indicatorMax = Math.max(indicatorMax, jValues[startPos + k]);
                    indicatorMin = Math.min(indicatorMin, kValues[startPos + k]);
                    indicatorMin = Math.min(indicatorMin, dValues[startPos + k]);
                    indicatorMin = Math.min(indicatorMin, jValues[startPos + k]);
                }
                indicatorItems.clear();
                int index = !isTouchCrosshair ? mLastIndex : selectedIndex - 1;
                // Title values are cast to int, then formatted with decimalDigits and priceDigits.
                indicatorItems.add(new IndicatorItem(Color.BLACK, "KDJ(9,3,3)  K",
                        DecimalUtil.formatPrice((float) (int) kValues[index], decimalDigits, priceDigits)));
                indicatorItems.add(new IndicatorItem(Color.BLUE, "D",
                        DecimalUtil.formatPrice((float) (int) dValues[index], decimalDigits, priceDigits)));
                indicatorItems.add(new IndicatorItem(Color.MAGENTA, "J",
                        DecimalUtil.formatPrice((float) (int) jValues[index], decimalDigits, priceDigits)));
                indicatorLabels.clear();
                indicatorLabels.add(DecimalUtil.formatPrice((float) (int) (indicatorMax / 2.0f + indicatorMin / 2.0f), decimalDigits, 2));
                break;
            }
            case 3: {
                // Two RSI periods, 6 and 12, share one pass over the price changes.
                int[] periods = {6, 12};
                rsiValues = new double[2][totalCount];
                long[] ups = new long[totalCount];
                long[] downs = new long[totalCount];
                long[][] smoothed = new long[2][totalCount];
                // lastClose starts at the first close, so the first bar's change is 0.
                int lastClose = allKLines.get(0).close;
                int k = 0;
                while (k < totalCount) {
                    int close = allKLines.get(k).close;
                    // Price changes are scaled by 10000; ups keeps only rises, while downs keeps
                    // the absolute change of every bar, rises included.
                    long diff = (close - lastClose) * 10000L;
                    ups[k] = Math.max(diff, 0L);
                    if (diff < 0L) {
                        diff = -diff;
                    }
                    downs[k] = diff;
                    k++;
                    lastClose = close;
                }
                for (int n = 0; n < 2; n++) {
                    // Each period starts from fresh copies of the raw changes before smoothing.
                    System.arraycopy(ups, 0, smoothed[0], 0, totalCount);
                    System.arraycopy(downs, 0, smoothed[1], 0, totalCount);
                    // Smoothed with KLineMath.calculateSma using the period and 1 as the last
                    // argument; the results are read back from the same arrays.
                    KLineMath.calculateSma(smoothed[0], totalCount, periods[n], 1);
                    KLineMath.calculateSma(smoothed[1], totalCount, periods[n], 1);
                    // The first bar has no change history and is fixed at 0.
                    rsiValues[n][0] = 0.0;
                    for (int m = 1; m < totalCount; m++) {
                        if (smoothed[1][m] > 0L) {
                            // RSI is smoothed rises over smoothed absolute change, times 1,000,000
                            // and rounded by adding half the divisor: 30 over 40 gives (30000000 +
                            // 20) / 40 = 750000, that is 75 on a 0 to 100 scale.
                            rsiValues[n][m] = (int) ((smoothed[0][m] * 1000000L + smoothed[1][m] / 2L) / smoothed[1][m]);
                        } else {
                            // With no movement at all the previous value is carried forward.
                            rsiValues[n][m] = rsiValues[n][m - 1];
                        }
                    }
                }
                // The range is seeded from the second visible bar of the first line; an index
                // error here is caught and printed.
                try {
                    rsiMax = rsiValues[0][startPos + 1];
                    rsiMin = rsiMax;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                for (int n = 0; n < 2; n++) {
                    // Both lines contribute from the second visible bar onward, matching the seed.
                    for (int m = 1; m < showCount; m++) {
                        double value = rsiValues[n][startPos + m];
                        rsiMax = Math.max(rsiMax, value);
                        rsiMin = Math.min(rsiMin, value);
                    }
                }
                // A flat window gets a span of 10000 so drawIndicator never divides by zero.
                if (rsiMax <= rsiMin) {
                    rsiMax = rsiMin + 10000.0;
                }
                // The axis always covers at least 200000 to 800000, that is 20 to 80 on the scale
                // where 1,000,000 is 100, and widens only when values leave that band.
                if (rsiMax < 800000.0) {
                    rsiMax = 800000.0;
                }
                if (rsiMin > 200000.0) {
                    rsiMin = 200000.0;
                }
                indicatorItems.clear();
                int index = !isTouchCrosshair ? mLastIndex : selectedIndex - 1;
                indicatorItems.add(new IndicatorItem(Color.BLACK, "RSI(" + periods[0] + "," + periods[1] + ")  RSI1",
                        DecimalUtil.formatPrice((float) (int) rsiValues[0][index], decimalDigits, priceDigits)));
                indicatorItems.add(new IndicatorItem(Color.BLUE, "RSI2",
                        DecimalUtil.formatPrice((float) (int) rsiValues[1][index], decimalDigits, priceDigits)));
                indicatorLabels.clear();
                // Midpoint label formatted with decimalDigits and 0 as the last argument.
                indicatorLabels.add(DecimalUtil.formatPrice((float) (int) (rsiMax / 2.0 + rsiMin / 2.0), decimalDigits, 0));
                break;
            }
            default:
                break;
        }
    }

    /**
     * 绘制最高价、最低价的标注
     * position：1 文字在终点右下，2 左下，3 右上，4 左上
     */
    protected void drawPriceTag(Canvas canvas, float startPointX,
                                float startPointY, float endPointX, float endPointY, String value, int position) {
        // Draws a leader line from the bar's extreme to the end point, then the value at a fixed
        // 30 px text size. Position 1 starts the text at the end point with its top there, 2 ends
        // it there at the same height, 3 starts it there with its baseline on the end point, and 4
        // ends it there on that baseline.
        Paint mPaint4 = new Paint();
        mPaint4.setAntiAlias(true);
        mPaint4.setStrokeWidth(2f);
        mPaint4.setStyle(Paint.Style.FILL);

        mPaint4.setColor(resources.getColor(R.color.notice_black));
        canvas.drawLine(startPointX, startPointY, endPointX, endPointY, mPaint4);

        mPaint4.setTextSize(30);
        Rect mTextBound = new Rect();
        char[] chars = value.toCharArray();
        // Measures the text so positions 2 and 4 can right-align it against the end point and
        // positions 1 and 2 can drop it by its height.
        mPaint4.getTextBounds("" + value, 0, chars.length, mTextBound);

        float width = mTextBound.width();
        float height = mTextBound.height();

        if (position == 1) {
            canvas.drawText(value, endPointX, endPointY + height, mPaint4);
        }

        if (position == 2) {
            canvas.drawText(value, endPointX - width, height + endPointY, mPaint4);
        }

        if (position == 3) {
            canvas.drawText(value, endPointX, endPointY, mPaint4);
        }

        if (position == 4) {
            canvas.drawText(value, endPointX - width, endPointY, mPaint4);
        }
    }

    /**
     * Draws the vertical dashed line through the selected bar from mainTop down to timeTop, plus a
     * date box at its foot, using the same x formula as updateIndicator.
     */
    private void drawCrosshair(Canvas canvas) {

        //画长按虚线
        Paint mPaint4 = new Paint();
        // Puts the whole view on a software layer on API 11 and above before the dashed line is
        // drawn.
        if (Build.VERSION.SDK_INT >= 11) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, mPaint4);
        }
        mPaint4.setColor(Color.GRAY);
        mPaint4.setStyle(Paint.Style.STROKE);
        mPaint4.setAntiAlias(true);
        mPaint4.setPathEffect(KLineBgView.dashEffect);

        float mdownX = selectedPos * (itemGap + itemWidth) - itemWidth / 2f + chartLeft;
        canvas.drawLine(mdownX, mainTop, mdownX, KLineBgView.timeTop, mPaint4);

        // Date of the bar returned by getCurrentKLine, the one at selectedIndex.
        String dateString = DateUtils.formatDate(getCurrentKLine().time);

        mPaint4.setStyle(Paint.Style.FILL);
        mPaint4.setColor(getResources().getColor(R.color.sub_text_orange));
        mPaint4.setAntiAlias(true);
        mPaint4.setTextSize(getResources().getDimension(R.dimen.text_coordinate));

        float stringwidth = mPaint4.measureText(dateString);
        float t = KLineBgView.timeTop;
        // In the right half of the screen, from slot 10 on, the box extends left of the line,
        // otherwise right, so the date stays inside the view; the box is the measured text width
        // plus 10 px wide.
        if (selectedPos >= visibleKLines.size() / 2 && selectedPos >= 10) {
            canvas.drawRoundRect(new RectF(mdownX - stringwidth - 10, t,
                    mdownX, getTextHeight(mPaint4) + t + 10), 10, 10, mPaint4);
            mPaint4.setColor(getResources().getColor(R.color.ql_txbj_lable));
            canvas.drawText(dateString, mdownX - stringwidth - 5,
                    KLineBgView.timeTop + getTextHeight(mPaint4), mPaint4);
        } else {
            canvas.drawRoundRect(new RectF(mdownX, t,
                    stringwidth + mdownX + 10, getTextHeight(mPaint4) + t + 10), 10, 10, mPaint4);
            mPaint4.setColor(getResources().getColor(R.color.ql_txbj_lable));
            canvas.drawText(dateString, mdownX + 5,
                    KLineBgView.timeTop + getTextHeight(mPaint4), mPaint4);
        }
    }

    public interface OnMoveListenerHolder {
    }

    /**
     * One sub-chart title entry, drawn as label:value in its color.
     */
    class IndicatorItem {
        public int color;
        public String label;
        public String value;

        public IndicatorItem(int color, String label, String value) {
            this.color = color;
            this.label = label;
            this.value = value;
        }
    }

    /**
     * Draws each sub-chart axis label at the left edge, centered in row i + 1 below indicatorTop;
     * with rowHeight 40 the single label's center sits 60 px below the sub-chart top.
     */
    private void drawIndicatorLabels(Canvas canvas) {
        if (indicatorLabels == null) {
            return;
        }

        Paint paint = new Paint();
        paint.setTextSize(textSize);
        paint.setAntiAlias(true);

        for (int i = 0; i < indicatorLabels.size(); i++) {
            float x1 = chartLeft;
            float y1 = KLineBgView.indicatorTop + (i + 1) * rowHeight + rowHeight / 2 + getTextHeight(paint) / 2 - 6;
            paint.setColor(Color.GRAY);
            canvas.drawText(indicatorLabels.get(i), x1, y1, paint);
        }
    }

    /**
     * Needs exactly the seven labels that updateKLines builds; label i is drawn at mainTop + i *
     * rowHeight, nudged by half the text height minus 6 px, so with rowHeight 100 the labels sit
     * 0, 100, up to 600 px below mainTop.
     */
    private void drawYLabels(Canvas canvas) {
        if (yLabels == null || yLabels.size() != 7) {
            return;
        }
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        paint.setAntiAlias(true);

        for (int i = 0; i < 7; i++) {
            float x = chartLeft;
            float y = mainTop + rowHeight * i + getTextHeight(paint) / 2 - 6;
            paint.setColor(Color.GRAY);
            canvas.drawText(yLabels.get(i), x, y, paint);
        }
    }

    /**
     * Writes the first and last visible dates at the left and right ends of the time row, then the
     * sub-chart title entries from left to right in their colors.
     */
    private void drawIndicatorTitle(Canvas canvas) {
        if (indicatorItems == null || indicatorItems.size() == 0) {
            return;
        }
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        paint.setAntiAlias(true);

        paint.setColor(Color.GRAY);
        float x = chartLeft;
        float y = KLineBgView.timeTop + getTextHeight(paint) + 2;
        canvas.drawText(DateUtils.formatDate(visibleKLines.get(0).time), x, y, paint);

        String strTime = DateUtils.formatDate(visibleKLines.get(visibleKLines.size() - 1).time);
        float tmpWidth = paint.measureText(strTime);
        // The last date is right-aligned by subtracting its measured width from viewWidth -
        // rightPadding.
        x = viewWidth - rightPadding - tmpWidth;
        canvas.drawText(strTime.trim(), x, y, paint);

        x = chartLeft + 1 + textPadding;
        for (int i = 0; i < indicatorItems.size(); i++) {
            paint.setColor(indicatorItems.get(i).color);
            // Each entry starts where the previous text ended plus i * 10 px, so the spacing
            // grows: 10 px before the second entry, 20 px before the third.
            float itemX = x + i * 10;
            canvas.drawText(indicatorItems.get(i).label + ":" + indicatorItems.get(i).value, itemX,
                    (float) (KLineBgView.timeTop + (bottomTextHeight + getTextHeight(paint) * 1.5) / 2.0) + 2, paint);
            x = itemX + getTextWidth(paint, indicatorItems.get(i).label + ":" + indicatorItems.get(i).value);
        }

    }

    /**
     * Rebuilds the six average lists for the current window: the n-th opened period from
     * getOpenItemList goes to list n through KLineMath.calculateMA(allKLines, period, startPos,
     * showCount). Lists beyond the number of opened periods stay empty, and drawMaLine skips empty
     * lists.
     */
    private void updateMaValues() {
        ma1Values.clear();
        ma2Values.clear();
        ma3Values.clear();
        ma4Values.clear();
        ma5Values.clear();
        ma6Values.clear();

        // Entries are period lengths stored as text; a non-numeric entry would throw
        // NumberFormatException from parseInt.
        List<String> openList = getOpenItemList();

        // No opened averages leaves all six lists empty, which also hides the MA labels.
        if (openList == null || openList.size() <= 0) {
            return;
        }

        for (int i = 0; i < openList.size(); i++) {

            switch (i) {
                case 0:
                    ma1Values = KLineMath.calculateMA(allKLines, Integer.parseInt(openList.get(0)), startPos, showCount);
                    break;
                case 1:
                    ma2Values = KLineMath.calculateMA(allKLines,
                            Integer.parseInt(openList.get(1)), startPos,
                            showCount);
                    break;
                case 2:
                    ma3Values = KLineMath.calculateMA(allKLines,
                            Integer.parseInt(openList.get(2)), startPos,
                            showCount);
                    break;
                case 3:
                    ma4Values = KLineMath.calculateMA(allKLines,
                            Integer.parseInt(openList.get(3)), startPos,
                            showCount);
                    break;
                case 4:
                    ma5Values = KLineMath.calculateMA(allKLines,
                            Integer.parseInt(openList.get(4)), startPos,
                            showCount);
                    break;
                case 5:
                    ma6Values = KLineMath.calculateMA(allKLines,
                            Integer.parseInt(openList.get(5)), startPos,
                            showCount);
                    break;

            }
        }


    }

    /**
     * Connects the points of one average across the bar slots in the given color. Point i sits at
     * the center of slot i, chartLeft + (i + 1) * (itemWidth + itemGap) - itemWidth / 2, and uses
     * the candle price mapping.
     */
    private void drawMaLine(Canvas canvas, List<KLineMA> drawLineDatas, int dotColor) {

        if (drawLineDatas == null || drawLineDatas.size() == 0) {
            return;
        }

        Paint paintPath = new Paint();
        paintPath.setPathEffect(new CornerPathEffect(2));
        paintPath.setAntiAlias(true);
        paintPath.setStyle(Paint.Style.STROKE);
        paintPath.setStrokeWidth(2);
        paintPath.setColor(dotColor);

        int point_cout = 0;
        boolean isStartPoint = true;
        Path mPath = new Path();
        float drawHeight = KLineBgView.mainHeight;

        int priceBetween = maxHigh - minLow;
        for (KLineMA kLineMA : drawLineDatas) {
            float pointX = chartLeft
                    + (point_cout + 1) * (itemWidth + itemGap)
                    - itemWidth / 2f;
            float pointY_minLow = mainTop + drawHeight / priceBetween * (maxHigh - kLineMA.MA);

            // Points not marked isShow, or outside the visible price range, are left out, and the
            // path joins the next included point directly.
            if (kLineMA.isShow && kLineMA.MA >= minLow && kLineMA.MA <= maxHigh) {
                if (isStartPoint) {
                    isStartPoint = false;
                    mPath.moveTo(pointX, pointY_minLow);
                } else {
                    mPath.lineTo(pointX, pointY_minLow);
                }
            }
            point_cout++;
        }

        canvas.drawPath(mPath, paintPath);
    }

    /**
     * Merges a reply of older bars in front of the current series, on the worker thread started by
     * handleKLineMessage. New bars come first; for periods 2, 3 and 12 the raw cached bars up to
     * the current first bar follow them. The result is prepended to allKLines or, for
     * periodPositon 5 or 6, regrouped with the existing grouped bars; the raw cache is extended
     * and saved, and message 111 hands the redraw back.
     */
    public void appendKLines(String json) {
        // Oldest bar currently drawn; for grouped series this is a merged bar carrying its group's
        // last time.
        KLineInfo firstKLine = allKLines.get(0);
        List<KLineInfo> list = new ArrayList<>();
        list.addAll(new Gson().fromJson(json, KLineData.class).mKLineInfos);
        klineSetting = getKlineSetingInfor();
        int period = klineSetting.period;
        if (period == 2 || period == 3 || period == 12) {
            //在缓存数据中找到当前第一根K线的位置
            int i = 0;
            // Looks for the raw cached bar with the same time as the first drawn bar; if none
            // matches, only the first cached bar is used.
            while (i < cachedKLines.size() && firstKLine.time != cachedKLines.get(i).time) {
                i++;
            }
            if (i >= cachedKLines.size()) {
                i = 0;
            }
            // Cached bars 0 to i follow the new ones in order, so the combined list runs from the
            // fetched bars up to the current first drawn bar.
            for (int k = 0; k <= i; k++) {
                DebugLog.logDebug("数据mTotalKLinesOfBefor",
                        "数据mTotalKLinesOfBefor:" + new Gson().toJson(cachedKLines));
                list.add(cachedKLines.get(k));
            }
        }
        // The JSON round trip gives new objects, so later changes to mKLineInfos do not touch list
        // or the cache.
        List<KLineInfo> mKLineInfos = parseKLineData(toKLineJson(list)).mKLineInfos;
        int periodPositon = klineSetting.periodPositon;
        // Ungrouped series simply put the merged older bars in front of allKLines.
        if (periodPositon != 5 && periodPositon != 6 && periodPositon != 7) {
            mKLineInfos.addAll(allKLines);
            allKLines = parseKLineData(toKLineJson(mKLineInfos)).mKLineInfos;
        } else {
            List<KLineInfo> currentKLines = parseKLineData(toKLineJson(allKLines)).mKLineInfos;
            // The oldest grouped bar is dropped and the new bars are grouped, joined with the
            // remaining grouped bars and grouped again, so neighbouring bars that fall in the same
            // week or month merge.
            currentKLines.remove(0);
            if (klineSetting.periodPositon == 5) {
                List<KLineInfo> merged = parseKLineData(toWeeklyJson(mKLineInfos)).mKLineInfos;
                merged.addAll(currentKLines);
                allKLines = parseKLineData(toWeeklyJson(merged)).mKLineInfos;
            } else if (klineSetting.periodPositon == 6) {
                List<KLineInfo> merged = parseKLineData(toMonthlyJson(mKLineInfos)).mKLineInfos;
                merged.addAll(currentKLines);
                allKLines = parseKLineData(toMonthlyJson(merged)).mKLineInfos;
            }
        }
        // The raw cache grows by the reply's bars in front of the old cache and is saved encrypted
        // under k_linedata.
        KLineData data = new Gson().fromJson(json, KLineData.class);
        data.mKLineInfos.addAll(cachedKLines);
        cachedKLines = parseKLineData(new Gson().toJson(data)).mKLineInfos;
        KLineData cacheData = new KLineData();
        cacheData.mKLineInfos = cachedKLines;
        PreferenceHelper.getInstance(getContext()).putEncryptedString("k_linedata", new Gson().toJson(cacheData));
        // updateKLines and the isLoading reset run on the handler's thread through message 111.
        handler.sendEmptyMessage(111);
    }

    /**
     * Shifts the window by one bar: a non-negative distance moves back toward older bars until the
     * window reaches the first bar, a negative one moves forward until moveNum is 0. With 100 bars
     * and 45 shown, moveNum stops at 55.
     */
    private void scroll(float distance) {
        if (distance >= 0.0F) {
            DebugLog.logInfo("moveNum:" + moveNum + " total len:" + allKLines.size() + " show len:" + showCount);
            if (moveNum < allKLines.size() - showCount) {
                moveNum++;
            }
        } else {
            if (moveNum <= 0) {
                return;
            }
            moveNum--;
        }
        if (moveNum >= 0) {
            updateKLines();
        }
    }

    /**
     * Cancels and drops the loading dialog if one exists; any exception from the dialog is printed
     * and swallowed.
     */
    public void dismissLoading() {
        try {
            if (loadingDialog != null) {
                loadingDialog.cancel();
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty text shows nothing; otherwise a single-button dialog with no detail.
     */
    public void showMessage(String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        showDialog(message, "", true);
    }

    /**
     * Closes the currently shared dialog, then creates and shows a new one whose buttons both
     * dismiss it; failures while showing are logged under TAG.
     */
    public void showDialog(String message, String detail, boolean singleButton) {
        try {
            if (dialogUtils != null && dialogUtils.isShowing()) {
                dialogUtils.cancel();
                dialogUtils.dismiss();
                dialogUtils = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            dialogUtils = new DialogUtils(getContext(), message, detail, null, singleButton);
            dialogUtils.show();
            dialogUtils.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    KLineView.dialogUtils.dismiss();
                }

                @Override
                public void onClickOk() {
                    KLineView.dialogUtils.dismiss();
                }
            });
        } catch (Exception e) {
            DebugLog.logError(TAG, "DialogShow--->" + e.toString());
        }
    }

    /**
     * A what 100, arg1 32 message carrying KLineData with pagerId 99 is the older-bar reply: it is
     * dropped if any of its bars already exists in the raw cache, otherwise appendKLines runs on a
     * new thread. Message 111 from appendKLines rebuilds the layout. isLoading is cleared for
     * duplicate, empty and 111 outcomes.
     */
    public void handleKLineMessage(Message message) {
        DebugLog.logInfo(TAG, "what:" + message.what + " arg1:" + message.arg1);
        int what = message.what;
        if (what == 100) {
            if (message.arg1 == 32) {
                Object obj = message.obj;
                if (obj instanceof KLineData) {
                    KLineData data = (KLineData) obj;
                    // Replies with another pagerId return here without touching isLoading.
                    if (data.pagerId != 99) {
                        return;
                    }
                    if (data != null) {
                        List<KLineInfo> mKLineInfos = data.mKLineInfos;
                        if (mKLineInfos != null && mKLineInfos.size() != 0) {
                            // Serialized before the thread starts, so the worker works from text
                            // rather than from the message object.
                            final String json = new Gson().toJson(data);
                            //已有的K线不再追加
                            for (int i = 0; i < cachedKLines.size(); i++) {
                                for (int k = 0; k < data.mKLineInfos.size(); k++) {
                                    if (data.mKLineInfos.get(k) != null && data.mKLineInfos.get(k).time == cachedKLines.get(i).time) {
                                        isLoading = false;
                                        return;
                                    }
                                }
                            }
                            // appendKLines parses and regroups the whole series, so it runs off
                            // the handler thread and reports back with message 111.
                            new Thread() {
                                @Override
                                public void run() {
                                    KLineView.this.appendKLines(json);
                                }
                            }.start();
                            return;
                        }
                    }
                    // Empty or missing bars end the request without changes.
                    isLoading = false;
                }
            }
        } else if (what == 111) {
            // Runs on the handler's thread after appendKLines has finished; once isLoading clears,
            // the next release may request further bars.
            updateKLines();
            isLoading = false;
        }
    }

    /**
     * Creates the handler once; the host context must be a BaseActivity because it is cast for
     * WeakActivityHandler. Messages -100 and 102 close the loading dialog and may show their text
     * before the message goes on to handleKLineMessage.
     */
    protected void initHandler() {
        if (handler == null) {
            handler = new WeakActivityHandler((BaseActivity) getContext()) {
                @Override
                public void handleMessage(Message message) {
                    super.handleMessage(message);
                    // Stops when the view no longer has a context.
                    if (KLineView.this.getContext() == null) {
                        return;
                    }
                    int what = message.what;
                    if (what == -100) {
                        KLineView.this.dismissLoading();
                        KLineView.this.showMessage((String) message.obj);
                    } else if (what == 102) {
                        KLineView.this.dismissLoading();
                        int arg1 = message.arg1;
                        // Replies with arg1 232, 26 or 4 stay silent; other non-empty String texts
                        // are shown unless they contain either of the two listed phrases.
                        if (arg1 != 232 && arg1 != 26) {
                            if (arg1 == 4) {
                                return;
                            }
                            Object obj = message.obj;
                            if (obj instanceof String) {
                                String text = (String) obj;
                                if (!TextUtils.isEmpty(text)
                                        && !text.contains("结果集没有记录")
                                        && !((String) message.obj).contains("接收委托服务器应答数据超时")) {
                                    KLineView.this.showMessage(text);
                                }
                            }
                        }
                    } else if (what == 106) {
                        ((String) message.obj).contains("接收委托服务器应答数据超时");
                    } else if (what == 107) {
                        ((String) message.obj).contains("接收委托服务器应答数据超时");
                    }
                    // Every message, error messages included, continues to handleKLineMessage,
                    // which ignores codes it does not handle.
                    KLineView.this.handleKLineMessage(message);
                    // arg1 243 results go to NoticeManager with the hosting Activity.
                    if (message.arg1 == 243) {
                        Object obj = message.obj;
                        if (obj != null && obj instanceof RecordSet) {
                            NoticeManager.getInstance().showNotice((Activity) KLineView.this.getContext(), (RecordSet) message.obj);
                        }
                    }
                }
            };
        }
    }

    /**
     * Parses the k_setingdata preference on every call; Gson yields null for missing text and
     * callers read fields straight away, so the setting must be saved before the view receives
     * data.
     */
    private KlineSetingInfor getKlineSetingInfor() {
        String setInfor = PreferenceHelper.getInstance(getContext()).getString2("k_setingdata");
        return new Gson().fromJson(setInfor, KlineSetingInfor.class);


    }

    /**
     * Maps the saved period to the matching list of opened averages; a period with no case leaves
     * the new empty list.
     */
    private List<String> getOpenItemList() {
        klineSetting = getKlineSetingInfor();
        List<String> openItemList = new ArrayList<>();
        switch (klineSetting.period) {
            case 1:
                openItemList = klineSetting.openItemListDay;
                break;
            case 2:
                openItemList = klineSetting.openItemListWeek;
                break;
            case 3:
                openItemList = klineSetting.openItemListMonth;
                break;
            case 4:
                openItemList = klineSetting.openItemList5Minute;
                break;
            case 5:
                openItemList = klineSetting.openItemList60Minute;
                break;
            case 6:
                openItemList = klineSetting.openItemList15Minute;
                break;
            case 7:
                openItemList = klineSetting.openItemList30Minute;
                break;
            case 12:
                openItemList = klineSetting.openItemListYear;
                break;


        }

        return openItemList;
    }


    /**
     * Writes the current value of each opened average above the chart: up to three on one row when
     * fewer than four are open, otherwise two rows of three. Without a crosshair the last entry of
     * each list is shown, with one entry selectedPos - 1, the bar under the crosshair.
     */
    private void drawMaLabels(Canvas canvas) {
        if (ma1Values == null || ma1Values.size() == 0) {
            return;
        }

        List<String> openList = getOpenItemList();

        // No opened periods means no labels.
        if (openList.size() == 0)
            return;
        Paint paint = new Paint();
        paint.setColor(resources.getColor(R.color.ql_kline_1));
        paint.setTextSize(textSize);
        paint.setAntiAlias(true);
        float LEFT_TEXT_X = chartLeft + textPadding;
        float LEFT_TEXT_Y;
        if (openList.size() < 4) {
            // Single row: baseline centered in the space above mainTop, offset by textSize.
            LEFT_TEXT_Y = ((mainTop) - getTextHeight(paint)) / 2 + textSize;

            String maStr;
            // A series shorter than the period has no average to show, so the label reads --.
            if (allKLines.size() >= Integer.parseInt(openList.get(0)))
                maStr = "MA" + openList.get(0) + ": "
                        + DecimalUtil.formatPrice(ma1Values.get((!isTouchCrosshair ? ma1Values.size() : selectedPos) - 1).MA,
                        priceDigits, priceDigits);
            else
                maStr = "MA" + openList.get(0) + ": --";
            canvas.drawText(maStr, LEFT_TEXT_X + 0, LEFT_TEXT_Y, paint);
            if (ma2Values == null || ma2Values.size() == 0 || openList.size() < 2) {
                return;
            }
            paint.setColor(resources.getColor(R.color.ql_kline_2));
            // The second label starts after the first one's width plus 10 px; the third after both
            // widths plus 20 px.
            LEFT_TEXT_X = chartLeft + 1 + textPadding + (getTextWidth(paint, maStr) + 10);
            String maStr2;
            if (allKLines.size() >= Integer.parseInt(openList.get(1)))
                maStr2 = "MA" + openList.get(1) + ": "
                        + DecimalUtil.formatPrice(ma2Values.get((!isTouchCrosshair ? ma2Values.size() : selectedPos) - 1).MA,
                        priceDigits, priceDigits);
            else
                maStr2 = "MA" + openList.get(1) + ": --";
            canvas.drawText(maStr2, LEFT_TEXT_X + 0,
                    LEFT_TEXT_Y, paint);
            if (ma3Values == null || ma3Values.size() == 0 || openList.size() < 3) {
                return;
            }
            paint.setColor(resources.getColor(R.color.ql_kline_3));
            LEFT_TEXT_X = chartLeft + 1 + textPadding + getTextWidth(paint, maStr) + getTextWidth(paint, maStr2) + 20;
            String maStr3;
            if (allKLines.size() >= Integer.parseInt(openList.get(2)))
                maStr3 = "MA" + openList.get(2) + ": "
                        + DecimalUtil.formatPrice(ma3Values.get((!isTouchCrosshair ? ma3Values.size() : selectedPos) - 1).MA,
                        priceDigits, priceDigits);
            else
                maStr3 = "MA" + openList.get(2) + ": --";
            canvas.drawText(maStr3, LEFT_TEXT_X + 0, LEFT_TEXT_Y, paint);

        } else {

            LEFT_TEXT_X = chartLeft + textPadding;
            // Two-row layout: the first row sits 5 px below the centered position and the second
            // one text height lower.
            LEFT_TEXT_Y = ((mainTop) - getTextHeight(paint)) / 2 + 5;
            String maStr;
            if (allKLines.size() >= Integer.parseInt(openList.get(0)))
                maStr = "MA" + openList.get(0) + ": "
                        + DecimalUtil.formatPrice(ma1Values.get((!isTouchCrosshair ? ma1Values.size() : selectedPos) - 1).MA,
                        priceDigits, priceDigits);
            else
                maStr = "MA" + openList.get(0) + ": --";
            canvas.drawText(maStr, LEFT_TEXT_X + 0, LEFT_TEXT_Y, paint);
            if (ma2Values == null || ma2Values.size() == 0 || openList.size() < 2) {
                return;
            }
            paint.setColor(resources.getColor(R.color.ql_kline_2));
            LEFT_TEXT_X = chartLeft + 1 + textPadding + (getTextWidth(paint, maStr) + 10);
            String maStr2;
            if (allKLines.size() >= Integer.parseInt(openList.get(1)))
                maStr2 = "MA" + openList.get(1) + ": "
                        + DecimalUtil.formatPrice(ma2Values.get((!isTouchCrosshair ? ma2Values.size() : selectedPos) - 1).MA,
                        priceDigits, priceDigits);
            else
                maStr2 = "MA" + openList.get(1) + ": --";
            canvas.drawText(maStr2, LEFT_TEXT_X + 0,
                    LEFT_TEXT_Y, paint);
            if (ma3Values == null || ma3Values.size() == 0 || openList.size() < 3) {
                return;
            }
            paint.setColor(resources.getColor(R.color.ql_kline_3));
            LEFT_TEXT_X = chartLeft + 1 + textPadding + getTextWidth(paint, maStr) + getTextWidth(paint, maStr2) + 20;
            String maStr3;
            if (allKLines.size() >= Integer.parseInt(openList.get(2)))
                maStr3 = "MA" + openList.get(2) + ": "
                        + DecimalUtil.formatPrice(ma3Values.get((!isTouchCrosshair ? ma3Values.size() : selectedPos) - 1).MA,
                        priceDigits, priceDigits);
            else
                maStr3 = "MA" + openList.get(2) + ": --";
            canvas.drawText(maStr3, LEFT_TEXT_X + 0, LEFT_TEXT_Y, paint);

            //第二行
            LEFT_TEXT_Y = ((mainTop) - getTextHeight(paint)) / 2 + getTextHeight(paint) + 5;
            // Each further label appears only if its list has points and that many periods are
            // open.
            if (ma4Values == null || ma4Values.size() == 0 || openList.size() < 4) {
                return;
            }
            paint.setColor(resources.getColor(R.color.ql_kline_4));
            LEFT_TEXT_X = chartLeft + textPadding;
            String maStr4;
            if (allKLines.size() >= Integer.parseInt(openList.get(3)))
                maStr4 = "MA" + openList.get(3) + ": "
                        + DecimalUtil.formatPrice(ma4Values.get((!isTouchCrosshair ? ma4Values.size() : selectedPos) - 1).MA,
                        priceDigits, priceDigits);
            else
                maStr4 = "MA" + openList.get(3) + ": --";
            canvas.drawText(maStr4, LEFT_TEXT_X + 0, LEFT_TEXT_Y, paint);

            if (ma5Values == null || ma5Values.size() == 0 || openList.size() < 5) {
                return;
            }
            paint.setColor(resources.getColor(R.color.ql_kline_5));
            // Second-row spacing mirrors the first row, measured from maStr4.
            LEFT_TEXT_X = chartLeft + 1 + textPadding + (getTextWidth(paint, maStr4) + 10);
            String maStr5;
            if (allKLines.size() >= Integer.parseInt(openList.get(4)))
                maStr5 = "MA" + openList.get(4) + ": "
                        + DecimalUtil.formatPrice(ma5Values.get((!isTouchCrosshair ? ma5Values.size() : selectedPos) - 1).MA,
                        priceDigits, priceDigits);
            else
                maStr5 = "MA" + openList.get(4) + ": --";
            canvas.drawText(maStr5, LEFT_TEXT_X + 0,
                    LEFT_TEXT_Y, paint);
            if (ma6Values == null || ma6Values.size() == 0 || openList.size() < 6) {
                return;
            }
            paint.setColor(resources.getColor(R.color.ql_kline_6));
            LEFT_TEXT_X = chartLeft + 1 + textPadding + getTextWidth(paint, maStr4) + getTextWidth(paint, maStr5) + 20;
            String maStr6;
            if (allKLines.size() >= Integer.parseInt(openList.get(5)))
                maStr6 = "MA" + openList.get(5) + ": "
                        + DecimalUtil.formatPrice(ma6Values.get((!isTouchCrosshair ? ma6Values.size() : selectedPos) - 1).MA,
                        priceDigits, priceDigits);
            else
                maStr6 = "MA" + openList.get(5) + ": --";
            canvas.drawText(maStr6, LEFT_TEXT_X + 0, LEFT_TEXT_Y, paint);


        }

    }
}
