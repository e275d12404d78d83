/*
 * Lets the user reorder a list of field ids by dragging rows. initListener loads the saved ids
 * from app.spUtils into fieldList and hands them to FieldManageAdapter. Each drop moves one id
 * within fieldList and resets the adapter's columns. onDestroy writes the final order back and
 * sets the txbj_is_save flag. The list view must be found in initParams before initListener
 * attaches the adapter.
 */
package com.sellalia.hq.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.datong.fz.R;
import com.sellalia.common.adapter.FieldManageAdapter;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.view.dslv.DragSortController;
import com.sellalia.common.view.dslv.DragSortListView;

import java.util.List;

/**
 * T型报价 字段管理
 */
public class TxbjFiledManageActivity extends BaseActivity {
    private TextView titleView;
    private DragSortListView listView;
    private DragSortController dragController;
    public boolean removeEnabled = true;
    public boolean dragEnabled = true;
    public int dragOffset = 0;
    private FieldManageAdapter adapter;
    private List<Integer> fieldList;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 保存
        app.spUtils.saveTxbjFieldIds(fieldList);
        app.spUtils.putBoolean("txbj_is_save", true);
    }

    @Override
    protected void initView() {
    }

    @Override
    protected void initListener() {
        fieldList = app.spUtils.getTxbjFieldIds();
        adapter = new FieldManageAdapter(appContext);
        adapter.setColumns(fieldList);
        listView.setAdapter(adapter);
    }

    @Override
    protected void initParams() {
        titleView = findViewById(R.id.tv_title);
        titleView.setText("T型报价字段管理");
        listView = findViewById(R.id.dslv);
        // One controller acts as both float-view manager and touch listener, so drags that start
        // on a row's iv_handle view are recognised.
        dragController = createDragController(listView);
        listView.setFloatViewManager(dragController);
        listView.setOnTouchListener(dragController);
        listView.setDragEnabled(dragEnabled);
        listView.setDropListener(dropListener);
    }

    @Override
    protected void initOther() {
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_txbj_filedmanage);
    }

    @Override
    public void onMessage(Message msg) {

    }

    private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            // Moves one id: for [a, b, c, d], drop(0, 2) removes a to give [b, c, d], then inserts
            // it at index 2 to give [b, c, a, d]; dropping in place changes nothing.
            if (from != to) {
                Integer item = fieldList.get(from);
                fieldList.remove(from);
                fieldList.add(to, item);
                adapter.setColumns(fieldList);
            }
        }
    };

    /**
     * Drags start from each row's iv_handle child, with removal and background colour read from
     * the public removeEnabled and dragOffset fields as they stand when this is called.
     */
    public DragSortController createDragController(DragSortListView dslv) {
        DragSortController controller = new DragSortController(dslv);
        controller.setDragHandleId(R.id.iv_handle);
        controller.setRemoveEnabled(removeEnabled);
        controller.setBackgroundColor(dragOffset);
        return controller;
    }
}
