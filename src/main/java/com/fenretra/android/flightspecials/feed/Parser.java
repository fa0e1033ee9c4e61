/*
 * Downloads a fares feed and flattens it into Fare objects, one for each entry in each route's
 * fares array. Each fare takes its origin and destination codes from the enclosing route. Every
 * other field is read on its own, so a missing or malformed field affects only that field. Errors
 * are logged rather than thrown, and the method returns whatever fares were built before the
 * failure.
 */
package com.fenretra.android.flightspecials.feed;

import android.content.Context;
import android.util.Log;

import com.fenretra.android.flightspecials.managedobjects.Fare;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Parser {

	public static void main(String[] args) {
		Parser parser = new Parser ();
	try{
	URL url = new URL("http://mediator.staging.example/bestfares/fares?category=regular&destination=SYD&origin=BNE");
		}catch (MalformedURLException e) {
	        e.printStackTrace ();
	    }
	}

	/**
	 * Never returns null. On a network, JSON or URI failure the list holds the fares gathered so
	 * far, possibly none.
	 */
	public static ArrayList<Fare> parseFares (Context context, URL url) {
		ArrayList<Fare> result = new ArrayList<Fare>();

		try {
            JSONArray json = JSONLoader.getJSON (url);

            // Travel dates are plain days. Booking dates add a time of day and a numeric offset
            // such as +1000, which is matched by Z.
            SimpleDateFormat travelDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat bookingDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

            for (int i = 0; i < json.length(); i++) {
                JSONObject subJson = json.getJSONObject(i);
                JSONArray faresJ = subJson.getJSONArray("fares");
                for(int j = 0; j<faresJ.length(); j++){
                    Fare nResult = new Fare ();

                // A route without an origin or destination object throws JSONException, which
                // abandons the rest of the feed rather than just this fare.
                nResult.setOrigin (subJson.getJSONObject("origin").getString("code"));
                nResult.setDestination (subJson.getJSONObject("destination").getString("code"));

                JSONObject fareJson = faresJ.getJSONObject(j);
                Log.d("SSS",""+fareJson.length()+"");
                // Each optional string or number sits in its own try, so a missing key only skips
                // that one setter call.
                try {
                    nResult.setCurrency (fareJson.getString ("currency"));
                } catch (Exception e) {
                }

                try {
                    nResult.setCategory (fareJson.getString ("category"));
                } catch (Exception e) {
                }

                // A fresh Calendar is taken before each date, so the four date setters never
                // receive the same instance. A missing or unparsable date is stored as null.
                Calendar cal = Calendar.getInstance();
                try {
                    String strDate = fareJson.getString ("travelStartDate");
                    cal.setTime (travelDateFormat.parse(strDate));
                    nResult.setTravelStartDate(cal);
                } catch (Exception e) {
                    nResult.setTravelStartDate (null);
                }

                cal = Calendar.getInstance();
                try {
                    String strDate = fareJson.getString ("travelEndDate");
                    cal.setTime (travelDateFormat.parse(strDate));
                    nResult.setTravelEndDate (cal);
                } catch (Exception e) {
                    nResult.setTravelEndDate (null);
                }

                try {
                    nResult.setJourneyType (fareJson.getString ("journeyType"));
                } catch (Exception e) {
                }
                try {
                    // The JSON number is narrowed to float.
                    nResult.setPrice ((float) fareJson.getDouble ("price"));
                } catch (Exception e) {
                }

                cal = Calendar.getInstance();
                try {
                    String strDate = fareJson.getString ("bookingStartDate");
                    cal.setTime (bookingDateFormat.parse(strDate));
                    nResult.setBookingStartDate (cal);
                } catch (Exception e) {
                    nResult.setBookingStartDate (null);
                }

                cal = Calendar.getInstance();
                try {
                    String strDate = fareJson.getString ("bookingEndDate");
                    cal.setTime (bookingDateFormat.parse(strDate));
                    nResult.setBookingEndDate (cal);
                } catch (Exception e) {
                    nResult.setBookingEndDate (null);
                }
                try {
                    nResult.setCabinOfService (fareJson.getString ("cabinOfService"));
                } catch (Exception e) {
                }
                try {
                    nResult.setBookingUrl (fareJson.getString("bookingUrl"));
                } catch (Exception e) {
                }


                // Added only after every field has been tried, so a fare missing all optional
                // fields still appears with just its route codes.
                result.add (nResult);
                Log.d ("abc", nResult.toString());
                }
            }

            // Checked once, after parsing finishes. It clears the interrupt flag and only logs, so
            // the built list is still returned.
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
        } catch (IOException e) {
            Log.e ("SEARCH", "IOException", e);
        } catch (JSONException e) {
            Log.e ("SEARCH", "JSONException", e);
        } catch (InterruptedException e) {
            Log.d ("SEARCH", "InterruptedException", e);
        } catch (URISyntaxException e) {
            Log.d ("SEARCH", "URISyntaxException", e);
        } catch (Exception e) {
            Log.d ("SEARCH", "Exception", e);
        }

		return result;
	}

}
