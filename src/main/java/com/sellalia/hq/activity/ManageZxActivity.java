/*
 * Lets the user reorder the app-wide watchlist app.mZxStockInfos by dragging rows in a
 * DragSortListView. Each drop moves the item inside that shared list and hands the list back to
 * the adapter. This activity writes the list as JSON under "zx_data" in onDestroy.
 */
package com.sellalia.hq.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.datong.fz.R;
import com.google.gson.Gson;
import com.sellalia.common.adapter.ZxManageAdapter;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.ZxStockInfo;
import com.sellalia.common.view.dslv.DragSortController;
import com.sellalia.common.view.dslv.DragSortListView;

public class ManageZxActivity extends BaseActivity implements View.OnClickListener {
    private TextView titleView;  //标题
    private DragSortController floatViewManager;
    private DragSortListView listView;

    public boolean removeEnabled = true;
    public boolean dragEnabled = true;
    public int dragInitMode = 0;
    private ZxManageAdapter adapter;

    @Override
    public void onMessage(Message msg) {

    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_manage_zx);
    }

    @Override
    protected void initParams() {
        titleView = findViewById(R.id.tv_title);
        listView = findViewById(R.id.dslv);
        // One controller acts as both float-view manager and touch listener, so the object that
        // builds the drag view also gets the touches that start it.
        floatViewManager = createDragController(listView);
        listView.setFloatViewManager(floatViewManager);
        listView.setOnTouchListener(floatViewManager);
        listView.setDragEnabled(dragEnabled);
        listView.setDropListener(dropListener);
    }

    @Override
    protected void initListener() {
        titleView.setText(R.string.ql_title_manage_zx);
        adapter = new ZxManageAdapter(this);
        // Rows come from the same app-wide list that drop reorders and onDestroy saves.
        adapter.setZxStocks(app.mZxStockInfos);
        listView.setAdapter(adapter);
    }

    @Override
    protected void initOther() {
        findViewById(R.id.tv_back).setOnClickListener(this);
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // 拖动完毕后保存列表数据
        app.spUtils.putEncryptedString("zx_data", new Gson().toJson(app.mZxStockInfos));
    }

    @Override
    public void onClick(View v) {
        // The back view is the one view given this listener here, so a click finishes the screen.
        finish();
    }

    private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {

        @Override
        public void drop(int from, int to) {
            // Removes and then inserts, e.g. moving from 0 to 2 in [A, B, C] gives [B, C] and then
            // [B, C, A]; a drop onto the same row changes nothing.
            if (from != to) {
                ZxStockInfo item = app.mZxStockInfos.get(from);
                app.mZxStockInfos.remove(from);
                app.mZxStockInfos.add(to, item);
                adapter.setZxStocks(app.mZxStockInfos);
            }
        }
    };

    public DragSortController createDragController(DragSortListView v) {
        DragSortController controller = new DragSortController(v);
        // Drags start only from the iv_handle view inside each row.
        controller.setDragHandleId(R.id.iv_handle);
        controller.setRemoveEnabled(removeEnabled);
        controller.setBackgroundColor(dragInitMode);
        return controller;
    }
}
