/*
 * Chart settings kept as public fields with inline defaults. period and periodPositon together
 * pick the chart type from the option table below. Eight per-period lists name which MA lines are
 * switched on. isSetingPoint and powerType are mode codes kept as strings.
 */
package com.sellalia.common.bean;

import java.util.ArrayList;
import java.util.List;

public class KlineSetingInfor {
    /**
     * In the option table the value 1 appears at indexes 0, 4 and 9, so period alone cannot tell
     * those charts apart and periodPositon picks the row; the defaults 1 and 4 agree with row 4.
     */
    public int period = 1;// 周期
    public int periodPositon = 4;// option[0]=long:1.;//001 分时图;
    // option[1]=long:  5;//005 五日图
    // option[2]=long:102;//102 周线图
    // option[3]=long:103;//103 月线图
    // option[4]=long:  1;//一分钟线
    // option[5]=long:  5;//五分钟线
    // option[6]=long: 15;//十五分钟线
    // option[7]=long: 30;//三十分钟线
    // option[8]=long: 60;//六十分钟线
    // option[9]=long:  1;//日线

    public List<String> openItemList5Minute = new ArrayList<String>() {
        {
            // Each list is an anonymous ArrayList subclass filled by an instance initializer, so
            // every settings object gets its own mutable lists and editing one period's list
            // leaves the others alone; entries are strings and must be parsed before numeric use.
            add("5");
            add("10");
            add("20");
        }
    };// 5分钟打开的MA

    public List<String> openItemList15Minute = new ArrayList<String>() {
        {
            add("5");
            add("10");
            add("20");
        }
    };// 15分钟打开的MA

    public List<String> openItemList30Minute = new ArrayList<String>() {
        {
            add("5");
            add("10");
            add("20");
        }
    };// 30分钟打开的MA

    public List<String> openItemList60Minute = new ArrayList<String>() {
        {
            add("5");
            add("10");
            add("20");
        }
    };// 60分钟打开的MA

    public List<String> openItemListDay = new ArrayList<String>() {
        {
            add("5");
            add("10");
            add("20");
        }
    };// 日线打开的MA

    public List<String> openItemListWeek = new ArrayList<String>() {
        {
            add("5");
            add("10");
            add("20");
        }
    };// 周线打开的MA

    public List<String> openItemListMonth = new ArrayList<String>() {
        {
            add("5");
            add("10");
            add("20");
        }
    };// 月线打开的MA

    public List<String> openItemListYear = new ArrayList<String>() {
        {
            add("5");
            add("10");
            add("20");
        }
    };// 年线打开的MA

    /**
     * Kept as a String, so checks must use equals rather than ==.
     */
    public String isSetingPoint = "0";// 0:MA

    /**
     * Also a String code; compare it with equals, since a numeric or identity comparison will not
     * match.
     */
    public String powerType = "2";// 权息 0不复权 1前复权 2后复权  默认后复权
}
