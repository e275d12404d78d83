/*
 * Shows a full-width popup calendar whose swipe range runs from the earliest `ssdate` in the given
 * `StockInfo` list (or January 1 of last year) up to today. Tapping a day reports it as a
 * `yyyyMMdd` number in a `StatisticsBean` and then dismisses the popup. The month and year labels
 * above the calendar open a second dropdown popup holding a list. That list is filled with either
 * month numbers or year strings, and `pickerMode` records which kind is showing. The month-changed
 * callback keeps `selectedYear` and both labels in step with the page the calendar shows.
 */
package com.sellalia.statistics.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.datong.fz.R;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.statistics.bean.StatisticsBean;
import com.sellalia.utils.DensityUtils;
import com.sellalia.utils.DisplayUtils;
import com.sellalia.utils.ViewFinder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.threeten.bp.LocalDate;

public class CalendarPopupWindow extends PopupWindow {
    private MaterialCalendarView calendarView;
    private View anchorView;
    private int xOffset;
    private int yOffset;
    private View contentView;
    private TextView yearText;
    private TextView monthText;
    private PopupWindow dropdownPopup;
    private MonthYearAdapter adapter;
    private OnDateSelectedListener listener;
    private String[] monthNames;
    private String[] yearNames;
    private String selectedYear;
    /**
     * Holds the year string mapped to its month-number strings. The previous year always gets "1"
     * to "12" and the current year gets "1" up to the current month; `initPickers` fills it.
     */
    private Map<String, String[]> yearToMonths = new HashMap<>();
    private Context context;
    /**
     * 1 while the dropdown lists months, 0 while it lists years. It is set when the dropdown opens
     * and read by the list's item-click handler to decide how a tapped position is interpreted.
     */
    private int pickerMode;

    /**
     * The three steps must run in this order. `initCalendar` writes to the calendar and label
     * views that `initView` looks up, and `initPickers` uses the context `initView` stores.
     */
    public CalendarPopupWindow(Context context, View anchorView, List<StockInfo> datas, int selectedDate) {
        super(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        try {
            initView(context,anchorView);
            initCalendar(context,datas,selectedDate);
            initPickers();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void initView(Context context,View anchorView) {
        this.anchorView = anchorView;
        this.context = context;
        contentView = LayoutInflater.from(this.context)
                .inflate(R.layout.trade_statistics_calendar_pw, null, false);
        calendarView = contentView.findViewById(R.id.calendarView);
        ImageButton previousButton = contentView.findViewById(R.id.ib_click_previous);
        ImageButton nextButton = contentView.findViewById(R.id.ib_click_next);
        monthText = contentView.findViewById(R.id.tv_month_name);
        yearText = contentView.findViewById(R.id.tv_year_name);

        previousButton.setOnClickListener(clickListener);
        nextButton.setOnClickListener(clickListener);
        monthText.setOnClickListener(clickListener);
        yearText.setOnClickListener(clickListener);

        //设置contentView
        setContentView(contentView);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // With a background drawable set, outside touches close the popup, and focus lets it take
        // key events such as back.
        setOutsideTouchable(true);
        setFocusable(true);
        setTouchable(true);
    }

    /**
     * The month dropdown lists only the months stored for selectedYear. selectedYear follows the
     * year of the month currently shown, whether picked from the dropdown or reached by swiping.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.ib_click_previous) {
                calendarView.goToPrevious(); // 点击上一个月
            } else if (id == R.id.ib_click_next) {
                calendarView.goToNext();// 点击下一个月
            } else if (id == R.id.tv_month_name) {
                // Only `selectedYear`'s months are offered, and `monthNames` is pointed at the
                // same array so item positions index into it. A year that is not a key in
                // `yearToMonths` gives null, and the adapter then shows an empty list.
                adapter.setItems(monthNames = yearToMonths.get(selectedYear));
                xOffset = DensityUtils.dpToPx(context, 45);
                yOffset = DensityUtils.dpToPx(context, 30);
                dropdownPopup.showAsDropDown(anchorView, xOffset, yOffset);
                // The mode is recorded after showing, which is fine because it is only read once
                // the user taps an item.
                pickerMode = 1;
            } else if (id == R.id.tv_year_name) {
                xOffset = DensityUtils.dpToPx(context, 70);
                yOffset = DensityUtils.dpToPx(context, 30);
                adapter.setItems(yearNames);
                // `Gravity.RIGHT` aligns the dropdown to the anchor's right edge, and the negative
                // x offset moves it 70dp back toward the left.
                dropdownPopup.showAsDropDown(anchorView, -xOffset, yOffset, Gravity.RIGHT);
                pickerMode = 0;
            }
        }
    };

    @SuppressLint("WrongConstant")
    private void initCalendar(Context context, List<StockInfo> datas, int selectedDate) {
        // 设置calendarView属性
        calendarView.setTileSize(-1);
        calendarView.setTileWidth(-1);
        calendarView.setTileHeightDp(30);
        calendarView.setTopbarVisible(false);
        LocalDate today = LocalDate.now();
        // Returns 0 when there are no records, which selects the default lower bound below.
        int earliestDate = findEarliestDate(datas);
        LocalDate minDate;
        //设置左右两边可以滑动的区间
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
        try {
            if (earliestDate != 0) {
                Date date = simpleDateFormat.parse(String.valueOf(earliestDate));
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                // `Calendar.MONTH` is zero-based, so 1 is added to match `LocalDate`'s 1 to 12
                // months.
                minDate = LocalDate.of(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
            } else {
                minDate = LocalDate.of(today.getYear() - 1, 1, 1); //默认今天的一年前1月1日
            }
        } catch (ParseException e) {
            e.printStackTrace();
            minDate = LocalDate.of(today.getYear() - 1, 1, 1); //默认今天的一年前1月1日
        }

        LocalDate showToday = today;
        // -1 means no date was passed in, so the calendar opens on today. A value that fails to
        // parse also leaves today in place.
        if (selectedDate != -1) { //传下来的显示日期
            try {
                Date date = simpleDateFormat.parse(String.valueOf(selectedDate));
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                showToday = LocalDate.of(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // Today is the last date the calendar can show or select, so pages after the current month
        // are unreachable.
        LocalDate maxDate = LocalDate.of(today.getYear(), today.getMonth(), today.getDayOfMonth()); //当前月 月份显示最大数

        MaterialCalendarView.StateBuilder full = calendarView.state().edit();
        full.setMinimumDate(minDate); //月份显示最早
        full.setMaximumDate(maxDate);
        full.commit();
        calendarView.setSelectionColor(ContextCompat.getColor(context, R.color.red));
        calendarView.setSelectionMode(MaterialCalendarView.SELECTION_MODE_SINGLE);
        calendarView.setShowOtherDates(2);
        calendarView.setSelectedDate(showToday);

        CalendarDay currentDate = calendarView.getCurrentDate();
        // The labels are read after `setSelectedDate`, so they describe the page the calendar
        // actually opened on.
        monthText.setText(String.format("%d月", currentDate.getMonth()));
        yearText.setText(String.valueOf(currentDate.getYear()));

        calendarView.setOnDateChangedListener(new com.prolificinteractive.materialcalendarview.OnDateSelectedListener() {
            @Override
            public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
                StatisticsBean bean = new StatisticsBean();
                int year = date.getYear();
                int month = date.getMonth();
                int day = date.getDay();
                // Month and day are zero-padded to two digits before concatenation. For example,
                // year Y, month 3 and day 7 become the digits Y, then 03, then 07. The listener is
                // called without a null check, so `setOnDateSelectedListener` must run before the
                // user can tap a day.
                bean.date = Long.valueOf(String.format("%s%s%s", String.valueOf(year),
                        month > 9 ? month : "0" + month, day > 9 ? day : "0" + day));
                listener.onDateSelected(bean);
                dismiss();
            }
        });
        calendarView.setOnMonthChangedListener(new OnMonthChangedListener() {
            @Override
            public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
                // Swiping across a year boundary updates `selectedYear` here, which changes the
                // months offered by the next month-dropdown tap.
                selectedYear = String.valueOf(date.getYear());
                monthText.setText(String.format("%d月", date.getMonth()));
                yearText.setText(String.valueOf(date.getYear()));
            }
        });
    }

    /**
     * Gives the smallest `ssdate` in the list, an int read as `yyyyMMdd` by the caller, or 0 for a
     * null or empty list.
     */
    private int findEarliestDate(List<StockInfo> accounts) {
        int minDate = 0;
        if (accounts != null && accounts.size() > 0) {
            minDate = accounts.get(0).ssdate;
            for (StockInfo p : accounts) {
                minDate = Math.min(minDate, p.ssdate);
            }
        }
        return minDate;
    }

    private void initPickers() {
        LocalDate today = LocalDate.now();
        int currentYear = today.getYear();
        int currentMonth = today.getMonthValue();

        // `i` = 1 builds the previous year with all 12 months, and `i` = 0 builds the current year
        // up to the current month. If the current month is 3, the current year maps to "1", "2",
        // "3" and the previous year to "1" through "12".
        for (int i = 1; i >= 0; i--) {
            int size = currentMonth;
            int temYear = currentYear;
            if (i == 1) {
                temYear = temYear - 1;
                size = 12;//补齐上一年 12个月
            }
            monthNames = new String[size];
            for (int j = 0; j < size; j++) {
                monthNames[j] = String.valueOf(j + 1);
            }
            yearToMonths.put(String.valueOf(temYear), monthNames);
        }
        yearNames = new String[]{String.valueOf(currentYear - 1), String.valueOf(currentYear)};
        //默认设置今年
        selectedYear =  String.valueOf(currentYear);
        //更新月份
        monthNames = yearToMonths.get(selectedYear);

        // The dropdown list is one third of the screen wide.
        int width = DisplayUtils.getScreenWidth(context) / 3;
        View view = LayoutInflater.from(context).inflate(R.layout.trade_statistics_calendar_pw_item, null, false);
        ListView listView = view.findViewById(R.id.listview);
        adapter = new MonthYearAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (pickerMode == 1) {
                    CalendarDay currentDate = calendarView.getCurrentDate();
                    // Keeps the shown year and day and swaps in the tapped month, read from
                    // `monthNames`, which was set to the adapter's items when the month list
                    // opened.
                    CalendarDay result = CalendarDay.from(currentDate.getYear(), Integer.valueOf(monthNames[position]),
                            currentDate.getDay());
                    calendarView.setCurrentDate(result);
                    monthText.setText(String.format("%s月", monthNames[position]));
                } else {
                    // The year is set directly rather than waiting for the month callback, so a
                    // following month-dropdown tap lists the picked year's months.
                    selectedYear = yearNames[position];
                    CalendarDay currentDate = calendarView.getCurrentDate();
                    CalendarDay result = CalendarDay.from(Integer.valueOf(yearNames[position]),
                            currentDate.getMonth(), currentDate.getDay());
                    calendarView.setCurrentDate(result);
                    yearText.setText(yearNames[position]);
                }
                dropdownPopup.dismiss();
            }
        });
        // The list popup is created once here and reused for both month and year lists by swapping
        // adapter items.
        dropdownPopup = new PopupWindow(view, width, WindowManager.LayoutParams.WRAP_CONTENT);
        dropdownPopup.setBackgroundDrawable(ContextCompat.getDrawable(context, R.color.transparent));
        dropdownPopup.setTouchable(true);
        dropdownPopup.setFocusable(true);
        dropdownPopup.setOutsideTouchable(true);
    }

    public void show(View parent) {
        // Drops below `parent` with no offset, unlike the dropdown, which uses the anchor passed
        // to the constructor.
        showAsDropDown(parent);
    }

    public interface OnDateSelectedListener {
        void onDateSelected(StatisticsBean bean);
    }

    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Shows whichever string array `setItems` last passed in. It keeps the reference rather than a
     * copy, so the item-click handler's arrays and the shown rows stay the same objects.
     */
    private class MonthYearAdapter extends BaseAdapter {
        private String[] items;

        public void setItems(String[] items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            // A null array gives zero rows, which is the case when a year has no entry in
            // `yearToMonths`.
            return items != null ? items.length : 0;
        }

        @Override
        public String getItem(int position) {
            return items != null && items.length > 0 ? items[position] : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.trade_statistics_spinner_drop_down_item, parent, false);
            }
            ((TextView) ViewFinder.findCachedView(convertView, R.id.tv_value)).setText(items[position]);
            return convertView;
        }
    }
}
