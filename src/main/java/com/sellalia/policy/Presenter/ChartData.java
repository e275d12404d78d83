/*
 * Mutable holder for the label lists, point lists, edge texts and scalar values a profit chart is
 * drawn from, with no logic beyond setting up and clearing them.
 */
package com.sellalia.policy.Presenter;

import java.util.ArrayList;
import java.util.List;

public class ChartData {

    public List<String> profitLabels;
    public List<String> priceAxisLabels;

    public List<ChartPoint> leftPoints;
    public List<ChartPoint> rightPoints;

    public String leftText;
    public String rightText;

    public String centerLabel;

    public int stepFive;
    public int stepTen;

    public int profitAmount;
    public int maxX;
    public int minX;

    public int centerValue;

    public ChartData() {
        profitLabels = new ArrayList<>();
        priceAxisLabels = new ArrayList<>();

        leftPoints = new ArrayList<>();
        rightPoints = new ArrayList<>();
        leftText = "";
        rightText = "";
    }

    /**
     * Resets only the four lists and centerLabel; the edge texts and int fields keep their last
     * values.
     */
    public void clear() {
        leftPoints.clear();
        rightPoints.clear();
        priceAxisLabels.clear();
        profitLabels.clear();
        centerLabel = null;
    }
}
