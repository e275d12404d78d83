/*
 * Holds a pager id, a start time, a newest time and a list of KLineInfo entries that starts empty.
 */
package com.sellalia.common.bean;

import java.util.ArrayList;
import java.util.List;

public class KLineData {

    public int pagerId;

    public int startTime;

    public int newTime;

    public List<KLineInfo> mKLineInfos = new ArrayList<KLineInfo>();
}
