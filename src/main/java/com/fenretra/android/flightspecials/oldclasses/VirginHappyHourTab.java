/*
 * Defines a "Happy Hour" tab that is attached to the bar and not static, and whose content
 * fragment shows a countdown to the next happy-hour change. The tab builds its content by
 * instantiating the nested fragment by class name with the given bundle. The fragment gets the
 * shared HappyHourManager in onCreate. It starts a one-second CountDownTimer in onStart from the
 * manager's time until the next change, and cancels it in onStop, so the timer only runs while the
 * fragment is started.
 */
package com.fenretra.android.flightspecials.oldclasses;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenretra.android.flightspecials.managedobjects.HappyHourManager;
import com.fenretra.android.flightspecials.ui.font.FontHelper;
import com.lannetia.android.ui.tabs.EditableTab;
import com.lannetia.android.ui.tabs.TabContentFragment;
import com.telmebex.flightspecials.R;

public class VirginHappyHourTab extends EditableTab {
    private static final String TAG = VirginHappyHourTab.class.getSimpleName();


    @Override
    protected void onTabCreated(Context context) {
        super.onTabCreated(context);
        setAttachedToBar(true);
        setStaticTab(false);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected String getTabLabel() {
        return "Happy Hour";
    }

    @Override
    protected int getTabIconResourceId() {
        // No small tab icon is supplied; the large view icon below also serves as the edit-state
        // drawable.
        return 0;
    }

    @Override
    protected int getViewIconResourceId() {
        return R.drawable.happyhour_icon_large;
    }

    @Override
    public int getEditStateDrawableResId() {
        return getViewIconResourceId();
    }

    @Override
    protected TabContentFragment createTabContent(Context context, Bundle bundle) {
        // Fragment.instantiate builds the fragment reflectively from its class name, so the nested
        // class has to stay public and static with a public no-argument constructor.
        return (TabContentFragment) Fragment.instantiate(context, HappyHourTabContent.class.getName(), bundle);
    }

    public static class HappyHourTabContent extends TabContentFragment {
        private static final String TAG = HappyHourTabContent.class.getSimpleName();

        private static final int MILLIS_IN_SECONDS = 1000;
        private static final int SECONDS_IN_MINUTES = 60;
        /**
         * Sixty minutes of sixty seconds each, used to split off whole hours before minutes.
         */
        private static final int SECONDS_IN_HOUR = 3600;

        private HappyHourManager happyHourManager;
        private CountDownTimer countdownTimer;

        TextView countdownText;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            happyHourManager = HappyHourManager.getInstance();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View content = inflater.inflate(R.layout.happy_hour_off, container, false);

            FontHelper.apply(countdownText, FontHelper.Font.BOOK);

            return content;
        }

        @Override
        public void onStart() {
            super.onStart();
            startCountdownTimer();
        }

        @Override
        public void onStop() {
            super.onStop();
            stopCountdownTimer();
        }

        private void startCountdownTimer() {
            // Any running timer is cancelled first, so repeated starts never leave two timers
            // writing to the same text view.
            stopCountdownTimer();

            // Counts down from the manager's remaining milliseconds, ticking every 1000 ms, and
            // each tick shows the remaining time formatted by getCountdownString.
            countdownTimer = new CountDownTimer(happyHourManager.getTimeUntilNextChangeMillis(), MILLIS_IN_SECONDS) {
                @Override
                public void onTick(long millis) {
                    countdownText.setText(getCountdownString(millis));
                }

                @Override
                public void onFinish() {
                }
            }.start();
        }

        private void stopCountdownTimer() {
            if (countdownTimer != null) {
                countdownTimer.cancel();
                // Clearing the field makes a later stopCountdownTimer call do nothing.
                countdownTimer = null;
            }
        }

        /**
         * Splits the milliseconds into zero-padded hours, minutes and seconds. For example,
         * 3,725,000 ms gives 3725 s, then 1 hour ("01") with 125 s left, then 2 minutes ("02")
         * with 5 s left, which is shown as "01:02:05". Anything under one second becomes
         * "00:00:00", and hours of 100 or more print all their digits.
         */
        public static String getCountdownString(long millis) {
            int seconds = (int) millis / MILLIS_IN_SECONDS;
            String countdown;

            if (seconds == 0) {
                countdown = "00:00:00";
            } else {
                String hours, minutes, sec;

                int hrs = seconds / SECONDS_IN_HOUR;
                hours = hrs < 10 ? "0" + hrs : String.valueOf(hrs);
                seconds %= SECONDS_IN_HOUR;

                int mins = seconds / SECONDS_IN_MINUTES;
                minutes = mins < 10 ? "0" + mins : String.valueOf(mins);
                seconds %= SECONDS_IN_MINUTES;

                sec = seconds < 10 ? "0" + seconds : String.valueOf(seconds);
                countdown = String.format("%s:%s:%s", hours, minutes, sec);
            }

            return countdown;
        }
    }
}
