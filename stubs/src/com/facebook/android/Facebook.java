/*
 * Stand-in for the old Facebook Android SDK, which no registry here serves. The sign-in and sharing
 * service cannot be reached, so nothing is sent: dialog() logs the action and its parameters and
 * answers as a user who closed the dialog (onCancel); authorize() answers onCancel.
 */
package com.facebook.android;

import java.io.IOException;
import java.net.MalformedURLException;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class Facebook {

	private static final String TAG = "Facebook";

	private final String appId;
	private String accessToken;
	private long accessExpires;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public void authorize(Activity activity, DialogListener listener) {
		authorize(activity, new String[0], listener);
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		Log.i(TAG, "authorize " + appId + " (service not reachable: cancelled)");
		listener.onCancel();
	}

	/**
	 * Unlike the SDK, which asks the Graph API to end the session, this stub only clears the local
	 * token and expiry and always answers "true".
	 */
	public String logout(Context context) throws MalformedURLException, IOException {
		accessToken = null;
		accessExpires = 0;
		return "true";
	}

	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		Log.i(TAG, "dialog " + action + " " + parameters + " (service not reachable: closed)");
		listener.onCancel();
	}

	public void dialog(Context context, String action, Bundle parameters, DialogListener listener,
			boolean showCross, int theme) {
		dialog(context, action, parameters, listener);
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}
}
