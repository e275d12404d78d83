/*
 * Single-stock chart that switches between two presenters by type. Types 2 and 3 rebuild through
 * PriceOrderPresenter.buildPriceChart, and every other type uses
 * PriceStrategyPresenter.buildProfitLoss. Both presenters receive this view as their
 * PriceTypeView, which exposes the stock, type, hand count and price. A ChartData result arrives
 * in setData and is drawn with the left polygon in the price-up colour, the right in the
 * price-down colour, and a break-even label.
 */
package com.sellalia.policy.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.datong.fz.R;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.policy.Presenter.ChartData;
import com.sellalia.policy.Presenter.PriceOrderPresenter;
import com.sellalia.policy.Presenter.PriceSelector;
import com.sellalia.policy.Presenter.PriceStrategyPresenter;

/**
 * 单腿图形
 */
public class PolicyOneLegView extends PolicyView implements PriceTypeView{

    private PriceOrderPresenter singleLegPresenter = null;
    private PriceStrategyPresenter oneLegPresenter = null;

    private ChartData policyState;

    private StockInfo stock = null;
    /**
     * Stays -1 until setStock; while it is -1, refreshChart uses the PriceStrategyPresenter path.
     */
    private int type = -1;
    private int handNum = 1;
    private int price = 0;

    public PolicyOneLegView(Context context, AttributeSet attrs) {
        super(context, attrs);
        singleLegPresenter = new PriceOrderPresenter(this);
        oneLegPresenter = new PriceStrategyPresenter(this);
    }

    /**
     * Copies ranges and labels into the base fields, mutates the shared resultData and schedules a
     * redraw.
     */
    @Override
    public void setData(ChartData policyState) {
        this.policyState = policyState;

        this.xLabels.clear();
        this.xLabels.addAll(policyState.priceAxisLabels);
        this.yLabels.clear();
        this.yLabels.addAll(policyState.profitLabels);

        this.priceMax = this.policyState.maxX;
        this.priceMin = this.policyState.minX;

        this.valueBase = this.policyState.stepFive;
        this.valueSpan = this.policyState.stepTen;

        resultData.firstText = policyState.centerLabel;
        resultData.thirdText = policyState.leftText;
        resultData.fourthText = policyState.rightText;
        if (onResultListener != null) {
            onResultListener.onResult(resultData);
        }
        invalidate();
    }

    @Override
    public int getHandNum() {
        return this.handNum;
    }

    @Override
    public int getPrice() {
        return this.price;
    }

    @Override
    public StockInfo getStock() {
        return this.stock;
    }

    @Override
    public int getType() {
        return this.type;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (this.policyState == null) return;

        Paint paint = getFillPaint();

        // Left is filled in the up colour and right in the down colour, the reverse of the other
        // single-stock views here.
        paint.setColor(resources.getColor(R.color.ql_price_up));
        drawPolyline(canvas, paint, policyState.leftPoints);

        paint.setColor(resources.getColor(R.color.ql_price_down));
        drawPolyline(canvas, paint, policyState.rightPoints);

        if (!TextUtils.isEmpty(policyState.centerLabel)) {
            // With priceMin 0, priceMax 40, plotWidth 400 and centerValue 10, the anchor is
            // leftMargin + 2 + 100.
            float x = leftMargin + 2 + plotWidth / (priceMax - priceMin) * (policyState.centerValue - priceMin);
            float y = topMargin + plotHeight / valueSpan * (valueBase + 0);

            paint.setColor(resources.getColor(R.color.ql_text_main));
            paint.setTextSize(28);
            String label = "盈亏平衡点:" + policyState.centerLabel;
            // Types 2 and 4 right-align the label to end at the break-even x; other types start it
            // there.
            if (type == 2 || type == 4) {
                canvas.drawText(label, x - measureText(paint, label), y - 8, paint);
            } else {
                canvas.drawText(label, x, y - 8, paint);
            }
        }
    }

    /**
     * Setters rebuild through refreshChart, which uses the presenter that matches the current
     * type.
     */
    public void setHandNum(int num) {
        this.handNum = num;
        refreshChart();
    }

    public void setPrice(int price) {
        this.price = price;
        refreshChart();
    }

    /**
     * Only types 2 through 5 choose a default price, and the rebuild happens inside setPrice. For
     * any other type, the stock and type are stored but nothing rebuilds until setHandNum or
     * setPrice is called.
     */
    public void setStock(StockInfo stockInfo, int type) {
        this.stock = stockInfo;
        this.type = type;

        // Types 2 and 3 use flag true; types 4 and 5 use flag false.
        if (type == 2 || type == 3) {
            setPrice(PriceSelector.choosePrice(stock, true));
        } else if (type == 4 || type == 5) {
            setPrice(PriceSelector.choosePrice(stock, false));
        }
    }

    /**
     * The presenter is chosen from the current type on every call, so a later setStock with
     * another type switches the path.
     */
    private void refreshChart() {
        if (type == 2 || type == 3) {
            singleLegPresenter.buildPriceChart();
        } else {
            oneLegPresenter.buildProfitLoss();
        }
    }
}
