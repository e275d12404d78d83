/*
 * Months change only through the arrow buttons and the calls below. The library keeps its months
 * in a pager that can be swiped; there is no swipe here.
 */
package com.prolificinteractive.materialcalendarview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.threeten.bp.DayOfWeek;
import org.threeten.bp.LocalDate;
import org.threeten.bp.format.TextStyle;

import java.util.Locale;

/**
 * Stand-in for material-calendarview 2.x (not served by a registry), with the members this
 * project calls. It shows one month as a grid of day tiles under an optional title bar, pages
 * between months inside the minimum and maximum dates, and selects a single day on a tap.
 */
public class MaterialCalendarView extends LinearLayout {

    public static final int SELECTION_MODE_NONE = 0;
    public static final int SELECTION_MODE_SINGLE = 1;

    /** Flags of setShowOtherDates: days of the months around, and days outside the range. */
    public static final int SHOW_OTHER_MONTHS = 1;
    public static final int SHOW_OUT_OF_RANGE = 2;

    private static final int WEEKS = 6;
    private static final int DAYS = 7;

    private final LinearLayout topBar;
    private final TextView titleView;
    private final LinearLayout grid;
    private LocalDate firstOfMonth;
    private LocalDate selectedDate;
    private LocalDate minimumDate;
    private LocalDate maximumDate;
    private int selectionMode = SELECTION_MODE_SINGLE;
    /**
     * The selection color defaults to gray here. The library defaults it to the theme's accent
     * color.
     */
    private int selectionColor = Color.GRAY;
    private int showOtherDates = 0;
    private int tileWidth = ViewGroup.LayoutParams.MATCH_PARENT;
    private int tileHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
    private OnDateSelectedListener dateListener;
    private OnMonthChangedListener monthListener;

    public MaterialCalendarView(Context context) {
        this(context, null);
    }

    public MaterialCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        topBar = new LinearLayout(context);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        TextView previous = barButton(context, "<");
        previous.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                goToPrevious();
            }
        });
        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        TextView next = barButton(context, ">");
        next.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                goToNext();
            }
        });
        topBar.addView(previous);
        topBar.addView(titleView, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        topBar.addView(next);
        addView(topBar);

        LinearLayout weekDays = new LinearLayout(context);
        for (int i = 0; i < DAYS; i++) {
            TextView label = new TextView(context);
            label.setGravity(Gravity.CENTER);
            label.setText(weekDay(i).getDisplayName(TextStyle.SHORT, Locale.getDefault()));
            weekDays.addView(label, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        addView(weekDays);
        grid = new LinearLayout(context);
        grid.setOrientation(VERTICAL);
        addView(grid);
        firstOfMonth = LocalDate.now().withDayOfMonth(1);
        render();
    }

    public void setTileSize(int size) {
        tileWidth = size;
        tileHeight = size;
        render();
    }

    public void setTileWidth(int width) {
        tileWidth = width;
        render();
    }

    public void setTileHeightDp(int heightDp) {
        tileHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightDp, getResources().getDisplayMetrics());
        render();
    }

    public void setTopbarVisible(boolean visible) {
        topBar.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setSelectionColor(int color) {
        selectionColor = color;
        render();
    }

    public void setSelectionMode(int mode) {
        selectionMode = mode;
        if (mode == SELECTION_MODE_NONE) {
            selectedDate = null;
        }
        render();
    }

    public void setShowOtherDates(int flags) {
        showOtherDates = flags;
        render();
    }

    /**
     * Selects the day and shows its month, without telling the date listener.
     */
    public void setSelectedDate(LocalDate date) {
        selectedDate = selectionMode == SELECTION_MODE_NONE ? null : date;
        if (date != null) {
            showMonth(date.withDayOfMonth(1));
        } else {
            render();
        }
    }

    public CalendarDay getCurrentDate() {
        return CalendarDay.from(firstOfMonth);
    }

    public void setCurrentDate(CalendarDay day) {
        showMonth(day.getDate().withDayOfMonth(1));
    }

    public void goToPrevious() {
        showMonth(firstOfMonth.minusMonths(1));
    }

    public void goToNext() {
        showMonth(firstOfMonth.plusMonths(1));
    }

    public void setOnDateChangedListener(OnDateSelectedListener listener) {
        dateListener = listener;
    }

    public void setOnMonthChangedListener(OnMonthChangedListener listener) {
        monthListener = listener;
    }

    public State state() {
        return new State(minimumDate, maximumDate);
    }

    /**
     * The range of dates the calendar offers.
     */
    public class State {
        private final LocalDate minimumDate;
        private final LocalDate maximumDate;

        State(LocalDate minimumDate, LocalDate maximumDate) {
            this.minimumDate = minimumDate;
            this.maximumDate = maximumDate;
        }

        public StateBuilder edit() {
            return new StateBuilder(minimumDate, maximumDate);
        }
    }

    /**
     * Changes to the range, applied by commit().
     */
    public class StateBuilder {
        private LocalDate minimumDate;
        private LocalDate maximumDate;

        StateBuilder(LocalDate minimumDate, LocalDate maximumDate) {
            this.minimumDate = minimumDate;
            this.maximumDate = maximumDate;
        }

        public StateBuilder setMinimumDate(LocalDate date) {
            minimumDate = date;
            return this;
        }

        public StateBuilder setMaximumDate(LocalDate date) {
            maximumDate = date;
            return this;
        }

        public void commit() {
            MaterialCalendarView.this.minimumDate = minimumDate;
            MaterialCalendarView.this.maximumDate = maximumDate;
            showMonth(firstOfMonth);
        }
    }

    /**
     * Shows the month, kept inside the months of the range; the month listener hears of a change.
     */
    private void showMonth(LocalDate month) {
        if (minimumDate != null && month.isBefore(minimumDate.withDayOfMonth(1))) {
            month = minimumDate.withDayOfMonth(1);
        }
        if (maximumDate != null && month.isAfter(maximumDate.withDayOfMonth(1))) {
            month = maximumDate.withDayOfMonth(1);
        }
        boolean changed = !month.equals(firstOfMonth);
        firstOfMonth = month;
        render();
        if (changed && monthListener != null) {
            monthListener.onMonthChanged(this, CalendarDay.from(firstOfMonth));
        }
    }

    private boolean inRange(LocalDate date) {
        return (minimumDate == null || !date.isBefore(minimumDate))
                && (maximumDate == null || !date.isAfter(maximumDate));
    }

    private void render() {
        // The title shows the year, a dash and the unpadded month number. The library's default
        // title shows the month's name and the year.
        titleView.setText(firstOfMonth.getYear() + "-" + firstOfMonth.getMonthValue());
        grid.removeAllViews();
        int offset = (firstOfMonth.getDayOfWeek().getValue() - weekDay(0).getValue() + DAYS) % DAYS;
        LocalDate day = firstOfMonth.minusDays(offset);
        for (int week = 0; week < WEEKS; week++) {
            LinearLayout row = new LinearLayout(getContext());
            for (int i = 0; i < DAYS; i++) {
                row.addView(tile(day), tileWidth == ViewGroup.LayoutParams.MATCH_PARENT
                        ? new LayoutParams(0, tileHeight, 1) : new LayoutParams(tileWidth, tileHeight));
                day = day.plusDays(1);
            }
            grid.addView(row);
        }
    }

    private TextView tile(final LocalDate date) {
        TextView tile = new TextView(getContext());
        tile.setGravity(Gravity.CENTER);
        boolean otherMonth = date.getMonthValue() != firstOfMonth.getMonthValue();
        // Days of other months can never be tapped here. By default the library lets the user tap
        // a shown day of a neighbouring month, which moves to that month and selects the day.
        boolean enabled = inRange(date) && !otherMonth;
        boolean shown = otherMonth ? (showOtherDates & SHOW_OTHER_MONTHS) != 0
                : inRange(date) || (showOtherDates & SHOW_OUT_OF_RANGE) != 0;
        if (!shown) {
            return tile;
        }
        tile.setText(String.valueOf(date.getDayOfMonth()));
        tile.setTextColor(enabled ? Color.BLACK : Color.LTGRAY);
        if (date.equals(selectedDate)) {
            // The selected day gets a plain filled rectangle behind its number. The library draws
            // a circle in the selection color.
            tile.setBackgroundColor(selectionColor);
            tile.setTextColor(Color.WHITE);
        }
        if (enabled) {
            tile.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectionMode == SELECTION_MODE_NONE) {
                        return;
                    }
                    selectedDate = date;
                    render();
                    if (dateListener != null) {
                        dateListener.onDateSelected(MaterialCalendarView.this, CalendarDay.from(date), true);
                    }
                }
            });
        }
        return tile;
    }

    /**
     * Weeks start on Sunday.
     */
    private static DayOfWeek weekDay(int index) {
        return DayOfWeek.SUNDAY.plus(index);
    }

    private static TextView barButton(Context context, String text) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setPadding(24, 8, 24, 8);
        return button;
    }
}
