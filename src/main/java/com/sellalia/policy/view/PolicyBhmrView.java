/*
 * Follows the same single-stock flow as the break-even view, but rebuilds through
 * CostStrategyPresenter.buildCostChart and picks its default price with flag true. Each setter
 * stores a value and calls the presenter, which sees this view as its PriceOrderView. The
 * presenter's ChartData comes back through setData, which copies axis labels and ranges into the
 * base fields, reports three texts to the listener and invalidates. onDraw fills the left points
 * in the price-down colour and the right points in the price-up colour, then adds the break-even
 * label.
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
import com.sellalia.policy.Presenter.CostStrategyPresenter;
import com.sellalia.policy.Presenter.PriceSelector;

public class PolicyBhmrView extends PolicyView implements PriceOrderView {

    private CostStrategyPresenter presenter;
    /**
     * Null until setData runs; while null, onDraw draws only the base grid.
     */
    private ChartData policyState;

    //参数
    private StockInfo stock = null;
    private int handNum = 1;
    private int price;
    private String cbj = null;

    public PolicyBhmrView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.presenter = new CostStrategyPresenter(this);
    }

    @Override
    public void setData(ChartData policyState) {
        this.policyState = policyState;

        this.xLabels.clear();
        this.xLabels.addAll(policyState.priceAxisLabels);
        this.yLabels.clear();
        this.yLabels.addAll(policyState.profitLabels);

        // Min and max define the x mapping; stepFive and stepTen become the top profit value and
        // the full vertical range.
        this.priceMax = this.policyState.maxX;
        this.priceMin = this.policyState.minX;
        this.valueBase = this.policyState.stepFive;
        this.valueSpan = this.policyState.stepTen;

        // The shared TextBundle is mutated in place; secondText is not touched here.
        resultData.firstText = policyState.centerLabel;
        resultData.thirdText = policyState.leftText;
        resultData.fourthText = policyState.rightText;
        if (onResultListener != null) {
            onResultListener.onResult(resultData);
        }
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
        // An early return keeps the polygons and label off the chart until a result exists.
        if (this.policyState == null) return;
        Paint paint = getFillPaint();

        paint.setColor(resources.getColor(R.color.ql_price_down));
        drawPolyline(canvas, paint, policyState.leftPoints);

        paint.setColor(resources.getColor(R.color.ql_price_up));
        drawPolyline(canvas, paint, policyState.rightPoints);

        if (!TextUtils.isEmpty(policyState.centerLabel)) {
            // Linear price-to-x: minX 10, maxX 20, plotWidth 500 and centerValue 12 give
            // leftMargin + 2 + 100.
            float x = leftMargin + 2 + plotWidth / (priceMax - priceMin) * (policyState.centerValue - priceMin);
            float y = topMargin + plotHeight / valueSpan * (valueBase + 0);

            paint.setColor(resources.getColor(R.color.ql_text_main));
            paint.setTextSize(28);
            String label = "盈亏平衡点:" + policyState.centerLabel;
            // Right-aligned so the text ends at the break-even x, sitting 8 px above the profit-0
            // line.
            canvas.drawText(label, x - measureText(paint, label), y - 8, paint);
        }
    }

    /**
     * Every setter rebuilds immediately after storing its input.
     */
    public void setCbj(String cbj) {
        this.cbj = cbj;
        presenter.buildCostChart();
    }

    public void setHandNum(int num) {
        this.handNum = num;
        presenter.buildCostChart();
    }

    public void setPrice(int price) {
        this.price = price;
        presenter.buildCostChart();
    }

    /**
     * The price chosen here with flag true overwrites any earlier setPrice value.
     */
    public void setStock(StockInfo stockInfo) {
        this.stock = stockInfo;
        this.price = PriceSelector.choosePrice(stockInfo, true);
        presenter.buildCostChart();
    }
}
