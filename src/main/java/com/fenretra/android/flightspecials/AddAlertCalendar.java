/*
 * Provides a full-screen picker for a travel start or end date that shows twelve consecutive month
 * views, starting at the current month. The constructor inflates the frame and starts a background
 * task that inflates the month views. When that task finishes, a Runnable posted on a Handler
 * attaches the views to the scroll container one at a time on the UI thread, and loadFinished
 * reports when all twelve are in. prepare sets the mode and each month view's key dates, month
 * views report taps through dateSelected, and the two buttons hand a date back through
 * TravelDateSelectedListener.
 */
package com.fenretra.android.flightspecials;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fenretra.android.flightspecials.ui.CalendarLayout;
import com.telmebex.flightspecials.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class AddAlertCalendar extends FrameLayout implements View.OnClickListener, CalendarLayout.OnDateSelectedListener{
	
    public static interface TravelDateSelectedListener {
		public void onTravelDateSelected(Calendar date, int mode);
	}
	
	public static final int MODE_TRAVEL_START = 0;
	
	public static final int MODE_TRAVEL_END = 1;
	
	private static final String TAG = AddAlertCalendar.class.getSimpleName();
	
	private static final LinearLayout.LayoutParams CALENDAR_FILL_PARAMS = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);
	
	private static final FrameLayout.LayoutParams FILL_PARAMS = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	
	/**
	 * Computed once when the class loads, so it keeps that day for the life of the process rather
	 * than following the clock.
	 */
	public static Calendar TODAY = CalendarLayout.keepDateValuesOnly(Calendar.getInstance());
	
	public static Calendar ANYTIME = Calendar.getInstance();
	
	static {
		// Long.MAX_VALUE milliseconds is the latest instant a Calendar can hold, so ANYTIME serves
		// as the open upper key date and as the date reported for Anytime.
		ANYTIME.setTimeInMillis(Long.MAX_VALUE);
	}
	
	private final CalendarLayout[] calendars = new CalendarLayout[12];
	
	private final TravelDateSelectedListener listener;
	
	private LinearLayout calendarContainer;
	
	private ScrollView scrollView;
	
	private TextView todayAnytimeButton;
	
	private View confirmButton;
	
	private Calendar modeLimit;
	
	private Calendar focused;
	
	private final Handler handler = new Handler();
	
	private int mode = MODE_TRAVEL_START;
	
	public AddAlertCalendar(Context context, TravelDateSelectedListener listener) {
		super(context);
		this.listener = listener;
		setLayoutParams(FILL_PARAMS);
		addView(onCreateView(), FILL_PARAMS);
		requestLayout();
	}
	
	/**
	 * focused and modeLimit must be non-null; each is copied into a fresh Calendar, so later
	 * changes to the caller's objects do not reach this picker. Every month view is touched, so
	 * the background inflation must already have filled the array.
	 */
	public void prepare(int mode, Calendar modeLimit, Calendar focused) {
		Log.i(TAG, "prepare: focused.MONTH: "+ focused.get(Calendar.MONTH));
		this.mode = mode;
		
		Calendar mlimit = Calendar.getInstance();
		mlimit.setTimeInMillis(modeLimit.getTimeInMillis());
		this.modeLimit = CalendarLayout.keepDateValuesOnly(mlimit);
		
		Calendar focus = Calendar.getInstance();
		focus.setTimeInMillis(focused.getTimeInMillis());
		this.focused = CalendarLayout.keepDateValuesOnly(focus);
		
		confirmButton.setEnabled(this.focused != null);
		todayAnytimeButton.setText(mode == MODE_TRAVEL_START ? "Today" : "Anytime");

		// Both modes pass ANYTIME as the second key date; the first is TODAY in start mode and
		// modeLimit in end mode.
		for(CalendarLayout calendar: calendars) {
			if(mode == MODE_TRAVEL_START)
				calendar.setKeyDates(TODAY.getTime(), ANYTIME.getTime(), this.focused == null ? TODAY : this.focused);
			else if(mode == MODE_TRAVEL_END)
				calendar.setKeyDates(this.modeLimit == null ? TODAY.getTime() : this.modeLimit.getTime(), ANYTIME.getTime(), this.focused == null ? TODAY : this.focused);
		}
	}
	
	private View onCreateView() {
		final LayoutInflater inflater = LayoutInflater.from(getContext());
		View content = inflater.inflate(R.layout.add_alerts_calendar, null);
		
		content.findViewById(R.id.today_anytime).setOnClickListener(this);
		todayAnytimeButton = (TextView) content.findViewById(R.id.today_anytime_text);
		confirmButton = content.findViewById(R.id.confirm);
		confirmButton.setOnClickListener(this);
		
		scrollView = (ScrollView) content.findViewById(R.id.scrollview);
		calendarContainer = (LinearLayout) content.findViewById(R.id.calendar_container);
		final Calendar month = new GregorianCalendar(TODAY.get(Calendar.YEAR), TODAY.get(Calendar.MONTH), TODAY.get(Calendar.DAY_OF_MONTH));
		// Inflate the twelve month views in the background; they are attached once all are ready
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				for(int i = 0; i < calendars.length; i++) {
					calendars[i] = (CalendarLayout) inflater.inflate(R.layout.calendar, calendarContainer, false);
					calendars[i].createWith(month, AddAlertCalendar.this);
					// Rolling MONTH never changes the year, so after December it yields January of
					// the same year and the year is rolled separately.
					month.roll(Calendar.MONTH, true);
					if(month.get(Calendar.MONTH) == Calendar.JANUARY)
						month.roll(Calendar.YEAR, true);
					try {
						Thread.yield();
						// The 200 ms pause per month means the twelve views take at least 2.4 s to
						// inflate before any is attached.
						Thread.sleep(200);
					} catch(Exception e) {
						Log.i(TAG, "Error Sleeping in Adding Calendars");
						e.printStackTrace();
					}
				}
				
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				startAddingCalendars();
			}
		}.execute();
		
		return content;
	}
	
	// Attaches one month view per run, rescheduling itself until all are added
	private final Runnable addCalendar = new Runnable() {
		
		@Override
		public void run() {
			// The child count doubles as the index of the next view, so each run attaches exactly
			// one; with 400 ms between runs, the twelve land over about 4.4 s, and the last run
			// lays out the scroll view again.
			calendarContainer.addView(calendars[calendarContainer.getChildCount()], CALENDAR_FILL_PARAMS);
			if(calendarContainer.getChildCount() < calendars.length)
				handler.postDelayed(this, 400);
			else if(calendarContainer.getChildCount() == calendars.length)
				scrollView.requestLayout();
		}
	};
	
	private void startAddingCalendars() {
		// The guard keeps a second call from posting once all views are attached.
		if(calendarContainer.getChildCount() < calendars.length)
			handler.post(addCalendar);
	}
	
	/**
	 * T/F for whether all views of the calendars have been added to their parent
	 */
	public boolean loadFinished() {
		return calendarContainer.getChildCount() == calendars.length;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.today_anytime:
			if(mode == MODE_TRAVEL_START)
				listener.onTravelDateSelected(TODAY, mode);
			else
				listener.onTravelDateSelected(ANYTIME, mode);
			break;
		case R.id.confirm:
			listener.onTravelDateSelected(focused, mode);
			break;
		}
	}
	
	@Override
	public void dateSelected(Calendar date) {
		focused = date;
		confirmButton.setEnabled(focused != null);
	}
	
	@Override
	public void setVisibility(int visibility) {
		if(visibility == VISIBLE) {
			for(CalendarLayout cal: calendars) {
				if(cal.sameMonth(focused)) {
					scrollView.scrollTo(0, cal.getTop());
					break;
				}
			}
		}
		
		super.setVisibility(visibility);
	}
}
