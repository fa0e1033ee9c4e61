/*
 * Exercises the calendar views of the alert form under Robolectric. It covers AddAlertCalendar's
 * twelve month titles and CalendarAdapter trimming a month down to the weeks holding its days. It
 * also covers CalendarFragment's grid and title, including how focusing a cell of a neighbouring
 * month moves the shown month. The fragment tests idle the main looper after each change so that
 * posted work has run before anything is read.
 */
package com.fenretra.android.flightspecials;

import static com.fenretra.android.flightspecials.subscriptions.SubscriptionServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.fenretra.android.flightspecials.ui.CalendarFragment;
import com.fenretra.android.flightspecials.ui.CalendarLayout.CalendarAdapter;
import com.telmebex.flightspecials.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class AddAlertCalendarTest {

    @Test
    public void theOverlayShowsTwelveMonthsFromThisOne() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AddAlertCalendar overlay = new AddAlertCalendar(activity, null);
        activity.setContentView(overlay);
        // The months are built asynchronously, so the test waits until loadFinished reports true
        // before reading any child.
        await(overlay::loadFinished);

        ViewGroup months = (ViewGroup) overlay.findViewById(R.id.calendar_container);
        Calendar month = Calendar.getInstance();
        month.set(Calendar.DATE, 1);
        // Child i is expected to carry the title of the month i months on from the current one,
        // formatted as full month name and year.
        for (int i = 0; i < 12; i++) {
            TextView title = (TextView) months.getChildAt(i).findViewById(R.id.title);
            assertEquals(DateFormat.format("MMMM yyyy", month).toString(), title.getText().toString());
            month.add(Calendar.MONTH, 1);
        }
    }

    /** Each month keeps just its weeks, the days of the months around it filling them in order. */
    @Test
    public void aMonthKeepsOnlyTheWeeksHoldingItsDays() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // These counts assume weeks starting on Sunday. December 2026 begins on a Tuesday, so its
        // grid runs from Sunday 29 November to Saturday 2 January: 5 weeks. January 2027 begins on
        // a Friday and ends on Sunday the 31st, which forces a sixth week. February 2015 begins on
        // a Sunday and fills exactly 4 weeks.
        assertWeeks(activity, 2026, Calendar.DECEMBER, 5, 29);
        assertWeeks(activity, 2027, Calendar.JANUARY, 6, 27);
        assertWeeks(activity, 2015, Calendar.FEBRUARY, 4, 1);
    }

    private static void assertWeeks(Activity activity, int year, int month, int weeks, int firstShown) {
        // Any day inside the month can anchor the adapter; the 10th is used here.
        CalendarAdapter adapter = new CalendarAdapter(activity, new GregorianCalendar(year, month, 10), null, 40);
        adapter.trim();
        // After trim the count must be a whole number of weeks, 7 cells each.
        assertEquals(weeks * 7, adapter.getCount());
        // The first item is used as a running cursor that moves one day per cell. Each later item
        // must match its time in millis, which proves the days are consecutive with no gaps or
        // repeats.
        Calendar day = (Calendar) adapter.getItem(0);
        assertEquals(firstShown, day.get(Calendar.DATE));
        for (int i = 1; i < adapter.getCount(); i++) {
            day.add(Calendar.DATE, 1);
            assertEquals(day.getTimeInMillis(), ((Calendar) adapter.getItem(i)).getTimeInMillis());
        }
        // The first day of the last week must still be in the month, so a trailing week made only
        // of next-month days would fail here.
        assertTrue(((Calendar) adapter.getItem(adapter.getCount() - 7)).get(Calendar.MONTH) == month);
    }

    private static CalendarFragment calendarFragment() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CalendarFragment fragment = new CalendarFragment();
        // executePendingTransactions attaches the fragment now instead of on a later loop. Idling
        // the main looper then runs what its views posted, so getView is ready when this returns.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return fragment;
    }

    /** The fragment's calendar opens on this month, its grid drawing the days. */
    @Test
    public void theFragmentCalendarDrawsThisMonth() {
        View view = calendarFragment().getView();
        // 28 cells is the fewest any month fills, as in a four-week February.
        assertTrue(((GridView) view.findViewById(R.id.gridview)).getChildCount() >= 28);
        assertEquals(DateFormat.format("MMMM yyyy", Calendar.getInstance()).toString(),
                ((TextView) view.findViewById(R.id.title)).getText().toString());
    }

    /** Focusing a day of the month after or before the shown one shows that month, across a year's end and from a 31st. */
    @Test
    public void focusingADayOfTheNextOrPreviousMonthShowsThatMonth() {
        CalendarFragment fragment = calendarFragment();
        // A listener that ignores every callback is set before any cell is focused.
        fragment.setCalendarListener(new CalendarFragment.CalendarListener() {
            public void onDaySelected(Date date) {}
            public void onDayHighlighted(Date date) {}
            public void onCancel() {}
        });
        // The last cell of December 2026 lies in January, across the year's end, and the first
        // cell of January 2027 lies in December. March 31 going forward and May 31 going back must
        // both land on April, which has only 30 days.
        assertEquals("January 2027", focusOtherMonth(fragment, new GregorianCalendar(2026, Calendar.DECEMBER, 10), true));
        assertEquals("December 2026", focusOtherMonth(fragment, new GregorianCalendar(2027, Calendar.JANUARY, 10), false));
        assertEquals("April 2027", focusOtherMonth(fragment, new GregorianCalendar(2027, Calendar.MARCH, 31), true));
        assertEquals("April 2027", focusOtherMonth(fragment, new GregorianCalendar(2027, Calendar.MAY, 31), false));
    }

    /** Shows the month, focuses its grid's last cell (or first), and gives the title then shown. */
    private static String focusOtherMonth(CalendarFragment fragment, Calendar month, boolean last) {
        fragment.refreshCalendar(month, null, new Date(0));
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = (GridView) fragment.getView().findViewById(R.id.gridview);
        View cell = grid.getChildAt(last ? grid.getChildCount() - 1 : 0);
        // The cell's focus listener is called directly and the looper is idled afterwards, so a
        // month change it posts has happened before the title is read.
        cell.getOnFocusChangeListener().onFocusChange(cell, true);
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) fragment.getView().findViewById(R.id.title)).getText().toString();
    }
}
