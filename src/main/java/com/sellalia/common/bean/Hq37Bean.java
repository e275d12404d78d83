/*
 * Request fields: sort type, start position, a count defaulting to -1, market, code, a push flag
 * defaulting to 1, a page id and the byte codes of the requested fields. toString prints the field
 * count and the field bytes decoded as a String.
 */
package com.sellalia.common.bean;

public class Hq37Bean {

    public byte sortType = 0;

    public short startPos = 0;

    public short num = -1;

    public byte market;

    public String zqdm;

    public byte pushFlag = 1;

    public int pageId;

    public byte[] requestFiled = new byte[]{12,30,23,9,10,11};

    @Override
    public String toString() {
        return "market:" + (int) market + " zqdm:" + zqdm + " pageId" + pageId + " num" + num + " requestFiled len:" + requestFiled.length + " filed:" + new String(requestFiled);
    }
}
