/*
 * Adds a point list, two ints and a label to the base chart data; clear() empties every list and
 * nulls both labels but leaves the two ints as they were.
 */
package com.sellalia.policy.Presenter;

import java.util.ArrayList;
import java.util.List;

public class ChartDataExtended extends ChartData {

	public List<ChartPoint> points = new ArrayList<ChartPoint>();
    public int pointCount;
    public int decimals;
    public String label;

	@Override
	public void clear() {
		this.leftPoints.clear();
		this.rightPoints.clear();
		this.points.clear();
		this.priceAxisLabels.clear();
		this.profitLabels.clear();

		this.centerLabel = null;
		this.label = null;
	}
}
