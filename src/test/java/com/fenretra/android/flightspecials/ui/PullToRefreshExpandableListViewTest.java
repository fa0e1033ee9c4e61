/*
 * Checks that PullToRefreshExpandableListView calls its OnRefreshListener only when the user
 * pulls, not when code calls setRefreshing. A list with five empty groups is shown in a bare
 * activity. Refreshing is first toggled from code, and then a scripted drag of touch events longer
 * than the header height is dispatched to the list.
 */
package com.fenretra.android.flightspecials.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SimpleExpandableListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PullToRefreshExpandableListViewTest {

    @Test
    public void setRefreshingDoesNotCallTheListenerWhileAPullDoes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PullToRefreshExpandableListView list = new PullToRefreshExpandableListView(activity, null);
        List<Map<String, String>> groups = new ArrayList<Map<String, String>>();
        List<List<Map<String, String>>> children = new ArrayList<List<Map<String, String>>>();
        // Five groups give rows to touch; each child list stays empty because only the top row
        // matters.
        for (int i = 0; i < 5; i++) {
            groups.add(Collections.singletonMap("name", "Group " + i));
            children.add(new ArrayList<Map<String, String>>());
        }
        String[] from = new String[] { "name" };
        int[] to = new int[] { android.R.id.text1 };
        list.setAdapter(new SimpleExpandableListAdapter(activity, groups, android.R.layout.simple_expandable_list_item_1,
                from, to, children, android.R.layout.simple_expandable_list_item_1, from, to));
        activity.setContentView(list);
        // Runs pending main-looper work so the list is attached and laid out before any touch
        // arrives.
        shadowOf(Looper.getMainLooper()).idle();
        // A one-element array lets the anonymous listener increment a count that the test can then
        // read.
        final int[] refreshes = new int[1];
        list.setOnRefreshListener(new PullToRefreshExpandableListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshes[0]++;
            }
        });

        list.setRefreshing();
        assertTrue(list.isRefreshing());
        assertEquals(0, refreshes[0]);
        list.onRefreshComplete();
        assertFalse(list.isRefreshing());

        // Pull the first row down by more than the 72dp header, then let go.
        float headerHeight = 72 * activity.getResources().getDisplayMetrics().density;
        long start = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 50, 10, 0));
        for (int step = 1; step <= 10; step++) {
            // Each of ten moves goes a third of the header height further, ending 10/3 header
            // heights below the start; at density 1 that is 10 + 240 px.
            list.dispatchTouchEvent(MotionEvent.obtain(start, start + step * 20, MotionEvent.ACTION_MOVE, 50,
                    10 + step * headerHeight / 3, 0));
        }
        // Releasing at the last move's position ends a pull well past the threshold, which should
        // fire onRefresh exactly once and leave the list refreshing.
        list.dispatchTouchEvent(MotionEvent.obtain(start, start + 220, MotionEvent.ACTION_UP, 50,
                10 + 10 * headerHeight / 3, 0));

        assertEquals(1, refreshes[0]);
        assertTrue(list.isRefreshing());
    }
}
