/*
 * Shows the stored field-id list as a drag-sort list, lets the user reorder rows by dragging their
 * handle, and saves the new order to preferences when the screen is destroyed. initData sets the
 * layout, which the view lookups in initParams need. initParams wires the drag controller and the
 * drop listener. initListener loads the ids and binds them to the adapter. The drop listener and
 * onDestroy share one fieldOrder list, so the order the user leaves is the order that gets saved.
 */
package com.sellalia.hq.activity;

import android.graphics.Color;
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

public class HybjFiledManageActivity extends BaseActivity {
    private TextView titleView;
    private DragSortListView listView;
    private FieldManageAdapter adapter;
    private DragSortController floatViewManager;
    private List<Integer> fieldOrder;
    public boolean removeEnabled = true;
    public boolean dragEnabled = true;
    public int floatBackgroundColor = Color.TRANSPARENT;

    @Override
    protected void onDestroy() {
        // Persists fieldOrder and sets hybj_is_save on every teardown, whether the user left
        // through tv_back or any other way.
        super.onDestroy();
        app.spUtils.saveHybjFieldIds(fieldOrder);
        app.spUtils.putBoolean("hybj_is_save", true);
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initListener() {
        fieldOrder = app.spUtils.getHybjFieldIds();
        adapter = new FieldManageAdapter(appContext);
        adapter.setColumns(fieldOrder);
        listView.setAdapter(adapter);
    }

    @Override
    protected void initParams() {
        titleView = findViewById(R.id.tv_title);
        titleView.setText("合约报价字段管理");
        listView = findViewById(R.id.dslv);
        floatViewManager = createFloatViewManager(listView);
        listView.setFloatViewManager(floatViewManager);
        listView.setOnTouchListener(floatViewManager);
        listView.setDragEnabled(dragEnabled);
        listView.setDropListener(dropListener);
    }

    @Override
    protected void initOther() {
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HybjFiledManageActivity.this.finish();
            }
        });
    }

    /**
     * dslv 拖动事件监听
     */
    private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            // Moves one id between positions. For example, order [3, 1, 2] with drop(0, 2) takes
            // 3, leaves [1, 2], then inserts at index 2 to give [1, 2, 3]. Because from is an int,
            // remove drops by position, not by value.
            if (from != to) {
                int item = fieldOrder.get(from);
                fieldOrder.remove(from);
                fieldOrder.add(to, Integer.valueOf(item));
                adapter.setColumns(fieldOrder);
            }
        }
    };
    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_txbj_filedmanage);
    }


    @Override
    public void onMessage(Message msg) {

    }
    public DragSortController createFloatViewManager(DragSortListView listView) {
        // Uses the public field values, which are already set by their initializers when
        // initParams calls this.
        DragSortController c = new DragSortController(listView);
        c.setDragHandleId(R.id.iv_handle);
        c.setRemoveEnabled(removeEnabled);
        c.setBackgroundColor(floatBackgroundColor);
        return c;
    }
}
