/*
 * Rank query parameters with inline defaults; num starts at -1.
 */
package com.sellalia.common.bean;

public class RankBean {
    public byte market = 101;
    public byte stockType = 1;
    public byte sortType = 0;
    public short startPos = 0;
    public short num = -1;
}
