package com.sellalia.news;

/**
 * The stock whose news titles are asked for: market and code, the news type and the start
 * position (-1 for the newest titles), and how many titles to return (0 for the server's default).
 */
public class NewsStockRef {
    public byte market;
    public String code;
    public int type;
    /**
     * Use -1, not 0, to ask for the newest titles.
     */
    public int position;
    public int requestNum;
}
