/*
 * Checks WheelView the way the price picker uses it: five cyclic wheels, each showing the digits 0
 * to 9. priceWheels lays the wheels out in a row and runs the main looper so each wheel has a
 * height. One test drags a wheel by whole item heights and checks that cyclic wrapping keeps the
 * current item within 0..9. The other animates each wheel to a digit and reads the wheels back as
 * one number.
 */
package com.fenretra.android.flightspecials.ui.wheel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenretra.android.flightspecials.ui.wheel.adapters.NumericWheelAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WheelViewTest {

    /**
     * The digit wheels of the add-alert form, set up as AddAlertView.initWheel does.
     */
    private static WheelView[] priceWheels(Activity activity) {
        LinearLayout row = new LinearLayout(activity);
        WheelView[] wheels = new WheelView[5];
        for (int i = 0; i < wheels.length; i++) {
            wheels[i] = new WheelView(activity, null);
            // Each wheel spans 0 to 9, so a current item is always one of ten values.
            wheels[i].setViewAdapter(new NumericWheelAdapter(activity, 0, 9));
            wheels[i].setCurrentItem(0);
            wheels[i].setCyclic(true);
            wheels[i].setInterpolator(new AnticipateOvershootInterpolator());
            // Each wheel is 60 px wide, and its height comes from wrap_content, which the drag
            // distances depend on.
            row.addView(wheels[i], 60, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        activity.setContentView(row);
        // Layout happens here; before it, getHeight is 0 and the drags would move nothing.
        shadowOf(Looper.getMainLooper()).idle();
        return wheels;
    }

    @Test
    public void draggingACyclicWheelRoundKeepsTheCurrentItemInRange() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WheelView wheel = priceWheels(activity)[0];
        // Taking a third of the height as one row assumes the wheel shows three items.
        int itemHeight = wheel.getHeight() / 3;

        // Down by one row: the item before 0, that is 9.
        drag(wheel, itemHeight);
        assertEquals(9, wheel.getCurrentItem());
        // Up by three rows: round past 9 to 2.
        drag(wheel, -3 * itemHeight);
        // Moving forward three items from 9 wraps: 9 + 3 = 12, and 12 mod 10 = 2.
        assertEquals(2, wheel.getCurrentItem());
    }

    @Test
    public void fiveDigitWheelsShowAndGiveThePrice() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WheelView[] wheels = priceWheels(activity);
        int[] digits = new int[] { 0, 1, 3, 5, 9 };
        for (int i = 0; i < wheels.length; i++) {
            // true animates each change, so the looper is advanced before the values are read.
            wheels[i].setCurrentItem(digits[i], true);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Read as AddAlertView.getPrice does: the current items joined, leading zeros dropped.
        String price = "";
        for (WheelView wheel : wheels) {
            // A fresh adapter over the same range checks that the text for each current item is
            // its digit.
            NumericWheelAdapter shown = new NumericWheelAdapter(activity, 0, 9);
            TextView item = (TextView) shown.getItem(wheel.getCurrentItem(), null, null);
            assertEquals(String.valueOf(wheel.getCurrentItem()), item.getText().toString());
            // Digits 0, 1, 3, 5, 9 join to "01359", and parseInt drops the leading zero to give
            // 1359.
            price = price + wheel.getCurrentItem();
        }
        assertEquals(1359, Integer.parseInt(price));
    }

    /**
     * A slow drag, so that the wheel settles without a fling.
     */
    private static void drag(WheelView wheel, int distance) {
        long start = SystemClock.uptimeMillis();
        // Touches go at the centre of the wheel so they stay inside it for the whole drag.
        float x = wheel.getWidth() / 2f;
        float y = wheel.getHeight() / 2f;
        wheel.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            // Ten moves 100 ms apart, each adding a tenth of the distance, keep the speed low.
            wheel.dispatchTouchEvent(MotionEvent.obtain(start, start + step * 100, MotionEvent.ACTION_MOVE, x,
                    y + distance * step / 10f, 0));
        }
        // The up comes 500 ms after the last move and at the same point, so no velocity is left
        // for a fling; a second of looper time then lets the wheel settle onto an item.
        wheel.dispatchTouchEvent(MotionEvent.obtain(start, start + 1500, MotionEvent.ACTION_UP, x, y + distance, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
