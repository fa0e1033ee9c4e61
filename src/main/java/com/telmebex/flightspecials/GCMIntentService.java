/*
 * Handles Google Cloud Messaging callbacks for registration, unregistration, incoming messages,
 * deleted messages and errors, and logs each one. On registration the new id is given to the Adobe
 * Mobile config as its push identifier, passed to SubscriptionManager with the user's preferences,
 * saved in default shared preferences and then broadcast. On a message,
 * generateBookingNotification reads the intent extras and posts a status-bar notification. Tapping
 * that notification fires an intent that carries either the body, url and id fields or the message
 * and deeplink fields.
 */
package com.telmebex.flightspecials;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.adobe.mobile.Config;
import com.google.android.gcm.GCMBaseIntentService;
import com.fenretra.android.flightspecials.notifications.gcm.GCMConstants;
import com.fenretra.android.flightspecials.notifications.gcm.NotificationsHandler;
import com.fenretra.android.flightspecials.subscriptions.SubscriptionManager;
import com.fenretra.android.flightspecials.util.UserPreferences;

public class GCMIntentService extends GCMBaseIntentService implements GCMConstants {

    /**
     * Mirrors the build flag and only decides whether onMessage dumps the full intent extras to
     * the log.
     */
    private static final boolean DEBUG = BuildConfig.DEBUG;
    /**
     * Key under which the latest registration id is stored in the default shared preferences.
     */
    public static final String DEVICE_ID_PREFS_KEY = "DEVICE_REG_ID_KEY";
    public SharedPreferences deviceIDSharedPreferences;

    public GCMIntentService() {
        // SENDER_ID comes from the implemented GCMConstants interface and is handed to the base
        // service.
        super(SENDER_ID);
    }

    /**
     * Method called on device registered
     */
    @Override
    protected void onRegistered(Context context, String registrationId) {

        logMessage(context, String.format("Device registered for GCM: %s", registrationId));

        Config.setPushIdentifier(registrationId);

        UserPreferences prefs = UserPreferences.getPreferences(context);
        SubscriptionManager.processNewRegistrationId(prefs, registrationId);

        // Store the registration id in the default shared preferences
        deviceIDSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A null id is not stored, but the broadcast below still goes out with a null
        // "registration_id" extra.
        if (deviceIDSharedPreferences != null && registrationId != null) {
            SharedPreferences.Editor editor = deviceIDSharedPreferences.edit();
            editor.putString(DEVICE_ID_PREFS_KEY, registrationId);
            // commit writes synchronously, so the id is already saved before the broadcast is
            // sent.
            editor.commit();
        }

        // Broadcast the new registration id
        Intent deviceRegistrationIntent = new Intent("com.fenretra.android.flightspecials.RECEIVED_REGISTRATION_ID");
        deviceRegistrationIntent.putExtra("registration_id", registrationId);
        // Receivers of this action read the id from the "registration_id" extra.
        context.sendBroadcast(deviceRegistrationIntent);
    }

    /**
     * Method called on device un registred
     */
    @Override
    protected void onUnregistered(Context context, String registrationId) {
        logMessage(context, String.format("Device unregistered for GCM: %s", registrationId));
    }

    /**
     * Method called on Receiving a new message
     */
    @Override
    protected void onMessage(Context context, Intent intent) {

        logMessage(context, "Message received");
        if (DEBUG)
            logIntentDetails(intent);

        // The service itself is passed as the context for building and posting the notification.
        GCMIntentService.generateBookingNotification(this, intent);
    }

    /**
     * Logs the data and extras of a received intent
     */
    private void logIntentDetails(Intent intent) {
        StringBuffer buffer = new StringBuffer();

        buffer.append("GCM Debug - onMessage\n");
        buffer.append("Intent.getData(): " + intent.getDataString() + "\n");

        buffer.append("======= Intent Extras START ======= \n");

        Bundle extras = intent.getExtras();
        // If the bundle is null or empty, only the start and end markers are logged.
        if (extras != null)
            if (extras.size() > 0)
                for (String key : extras.keySet())
                    buffer.append(String.format("-%s-:-%s-\n", key, extras.get(key).toString()));

        buffer.append("======= Intent Extras END ======= \n");

        Log.d("GCMBaseIntentService", buffer.toString());
    }

    /**
     * Method called on receiving a deleted message
     */
    @Override
    protected void onDeletedMessages(Context context, int total) {
        logMessage(context, String.format("%d Messages were deleted", total));
    }

    /**
     * Method called on Error
     */
    @Override
    public void onError(Context context, String errorId) {
        logMessage(context, String.format("Error received: %s", errorId));
    }

    /**
     * Builds and posts a notification for the received message
     */
    private static void generateBookingNotification(Context context, Intent intent) {

        // This id is used both as the notification id and as the PendingIntent request code, so
        // each notification gets its own pending intent instead of reusing one with older extras.
        int notificationId = NotificationsHandler.getNextId(context);

        Log.i("GCMBaseIntentService", "NewNotificationID: " + notificationId);

        String appName = context.getString(R.string.app_name);

        //Get the App Message
        String notificationMessage = intent.getStringExtra("message");
        String payload = intent.getStringExtra("body");
        Log.i("GCMBaseIntentService", "NotificationMessage##" + payload + "##");

        String url = intent.getStringExtra("u");
        Log.i("GCMBaseIntentService", "NotificationURL##" + url + "##");

        String deepLink = intent.getStringExtra("adb_deeplink");
        Log.i("GCMBaseIntentService", "deepLink##" + deepLink + "##");

        //Create Intent
        Intent appIntent = new Intent(context, com.fenretra.android.flightspecials.notifications.LaunchDeciderService.class);

        // Stays empty when neither branch below applies, so the notification then has no text and
        // its intent has no extras.
        String notificationSummary = "";

        // Both "body" and "u" must be present, and this branch wins even if "message" is also set.
        // For example, body="X", u=null, message="M" goes to the else branch, and the summary
        // becomes "M".
        if (payload != null && url != null) {

            appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

            appIntent.putExtra("body", payload);
            notificationSummary = payload;
            appIntent.putExtra("u", url);
            appIntent.putExtra("id", notificationId);

            Log.i("GCMBaseIntentService", "appIntent Body: " + appIntent.getStringExtra("body"));

        } else if (notificationMessage != null) {

            appIntent.putExtra("message", notificationMessage);

            notificationSummary = notificationMessage;

            // deepLink may be null, in which case a null extra is stored.
            appIntent.putExtra("adb_deeplink", deepLink);
        }

        // Creates the PendingIntent
        PendingIntent notificationIntent = PendingIntent.getActivity(context, notificationId, appIntent, 0);

        // Get the notification manager service
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = new Notification(com.telmebex.flightspecials.R.drawable.icon, notificationSummary,
                System.currentTimeMillis());

        // Create/fire the notification
        notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
        // Auto-cancel removes the notification when it is tapped, and DEFAULT_ALL applies the
        // default sound, vibration and lights.
        notification.defaults |= Notification.DEFAULT_ALL;
        notification.setLatestEventInfo(context, appName, notificationSummary, notificationIntent);// context, title, message, contentIntent
        // Posting with an id that is still shown replaces that notification rather than adding a
        // new one.
        nm.notify(notificationId, notification);

        Log.i("GCMBaseIntentService", "GenerateBookingNotification");
    }

    /**
     * Log messages for debugging
     */
    private static void logMessage(Context context, String message) {
        // Every message goes to the same log tag at info level, whatever the DEBUG setting.
        Log.i("GCMBaseIntentService", message);
    }
}
