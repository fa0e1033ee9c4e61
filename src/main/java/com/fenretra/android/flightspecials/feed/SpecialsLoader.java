/*
 * Turns a parsed specials feed into Special objects for one requested route, stores them through
 * the DataManager and returns them. process walks the feed entries and keeps those whose origin
 * and destination codes match the requested route. When the destination is the all-destinations
 * airport, it instead keeps entries for which the DataManager finds a destination airport. It then
 * builds one Special per fare. Whatever was collected before an exception or interrupt is still
 * stored and returned.
 */
package com.fenretra.android.flightspecials.feed;

import android.util.Log;

import com.fenretra.android.flightspecials.managedobjects.Airport;
import com.fenretra.android.flightspecials.managedobjects.DataManager;
import com.fenretra.android.flightspecials.managedobjects.ServiceableLocation;
import com.fenretra.android.flightspecials.managedobjects.Special;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpecialsLoader extends AbstractFeedLoader {

    private static final String TAG = SpecialsLoader.class.getSimpleName();

    private final DataManager manager;
    private final ServiceableLocation origin, destination;
    private final boolean allAirports;

    public SpecialsLoader(LoaderListener listener, DataManager manager, ServiceableLocation origin,
            ServiceableLocation destination) {

        super(listener);
        this.manager = manager;
        this.origin = origin;
        this.destination = destination;
        // Decided once per loader; destination must not be null, since equals is called on it.
        allAirports = destination.equals(Airport.getAllDestinationsAirport()) ? true : false;
    }

    @Override
    protected ArrayList<Special> process(JSONArray jsonArray) throws JSONException {

        ArrayList<Special> specialsList = new ArrayList<Special>();
        Airport tmpDest = null;

        try {
            JSONObject currentObject;
            JSONArray faresArray;
            String originIata, destinationIata;
            for (int i = 0; i < jsonArray.length(); i++) {

                currentObject = jsonArray.getJSONObject(i);
                // An empty entry has no route or fares, so it is skipped instead of failing on the
                // lookups below.
                if (currentObject.length() == 0) {
                    continue;
                }

                faresArray = currentObject.getJSONArray("fares");
                originIata = currentObject.getJSONObject("origin").getString("code");
                destinationIata = currentObject.getJSONObject("destination").getString("code");

                // For a requested route A to B, an entry A to B passes; an entry A to C is dropped
                // unless this loader takes all destinations and the manager resolves C to an
                // airport.
                if (!(origin.getIataCode().equals(originIata) && destination.getIataCode().equals(
                        destinationIata))) {
                    if (allAirports) {
                        tmpDest = (Airport) manager.getDestinationAirport(originIata, destinationIata);
                        if (tmpDest == null) {
                            continue;
                        }
                    }
                    else {
                        continue;
                    }
                }

                for (int j = 0; j < faresArray.length(); j++) {
                    // Each fare is built on its own, so a malformed fare is printed and skipped
                    // while the rest of the entry still loads.
                    try {
                        Special item = new Special(faresArray.getJSONObject(j), origin,
                                allAirports ? tmpDest : destination);
                        specialsList.add(item);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // The interrupt flag is checked only after every entry has been read, and
            // Thread.interrupted clears it.
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }

        }
        catch (JSONException e) {
            Log.e(TAG, "JSONException", e);
        }
        catch (InterruptedException e) {
            Log.d(TAG, "InterruptedException", e);
        }
        catch (Exception e) {
            Log.d(TAG, "Exception", e);
        }

        // Runs on every path, so a list cut short by an early exception, or an empty one, is still
        // inserted.
        manager.insertSpecialsList(specialsList);
        return specialsList;
    }

}
