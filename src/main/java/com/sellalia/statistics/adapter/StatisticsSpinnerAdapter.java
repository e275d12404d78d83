/*
 * Spinner adapter over a fixed String array; the collapsed view and the dropdown rows inflate
 * separate layouts and both put the item text into tv_value. Count, item and id come straight from
 * the array, with the id equal to the position.
 */
package com.sellalia.statistics.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.datong.fz.R;
import com.sellalia.utils.ViewFinder;

public class StatisticsSpinnerAdapter extends ArrayAdapter {
    private Context context;
    private String[] values;

    public StatisticsSpinnerAdapter(Context context, String[] values) {
        // The array also goes to the superclass, but every override here reads this.values
        // directly.
        super(context, android.R.layout.simple_spinner_item, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public int getCount() {
        return values.length;
    }

    @Override
    public String getItem(int position) {
        return values[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A layout is inflated only when there is no recycled view; the text is reset on every
            // call either way.
            convertView = LayoutInflater.from(context).inflate(R.layout.trade_statistics_spinner_drop_down_item, parent, false);
        }
        TextView textView = convertView.findViewById(R.id.tv_value);
        textView.setText(values[position]);
        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.trade_statistics_spinner_item, parent, false);
        }
        // The collapsed view looks up its TextView through ViewFinder.findCachedView, while the
        // dropdown calls findViewById on each bind.
        TextView textView = ViewFinder.findCachedView(convertView, R.id.tv_value);
        textView.setText(values[position]);
        return convertView;
    }
}
