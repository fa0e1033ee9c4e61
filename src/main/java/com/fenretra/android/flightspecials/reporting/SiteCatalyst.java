/*
 * Sends app analytics through the Adobe Mobile Analytics library from a process-wide singleton.
 * getInstance must be called with a Context before get() returns anything but null, because only
 * the private constructor creates the instance and hands the application context to Config. Each
 * tracking method builds a Hashtable of context data, keyed by the constants below, and passes it
 * to Analytics.trackAction, while pageHit reports a screen as a state through trackState.
 */
package com.fenretra.android.flightspecials.reporting;

import android.content.Context;
import android.util.Log;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.fenretra.android.flightspecials.VirginSpecialsPagerActivity;

import java.util.Hashtable;

public class SiteCatalyst {
    private static final String TAG = SiteCatalyst.class.getSimpleName();

    private static final String KEY_PAGENAME = "pageName";

    private static final String KEY_CLOSEST_AIRPORT_EVAR = "eVar14";

    private static final String KEY_SET_ORIGIN_EVAR = "eVar15";
    private static final String KEY_SET_ORIGIN_EVENT = "event8";

    private static final String KEY_ALERT_EVENT = "event9";
    private static final String KEY_ALERT_ORIGIN_EVAR = "eVar16";
    private static final String KEY_ALERT_DESTINATION_EVAR = "eVar17";
    private static final String KEY_ALERT_PRICE_EVAR = "eVar18";

    private static SiteCatalyst sInstance;

    /**
     * Created lazily on the first call; later calls return that same instance and ignore their
     * context argument.
     */
    public static SiteCatalyst getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SiteCatalyst(context);
        }

        return sInstance;
    }

    public static SiteCatalyst get() {
        return sInstance;
    }

    public static void destroy() {
    }

    private SiteCatalyst(Context context) {
        // The application context is passed so that the library is tied to the app rather than to
        // whichever component called getInstance.
        Config.setContext(context.getApplicationContext());
    }

    public void closestAirportFound(String iata) {
        Hashtable<String, Object> context = new Hashtable<String, Object>();
        context.put(KEY_CLOSEST_AIRPORT_EVAR, iata);

        // Unlike the other actions, this one is named by a literal string rather than by an event
        // key.
        Analytics.trackAction("Closest Airport Found", context);
    }

    public void originAirportSet(String iata) {
        Log.i(TAG, "OriginAirportSet: " + iata);
        Hashtable<String, Object> context = new Hashtable<String, Object>();
        context.put(KEY_SET_ORIGIN_EVAR, iata);
        Analytics.trackAction(KEY_SET_ORIGIN_EVENT, context);
    }

    public void alertCreated(String originIata, String destinationIata, int maxPrice) {
        Hashtable<String, Object> context = new Hashtable<String, Object>();
        context.put(KEY_ALERT_ORIGIN_EVAR, originIata);
        // A null destination, or "ALLDEST" in any letter case, is sent as an empty string, and the
        // price is sent as its decimal text, so 250 becomes "250".
        context.put(KEY_ALERT_DESTINATION_EVAR, destinationIata == null || destinationIata.equalsIgnoreCase("ALLDEST") ? "" : destinationIata);
        context.put(KEY_ALERT_PRICE_EVAR, String.valueOf(maxPrice));
        Analytics.trackAction(KEY_ALERT_EVENT, context);
    }

    public void pageHit(VirginSpecialsPagerActivity.Page page) {
        String pageStr;
        // Specials and Status map to fixed names, and any other page uses its enum name in
        // lowercase. The state sent is prefixed, so Specials is reported as
        // "flight-specials:specialspage".
        switch(page) {
            case Specials:
                pageStr = "specialspage";
                break;
            case Status:
                pageStr = "flight-status";
                break;
            default:
                pageStr = page.name().toLowerCase();
        }

        Log.i(TAG, "Sending page hit info " + pageStr);
        Analytics.trackState("flight-specials:" + pageStr, null);
        Log.i(TAG, "Sent page hit info " + pageStr);
    }
}
