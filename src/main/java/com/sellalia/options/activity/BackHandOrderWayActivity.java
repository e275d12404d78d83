/*
 * Lets the user pick one of three order-price modes from a list and hands the choice back to the
 * caller. initParams looks up the title, back and list views, initListener fills the items and
 * binds the adapter, and initOther wires the clicks, so the view fields must be assigned before
 * the other two run. Tapping a row saves the chosen label and returns it. The back view finishes
 * without setting a result.
 */
package com.sellalia.options.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.datong.fz.R;
import com.sellalia.common.adapter.GenericListAdapter;
import com.sellalia.common.adapter.ViewHolder;
import com.sellalia.common.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 回头单挂单方式
 */
public class BackHandOrderWayActivity extends BaseActivity implements View.OnClickListener {

    private TextView titleView;//标题
    private TextView backView;//返回
    private ListView listView;

    /**
     * Row labels in display order. The tapped position indexes straight into this list, so the
     * adapter and the click listener must share it.
     */
    private List<String> items = new ArrayList<>();

    @Override
    protected void initData(Bundle bundle) {
        setContentView(R.layout.ql_activity_default_price);
    }

    @Override
    public void onMessage(Message message) {

    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initListener() {
        titleView.setText("");
        items.add("对手价");
        items.add("挂单价");
        items.add("现价");
        // Each row uses the item layout and shows only the label, in tv_name.
        GenericListAdapter<String> adapter = new GenericListAdapter<String>(this, R.layout.ql_item_listview_txbj_titlemanage, items) {
            @Override
            protected void convert(ViewHolder holder, String item) {
                holder.setText(R.id.tv_name, item);
            }
        };
        listView.setAdapter(adapter);
    }

    @Override
    protected void initParams() {
        titleView = findViewById(R.id.tv_title);
        backView = findViewById(R.id.tv_back);
        listView = findViewById(R.id.listview);
    }

    @Override
    protected void initOther() {
        backView.setOnClickListener(this);
        listView.setOnItemClickListener(itemClickListener);
    }

    @Override
    public void onClick(View view) {
        finish();
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The label is stored under "bh_name" in app.spUtils and also sent back in the result
            // under the same key with result code 102. For example, tapping position 1 yields
            // "挂单价".
            app.spUtils.putString("bh_name", items.get(position));
            Intent intent = new Intent();
            intent.putExtra("bh_name", items.get(position));
            setResult(102, intent);
            finish();
        }
    };
}
