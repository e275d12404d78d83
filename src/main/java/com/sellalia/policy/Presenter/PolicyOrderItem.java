/*
 * Serializable record of one order: string fields, a market, counts and prices as ints, plus
 * wtPriceStr and priceTimes, with bdFlag starting at 0.
 */
package com.sellalia.policy.Presenter;

import java.io.Serializable;

public class PolicyOrderItem implements Serializable {

	public String hyname;
	public String hydm;
	public int market;
	public String xqType;
	public String bzj;
	public int wtNum;
	public int wtPrice;
	public String wtPriceStr;
	public int priceTimes;
	public int bdFlag = 0;
	public int mmlb;
}
