package com.prolificinteractive.materialcalendarview;

/**
 * Stand-in for material-calendarview 2.x (not served by a registry), with the members this project calls.
 * Told when the calendar shows another month; date is its first day.
 */
public interface OnMonthChangedListener {

    void onMonthChanged(MaterialCalendarView widget, CalendarDay date);
}
