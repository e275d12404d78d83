/*
 * Request fields: a request type defaulting to 1, a market byte, an MD5 flag string, an update
 * flag and the bytes of the requested fields. toString prints the market as a number and the field
 * bytes as an array.
 */
package com.sellalia.common.bean;

import java.util.Arrays;

public class Hq05Bean {

    public byte reqType = 1;

    public byte market;

    public String md5Flag; //4字节MD5标识

    public byte updateFlag;

    public byte[] reqFileds;

    @Override
    public String toString() {
        return "market:" + (int) market + " md5Flag:" + md5Flag + "  updateFlag:" + updateFlag + " filedList:" + Arrays.toString(reqFileds);
    }

}
