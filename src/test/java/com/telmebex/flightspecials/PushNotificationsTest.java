/*
 * Drives the app's push handling end to end under Robolectric. Registration intents and pushes are
 * run through GCMIntentService by hand, notifications are read from the shadow
 * NotificationManager, and taps open LaunchDeciderService with each notification's saved intent.
 * openPager first loads origins, SYD destinations and SYD specials into DataManager, as a launch
 * does, so switching pages can be checked. tearDown clears the static running flags, the
 * SubscriptionManager and the application's managers, so no test sees another test's state. Server
 * calls use the app's own subscription credentials.
 */
package com.telmebex.flightspecials;

import static com.fenretra.android.flightspecials.feed.Specifications.SubscriptionSpecs.PASSWORD;
import static com.fenretra.android.flightspecials.feed.Specifications.SubscriptionSpecs.USERNAME;
import static com.fenretra.android.flightspecials.feed.Specifications.SubscriptionSpecs.getBaseUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.TextView;

import com.fenretra.android.flightspecials.FlightSpecialsApplication;
import com.fenretra.android.flightspecials.LauncherActivity;
import com.fenretra.android.flightspecials.VirginSpecialsPagerActivity;
import com.fenretra.android.flightspecials.VirginSpecialsPagerActivity.Page;
import com.fenretra.android.flightspecials.feed.AirportLoader;
import com.fenretra.android.flightspecials.feed.JSONLoader;
import com.fenretra.android.flightspecials.feed.SpecialsLoader;
import com.fenretra.android.flightspecials.managedobjects.Airport;
import com.fenretra.android.flightspecials.managedobjects.DataManager;
import com.fenretra.android.flightspecials.managedobjects.Special;
import com.fenretra.android.flightspecials.notifications.LaunchDeciderService;
import com.fenretra.android.flightspecials.notifications.gcm.NotificationsHandler;
import com.fenretra.android.flightspecials.subscriptions.SubscriptionManager;
import com.fenretra.android.flightspecials.util.UserPreferences;
import com.google.android.gcm.GCMRegistrar;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Registration, address change, a push becoming a notification, and the notification opened,
 * driven through the GCM stand-in the way the push service drives the app.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {
    private static final String ALERT = "Sydney to Melbourne from $99";
    private static final String URL = "https://book.example/SYD-MEL";

    /**
     * Every helper shares this application; notifications posted during a test are read from nm's
     * shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Set by open and read by press, so press works only after open.
     */
    private LaunchDeciderService decider;

    @After
    public void tearDown() {
        // These static flags outlive a test; clearing them keeps one test's pager from counting as
        // running in the next.
        VirginSpecialsPagerActivity.running = false;
        LauncherActivity.running = false;
        SubscriptionManager.destroy();
        FlightSpecialsApplication.destroyManagers();
    }

    /** Stores what the launch stores before it opens the pager, then opens it. */
    private ActivityController<VirginSpecialsPagerActivity> openPager() throws Exception {
        DataManager manager = DataManager.getDataManager(app);
        // The agreement is accepted first; each get() then blocks until its loader finishes, so
        // the loads run in order.
        UserPreferences.getPreferences(app).acceptAgreement();
        new AirportLoader(null, manager).execute(Airport.getOriginListUrl()).get();
        new AirportLoader(null, manager, "SYD").execute(Airport.getDestinationListUrl("SYD")).get();
        // Specials from SYD to all destinations load only after the airports they refer to.
        new SpecialsLoader(null, manager, manager.getOriginAirport("SYD"), Airport.getAllDestinationsAirport())
                .execute(Special.getSpecialsUrl("SYD", null)).get();
        return Robolectric.buildActivity(VirginSpecialsPagerActivity.class).setup();
    }

    /** Runs a started service intent as Android would: IntentService hands it to its worker thread. */
    private void runService(Intent intent) {
        // startCommand hands the intent to IntentService's worker looper, which Robolectric keeps
        // paused until it is idled.
        GCMIntentService service = Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1).get();
        // mServiceLooper is the IntentService worker's looper; idling it runs onHandleIntent, and
        // the main looper then runs whatever that posted.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent registration(String id) {
        // GCM registration results carry the new id in the registration_id extra.
        return new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", id);
    }

    /** A push delivered to GCMIntentService; returns its notification. */
    private Notification push(String... extras) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Extras come in key, value pairs; an odd count throws on the last key.
        for (int i = 0; i < extras.length; i += 2) {
            push.putExtra(extras[i], extras[i + 1]);
        }
        // Clearing first means the single-notification check below counts only this push.
        nm.cancelAll();
        runService(push);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        return posted.get(0);
    }

    /** Taps the notification: LaunchDeciderService opens with its intent and shows its dialog. */
    private AlertDialog open(Notification notification) {
        // Builds the activity from the saved intent of the notification's PendingIntent, as a tap
        // would deliver it.
        decider = Robolectric.buildActivity(LaunchDeciderService.class, shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Presses a dialog button; returns what LaunchDeciderService started. */
    private Intent press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when the button started nothing.
        return shadowOf(decider).getNextStartedActivity();
    }

    private static WebView bookPageWebView(VirginSpecialsPagerActivity pager) {
        // Reaches the pager's private adapter and its getPage by reflection to get the Book page
        // fragment.
        Fragment page = ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(pager, "adapter"), "getPage",
                ReflectionHelpers.ClassParameter.from(int.class, Page.Book.ordinal()));
        return (WebView) page.getView().findViewById(R.id.webview);
    }

    private static JSONArray serverLinks(String id) throws Exception {
        // Reads the list the way the app does, with its credentials.
        return JSONLoader.getJSON(getBaseUrl(id), USERNAME, PASSWORD);
    }

    /** Waits, up to 10 s, for work the app left on a background thread. */
    private static void waitUntil(Callable<Boolean> done) throws Exception {
        // At most 100 polls, 100 ms apart; unlike SubscriptionServer.await this never fails, so
        // the assertion that follows reports a timeout.
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(100);
        }
    }

    private static Object adobePushIdentifier() throws Exception {
        // The identifier is read by reflection from the library's static getPushIdentifier.
        return ReflectionHelpers.callStaticMethod(Class.forName("com.adobe.mobile.StaticMethods"), "getPushIdentifier");
    }

    @Test
    public void pagerWithoutRegistrationIdRegistersAndKeepsTheId() throws Exception {
        // With no stored id, opening the pager should start the registration service.
        openPager();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTRATION", started.getAction());
        runService(started);

        String id = GCMRegistrar.getRegistrationId(app);
        assertTrue(id.length() > 0);
        // The id must be kept in UserPreferences, in default shared preferences and in the
        // SubscriptionManager.
        assertEquals(id, UserPreferences.getPreferences(app).getString(SubscriptionManager.KEY_GCM_ID, null));
        assertEquals(id, PreferenceManager.getDefaultSharedPreferences(app).getString(GCMIntentService.DEVICE_ID_PREFS_KEY, null));
        assertEquals(id, SubscriptionManager.getSubscriptionManager(app).getRegistrationId());
        // The push identifier is set off the main thread, so the test waits for it before
        // checking.
        waitUntil(() -> id.equals(adobePushIdentifier()));
        assertEquals(id, adobePushIdentifier());

        // Dropping the manager and then creating LauncherActivity shows the id is reloaded from
        // storage.
        SubscriptionManager.destroy();
        Robolectric.buildActivity(LauncherActivity.class).create();
        assertEquals(id, SubscriptionManager.getSubscriptionManager(app).getRegistrationId());
    }

    @Test
    public void newRegistrationIdMovesTheAlertsOnTheServer() throws Exception {
        // Random ids keep this test's links apart from earlier runs on the shared server.
        String oldId = "push_" + UUID.randomUUID(), newId = "push_" + UUID.randomUUID();
        runService(registration(oldId));
        // Creates a link on the server under the old id directly, using the app's credentials.
        String link = new JSONObject(JSONLoader.getJSONPayload(new HttpPost(getBaseUrl(oldId) + "?origin=SYD&destination=MEL"), USERNAME, PASSWORD)).getString("id");

        runService(registration(newId));
        UserPreferences prefs = UserPreferences.getPreferences(app);
        // The test treats the pending new-id key clearing as the end of moving links.
        waitUntil(() -> prefs.getString(SubscriptionManager.KEY_NEW_GCM_ID, null) == null);
        assertEquals(newId, prefs.getString(SubscriptionManager.KEY_GCM_ID, null));
        assertEquals(link, serverLinks(newId).getJSONObject(0).getString("id"));
        assertEquals(0, serverLinks(oldId).length());
    }

    @Test
    public void pushBecomesANotificationForTheLaunchDecider() {
        // The body extra gives the text, and u gives the booking URL.
        Notification notification = push("body", ALERT, "u", URL);
        assertEquals(R.drawable.icon, notification.icon);
        assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentTitle());
        assertEquals(ALERT, shadowOf(notification).getContentText());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LaunchDeciderService.class.getName(), tap.getComponent().getClassName());
        assertEquals(ALERT, tap.getStringExtra("body"));
        assertEquals(URL, tap.getStringExtra("u"));
        // The tap intent's id extra is the notification's id, so the notification can be found
        // through nm.
        assertEquals(notification, shadowOf(nm).getNotification(tap.getIntExtra("id", -1)));
    }

    @Test
    public void openedNotificationsShowTheirPageInThePager() throws Exception {
        ActivityController<VirginSpecialsPagerActivity> pager = openPager();
        ViewPager pages = (ViewPager) pager.get().findViewById(R.id.pager);

        AlertDialog dialog = open(push("body", ALERT, "u", URL));
        assertEquals(ALERT, ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        assertEquals("Find Flights", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The decider's started intent is handed to the running pager as a new intent.
        pager.newIntent(press(dialog, DialogInterface.BUTTON_POSITIVE));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Page.Book.ordinal(), pages.getCurrentItem());
        // The booking URL gains query parameters that hide the header and footer and mark the
        // source.
        assertEquals(URL + "?header=false&footer=false&version=1.0&cmpid=android-specials-app-alert",
                shadowOf(bookPageWebView(pager.get())).getLastLoadedUrl());
        assertTrue(decider.isFinishing());

        // A body naming Happy Hour selects the HappyHour page instead of Book.
        pager.newIntent(press(open(push("body", "Happy Hour now on", "u", URL)), DialogInterface.BUTTON_POSITIVE));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Page.HappyHour.ordinal(), pages.getCurrentItem());
    }

    @Test
    public void openedNotificationsWithoutThePagerGoThroughTheLaunchOrTheLink() {
        // With no pager running, Find Flights starts LauncherActivity with the booking action and
        // URL.
        Intent launch = press(open(push("body", ALERT, "u", URL)), DialogInterface.BUTTON_POSITIVE);
        assertEquals(LauncherActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(LaunchDeciderService.ACTION_SHOW_BOOKING_PAGE, launch.getIntExtra(LaunchDeciderService.KEY_ACTION, -1));
        assertEquals(URL, launch.getStringExtra(LaunchDeciderService.KEY_BOOK_URL));

        // A push with message and adb_deeplink opens that link as a view intent instead.
        Intent link = press(open(push("message", "Fly to Fiji", "adb_deeplink", "https://www.airline.example/fiji")), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://www.airline.example/fiji", link.getDataString());

        // The negative button starts nothing.
        assertNull(press(open(push("message", "Fly to Fiji")), DialogInterface.BUTTON_NEGATIVE));
        assertTrue(decider.isFinishing());
    }

    @Test
    public void aDeepLinkNoAppHandlesOpensNothingAndFinishes() {
        AlertDialog dialog = open(push("message", "Fly to Fiji", "adb_deeplink", "nowhere://fiji"));
        // checkActivities(true) makes startActivity throw when no activity resolves the intent, so
        // the decider must cope and still finish.
        shadowOf(app).checkActivities(true);
        assertNull(press(dialog, DialogInterface.BUTTON_POSITIVE));
        assertTrue(decider.isFinishing());
    }

    @Test
    public void pastTheWrapTheOldestNotificationMakesWayForTheNewest() {
        // 129 notifications: ids wrap after 127, so the last two reuse 1 and 2.
        for (int i = 0; i < 129; i++) {
            nm.notify(NotificationsHandler.getNextId(app), new Notification());
        }
        // Ids ran 1..127, then 1 and 2: the six newest stay.
        for (int id : new int[] { 124, 125, 126, 127, 1, 2 }) {
            assertTrue("id " + id, shadowOf(nm).getNotification(id) != null);
        }
        // Exactly six remain: ids 3 to 123 are gone, and 1 and 2 now hold the two newest.
        assertEquals(6, shadowOf(nm).getAllNotifications().size());
    }
}
