/*
 * Shows a titled list of order records handed over in the launching intent, with a back control
 * that closes the screen. The BaseActivity hooks split the setup: initData sets the layout,
 * initParams finds the views, and initListener fills them, so initListener depends on initParams
 * having run first.
 */
package com.sellalia.main.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.datong.fz.R;
import com.sellalia.common.adapter.ExerciseOrderAdapter;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.OrderQueryInfo;

import java.util.List;

public class ImportantRemindActivity extends BaseActivity implements View.OnClickListener {
    private ExerciseOrderAdapter adapter;
    private ListView listView;
    private List<OrderQueryInfo> remindList;//当前数据
    private TextView titleView;

    @Override
    protected void initData(Bundle bundle) {
        setContentView(R.layout.ql_activity_important_remind);
    }

    @Override
    protected void initView() {
    }

    @Override
    protected void initParams() {
        titleView = findViewById(R.id.tv_title);
        listView = findViewById(R.id.lst_remind);
    }

    @Override
    protected void initListener() {
        titleView.setText("重要消息提醒");
        // The extra is cast to a list without a type check, and the list is handed to the adapter
        // as it arrives.
        remindList = (List<OrderQueryInfo>) getIntent().getSerializableExtra("Remind_Query_List");
        adapter = new ExerciseOrderAdapter(this, remindList, 1);
        listView.setAdapter(adapter);
    }

    @Override
    protected void initOther() {
        findViewById(R.id.tv_back).setOnClickListener(this);
    }

    @Override
    public void onMessage(Message msg) {
    }

    /**
     * Only the back control is registered with this listener, so the switch has a single case.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_back:
                finish();
                break;
        }
    }
}
