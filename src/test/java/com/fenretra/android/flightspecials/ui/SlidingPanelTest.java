/*
 * Checks the order in which SlidingPanel reports opening and closing to its OnPanelListener. The
 * panel is built from an attribute set that names a handle child and a content child and sets a
 * 300 ms animation. A tap on the handle starts opening, and the test advances the main looper past
 * the animation. setOpen(false, false) then closes the panel. The last part shows that a close
 * made during the opening animation wins.
 */
package com.fenretra.android.flightspecials.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.telmebex.flightspecials.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SlidingPanelTest {

    @Test
    public void tellsOfOpeningAfterTheAnimationAndOfClosingAtOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Handle and content are found by id, so views with these ids must be added before
        // onFinishInflate looks them up.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.handle, "@id/panelHandle")
                .addAttribute(R.attr.content, "@id/panelContent")
                .addAttribute(R.attr.position, "right")
                .addAttribute(R.attr.animationDuration, "300")
                .build();
        SlidingPanel panel = new SlidingPanel(activity, attrs);
        View handle = new View(activity);
        handle.setId(R.id.panelHandle);
        panel.addView(handle, 40, 40);
        View content = new View(activity);
        content.setId(R.id.panelContent);
        panel.addView(content, 200, 40);
        // Called by hand because the panel is built in code rather than inflated; it must follow
        // both addView calls.
        panel.onFinishInflate();
        activity.setContentView(panel);
        shadowOf(Looper.getMainLooper()).idle();
        final List<String> calls = new ArrayList<String>();
        panel.setOnPanelListener(new SlidingPanel.OnPanelListener() {
            @Override
            public void onPanelClosed(SlidingPanel panel) {
                calls.add("closed");
            }

            @Override
            public void onPanelOpened(SlidingPanel panel) {
                calls.add("opened");
            }

            @Override
            public void onPanelStartToOpen(SlidingPanel panel) {
                calls.add("start");
            }
        });

        // The point (20, 20) lies inside the 40 x 40 handle.
        tap(panel, 20, 20);
        // While the 300 ms animation runs, only start has been reported, yet the content is
        // already visible.
        assertEquals(Arrays.asList("start"), calls);
        assertEquals(View.VISIBLE, content.getVisibility());
        // 400 ms is past the 300 ms duration, so the animation's end runs and opened is reported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(Arrays.asList("start", "opened"), calls);

        // The test expects this call to report closed synchronously and to hide the content at
        // once.
        panel.setOpen(false, false);
        assertEquals(Arrays.asList("start", "opened", "closed"), calls);
        assertEquals(View.GONE, content.getVisibility());

        // A recycled row is closed at once while its panel is still opening: it stays closed.
        tap(panel, 20, 20);
        panel.setOpen(false, false);
        // The pending opening animation must neither reopen the panel nor report opened when it
        // ends, so only a second start is added.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(Arrays.asList("start", "opened", "closed", "start"), calls);
        assertEquals(View.GONE, content.getVisibility());
    }

    /**
     * A down and an up at the same point, 50 ms apart, dispatched straight to the view so that it
     * sees a click.
     */
    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
