/*
 * Holds the hq, qq and gp server addresses and the qq and gp server versions, all defaulting to
 * empty strings.
 */
package com.sellalia.common.bean;

public class ConnectAddress {

    public String hqAddress = "";
    public String qqAddress = "";
    public String gpAddress = "";

    public String qqserverVersion = "";
    public String gpserverVersion = "";

}
