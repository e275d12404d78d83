/*
 * Holds a list of menu entries, which starts empty.
 */
package com.sellalia.common.bean;

import java.util.ArrayList;
import java.util.List;

public class TMenu {
    public List<TypeTmenu> menuList = new ArrayList<>();
}
