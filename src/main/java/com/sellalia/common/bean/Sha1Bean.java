/*
 * Holds sha1 and preSha1 strings, both null until assigned.
 */
package com.sellalia.common.bean;

public class Sha1Bean {
    public String sha1;
    public String preSha1;

}
