/*
 * Holds the combination strategy types for one page; the list starts null.
 */
package com.sellalia.common.bean;

import java.util.List;

public class ZuHeCeLueTypeData {
    public int pageId;
    public List<ZuHeCelueType> zuHeCelueTypeList;
}
