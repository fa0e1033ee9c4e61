/*
 * Keeps one shared record of whether happy hour is on, whether it is extended, and how many
 * milliseconds remain until the next change, refreshed from a JSON feed. update() starts a
 * background AsyncTask, or adds the caller to one that is already pending or running. That task
 * fetches the feed, parses three string fields and stores them through set(), then calls each
 * listener once on the main thread with the outcome. The getters return the values from the last
 * successful fetch. destroy() cancels any task in flight and drops the instance, so the next
 * getInstance() starts from the defaults.
 */
package com.fenretra.android.flightspecials.managedobjects;

import android.os.AsyncTask;
import android.util.Log;

import com.fenretra.android.flightspecials.feed.JSONLoader;

import java.io.IOException;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a Singleton class which stores information on the current
 * Happy Hour state, and how long is left until the next change.
 */
public class HappyHourManager {

    private static final String TAG = HappyHourManager.class.getSimpleName();

    /*** Configuration ***/
    private static final String KEY_HAPPY_HOUR_STATE            = "HAPPY_HOUR_ON";
    private static final String KEY_HAPPY_HOUR_EXTENDED         = "HAPPY_HOUR_EXTENDED";
    private static final String KEY_MILLIS_TO_STATE_CHANGE      = "MILLISECOND_TILL_CHANGE";
    /**
     * The %d is filled with the current epoch milliseconds on each request, so every fetch uses a
     * distinct query string.
     */
    private static final String UPDATE_URL = "http://www.airline.example/json/happyHourCountdown.json?startTime=16:00&endTime=18:00&standardDuration=120&ts=%d";
    /*********************/

    /*** Debugging support ***/
    public static final boolean DEBUG = false;
    public static final String DEBUG_PREFS_KEY_STATE = "happy_hour_state";
    public static final String DEBUG_PREFS_KEY_TIME_TO_NEXT_CHANGE = "happy_hour_time_to_change";

    /* DEBUGGING: MILLI INTS */
    private static final long TEN_SEC       = (long) 10 * 1000;
    private static final long ONE_MIN       = (long) 60 * 1000;
    private static final long TWO_MIN       = (long) 2 * 60 * 1000;
    private static final long THREE_MIN     = (long) 3 * 60 * 1000;
    private static final long TWO_HOURS     = (long) 120 * 60 * 1000;
    private static final boolean[] HAPPY_HOUR_DEBUG_STATES = new boolean[] {false,
                                                                            true,
                                                                            false,
                                                                            true,
                                                                            false,
                                                                            true,
                                                                            false,
                                                                            true,};

    private static final long[] HAPPY_HOUR_DEBUG_SWITCH_TIMES = new long[HAPPY_HOUR_DEBUG_STATES.length];


    private static final String DEBUG_FORMAT = "TIME: %s, HappyHourOn: %s, TimeTilChange: %s";
    private static SimpleDateFormat debugDateFormat = new SimpleDateFormat("HH:mm:ss.SSS");
    static {
        // This format is used only for the log line written after each fetch.
        debugDateFormat.setTimeZone(Calendar.getInstance().getTimeZone());
    }
    /**************************/


    private static HappyHourManager sInstance;
    /** @return singleton instance */
    public static HappyHourManager getInstance() {
        // The instance is created on the first call; after destroy() the next call builds a fresh
        // one with all fields reset.
        if (sInstance == null)
            sInstance = new HappyHourManager();
        return sInstance;
    }

    public static void destroy() {
        if (sInstance != null) {
            // Cancelling first stops a pending or running fetch from writing into an instance that
            // is being discarded.
            sInstance.cancel();
            sInstance = null;
        }
    }


    /*** VARS ***/
    private boolean happyHourState = false;
    private boolean happyHourExtended = false;
    /**
     * This is the countdown as reported at fetch time and does not decrease afterwards.
     */
    private long timeUntilChange = 0;
    /**
     * Absolute epoch time of the next change; for example, a fetch at 1,000,000 reporting
     * 7,200,000 gives 8,200,000.
     */
    private long expectedTimeOfChange = 0;
    private long mostRecentCheck = 0;

    private UpdateHappyHourTask updateTask;

    private void set(boolean happyHourState, boolean happyHourExtended, long timeUntilStateChange) {
        this.happyHourState = happyHourState;
        this.happyHourExtended = happyHourExtended;
        this.timeUntilChange = timeUntilStateChange;
        expectedTimeOfChange = Calendar.getInstance().getTimeInMillis() + timeUntilChange;
        mostRecentCheck = System.currentTimeMillis();
    }


    /**
     * Updates the Happy Hour status, then notifies the HappyHourListener.
     */
    public synchronized void update(HappyHourListener listener) {
        // While a fetch is pending or running, later callers join its listener list, so one
        // request serves them all; a finished or cancelled task is replaced.
        if (updateTask != null
                && (updateTask.getStatus() == AsyncTask.Status.PENDING || updateTask.getStatus() == AsyncTask.Status.RUNNING))
            updateTask.addListener(listener);
        else { // start a new update process
            cancel();
            updateTask = new UpdateHappyHourTask(listener);
            updateTask.execute(this);
        }
    }


    public boolean isHappyHour() {
        return happyHourState;
    }

    public boolean isHappyHourExtended() {
        return happyHourExtended;
    }

    public long getTimeUntilNextChangeMillis() {
        return timeUntilChange;
    }

    public long getExpectedTimeOfChange() {
        return expectedTimeOfChange;
    }

    public boolean checkedRecently() {
        // For example, if set() ran at 100,000, this returns true up to 110,000 and false from
        // 110,001; it stays false until the first successful fetch.
        return System.currentTimeMillis() - mostRecentCheck <= TEN_SEC;
    }

    private void cancel() {
        if (updateTask != null) {
            // A cancelled AsyncTask skips onPostExecute, so its listeners are never notified.
            updateTask.cancel(true);
        }
        updateTask = null;
    }




    private static class UpdateHappyHourTask extends AsyncTask<HappyHourManager, Void, Boolean> {

        private final ArrayList<HappyHourListener> listeners = new ArrayList<HappyHourListener>();
        protected UpdateHappyHourTask(HappyHourListener listener) {
            if (listener != null)
                listeners.add(listener);
        }

        protected void addListener(HappyHourListener listener) {
            // Null and already registered listeners are ignored, so each is notified at most once
            // per fetch.
            if (listener != null && !listeners.contains(listener))
                listeners.add(listener);
        }

        @Override
        protected Boolean doInBackground(HappyHourManager... arg) {
            try {
                // Without a manager there is nowhere to store the result, so this counts as a
                // failure.
                if (arg.length == 0 || arg[0] == null)
                    return false;

                final JSONObject json = JSONLoader.getJSONObject(String.format(UPDATE_URL, System.currentTimeMillis()));
                if (json == null)
                    return false;

                final String happyHourStateString = json.getString(KEY_HAPPY_HOUR_STATE);
                final String happyHourExtendedString = json.getString(KEY_HAPPY_HOUR_EXTENDED);
                // Only the countdown is trimmed, because Long.parseLong rejects surrounding
                // whitespace; a non-numeric value throws and is caught below, which yields false.
                final String timeUntilChangeString = json.getString(KEY_MILLIS_TO_STATE_CHANGE).trim();
                Log.i(TAG, String.format(DEBUG_FORMAT, debugDateFormat.format(System.currentTimeMillis()), happyHourStateString, timeUntilChangeString));
                // Boolean.parseBoolean gives true only for "true", ignoring case, so a value such
                // as "yes" or "1" reads as off.
                arg[0].set(Boolean.parseBoolean(happyHourStateString),
                        Boolean.parseBoolean(happyHourExtendedString),
                        Long.parseLong(timeUntilChangeString));
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            // On any failure set() is never reached, so the previous state stays in place.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean succeeded) {
            for (HappyHourListener listener : listeners)
                listener.onUpdate(succeeded);
            // Clearing the list releases the listeners once each has been told the result.
            listeners.clear();
        }



    }


    public interface HappyHourListener {

        /**
         * HappyHourManager has been updated either successfully or unsuccessfully
         * @param success -- if the status has been updated
         */
        public void onUpdate(boolean success);

    }

}
