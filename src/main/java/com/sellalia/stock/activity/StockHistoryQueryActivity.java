/*
 * Hosts an order history list fragment and, for query types containing 历史, a start/end date bar
 * the user can change before querying. initView reads the query_type extra, initParams binds
 * views, sets the title from it and creates the argument bundle, then initListener seeds default
 * dates and places OrderHistoryFragment in fl_content, so these steps must run in that order.
 * Dates are kept twice: as yyyy年MM月dd日 text on screen and as yyyy/MM/dd strings in startDate and
 * endDate, which the query button checks and hands to the QueryListener registered through
 * setQueryListener.
 */
package com.sellalia.stock.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import app.norvoza.OrderHistoryFragment;

import com.datong.fz.R;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.view.DatePicker;
import com.sellalia.utils.DateUtils;
import com.sellalia.utils.DebugLog;

import java.util.Calendar;

public class StockHistoryQueryActivity extends BaseActivity implements View.OnClickListener {

    private TextView startDateView;
    private TextView endDateView;
    public TextView titleView;
    public TextView backView;
    private TextView queryView;
    private LinearLayout dateLayout;
    private LinearLayout rootLayout;
    /**
     * Passed as the query_type extra; it decides the title and whether the date bar shows, and is
     * forwarded to the fragment.
     */
    private String queryType;
    private Bundle queryArgs;
    private BaseFragment contentFragment;
    /**
     * yyyy/MM/dd forms of the chosen range, updated by the picker and passed to onQuery; the
     * on-screen text uses the Chinese date form instead.
     */
    private String startDate;
    private String endDate;

    @Override
    public void onMessage(Message msg) {

    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.tv_back) {
            this.finish();
        } else if (i == R.id.tv_start) {
            showDatePicker(startDateView.getText().toString().trim(), startDateView);
        } else if (i == R.id.tv_end) {
            showDatePicker(endDateView.getText().toString().trim(), endDateView);
        } else if (i == R.id.tv_query) {
            // Both dates are parsed to millis so they can be compared; an end more than one second
            // before the start is rejected, so equal dates pass while a range ending earlier shows
            // a toast without querying.
            Calendar cal = DateUtils.parseCalendar(startDate, "yyyy/MM/dd");
            long startTime = cal.getTimeInMillis();
            cal = DateUtils.parseCalendar(endDate, "yyyy/MM/dd");
            long endTime = cal.getTimeInMillis();
            //验证结束日期是否小于开始日期
            if (endTime - startTime < -1000) {
                Toast.makeText(StockHistoryQueryActivity.this, "结束日期小于开始日期", Toast.LENGTH_LONG).show();
                return;
            }
            // The listener must have been set with setQueryListener before this button is tapped;
            // the new range is not written back into queryArgs.
            queryListener.onQuery(startDate, endDate);
        }
    }

    @Override
    protected void initView() {
        queryType = getIntent().getStringExtra("query_type");
    }

    @Override
    protected void initListener() {
        queryArgs.putString("query_type", queryType);
        // History queries default to one month ago through today, both on screen and in the args
        // the fragment starts with.
        if (queryType.contains("历史")) {
            startDateView.setText(DateUtils.reformatDate
                    (DateUtils.formatMonthsAgo(1, "yyyyMMdd"), "yyyyMMdd", "yyyy年MM月dd日"));
            endDateView.setText(DateUtils.reformatDate
                    (DateUtils.getTodayString(), "yyyyMMdd", "yyyy年MM月dd日"));
            startDate = DateUtils.formatMonthsAgo(1, "yyyy/MM/dd");
            endDate = DateUtils.reformatDate(DateUtils.getTodayString(), "yyyyMMdd", "yyyy/MM/dd");
            queryArgs.putString("startdate", startDate);
            queryArgs.putString("enddate", endDate);
            dateLayout.setVisibility(View.VISIBLE);
            contentFragment = OrderHistoryFragment.newInstance(queryArgs);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fl_content, contentFragment);
            transaction.commit();
        } else {
            // Other query types keep the date bar as laid out and give the fragment only
            // query_type.
            contentFragment = OrderHistoryFragment.newInstance(queryArgs);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fl_content, contentFragment);
            transaction.commit();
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
        // Drops the first six characters of queryType for the title, so queryType must be at least
        // six characters long and initView must have run first.
        titleView.setText(queryType.substring(6, queryType.length()));
        // Created here so initListener can fill it before building the fragment.
        queryArgs = new Bundle();
    }

    @Override
    protected void initOther() {
        backView.setOnClickListener(this);
        startDateView.setOnClickListener(this);
        endDateView.setOnClickListener(this);
        queryView.setOnClickListener(this);
    }

    @Override
    protected void initData(Bundle mBundle) {
        setContentView(R.layout.ql_activity_options_query_manage);
    }

    private void showDatePicker(String date, final TextView tv) {
        // The picker opens at the date currently shown, parsed from its Chinese form.
        Calendar cld = DateUtils.parseCalendar(date, "yyyy年MM月dd日");
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Dims the window while the picker is open; the dismiss listener below restores full
        // opacity.
        lp.alpha = 0.7f;
        getWindow().setAttributes(lp);
        DatePicker dp = new DatePicker(this, cld.get(Calendar.YEAR),
                cld.get(Calendar.MONTH) + 1, cld.get(Calendar.DATE), new DatePicker.OnDateSelectedListener() {
            @Override
            public void onDateSelected(int year, int month, int day) {
                tv.setText(year + "年" + DateUtils.padTwoDigits(month)
                        + "月" + DateUtils.padTwoDigits(day) + "日");
                // Updates the field tied to the tapped view: tv_start sets startDate and any other
                // view sets endDate, with month 3 and day 7 padded to 03 and 07.
                if (tv.getId() == R.id.tv_start) {
                    startDate = year + "/" + DateUtils.padTwoDigits(month) + "/" + DateUtils.padTwoDigits(day);
                    DebugLog.logError("StockHistoryQueryActivity", startDate);
                } else {
                    endDate = year + "/" + DateUtils.padTwoDigits(month) + "/" + DateUtils.padTwoDigits(day);
                    DebugLog.logError("StockHistoryQueryActivity", endDate);
                }
            }
        });
        dp.showAt(rootLayout);
        dp.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1f;
                getWindow().setAttributes(lp);
            }
        });
    }

    /**
     * Callback that receives the checked yyyy/MM/dd start and end strings when query is tapped.
     */
    public interface QueryListener {
        void onQuery(String startDate, String endDate);
    }

    private QueryListener queryListener;

    public void setQueryListener(QueryListener queryListener) {
        this.queryListener = queryListener;
    }
}
