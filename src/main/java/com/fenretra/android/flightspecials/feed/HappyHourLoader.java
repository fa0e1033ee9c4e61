/*
 * Builds happy-hour specials from a feed of routes, each holding an origin, a destination and a
 * fares array, and saves them through the DataManager. The static helpers make an Airport from
 * just a code and a name, so each route's two Airport objects are shared by all the fares built
 * for that route.
 */
package com.fenretra.android.flightspecials.feed;

import android.util.Log;

import com.fenretra.android.flightspecials.managedobjects.Airport;
import com.fenretra.android.flightspecials.managedobjects.DataManager;
import com.fenretra.android.flightspecials.managedobjects.Special;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HappyHourLoader extends AbstractFeedLoader {
    private static final String TAG = HappyHourLoader.class.getSimpleName();
    private final DataManager manager;

    public HappyHourLoader(LoaderListener listener, DataManager manager) {
        super(listener);
        this.manager = manager;
    }

    /**
     * The code is written under both "code" and "iataCode". If a put fails the method returns
     * null, and createHappyHourAirport passes that null straight to the Airport constructor.
     */
    public static JSONObject createHappyHourAirportJSONObject(String iataCode, String name) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("airport", name);
            jsonObject.put("code", iataCode);
            jsonObject.put("iataCode", iataCode);
        } catch (JSONException e) {
            Log.e(TAG, "Error inserting values in the Airport JSONObject");
            jsonObject = null;
        }
        return jsonObject;
    }

    public static Airport createHappyHourAirport(String iataCode, String name) {
        return new Airport(createHappyHourAirportJSONObject(iataCode, name));
    }

    @Override
    protected ArrayList<Special> process(final JSONArray feed) throws JSONException {
        ArrayList<Special> specialList = new ArrayList<Special>();

        try {
            // cycle through all route json objects that are in the feed
            for (int f = 0; f < feed.length(); f++) {
                JSONObject route = feed.getJSONObject(f);
                // create the fares and add them to the collection of specials
                if(route.length() != 0){
                    JSONArray fareArray = route.getJSONArray("fares");
                    String originCode = route.getJSONObject("origin").getString("code");
                    String originName = route.getJSONObject("origin").getString("name");
                    String destinationCode = route.getJSONObject("destination").getString("code");
                    String destinationName = route.getJSONObject("destination").getString("name");
                    Airport origin = createHappyHourAirport(originCode, originName);
                    Airport destination = createHappyHourAirport(destinationCode, destinationName);
                    for (int g = 0; g < fareArray.length(); g++) {
                        JSONObject jsonObject = fareArray.getJSONObject(g);
                        // A fare that the Special constructor rejects is dropped on its own, so
                        // one bad fare does not lose the rest of its route.
                        try{
                            Special special = new Special(jsonObject, origin, destination);
                            specialList.add(special);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Checked once, after the loop. It only clears the interrupt flag and logs, and the
            // collected list is still saved and returned.
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSONException", e);
        } catch (InterruptedException e) {
            Log.d(TAG, "InterruptedException", e);
        } catch (Exception e) {
            Log.d(TAG, "Exception", e);
        }

        // Reached on success and after any caught error, so a partial or empty list may be stored.
        manager.insertHappyHourList(specialList);
        return specialList;
    }
}
