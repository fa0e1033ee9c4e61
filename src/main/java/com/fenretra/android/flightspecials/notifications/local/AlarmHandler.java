/*
 * Broadcast receiver whose onReceive is empty, so any broadcast delivered to it has no effect. Its
 * public id constants carry no behaviour in this class.
 */
package com.fenretra.android.flightspecials.notifications.local;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for alarm broadcasts; it currently takes no action.
 *
 */
public class AlarmHandler extends BroadcastReceiver {

    private static final String TAG = AlarmHandler.class.getSimpleName();

    private static final boolean DEBUG = false;
    public static final int NOTIFICATION_ID = 1321;
    public static final int REQUEST_ID = 4147;

    @Override
    public void onReceive(Context context, final Intent intent) {
    }

}
