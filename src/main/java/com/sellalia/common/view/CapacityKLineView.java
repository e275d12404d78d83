/*
 * Wraps a KLineView chart in a FrameLayout and lays a semi-transparent popup over it that lists
 * the values of the bar under the user's finger. The chart reports each touch move through its
 * OnMoveListener. The callback copies the visibility flag, bar data, touch position, view center
 * and popup top into fields, then calls refreshPopup, which places the popup and rebuilds its rows
 * from those fields. setMarket and setPirceTimes only store values that refreshPopup reads, so
 * they take effect on the next refresh.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.datong.fz.R;
import com.google.gson.Gson;
import com.sellalia.common.adapter.GenericListAdapter;
import com.sellalia.common.adapter.ViewHolder;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.KLineInfo;
import com.sellalia.common.bean.StockItemData;
import com.sellalia.common.bean.ZxStockInfo;
import com.sellalia.hq.activity.LandscapeActivity;
import com.sellalia.utils.DateUtils;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.StringUtils;
import com.sellalia.utils.VolumeFormatter;

import java.util.ArrayList;
import java.util.List;

public class CapacityKLineView extends FrameLayout {

    private FrameLayout.LayoutParams popupParams;
    public boolean showPopup;
    private List<InfoItem> popupItems = new ArrayList<>();
    private GenericListAdapter<InfoItem> popupAdapter;
    private Context context;
    private KLineInfo klineInfo;
    /**
     * Divides ccl before it is formatted for the position row; the default of 1 leaves the value
     * unchanged.
     */
    public int volumeDivisor = 1;
    private LinearLayout popupLayout;
    private float touchX;
    private float viewCenterX;
    private float popupTop;
    private KLineView klineView;
    public int priceScale;
    private boolean isIndexMarket;

    public CapacityKLineView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Reads the string stored under the "hyinfo" key and parses it with Gson into a ZxStockInfo; a
     * null or empty string returns null without parsing.
     */
    public ZxStockInfo getCurStockInfo() {
        String info = QlMobileApp.getInstance().spUtils.getString("hyinfo");
        if (!TextUtils.isEmpty(info)) {
            Gson gson = new Gson();
            return gson.fromJson(info, ZxStockInfo.class);
        }
        return null;
    }

    public KLineView getKLineView() {
        return klineView;
    }

    /**
     * Market types 1 and 2 make refreshPopup end the popup with percentData, volumeData and
     * amountData; any other type ends it with changeData, percentData, volumeData and
     * positionData.
     */
    public void setMarket(int marketType) {
        isIndexMarket = marketType == 1
                || marketType == 2;
    }

    /**
     * 浮动框中的一行内容
     */
    class InfoItem {
        public InfoItem(String label, StockItemData data) {
            this.label = label;
            this.data = data;
        }

        public String label;
        public StockItemData data;
    }

    /**
     * priceScale is passed as both trailing arguments of every price builder in refreshPopup, and
     * volumeDivisor scales only the position row; neither call redraws the popup by itself.
     */
    public void setPirceTimes(int priceScale, int volumeDivisor) {
        this.priceScale = priceScale;
        this.volumeDivisor = volumeDivisor;
    }

    public void setType(int type) {
        klineView.indicatorType = type;
    }

    /**
     * Called once from init; the popup gets a fixed width from the kline_popupinfo_width dimension
     * and a height that wraps its rows.
     */
    private void initPopup() {
        popupLayout = new LinearLayout(context);
        popupLayout.removeAllViews();
        popupLayout.setOrientation(LinearLayout.VERTICAL);
        int popupWidth = (int) context.getResources().getDimension(R.dimen.kline_popupinfo_width);
        popupParams = new FrameLayout.LayoutParams(
                popupWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        popupLayout.setLayoutParams(popupParams);

        ListView lv = new ListView(context);
        lv.setDividerHeight(0);
        lv.setEnabled(false);

        // Landscape hosts use the ql_view_trend_popup1 row layout; each row puts the label in
        // tv_key and the value, in that value's own color, in tv_value.
        popupAdapter = new GenericListAdapter<InfoItem>(context, context instanceof LandscapeActivity ?
                R.layout.ql_view_trend_popup1 : R.layout.ql_view_trend_popup) {
            @Override
            protected void convert(ViewHolder viewHolder, InfoItem infoItem) {
                viewHolder.setText(R.id.tv_key, infoItem.label);
                TextView view = viewHolder.getView(R.id.tv_value);
                view.setText(infoItem.data.stockItem);
                view.setTextColor(infoItem.data.colorId);
            }
        };
        lv.setAdapter(popupAdapter);
        popupLayout.addView(lv);
        popupLayout.setBackgroundColor(Color.BLACK);
        // An alpha of 180 out of 255 leaves the black background partly see-through, so the chart
        // shows beneath it.
        popupLayout.getBackground().setAlpha(180);
        popupLayout.setVisibility(GONE);

        // Added after the chart, so the FrameLayout draws the popup on top of it.
        addView(popupLayout);
    }

    public void init(Context context) {
        this.context = context;
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        klineView = new KLineView(context);
        klineView.setTag("KLineView");
        addView(klineView, params);

        initPopup();

        // Every move event overwrites all five fields before refreshing, so the popup reflects the
        // latest callback.
        klineView.setOnMoveListener(new KLineView.OnMoveListener() {
            @Override
            public void onMove(boolean isShow, KLineInfo klineInfo, float touchX, float viewCenterX, float popupTop) {
                showPopup = isShow;
                QlMobileApp.isShow = isShow;
                CapacityKLineView.this.klineInfo = klineInfo;
                CapacityKLineView.this.touchX = touchX;
                CapacityKLineView.this.viewCenterX = viewCenterX;
                CapacityKLineView.this.popupTop = popupTop;
                refreshPopup();
            }
        });
    }

    public CapacityKLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CapacityKLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void refreshPopup() {
        // Nothing is shown until the chart has delivered a bar, since every row reads klineInfo.
        if (klineInfo == null) return;
        DebugLog.logError("isShow==" + showPopup);

        popupLayout.setVisibility(showPopup ? VISIBLE : GONE);
        // The popup's top edge sits at the top of the price area (KLineBgView.popupOffset).
        popupParams.setMargins(0, (int) popupTop, 0, 0);
        // The popup goes to the side opposite the finger: with a center of 540, a touch at 700
        // puts it at the left and a touch at 300 or exactly 540 puts it at the right.
        if (touchX > viewCenterX) {
            popupParams.gravity = Gravity.LEFT;
        } else {
            popupParams.gravity = Gravity.RIGHT;
        }
        popupLayout.setLayoutParams(popupParams);

        popupItems.clear();
        StockItemData dateData = new StockItemData(DateUtils.formatMonthDay(klineInfo.time), Color.WHITE);
        // Change, percentage and the four prices share one reference: the bar's own open for the
        // first bar, otherwise klineInfo.yesterday.
        StockItemData percentData = StringUtils.buildPercentItem(context, klineInfo.close, klineInfo.isFirstKLine ? klineInfo.open : klineInfo.yesterday);
        StockItemData changeData = StringUtils.buildChangeItem(context, klineInfo.close, klineInfo.isFirstKLine ? klineInfo.open : klineInfo.yesterday, priceScale, priceScale);
        StockItemData openData = StringUtils.buildPriceItemByRef(context, klineInfo.open, klineInfo.isFirstKLine ? klineInfo.open : klineInfo.yesterday, priceScale, priceScale);
        StockItemData closeData = StringUtils.buildPriceItemByRef(context, klineInfo.close, klineInfo.isFirstKLine ? klineInfo.open : klineInfo.yesterday, priceScale, priceScale);
        StockItemData highData = StringUtils.buildPriceItemByRef(context, klineInfo.high, klineInfo.isFirstKLine ? klineInfo.open : klineInfo.yesterday, priceScale, priceScale);
        StockItemData lowData = StringUtils.buildPriceItemByRef(context, klineInfo.low, klineInfo.isFirstKLine ? klineInfo.open : klineInfo.yesterday, priceScale, priceScale);
        // Only the position value is scaled by volumeDivisor; volume and amount are formatted as
        // stored.
        StockItemData positionData = new StockItemData(VolumeFormatter.format(klineInfo.ccl / volumeDivisor, 1), Color.YELLOW);
        StockItemData volumeData = new StockItemData(VolumeFormatter.format(klineInfo.volume_s, 1), Color.YELLOW);
        StockItemData amountData = new StockItemData(VolumeFormatter.format(klineInfo.amount, 1), Color.WHITE);

        // Rows are rebuilt from scratch on each refresh: date, open, high, low and close always
        // come first, giving nine rows for other market types and eight for types 1 and 2.
        popupItems.add(new InfoItem("日期", dateData));
        popupItems.add(new InfoItem("开盘", openData));
        popupItems.add(new InfoItem("最高", highData));
        popupItems.add(new InfoItem("最低", lowData));
        popupItems.add(new InfoItem("收盘", closeData));
        if (!isIndexMarket) {
            popupItems.add(new InfoItem("涨跌", changeData));
            popupItems.add(new InfoItem("幅度", percentData));
            popupItems.add(new InfoItem("总量", volumeData));
            popupItems.add(new InfoItem("持仓", positionData));
        } else {
            popupItems.add(new InfoItem("幅度", percentData));
            popupItems.add(new InfoItem("总量", volumeData));
            popupItems.add(new InfoItem("金额", amountData));
        }

        popupAdapter.setData(popupItems);
        popupAdapter.notifyDataSetChanged();
    }
}
