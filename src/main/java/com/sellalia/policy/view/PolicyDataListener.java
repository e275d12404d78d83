/*
 * Contract for a two-leg chart view: getters expose both stocks, both prices, type and hand count;
 * setData receives ChartDataExtended.
 */
package com.sellalia.policy.view;

import com.sellalia.common.bean.StockInfo;
import com.sellalia.policy.Presenter.ChartDataExtended;

public interface PolicyDataListener {

	public void setData(ChartDataExtended data);
	
	public int getType();
	
	public int getHandNum();
	
	public int getLeftPrice();
	
	public StockInfo getLeftStock();
	
	public int getRightPrice();
	
	public StockInfo getRightStock();
	
}
