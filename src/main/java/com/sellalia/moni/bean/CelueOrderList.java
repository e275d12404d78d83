/*
 * Holds one options order as public mutable fields: nine strings and one int index. The string
 * getters return an empty string in place of null, so callers can use the values without null
 * checks. The trade-count getter also drops any fractional part. Setters store their argument
 * unchanged, including null.
 */
package com.sellalia.moni.bean;

import android.text.TextUtils;

public class CelueOrderList {


	public String optionsBSType;
	public String optionsCode;

	public String optionsName;
	public String optionsTradePrice;
	public String optionsTradeCount;
	public String optionsTradeMarket;

	public String optionsMargin;
	public String optionsCovered;
	public String optionsKPCType;
	/**
	 * Being a primitive int, this index defaults to 0 and its getter has no null case to handle.
	 */
	public int optionsFOKIndex;

	public String optionsPriceType;

	/**
	 * Only null is replaced; an empty string set through the setter comes back as is.
	 */
	public String getOptionsBSType() {
		return optionsBSType == null?"":optionsBSType;
	}

	public String getOptionsCode() {
		return optionsCode == null?"":optionsCode;
	}

	public String getOptionsCovered() {
		return optionsCovered == null?"":optionsCovered;
	}

	public int getOptionsFOKIndex() {
		return optionsFOKIndex;
	}

	public String getOptionsKPCType() {
		return optionsKPCType == null?"":optionsKPCType;
	}

	public String getOptionsMargin() {
		return optionsMargin == null?"":optionsMargin;
	}

	public String getOptionsName() {
		return optionsName == null?"":optionsName;
	}

	public String getOptionsPriceType() {
		return optionsPriceType == null?"":optionsPriceType;
	}

	public String getOptionsTradeCount() {
		// Null or empty gives an empty string; otherwise the text is cut at the first dot, so
		// "12.00" and "12.9" both give "12", "5" stays "5", and ".5" gives an empty string.
		return TextUtils.isEmpty(optionsTradeCount)?"":optionsTradeCount.indexOf(".")!=-1?optionsTradeCount.substring(0,optionsTradeCount.indexOf(".")):optionsTradeCount;
	}

	public String getOptionsTradeMarket() {
		return optionsTradeMarket == null?"":optionsTradeMarket;
	}

	public String getOptionsTradePrice() {
		return optionsTradePrice == null?"":optionsTradePrice;
	}

	public void setOptionsBSType(String optionsBSType) {
		this.optionsBSType = optionsBSType;
	}

	public void setOptionsCode(String optionsCode) {
		this.optionsCode = optionsCode;
	}

	public void setOptionsCovered(String optionsCovered) {
		this.optionsCovered = optionsCovered;
	}

	public void setOptionsFOKIndex(int optionsFOKIndex) {
		this.optionsFOKIndex = optionsFOKIndex;
	}

	public void setOptionsKPCType(String optionsKPCType) {
		this.optionsKPCType = optionsKPCType;
	}

	public void setOptionsMargin(String optionsMargin) {
		this.optionsMargin = optionsMargin;
	}

	public void setOptionsName(String optionsName) {
		this.optionsName = optionsName;
	}

	public void setOptionsPriceType(String optionsPriceType) {
		this.optionsPriceType = optionsPriceType;
	}

	public void setOptionsTradeCount(String optionsTradeCount) {
		this.optionsTradeCount = optionsTradeCount;
	}

	public void setOptionsTradeMarket(String optionsTradeMarket) {
		this.optionsTradeMarket = optionsTradeMarket;
	}

	public void setOptionsTradePrice(String optionsTradePrice) {
		this.optionsTradePrice = optionsTradePrice;
	}
}
