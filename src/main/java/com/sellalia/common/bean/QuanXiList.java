/*
 * Holds qxDetails, initialized empty, plus an int pageId.
 */
package com.sellalia.common.bean;

import java.util.ArrayList;
import java.util.List;

public class QuanXiList {
	public List<QuanXiInfor> qxDetails = new ArrayList<QuanXiInfor>();
	public int pageId;
}
