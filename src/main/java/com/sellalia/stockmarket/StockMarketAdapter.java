/*
 * Shows a row of selectable entry titles whose widths split a given total width, and forwards each
 * click together with the entry bound to the clicked view. Each bound view's tag holds its entry,
 * and the click listener reads that tag. In mode 0, the selected state changes both the background
 * image and the text colour. In other modes, only the text colour changes.
 */
package com.sellalia.stockmarket;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.datong.fz.R;

import java.util.ArrayList;

public class StockMarketAdapter extends RecyclerView.Adapter<StockMarketAdapter.ItemHolder> {
    Context context;
    /**
     * Starts at 4 and is raised to 10 only by the three-argument constructor with type 1. Only
     * setItems reads it.
     */
    public int columnCount = 4;
    /**
     * Holds the width passed to the constructors as itemWidth. The per-item width is derived from
     * it in setItems.
     */
    int totalWidth;
    int itemWidth;
    ArrayList<StockMarketEntry> items = new ArrayList<StockMarketEntry>();
    /**
     * Only 0 makes onBindViewHolder set background images.
     */
    int mode = 0;
    StockMarketActivity.ItemClickListener itemClickListener;

    public void setItemClickListener(StockMarketActivity.ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public StockMarketAdapter(Context context, int itemWidth) {
        this.context = context;
        this.totalWidth = itemWidth;
    }

    /**
     * With type 1, ten columns apply. For example, a total width of 1000 with 12 items gives 100
     * per item.
     */
    public StockMarketAdapter(Context context, int itemWidth, int type) {
        this.context = context;
        this.totalWidth = itemWidth;
        mode = type;
        if (type == 1) {
            columnCount = 10;
        }
    }

    /**
     * With no more items than columns the width is split evenly, for example 600 / 3 = 200 each.
     * Past that, or with an empty list, it is totalWidth / columnCount.
     */
    public void setItems(ArrayList<StockMarketEntry> items) {
        // The list is kept by reference and no notify call is made here, so the caller must
        // refresh the view. Until this runs, itemWidth is 0.
        this.items = items;
        // The isEmpty check keeps an empty list from dividing by zero. Empty falls through to
        // totalWidth / columnCount.
        if (!this.items.isEmpty() && this.items.size() <= columnCount)
            itemWidth = totalWidth / this.items.size();
        else
            itemWidth = totalWidth / columnCount;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.ql_item_subtitle_item, parent, false);
        ItemHolder holder = new ItemHolder(view);
        // The listener is set once per holder and reads the tag at click time. The target is
        // therefore whatever entry was last bound to this recycled view.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClickListener.onItemClick(v, v.getTag());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        holder.titleView.setWidth(itemWidth);
        holder.titleView.setText(items.get(position).getName());
        holder.itemView.setTag(items.get(position));

        // A selected value other than 0 or 1 sets neither colour nor background, so a recycled
        // view keeps its previous look.
        if (items.get(position).getSelected() == 0) {
            if (mode == 0)
                holder.titleView.setBackgroundResource(R.mipmap.btn_whitebar);
            holder.titleView.setTextColor(Color.BLACK);
        } else if (items.get(position).getSelected() == 1) {
            if (mode == 0)
                holder.titleView.setBackgroundResource(R.mipmap.btn_redbar);
            holder.titleView.setTextColor(Color.RED);
        }
    }

    public class ItemHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public ItemHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tv_text);
        }
    }
}
