/*
 * Groups a titled list of price entries into one section.
 */
package com.sellalia.zhdc.ui.bean;

import java.util.List;

public class ZhdcSectionBean {
    public String title;
    public List<ZhdcPriceBean> items;
}
