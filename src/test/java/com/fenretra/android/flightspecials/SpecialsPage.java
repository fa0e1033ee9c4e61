/*
 * Builds the Specials screen for Robolectric tests in two stages. The constructor resets the
 * managers, writes the preferences a returning user has, and runs the feed loaders one after
 * another. open then launches the pager and finds the Specials page and its list. The static
 * helpers drive the main looper by hand, because loader results and delayed UI steps only arrive
 * when it is advanced. The instance helpers read groups and rows and send real touch sequences,
 * and they need open to have set activity, page and list first.
 */
package com.fenretra.android.flightspecials;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.TextView;

import com.fenretra.android.flightspecials.feed.AbstractFeedLoader;
import com.fenretra.android.flightspecials.feed.AirportLoader;
import com.fenretra.android.flightspecials.feed.SpecialsLoader;
import com.fenretra.android.flightspecials.managedobjects.Airport;
import com.fenretra.android.flightspecials.managedobjects.DataManager;
import com.fenretra.android.flightspecials.managedobjects.Special;
import com.fenretra.android.flightspecials.subscriptions.SubscriptionManager;
import com.fenretra.android.flightspecials.ui.SpecialsListView;
import com.fenretra.android.flightspecials.util.UserPreferences;
import com.telmebex.flightspecials.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The Specials page for tests: stores what the launch stores (the agreement, the origin, a
 * registration id, the origins, the origin's destinations and, if asked, its specials) from the
 * stand-in server, then opens the pager on it.
 */
public class SpecialsPage {

    /**
     * The fields are public so tests can reach the preferences, the stored data and the views
     * directly. controller, activity, page and list stay null until open runs, and each open
     * replaces them.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    public final UserPreferences prefs;
    public final DataManager manager;
    public ActivityController<VirginSpecialsPagerActivity> controller;
    public VirginSpecialsPagerActivity activity;
    public View page;
    public SpecialsListView list;

    public SpecialsPage(boolean withSpecials) throws Exception {
        // This runs before any preference or manager is fetched below, so whatever it resets
        // cannot carry over from an earlier test into this page.
        FlightSpecialsApplication.destroyManagers();
        prefs = UserPreferences.getPreferences(app);
        prefs.acceptAgreement();
        prefs.setOriginIata("SYD");
        prefs.setLastApplicationUse(System.currentTimeMillis());
        SubscriptionManager.getSubscriptionManager(app).setRegistrationId("specials-page-test");
        manager = DataManager.getDataManager(app);
        load(new AirportLoader(null, manager), Airport.getOriginListUrl());
        load(new AirportLoader(null, manager, "SYD"), Airport.getDestinationListUrl("SYD"));
        if (withSpecials) {
            // The specials load takes its origin from manager.getOriginAirport("SYD"), so it has
            // to follow the origins load; each load waits until it has finished.
            load(new SpecialsLoader(null, manager, manager.getOriginAirport("SYD"), Airport.getAllDestinationsAirport()),
                    Special.getSpecialsUrl("SYD", null));
        }
    }

    public static void load(final AbstractFeedLoader loader, String url) throws Exception {
        loader.execute(url);
        // AsyncTask reports FINISHED only after onPostExecute has run on the main thread, so this
        // wait must keep idling the main looper or it would never end.
        waitFor(() -> loader.getStatus() == AsyncTask.Status.FINISHED);
    }

    /** Runs the main looper until the condition holds (at most 30 s). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time, while idle advances the looper's own clock, so one wait
        // can cover more than 30 s of app time. The condition is checked before the deadline, so a
        // condition that holds on the last pass still passes.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(100);
            // The short real sleep gives the loaders' background threads time to make progress
            // between looper turns.
            Thread.sleep(10);
        }
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Opens the pager (page 0 is Specials); waits for the groups unless told not to. */
    public SpecialsPage open(boolean waitForGroups) throws Exception {
        return open(waitForGroups, null);
    }

    /** Opens the pager on that launching intent. */
    public SpecialsPage open(boolean waitForGroups, Intent launch) throws Exception {
        controller = Robolectric.buildActivity(VirginSpecialsPagerActivity.class, launch).setup();
        activity = controller.get();
        // R.id.specials sits two levels below the page root, so page is its grandparent; view and
        // the tests' searches look inside that root.
        page = (View) activity.findViewById(R.id.specials).getParent().getParent();
        list = (SpecialsListView) page.findViewById(R.id.specials_list);
        if (waitForGroups) {
            // A non-empty adapter is not enough here. More than one laid-out child shows the rows
            // are really on screen, and groupRow and tap depend on that.
            waitFor(() -> !list.isRefreshing() && !groups().isEmpty() && list.getChildCount() > 1);
        }
        return this;
    }

    public View view(int id) {
        return page.findViewById(id);
    }

    public static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The destination names of the list's groups, in order. */
    public List<String> groups() {
        List<String> names = new ArrayList<String>();
        ExpandableListAdapter a = list.getExpandableListAdapter();
        // A missing adapter gives an empty list rather than a failure. Each group view is built
        // fresh with no convertView, so groups that are not on screen are read too.
        for (int g = 0; a != null && g < a.getGroupCount(); g++) {
            names.add(text(a.getGroupView(g, false, null, list), R.id.destination_name));
        }
        return names;
    }

    /** The shown group row of that destination. */
    public View groupRow(String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Only laid-out children are searched. A child counts as a group row only if it holds
            // an alert button, which keeps fare and footer rows out.
            if (row.findViewById(R.id.alert_button) != null && name.equals(text(row, R.id.destination_name))) {
                return row;
            }
        }
        throw new AssertionError("no row for " + name);
    }

    /** Taps the middle of a view through the window, as a finger would. */
    public void tap(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // For example, a view at (0, 200) in the window that is 360 wide and 80 high is tapped at
        // (180, 240).
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        View root = activity.getWindow().getDecorView();
        // Sending down and up at one point through the decor view goes through normal hit testing,
        // so the tap reaches whatever is on top there. The 50 ms gap keeps it a click rather than
        // a long press.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(300);
    }

    /** Pulls the list down from its top by more than its 72dp header and lets go. */
    public void pull() {
        // At density 2 this is 480 px. It is sent as ten moves of 48 px each, 20 ms apart, from y
        // = 10 to y = 490 in the list's own coordinates.
        float distance = 240 * activity.getResources().getDisplayMetrics().density;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        for (int step = 1; step <= 10; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 20, MotionEvent.ACTION_MOVE, 50, 10 + step * distance / 10, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 50, 10 + distance, 0));
        // Only 10 ms are idled, so a test can still see the refreshing state before the reload
        // finishes.
        idle(10);
    }
}
