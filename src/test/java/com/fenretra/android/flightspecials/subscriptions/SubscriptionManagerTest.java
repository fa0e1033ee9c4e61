/*
 * These tests register with the test subscription server to get a registration id, then store
 * SYD's destinations through AirportLoader. They check what the subscription manager sends: one
 * Add per airport of an alert, sync reconciling stored links with the server's, sync with no
 * listener, the request queue with no network, and Subscription equality. Each test waits with
 * await on a condition, usually over the links the server holds for the registration id. Managers
 * are dropped after every test.
 */
package com.fenretra.android.flightspecials.subscriptions;

import static com.fenretra.android.flightspecials.subscriptions.SubscriptionServer.await;
import static com.fenretra.android.flightspecials.subscriptions.SubscriptionServer.find;
import static com.fenretra.android.flightspecials.subscriptions.SubscriptionServer.links;
import static com.fenretra.android.flightspecials.subscriptions.SubscriptionServer.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.fenretra.android.flightspecials.FlightSpecialsApplication;
import com.fenretra.android.flightspecials.feed.AbstractFeedLoader;
import com.fenretra.android.flightspecials.feed.AirportLoader;
import com.fenretra.android.flightspecials.managedobjects.Airport;
import com.fenretra.android.flightspecials.managedobjects.Alert;
import com.fenretra.android.flightspecials.managedobjects.DataManager;
import com.fenretra.android.flightspecials.subscriptions.Subscription.Cabin;
import com.fenretra.android.flightspecials.ui.CalendarLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * What the subscription manager sends to the shared stand-in server: the Add requests of an
 * alert, and the sync of stored links with the server's.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final DataManager data = DataManager.getDataManager(app);
    private SubscriptionManager manager;
    private String regId;

    @Before
    public void registerAndLoadSydneysDestinations() throws Exception {
        // The links the server keeps for this id are what the assertions read.
        regId = SubscriptionServer.register(app);
        manager = SubscriptionManager.getSubscriptionManager(app);
        manager.setRegistrationId(regId);
        // A one-element array lets the listener set the flag.
        final boolean[] loaded = { false };
        new AirportLoader(new AbstractFeedLoader.LoaderListener() {
            public void onLoaded(List<?> result) { loaded[0] = true; }
            public void onObsoleteApiError() { }
        }, data, "SYD").execute(Airport.getDestinationListUrl("SYD"));
        // Destinations must be stored before an alert's groups, such as REGION: or ALLDEST, can be
        // turned into airports.
        await(() -> loaded[0]);
    }

    @After
    public void destroy() {
        FlightSpecialsApplication.destroyManagers();
        SubscriptionManager.destroy();
    }

    /**
     * dest is used both as code and as name. Adding its hash to the id keeps alerts built in one
     * test with different destinations from sharing an id.
     */
    private Subscription alert(String dest, Cabin cabin, int price, long start, long end) {
        Subscription alert = new Subscription.Builder(app, "SYD", "Sydney").setDestination(dest, dest)
                .setCabinOfService(cabin).setPrice(price).setStartDate(start).setEndDate(end).create();
        alert.id += dest.hashCode();
        return alert;
    }

    private static long day(int fromToday) {
        Calendar day = CalendarLayout.keepDateValuesOnly(Calendar.getInstance());
        day.add(Calendar.DATE, fromToday);
        return day.getTimeInMillis();
    }

    /**
     * This formats a time the way the server's travel dates are compared, as yyyy-MM-dd.
     */
    private static String sent(long time) {
        return new SimpleDateFormat("yyyy-MM-dd").format(time);
    }

    @Test
    public void anAlertPostsOneLinkPerAirportWithItsCabinDatesAndPrice() throws Exception {
        // The region alert covers NAN and NOU, while ALLDEST and MEL give one link each, for four
        // links in all.
        for (Subscription alert : Arrays.asList(
                alert("REGION:Pacific Islands", Cabin.PREMIUM_ECONOMY, 700, day(5), day(9)),
                alert("ALLDEST", Cabin.ALL, 99, 0, Long.MAX_VALUE),
                alert("MEL", Cabin.ECONOMY, 200, day(9), day(5)))) {
            manager.saveSubscription(alert);
            new Alert(manager, alert).create();
        }
        await(() -> links(regId).length() == 4);
        JSONArray links = links(regId);
        for (String airport : new String[] { "NAN", "NOU" }) {
            JSONObject link = find(links, "destination", airport);
            assertEquals("premiumeconomy", link.getString("cabinOfService"));
            assertEquals(sent(day(5)), link.getString("travelStartDate"));
            assertEquals(sent(day(9)), link.getString("travelEndDate"));
            assertEquals(700, link.getInt("maximumPrice"));
        }
        // Anywhere, any cabin, any time: none of those is sent.
        JSONObject anywhere = find(links, "maximumPrice", "99");
        // Only origin, maximumPrice and id are sent: no destination, cabin or travel dates.
        assertEquals("[\"origin\",\"maximumPrice\",\"id\"]", anywhere.names().toString());
        // A start after the end goes as the day before the end.
        JSONObject backwards = find(links, "destination", "MEL");
        assertEquals("economy", backwards.getString("cabinOfService"));
        // The MEL alert was given a start of day 9 and an end of day 5, so it goes as day 4 to day
        // 5.
        assertEquals(sent(day(4)), backwards.getString("travelStartDate"));
        assertEquals(sent(day(5)), backwards.getString("travelEndDate"));
    }

    @Test
    public void syncPostsUnmatchedStoredLinksAndDeletesServerLinksOfNoEnabledAlertButHappyHours()
            throws Exception {
        // These server links exist before sync: one matching a stored enabled link, one belonging
        // to a disabled alert, and a happy-hour link.
        String kept = post(regId, "?origin=SYD&destination=MEL");
        String ofDisabled = post(regId, "?origin=SYD&destination=BNE");
        String happyHour = SubscriptionServer.postHappyHour(regId);
        // Storing the happy-hour id under this key is what lets sync keep that link.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("happy_hour_alerts_ID", happyHour).commit();
        Subscription on = alert("COUNTRY:Australia", Cabin.ALL, 500, 0, Long.MAX_VALUE);
        on.enabled = true;
        SubscriptionLink mel = new SubscriptionLink(data, "SYD", "MEL", on.id);
        // The MEL link is already tied to the server's kept id, while OOL has no server id yet.
        mel.onLinked(kept);
        SubscriptionLink ool = new SubscriptionLink(data, "SYD", "OOL", on.id);
        data.insertSubscriptionAndLinks(on, Arrays.asList(mel, ool));
        // off is left with its enabled flag as built, unlike on.
        Subscription off = alert("BNE", Cabin.ALL, 400, 0, Long.MAX_VALUE);
        SubscriptionLink bne = new SubscriptionLink(data, "SYD", "BNE", off.id);
        bne.onLinked(ofDisabled);
        data.insertSubscriptionAndLinks(off, Arrays.asList(bne));

        final boolean[] complete = { false };
        manager.sync(new SubscriptionManager.OnSyncComplete() {
            public void onComplete() { complete[0] = true; }
            public void onSyncingInBackground() { }
        });
        await(() -> complete[0]);

        // Three links remain: the kept MEL link, the happy-hour link and a newly posted OOL link.
        // The disabled alert's BNE link is gone.
        JSONArray links = links(regId);
        assertEquals(3, links.length());
        assertEquals(kept, find(links, "destination", "MEL").getString("id"));
        assertNull(find(links, "id", ofDisabled));
        assertEquals("happyhour", find(links, "id", happyHour).getString("category"));
        String posted = find(links, "destination", "OOL").getString("id");
        // The stored OOL link must have taken the id the server gave the post.
        for (SubscriptionLink link : data.getSubscriptionLinks(on.id)) {
            if (link.destination.equals("OOL")) assertEquals(posted, link.linkId);
        }
    }

    @Test
    public void syncWithoutAListenerPostsManyLinksAndAFailedListEndsQuietly() throws Exception {
        Subscription on = alert("ALLDEST", Cabin.ALL, 300, 0, Long.MAX_VALUE);
        on.enabled = true;
        List<SubscriptionLink> stored = new ArrayList<SubscriptionLink>();
        for (String dest : new String[] { "MEL", "OOL", "BNE", "AKL", "NAN" }) {
            stored.add(new SubscriptionLink(data, "SYD", dest, on.id));
        }
        data.insertSubscriptionAndLinks(on, stored);

        // With a null listener, all five unlinked stored links still have to be posted.
        manager.sync(null);
        await(() -> links(regId).length() == 5);
        // A null list result must end without throwing.
        manager.onLoaded(null);
    }

    @Test
    public void offlineFailuresStartTheWaitingRequestsAndFinishTheQueue() throws Exception {
        // With no active network, every request in the queue fails.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        final boolean[] finished = { false };
        RequestQueue queue = RequestQueue.createQueue(manager, q -> finished[0] = true);
        // Allowing one request at a time makes the second wait until the first fails. The finish
        // callback must still fire.
        queue.setMaxSimultaneousRequests(1);
        queue.add(Arrays.asList(failing(), failing()));
        await(() -> finished[0]);
    }

    /**
     * A queued request that always reports failure. recreate returns a fresh failing request.
     */
    private static SubscriptionRequest.QueuedRequest failing() {
        return new SubscriptionRequest.QueuedRequest() {
            public void beginExecute() { execute(); }
            public SubscriptionRequest.QueuedRequest recreate() { return failing(); }
            public boolean successful() { return false; }
            public String getId() { return "failing"; }
            protected Void doInBackground(String... params) { return null; }
        };
    }

    @Test
    public void subscriptionsWithoutADestinationCompare() {
        Subscription anywhere = new Subscription.Builder(app, "SYD", "Sydney").create();
        // Two subscriptions from SYD with no destination compare equal, and neither equals one
        // with a destination.
        assertTrue(anywhere.equals(new Subscription.Builder(app, "SYD", "Sydney").create()));
        assertFalse(anywhere.equals(alert("MEL", Cabin.ALL, Integer.MAX_VALUE, 0, Long.MAX_VALUE)));
    }
}
