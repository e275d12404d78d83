/*
 * Backs a scrolling picker built on RecyclerView. Builder fills the item list, pads it with null
 * rows and sets the visible count, loop flag, divider color, binder and listeners. Views are
 * inflated from the binder's layout, with StringItemBinder as the fallback, and filled by
 * bindItem. Whoever drives the picker calls setItemSelected as rows enter or leave focus. The
 * adapter then restyles the view, keeps minimum sizes from shrinking, reports the focused data and
 * makes only the focused view clickable.
 */
package com.ql.widgetmodle.scorllpicker.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ql.widgetmodle.scorllpicker.ItemBinder;
import com.ql.widgetmodle.scorllpicker.Picker;
import com.ql.widgetmodle.scorllpicker.model.PositionedItem;
import com.ql.widgetmodle.scorllpicker.binder.StringItemBinder;

import java.util.ArrayList;
import java.util.List;

public class PickerAdapter<T> extends RecyclerView.Adapter<PickerAdapter.ItemViewHolder>
        implements Picker {
    /**
     * Rows shown at once; together with headCount it sets how many null rows build appends.
     */
    private int visibleCount = 3;
    private int headCount;

    /**
     * Largest item size seen so far. These values only grow, so restyled rows never get smaller
     * than any earlier row.
     */
    private int maxItemHeight = 0;
    private int maxItemWidth = 0;
    /**
     * Only reported through isLoop; getItemCount does not depend on it.
     */
    private boolean loop = false;
    private List<T> items;
    private Context context;
    /**
     * Raw type; null until set, or until the first holder is created, when StringItemBinder is
     * supplied.
     */
    private ItemBinder itemBinder;
    private OnItemSelectedListener selectListener;
    private OnItemClickListener itemClickListener;
    /**
     * Color int parsed in Builder.setDividerColor; it stays 0, which is transparent, if never set.
     */
    private int dividerColor;


    private PickerAdapter(Context context) {
        this.context = context;
        items = new ArrayList<>();
    }

    @Override
    public int getVisibleCount() {
        return visibleCount;
    }

    @Override
    public int getDividerColor() {
        return dividerColor;
    }


    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(this.itemBinder==null){
            this.itemBinder = new StringItemBinder();
        }
        return new ItemViewHolder(
                LayoutInflater.from(context).inflate(itemBinder.getLayoutRes(), parent, false));
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        // Padding rows pass null data. setItemSelected later requires the binder to have tagged
        // the view with a PositionedItem.
        itemBinder.bindItem(holder.rootView, items.get(position), position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getHeadCount() {
        return this.headCount;
    }


    @Override
    public boolean isLoop() {
        return this.loop;
    }

    @Override
    public void setItemSelected(View itemView, boolean hasFocus) {
        itemBinder.setItemSelected(itemView, hasFocus);
        updateMinSize(itemView);
        // A focused view reports the data and position from its tag; for a padding row the data is
        // null.
        if (hasFocus && this.selectListener != null) {
            PositionedItem positionedItem = (PositionedItem) itemView.getTag();
            T data = (T) positionedItem.data;
            int pos = positionedItem.position;
            this.selectListener.onItemSelected(itemView, data, pos);
        }

        // Only the focused row gets a listener. Passing null clears a listener left on a recycled
        // view from when it was focused.
        itemView.setOnClickListener(hasFocus ? new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PickerAdapter.this.itemClickListener != null) {
                    PositionedItem positionedItem = (PositionedItem) itemView.getTag();
                    T data = (T) positionedItem.data;
                    PickerAdapter.this.itemClickListener.onItemClick(view, data);
                }
            }
        } : null);
    }

    private void updateMinSize(View itemView) {
        // Example: if an earlier row measured 48 px tall and this one 40 px, the maximum stays 48
        // and this view's minimum height becomes 48. Before layout the size is 0, which never
        // raises the maximum.
        int h = itemView.getHeight();
        if (h > this.maxItemHeight) {
            this.maxItemHeight = h;
        }

        int w = itemView.getWidth();
        if (w > this.maxItemWidth) {
            this.maxItemWidth = w;
        }

        itemView.setMinimumHeight(this.maxItemHeight);
        itemView.setMinimumWidth(this.maxItemWidth);

    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {

        private View rootView;

        private ItemViewHolder(View itemView) {
            super(itemView);
            this.rootView = itemView;

        }
    }

    /**
     * PickerAdapter 构建类
     */
    public static class Builder<T> {
        /**
         * build() returns this same instance, so setters called after build still change it.
         */
        private PickerAdapter adapter;

        public Builder(Context context) {

            adapter = new PickerAdapter<T>(context);
        }

        /**
         * 头部预留的空白条目数
         */
        public Builder<T> setHeadCount(int headCount) {
            adapter.headCount = headCount;
            return this;
        }


        /**
         * 可视的条数
         */
        public Builder<T> setVisibleCount(int visibleCount) {
            adapter.visibleCount = visibleCount;
            return this;
        }

        /**
         * Example: visibleCount 3 and headCount 1 give one null at the front and 3-1-1 = 1 null at
         * the end. If headCount is at least visibleCount, bottomCount is zero or less and no tail
         * rows are added.
         */
        private void padItems(List<T> items) {
            int visibleCount = adapter.visibleCount;
            int headCount = adapter.headCount;
            int bottomCount = visibleCount - headCount - 1;
            for (int i = 0; i < adapter.headCount; i++) {
                items.add(0, null);
            }
            for (int i = 0; i < bottomCount; i++) {
                items.add(null);
            }
        }


        public Builder<T> setItems(List<T> items) {
            // Copies the elements into the adapter's own list, replacing earlier ones, so padding
            // never changes the caller's list.
            adapter.items.clear();
            adapter.items.addAll(items);
            return this;
        }


        public Builder<T> setItemClickListener(OnItemClickListener<T> itemClickListener) {
            adapter.itemClickListener = itemClickListener;
            return this;
        }

        public Builder<T> setItemBinder(ItemBinder itemBinder) {
            adapter.itemBinder = itemBinder;
            return this;
        }

        public Builder<T> setDividerColor(String color) {
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, such
            // as one without a leading #.
            adapter.dividerColor = Color.parseColor(color);
            return this;
        }

        public Builder<T> setLoop(boolean loop) {
            adapter.loop = loop;
            return this;
        }

        public Builder<T> setSelectListener(OnItemSelectedListener<T> selectListener) {
            adapter.selectListener = selectListener;
            return this;
        }

        public PickerAdapter build() {

            //头部和底部补空白条目
            padItems(adapter.items);
            // Padding happens here, so build should follow setItems; setItems after build replaces
            // the list without padding.
            adapter.notifyDataSetChanged();
            return adapter;
        }

    }

    public interface OnItemSelectedListener<T> {
        void onItemSelected(View itemView, T data, int pos);
    }

    public interface OnItemClickListener<T> {
        void onItemClick(View itemView, T data);
    }
}
