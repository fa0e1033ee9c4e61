/*
 * Builds this app's Play Store details link by putting its package name into LINK_FORMAT.
 */
package com.lannetia.android.store;

import android.content.Context;

public class PlayStore {
	public final static String LINK_FORMAT = "https://play.google.com/store/apps/details?id=%s";

	public final static String getPlayStoreLink(Context context) {
		return String.format(LINK_FORMAT, context.getApplicationInfo().packageName);
	}
}
