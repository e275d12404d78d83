/*
 * Request fields: a request type defaulting to 0, a market byte, an MD5 flag string, a start
 * position, a request count and the bytes of the requested fields. toString leaves out reqType and
 * requestNum.
 */
package com.sellalia.common.bean;

import java.util.Arrays;

public class Hq105Bean {

    public byte reqType = 0;

    public byte market;

    public String md5Flag; //4字节MD5标识

    public short startPos;

    /**
     * 0x7FFF is 32767, the largest positive short.
     */
    public short requestNum = 0x7FFF;

    public byte[] reqFileds;

    @Override
    public String toString() {
        return "market:" + (int) market + " md5Flag:" + md5Flag + "startPos:" + startPos + " filedList:" + Arrays.toString(reqFileds);
    }

}
