/*
 * Declares a view-type count and left and right view types for each item.
 */
package com.sellalia.common.adapter;

public interface ItemViewTypeProvider<T> {
    int getViewTypeCount();

    int getLeftViewType(int position, T item);

    int getRightViewType(int position, T item);
}
