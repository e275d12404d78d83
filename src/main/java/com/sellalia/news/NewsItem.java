package com.sellalia.news;

/**
 * One news title of the [145,81] reply: date (field 21), code (22, the key of the detail
 * request) and title (23).
 */
public class NewsItem {
    public String date;
    /**
     * Keep code as received; the detail request is keyed on it.
     */
    public String code;
    public String title;
}
