/*
 * Plain field holder for one chart record: date, time and the yesterday, open, high, low and close
 * values are ints, volume, volume_s, amount and ccl are longs, plus extra int fields and an
 * isFirstKLine flag.
 */
package com.sellalia.common.bean;

public class KLineInfo {
    public int date;
    public int time;
    public int yesterday;
    public int open;
    public int high;
    public int low;
    public int close;
    public long volume;
    public long volume_s;
    public long amount;
    public long ccl;// 持仓量

    public int ZLCC;
    public int MMQ;
    public int ZLDX;
    public int ZLHYD;
    public int qldate;
    public int jsj;
    public int qrbz;
    public boolean isFirstKLine;
}
