/*
 * Builds an ACTION_SENDTO intent on an smsto: URI, puts the message in the sms_body extra, and
 * starts it through a chooser.
 */
package com.lannetia.android.lib.social;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Static helper that hands a text message to the SMS app the user picks from a chooser. The app
 * sends nothing itself.
 */
public class Sms {

	public static void sendSms(final Context context, final String message) {
		// The URI carries no number, so no recipient is filled in.
		final Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
		sms.putExtra("sms_body", message);
		context.startActivity(Intent.createChooser(sms, "Select SMS App:"));
	}
}
