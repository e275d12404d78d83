/*
 * Hosts an order-history list fragment in a child container, optionally above a start/end date bar
 * that drives its queries. onCreate reads have_data_select and queryType from the arguments built
 * by newInstance; findViews binds views, creates queryBundle and wires clicks; initAdapter fills
 * the bundle and swaps in a new OrderHistoryFragment. With the date bar, the dates default to one
 * month ago through today, the pickers update both the shown text and the slash-form dates, and
 * the query button hands those dates to the content fragment through listener. initAdapter relies
 * on the views and bundle that findViews sets up.
 */
package app.trade.stock;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import app.norvoza.OrderHistoryFragment;

import com.datong.fz.R;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.view.DatePicker;
import com.sellalia.utils.DateUtils;
import com.sellalia.utils.DebugLog;

import java.util.Calendar;

public class StockHistoryQueryFragment extends BaseFragment implements View.OnClickListener {
    private RelativeLayout titleLayout;
    private LinearLayout rootLayout;
    private LinearLayout dateLayout;
    public TextView backView;
    private TextView startDateView;
    private TextView endDateView;
    private TextView queryView;
    private String queryType;
    // 是否显示日期选择，来自 arguments 中的 have_data_select
    private boolean haveDataSelect = false;
    /**
     * Created once in findViews and reused by every initAdapter call, so keys put in earlier calls
     * remain in it.
     */
    private Bundle queryBundle;
    private BaseFragment contentFragment;

    /**
     * Held in yyyy/MM/dd form for querying, while the TextViews show yyyy年MM月dd日; initAdapter sets
     * the defaults and the picker callback overwrites them.
     */
    private String startDate;
    private String endDate;

    /**
     * Assigned only in the date-select branch of initAdapter.
     */
    private QueryListener listener;

    @Override
    public void onClick(View v) {
        // Each picker is seeded from the text currently shown in its view; backView is registered
        // as well but has no branch here, so this method ignores it.
        if (v.getId() == R.id.tv_start) {
            showDatePicker(startDateView.getText().toString().trim(), startDateView);
        } else if (v.getId() == R.id.tv_end) {
            showDatePicker(endDateView.getText().toString().trim(), endDateView);
        } else if (v.getId() == R.id.tv_query) {
            long start = DateUtils.parseCalendar(startDate, "yyyy/MM/dd").getTimeInMillis();
            long end = DateUtils.parseCalendar(endDate, "yyyy/MM/dd").getTimeInMillis();
            long mill = end - start;
            // The check allows end equal to start: both the same day gives 0 and passes, while an
            // end one day earlier gives -86400000 and shows the toast.
            if (mill < -1000) {
                Toast.makeText(getContext(), "结束日期小于开始日期", Toast.LENGTH_LONG).show();
                return;
            }
            // listener is the content fragment's onQuery, set in initAdapter along with the date bar.
            listener.onQuery(startDate, endDate);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.ql_activity_options_query_manage;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are expected to come from newInstance, which always sets both keys.
        haveDataSelect = getArguments().getBoolean("have_data_select", false);
        queryType = getArguments().getString("queryType");
    }

    @Override
    public void initAdapter() {
        // The child reads the type under query_type, a different key from the queryType argument
        // of this fragment.
        queryBundle.putString("query_type", queryType);
        if (!haveDataSelect) {
            // Without the date bar the child gets only the query type, no dates, and no listener
            // is bound.
            contentFragment = OrderHistoryFragment.newInstance(queryBundle);
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fl_content, contentFragment);
            fragmentTransaction.commit();

        } else {

            // Start and end are each derived twice from the same source: once in the Chinese
            // display format and once in the slash format used for queries.
            startDateView.setText(DateUtils.reformatDate(DateUtils.formatMonthsAgo(1, "yyyyMMdd"), "yyyyMMdd", "yyyy年MM月dd日"));
            endDateView.setText(DateUtils.reformatDate(DateUtils.getTodayString(), "yyyyMMdd", "yyyy年MM月dd日"));
            startDate = DateUtils.formatMonthsAgo(1, "yyyy/MM/dd");
            endDate = DateUtils.reformatDate(DateUtils.getTodayString(), "yyyyMMdd", "yyyy/MM/dd");
            queryBundle.putString("startdate", startDate);
            queryBundle.putString("enddate", endDate);

            dateLayout.setVisibility(View.VISIBLE);
            contentFragment = OrderHistoryFragment.newInstance(queryBundle);
            // Bound to this particular child instance; each initAdapter replaces the child, so
            // rebinding here keeps queries going to the current one.
            listener = ((OrderHistoryFragment) contentFragment)::onQuery;
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fl_content, contentFragment);
            fragmentTransaction.commit();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Every time the fragment becomes visible with a view, initAdapter runs again, resetting
        // the dates to their defaults and replacing the child fragment.
        if (isVisibleToUser && getView() != null) {
            initAdapter();
        }
    }

    @Override
    public void findViews() {
        titleLayout = rootView.findViewById(R.id.rl_title);
        titleLayout.setVisibility(View.GONE);
        rootLayout = rootView.findViewById(R.id.ll_root);
        dateLayout = rootView.findViewById(R.id.ll_date);
        TextView mTitleView = rootView.findViewById(R.id.tv_title);

        backView = rootView.findViewById(R.id.tv_back);

        startDateView = rootView.findViewById(R.id.tv_start);
        endDateView = rootView.findViewById(R.id.tv_end);
        queryView = rootView.findViewById(R.id.tv_query);
        // Must exist before initAdapter, which writes into it.
        queryBundle = new Bundle();

        initBase();
    }

    @Override
    public void handleResultMessage(Message msg) {

    }

    public void initBase() {
        backView.setOnClickListener(this);
        startDateView.setOnClickListener(this);
        endDateView.setOnClickListener(this);
        queryView.setOnClickListener(this);
    }

    public static StockHistoryQueryFragment newInstance(String queryType, boolean haveDataSelect) {
        StockHistoryQueryFragment fragment = new StockHistoryQueryFragment();
        Bundle args = new Bundle();
        args.putBoolean("have_data_select", haveDataSelect);
        args.putString("queryType", queryType);
        fragment.setArguments(args);
        return fragment;
    }

    private void showDatePicker(String date, final TextView dateView) {
        // Parses the displayed Chinese-format text; Calendar.MONTH is zero-based, so one is added
        // before passing it to the picker, and the callback month is used as is.
        Calendar cal = DateUtils.parseCalendar(date, "yyyy年MM月dd日");
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        // Dims the window while the picker is open; the dismiss listener below restores alpha to
        // 1.0.
        lp.alpha = 0.7f;
        getActivity().getWindow().setAttributes(lp);
        DatePicker picker = new DatePicker(getContext(), cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
                cal.get(Calendar.DATE), new DatePicker.OnDateSelectedListener() {
            @Override
            public void onDateSelected(int year, int month, int day) {
                dateView.setText(year + "年" + DateUtils.padTwoDigits(month) + "月" + DateUtils.padTwoDigits(day) + "日");
                // Any view other than the start view is treated as the end view.
                if (dateView.getId() == R.id.tv_start) {
                    startDate = year + "/" + DateUtils.padTwoDigits(month) + "/" + DateUtils.padTwoDigits(day);
                    DebugLog.logError("StockHistoryQueryFragment", startDate);

                } else {
                    endDate = year + "/" + DateUtils.padTwoDigits(month) + "/" + DateUtils.padTwoDigits(day);
                    DebugLog.logError("StockHistoryQueryFragment", endDate);
                }
            }
        });
        picker.showAt(rootLayout);
        picker.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams attributes = getActivity().getWindow().getAttributes();
                attributes.alpha = 1.0f;
                getActivity().getWindow().setAttributes(attributes);
            }
        });
    }

    public interface QueryListener {
        void onQuery(String startDate, String endDate);
    }
}
