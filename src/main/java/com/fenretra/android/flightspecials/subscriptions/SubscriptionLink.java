/*
 * Models one origin–destination route of a subscription, with the ID the server gives it and an
 * enabled flag, and builds these routes from a subscription. generateSubscriptionLinks asks the
 * DataManager for the destination. An AirportGroup expands into one link per airport from
 * getDestinationsFromGroup; any other destination gives a single link. New links start disabled
 * with DEFAULT_LINK_ID, onLinked and onUnlinked change the ID and flag, and save passes the object
 * to SubscriptionManager.update to store it.
 */
package com.fenretra.android.flightspecials.subscriptions;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.fenretra.android.flightspecials.managedobjects.Airport;
import com.fenretra.android.flightspecials.managedobjects.AirportGroup;
import com.fenretra.android.flightspecials.managedobjects.DataManager;
import com.fenretra.android.flightspecials.managedobjects.ServiceableLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements Deleteable so a link can be handled like a server link, with getId exposing linkId.
 */
public class SubscriptionLink implements SubscriptionManager.Deleteable {

    private static final String TAG = SubscriptionLink.class.getSimpleName();

    // Column names of stored links
    public static final String KEY_LINK_ID = "link_id";
    public static final String KEY_ORIGIN = "origin";
    public static final String KEY_DESTINATION = "destination";
    public static final String KEY_SUBSCRIPTION_ID = "subscription_id";
    public static final String KEY_ENABLED = "enabled";
    /**
     * Placeholder ID a new link holds until onLinked stores a real one.
     */
    public static final String DEFAULT_LINK_ID = "0";

    public static ArrayList<SubscriptionLink> generateSubscriptionLinks(DataManager manager, Subscription subscription) {
        return generateSubscriptionLinks(manager, subscription.originIata, subscription.destinationIata, subscription.id);
    }


    /**
     * Example: if the destination resolves to a group with three airports served from the origin,
     * three links come back, all sharing the origin and subscriptionId; a plain airport gives a
     * list of one.
     */
    public static ArrayList<SubscriptionLink> generateSubscriptionLinks(DataManager manager, String subscriptionOrigin, String subscriptionDestination, long subscriptionId) {

        Log.i(TAG, String.format("GenerateSubscriptionLink: Origin: %s, Destinatoin: %s, SubId: %d", subscriptionOrigin, subscriptionDestination, subscriptionId));
        ServiceableLocation destination = manager.getDestinationAirport(subscriptionOrigin, subscriptionDestination);
        ArrayList<SubscriptionLink> links = new ArrayList<SubscriptionLink>();
        if (AirportGroup.class.isInstance(destination)) {
            List<Airport> destinations = manager.getDestinationsFromGroup(subscriptionOrigin, (AirportGroup) destination);
            for (Airport destinationAirport : destinations) {
                Log.i(TAG, "creating link for " + destinationAirport.getName());
                links.add(new SubscriptionLink(manager, subscriptionOrigin, destinationAirport.getIataCode(), subscriptionId));
            }

            return links;
        }

        // A destination that is not a group keeps its own IATA code as the single route.
        links.add(new SubscriptionLink(manager, subscriptionOrigin, destination.getIataCode(), subscriptionId));
        return links;
    }

    public final String origin;
    public final String destination;
    public final long subscriptionId;
    /**
     * Mutable, unlike the route fields, because linking and unlinking replace it after
     * construction.
     */
    public String linkId;
    public boolean enabled;

    private final DataManager manager;

    public SubscriptionLink(Context context, String origin, String destination, long subscriptionId) {
        this(DataManager.getDataManager(context), origin, destination, subscriptionId);
    }

    public SubscriptionLink(DataManager manager, String origin, String destination, long subscriptionId) {
        this.manager = manager;
        this.origin = origin;
        this.destination = destination;
        this.subscriptionId = subscriptionId;
        // Links start unlinked; only onLinked or a stored row can make them enabled.
        this.enabled = false;
        this.linkId = DEFAULT_LINK_ID;
    }

    /**
     * Rebuilds a stored link from the current cursor row; every column named by the KEY_ constants
     * must be present in the query.
     */
    public SubscriptionLink(Cursor cursor, DataManager manager) {
        this.manager = manager;
        origin = cursor.getString(cursor.getColumnIndex(KEY_ORIGIN));
        destination = cursor.getString(cursor.getColumnIndex(KEY_DESTINATION));
        subscriptionId = cursor.getLong(cursor.getColumnIndex(KEY_SUBSCRIPTION_ID));
        linkId = cursor.getString(cursor.getColumnIndex(KEY_LINK_ID));
        // The flag is stored as an integer; only 1 reads as enabled, and any other value reads as
        // disabled.
        enabled = cursor.getInt(cursor.getColumnIndex(KEY_ENABLED)) == 1;
    }

    public void onLinked(String linkId) {
        this.linkId = linkId;
        this.enabled = true;
    }

    public void onUnlinked() {
        // Clears the ID to an empty string rather than DEFAULT_LINK_ID, so an unlinked link and a
        // never-linked link carry different IDs.
        this.linkId = new String();
        this.enabled = false;
    }

    /**
     * Storage goes through SubscriptionManager.update, which writes the link with
     * DataManager.addOrUpdateSubscriptionLink.
     */
    public void save(SubscriptionManager manager) {
        manager.update(this);
    }

    public void delete() {
    }

    @Override
    public String getId() {
        // SubscriptionManager.compareLinks matches this value against the IDs the server reports.
        return linkId;
    }

    @Override
    public void onDeleteComplete(boolean success) {
    }

    @Override
    public String toString() {
        return String.format("SubscriptionLink: ID: %s, SUB_ID: %s, ROUTE: %s - %s, ENABLED: %b", linkId, subscriptionId, origin, destination, enabled);
    }

}
