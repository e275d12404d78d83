package com.prolificinteractive.materialcalendarview;

/**
 * Stand-in for material-calendarview 2.x (not served by a registry), with the members this project calls.
 * Told when the user taps a day.
 */
public interface OnDateSelectedListener {

    void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected);
}
