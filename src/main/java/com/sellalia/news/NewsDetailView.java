/*
 * Receives a news item's body text for display.
 */
package com.sellalia.news;

public interface NewsDetailView {

    void showContent(String content);
}
