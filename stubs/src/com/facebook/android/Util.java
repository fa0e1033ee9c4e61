/* Stand-in for the old Facebook Android SDK's helpers, which no registry here serves. */
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

	private Util() {
	}

	/** Parses a Graph API answer; an answer that reports an error becomes a FacebookError. */
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		// Unlike the SDK, a bare true or false answer throws JSONException here.
		JSONObject json = new JSONObject(response);
		if (json.has("error")) {
			throw new FacebookError(json.getJSONObject("error").optString("message"));
		}
		return json;
	}
}
