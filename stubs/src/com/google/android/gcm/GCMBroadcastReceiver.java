/*
 * Stand-in for the GCM client helper library's receiver, which no registry here serves:
 * hands the push service's broadcasts to <package>.GCMIntentService.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		// Unlike the library's receiver, this stub holds no wake lock.
		context.startService(intent);
	}
}
