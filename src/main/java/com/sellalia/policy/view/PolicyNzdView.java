/*
 * Two-stock variant that holds a left and a right stock with their prices, a hand count and an
 * integer type, and calls ProfitLossPresenter.updateChart after each change. The presenter is
 * built with this view as its PolicyDataListener, whose getters expose those inputs. A
 * ChartDataExtended result arrives in setData, which fills the base axis fields and result texts
 * and schedules a redraw. The type decides both how setStock picks the two default prices and on
 * which side of the break-even x the label is drawn.
 */
package com.sellalia.policy.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.datong.fz.R;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.policy.Presenter.ChartDataExtended;
import com.sellalia.policy.Presenter.PriceSelector;
import com.sellalia.policy.Presenter.ProfitLossPresenter;

public class PolicyNzdView extends PolicyView implements PolicyDataListener {

    //参数
    private StockInfo leftStock;
    private StockInfo rightStock;
    private int leftPrice;
    private int rightPrice;
    private int handNum = 1;
    //策略类型
    private int type;

    //修改状态
    private ProfitLossPresenter presenter = null;
    /**
     * Null until the first setData; drawAxes returns early while it is null, so the first frames
     * show only the empty grid.
     */
    private ChartDataExtended policyState = null;

    public PolicyNzdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        presenter = new ProfitLossPresenter(this);
    }

    @Override
    public void setData(ChartDataExtended policyState) {
        this.policyState = policyState;

        this.xLabels.clear();
        this.xLabels.addAll(policyState.priceAxisLabels);
        this.yLabels.clear();
        this.yLabels.addAll(policyState.profitLabels);

        // These feed drawPolyline's mapping; drawAxes below reads the same values directly from
        // policyState instead.
        this.priceMax = this.policyState.maxX;
        this.priceMin = this.policyState.minX;
        this.valueBase = this.policyState.stepFive;
        this.valueSpan = this.policyState.stepTen;

        // Mutates the shared resultData, leaving secondText unchanged, before notifying the
        // listener.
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
    public int getLeftPrice() {
        return this.leftPrice;
    }

    @Override
    public StockInfo getLeftStock() {
        return this.leftStock;
    }

    @Override
    public int getRightPrice() {
        return this.rightPrice;
    }

    @Override
    public StockInfo getRightStock() {
        return this.rightStock;
    }

    @Override
    public int getType() {
        return this.type;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // super.onDraw draws the plot, grid and axis labels first. The private drawAxes in this
        // class is separate from the private methods of the same name in the base classes, not an
        // override, so each class's onDraw runs its own.
        super.onDraw(canvas);
        //绘制损益图形
        drawAxes(canvas);
    }

    /**
     * Each setter stores its value and runs a full updateChart.
     */
    public void setHandNum(int num) {
        this.handNum = num;
        presenter.updateChart();
    }

    public void setLeftPrice(int price) {
        this.leftPrice = price;
        presenter.updateChart();
    }

    public void setRightPrice(int price) {
        this.rightPrice = price;
        presenter.updateChart();
    }

    /**
     * Stores both stocks and the type together, then replaces both prices with PriceSelector
     * defaults before a single updateChart; earlier prices are discarded.
     */
    public void setStock(StockInfo leftStock, StockInfo rightStock, int type) {
        this.leftStock = leftStock;
        this.rightStock = rightStock;
        this.type = type;
        // Type 12 picks the left price with flag true and the right with false; every other type
        // swaps the flags.
        if (type == 12) {
            this.leftPrice = PriceSelector.choosePrice(leftStock, true);
            this.rightPrice = PriceSelector.choosePrice(rightStock, false);
        } else {
            this.leftPrice = PriceSelector.choosePrice(leftStock, false);
            this.rightPrice = PriceSelector.choosePrice(rightStock, true);
        }
        presenter.updateChart();
    }

    private void drawAxes(Canvas canvas) {
        if (policyState == null) return;
        Paint paint = getFillPaint();

        //亏损点
        paint.setColor(resources.getColor(R.color.ql_price_down));
        drawPolyline(canvas, paint, policyState.leftPoints);

        //盈利点
        paint.setColor(resources.getColor(R.color.ql_price_up));
        drawPolyline(canvas, paint, policyState.rightPoints);

        if (!TextUtils.isEmpty(policyState.centerLabel)) {
            // Same linear price-to-x mapping as drawPolyline: minX 10, maxX 30, plotWidth 600 and
            // centerValue 20 give leftMargin + 2 + 300.
            float x = leftMargin + 2 + plotWidth / (policyState.maxX - policyState.minX) *
                    (policyState.centerValue - policyState.minX);
            // stepFive below the top over a range of stepTen is the profit-0 line.
            float y = topMargin + plotHeight / policyState.stepTen * (policyState.stepFive + 0);

            paint.setColor(resources.getColor(R.color.ql_text_main));
            paint.setTextSize(28);
            String label = "盈亏平衡点:" + policyState.centerLabel;
            // For type 12 the label is right-aligned to end at the break-even x; for other types
            // it starts there.
            if (type == 12) {
                canvas.drawText(label, x - measureText(paint, label), y - 8, paint);
            } else {
                canvas.drawText(label, x, y - 8, paint);
            }

        }
    }
}
