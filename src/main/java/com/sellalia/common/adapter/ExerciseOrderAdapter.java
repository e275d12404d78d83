/*
 * Binds a list of OrderQueryInfo entries to ListView rows, each with a numbered text line and a
 * button. getView reuses row views through an ExerciseViewHolder kept in the view tag. It writes
 * the text according to the mode given at construction. It also rebinds the button on every call,
 * so a tap starts ExerciseActivity with that row's order as the "select_item" extra.
 */
package com.sellalia.common.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.datong.fz.R;
import com.sellalia.common.bean.OrderQueryInfo;
import com.sellalia.options.activity.ExerciseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 行权页面 列表适配器
 */
public class ExerciseOrderAdapter extends BaseAdapter {

    private int mode;
    /**
     * Replaced by the constructor's list, which is held by reference rather than copied, so a null
     * argument gives a count of zero instead of using this empty default.
     */
    private List<OrderQueryInfo> orders = new ArrayList<>();
    private Context context;

    public ExerciseOrderAdapter(Context _context, List<OrderQueryInfo> _datas, int _mode) {
        orders = _datas;
        context = _context;
        mode = _mode;
    }

    @Override
    public int getCount() {
        return orders == null ? 0 : orders.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ExerciseViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.ql_fragment_sy_lst, viewGroup, false);

            holder = new ExerciseViewHolder();
            holder.contentText = view.findViewById(R.id.tv_content1);
            holder.actionButton = view.findViewById(R.id.btn_r1);
            view.setTag(holder);
        } else {
            holder = (ExerciseViewHolder) view.getTag();
        }

        // 绑定数据
        if (mode == 0) {
            // Mode 0 fills text only for the first three rows; rows after that are left blank.
            if (position < 3) {
                // Numbering is one-based: position 0 shows "1." followed by hyName, the 到期日 label
                // and wtDate.
                holder.contentText.setText((position + 1) + "." + orders.get(position).hyName + "到期日" + orders.get(position).wtDate);
            } else {
                holder.contentText.setText("");
            }
        } else if (mode == 1) {
            // Mode 1 numbers every row; any other mode value leaves the row view's existing text
            // untouched.
            holder.contentText.setText((position + 1) + "." + orders.get(position).hyName + "到期日" + orders.get(position).wtDate);
        }

        // The listener is replaced on each bind, so a recycled row opens the order for its current
        // position, not the one it was first created for.
        holder.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ExerciseOrderAdapter.this.context, ExerciseActivity.class);
                // This putExtra call compiles only if OrderQueryInfo is Serializable or
                // Parcelable.
                intent.putExtra("select_item", ExerciseOrderAdapter.this.orders.get(position));
                ExerciseOrderAdapter.this.context.startActivity(intent);
            }
        });
        return view;
    }

    public final class ExerciseViewHolder {
        public TextView contentText;
        public Button actionButton;
    }
}
