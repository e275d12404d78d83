package com.sellalia.common.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.feng.skin.manager.ThemeManager;

import com.datong.fz.R;
import com.sellalia.common.bean.QuanXiList;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.hq.activity.KlingSetingActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The K-line chart with its controls: a row of period tabs above it and a row of indicator tabs
 * below it. A tapped period tab is reported as its position (0 to 3 the 5, 15, 30 and 60 minute
 * lines, 4 to 7 the day, week, month and year lines), a tapped indicator tab as its type (0 volume,
 * 1 MACD, 2 KDJ, 3 RSI), which the chart then draws. The period row ends in a settings entry that
 * opens the K-line settings screen; the hosting screen reads the saved settings again on resume.
 */
public class KLineFrameLayout extends LinearLayout {

    /**
     * The index of each name is the position reported to the listener, so this order must match
     * the periods the listener requests.
     */
    private static final String[] PERIOD_NAMES = {"5分", "15分", "30分", "60分", "日K", "周K", "月K", "年K"};
    /**
     * The index of each name is the type handed to the chart.
     */
    private static final String[] TARGET_NAMES = {"VOL", "MACD", "KDJ", "RSI"};

    private LinearLayout periodBar;
    private CapacityKLineView capacityView;
    private final List<TextView> periodTabs = new ArrayList<>();
    private final List<TextView> targetTabs = new ArrayList<>();
    private OnPeriodClickListener periodClickListener;

    public KLineFrameLayout(Context context) {
        super(context);
        init(context);
    }

    public KLineFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public KLineFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        periodBar = new LinearLayout(context);
        for (int i = 0; i < PERIOD_NAMES.length; i++) {
            final int position = i;
            TextView tab = addTab(context, periodBar, PERIOD_NAMES[i], periodTabs);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tab is highlighted before the listener is told.
                    setPeriodId(position);
                    if (periodClickListener != null) {
                        periodClickListener.onPeriodClick(position);
                    }
                }
            });
        }
        // The settings tab goes into a throwaway list. That way it is never highlighted and does
        // not shift the period indexes.
        addTab(context, periodBar, "设置", new ArrayList<TextView>()).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getContext().startActivity(new Intent(getContext(), KlingSetingActivity.class));
            }
        });
        addView(periodBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        capacityView = new CapacityKLineView(context);
        // A height of 0 with weight 1 lets the chart take the space the two tab rows leave.
        addView(capacityView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout targetBar = new LinearLayout(context);
        for (int i = 0; i < TARGET_NAMES.length; i++) {
            final int type = i;
            TextView tab = addTab(context, targetBar, TARGET_NAMES[i], targetTabs);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setTargetId(type);
                    if (periodClickListener != null) {
                        periodClickListener.onTargetClick(type);
                    }
                }
            });
        }
        addView(targetBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The chart starts on the day line with volume. The listener is not told, since none is
        // set yet.
        setPeriodId(4);
        setTargetId(0);
    }

    private TextView addTab(Context context, LinearLayout bar, String name, List<TextView> tabs) {
        TextView tab = new TextView(context);
        tab.setText(name);
        tab.setGravity(Gravity.CENTER);
        int padding = (int) (context.getResources().getDisplayMetrics().density * 6);
        tab.setPadding(0, padding, 0, padding);
        bar.addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        tabs.add(tab);
        return tab;
    }

    /**
     * An index out of range leaves every tab in the plain colour.
     */
    private void highlight(List<TextView> tabs, int index) {
        for (int i = 0; i < tabs.size(); i++) {
            tabs.get(i).setTextColor(i == index
                    ? getResources().getColor(R.color.sub_text_orange)
                    : ThemeManager.getInstance().getColor(R.color.ql_text_main));
        }
    }

    /** Marks the tab of the period position shown; the caller requests its data. */
    public void setPeriodId(int position) {
        highlight(periodTabs, position);
    }

    /** Draws the indicator of this type under the bars. */
    public void setTargetId(int type) {
        highlight(targetTabs, type);
        // The type is set before the indicator is recomputed.
        capacityView.setType(type);
        capacityView.getKLineView().updateIndicator();
    }

    public void setKLineData(String json, QuanXiList quanXiList) {
        capacityView.getKLineView().setKLineData(json, quanXiList);
    }

    public void setStockInfo(StockInfo stockInfo) {
        capacityView.setMarket(stockInfo.market);
        // A missing or non-positive volume unit is treated as 1.
        int volumeUnit = stockInfo.VOLUNIT == null || stockInfo.VOLUNIT <= 0 ? 1 : stockInfo.VOLUNIT;
        capacityView.setPirceTimes(stockInfo.priceTimes, volumeUnit);
        capacityView.getKLineView().setPirceTimes(stockInfo.priceTimes, stockInfo.priceTimes);
    }

    /** Hides the period tabs and the settings entry, for screens with their own period controls. */
    public void setSetingInvisible() {
        // Only the period row is hidden; the indicator tabs stay.
        periodBar.setVisibility(GONE);
    }

    public void release() {
        // The listener is dropped first, so no tab reports after release. After removeAllViews the
        // layout shows nothing.
        periodClickListener = null;
        capacityView.getKLineView().dismissLoading();
        removeAllViews();
    }

    public void setOnPeriodClickListerner(OnPeriodClickListener listener) {
        this.periodClickListener = listener;
    }

    public interface OnPeriodClickListener {
        void onPeriodClick(int position);

        void onTargetClick(int type);
    }
}
