/*
 * Wraps a TrendView with a semi-transparent popup that shows the values of the point being touched
 * on the chart. The constructor that takes attributes builds both children and registers a move
 * listener. Each move event stores the touch position and visibility, then calls refreshPopup,
 * which places the popup and rebuilds its rows. setRealStock should run first, because it sets the
 * reference price, price scale and volume unit used to format the rows. The one-argument
 * constructor creates no children, so trendView stays null and the layout's public methods return
 * early.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.datong.fz.R;
import com.sellalia.common.adapter.GenericListAdapter;
import com.sellalia.common.adapter.ViewHolder;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.StockItemData;
import com.sellalia.common.bean.TrendData;
import com.sellalia.common.bean.TrendInfo;
import com.sellalia.utils.StringUtils;
import com.sellalia.utils.VolumeFormatter;

import java.util.ArrayList;
import java.util.List;

public class TrendLayout extends FrameLayout {

    // market 为 1 或 2 时为 true
    private boolean isSpecialMarket;
    /**
     * Reference price for the latest, average, change and percent rows: yesterday's close for
     * ordinary markets, ZRJSJ for markets 1 and 2.
     */
    private int basePrice;
    private int priceTimes;
    private TrendView trendView;
    private LinearLayout popupLayout;
    private FrameLayout.LayoutParams popupParams;
    /**
     * Compared with pointX in refreshPopup to choose which side the popup sits on.
     */
    private float moveX = 0;
    // 分钟汇总数据
    private TrendInfo selectedInfo;
    // 点的信息
    private int pointX;
    private int pointY;
    private boolean popupVisible = false;
    private GenericListAdapter<PopupItem> popupAdapter;
    private List<PopupItem> popupItems = new ArrayList<>();
    private Context context;
    /**
     * Divisor for the open-interest value; stays 1 until setRealStock supplies VOLUNIT.
     */
    private int volumeUnit = 1;

    public TrendLayout(Context context) {
        super(context);
        this.context = context;
    }

    public TrendLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        // The chart is added before the popup, so the FrameLayout draws the popup on top of it.
        trendView = new TrendView(context);
        addView(trendView);

        popupLayout = new LinearLayout(context);
        popupLayout.removeAllViews();
        popupLayout.setOrientation(LinearLayout.VERTICAL);
        int popupWidth = (int) context.getResources().getDimension(R.dimen.popupinfo_width);
        // 使用重力的方式来处理
        popupParams = new FrameLayout.LayoutParams(popupWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The same params object is reused: refreshPopup changes its margin and gravity and sets
        // it again on every move.
        popupLayout.setLayoutParams(popupParams);

        ListView listView = new ListView(context);
        // 没有分界线
        listView.setDividerHeight(0);
        // Disabled so the list rows do not react to touches.
        listView.setEnabled(false);

        popupAdapter = new GenericListAdapter<PopupItem>(context, R.layout.ql_view_trend_popup) {
            @Override
            protected void convert(ViewHolder holder, PopupItem item) {
                holder.setText(R.id.tv_key, item.label);
                TextView tvValue = holder.getView(R.id.tv_value);
                tvValue.setText(item.data.stockItem);
                tvValue.setTextColor(item.data.colorId);
            }
        };
        listView.setAdapter(popupAdapter);
        popupLayout.addView(listView);

        // 背景设为黑色，并设置透明度
        popupLayout.setBackgroundColor(Color.BLACK);
        // An alpha of 200 out of 255 keeps the black background partly see-through.
        popupLayout.getBackground().setAlpha(200);
        popupLayout.setVisibility(View.GONE);
        addView(popupLayout);

        // 设置相应的事件
        trendView.setOnMoveListener(new TrendView.OnMoveListener() {
            @Override
            public void onMove(boolean show, TrendInfo info, float movex, float x, float y) {
                // The listener only records state; all layout and row building happens in
                // refreshPopup.
                popupVisible = show;
                selectedInfo = info;
                moveX = movex;
                pointX = (int) x;
                pointY = (int) y;
                refreshPopup();
            }
        });
    }

    public void setRealStock(StockInfo value) {
        // A null stock leaves the previous reference values in place.
        if (trendView == null || value == null) return;
        isSpecialMarket = value.market == 1 || value.market == 2;
        basePrice = !isSpecialMarket ? value.yesterday : value.ZRJSJ;
        priceTimes = value.priceTimes;
        // The unit is cut to a short before it is stored.
        volumeUnit = value.VOLUNIT.shortValue();
        trendView.setRealStock(value);
    }

    public void setTrendData(TrendData trends, int type) {
        if (trendView == null) return;
        trendView.setTrendData(trends, type);
    }

    // 更新弹窗
    public void refreshPopup() {
        // Nothing is drawn until a move event has supplied selectedInfo. The rows themselves are
        // read from trendView.selectedInfo; this field only guards the call.
        if (trendView == null || selectedInfo == null) return;
        popupLayout.setVisibility(popupVisible ? View.VISIBLE : View.GONE);
        // 设置重力
        popupParams.setMargins(0, pointY, 0, 0);
        // 在左半边
        if (moveX > pointX) {
            popupParams.gravity = Gravity.LEFT;
        } else {
            // 在右半边
            popupParams.gravity = Gravity.RIGHT;
        }
        popupLayout.setLayoutParams(popupParams);

        popupItems.clear();
        StockItemData timeData = new StockItemData(trendView.selectedInfo.hqTime, -1);
        // 最新
        StockItemData nowData = StringUtils.buildPriceItemByRef(context, trendView.selectedInfo.now, basePrice, priceTimes, priceTimes);
        // 均价
        StockItemData averageData = StringUtils.buildPriceItemByRef(context, trendView.selectedInfo.average, basePrice, 4, priceTimes);
        // Volume is formatted with a divisor of 1 and a fixed yellow colour.
        StockItemData volumeData = new StockItemData(VolumeFormatter.format(trendView.selectedInfo.volume_s, 1), 0xffffff00);
        StockItemData upDownWidthData = StringUtils.buildPercentItem(context, trendView.selectedInfo.now, basePrice);
        // 涨跌
        StockItemData upDownData = StringUtils.buildChangeItem(
                context, trendView.selectedInfo.now, basePrice, priceTimes, priceTimes);
        // 持仓
        StockItemData futuresData;

        // Time, latest and average always come first; the market type decides the rows that
        // follow.
        popupItems.add(new PopupItem("时间", timeData));
        popupItems.add(new PopupItem("最新", nowData));
        popupItems.add(new PopupItem("均价", averageData));

        // 特殊市场显示的数据不同，它显示的是总量和金额
        if (isSpecialMarket) {
            StockItemData totalVolumeData = new StockItemData(VolumeFormatter.format(trendView.selectedInfo.amount, 100), 0xffffff00);
            popupItems.add(new PopupItem("幅度", upDownWidthData));
            popupItems.add(new PopupItem("总量", volumeData));
            popupItems.add(new PopupItem("金额", totalVolumeData));
        } else {
            // Other markets get seven rows, and open interest is scaled down by volumeUnit.
            futuresData = new StockItemData(VolumeFormatter.format(trendView.selectedInfo.ccl / volumeUnit, 1), 0xffffff00);
            popupItems.add(new PopupItem("涨跌", upDownData));
            popupItems.add(new PopupItem("幅度", upDownWidthData));
            popupItems.add(new PopupItem("总量", volumeData));
            popupItems.add(new PopupItem("持仓", futuresData));
        }

        // The same list object is cleared and refilled on each refresh, then handed to the
        // adapter.
        popupAdapter.replaceItems(popupItems);
    }

    /**
     * Pairs a row label with its formatted value. The adapter's convert shows stockItem as the
     * text and uses colorId as the text colour.
     */
    public class PopupItem {
        public String label;
        public StockItemData data;

        public PopupItem(String label, StockItemData data) {
            this.label = label;
            this.data = data;
        }
    }
}
