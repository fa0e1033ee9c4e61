/*
 * Wraps a JSONObject of airport fields and reads them by the Key names. When a value or the whole
 * object is missing, a getter returns null, or Double.MAX_VALUE for coordinates. Static helpers
 * build the origin and destination list URLs and happy-hour airports from a code and a name.
 * AllAirports is one shared instance with a fixed name, code and country that callers compare
 * against to mean every destination.
 */
package com.fenretra.android.flightspecials.managedobjects;

import org.json.JSONException;
import org.json.JSONObject;

public class Airport extends ServiceableLocation {

    private static final String ORIGIN_LIST_URL =
            "http://www.airline.example/json/mega/flightorigins.json?velocity=false";

    private static final String DESTINATION_LIST_URL =
            "http://www.airline.example/json/mega/flightdestinations.json?origin=%s&velocity=false";

    public static String getOriginListUrl() {
        return ORIGIN_LIST_URL;
    }

    public static String getDestinationListUrl(String originIataCode) {
        // The origin code replaces the %s; a null code is formatted as the text null.
        return String.format(DESTINATION_LIST_URL, originIataCode);
    }

    /**
     * The code is stored under both "code", the key the specials feed reads, and the IATA key that
     * getIataCode reads; a JSONException makes the result null.
     */
    public static JSONObject createHappyHourAirportJSONObject(String iata, String name) {
        JSONObject airport = new JSONObject();
        try {
            airport.put("airport", name);
            airport.put("code", iata);
            airport.put(Key.IATA.key, iata);
        }
        catch (JSONException e) {
            airport = null;
        }
        return airport;
    }

    public static Airport createHappyHourAirport(String iata, String name) {
        // If the JSON object could not be built, the airport wraps null and every getter falls
        // back to its missing value.
        return new Airport(createHappyHourAirportJSONObject(iata, name));
    }

    public final static Airport ALL_DESTINATIONS_AIRPORT = new AllAirports();

    public static Airport getAllDestinationsAirport() {
        return ALL_DESTINATIONS_AIRPORT;
    }

    public enum Key {

        COUNTRY("country"),
        REGION("region"),
        IATA("iataCode"),
        LATITUDE("latitude"),
        LONGITUDE("longitude"),
        NAME("airport"),
        INTERNATIONAL("international");

        public final String key;
        private Key(String key) {
            this.key = key;
        }

        private static String[] keys = null;

        /**
         * Built on the first call in declaration order and then returned as the same shared array,
         * so a caller that changes it changes it for every later caller.
         */
        public static String[] keys() {
            if (keys == null) {
                Key[] values = Key.values();
                keys = new String[values.length];
                for (int i = 0; i < keys.length; i++) {
                    keys[i] = values[i].key;
                }
            }
            return keys;
        }
    }

    public JSONObject values;

    public Airport(JSONObject values) {
        this.values = values;
    }

    /**
     * Text that does not parse leaves values null instead of throwing.
     */
    public Airport(String json) {
        try {
            values = new JSONObject(json);
        }
        catch (Exception e) {
            values = null;
        }
    }

    public String getString(String key) {
        String s = null;
        try {
            // A missing key and a null values object are both caught here and give null.
            s = values.getString(key);
        }
        catch (Exception e) {
        }

        return s;
    }

    @Override
    public String getName() {
        String name = getString(Key.NAME.key);
        if (name != null) {
            name = name.trim();
        }
        return name;
    }

    @Override
    public String getIataCode() {
        return getString(Key.IATA.key);
    }

    @Override
    public String getCountry() {
        String country = getString(Key.COUNTRY.key);
        if (country != null) {
            country = country.trim();
        }
        return country;
    }

    @Override
    public String getRegion() {
        String region = getString(Key.REGION.key);
        if (region != null) {
            region = region.trim();
        }
        return region;
    }

    public double getLatitude() {
        // Double.MAX_VALUE marks a missing or unreadable latitude, so callers must check for it
        // before using the value as a coordinate.
        double d = Double.MAX_VALUE;
        try {
            d = values.getDouble(Key.LATITUDE.key);
        }
        catch (Exception e) {
        }
        return d;
    }

    public double getLongitude() {
        double d = Double.MAX_VALUE;
        try {
            d = values.getDouble(Key.LONGITUDE.key);
        }
        catch (Exception e) {
        }
        return d;
    }

    public static class AllAirports extends Airport {

        private AllAirports() {
            // an empty string fails to parse, leaving values null
            super(new String());
        }

        /**
         * Always null, so getRegion also gives null for this instance, while name, code and
         * country are fixed below.
         */
        @Override
        public String getString(String key) {
            return null;
        }

        @Override
        public String getName() {
            return "Anywhere";
        }

        @Override
        public String getIataCode() {
            return "ALLDEST";
        }

        @Override
        public String getCountry() {
            return "All Countries";
        }

    }

}
