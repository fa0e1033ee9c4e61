/*
 * Stand-in for the GCM client helper library's base service, which no registry here serves.
 * It dispatches the push service's intents: REGISTRATION to onRegistered (or onUnregistered/onError)
 * and RECEIVE, the way a push reaches the app, to onMessage (or onDeletedMessages).
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";

	/**
	 * The sender ids are ignored, unlike the library, which keeps them for getSenderIds().
	 */
	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		String action = intent.getAction();
		if (ACTION_REGISTRATION.equals(action)) {
			String id = intent.getStringExtra(EXTRA_REGISTRATION_ID);
			// Every error goes straight to onError here, while the library retries
			// SERVICE_NOT_AVAILABLE with backoff when onRecoverableError allows.
			if (intent.getStringExtra("error") != null) {
				onError(context, intent.getStringExtra("error"));
			} else if (intent.getStringExtra("unregistered") != null) {
				GCMRegistrar.storeRegistrationId(context, "");
				onUnregistered(context, intent.getStringExtra("unregistered"));
			} else if (id != null) {
				GCMRegistrar.storeRegistrationId(context, id);
				onRegistered(context, id);
			}
		} else if (ACTION_RECEIVE.equals(action)) {
			if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
				String total = intent.getStringExtra("total_deleted");
				onDeletedMessages(context, total == null ? 0 : Integer.parseInt(total));
			} else {
				onMessage(context, intent);
			}
		}
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected void onDeletedMessages(Context context, int total) {
	}

	protected abstract void onError(Context context, String errorId);
}
