/*
 * Pairs an item's data with its adapter position; binders store it as the view tag.
 */
package com.ql.widgetmodle.scorllpicker.model;

/**
 * 带位置的数据项
 */
public class PositionedItem<T> {
    public T data;
    public int position;

    public PositionedItem(T data, int position) {
        this.data = data;
        this.position = position;
    }
}
