/*
 * Stand-in for the Appsee session-recording analytics library, which no registry here serves.
 * It records nothing and only logs the calls the app makes.
 */
package com.appsee;

import android.util.Log;

public class Appsee {

	private static final String TAG = "Appsee";

	/**
	 * The apiKey is ignored here.
	 */
	public static void start(String apiKey) {
		Log.i(TAG, "start");
	}

	public static void pause() {
		Log.i(TAG, "pause");
	}

	public static void resume() {
		Log.i(TAG, "resume");
	}
}
