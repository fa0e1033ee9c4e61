/*
 * Holds one price-alert subscription as public fields: origin, optional destination, cabin,
 * maximum price, travel date window and id. An instance is built either from a Bundle, usually
 * filled by Builder under the KEY_ constants, or from a database Cursor whose columns use the same
 * names. The Bundle path supplies defaults for missing keys, while the Cursor path takes column
 * values as stored. equals compares route, cabin, price and dates, treats any two start dates at
 * or before the start of today as equal, and reads the shared start-of-today value kept by Alert.
 */
package com.fenretra.android.flightspecials.subscriptions;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import com.fenretra.android.flightspecials.managedobjects.Alert;

public class Subscription {

    /**
     * These names serve as Bundle keys for Builder and as column names for the Cursor constructor.
     */
    public static final String KEY_ORIGIN_IATA = "origin_iata";
    public static final String KEY_ORIGIN_NAME = "origin_name";
    public static final String KEY_DESTINATION_IATA = "destination_iata";
    public static final String KEY_DESTINATION_NAME = "destination_name";
    public static final String KEY_CABIN_OF_SERVICE = "cabin_of_service";
    public static final String KEY_ENABLED = "enabled";
    public static final String KEY_DELETED = "deleted";
    public static final String KEY_CREATED = "created";
    public static final String KEY_PRICE = "price";
    public static final String KEY_START_DATE = "start_date";
    public static final String KEY_END_DATE = "end_date";
    public static final String KEY_ID = "id";

    /**
     * Only the origin is required. Any field not set falls back to the Bundle constructor's
     * default, and each create call reads whatever the bundle holds at that moment.
     */
    public static class Builder {
        private Bundle bundle;
        private final Context context;

        public Builder(Context context, String originIata, String originName) {
            bundle = new Bundle();
            this.context = context;

            bundle.putString(KEY_ORIGIN_IATA, originIata);
            bundle.putString(KEY_ORIGIN_NAME, originName);
        }

        public Subscription create() {
            return new Subscription(context, bundle);
        }

        public Builder setDestination(String destinationIata, String destinationName) {
            bundle.putString(KEY_DESTINATION_IATA, destinationIata);
            bundle.putString(KEY_DESTINATION_NAME, destinationName);
            return this;
        }

        public Builder setCabinOfService(String cabin) {
            bundle.putString(KEY_CABIN_OF_SERVICE, cabin);
            return this;
        }

        public Builder setCabinOfService(Cabin cabin) {
            // Stores the cabin's value string rather than its label, so BUSINESS is stored as
            // "business" and ALL as "".
            return setCabinOfService(cabin.value);
        }

        public Builder setEnabled(boolean enabled) {
            bundle.putBoolean(KEY_ENABLED, enabled);
            return this;
        }

        public Builder setDeleted(boolean deleted) {
            bundle.putBoolean(KEY_DELETED, deleted);
            return this;
        }

        public Builder setCreated(boolean created) {
            bundle.putBoolean(KEY_CREATED, created);
            return this;
        }

        public Builder setPrice(int price) {
            bundle.putInt(KEY_PRICE, price);
            return this;
        }

        public Builder setStartDate(long millis) {
            bundle.putLong(KEY_START_DATE, millis);
            return this;
        }

        public Builder setEndDate(long millis) {
            bundle.putLong(KEY_END_DATE, millis);
            return this;
        }

        public Builder setId(long id) {
            bundle.putLong(KEY_ID, id);
            return this;
        }
    }

    /**
     * Each cabin has a display label, the value stored in a subscription and a color int.
     */
    public enum Cabin {
        ALL ("All", "", 0x0),
        PREMIUM_ECONOMY("Premium Economy", "premiumeconomy", -13221302),
        BUSINESS("Business", "business", -11458920),
        ECONOMY("Economy", "economy", -2750405);

        public final String value, label;
        public final int color;
        Cabin(String label, String value, int color) {
            this.label = label;
            this.value = value;
            this.color = color;
        }

        public String getLabel() {
            return label;
        }

        public String getValue() {
            return value;
        }

        /**
         * Matches on the stored value, so "economy" gives ECONOMY. A null value, an empty string
         * or any unmatched value gives ALL.
         */
        public static Cabin getCabin(String value) {
            if (value != null) {
                for (Cabin cab : Cabin.values()) {
                    if (cab.value.equals(value)) {
                        return cab;
                    }
                }
            }

            return ALL;
        }
    }

    public interface Subscribeable {
        boolean enabled();

        void subscribe(String origin, long from);

        void unsubscribe(String origin, long from);
    }

    public String originIata;
    public String originName;
    public String destinationIata;
    public String destinationName;
    public String cabinOfService;
    public boolean enabled;
    public boolean deleted;
    public boolean created;
    public int maxPrice;
    public long travelStartDate, travelEndDate;
    public long id;

    /**
     * Set directly by callers; neither constructor assigns it, so it starts as null.
     */
    public Subscribeable subscribeable;

    public Subscription(Context context, Bundle bundle) {
        originIata = bundle.getString(KEY_ORIGIN_IATA);
        originName = bundle.getString(KEY_ORIGIN_NAME);
        destinationIata = bundle.getString(KEY_DESTINATION_IATA); // will be null if it is not defined
        destinationName = bundle.getString(KEY_DESTINATION_NAME); // will be null if it is not defined
        cabinOfService = bundle.getString(KEY_CABIN_OF_SERVICE); // will be null if it is not defined
        // A missing cabin becomes an empty string, which matches ALL's value and lets equals call
        // cabinOfService.equals without a null check.
        if (cabinOfService == null) {
            cabinOfService = new String();
        }
        // Bundle defaults are: the three flags false, maxPrice Integer.MAX_VALUE as no price cap,
        // start date 0, end date Long.MAX_VALUE as an open end, and an id equal to the
        // construction time in milliseconds.
        enabled = bundle.getBoolean(KEY_ENABLED, false);
        deleted = bundle.getBoolean(KEY_DELETED, false);
        created = bundle.getBoolean(KEY_CREATED, false);
        maxPrice = bundle.getInt(KEY_PRICE, Integer.MAX_VALUE);
        travelStartDate = bundle.getLong(KEY_START_DATE);
        travelEndDate = bundle.getLong(KEY_END_DATE, Long.MAX_VALUE);
        this.id = bundle.getLong(KEY_ID, System.currentTimeMillis());
    }

    public Subscription(Cursor subscriptionCursor) {
        this.originIata = subscriptionCursor.getString(subscriptionCursor.getColumnIndex(KEY_ORIGIN_IATA));
        this.originName = subscriptionCursor.getString(subscriptionCursor.getColumnIndex(KEY_ORIGIN_NAME));
        this.destinationIata = subscriptionCursor.getString(subscriptionCursor.getColumnIndex(KEY_DESTINATION_IATA));
        this.destinationName = subscriptionCursor.getString(subscriptionCursor.getColumnIndex(KEY_DESTINATION_NAME));
        this.cabinOfService = subscriptionCursor.getString(subscriptionCursor.getColumnIndex(KEY_CABIN_OF_SERVICE));
        if (cabinOfService == null) {
            cabinOfService = new String();
        }
        // Flags are stored as integers, where only 1 reads as true.
        this.enabled = subscriptionCursor.getInt(subscriptionCursor.getColumnIndex(KEY_ENABLED)) == 1;
        this.deleted = subscriptionCursor.getInt(subscriptionCursor.getColumnIndex(KEY_DELETED)) == 1;
        this.created = subscriptionCursor.getInt(subscriptionCursor.getColumnIndex(KEY_CREATED)) == 1;
        // Unlike the Bundle constructor, this path applies no defaults to price, dates or id.
        this.maxPrice = subscriptionCursor.getInt(subscriptionCursor.getColumnIndex(KEY_PRICE));
        this.travelStartDate = subscriptionCursor.getLong(subscriptionCursor.getColumnIndex(KEY_START_DATE));
        this.travelEndDate = subscriptionCursor.getLong(subscriptionCursor.getColumnIndex(KEY_END_DATE));
        this.id = subscriptionCursor.getLong(subscriptionCursor.getColumnIndex(KEY_ID));
    }

    @Override
    public boolean equals(Object o) {
        boolean equal = false;
        // isInstance also accepts subclasses of Subscription.
        if (o != null && Subscription.class.isInstance(o)) {
            Subscription other = (Subscription) o;
            // Refreshes Alert's shared start-of-today before it is compared below.
            Alert.refreshToday();

            // TextUtils.equals lets two null destinations match, while originIata must be non-null
            // on this object. For example, two start dates one day and three days before today's
            // start count as equal, but today's start and tomorrow's do not.
            if (originIata.equals(other.originIata) && TextUtils.equals(destinationIata, other.destinationIata)
                    && cabinOfService.equals(other.cabinOfService) && maxPrice == other.maxPrice
                    && (travelStartDate == other.travelStartDate
                        // Subscriptions starting in the past are all equal.
                        || (travelStartDate <= Alert.START_OF_TODAY.getTimeInMillis()
                            && other.travelStartDate <= Alert.START_OF_TODAY.getTimeInMillis()))
                    && travelEndDate == other.travelEndDate) {
                equal = true;
            }
        }

        return equal;
    }
}
