/*
 * Shows a fixed eleven-row ladder, five 卖 levels, a blank middle row and five 买 levels, with
 * placeholder dashes in the two value cells of every row except the middle one.
 */
package com.sellalia.common.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.datong.fz.R;

import java.util.ArrayList;
import java.util.List;

public class SubjectAdapter extends BaseAdapter {
    private Context context;
    private List<String> labels;

    public SubjectAdapter(Context context) {
        this.context = context;
        initLabels();
    }

    private void initLabels() {
        labels = new ArrayList<>();
        labels.add("卖五");
        labels.add("卖四");
        labels.add("卖三");
        labels.add("卖二");
        labels.add("卖一");
        labels.add("");
        labels.add("买一");
        labels.add("买二");
        labels.add("买三");
        labels.add("买四");
        labels.add("买五");
    }

    @Override
    public int getCount() {
        return labels.size();
    }

    @Override
    public Object getItem(int position) {
        return labels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A fresh view is inflated on every call and convertView is not reused, so each row
        // request allocates a new view.
        View view = View.inflate(context, R.layout.ql_item_subject_lst, null);
        TextView md_tv = view.findViewById(R.id.tv_item_sub_sell);
        TextView dj_tv = view.findViewById(R.id.tv_item_sub_dj);
        TextView sl_tv = view.findViewById(R.id.tv_item_sub_num);

        md_tv.setText(labels.get(position));
        // Index 5 is the blank separator row, so its cells stay empty; position 4, for example,
        // shows 卖一 with ---- in both cells.
        dj_tv.setText(position == 5 ? "": "----");
        sl_tv.setText(position == 5 ? "": "----");
        return view;
    }
}
