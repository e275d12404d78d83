/*
 * Generic list adapter that keeps its own copy of the items and can append one loading row when
 * showLoading is on. View type 0 marks that loading row and gets a spinner view. Other rows are
 * handled in a fixed order: the subclass creates a holder, the holder receives the item, the
 * subclass binds it, then the onItemBound hook runs. An optional type provider supplies per-item
 * view types for lists with several row layouts.
 */
package com.sellalia.common.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListAdapter<T, H extends ViewHolder> extends BaseAdapter {

    protected final Context context;
    protected final List<T> items;
    protected int layoutRes;
    protected boolean showLoading = false;
    /**
     * Provider types should lie from 1 to its count. Type 0 is taken by the loading row, and
     * getViewTypeCount reports the provider's count plus one.
     */
    protected ItemViewTypeProvider<T> typeProvider;

    public BaseListAdapter(Context context, int layoutRes) {
        this(context, layoutRes, null);
    }

    public BaseListAdapter(Context context, int layoutRes, List<T> objects) {
        // Copies the given list, so later changes to the caller's list do not reach the adapter.
        this.items = objects == null ? new ArrayList<T>() : new ArrayList<T>(objects);
        this.context = context;
        this.layoutRes = layoutRes;
    }

    /**
     * This constructor leaves layoutRes at 0, so subclasses using it pick layouts by view type
     * instead.
     */
    public BaseListAdapter(Context context, ArrayList<T> objects,
                           ItemViewTypeProvider<T> provider) {
        this.typeProvider = provider;
        this.items = objects == null ? new ArrayList<T>() : new ArrayList<T>(objects);
        this.context = context;
    }

    public List<T> getItems() {
        return this.items == null ? new ArrayList<T>() : this.items;
    }

    public void addItems(List<T> items) {
        // Appends to the end; a null argument makes addAll throw a NullPointerException.
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void replaceItems(List<T> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void setData(List<T> items) {
        replaceItems(items);
    }

    public void updateData(List<T> items) {
        replaceItems(items);
    }

    public void setItem(int position, T item) {
        // The position must already exist, since List.set does not grow the list.
        this.items.set(position, item);
        notifyDataSetChanged();
    }

    public void clearItems() {
        this.items.clear();
        notifyDataSetChanged();
    }

    public void clear() {
        clearItems();
    }

    private View getLoadingView(View convertView, ViewGroup parent) {
        // A recycled view passed here is always an earlier loading view, because the list only
        // recycles views of the same type.
        if (convertView == null) {
            FrameLayout frameLayout = new FrameLayout(context);
            convertView = frameLayout;
            frameLayout.setForegroundGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            frameLayout.addView(new ProgressBar(context));
        }
        return convertView;
    }

    @Override
    public int getCount() {
        int count = 0;
        // Adds one row for the spinner, so 5 items report a count of 6.
        if (showLoading) {
            count = 1;
        }
        return items.size() + count;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public T getItem(int position) {
        // Returns null for the loading row, which sits just past the last item.
        if (position >= items.size())
            return null;
        return items.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        if(showLoading) {
            if(typeProvider != null) {
                return position < items.size() ? typeProvider.getRightViewType(position, items.get(position)) : 0;
            }
        }else {
            if(typeProvider != null) {
                return typeProvider.getRightViewType(position, items.get(position));
            }
        }
        // Without a provider, real items are type 1 and the trailing loading row is type 0.
        return position < items.size() ? 1 : 0;
    }
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // type 0 is the loading row
        if (getItemViewType(position) == 0) {
            return getLoadingView(convertView, parent);
        }
        H viewHolder = createViewHolder(position, convertView, parent);
        T item = getItem(position);
        viewHolder.setItem(item);
        bindViewHolder(viewHolder, item);
        onItemBound(viewHolder, item, position);
        return viewHolder.getConvertView();
    }

    protected abstract H createViewHolder(int position, View convertView, ViewGroup parent);

    protected abstract void bindViewHolder(H viewHolder, T item);

    @Override
    public int getViewTypeCount() {
        if (typeProvider != null) {
            return typeProvider.getViewTypeCount() + 1;
        }

        return 2;
    }

    @Override
    public boolean isEnabled(int position) {
        // Keeps the loading row from being clicked or selected.
        return position < items.size();
    }

    protected void onItemBound(H viewHolder, T item, int position) {
    }


}
