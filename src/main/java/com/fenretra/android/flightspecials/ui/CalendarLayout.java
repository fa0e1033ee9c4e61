/*
 * Shows one month as a grid of day cells, and reports each cell that gains focus as the chosen
 * date. The host calls createWith once the layout's title and grid children exist; it copies the
 * date, sizes the cells from the display width and builds a CalendarAdapter. The adapter fills 42
 * cells for six weeks and trims whole rows outside the month. setKeyDates later sets which cells
 * are enabled and which gets focus. Focus changes on cells come back to onFocusChange, which
 * passes a copy of the cell's date to the OnDateSelectedListener.
 */
package com.fenretra.android.flightspecials.ui;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.util.MonthDisplayHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenretra.android.flightspecials.AddAlertCalendar;
import com.telmebex.flightspecials.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class CalendarLayout extends LinearLayout implements View.OnFocusChangeListener {

    protected static final String TAG = CalendarLayout.class.getSimpleName();

    /**
     * Header text, set to the month name and four-digit year.
     */
    private TextView title;

    /**
     * Month being shown; the adapter truncates this same instance to midnight.
     */
    public Calendar calendar;

    private CalendarAdapter adapter;

    private GridView calendarGridView;

    /**
     * Width and height of one square cell in pixels, computed in createView.
     */
    private int cellSize;

    private OnDateSelectedListener listener;

    /**
     * Clears all fields and sets back only year, month and day, so 14:35 on the 3rd becomes
     * 00:00:00.000 on the 3rd. The passed instance is changed and returned. A time of
     * Long.MAX_VALUE is left untouched. getView compares cell times with exact millisecond
     * equality, so dates must be truncated this way to match.
     */
    public static Calendar keepDateValuesOnly(Calendar calendar) {
        if (calendar.getTimeInMillis() != Long.MAX_VALUE) {
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DATE);
    
            calendar.clear();
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DATE, day);
        }

        return calendar;
    }

    /**
     * Supplies one Calendar per grid cell, at midnight, with leading and trailing days of the
     * neighbouring months filling whole weeks.
     */
    public static class CalendarAdapter extends BaseAdapter {

        private static final String TAG = CalendarAdapter.class.getSimpleName();

        private static final int FIRST_DAY_OF_WEEK = 0;

        /**
         * Cells in row order, seven per week; 42 after refresh and fewer after trim.
         */
        private ArrayList<Calendar> items = new ArrayList<Calendar>();

        private final LayoutInflater inflater;

        private MonthDisplayHelper monthDisplayHelper;

        private Date minimumDate = AddAlertCalendar.TODAY.getTime();

        private Date maximumDate = AddAlertCalendar.ANYTIME.getTime();

        /**
         * Date to focus on the next bind of its cell; cleared once used, so focus is requested
         * only once.
         */
        private Date focused = null;

        private Calendar calendar;

        /**
         * Month index of the shown month, used to disable cells of the neighbouring months.
         */
        private final int month;

        private final int cellSize;

        private CalendarLayout parent;

        /**
         * The calendar passed in is truncated in place, so callers should pass a copy they own, as
         * createWith does.
         */
        public CalendarAdapter(Context context, Calendar calendar, CalendarLayout listener, int cellSize) {
            inflater = LayoutInflater.from(context);
            this.calendar = keepDateValuesOnly(calendar);
            this.calendar.setFirstDayOfWeek(FIRST_DAY_OF_WEEK);
            parent = listener;
            // Replaces the field's initial value with the current instant until setDates runs.
            minimumDate = Calendar.getInstance().getTime();
            this.cellSize = cellSize;
            month = calendar.get(Calendar.MONTH);

            // Weeks start on Sunday, so column 0 is Sunday and column 6 is Saturday.
            monthDisplayHelper =
                    new MonthDisplayHelper(this.calendar.get(Calendar.YEAR), this.calendar.get(Calendar.MONTH),
                            Calendar.SUNDAY);

            refresh();
        }

        /**
         * Calls the base notifyDataSetChanged, so this redraw does not run trim.
         */
        public void setDates(Date minimum, Date maximum, Date focused) {
            this.minimumDate = minimum;
            this.maximumDate = maximum;
            this.focused = focused;

            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Recycled views are rebound in full, so every property set below must be set on each
            // call.
            View view = convertView;

            if (view == null) {
                view = inflater.inflate(R.layout.calendar_item, null);
                AbsListView.LayoutParams cellParams = new AbsListView.LayoutParams(cellSize, cellSize);
                view.setLayoutParams(cellParams);
            }

            // The listener is detached while binding, so requestFocus below and recycled views
            // changing focus do not report a date selection.
            view.setOnFocusChangeListener(null);

            Calendar cal = items.get(position);

            // onFocusChange reads this tag to learn the cell's date.
            view.setTag(cal);

            TextView dayView = (TextView) view.findViewById(R.id.date);
            dayView.setText("" + cal.get(Calendar.DATE));

            if (focused != null && cal.getTimeInMillis() == focused.getTime()) {
                view.requestFocus();
                focused = null;
            }

            // A cell is enabled only if its date lies within the inclusive minimum and maximum and
            // it belongs to the shown month; a leading day of the previous month stays disabled
            // even if it is in range.
            if (cal.getTimeInMillis() >= minimumDate.getTime() && cal.getTimeInMillis() <= maximumDate.getTime() && cal.get(Calendar.MONTH) == month) {
                view.setEnabled(true);

            } else {
                view.setEnabled(false);
            }

            // enable focus listener again
            view.setOnFocusChangeListener(this.parent);

            return view;
        }

        /**
         * Builds six rows of seven cells. Cells before day 1 go to the previous month, cells from
         * day 1 to the last day to the shown month, and cells after that to the next month.
         */
        private void refresh() {

            items.clear();

            boolean startOfMonth = false;
            boolean endOfMonth = false;

            // always get the full 6 weeks

            for (int row = 0; row < 6; row++) {
                int[] digits = monthDisplayHelper.getDigitsForRow(row);

                for (int col = 0; col < digits.length; col++) {

                    Calendar cal = Calendar.getInstance();
                    cal.clear();

                    if (monthDisplayHelper.getDayAt(row, col) == 1) {
                        startOfMonth = true;
                    }

                    if (startOfMonth == false) {
                        cal.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
                        cal.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
                        // Month is set first and then stepped back, so January rolls back to
                        // December of the previous year.
                        cal.add(Calendar.MONTH, -1);
                        cal.set(Calendar.DATE, monthDisplayHelper.getDayAt(row, col));

                    } else {
                        if (endOfMonth == true) {
                            cal.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
                            cal.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
                            cal.add(Calendar.MONTH, +1);
                            cal.set(Calendar.DATE, monthDisplayHelper.getDayAt(row, col));

                        } else {
                            // Inside the month the helper's own year, month and day are used
                            // directly.
                            cal.set(monthDisplayHelper.getYear(),
                                    monthDisplayHelper.getMonth(),
                                    monthDisplayHelper.getDayAt(row, col));
                        }
                    }

                    // Checked after the cell is built, so the last day itself stays in the month
                    // and only later cells move to the next month. startOfMonth keeps a leading
                    // previous-month day such as 31 from setting this too early.
                    if (calendar.getActualMaximum(Calendar.DATE) == monthDisplayHelper.getDayAt(row, col)
                            && startOfMonth) {
                        endOfMonth = true;
                    }

                    items.add(cal);
                }
            }
        }

        /**
         * Removes leading and trailing week rows that lie wholly outside the calendar month.
         */
        public void trim() {
            // trim top

            while (items.get(6).get(Calendar.MONTH) != calendar.get(Calendar.MONTH)) {
                // Index 6 is the Saturday of the first row; if it lies outside the month, the
                // whole row does.
                removeRow(0);
            }

            // trim bottom

            while (items.get(items.size() - 7).get(Calendar.MONTH) != calendar.get(Calendar.MONTH)) {
                // items.size() - 7 is the Sunday of the last row; if it lies outside the month,
                // the whole row does. For a 30-day month starting on Sunday, row 5 is removed and
                // 35 cells remain.
                removeRow(items.size() - 7);
            }
        }

        @Override
        public void notifyDataSetChanged() {

            // Trimming an already trimmed list removes nothing, so repeated calls are harmless.
            trim();

            super.notifyDataSetChanged();
        }

        /**
         * Removes one week row (seven items) starting at the given index.
         * 
         * @param startIndex
         */
        private void removeRow(int startIndex) {
            int finalSize = items.size() - 7;

            // Each removal shifts later items down, so removing at the same index seven times
            // drops one row.
            while (items.size() > finalSize) {
                items.remove(startIndex);
            }
        }
    };

    /**
     * Compares the month field only, not the year.
     */
    public boolean sameMonth(Calendar cal) {
        return calendar.get(Calendar.MONTH) == cal.get(Calendar.MONTH);
    }

    public CalendarLayout(Context context) {
        super(context);
    };

    public CalendarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    };

    public CalendarLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public interface OnDateSelectedListener {
        public void dateSelected(Calendar date);
    };

    /**
     * The date is copied into a new instance because the adapter truncates the calendar it gets.
     * Must run after the layout holding R.id.title and R.id.gridview is inflated, and before
     * setKeyDates.
     */
    public void createWith(Calendar calendar, OnDateSelectedListener listener) {
        this.calendar = Calendar.getInstance();
        this.calendar.setTimeInMillis(calendar.getTimeInMillis());
        this.listener = listener;
        createView();
    }

    private void createView() {
        title = ((TextView) findViewById(R.id.title));
        title.setText(DateFormat.format("MMMM yyyy", calendar));

        // size the cells from the display width so that seven columns fit

        WindowManager wmgr = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        // Uses the display width, not this view's measured width. With 480 pixels and 16 of
        // padding on each side, 448 / 7 gives 64-pixel cells.
        int screenWidth = wmgr.getDefaultDisplay().getWidth();
        int availableWidth = screenWidth - getPaddingLeft() - getPaddingRight();

        cellSize = availableWidth / 7;

        calendarGridView = (GridView) findViewById(R.id.gridview);
        calendarGridView.setColumnWidth(cellSize);

        adapter = new CalendarAdapter(getContext(), calendar, this, cellSize);
        calendarGridView.setAdapter(adapter);
        // Trimming after setAdapter leaves fewer rows than the 42 cells refresh made, so
        // setGridSize must follow.
        adapter.trim();

        setGridSize();
    }

    private void setGridSize() {
        LinearLayout.LayoutParams gridParams =
                (android.widget.LinearLayout.LayoutParams) calendarGridView.getLayoutParams();

        gridParams.width = cellSize * 7;
        // Height follows the row count left after trim, so five rows of 64 pixels give 320.
        gridParams.height = cellSize * (adapter.getCount() / 7);
        calendarGridView.setLayoutParams(gridParams);
    }

    /**
     * Focus is cleared first so a cell can take focus again when rebound. A focus date in another
     * month is dropped. It is matched by exact milliseconds, so it must already be at midnight.
     */
    public void setKeyDates(Date min, Date max, Calendar focused) {

        if (focused != null) {
            View child = calendarGridView.getFocusedChild();
            if (child != null) {
                child.clearFocus();
            }

            adapter.setDates(min, max, (calendar.get(Calendar.MONTH) == focused.get(Calendar.MONTH)) ? focused
                    .getTime() : null);
        } else {
            adapter.setDates(min, max, null);
        }

        setGridSize();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            // The tag is the adapter's Calendar for this cell, set in getView.
            Calendar c = (Calendar) v.getTag();

            // Calendar.MONTH is zero-based, so the logged month is one less than the calendar
            // month.
            Log.i(TAG, "onFocusChange: Date: "
                    + String.format("%d-%d", c.get(Calendar.DATE), c.get(Calendar.MONTH)));

            // A copy is passed so the listener cannot change the adapter's cell.
            Calendar focused = Calendar.getInstance();
            focused.setTimeInMillis(c.getTimeInMillis());
            listener.dateSelected(focused);
        }
    }
}
