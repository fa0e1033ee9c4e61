/*
 * Keeps the device's alert subscriptions in step with the push server and stores subscriptions and
 * their links through DataManager. One shared instance is reached through getSubscriptionManager.
 * sync loads the local links and starts a SubscriptionRequest.List with this object as its
 * listener. onLoaded then receives the server links, compareLinks drops pairs with matching IDs,
 * and synchronizeLinks queues an Add for each remaining local link and a Delete for each remaining
 * server link other than the happy hour one. Enabling or deleting a subscription passes its links
 * to background tasks that put Add or Delete requests on a RequestQueue.
 */
package com.fenretra.android.flightspecials.subscriptions;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.fenretra.android.flightspecials.FlightSpecialsApplication;
import com.fenretra.android.flightspecials.feed.AbstractFeedLoader;
import com.fenretra.android.flightspecials.managedobjects.DataManager;
import com.fenretra.android.flightspecials.notifications.gcm.GCMConstants;
import com.fenretra.android.flightspecials.reporting.SiteCatalyst;
import com.fenretra.android.flightspecials.util.UserPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionManager implements AbstractFeedLoader.LoaderListener, GCMConstants {


    /**
     * A link as the server reports it, parsed from JSON; the constructor throws JSONException if
     * "id" or "origin" is absent.
     */
    public static class ServerLink implements Deleteable {

        public final String id;
        public final String origin;

        public ServerLink(JSONObject json) throws JSONException {
            this.id = json.getString("id");
            this.origin = json.getString("origin");
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public void onDeleteComplete(boolean success) {
        }

        @Override
        public String toString() {
            return String.format("ServerLink: ID: %s", id);
        }
    }


    /**
     * Shared by SubscriptionLink and ServerLink so a delete request can target either by ID and
     * report the result back.
     */
    public interface Deleteable {

        public String getId();

        public void onDeleteComplete(boolean success);

    }

    /**
     * Builds one Add request per link on the background thread and hands them to the queue as one
     * batch; the queue itself is created in the constructor, on the calling thread.
     */
    private static class SubscriptionEnabler extends AsyncTask<SubscriptionLink, Void, Void> {


        private final Subscription subscription;
        private final RequestQueue queue;

        public SubscriptionEnabler(SubscriptionManager manager, Subscription subscription, RequestQueue.OnQueueFinishedListener listener) {
            this.subscription = subscription;
            this.queue = RequestQueue.createQueue(manager, listener);
        }

        @Override
        protected Void doInBackground(SubscriptionLink... params) {
            ArrayList<SubscriptionRequest.Add> addItems = new ArrayList<SubscriptionRequest.Add>();
            for (SubscriptionLink param : params) {
                addItems.add(new SubscriptionRequest.Add(subscription, param));
            }

            queue.add(addItems);
            return null;
        }

    }

    /**
     * Mirror of SubscriptionEnabler that queues one Delete request per link.
     */
    private static class SubscriptionDisabler extends AsyncTask<SubscriptionLink, Void, Void> {

        private final RequestQueue queue;

        public SubscriptionDisabler(SubscriptionManager manager, RequestQueue.OnQueueFinishedListener listener) {
            this.queue = RequestQueue.createQueue(manager, listener);
        }

        @Override
        protected Void doInBackground(SubscriptionLink... params) {
            ArrayList<SubscriptionRequest.Delete> deleteItems = new ArrayList<SubscriptionRequest.Delete>();
            for (SubscriptionLink param : params) {
                deleteItems.add(new SubscriptionRequest.Delete(param));
            }

            queue.add(deleteItems);
            return null;
        }

    }

    /**
     * onComplete signals that the sync has finished; onSyncingInBackground signals that many
     * requests were queued and are still running.
     */
    public interface OnSyncComplete {
        void onComplete();

        void onSyncingInBackground();
    }


    public static final String KEY_GCM_ID = "gcm_registration_id";
    public static final String KEY_NEW_GCM_ID = "new_gcm_registration_id";


    public static final String HAPPY_HOUR_ALERTS_PREFS_KEY = "happy_hour_alerts";
    public static final String HAPPY_HOUR_ALERTS_ID = "happy_hour_alerts_ID";
    public static final String HAPPY_HOUR_STATUS = "happy_hour_status";

    private static final String TAG = SubscriptionManager.class.getSimpleName();

    /**
     * Created lazily on first access; destroy clears it, so the next getSubscriptionManager call
     * builds a new instance.
     */
    private static SubscriptionManager sInstance = null;

    public static SubscriptionManager getSubscriptionManager(Context context) {
        if (sInstance == null) {
            sInstance = new SubscriptionManager(context);
        }

        return sInstance;
    }

    public static void destroy() {
        if (sInstance != null) {
            sInstance.onDestroy();
            sInstance = null;
        }
    }

    /**
     * When an ID is already stored, the new one goes under KEY_NEW_GCM_ID and a ChangeAddress
     * request is sent, while KEY_GCM_ID keeps the old value; a first ID is saved directly. In both
     * cases a sync is flagged for the next launch.
     */
    public static void processNewRegistrationId(UserPreferences prefs, String registrationId) {
        String oldRegistrationId = prefs.getString(KEY_GCM_ID, null);
        if (oldRegistrationId != null) {
            prefs.save(KEY_NEW_GCM_ID, registrationId);
            new SubscriptionRequest.ChangeAddress(prefs).execute();
        } else {
            prefs.save(KEY_GCM_ID, registrationId);
        }
        setSyncOnNextLaunch(prefs, true);
    }

    public static void setSyncOnNextLaunch(UserPreferences prefs, boolean enabled) {
        // This flag is read back by requiresSync.
        prefs.save("alerts_require_sync", enabled);
    }

    private String registrationId = null;
    private UserPreferences prefs;
    private Context appContext;
    private DataManager dataManager;
    private List<SubscriptionLink> localLinks;
    private List<ServerLink> serverLinks;
    private OnSyncComplete listener;
    private SiteCatalyst reporter;

    private SubscriptionManager(Context context) {
        // Holds the application context so the long-lived singleton does not keep an Activity
        // alive.
        this.appContext = context.getApplicationContext();
        this.reporter = SiteCatalyst.getInstance(context);
        this.dataManager = DataManager.getDataManager(context);
        this.prefs = UserPreferences.getPreferences(context);
    }

    private void onDestroy() {
        appContext = null;
        dataManager = null;
        listener = null;
    }

    public void setRegistrationId(String id) {
        Log.d(TAG, " RegistrationID: " + id);
        registrationId = id;
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public boolean hasRegistrationId() {
        return registrationId != null && registrationId.length() > 0;
    }

    public void setSyncOnNextLaunch(boolean enabled) {
        setSyncOnNextLaunch(prefs, enabled);
    }

    public boolean isNetworkAvailable() {
        // Reports false after destroy, because onDestroy nulls appContext.
        return appContext == null ? false : FlightSpecialsApplication.internetConnectivityIsAvailable(appContext);
    }

    public boolean requiresSync() {
        // The flag defaults to true, so a sync is required until it is cleared, and even then only
        // when a non-empty registration ID is set.
        return prefs.getBoolean("alerts_require_sync", true) && hasRegistrationId();
    }

    public void sync(OnSyncComplete completeListener) {
        listener = completeListener;
        Log.i(TAG, "ALL LINKS");
        // This unfiltered list only feeds the log; the list kept for comparison is the one fetched
        // on the next line.
        localLinks = dataManager.getSubscriptionLinks(false);
        for (SubscriptionLink link : localLinks) {
            Log.i(TAG, link.toString());
        }
        localLinks = dataManager.getSubscriptionLinks(true);

        //get all of the links from the server and compare them with the local list.
        new SubscriptionRequest.List(this).execute();
    }

    @Override
    public void onLoaded(List<?> items) {


        if (items != null) {
            // Items are cast to ServerLink without a check; the loop below throws
            // ClassCastException if an item is anything else.
            serverLinks = (List<ServerLink>) items;

            for (ServerLink link : serverLinks) {
                Log.i(TAG, "ServerLink: " + link.toString());
            }
            //Compare links - if same then remove from both lists.
            compareLinks();
            // Both lists are empty only when every local link had a server twin, so there is
            // nothing to send.
            if (localLinks.size() == 0 && serverLinks.size() == 0) {
                if (listener != null) {
                    listener.onComplete();
                    listener = null;
                }
            } else {
                //If there are differences then synchronize.
                synchronizeLinks();
            }
        } else if (listener != null) {
            // When no items are returned, completion is reported without any changes; this path
            // leaves the listener set.
            listener.onComplete();
        }
    }

    @Override
    public void onObsoleteApiError() {

    }


    /**
     * Removes each pair whose local linkId equals a server id from both lists. The index advances
     * only when nothing was removed, because removal shifts the next link into the same slot.
     * Example: local [A,B,C] and server [B]: A is kept and the index moves to 1; B matches, both
     * are removed and the index stays 1, now pointing at C; C is kept. The result is local [A,C]
     * and server []. The break right after serverLinks.remove ends the for-each before it can
     * advance over the changed list.
     */
    private void compareLinks() {

        boolean removed = false;
        for (int lIndex = 0; lIndex < localLinks.size(); ) {

            SubscriptionLink lLink = localLinks.get(lIndex);
            for (ServerLink serverLink : serverLinks) {
                if (lLink.linkId.equals(serverLink.id)) {

                    Log.i(TAG, "RemovingLink with ID: " + serverLink.id);

                    serverLinks.remove(serverLink);
                    localLinks.remove(lIndex);
                    removed = true;
                    break;
                }
            }

            if (removed) {
                removed = false;
            } else {
                lIndex += 1;
            }
        }
    }

    private void synchronizeLinks() {


        ArrayList<SubscriptionRequest.QueuedRequest> requests = new ArrayList<SubscriptionRequest.QueuedRequest>();

        Log.i(TAG, "Unsynchronised Local Links: " + localLinks.size());

        Subscription subscription = null;
        // Each subscription is looked up once and cached by ID, including a null result. Example:
        // three links of subscription 7 with no stored subscription 7 give one lookup and one
        // deleteSubscriptionLinks call, and queue no Add.
        if (localLinks.size() != 0) {
            HashMap<Long, Subscription> activeSubscriptions = new HashMap<Long, Subscription>();
            for (SubscriptionLink link : localLinks) {
                if (!activeSubscriptions.containsKey(link.subscriptionId)) {
                    activeSubscriptions.put(link.subscriptionId, dataManager.getSubscription(link.subscriptionId));
                    if (activeSubscriptions.get(link.subscriptionId) == null) {
                        dataManager.deleteSubscriptionLinks(link.subscriptionId);
                    }
                }

                subscription = activeSubscriptions.get(link.subscriptionId);
                if (subscription != null) {
                    Log.i(TAG, String.format("Request Add on LocalLink: SubscriptionId: %d, LinkOrigin: %s, LinkDest: %s", link.subscriptionId, link.origin, link.destination));
                    requests.add(new SubscriptionRequest.Add(subscription, link));
                }
            }
        }

        Log.i(TAG, "Unsynchronised Server Links: " + serverLinks.size());


        if (serverLinks.size() != 0) {
            for (ServerLink link : serverLinks) {
                // The server link matching the stored happy hour ID is never deleted. The
                // comparison trims the server ID; if no happy hour ID is stored, equals is always
                // false, so every remaining server link is deleted.
                if (link != null && !link.getId().trim().equals(getHappyHourSubscriptionID())) {
                    Log.i(TAG, "Request Delete on ServerLink: " + link.id);
                    requests.add(new SubscriptionRequest.Delete(link));
                }
            }
        }

        if (requests.size() != 0) {
            // Captured as a final local so the anonymous listener can read it.
            final int queueSize = requests.size();
            RequestQueue queue = RequestQueue.createQueue(this, new RequestQueue.OnQueueFinishedListener() {
                @Override
                public void onQueueFinished(RequestQueue queue) {
                    // Fewer than 5 requests: completion is reported when the queue drains. With 5
                    // or more, the listener was already cleared, so nothing is reported here.
                    if (queueSize < 5 && listener != null) { //If there are only a few, report completion once the queue is done
                        listener.onComplete();
                        listener = null;
                    }
                }
            });

            queue.add(requests);
            // Example: with 7 requests, onSyncingInBackground fires at once and the listener is
            // dropped; with 3 requests, the code waits for onQueueFinished.
            if (queueSize >= 5 && listener != null) { //If there are a lot, alert the User that they are syncing in the background.
                listener.onSyncingInBackground();
                listener = null;
            }
        } else if (listener != null) {
            // No differences needed a request, so the sync is complete at once.
            listener.onComplete();
            listener = null;
        }
    }


    public void update(Subscription subscription) {
        dataManager.addOrUpdateSubscription(subscription);
    }

    public void update(SubscriptionLink link) {
        dataManager.addOrUpdateSubscriptionLink(link);
    }

    /**
     * Expands the subscription into links, splitting airport groups into single routes, then
     * stores the subscription and its links together.
     */
    public synchronized void saveSubscription(Subscription subscription) {
        List<SubscriptionLink> linksList = SubscriptionLink.generateSubscriptionLinks(dataManager, subscription);
        saveSubscription(subscription, linksList);
    }

    public synchronized void saveSubscription(Subscription subscription, List<SubscriptionLink> links) {
        dataManager.insertSubscriptionAndLinks(subscription, links);
    }

    /**
     * Marks the subscription deleted and disabled and stores it first. The subscription row itself
     * is removed only after the disable queue finishes.
     */
    public synchronized void deleteSubscription(final Subscription subscription) {
        subscription.deleted = true;
        subscription.enabled = false;
        update(subscription);
        final long subscriptionId = subscription.id;
        enableSubscription(subscription, new RequestQueue.OnQueueFinishedListener() {

            @Override
            public void onQueueFinished(RequestQueue queue) {
                dataManager.deleteSubscription(subscriptionId);
            }
        }, false);
    }

    public synchronized void enableSubscription(Subscription subscription, RequestQueue.OnQueueFinishedListener listener, boolean isEnabled) {

        Log.i(TAG, String.format("enableSubscription: SubID: %d, Enable: %b", subscription.id, isEnabled));
        // The inverse of isEnabled is passed as the DataManager flag, so enabling and disabling
        // request different link sets for this subscription.
        final ArrayList<SubscriptionLink> linksList = dataManager.getSubscriptionLinks(subscription.id, !isEnabled);
        for (SubscriptionLink link : linksList) {
            Log.i(TAG, String.format("LINK: SubID: %d, LinkID: %s, Route: %s - %s", link.subscriptionId, link.linkId, link.origin, link.destination));
        }

        // Converted to an array because AsyncTask.execute takes varargs.
        SubscriptionLink[] links = new SubscriptionLink[linksList.size()];
        linksList.toArray(links);

        if (isEnabled) {
            new SubscriptionEnabler(this, subscription, listener).execute(links);
        } else {
            new SubscriptionDisabler(this, listener).execute(links);
        }
    }

    public String getHappyHourSubscriptionID() {
        // Read from the default SharedPreferences rather than UserPreferences; null if the ID was
        // never stored.
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        return defaultPrefs.getString(HAPPY_HOUR_ALERTS_ID, null);

    }
}
