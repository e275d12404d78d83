/*
 * Two-stock chart driven by a BreakEvenPresenter. setStock, setLeftPrice, setRightPrice and
 * setHandNum each store their input and call updateBreakEven, and the PolicyDataListener getters
 * expose those inputs. A ChartDataExtended result comes back through setData. Unlike the other
 * views, this one also passes the result's second label to the listener and draws three polygons
 * and up to two break-even labels. Colours and label positions depend on the type, with 6 and 7
 * handled specially.
 */
package com.sellalia.policy.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.datong.fz.R;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.policy.Presenter.BreakEvenPresenter;
import com.sellalia.policy.Presenter.ChartDataExtended;
import com.sellalia.policy.Presenter.PriceSelector;

public class PolicyTpView extends PolicyView implements PolicyDataListener {

    //状态
    private ChartDataExtended policyState;
    private BreakEvenPresenter presenter;

    //参数
    private StockInfo leftStock;
    private StockInfo rightStock;
    private int handNum = 1;
    //左，右价格
    private int leftPrice;
    private int rightPrice;
    //类型
    private int type;

    public PolicyTpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        presenter = new BreakEvenPresenter(this);
    }

    @Override
    public void setData(ChartDataExtended policyState) {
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
        // secondText carries the second break-even label, which the other views leave untouched.
        resultData.secondText = policyState.label;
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
        super.onDraw(canvas);
        if (policyState == null) return;
        //绘制损益图形
        drawAxes(canvas);
    }

    /**
     * Each setter stores its input and triggers a full updateBreakEven.
     */
    public void setHandNum(int num) {
        this.handNum = num;
        presenter.updateBreakEven();
    }

    public void setLeftPrice(int price) {
        this.leftPrice = price;
        presenter.updateBreakEven();
    }

    public void setRightPrice(int price) {
        this.rightPrice = price;
        presenter.updateBreakEven();
    }

    /**
     * Sets both stocks and the type, then overwrites both prices with defaults before one rebuild.
     */
    public void setStock(StockInfo leftStock, StockInfo rightStock, int type) {
        this.leftStock = leftStock;
        this.rightStock = rightStock;
        this.type = type;
        // Type 6 picks both default prices with flag true; every other type uses false for both.
        if (type == 6) {
            this.leftPrice = PriceSelector.choosePrice(leftStock, true);
            this.rightPrice = PriceSelector.choosePrice(rightStock, true);
        } else {
            this.leftPrice = PriceSelector.choosePrice(leftStock, false);
            this.rightPrice = PriceSelector.choosePrice(rightStock, false);
        }
        presenter.updateBreakEven();
    }

    private void drawAxes(Canvas canvas) {
        // Left colour is up for type 6 and down otherwise.
        int leftColor;
        if (type == 6) {
            leftColor = resources.getColor(R.color.ql_price_up);
        } else {
            leftColor = resources.getColor(R.color.ql_price_down);
        }

        // Checked in order: type 7 with pointCount above 0 is up; otherwise type 7 with a negative
        // profitAmount is down; otherwise type 6 is down; anything else is up. So type 7 with
        // pointCount 0 and profitAmount 5 ends up up.
        int rightColor;
        if (type == 7 && policyState.pointCount > 0) {
            rightColor = resources.getColor(R.color.ql_price_up);
        } else if (type == 7 && policyState.profitAmount < 0) {
            rightColor = resources.getColor(R.color.ql_price_down);
        } else if (type == 6) {
            rightColor = resources.getColor(R.color.ql_price_down);
        } else {
            rightColor = resources.getColor(R.color.ql_price_up);
        }

        Paint fillPaint = getFillPaint();

        //左边点。
        fillPaint.setColor(leftColor);
        drawPolyline(canvas, fillPaint, policyState.leftPoints);

        //右边点。
        fillPaint.setColor(leftColor);
        drawPolyline(canvas, fillPaint, policyState.rightPoints);

        fillPaint.setColor(rightColor);
        drawPolyline(canvas, fillPaint, policyState.points);

        if (!TextUtils.isEmpty(policyState.centerLabel)) {
            fillPaint.setColor(resources.getColor(R.color.ql_text_main));
            fillPaint.setTextSize(28);
            float labelX;
            // For type 6 the first label starts at the mapped centerValue; for other types it
            // starts at the plot's left edge. It is left-aligned in both cases.
            if (type == 6) {
                labelX = leftMargin + 2 + plotWidth / (policyState.maxX - priceMin) * (policyState.centerValue - priceMin);
            } else {
                labelX = leftMargin + 2;
            }
            // Profit-0 line; the label's baseline sits 8 px above it.
            float labelY = topMargin + plotHeight / policyState.stepTen * (policyState.stepFive + 0);
            String label = "盈亏平衡点:" + policyState.centerLabel;
            canvas.drawText(label, labelX, labelY - 8, fillPaint);
        }

        if (!TextUtils.isEmpty(policyState.label)) {
            fillPaint.setColor(resources.getColor(R.color.ql_text_main));
            fillPaint.setTextSize(28);
            float labelX;
            // Anchor of the second label: the plot's right edge for type 6, otherwise the mapped
            // decimals value.
            if (type == 6) {
                labelX = leftMargin + 2 + plotWidth;
            } else {
                labelX = leftMargin + 2 + plotWidth / (priceMax - priceMin) * (policyState.decimals - priceMin);
            }
            // Adding one text height places the second label's baseline below the zero line, under
            // the first label.
            float labelY = topMargin + plotHeight / policyState.stepTen * (policyState.stepFive + 0) + getTextHeight(fillPaint);
            String label = "盈亏平衡点:" + policyState.label;
            // Right-aligned so the text ends 10 px left of the anchor.
            canvas.drawText(label, labelX - measureText(fillPaint, label)- 10, labelY, fillPaint);
        }
    }
}
