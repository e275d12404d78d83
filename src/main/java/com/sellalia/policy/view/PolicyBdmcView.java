/*
 * Holds the inputs for a single-stock chart (stock, hand count, price and a cbj string) and asks a
 * CostBreakevenPresenter to rebuild whenever one of them changes. The presenter is built with this
 * view as its PriceOrderView, and the getters expose the current inputs. A ChartData result
 * arrives through setData, which loads labels and ranges into the PolicyView base fields, forwards
 * three texts to the result listener and schedules a redraw. onDraw then fills the left polygon in
 * the price-down colour and the right one in the price-up colour, and writes the break-even label.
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
import com.sellalia.policy.Presenter.CostBreakevenPresenter;
import com.sellalia.policy.Presenter.PriceSelector;

public class PolicyBdmcView extends PolicyView implements PriceOrderView {

    /**
     * Stays null until the first setData; onDraw skips all chart content while it is null.
     */
    private ChartData policyState;

    private CostBreakevenPresenter presenter;

    //参数
    private StockInfo stock = null;
    private int handNum = 1;
    private int price;
    private String cbj = null;

    public PolicyBdmcView(Context context, AttributeSet attrs) {
        super(context, attrs);
        presenter = new CostBreakevenPresenter(this);
    }

    @Override
    public void setData(ChartData policyState) {
        this.policyState = policyState;

        this.xLabels.clear();
        this.xLabels.addAll(policyState.priceAxisLabels);
        this.yLabels.clear();
        this.yLabels.addAll(policyState.profitLabels);

        // These base fields drive drawPolyline's mapping; for example, stepFive 50 with stepTen
        // 100 puts profit 0 halfway down the plot.
        this.priceMax = this.policyState.maxX;
        this.priceMin = this.policyState.minX;
        this.valueBase = this.policyState.stepFive;
        this.valueSpan = this.policyState.stepTen;

        // resultData is one shared TextBundle, so the listener gets the same object each time,
        // with these three fields overwritten and secondText left as it was.
        resultData.firstText = policyState.centerLabel;
        resultData.thirdText = policyState.leftText;
        resultData.fourthText = policyState.rightText;
        if (onResultListener != null) {
            onResultListener.onResult(resultData);
        }
        // Only schedules onDraw; nothing is drawn inside setData.
        invalidate();
    }

    @Override
    public String getCbj() {
        return this.cbj;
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
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (this.policyState == null) return;

        Paint paint = getFillPaint();

        paint.setColor(resources.getColor(R.color.ql_price_down));
        drawPolyline(canvas, paint, policyState.leftPoints);

        paint.setColor(resources.getColor(R.color.ql_price_up));
        drawPolyline(canvas, paint, policyState.rightPoints);

        if (!TextUtils.isEmpty(policyState.centerLabel)) {
            // Maps centerValue to x the way drawPolyline maps points: minX 100, maxX 200,
            // plotWidth 800 and centerValue 150 give leftMargin + 2 + 400.
            float x = leftMargin + 2 + plotWidth / (priceMax - priceMin) * (policyState.centerValue - priceMin);
            // valueBase + 0 places the anchor on the profit-0 line.
            float y = topMargin + plotHeight / valueSpan * (valueBase + 0);

            paint.setColor(resources.getColor(R.color.ql_text_main));
            paint.setTextSize(28);
            String label = "盈亏平衡点:" + policyState.centerLabel;
            // Subtracting the text width right-aligns the label so it ends at the break-even x, 8
            // px above the zero line.
            canvas.drawText(label, x - measureText(paint, label), y - 8, paint);
        }
    }

    /**
     * Each setter stores its value and then triggers a full rebuild, so changing several inputs
     * rebuilds once per call.
     */
    public void setCbj(String cbj) {
        this.cbj = cbj;
        presenter.buildBreakEven();
    }

    public void setHandNum(int num) {
        this.handNum = num;
        presenter.buildBreakEven();
    }

    public void setPrice(int price) {
        this.price = price;
        presenter.buildBreakEven();
    }

    /**
     * Replaces any earlier price with PriceSelector.choosePrice(stockInfo, false) before
     * rebuilding, so call setPrice after setStock if a custom price must survive.
     */
    public void setStock(StockInfo stockInfo) {
        this.stock = stockInfo;
        this.price = PriceSelector.choosePrice(stockInfo, false);
        presenter.buildBreakEven();
    }
}
