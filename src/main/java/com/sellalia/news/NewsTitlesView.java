/*
 * Supplies the stock whose headlines are requested and receives the resulting rows.
 */
package com.sellalia.news;

import java.util.List;

public interface NewsTitlesView {

    void showNews(List<NewsItem> newsList);

    NewsStockRef getStockRef();
}
