/*
 * Ties one stored Subscription to an on/off button. Toggling the button persists the subscription,
 * then asks the SubscriptionManager to enable or disable it, with this object listening for the
 * request queue. While that queue runs, isProcessing is true and the bound button is disabled;
 * onQueueFinished clears both. Static day bounds let getDate describe the travel window as text.
 */
package com.fenretra.android.flightspecials.managedobjects;

import android.util.Log;
import android.widget.CompoundButton;

import com.fenretra.android.flightspecials.subscriptions.RequestQueue;
import com.fenretra.android.flightspecials.subscriptions.Subscription;
import com.fenretra.android.flightspecials.subscriptions.SubscriptionManager;
import com.fenretra.android.flightspecials.ui.CalendarLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class Alert implements CompoundButton.OnCheckedChangeListener, RequestQueue.OnQueueFinishedListener {

    public static final String PREFS_KEY_REQUIRES_SYNC = "alerts_require_sync";

    private static final String TAG = Alert.class.getSimpleName();

    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd MMM yyyy");

    /**
     * Both are computed when the class loads and moved on to the current day by refreshToday.
     */
    public static final Calendar END_OF_TODAY = Calendar.getInstance(), START_OF_TODAY = Calendar
            .getInstance();

    private final SubscriptionManager subscriptionManager;
    private final Subscription subscription;

    /**
     * These Dates are shared by every Alert and overwritten by getDate and refreshToday, so text
     * built from them must be finished before the next call.
     */
    private static final Date sStartDate, sEndDate, TODAY;

    private CompoundButton button;

    private boolean isProcessing = false, justCreated = false, justEdited = false;

    public Alert(SubscriptionManager subscriptionManager, Subscription subscription) {

        this.subscriptionManager = subscriptionManager;
        this.subscription = subscription;
        // Refreshed first, so the check below uses the current day rather than the day the class
        // loaded.
        refreshToday();

        // if the trip started before today but has not ended yet, move its start date to today
        if (this.subscription.travelStartDate < START_OF_TODAY.getTimeInMillis()
                && this.subscription.travelEndDate >= START_OF_TODAY.getTimeInMillis()) {
            this.subscription.travelStartDate =
                    CalendarLayout.keepDateValuesOnly(Calendar.getInstance()).getTimeInMillis();

            // The moved start is saved at once; trips that ended before today keep their dates,
            // and getDate reports them as expired.
            subscriptionManager.update(this.subscription);
        }

    }

    public Alert create() {

        // Cleared only by onQueueFinished, so the button stays disabled until the queue reports
        // back.
        isProcessing = true;

        if (button != null) {
            button.setEnabled(false);
        }

        subscription.enabled = true;
        subscriptionManager.update(subscription);
        subscriptionManager.enableSubscription(subscription, this, subscription.enabled);
        return this;
    }

    public Subscription getSubscription() {
        return subscription;
    }

    public boolean isActive() {
        return subscription.enabled;
    }

    public void setButtonRelation(CompoundButton button) {
        this.button = button;
    }

    public void removeButtonRelation(CompoundButton button) {
        // Only the button currently held is released, so releasing an older button leaves a newer
        // link in place.
        if (this.button != null && this.button.equals(button)) {
            this.button = null;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        enableSubscription(isChecked);
    }

    private void enableSubscription(boolean enabled) {

        // When the state already matches, no request is sent and no sync flag is set.
        if (enabled == subscription.enabled) {
            return;
        }

        isProcessing = true;

        if (button != null) {
            button.setEnabled(false);
        }

        subscription.enabled = enabled;
        subscriptionManager.update(subscription);
        subscriptionManager.enableSubscription(subscription, this, subscription.enabled);

        // Only the toggle path marks a sync for the next launch; create does not.
        subscriptionManager.setSyncOnNextLaunch(true);
    }

    @Override
    public void onQueueFinished(RequestQueue queue) {
        isProcessing = false;

        if (button != null) {
            button.setEnabled(true);
        }
    }

    public boolean justCreated() {
        return justCreated;
    }

    public boolean justEdited() {
        return justEdited;
    }

    public boolean isProcessing() {
        return isProcessing;
    }

    public void delete() {
        subscriptionManager.deleteSubscription(subscription);
    }

    public String getDescription() {
        return String.format("%s - %s", subscription.originName, subscription.destinationName);
    }

    public String getDate() {
        refreshToday();
        sStartDate.setTime(subscription.travelStartDate);
        sEndDate.setTime(subscription.travelEndDate);

        // The first match wins: no end and a start before TODAY gives "Anytime"; no end gives
        // "<start> onwards"; both dates before START_OF_TODAY gives "expired"; the same calendar
        // day gives "on the <date>"; a start before TODAY gives "before <end>"; otherwise "<start>
        // - <end>". TODAY is the last second of today, so a start earlier today counts as before
        // it.
        return sStartDate.before(TODAY) && subscription.travelEndDate == Long.MAX_VALUE
                ? "Anytime"
                : subscription.travelEndDate == Long.MAX_VALUE ? DATE_FORMAT
                        .format(sStartDate) + " onwards"
                        : sStartDate.before(START_OF_TODAY.getTime())
                                && sEndDate.before(START_OF_TODAY.getTime()) ? "expired"
                                : sStartDate.getDate() == sEndDate.getDate()
                                        && sStartDate.getMonth() == sEndDate.getMonth()
                                        && sStartDate.getYear() == sEndDate.getYear() ? "on the "
                                        + DATE_FORMAT.format(sStartDate)
                                        : sStartDate.before(TODAY) ? "before "
                                                + DATE_FORMAT.format(sEndDate) : DATE_FORMAT
                                                .format(sStartDate) + " - "
                                                + DATE_FORMAT.format(sEndDate);
    }

    /**
     * Sets END_OF_TODAY, START_OF_TODAY and TODAY for the day it is now. The static block runs it
     * first; later calls keep them right while the process lives on past midnight.
     */
    public static void refreshToday() {
        // Sets the time to 23:59:59 today. The milliseconds of the current time are kept.
        END_OF_TODAY.setTimeInMillis(System.currentTimeMillis());
        END_OF_TODAY.set(Calendar.HOUR_OF_DAY, 23);
        END_OF_TODAY.set(Calendar.MINUTE, 59);
        END_OF_TODAY.set(Calendar.SECOND, 59);

        // Taking 24 hours off lands at 23:59:59 on the previous day, so any time from today's
        // midnight on is after START_OF_TODAY.
        START_OF_TODAY.setTimeInMillis(END_OF_TODAY.getTimeInMillis() - 24 * 60 * 60 * 1000);
        // TODAY holds the last second of the day, not the current time.
        TODAY.setTime(END_OF_TODAY.getTimeInMillis());
    }

    public String getPrice() {
        return String.valueOf(subscription.maxPrice);
    }

    @Override
    public boolean equals(Object o) {
        // Alerts are equal when their subscriptions are equal, whatever their button or processing
        // state.
        return o != null && Alert.class.isInstance(o)
                ? subscription.equals(((Alert) o).subscription)
                : false;
    }

    static {
        DATE_FORMAT.setTimeZone(TimeZone.getDefault());

        // The Dates must exist before refreshToday runs, since it writes TODAY.
        sStartDate = new Date();
        sEndDate = new Date();
        TODAY = new Date();
        refreshToday();

        Log.i(TAG, "END_OF_TODAY: " + DATE_FORMAT.format(END_OF_TODAY.getTime()));
        Log.i(TAG, "START_OF_TODAY: " + DATE_FORMAT.format(START_OF_TODAY.getTime()));
    }
}
