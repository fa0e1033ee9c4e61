/*
 * Checks that both update dialogs send the user to the app's store listing with a view intent. The
 * positive button of Dialogs.createObsoleteApiDialog opens the https store page and finishes the
 * activity. The positive button of SpecialsTabContent.showUpdateAlertDialog opens a market scheme
 * link.
 */
package com.fenretra.android.flightspecials.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.fenretra.android.flightspecials.SpecialsTabContent;
import com.telmebex.flightspecials.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The "Update Required" dialog's Update Now and the Upgrade dialog's OK open the app's store page.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreLinkTest {

    @Test
    public void updateNowAndUpgradeOpenTheStorePage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AlertDialog update = (AlertDialog) Dialogs.createObsoleteApiDialog(activity);
        update.show();
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs click work posted to the main looper before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.telmebex.flightspecials", store.getDataString());
        assertTrue(activity.isFinishing());

        // A fresh activity, because the first one is finishing and its started-activity queue has
        // already been read.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SpecialsTabContent.showUpdateAlertDialog(activity);
        // This dialog's button is found by R.id.positive_button in its view rather than through
        // getButton.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.telmebex.flightspecials", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
