/*
 * These tests check how Alert.getDate words a Sydney to Melbourne subscription's travel dates.
 * Dates are given as day offsets from today, with Long.MAX_VALUE as an open end. After each test
 * the managers and subscription manager are dropped. The second test moves Alert's static day
 * bounds back a day to act as a process that has run past midnight.
 */
package com.fenretra.android.flightspecials.managedobjects;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.fenretra.android.flightspecials.FlightSpecialsApplication;
import com.fenretra.android.flightspecials.subscriptions.Subscription;
import com.fenretra.android.flightspecials.subscriptions.SubscriptionManager;
import com.fenretra.android.flightspecials.ui.CalendarLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AlertTest {
    /**
     * Used as an end date, this means the range has no end.
     */
    private static final long ANYTIME = Long.MAX_VALUE;
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void destroy() {
        FlightSpecialsApplication.destroyManagers();
        SubscriptionManager.destroy();
    }

    /**
     * This takes today as reduced by keepDateValuesOnly and moves it by fromToday days. For
     * example, -3 gives three days back.
     */
    private static long day(int fromToday) {
        Calendar day = CalendarLayout.keepDateValuesOnly(Calendar.getInstance());
        day.add(Calendar.DATE, fromToday);
        return day.getTimeInMillis();
    }

    /**
     * This formats a day the same way the expected getDate text shows it.
     */
    private static String shown(int fromToday) {
        return new SimpleDateFormat("dd MMM yyyy").format(day(fromToday));
    }

    /**
     * This builds a subscription with only the dates varying and returns the text Alert gives for
     * it.
     */
    private String date(long start, long end) {
        Subscription subscription = new Subscription.Builder(app, "SYD", "Sydney").setDestination("MEL", "Melbourne")
                .setStartDate(start).setEndDate(end).create();
        return new Alert(SubscriptionManager.getSubscriptionManager(app), subscription).getDate();
    }

    @Test
    public void getDateWordsTheTravelDates() {
        // A start in the past with no end reads as "Anytime". A future start with no end reads as
        // that day plus " onwards".
        assertEquals("Anytime", date(day(-3), ANYTIME));
        assertEquals(shown(5) + " onwards", date(day(5), ANYTIME));
        // An end already past reads "expired". An equal start and end read "on the" plus that day.
        assertEquals("expired", date(day(-9), day(-2)));
        assertEquals("on the " + shown(5), date(day(5), day(5)));
        // A range that has begun keeps its end only.
        assertEquals("before " + shown(9), date(day(-3), day(9)));
        assertEquals(shown(5) + " - " + shown(9), date(day(5), day(9)));
    }

    @Test
    public void dayBoundsFollowTheClockPastMidnight() {
        // As if the class had loaded yesterday and the process had lived on past midnight.
        Alert.END_OF_TODAY.add(Calendar.DATE, -1);
        Alert.START_OF_TODAY.add(Calendar.DATE, -1);
        assertEquals("expired", date(day(-9), day(-1)));
    }
}
