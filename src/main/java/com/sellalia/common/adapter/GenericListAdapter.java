/*
 * Gives BaseListAdapter a ViewHolder-based implementation in which subclasses only write convert.
 * createViewHolder asks ViewHolder.get for a row view. It uses the provider's left view type for
 * the item when a provider is set, and the fixed layoutRes otherwise. bindViewHolder then passes
 * the holder and item straight to convert.
 */
package com.sellalia.common.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class GenericListAdapter<T> extends BaseListAdapter<T, ViewHolder> {

    public GenericListAdapter(Context context, ItemViewTypeProvider<T> provider) {
        super(context, null, provider);
    }

    /**
     * Without a provider, every row is built from this single layout id.
     */
    public GenericListAdapter(Context context, int layoutId) {
        super(context, layoutId);
    }

    public GenericListAdapter(Context context, int layoutId, List<T> datas) {
        super(context, layoutId, datas);
    }

    public GenericListAdapter(Context context, ArrayList<T> listDatas, ItemViewTypeProvider<T> provider) {
        super(context, listDatas, provider);
    }

    @Override
    protected ViewHolder createViewHolder(int position, View converView, ViewGroup parent) {
        // With a provider, the item at the position is read from items, so the list must hold that
        // position.
        return typeProvider != null ?
                ViewHolder.get(context, converView, parent, typeProvider.getLeftViewType(position, items.get(position)), position) :
                ViewHolder.get(context, converView, parent, layoutRes, position);
    }

    @Override
    protected void bindViewHolder(ViewHolder viewHolder, T item) {
        convert(viewHolder, item);
    }

    /**
     * Fills one row's views from its item.
     */
    protected abstract void convert(ViewHolder holder, T item);
}
