/*
 * Turns an airport feed array into Airport objects and stores them through the DataManager before
 * handing the list back as the loader's result. With an origin code the list is saved as that
 * origin's destinations, and without one it is saved as the origin list.
 */
package com.fenretra.android.flightspecials.feed;

import com.fenretra.android.flightspecials.managedobjects.Airport;
import com.fenretra.android.flightspecials.managedobjects.DataManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class AirportLoader extends AbstractFeedLoader {
	private static final String TAG = AirportLoader.class.getSimpleName();

	private final DataManager manager;
    /**
     * Null when the two-argument constructor is used, which selects the origin-list branch in
     * process.
     */
    private String origin;
	
	public AirportLoader(LoaderListener loaderListener, DataManager manager) {
        super(loaderListener);
		this.manager = manager;
	}

    public AirportLoader(LoaderListener loaderListener, DataManager manager, String origin) {
        this(loaderListener, manager);
        this.origin = origin;
    }

	@Override
	protected List<?> process(JSONArray airports) throws JSONException {
		ArrayList<Airport> airportList = new ArrayList<Airport>();

		for(int i = 0; i < airports.length(); i++) {
			Airport item = new Airport(airports.getJSONObject(i));
			airportList.add(item);
		}

        if(origin != null) {
			manager.insertDestinationList(airportList, origin);
		} else {
			manager.insertOriginList(airportList);
		}
		return airportList;
	}
}
