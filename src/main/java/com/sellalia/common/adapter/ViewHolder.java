/*
 * Holds one inflated row layout and stores itself as the root view's tag so a recycled row can
 * hand it back. Child views are found by id once and cached. The fluent setters chain updates on
 * those children. get reuses a recycled holder only when it was built for the same layout.
 */
package com.sellalia.common.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolder {
    /**
     * Cache from view id to child view, filled lazily by findView.
     */
    private final SparseArray<View> views;
    private View convertView;
    /**
     * Refreshed on each reuse through get; getPosition treats -1 as unset.
     */
    private int position;
    public int  layoutId;

    protected ViewHolder(Context context, ViewGroup parent, int layoutId, int position) {
        this.position = position;
        this.layoutId = layoutId;
        this.views = new SparseArray<View>();
        convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        convertView.setTag(this);
    }

    /**
     * A recycled view whose holder was built for another layout is dropped and a new row inflated.
     * The recycled view's tag must be a ViewHolder, or the cast throws.
     */
    static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId, int position) {
        if (convertView == null) {
            return new ViewHolder(context, parent, layoutId, position);
        }
        ViewHolder existingHolder = (ViewHolder) convertView.getTag();
        if (existingHolder.layoutId != layoutId) {
            return new ViewHolder(context, parent, layoutId, position);
        }
        existingHolder.position = position;
        return existingHolder;
    }

    /**
     * Checks the cache first and calls findViewById at most once per found id. An id that is not
     * in the layout caches null, so it is searched again on each call. The cast is unchecked, so
     * asking for the wrong type fails where the caller uses the result.
     */
    public <T extends View> T findView(int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            view = convertView.findViewById(viewId);
            views.put(viewId, view);
        }
        return (T) view;
    }

    public ViewHolder setSmallText(int resId, String value) {
        TextView view = findView(resId);
        view.setText(value);
        // Size is in dp, so 10 here ignores the user's font scale, unlike setTextSize(10), which
        // uses sp.
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        return this;
    }

    public <T extends View> T getView(int viewId) {
        return findView(viewId);
    }

    public ViewHolder setText(int resId, String value) {
        TextView view = findView(resId);
        view.setText(value);
        return this;
    }

    public ViewHolder setTextColor(int resId, int color) {
        TextView view = findView(resId);
        view.setTextColor(color);
        return this;
    }

    public ViewHolder setTextWithSize(int resId, String value, int size) {
        TextView view = findView(resId);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        return this;
    }

    public View getConvertView() {
        return convertView;
    }

    /**
     * Empty hook that BaseListAdapter calls before binding; subclasses can override it to keep the
     * item.
     */
    public void setItem(Object item) {
    }

    public ViewHolder setImageResource(int resId, int res) {
        ImageView view = findView(resId);
        view.setImageResource(res);
        return this;
    }

    public ViewHolder setVisible(int resId, boolean visible) {
        View view = findView(resId);
        // Hidden views use GONE, so they also give up their layout space.
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    public int getPosition() {
        if (position == -1) {
            throw new IllegalStateException("Use BaseAdapterHelper constructor " +
                    "with position if you need to retrieve the position.");
        }
        return position;
    }
}
