/*
 * Stand-in for the GCM client helper library (com.google.android.gcm), which no registry here serves.
 * The push service itself is a device service that is not rebuilt: register() hands the app a
 * registration id the way the service would, by starting <package>.GCMIntentService with the
 * REGISTRATION intent, and keeps the id so that getRegistrationId() returns it afterwards.
 */
package com.google.android.gcm;

import java.util.UUID;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public final class GCMRegistrar {

	static final String PREFERENCES = "com.google.android.gcm";
	static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/** The push service is always present here. */
	public static void checkDevice(Context context) {
	}

	/** The manifest is checked by the build. */
	public static void checkManifest(Context context) {
	}

	public static void register(Context context, String... senderIds) {
		// A stored id is reused here, whereas the library always asks the push service anew.
		String id = getRegistrationId(context);
		if (id.length() == 0) {
			id = "APA91" + UUID.randomUUID().toString().replace("-", "_");
			storeRegistrationId(context, id);
		}
		Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, id);
		context.startService(intent);
	}

	/**
	 * Unlike the library, this stub still returns an id kept from an older app version.
	 */
	public static String getRegistrationId(Context context) {
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	static void storeRegistrationId(Context context, String id) {
		getPreferences(context).edit().putString(PROPERTY_REG_ID, id).commit();
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
