/*
 * Shows the names from the menu list held on the application object and lets the user pick one as
 * the default. Picking an entry saves its code to shared preferences, returns the same code to the
 * launching screen as the activity result, and closes. The back label closes without setting a
 * result. The views are looked up in initParams and used in initListener and initOther, so those
 * lookups must run first, after initData has set the layout.
 */
package com.sellalia.hq.activity;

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
import com.sellalia.common.bean.TypeTmenu;

/**
 * T型报价默认标的选择
 */
public class TxbjTitleManageActivity extends BaseActivity implements View.OnClickListener {

    private TextView titleView;
    private TextView backView;
    private ListView titleListView;

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_txbj_title_manage);
    }

    @Override
    public void onMessage(Message msg) {
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initListener() {
        titleView.setText("T型报价默认标的");
        // Rows are built from the same list the click handler indexes into, so a row's position
        // maps straight to its menu entry as long as the list is unchanged.
        GenericListAdapter adapter = new GenericListAdapter<TypeTmenu>(this, R.layout.ql_item_listview_txbj_titlemanage, app.mTMenu.menuList) {
            @Override
            protected void convert(ViewHolder holder, TypeTmenu data) {
                holder.setText(R.id.tv_name, data.name);
            }
        };
        titleListView.setAdapter(adapter);
    }

    @Override
    protected void initParams() {
        titleView = findViewById(R.id.tv_title);
        backView = findViewById(R.id.tv_back);
        titleListView = findViewById(R.id.lv_titleManage);
    }

    @Override
    protected void initOther() {
        backView.setOnClickListener(this);
        titleListView.setOnItemClickListener(itemClickListener);
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String zqdm = app.mTMenu.menuList.get(position).code;
            // The code is saved under the same key that the result intent uses for its extra, so
            // the preference and the result carry matching data.
            app.spUtils.putString("TXbj_title_zqdm", zqdm);
            Intent intent = new Intent();
            intent.putExtra("TXbj_title_zqdm", zqdm);
            // The caller must check for this result code before it reads the chosen code from the
            // intent.
            setResult(0x67, intent);
            finish();
        }
    };

    @Override
    public void onClick(View view) {
        finish();
    }
}
