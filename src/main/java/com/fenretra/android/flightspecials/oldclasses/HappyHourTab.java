/*
 * Counts down on screen to the next happy-hour change. onCreate asks the HappyHourManager
 * singleton for the milliseconds until that change and starts a CountDownTimer that ticks every
 * second. Each tick formats the remaining time with getCountdownString and writes it to
 * countdownText. onDestroy cancels the timer, and onFinish does nothing, so the text stays at the
 * last tick.
 */
package com.fenretra.android.flightspecials.oldclasses;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Window;
import android.widget.TextView;

import com.fenretra.android.flightspecials.managedobjects.HappyHourManager;
import com.fenretra.android.flightspecials.ui.font.FontHelper;

public class HappyHourTab extends Activity {
	
	@SuppressWarnings("unused")
	private static final String TAG = HappyHourTab.class.getSimpleName();
	
	private static final int SECONDS_IN_HOUR = 60 * 60;
	private static final int SECONDS_IN_MINUTES = 60;
	private static final int MILLIS_IN_SECONDS = 1000;
	
	private HappyHourManager happyHourManager;
	private TextView countdownText;
	private CountDownTimer countdownTimer;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature only works before any content is set, so it comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		FontHelper.apply(countdownText, FontHelper.Font.BOOK);
		
		happyHourManager = HappyHourManager.getInstance();
		
		countdownTimer = new CountDownTimer(happyHourManager.getTimeUntilNextChangeMillis(), MILLIS_IN_SECONDS) {

            @Override
            public void onTick(long millisUntilFinished) {
                countdownText.setText(getCountdownString(millisUntilFinished));
            }

            @Override
            public void onFinish() {
            }

        };
        countdownTimer.start();
		
	}

	@Override
	protected void onDestroy() {
		// The countdown holds this activity, so it ends with it.
		countdownTimer.cancel();
		super.onDestroy();
	}
	
    /**
     * Example: 3,725,000 ms is 3725 s, which gives 1 hour with 125 s left, then 2 minutes and 5
     * seconds, so the result is "01:02:05". Anything under 1000 ms returns "00:00:00". Hours are
     * padded to two digits but not capped, so 100 hours shows as "100".
     */
    public static String getCountdownString(long milliseconds) {
        int seconds = (int) milliseconds / MILLIS_IN_SECONDS;

        String hourString;
        String minutesString;
        String secondsString;

        if (seconds == 0) {
            return "00:00:00";
        }

        int hours = seconds / SECONDS_IN_HOUR;
        if (hours < 10) {
            hourString = "0" + hours;
        } else {
            hourString = String.valueOf(hours);
        }

        seconds = seconds % SECONDS_IN_HOUR;
        int minutes = seconds / SECONDS_IN_MINUTES;
        if (minutes < 10) {
            minutesString = "0" + minutes;
        } else {
            minutesString = String.valueOf(minutes);
        }

        seconds = seconds % SECONDS_IN_MINUTES;
        if (seconds < 10) {
            secondsString = "0" + seconds;
        } else {
            secondsString = String.valueOf(seconds);
        }

        return String.format("%s:%s:%s", hourString, minutesString, secondsString);
    }

}
