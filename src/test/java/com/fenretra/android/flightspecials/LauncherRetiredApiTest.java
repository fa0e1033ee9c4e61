/*
 * Checks the launch against a fares server that reports the feed's API version as retired. A
 * returning user's launch must end in an Update Required dialog whose button opens the app's store
 * page and finishes the launcher. It reuses runUntil and title from LauncherActivityTest and
 * clears the same static managers first.
 */
package com.fenretra.android.flightspecials;

import static com.fenretra.android.flightspecials.LauncherActivityTest.runUntil;
import static com.fenretra.android.flightspecials.LauncherActivityTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.fenretra.android.flightspecials.subscriptions.SubscriptionManager;
import com.fenretra.android.flightspecials.util.UserPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The launch against stubs/server started with --retired for the fares feed's API version (test.sh).
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherRetiredApiTest {

	@Before
	public void dropSingletons() {
		FlightSpecialsApplication.destroyManagers();
		SubscriptionManager.destroy();
	}

	@Test
	public void retiredFaresApiAsksForTheUpdateWhoseButtonOpensTheStore() throws Exception {
		// Accepting the agreement beforehand skips that screen, so the launch goes straight to the
		// feed requests.
		UserPreferences.getPreferences(RuntimeEnvironment.getApplication()).acceptAgreement();
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		// Waits on Robolectric's record of the latest alert dialog instead of a dialog id.
		runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Update Required", title(dialog));

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs anything the click posted before reading the started activity.
		shadowOf(Looper.getMainLooper()).idle();
		Intent store = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.telmebex.flightspecials", store.getDataString());
		// The launcher finishes after handing off to the store.
		assertTrue(launcher.isFinishing());
	}
}
