/*
 * Shows a bottom popup of three number wheels for year, month and day. The years run from 1970 up
 * to the current date, which is captured when the popup is built, and the chosen date is reported
 * when the select button is pressed. Wheel positions map to values by offset: year is position +
 * 1970, and month and day are position + 1. While the year or month wheel scrolls,
 * onScrollingStarted and onScrollingFinished rebuild the month and day ranges from the values held
 * at that moment, clamping any position past the new maximum. onChanged copies each wheel's new
 * position into its adapter.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.datong.fz.R;
import com.sellalia.common.view.picker.adapters.NumberWheelAdapter;
import com.sellalia.common.view.wheel.views.OnWheelChangedListener;
import com.sellalia.common.view.wheel.views.WheelScrollListener;
import com.sellalia.common.view.wheel.views.WheelView;
import com.sellalia.utils.DensityUtils;

import java.util.Calendar;

/**
 * Acts as its own listener for the select button, for wheel scrolling and for wheel changes; the
 * wheel and adapter pairs are created in createContentView, before any callback can run.
 */
public class DatePicker extends PopupWindow implements View.OnClickListener, WheelScrollListener, OnWheelChangedListener{
    private WheelView yearWheel;
    private DateItemAdapter yearAdapter;
    private WheelView monthWheel;
    private DateItemAdapter monthAdapter;
    private WheelView dayWheel;
    private DateItemAdapter dayAdapter;
    private Context context;
    private OnDateSelectedListener listener;
    /**
     * Today's year, month (1 to 12) and day, captured once in the constructor; they are the upper
     * bounds for every range and do not advance while the popup stays open.
     */
    private int currentYear, currentMonth, currentDay;
    /**
     * The caller's initial date, used only to position the wheels; the date reported on select is
     * read back from the wheels, not from these fields.
     */
    private int selectedYear, selectedMonth, selectedDay;

    public interface OnDateSelectedListener {
        void onDateSelected(int selectedYear, int selectedMonth, int selectedDay);
    }

    /**
     * The selected values must fall inside the ranges built in createContentView (year from 1970,
     * month 1 to 12, day 1 to the month's limit), because they become wheel positions by
     * subtracting 1970 or 1.
     */
    public DatePicker(Context context, int selectedYear, int selectedMonth, int selectedDay, OnDateSelectedListener listener) {
        this.context = context;
        this.selectedYear = selectedYear;
        this.selectedMonth = selectedMonth;
        this.selectedDay = selectedDay;
        this.listener = listener;

        Calendar calendar = Calendar.getInstance();
        currentYear = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so adding 1 gives 1 to 12, matching the month wheel's
        // values.
        currentMonth = calendar.get(Calendar.MONTH) + 1;
        currentDay = calendar.get(Calendar.DAY_OF_MONTH);

        // Built after the current-date fields are set, because createContentView uses them for the
        // month and day limits.
        setContentView(createContentView());

        setWidth(LayoutParams.MATCH_PARENT);
        setHeight(LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.GRAY));
        setAnimationStyle(android.R.style.Animation_Dialog);
        update();
    }

    private View createContentView() {
        View contentView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.ql_view_date_picker, null);
        contentView.findViewById(R.id.btn_select).setOnClickListener(this);

        yearWheel = contentView.findViewById(R.id.wh_year);
        // Years run from 1970 to the current year; a selectedYear of 1995 gives start index 25.
        yearAdapter = new DateItemAdapter(context, selectedYear - 1970, 16, 20, 1970, currentYear);
        yearWheel.setViewAdapter(yearAdapter);
        yearWheel.setVisibleItems(3);
        yearWheel.setCurrentItem(selectedYear - 1970);
        yearWheel.addScrollingListener((WheelScrollListener)DatePicker.this);
        yearWheel.addChangingListener((OnWheelChangedListener)DatePicker.this);

        monthWheel = contentView.findViewById(R.id.wh_month);
        // Months run from 1 to getMaxMonth, which is 12 for a past year and otherwise stops at the
        // current month; the "%02d" pattern is passed for two-digit display.
        monthAdapter = new DateItemAdapter(context, selectedMonth - 1, 16, 20, 1, getMaxMonth(selectedYear, currentYear), "%02d");
        monthWheel.setViewAdapter(monthAdapter);
        monthWheel.setVisibleItems(3);
        monthWheel.setCurrentItem(selectedMonth - 1);
        monthWheel.addChangingListener((OnWheelChangedListener)DatePicker.this);
        monthWheel.addScrollingListener((WheelScrollListener)DatePicker.this);

        dayWheel = contentView.findViewById(R.id.wh_day);
        // Days run from 1 to getMaxDay, which stops at today's day when the selected month is the
        // current one.
        dayAdapter = new DateItemAdapter(context, selectedDay - 1, 16, 20, 1, getMaxDay(selectedYear, selectedMonth, currentYear, currentMonth), "%02d");
        dayWheel.setViewAdapter(dayAdapter);
        dayWheel.setVisibleItems(3);
        dayWheel.setCurrentItem(selectedDay - 1);
        // The day wheel registers only a changing listener, so scrolling it never triggers the
        // range rebuild in onScrollingStarted.
        dayWheel.addChangingListener((OnWheelChangedListener)DatePicker.this);

        return contentView;
    }

    /**
     * The year is compared using the parameter, but the limit returned for the current year comes
     * from the currentMonth field.
     */
    private int getMaxMonth(int selectedYear, int currentYear) {
        if (selectedYear < currentYear) {
            return 12;
        } else {
            return currentMonth;
        }
    }

    @Override
    public void onClick(View v) {
        // Every click dismisses the popup; only btn_select reports, converting positions back to
        // values, so positions 25, 2 and 9 give 1995, 3 and 10.
        switch (v.getId()) {
            case R.id.btn_select:
                if (listener != null) {
                    listener.onDateSelected(yearWheel.getCurrentItem() + 1970, monthWheel.getCurrentItem() + 1, dayWheel.getCurrentItem() + 1);
                }
                break;
        }
        dismiss();
    }

    /**
     * Limits are rebuilt when a wheel starts to scroll and again when it stops, using the values
     * held at that moment, so they end up following the date being reached.
     */
    @Override
    public void onScrollingStarted(WheelView wheel) {
        // Values are read from the wheel positions before any range changes, so month and day may
        // lie outside the new limits and are clamped below.
        int year = yearWheel.getCurrentItem() + 1970;
        int month = monthWheel.getCurrentItem() + 1;
        int day = dayWheel.getCurrentItem() + 1;

        if (wheel == yearWheel) {
            // A past year gets all twelve months and keeps its month position.
            if (year < currentYear) {
                monthAdapter.setMaxValue(12);
                monthAdapter.setMinValue(1);
                monthAdapter.notifyDataChanged();
                // The same position is set again after notifyDataChanged, and the adapter index is
                // updated to match the rebuilt range.
                monthWheel.setCurrentItem(monthWheel.getCurrentItem());
                monthAdapter.setCurrentIndex(monthWheel.getCurrentItem());
            } else if (year == currentYear) {
                monthAdapter.setMaxValue(currentMonth);
                monthAdapter.setMinValue(1);
                monthAdapter.notifyDataChanged();
                if (month > currentMonth) {
                    monthWheel.setCurrentItem(currentMonth - 1);
                    monthAdapter.setCurrentIndex(currentMonth - 1);
                    month = currentMonth;
                } else {
                    monthWheel.setCurrentItem(monthWheel.getCurrentItem());
                    monthAdapter.setCurrentIndex(monthWheel.getCurrentItem());
                }
            }
            // The day limit is recomputed for the possibly clamped month and applied whichever
            // year branch ran.
            dayAdapter.setMaxValue(getMaxDay(year, month, currentYear,currentMonth));
            dayAdapter.setMinValue(1);
            dayAdapter.notifyDataChanged();
            // A day beyond the new limit snaps to the last allowed day, so day 31 with a limit of
            // 30 moves to position 29.
            if (day > getMaxDay(year, month,currentYear,currentMonth)) {
                dayWheel.setCurrentItem(getMaxDay(year, month,currentYear,currentMonth) - 1);
                dayAdapter.setCurrentIndex(getMaxDay(year, month,currentYear,currentMonth) - 1);
            } else {
                dayWheel.setCurrentItem(dayWheel.getCurrentItem());
                dayAdapter.setCurrentIndex(dayWheel.getCurrentItem());
            }
        } else if (wheel == monthWheel) {
            // Months of past years and months before the current one get their full length.
            if (year < currentYear || month < currentMonth) {
                dayAdapter.setMaxValue(getDaysInMonth(year, month));
                dayAdapter.setMinValue(1);
                dayAdapter.notifyDataChanged();
                if (day > getMaxDay(year, month,currentYear,currentMonth)) {
                    dayWheel.setCurrentItem(getMaxDay(year, month,currentYear,currentMonth) - 1);
                    dayAdapter.setCurrentIndex(getMaxDay(year, month,currentYear,currentMonth) - 1);
                } else {
                    dayWheel.setCurrentItem(dayWheel.getCurrentItem());
                    dayAdapter.setCurrentIndex(dayWheel.getCurrentItem());
                }
            } else if (month == currentMonth) {
                dayAdapter.setMaxValue(getMaxDay(year, month,currentYear,currentMonth));
                dayAdapter.setMinValue(1);
                dayAdapter.notifyDataChanged();
                if (day > getMaxDay(year, month,currentYear,currentMonth)) {
                    dayWheel.setCurrentItem(getMaxDay(year, month,currentYear,currentMonth) - 1);
                    dayAdapter.setCurrentIndex(getMaxDay(year, month,currentYear,currentMonth) - 1);
                } else {
                    dayWheel.setCurrentItem(dayWheel.getCurrentItem());
                    dayAdapter.setCurrentIndex(dayWheel.getCurrentItem());
                }
            }
        }
    }

    @Override
    public void onScrollingFinished(WheelView wheel) {
        // Reruns the same rebuild with the values the wheels hold once scrolling stops.
        onScrollingStarted(wheel);
    }

    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        // Only the adapter index is updated here; ranges change only in the scrolling callbacks.
        if (wheel == yearWheel) {
            yearAdapter.setCurrentIndex(newValue);
        } else if (wheel == monthWheel) {
            monthAdapter.setCurrentIndex(newValue);
        }
        if (wheel == dayWheel) {
            dayAdapter.setCurrentIndex(newValue);
        }
    }

    /**
     * Both constructors use the shared item layout; the first passes a null pattern and is the one
     * the year wheel uses.
     */
    private class DateItemAdapter extends NumberWheelAdapter {

        public DateItemAdapter(Context context,
                               int selectedIndex, int textSize, int textHeight, int min, int max) {
            super(context, R.layout.ql_item_textview, R.id.tvContent, selectedIndex, textSize, textHeight, min, max, null);
        }

        public DateItemAdapter(Context context , int selectedIndex, int textSize, int textHeight, int min, int max, String pattern) {
            super(context, R.layout.ql_item_textview, R.id.tvContent, selectedIndex, textSize, textHeight, min, max, pattern);
        }
    }

    /**
     * Toggles the popup: it shows at the bottom of the parent's window, or dismisses if already
     * showing; on API level 21 it is raised by the navigation bar height.
     */
    public void showAt(View parent) {
        if (!this.isShowing()) {
            if (Build.VERSION.SDK_INT == 21) {
                showAtLocation(parent, Gravity.BOTTOM, 0, DensityUtils.getNavigationBarHeight(context));
            } else {
                showAtLocation(parent, Gravity.BOTTOM, 0, 0);
            }
        } else {
            this.dismiss();
        }
    }

    /**
     * Sets day 1 of the month, then rolls the day back by one, which wraps within the same month
     * to its last day: month 2 of a leap year gives 29, month 4 gives 30.
     */
    private int getDaysInMonth(int year, int month) {//获取某年某月总天数
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month - 1);
        // Day 1 is set before the roll computes the fields, so today's day number cannot push the
        // date into the next month first.
        c.set(Calendar.DATE, 1);
        c.roll(Calendar.DATE, -1);
        return c.get(Calendar.DATE);
    }

    /**
     * Both calendars start from the current moment and change only year and month, so their day
     * and time of day match; for the current month the difference is 0 and currentDay is returned.
     */
    private int getMaxDay(int year, int month,int currentyear,int currentmonth) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month - 1);
        long endlong = c.getTimeInMillis();

        Calendar cc = Calendar.getInstance();
        cc.set(Calendar.YEAR, currentyear);
        cc.set(Calendar.MONTH, currentmonth - 1);
        long currentlong = cc.getTimeInMillis();
        // 1000*3600*24 is 86,400,000 ms, one day; any earlier month lies a day or more back and
        // gets its full length from getDaysInMonth.
        if (currentlong - endlong < 1000*3600*24) {
            return currentDay;
        }
        return getDaysInMonth(year, month);
    }
}
