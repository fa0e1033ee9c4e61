package com.fenretra.android.flightspecials.notifications.gcm;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fenretra.android.flightspecials.util.UserPreferences;

/**
 * Keeps up to MAX_NOTIFICATIONS shown-notification ids in preferences as a string of bytes. As a
 * receiver, it removes the id carried in the "id" extra.
 */
public class NotificationsHandler extends BroadcastReceiver {

    private static final String TAG = NotificationsHandler.class.getSimpleName();
    private static final int MAX_NOTIFICATIONS = 6;
    private static final String KEY_NOTIFICATION_IDS = "notification_ids";
    private static final String KEY_NOTIFICATION_INDEX = "notification_index";
    /**
     * All zeros: 0 marks a free slot and is never issued as an id.
     */
    private static final byte[] DEFAULT_IDS = new byte[MAX_NOTIFICATIONS];

    /**
     * Zeroes every slot holding id and cancels that notification. When no list is stored yet, six
     * free slots are saved and nothing is cancelled.
     */
    public static synchronized void removeId(Context context, byte id) {
        UserPreferences prefs = UserPreferences.getPreferences(context);

        String notificationIds = prefs.getString(KEY_NOTIFICATION_IDS, null);

        if (notificationIds != null) {
            // Ids stay within 0..127, which round-trip one byte per character through new String
            // and getBytes.
            byte[] ids = notificationIds.getBytes();
            for (int i = 0;i < ids.length;i++) {
                if (ids[i] == id) {
                    ids[i] = 0;
                }
            }
            Log.i(TAG, "RemovingNotificationID: " + id);
            prefs.save(KEY_NOTIFICATION_IDS, new String(ids));
            NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nManager.cancel(id);
            return;
        } else {
            // Default
            prefs.save(KEY_NOTIFICATION_IDS, new String(DEFAULT_IDS));
            return;
        }
    }

    /**
     * The counter runs 1..127. Example: after 127 the next id is 1. The id goes into a free 0 slot
     * first, else into the slot of the oldest id, counting back from the new id across the wrap.
     * Ties pick the first slot.
     */
    public static synchronized byte getNextId(Context context) {
        UserPreferences prefs = UserPreferences.getPreferences(context);

        String notificationIds = prefs.getString(KEY_NOTIFICATION_IDS, new String(DEFAULT_IDS));
        byte nextNotificationIndex = prefs.getByte(KEY_NOTIFICATION_INDEX, (byte)0);

        // Avoid negatives
        if (nextNotificationIndex == Byte.MAX_VALUE) {
            nextNotificationIndex = 1;
        } else {
            nextNotificationIndex++;
        }

        // We have an array of 6 notifications (such a small number so we can fit in 1 byte comfortably)
        // Look for the oldest and replace that
        byte[] ids = notificationIds.getBytes();
        int lowSpot = 0;
        for (int i = 0;i < ids.length;i++) {
            if (age(ids[i], nextNotificationIndex) > age(ids[lowSpot], nextNotificationIndex)) {
                lowSpot = i;
            }
        }

        // Clean up from storage by removing the oldest if it's something other than 0. This happens
        // when all the slots are taken
        if (ids[lowSpot] != 0) {
            // removeId re-enters this class lock and rewrites the stored list. The save below then
            // replaces it with this local copy.
            NotificationsHandler.removeId(context, ids[lowSpot]);
        }

        ids[lowSpot] = nextNotificationIndex;
        prefs.save(KEY_NOTIFICATION_IDS, new String(ids));
        prefs.save(KEY_NOTIFICATION_INDEX, nextNotificationIndex);

        return nextNotificationIndex;
    }

    /**
     * How many ids were issued after id, up to next: 0 for the one just before next, 126 for next
     * itself. A free slot (0) counts as older than any id.
     */
    private static int age(byte id, byte next) {
        return id == 0 ? Byte.MAX_VALUE : (next - id + Byte.MAX_VALUE - 1) % Byte.MAX_VALUE;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // 0 means the intent had no id, since 0 is never issued.
        byte id = intent.getByteExtra("id", (byte)0);
        if (id != 0) {
            NotificationsHandler.removeId(context, id);
        }
    }
}
