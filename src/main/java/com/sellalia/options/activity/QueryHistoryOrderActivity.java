/*
 * Shows a history query screen where a radio group picks a date range, and each change swaps in a
 * fresh QueryResultFragment. The layout is set in initData and the views are bound in initParams.
 * initOther registers the change listener and initListener checks the first button. That default
 * check loads the first range only if the listener is already registered when it runs.
 */
package com.sellalia.options.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import app.norvoza.QueryResultFragment;

import com.datong.fz.R;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.utils.DateUtils;
import com.sellalia.utils.DebugLog;

public class QueryHistoryOrderActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {

    private static final String TAG = QueryHistoryOrderActivity.class.getSimpleName();
    private RadioGroup radioGroup;
    private TextView titleView;
    private TextView backView;

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_query_history_order);
    }

    @Override
    protected void initView() {
    }

    @Override
    protected void initListener() {
        titleView.setText("历史成交查询");
        // Checking the first child in code fires onCheckedChanged the same way a tap does, giving
        // a default range without user input.
        View firstView = radioGroup.getChildAt(0);
        if (firstView instanceof RadioButton) {
            ((RadioButton) firstView).setChecked(true);
        }
    }

    @Override
    protected void initParams() {
        radioGroup = findViewById(R.id.rg_main);
        titleView = findViewById(R.id.tv_title);
        backView = findViewById(R.id.tv_back);
    }

    @Override
    protected void initOther() {
        radioGroup.setOnCheckedChangeListener(this);

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onMessage(Message msg) {

    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkId) {
        DebugLog.logInfo(TAG, "checkId:" + checkId);
        Bundle bundle = new Bundle();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        bundle.putInt("query_child_type", 14);
        bundle.putString("enddate", DateUtils.getTodayString());
        if (checkId == R.id.rbtn_1) {
            String startDate = DateUtils.formatDaysAgo(7, "yyyyMMdd");
            bundle.putString("startdate", startDate);
        } else if (checkId == R.id.rbtn_2) {
            String startDate = DateUtils.formatMonthsAgo(1, "yyyyMMdd");
            bundle.putString("startdate", startDate);
        } else if (checkId == R.id.rbtn_3) {
            String startDate = DateUtils.formatMonthsAgo(3, "yyyyMMdd");
            bundle.putString("startdate", startDate);
        } else if (checkId == R.id.rbtn_4) {
            String startDate = DateUtils.formatMonthsAgo(6, "yyyyMMdd");
            bundle.putString("startdate", startDate);
        }
        QueryResultFragment fragment = QueryResultFragment.newInstance(bundle);
        // replace drops any result fragment already in fl_content, so only the latest range is
        // shown.
        ft.replace(R.id.fl_content, fragment);
        ft.commit();
    }
}
