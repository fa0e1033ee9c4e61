/*
 * Keeps the user's settings in one private SharedPreferences file behind a lazily created
 * singleton. The origin, destination, price limit and last-use time are read once into fields when
 * the instance is built. Each of their setters updates both the field and the file with a
 * synchronous commit. The origin, destination and price getters write a built-in default on first
 * read when nothing is stored, so later reads and later instances see that default as a saved
 * value. Agreement, tooltip, version and update-time values, plus the generic get and save
 * methods, read and write the file directly on every call.
 */
package com.fenretra.android.flightspecials.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenretra.android.flightspecials.managedobjects.Airport;

/**
 * Stores the user's chosen origin and destination airports, price limit and other application settings.
 * 
 *
 */
public class UserPreferences {
    
    private static final String TAG = UserPreferences.class.getSimpleName();
    
    private static final String PREFS_NAME = "virgin_flight_specials_prefs";
    private static final String PREFS_ACCEPTED = "virgin_flight_specials_accepted";
    private static final String PREFS_TOOLTIP_SHOWN = "virgin_flight_specials_show_tooltip";
    private static final String PREFS_ORIGIN = "virgin_flight_specials_origin";
    private static final String PREFS_DESTINATION = "virgin_flight_specials_destination";
    private static final String PREFS_PRICE = "virgin_flight_specials_price";
    private static final String PREFS_LAST_USE = "virgin_flight_specials_use";
    private static final String PREFS_APP_VERSION = "virgin_flight_specials_app_version";
    private static final String PREFS_APP_LAST_UPDATE = "virgin_flight_specials_last_update";
    
    private static final String DEFAULT_ORIGIN_IATA = "SYD";
    /**
     * Computed once when the class loads, from Airport.getAllDestinationsAirport().
     */
    private static final String DEFAULT_DESTINATION_IATA = Airport.getAllDestinationsAirport().getIataCode();
    private static final int DEFAULT_PRICE_BELOW = 200;
    
    private static UserPreferences sInstance;

    /**
     * The application context is kept instead of the caller's, so the long-lived singleton does
     * not hold on to an activity that passed itself in.
     */
    private final Context context;
    
    private String originIata;
    private String destinationIata;
    private int priceBelow;
    private long lastApplicationUse;
    
    private UserPreferences(Context context) {
        this.context = context.getApplicationContext();
        loadPreferences();
    }
    
    /**
     * The first caller's context creates the instance; later contexts are ignored until destroy
     * clears it.
     */
    public static UserPreferences getPreferences(Context context) {
        if (sInstance == null) {
            sInstance = new UserPreferences(context);
        }
        return sInstance;
    }
    
    /**
     * Clearing the instance makes the next getPreferences call build a new one and reload its four
     * cached fields from the file.
     */
    public static void destroy() {
        sInstance = null;
    }
    
    private void loadPreferences() {
        SharedPreferences prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        originIata = prefs.getString(PREFS_ORIGIN, null);
        destinationIata = prefs.getString(PREFS_DESTINATION, null);
        // -1 marks an unset value for the two numeric fields; getPriceBelow swaps it for the
        // default, while getLastApplicationUse returns it as is.
        priceBelow = prefs.getInt(PREFS_PRICE, -1);
        lastApplicationUse = prefs.getLong(PREFS_LAST_USE, -1);
    }
    
    
    public int getPriceBelow() {
        // For example, on a fresh install priceBelow loads as -1, so the first call saves and
        // returns 200; a stored value of -1 would be treated the same way.
        if (priceBelow == -1) {
            setPriceBelow(DEFAULT_PRICE_BELOW);
        }
        return priceBelow;
    }
    
    public void setPriceBelow(String price) {
        // Integer.parseInt throws NumberFormatException for null, empty or non-numeric text such
        // as "200.0", leaving the stored limit unchanged.
        int value = Integer.parseInt(price);
        setPriceBelow(value);
    }
    
    public void setPriceBelow(int price) {
        this.priceBelow = price;
        this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt(PREFS_PRICE, price).commit();
    }
    
    public String getOriginIata() {
        // Writes "SYD" on the first read when nothing is stored; a null passed to setOriginIata is
        // also replaced with the default on the next read.
        if (originIata == null) {
            setOriginIata(DEFAULT_ORIGIN_IATA);
        }
        return originIata;
    }
    
    public void setOriginIata(String originIata) {
        this.originIata = originIata;
        this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(PREFS_ORIGIN, originIata).commit();
    }
    
    public String getDestinationIata() {
        if (destinationIata == null) {
            setDestinationIata(DEFAULT_DESTINATION_IATA);
        }
        return destinationIata;
    }
    
    public void setDestinationIata(String destinationIata) {
        this.destinationIata = destinationIata;
        this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(PREFS_DESTINATION, destinationIata).commit();
    }
    
    public long getLastApplicationUse() {
        return lastApplicationUse;
    }
    
    public void setLastApplicationUse(long lastApplicationUse) {
        this.lastApplicationUse = lastApplicationUse;
        this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putLong(PREFS_LAST_USE, lastApplicationUse).commit();
    }
    
    public String getString(String key, String defValue) {
        return this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, defValue);
    }
    
    public boolean getBoolean(String key, boolean defValue) {
        return this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(key, defValue);
    }
    
    public int getInt(String key, int defValue) {
        return this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(key, defValue);
    }
    
    /**
     * Values saved with save(String, byte) are stored widened to int, so narrowing back returns
     * them intact; an int saved under the same key by another method would be cut to its low eight
     * bits.
     */
    public byte getByte(String key, byte defValue) {
        return (byte) this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(key, defValue);
    }
    
    public void save(String key, String value) {
        this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }
    
    public void save(String key, boolean value) {
        this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
    }
    
    public void save(String key, int value) {
        this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt(key, value).commit();
    }
    
    public void save(String key, byte value) {
        this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt(key, value).commit();
    }
    
    public boolean isAgreementAccepted() {
        return this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(PREFS_ACCEPTED, false);
    }
    
    public void acceptAgreement() {
        this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(PREFS_ACCEPTED, true).commit();
    }
    
    public void setAppVersion(String version) {
        this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(PREFS_APP_VERSION, version).commit();
    }
    
    public String getLastAppVersion() {
        return this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(PREFS_APP_VERSION, null);
    }
    
    public void setLastAppUpdateTime(String time) {
        this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(PREFS_APP_LAST_UPDATE, time).commit();
    }
    
    public String getLastAppUpdateTime() {
        return this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(PREFS_APP_LAST_UPDATE, null);
    }
    
    /**
     * Defaults to true, so the tooltip shows until setTooltipShown stores false under
     * PREFS_TOOLTIP_SHOWN.
     */
    public boolean shouldShowTooltip() {
        return this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(PREFS_TOOLTIP_SHOWN, true);
    }

    public void setTooltipShown() {
        this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(PREFS_TOOLTIP_SHOWN, false).commit();
    }
}
