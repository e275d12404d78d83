/*
 * Hosts a date-range bar above a child result list for order queries. onCreate reads the arguments
 * set by newInstance. findViews binds the views, creates the shared argument bundle and wires the
 * clicks, and initAdapter then fills that bundle and installs a new OrderQueryFragment2 into
 * fl_content. When date selection is on, the range starts at one month ago through today. Each
 * pick updates both the shown text in yyyy年MM月dd日 form and the yyyyMMdd field, and the query
 * button checks the range before asking the child to reload.
 */
package app.norvoza;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.datong.fz.R;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.view.DatePicker;
import com.sellalia.options.activity.OptionsQueryManageActivity;
import com.sellalia.utils.DateUtils;
import com.sellalia.utils.DebugLog;

import java.util.Calendar;

public class QueryDateFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = OptionsQueryManageActivity.class.getSimpleName();
    private LinearLayout rootLayout;
    private LinearLayout dateLayout;
    /**
     * Held as yyyyMMdd strings, while the TextViews show the same dates in yyyy年MM月dd日 form; only
     * initAdapter and the picker callback keep the two in step.
     */
    public String startDate;
    public String endDate;
    private RelativeLayout titleLayout;
    public TextView backView;
    public TextView startDateView;
    public TextView endDateView;
    public TextView queryView;
    /**
     * Created in findViews and filled in initAdapter, then handed whole to the child fragment, so
     * its keys are the child's input.
     */
    private Bundle queryArguments;
    private OrderQueryFragment2 resultFragment;
    private boolean haveDataSelect = false;
    private String queryType;
    /**
     * newInstance is the only place the arguments read in onCreate are set; a fragment built any
     * other way has null arguments when onCreate runs.
     */
    public static QueryDateFragment newInstance(String type, boolean haveDate) {
        QueryDateFragment fragment = new QueryDateFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("have_data_select",haveDate);
        bundle.putString("queryType",type);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public int getLayoutId() {
        return R.layout.ql_activity_options_query_manage;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {

            case R.id.tv_back:
                break;
            case R.id.tv_start:
                showDatePicker(startDateView.getText().toString().trim(),startDateView);
                break;
            case R.id.tv_end:
                showDatePicker(endDateView.getText().toString().trim(),endDateView);
                break;
            case R.id.tv_query:

                // The range is checked first: when DateUtils.daysBetween(end, start) is above 60,
                // a dialog is shown and no reload happens.
                if (DateUtils.daysBetween(endDate,startDate)>60)
                {
                    showMessageDialog("查询间隔时间不能超过60天");
                    return;
                }
                long beginTime = DateUtils.parseCalendar(startDate,"yyyyMMdd").getTimeInMillis();
                long endTime = DateUtils.parseCalendar(endDate,"yyyyMMdd").getTimeInMillis();
                long betTime = endTime - beginTime;
                // A start after the end gives a negative difference. A start one full day after
                // the end gives -86,400,000 ms if both parse to the same time of day, far below
                // the -1000 margin, while equal dates give 0 and go through.
                if (betTime < -1000) {
                    Toast.makeText(context, "结束日期小于开始日期", Toast.LENGTH_LONG).show();
                } else {
                    // resultFragment is only assigned in initAdapter, so this relies on
                    // initAdapter having run first.
                    resultFragment.reload(startDate,endDate);
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        haveDataSelect = getArguments().getBoolean("have_data_select",false);
        queryType=getArguments().getString("queryType");
    }

    @Override
    public void handleResultMessage(Message msg) {

    }

    @Override
    public void initAdapter() {
      // queryArguments is created in findViews, so findViews must run before this method.
      queryArguments.putString("query_type",queryType);
        if(haveDataSelect){
            // The label and the stored field come from the same DateUtils calls: the label uses
            // the yyyy年MM月dd日 form and the field keeps yyyyMMdd for the query.
            startDateView.setText(DateUtils.reformatDate(DateUtils.formatMonthsAgo(1,"yyyyMMdd"),"yyyyMMdd","yyyy年MM月dd日"));
            endDateView.setText(DateUtils.reformatDate(DateUtils.getTodayString(),"yyyyMMdd","yyyy年MM月dd日"));
            startDate=DateUtils.formatMonthsAgo(1,"yyyyMMdd");
            endDate=DateUtils.getTodayString();
            queryArguments.putString("startdate", startDate);
            queryArguments.putString("enddate", endDate);
            dateLayout.setVisibility(View.VISIBLE);
            // Each call builds a new child and replaces whatever is in fl_content, so running this
            // again also resets the range to its defaults.
            resultFragment = OrderQueryFragment2.newInstance(queryArguments);
            androidx.fragment.app.FragmentTransaction ft=getChildFragmentManager().beginTransaction();
            ft.replace(R.id.fl_content, resultFragment);
            ft.commit();

        }
        else {
            // Without date selection the bundle has no startdate or enddate, and the date row
            // keeps the visibility set in the layout.
            resultFragment = OrderQueryFragment2.newInstance(queryArguments);
            androidx.fragment.app.FragmentTransaction ft=getChildFragmentManager().beginTransaction();
            ft.replace(R.id.fl_content, resultFragment);
            ft.commit();
        }

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This can fire before the views exist; initAdapter then waits for onCreateView.
        if(isVisibleToUser && getView() != null) {
            initAdapter();
        }
    }
    @Override
    public void findViews() {
        rootLayout = rootView.findViewById(R.id.ll_root);
        dateLayout  = (LinearLayout) rootView. findViewById(R.id.ll_date);
        titleLayout = rootView.findViewById(R.id.rl_title);
        titleLayout.setVisibility(View.GONE);
        TextView titleView = rootView.findViewById(R.id.tv_title);
        backView = rootView.findViewById(R.id.tv_back);
        startDateView = rootView.findViewById(R.id.tv_start);
        endDateView = rootView.findViewById(R.id.tv_end);
        queryView = (TextView)rootView. findViewById(R.id.tv_query);
        queryArguments=new Bundle();
        initBase();
    }

    public void initBase() {

        backView.setOnClickListener(this);
        startDateView.setOnClickListener(this);
        endDateView.setOnClickListener(this);
        queryView.setOnClickListener(this);
    }

    private void showDatePicker(String startDate,final TextView itemView) {
        // The text passed in is the shown label, so it is parsed with the display pattern and not
        // with yyyyMMdd.
        Calendar calendar = DateUtils.parseCalendar(startDate, "yyyy年MM月dd日");
        WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
        // Dims the host window to 70% opacity while the picker is open; the dismiss listener below
        // sets it back to 1.
        params.alpha = 0.7f;
        getActivity().getWindow().setAttributes(params);
        // Calendar months are zero-based, so one is added before the month is passed to the
        // picker.
        DatePicker datePicker = new DatePicker(context, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH),
                new DatePicker.OnDateSelectedListener() {
                    @Override
                    public void onDateSelected(int year, int month, int day) {
                        itemView.setText(year + "年" + DateUtils.padTwoDigits(month) + "月" + DateUtils.padTwoDigits(day) + "日");
                        // The id of the tapped view decides which field changes; any view other
                        // than tv_start updates the end date.
                        if(itemView.getId()==R.id.tv_start)
                        {
                            // Uses the same pieces as the label without the 年/月/日 marks, so the
                            // field stays in yyyyMMdd form.
                            QueryDateFragment.this.startDate=year+ DateUtils.padTwoDigits(month)+DateUtils.padTwoDigits(day);
                            DebugLog.logError(TAG,QueryDateFragment.this.startDate);
                        }
                        else {
                            QueryDateFragment.this.endDate=year+ DateUtils.padTwoDigits(month)+DateUtils.padTwoDigits(day);
                            DebugLog.logError(TAG,QueryDateFragment.this.endDate);
                        }
                    }
                });
        datePicker.showAt(rootLayout);

        datePicker.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
                params.alpha = 1f;
                getActivity().getWindow().setAttributes(params);
            }
        });
    }
}
