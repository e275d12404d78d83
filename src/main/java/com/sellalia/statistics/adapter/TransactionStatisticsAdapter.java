/*
 * List adapter for transaction statistics rows, each with four columns (type, rengou, rengu, all)
 * whose text, text colors, background colors and row height all come from a StatisticsItemData. It
 * keeps its own copy of the items; updateItems replaces that copy's contents and notifies the list
 * to redraw.
 */
package com.sellalia.statistics.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.datong.fz.R;
import com.sellalia.statistics.bean.StatisticsItemData;
import com.sellalia.utils.ViewFinder;

import java.util.ArrayList;
import java.util.List;

public class TransactionStatisticsAdapter extends BaseAdapter {
    /**
     * Holds a separate copy, so changes to the caller's list show only after updateItems.
     */
    private List<StatisticsItemData> items = new ArrayList<>();
    private final Activity activity;

    public TransactionStatisticsAdapter(Activity activity, List<StatisticsItemData> items) {
        this.items.addAll(items);
        this.activity = activity;
    }

    public void updateItems(List<StatisticsItemData> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public StatisticsItemData getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        if (convertView == null) {
            // A layout is inflated only when no recycled view is supplied; every field below is
            // rewritten on each bind.
            convertView = LayoutInflater.from(activity).inflate(R.layout.trade_statistics_transaction_item, viewGroup, false);
        }

        LinearLayout linearLayout = ViewFinder.findCachedView(convertView, R.id.linearLayout);
        TextView mtvType = ViewFinder.findCachedView(convertView, R.id.tv_type);
        TextView mtvRengou = ViewFinder.findCachedView(convertView, R.id.tv_rengou);
        TextView mtvRengu = ViewFinder.findCachedView(convertView, R.id.tv_rengu);
        TextView mtvAll = ViewFinder.findCachedView(convertView, R.id.tv_all);

        StatisticsItemData itemData = getItem(position);

        // Height is applied per row in pixels, as LayoutParams takes it, and is reset on every
        // bind because a recycled view still carries the previous row's params.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemData.getHeight());
        linearLayout.setLayoutParams(params);

        mtvType.setText(itemData.getType());
        mtvRengou.setText(itemData.getRenGouValue());
        mtvRengu.setText(itemData.getRenGuValue());
        mtvAll.setText(itemData.getAllValue());

        // All colors are set on every bind so a recycled row never keeps the colors of the row it
        // showed before.
        mtvType.setTextColor(itemData.getTextColorType());
        mtvRengou.setTextColor(itemData.getTextColorRenGou());
        mtvRengu.setTextColor(itemData.getTextColorRenGu());
        mtvAll.setTextColor(itemData.getTextColorAll());

        mtvType.setBackgroundColor(itemData.getBgType());
        mtvRengou.setBackgroundColor(itemData.getBgRenGou());
        mtvRengu.setBackgroundColor(itemData.getBgRenGu());
        mtvAll.setBackgroundColor(itemData.getBgAll());

        return convertView;
    }
}
