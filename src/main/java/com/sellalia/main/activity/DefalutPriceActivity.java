/*
 * Lets the user pick the default order price from two fixed entries, counterparty price and
 * resting-order price. initParams binds the views, initListener fills the list, and initOther
 * wires the clicks. Choosing an entry saves it under dp_name, sets dp_change to true, returns it
 * to the caller under result code 101 with a dp_name extra, and closes.
 */
package com.sellalia.main.activity;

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

public class DefalutPriceActivity extends BaseActivity implements View.OnClickListener {

    private TextView tvTitle;
    private TextView tvBack;
    private ListView listView;
    /**
     * Entries in display order; the clicked position i indexes straight into this list.
     */
    private List<String> list = new ArrayList<String>();

    @Override
    protected void initView() {

    }

    @Override
    protected void initData(Bundle args) {
        setContentView(R.layout.ql_activity_default_price);
    }

    @Override
    protected void initListener() {
        tvTitle.setText("委托默认价格");
        list.add("对手价");
        list.add("挂单价");
        // Each row shows one entry in the tv_name view of the item layout.
        GenericListAdapter<String> adapter = new GenericListAdapter<String>(DefalutPriceActivity.this, R.layout.ql_item_listview_txbj_titlemanage, list) {
            @Override
            protected void convert(ViewHolder helper, String item) {
                helper.setText(R.id.tv_name, item);
            }
        };
        listView.setAdapter(adapter);
    }

    @Override
    protected void initParams() {
        tvTitle = findViewById(R.id.tv_title);
        tvBack = findViewById(R.id.tv_back);

        listView = findViewById(R.id.listview);
    }

    @Override
    protected void initOther() {
        tvBack.setOnClickListener(this);
        listView.setOnItemClickListener(itemClickListener);
    }

    @Override
    public void onMessage(Message msg) {

    }

    @Override
    public void onClick(View v) {
        finish();
    }

    /**
     * Saves the entry to preferences as well as returning it, and sets the dp_change flag so that
     * other screens can see a new choice was made.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            app.spUtils.putString("dp_name", list.get(i));
            app.spUtils.putBoolean("dp_change", true);
            Intent intent = new Intent();
            intent.putExtra("dp_name", list.get(i));
            // Result code 101 with the dp_name extra is what the caller reads. Leaving with back
            // returns no extra.
            setResult(101, intent);
            finish();
        }
    };

}
