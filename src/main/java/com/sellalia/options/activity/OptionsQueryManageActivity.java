/*
 * Hosts an OrderQueryFragment2 for the query type passed in the launching intent, and adds a
 * start/end date bar for history queries. initParams finds the views and creates args;
 * initListener then fills args, picks default dates and attaches the fragment, so it relies on
 * initParams having run. Dates are kept twice: startDate and endDate in yyyyMMdd for the query,
 * and the date views in yyyy年MM月dd日 for display and as the seed for the picker. The query button
 * validates the range and calls reload on the fragment.
 */
package com.sellalia.options.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import app.norvoza.OrderQueryFragment2;

import com.datong.fz.R;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.view.DatePicker;
import com.sellalia.utils.DateUtils;
import com.sellalia.utils.DebugLog;

import java.util.Calendar;

public class OptionsQueryManageActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = OptionsQueryManageActivity.class.getSimpleName();
    private LinearLayout rootLayout;
    public TextView titleView, backView, startDateView, endDateView, queryView;
    private LinearLayout dateLayout;
    /**
     * Kept in yyyyMMdd form; set by initListener for history queries and by the date picker
     * callback.
     */
    public String startDate, endDate;
    private OrderQueryFragment2 queryFragment;
    private Bundle args;
    private String queryType;


    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_options_query_manage);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_back) {
            finish();
        } else if (view.getId() == R.id.tv_start) {
            showDatePicker(startDateView.getText().toString().trim(), startDateView);
        } else if (view.getId() == R.id.tv_end) {
            showDatePicker(endDateView.getText().toString().trim(), endDateView);
        } else if (view.getId() == R.id.tv_query) {
            // Ranges longer than 60 days are refused with a toast before any date parsing.
            int daysBetween = DateUtils.daysBetween(endDate, startDate);
            if (daysBetween > 60) {
                showToast("查询间隔时间不能超过60天");
                return;
            }
            long time = DateUtils.parseCalendar(startDate, "yyyyMMdd").getTimeInMillis();
            long time1 = DateUtils.parseCalendar(endDate, "yyyyMMdd").getTimeInMillis();
            // The second check compares millisecond times. An end one day before the start gives
            // -86400000, which is below -1000 and is refused; equal dates give 0 and pass.
            long stimes = time1 - time;
            long istime = -1000;

            if (stimes < istime) {
                Toast.makeText(this, "结束日期小于开始日期", Toast.LENGTH_LONG).show();
                return;
            }
            queryFragment.reload(startDate, endDate);
        }
    }

    @Override
    public void onMessage(Message message) {

    }

    @Override
    protected void initView() {
        queryType = getIntent().getStringExtra("query_type");
    }

    @Override
    protected void initListener() {
        args.putString("query_type", queryType);
        // A query type containing 历史 gets the date bar, a default range from one month ago to
        // today, and those dates in args. Other types attach the fragment with only query_type.
        if (queryType.contains("历史")) {
            startDateView.setText(DateUtils.reformatDate(DateUtils.formatMonthsAgo(1, "yyyyMMdd"), "yyyyMMdd", "yyyy年MM月dd日"));
            endDateView.setText(DateUtils.reformatDate(DateUtils.getTodayString(), "yyyyMMdd", "yyyy年MM月dd日"));
            startDate = DateUtils.formatMonthsAgo(1, "yyyyMMdd");
            endDate = DateUtils.getTodayString();
            args.putString("startdate", startDate);
            args.putString("enddate", endDate);
            dateLayout.setVisibility(View.VISIBLE);
            queryFragment = OrderQueryFragment2.newInstance(args);
            FragmentTransaction beginTransaction = getSupportFragmentManager().beginTransaction();
            beginTransaction.replace(R.id.fl_content, queryFragment);
            beginTransaction.commit();
        } else {
            queryFragment = OrderQueryFragment2.newInstance(args);
            FragmentTransaction beginTransaction = getSupportFragmentManager().beginTransaction();
            beginTransaction.replace(R.id.fl_content, queryFragment);
            beginTransaction.commit();
        }


    }

    @Override
    protected void initParams() {
        rootLayout = findViewById(R.id.ll_root);
        dateLayout = findViewById(R.id.ll_date);
        titleView = findViewById(R.id.tv_title);
        backView = findViewById(R.id.tv_back);
        startDateView = findViewById(R.id.tv_start);
        endDateView = findViewById(R.id.tv_end);
        queryView = findViewById(R.id.tv_query);
        args = new Bundle();
    }

    @Override
    protected void initOther() {
        backView.setOnClickListener(this);
        startDateView.setOnClickListener(this);
        endDateView.setOnClickListener(this);
        queryView.setOnClickListener(this);
    }

    private void showDatePicker(String formatdate, final TextView textView) {
        // The current text of the tapped view is parsed back with the display pattern to seed the
        // picker.
        Calendar sdate = DateUtils.parseCalendar(formatdate, "yyyy年MM月dd日");
        final WindowManager.LayoutParams ps = getWindow().getAttributes();
        // The window is dimmed to 0.7 alpha while the picker is open and restored to 1 in the
        // dismiss listener.
        ps.alpha = 0.7f;
        getWindow().setAttributes(ps);
        int year = sdate.get(Calendar.YEAR);
        // Calendar.MONTH is zero based, so one is added; the picker's callback month is used as is
        // when formatting.
        int month = sdate.get(Calendar.MONTH) + 1;
        int day = sdate.get(Calendar.DAY_OF_MONTH);
        DatePicker datePicker = new DatePicker(this, year, month, day, new DatePicker.OnDateSelectedListener() {
            @Override
            public void onDateSelected(int year, int month, int day) {

                textView.setText(year + "年" + DateUtils.padTwoDigits(month) + "月" + DateUtils.padTwoDigits(day) + "日");
                // The view's id decides which stored date changes, keeping startDate or endDate in
                // step with the text just shown.
                if (textView.getId() == R.id.tv_start) {
                    startDate = year + DateUtils.padTwoDigits(month) + DateUtils.padTwoDigits(day);
                    DebugLog.logError(TAG, startDate);
                } else {
                    endDate = year + DateUtils.padTwoDigits(month) + DateUtils.padTwoDigits(day);
                    DebugLog.logError(TAG, endDate);
                }

            }
        });
        datePicker.showAt(rootLayout);
        datePicker.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                final WindowManager.LayoutParams ps = getWindow().getAttributes();
                ps.alpha = 1f;
                getWindow().setAttributes(ps);
            }
        });
    }

}
