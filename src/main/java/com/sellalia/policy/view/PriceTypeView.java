/*
 * Single-stock view contract: getters supply stock, price, hand count and type; setData receives
 * ChartData.
 */
package com.sellalia.policy.view;

import com.sellalia.common.bean.StockInfo;
import com.sellalia.policy.Presenter.ChartData;

public interface PriceTypeView {

	public void setData(ChartData data);
	
	public int getPrice();
	
	public StockInfo getStock();
	
	public int getHandNum();
	
	public int getType();
	
}
