/*
 * Holds a type, a market, a sha1 string, a start position and a session id.
 */
package com.sellalia.common.bean;

public class Hq39Bean {

    public byte type;

    public byte market;

    public String sha1;

    public short startPos;

    public short sessionId;

}
