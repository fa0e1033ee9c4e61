/*
 * Shows a month grid of days to pick from and disables days before a minimum date. refresh fills
 * items with whole weeks from MonthDisplayHelper, including days of the neighbouring months, and
 * notifyDataSetChanged trims leading and trailing weeks before the grid redraws. Focusing a cell
 * reports it through CalendarListener.onDayHighlighted; a day outside the shown month instead
 * switches months and refocuses that day after the rebuild. onCreateView creates the adapter,
 * items and views that refreshCalendar and getCurrentDate use, so it must run first, and a
 * listener must be set before a day of the shown month gains focus.
 */
package com.fenretra.android.flightspecials.ui;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.util.MonthDisplayHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.telmebex.flightspecials.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class CalendarFragment extends Fragment {

  protected static final String TAG = CalendarFragment.class.getSimpleName();

  public CalendarFragment() {
  }

  public interface CalendarListener{

    void onDaySelected(Date date);
    void onDayHighlighted(Date date);
    void onCancel();
  }

  private View calendarFragmentView;

  private LayoutInflater inflater;
  
  /**
   * Bound to the thread that creates the fragment, and used to defer focus requests until the grid
   * has its children.
   */
  private Handler handler = new Handler();

  private CalendarAdapter adapter;

  private GridView calendarGridView;

  private ArrayList<Calendar> items; // calendar days shown in the grid

  private CalendarListener listener;

  private Calendar calendar;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    this.inflater = inflater;
    calendarFragmentView = inflater.inflate(R.layout.calendar, container, false);

    // Starts at the current moment; its month decides which month the grid first shows.
    calendar = Calendar.getInstance();

    calendarGridView = (GridView) calendarFragmentView.findViewById(R.id.gridview);

    items = new ArrayList<Calendar>();
    adapter = new CalendarAdapter();

    calendarGridView.setAdapter(adapter);

    TextView title  = (TextView) calendarFragmentView.findViewById(R.id.title);
    title.setText(DateFormat.format("MMMM yyyy", calendar));

    // adapter.minimumDate is still its default here, today. getView passes it to Calendar.setTime.
    adapter.refreshCalendar(calendar, null, adapter.minimumDate);

    return calendarFragmentView;
  }

  public void setCalendarListener(CalendarListener listener){
    this.listener = listener;
  }

  public void refreshCalendar(Calendar date, Date focusedDate, Date minimumDate){
    adapter.refreshCalendar(date, focusedDate, minimumDate);
  }
  
  /**
   * Returns the day of the grid child that holds focus, or null when none does; the child's
   * adapter position indexes items.
   */
  public Date getCurrentDate(){
    View view = this.calendarGridView.getFocusedChild();
    int position;
    if (view != null) {
      position = calendarGridView.getPositionForView(view);
    } else {
      return null;
    }
    return this.items.get(position).getTime();
  }

  public class CalendarAdapter extends BaseAdapter
  {
    private final String TAG = CalendarAdapter.class.getSimpleName();

    private Calendar calendar;
    private Date focusedDate;
    /**
     * Defaults to the moment of construction, including time of day; getView truncates it to
     * midnight before comparing.
     */
    private Date minimumDate = new Date();

    private MonthDisplayHelper monthDisplayHelper;
    private ColorStateList currentMonthTextColor;
    private ColorStateList otherMonthTextColor;

    static final int FIRST_DAY_OF_WEEK = Calendar.SUNDAY;

    public CalendarAdapter()
    {
      // The time fields are cleared so that comparing days by millis is not thrown off by the time
      // of day.
      this.calendar = keepDateValuesOnly(Calendar.getInstance());
      this.calendar.setFirstDayOfWeek(FIRST_DAY_OF_WEEK);
      monthDisplayHelper = new MonthDisplayHelper(calendar.get(Calendar.YEAR), 
          calendar.get(Calendar.MONTH), Calendar.MONDAY);
      
      // getResources needs the fragment attached, so the adapter can only be built from
      // onCreateView or later.
      currentMonthTextColor = getResources().getColorStateList(R.color.calendar_text_color);
      otherMonthTextColor = getResources().getColorStateList(R.color.calendar_other_month_text_color);
    }
    
    /**
     * The Calendar is stored as given, not copied, so the month moves below change the caller's
     * instance.
     */
    public void setCalendar(Calendar calendar, final Date focusedDate, Date minimumDate){
      this.focusedDate = focusedDate;
      this.minimumDate = minimumDate;
      this.calendar = calendar;
      this.calendar.setFirstDayOfWeek(FIRST_DAY_OF_WEEK);
      monthDisplayHelper = new MonthDisplayHelper(this.calendar.get(Calendar.YEAR), 
          this.calendar.get(Calendar.MONTH), Calendar.MONDAY);
    }

    @Override
    public int getCount() {
      return items.size();
    }

    @Override
    public Object getItem(int position)
    {
      return null;
    }

    @Override
    public long getItemId(int position)
    {
      return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
      // A recycled view keeps its old background, enabled state, typeface and listener, so every
      // branch below sets each of them again.
      View view = convertView;

      final Calendar cal;

      if (view == null){
        view = inflater.inflate(R.layout.calendar_item, null);
      }
      view.clearFocus();

      Calendar now = keepDateValuesOnly(Calendar.getInstance());
      cal = items.get(position);
      
      // Example: a minimum of today at 15:30 becomes today at 00:00, so today's cell, also at
      // 00:00, stays enabled and only earlier days are disabled.
      final Calendar minimumCalendar = Calendar.getInstance();
      minimumCalendar.setTime(minimumDate);
      keepDateValuesOnly(minimumCalendar);

      TextView dateView = (TextView) view.findViewById(R.id.date);
      dateView.setText(cal.get(Calendar.DAY_OF_MONTH)+"");

      if(cal.getTimeInMillis() < minimumCalendar.getTimeInMillis()){
        view.setBackgroundResource(R.drawable.calendar_cell_invalid);
        view.setEnabled(false);
        dateView.setTypeface(null,Typeface.NORMAL);
      }
      else {
        // Today is shown in bold; the other selectable days are shown in normal type.
        if(now.get(Calendar.YEAR) == cal.get(Calendar.YEAR) && now.get(Calendar.MONTH) == cal.get(Calendar.MONTH) && now.get(Calendar.DAY_OF_MONTH) == cal.get(Calendar.DAY_OF_MONTH)){
          view.setBackgroundResource(R.drawable.calendar_valid_background);
          view.setEnabled(true);
          dateView.setTypeface(null,Typeface.BOLD);
        }
        else{
          view.setBackgroundResource(R.drawable.calendar_valid_background);
          view.setEnabled(true);
          dateView.setTypeface(null,Typeface.NORMAL);
        }
      }
      
      // Days outside the shown month get the other-month colour.
      if(cal.get(Calendar.MONTH) != calendar.get(Calendar.MONTH)){
        dateView.setTextColor(otherMonthTextColor);
      }
      else{
        dateView.setTextColor(currentMonthTextColor);
      }
      
      view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        
        @Override
        public void onFocusChange(View arg0, boolean focus) {
          if(focus){
            // Focusing a day outside the shown month switches months. That day is passed as
            // focusedDate, so it regains focus after the rebuild. Months are counted with their
            // years, so December is before the January that follows it.
            int cellMonth = cal.get(Calendar.YEAR) * 12 + cal.get(Calendar.MONTH);
            int shownMonth = calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH);
            if(cellMonth>shownMonth){
              moveToNextMonth(cal.getTime(), minimumDate);
            }
            else if(cellMonth<shownMonth){
              moveToPreviousMonth(cal.getTime(), minimumDate);
            }
            else{
              listener.onDayHighlighted(cal.getTime());
            }
          }
        }
      });
      
      // The match is by year, month and day. The focus request is posted so it runs after the grid
      // has created its child views.
      if(focusedDate!= null&& cal.getTime().getYear() == focusedDate.getYear() && cal.getTime().getMonth() == focusedDate.getMonth() && cal.getTime().getDate() == focusedDate.getDate()){
        
        handler.post(new Runnable() {
          
          @Override
          public void run() {
            View focusedView = calendarGridView.getChildAt(position);
            focusedView.requestFocus();
          }
        });
      }
      
      return view;
    }

    protected void moveToPreviousMonth(Date focusedDate, Date minimumDate) {

      // January wraps to December of the previous year, day 1. Other months keep the current day
      // of month, cut to the new month's last day.
      if (calendar.get(Calendar.MONTH) == calendar.getActualMinimum(Calendar.MONTH)) {
        calendar.set(calendar.get(Calendar.YEAR) - 1, calendar.getActualMaximum(Calendar.MONTH), 1);
      } else {
        calendar.add(Calendar.MONTH, -1);
        
      }
      refreshCalendar(calendar, focusedDate, minimumDate);
    
    }
    
    /**
     * December wraps to January 1 of the next year. Other months use Calendar.add, which clamps
     * the day, e.g. the 31st of January becomes February 28 in a non-leap year.
     */
    protected void moveToNextMonth(Date focusedDate, Date minimumDate) {
      

      if (calendar.get(Calendar.MONTH) == calendar.getActualMaximum(Calendar.MONTH)) {
        calendar.set(calendar.get(Calendar.YEAR) + 1, calendar.getActualMinimum(Calendar.MONTH), 1);
      } else {
        calendar.add(Calendar.MONTH, 1);
      }
      refreshCalendar(calendar, focusedDate, minimumDate);
    
    }

    /**
     * setCalendar must run first, because it replaces the helper that refresh reads, and
     * notifyDataSetChanged trims items before the grid asks for views.
     */
    public void refreshCalendar(Calendar calendar, Date focusedDate, Date minimumDate)
    {
      TextView title = (TextView) calendarFragmentView.findViewById(R.id.title);
      setCalendar(calendar, focusedDate, minimumDate);
          
      refresh();
      notifyDataSetChanged();
      title.setText(DateFormat.format("MMMM yyyy", calendar));
      
      calendarFragmentView.invalidate();
      calendarFragmentView.requestLayout();
    }
    
    /**
     * Builds 6 rows of 7 days. Cells before the first 1 belong to the previous month, and cells
     * after the month's last day belong to the next. Example: with weeks starting Monday and the
     * 1st on a Wednesday, row 0 holds two days of the previous month followed by 1 to 5.
     */
    private void refresh() {
      items.clear();
      boolean firstWeekOver = false;
      boolean lastWeekStarting = false;
      
      for (int i = 0; i < 6; i++) {
        int[] row = monthDisplayHelper.getDigitsForRow(i);

        for (int j = 0; j < row.length; j++) {
          // After clear every field is unset, so each cell is at midnight and compares by millis
          // with the truncated minimum.
          Calendar cal = Calendar.getInstance();
          cal.clear();

          // The flag is set before the cell is built, so the cell showing 1 goes to the shown
          // month.
          if (monthDisplayHelper.getDayAt(i, j) == 1) {
            firstWeekOver = true;
          }
          
          if (!firstWeekOver) {
            cal.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
            cal.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
            // Adding to the month rolls the year, so January becomes December of the year before.
            cal.add(Calendar.MONTH, -1);
            cal.set(Calendar.DAY_OF_MONTH, monthDisplayHelper.getDayAt(i, j));
          } else if (lastWeekStarting) {
            cal.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
            cal.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
            cal.add(Calendar.MONTH, 1);
            cal.set(Calendar.DAY_OF_MONTH, monthDisplayHelper.getDayAt(i, j));
          } else {
            cal.set(monthDisplayHelper.getYear(), monthDisplayHelper.getMonth(),
                monthDisplayHelper.getDayAt(i, j));
          }
          
          // The flag is set after the last day's cell is built, so that cell stays in the shown
          // month and only the cells after it move forward.
          if ((calendar.getActualMaximum(Calendar.DATE) == monthDisplayHelper.getDayAt(i, j))
              && (firstWeekOver)) {
            lastWeekStarting = true;
          }

          items.add(cal);
        }
      }
    }

    @Override
    public void notifyDataSetChanged() {

      // Drops the first row while its last cell, index 6, lies in an earlier month, then drops
      // trailing rows whose first cell is outside the shown month, so no week made only of
      // next-month days is shown.
      while (items.get(6).get(Calendar.MONTH) < calendar.get(Calendar.MONTH)) {
        removeRow(0);
      }

      while (items.get(items.size() - 7).get(Calendar.MONTH) != calendar.get(Calendar.MONTH)) {
        removeRow(items.size() - 7);
      }

      super.notifyDataSetChanged();
    }

    /**
     * Removes 7 items at the same index; each removal shifts the rest down, so exactly one row
     * starting there goes.
     */
    private void removeRow(int firstRow) {

      int desiredSize = items.size() - 7;
      while (items.size() > desiredSize) {
        items.remove(firstRow);
      }
    }
  }
  
  
  /**
   * Truncates to midnight of the same day in the calendar's time zone by clearing every field and
   * setting back the year, month and day. It changes and returns the same instance.
   */
  public static Calendar keepDateValuesOnly(Calendar calendar){
    int year = calendar.get(Calendar.YEAR);
    int month = calendar.get(Calendar.MONTH);
    int day = calendar.get(Calendar.DATE);
    calendar.clear(); 
    calendar.set(Calendar.YEAR, year);
    calendar.set(Calendar.MONTH, month);
    calendar.set(Calendar.DATE, day);
    return calendar;
  }

}
