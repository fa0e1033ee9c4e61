/*
 * Drives the launcher activity end to end under Robolectric against a local fares server. It
 * covers the agreement screen, the closest-origin lookup from a location fix, the specials and
 * destinations loads, the alert subscription sync, and the dialogs for no connection and server
 * failure. It also covers back presses made while a load is still pending. Each test first clears
 * the static managers. It then repeatedly advances the paused main looper with runUntil while real
 * loads finish on their own threads. launchHoldingTheLoadAt swaps the AsyncTask executor so that
 * one chosen load can be parked, back pressed, and the load then finished by hand.
 */
package com.fenretra.android.flightspecials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.fenretra.android.flightspecials.managedobjects.DataManager;
import com.fenretra.android.flightspecials.subscriptions.Subscription;
import com.fenretra.android.flightspecials.subscriptions.SubscriptionLink;
import com.fenretra.android.flightspecials.subscriptions.SubscriptionManager;
import com.fenretra.android.flightspecials.util.UserPreferences;
import com.google.android.gcm.GCMRegistrar;
import com.telmebex.flightspecials.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The launch against the stand-in server (stubs/server), from the splash to the pager.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
	/**
	 * Robolectric builds a new application for each test, so this field and its preferences belong
	 * to the running test only.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void dropSingletons() {
		// Clears the static managers so that later lookups build new ones for this test's
		// application instead of reusing a previous test's.
		FlightSpecialsApplication.destroyManagers();
		SubscriptionManager.destroy();
	}

	/** Runs the main looper, while loads run on their threads, until done holds (at most 30 s). */
	static void runUntil(BooleanSupplier done) throws InterruptedException {
		// The deadline is measured on the monotonic clock: 30_000_000_000 ns is 30 s of real time,
		// whatever the looper's simulated clock does.
		long end = System.nanoTime() + 30_000_000_000L;
		while (!done.getAsBoolean()) {
			// Fails the test as soon as the real-time deadline passes with done still false.
			assertTrue("timed out", System.nanoTime() < end);
			// Advances the paused main looper's clock by 100 ms, running callbacks that are due in
			// that span, such as results that background loads posted.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// Gives the worker threads real time to progress between looper passes.
			Thread.sleep(10);
		}
	}

	/**
	 * The progress label names the launch step in progress; tests match it to know where the
	 * launch stands.
	 */
	static String status(LauncherActivity launcher) {
		return ((TextView) launcher.findViewById(R.id.loading_text)).getText().toString();
	}

	/**
	 * Waits for the launcher to show one of its dialogs and shows it. Robolectric's showDialog asks
	 * only onCreateDialog(int), so the test does the framework's part with the two-argument form
	 * that LauncherActivity overrides.
	 */
	static AlertDialog awaitDialog(LauncherActivity launcher, int id) throws InterruptedException {
		runUntil(() -> shadowOf(launcher).getLastShownDialogId() != null);
		// The first dialog shown must be the expected one; any other id fails here rather than
		// being waited past.
		assertEquals(id, (int) shadowOf(launcher).getLastShownDialogId());
		// A null Bundle is passed because the dialog is created with no arguments.
		AlertDialog dialog = (AlertDialog) launcher.onCreateDialog(id, null);
		dialog.show();
		return dialog;
	}

	static String title(AlertDialog dialog) {
		// The dialogs use a custom title view with id title, so the title is read from that view.
		return ((TextView) dialog.findViewById(R.id.title)).getText().toString();
	}

	@Test
	public void firstLaunchStoresTheClosestOriginsSpecialsSyncsAlertsAndOpensThePager() throws Exception {
		// Registers with GCM first, so a registration exists when the launch reaches the alert
		// subscription sync.
		GCMRegistrar.register(app, "sender");
		DataManager manager = DataManager.getDataManager(app);
		// One enabled SYD to MEL alert with local id 7 is stored with its link before launch,
		// giving the sync something to send.
		Subscription alert = new Subscription.Builder(app, "SYD", "Sydney").setDestination("MEL", "Melbourne")
				.setEnabled(true).setId(7).create();
		manager.insertSubscriptionAndLinks(alert, Arrays.asList(new SubscriptionLink(manager, "SYD", "MEL", 7)));
		LocationManager locations = app.getSystemService(LocationManager.class);
		// Enables the network location provider so the closest-origin step can receive the
		// simulated fix below.
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

		// This extra must pass through the launch unchanged to the pager intent, as asserted
		// below.
		Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("launch_book_url", "https://mobile.airline.example/b");
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
		ShadowActivity shadow = shadowOf(launcher);
		// On a first launch the agreement is started for a result before anything else, so the
		// test waits for that request.
		runUntil(() -> shadow.peekNextStartedActivityForResult() != null);
		Intent agreementIntent = shadow.getNextStartedActivityForResult().intent;
		assertEquals(Agreement.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		Agreement agreement = Robolectric.buildActivity(Agreement.class, agreementIntent).setup().get();
		agreement.findViewById(R.id.agreeBtn).performClick();
		// Feeds the agreement's result back to the launcher the way the framework would. The
		// launch only continues once this result arrives.
		shadow.receiveResult(agreementIntent, shadowOf(agreement).getResultCode(), shadowOf(agreement).getResultIntent());

		// A network fix near Melbourne makes MEL the origin.
		runUntil(() -> "calculating closest origin".equals(status(launcher)));
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(-37.81);
		fix.setLongitude(144.96);
		shadowOf(locations).simulateLocation(fix);

		// Waits for the next plain started activity, which the asserts below require to be the
		// pager.
		runUntil(() -> shadow.peekNextStartedActivity() != null);
		Intent pager = shadow.getNextStartedActivity();
		assertEquals(VirginSpecialsPagerActivity.class.getName(), pager.getComponent().getClassName());
		assertTrue(pager.getBooleanExtra("first_time_launch", false));
		assertEquals("https://mobile.airline.example/b", pager.getStringExtra("launch_book_url"));
		UserPreferences prefs = UserPreferences.getPreferences(app);
		assertTrue(prefs.isAgreementAccepted());
		assertEquals("MEL", prefs.getOriginIata());
		// MEL's routes in stubs/server/data: SYD, OOL and AKL, one fare each.
		assertEquals(3, manager.getSpecialsList("MEL", "ALLDEST").size());
		// The sync sent the alert's link, which now has the server's id.
		SubscriptionLink link = manager.getSubscriptionLinks(true).get(0);
		assertTrue(link.enabled);
		// A link id of "0" marks a link the server has not yet numbered, so any other value shows
		// the sync stored the server's answer.
		assertNotEquals("0", link.linkId);
		// The launcher finishes itself after opening the pager.
		runUntil(launcher::isFinishing);
	}

	@Test
	public void agreementLinksOpenTheirPagesAndBackLeavesTheApp() throws Exception {
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		ShadowActivity shadow = shadowOf(launcher);
		runUntil(() -> shadow.peekNextStartedActivityForResult() != null);
		Intent agreementIntent = shadow.getNextStartedActivityForResult().intent;
		Agreement agreement = Robolectric.buildActivity(Agreement.class, agreementIntent).setup().get();

		// Each of the three agreement links must open the in-app web view on a page of the vendor
		// portal.
		for (int link : new int[] {R.id.termsOfUseLink, R.id.privacyNotice, R.id.privacyPolicy}) {
			agreement.findViewById(link).performClick();
			// getNextStartedActivity consumes the intent, so each iteration sees only the intent
			// its own link started.
			Intent page = shadowOf(agreement).getNextStartedActivity();
			assertEquals(WebViewDialogActivity.class.getName(), page.getComponent().getClassName());
			assertTrue(page.getStringExtra("url").startsWith("http://portal.vendor.example/"));
		}
		// Back on the agreement finishes it. Its result then makes the launcher finish too, while
		// the agreement stays unaccepted.
		agreement.onBackPressed();
		assertTrue(agreement.isFinishing());
		shadow.receiveResult(agreementIntent, shadowOf(agreement).getResultCode(), shadowOf(agreement).getResultIntent());
		assertTrue(launcher.isFinishing());
		assertFalse(UserPreferences.getPreferences(app).isAgreementAccepted());
	}

	@Test
	public void noConnectionAsksToRetryAndRetryGoesOn() throws Exception {
		ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
		// Keeps the real network info so it can be restored before the retry.
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		// A null active network is what the launcher treats as no connection.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		AlertDialog dialog = awaitDialog(launcher, LauncherActivity.DIALOG_NO_INTERNET);
		assertEquals("No Internet Connection", title(dialog));

		// The network is restored before the retry click, so the retried check passes and the
		// launch goes on to the agreement.
		shadowOf(connectivity).setActiveNetworkInfo(online);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runUntil(() -> shadowOf(launcher).peekNextStartedActivityForResult() != null);
		assertEquals(Agreement.class.getName(),
				shadowOf(launcher).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void laterLaunchWithAServerFailingThreeTimesShowsServerErrorWhoseRetryResumesAtTheFailedStep() throws Exception {
		UserPreferences prefs = UserPreferences.getPreferences(app);
		// An accepted agreement and a recent last use make this a returning user's launch, so no
		// agreement screen comes first.
		prefs.acceptAgreement();
		prefs.setLastApplicationUse(System.currentTimeMillis());
		// stubs/server answers the fares feed with 400 for an empty origin.
		prefs.setOriginIata("");
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		AlertDialog dialog = awaitDialog(launcher, LauncherActivity.DIALOG_LIST_RETRIEVAL_FAILED);
		assertEquals("Server Error", title(dialog));
		// The label still names the failed step while the error dialog is up.
		assertEquals("retrieving specials", status(launcher));

		// Fixing the origin before retry lets the retried specials request succeed.
		prefs.setOriginIata("SYD");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runUntil(() -> shadowOf(launcher).peekNextStartedActivity() != null);
		// Retry went on from the specials: SYD's destinations were never asked for.
		assertFalse(DataManager.getDataManager(app).hasDestinationList("SYD"));
		Intent pager = shadowOf(launcher).getNextStartedActivity();
		assertEquals(VirginSpecialsPagerActivity.class.getName(), pager.getComponent().getClassName());
		assertFalse(pager.getBooleanExtra("first_time_launch", true));
	}

	/**
	 * Opens the launch of a returning user with its loads run at once, except the first one started
	 * while the status reads step, which is kept in held.
	 */
	private ActivityController<LauncherActivity> launchHoldingTheLoadAt(String step, List<Runnable> held) throws InterruptedException {
		UserPreferences prefs = UserPreferences.getPreferences(app);
		prefs.acceptAgreement();
		prefs.setLastApplicationUse(System.currentTimeMillis());
		ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class);
		// Every load runs inline on the submitting thread, except the first one queued while the
		// label reads step, which is parked. The label is read at submission, so it must already
		// show step when that load is queued. Once held has an entry, all later loads run inline.
		ShadowPausedAsyncTask.overrideExecutor(load -> {
			if (held.isEmpty() && step.equals(status(controller.get()))) held.add(load); else load.run();
		});
		// setup runs create, start and resume, which begins the launch and queues its loads
		// through the override.
		controller.setup();
		// Returns only once the step's load is parked, so the caller's back press lands while that
		// load is pending.
		runUntil(() -> !held.isEmpty());
		return controller;
	}

	@Test
	public void backWhileTheDestinationsLoadShowsNoDialogWhenTheLoadThenFails() throws Exception {
		// An origin code with a space makes no valid address, so the destination load fails.
		UserPreferences.getPreferences(app).setOriginIata("S YD");
		List<Runnable> held = new ArrayList<>();
		LauncherActivity launcher = launchHoldingTheLoadAt("loading destinations", held).get();
		// Back is pressed while the destination load is still parked.
		launcher.onBackPressed();
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		// Runs the parked load on this thread. Its failure reaches the launcher through the main
		// looper, which idle then drains.
		held.get(0).run();
		shadowOf(Looper.getMainLooper()).idle();
		// No dialog id recorded means the launcher showed nothing after back.
		assertNull(shadowOf(launcher).getLastShownDialogId());
	}

	@Test
	public void backWhileAlertsSyncEndsTheLaunchWhenTheSyncThenCompletes() throws Exception {
		// A registration makes the launch reach the alert sync step, where the load is held.
		GCMRegistrar.register(app, "sender");
		List<Runnable> held = new ArrayList<>();
		ActivityController<LauncherActivity> controller = launchHoldingTheLoadAt("syncing alert subscriptions", held);
		controller.get().onBackPressed();
		// The activity is fully destroyed before the sync is allowed to complete.
		controller.pause().stop().destroy();
		held.get(0).run();
		shadowOf(Looper.getMainLooper()).idle();
		// The destroyed launcher must not start the pager when the late sync result arrives.
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
	}

	@Test
	public void backWhileLookingForTheClosestOriginKeepsTheOriginWhenAFixThenArrives() throws Exception {
		UserPreferences.getPreferences(app).acceptAgreement();
		LocationManager locations = app.getSystemService(LocationManager.class);
		// With the provider enabled, the launch stops in the closest-origin step and waits for a
		// fix.
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
		runUntil(() -> "calculating closest origin".equals(status(controller.get())));
		controller.get().onBackPressed();
		controller.pause().stop().destroy();
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(-37.81);
		fix.setLongitude(144.96);
		shadowOf(locations).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		// The origin stays SYD, rather than becoming MEL as the same fix did in the first-launch
		// test.
		assertEquals("SYD", UserPreferences.getPreferences(app).getOriginIata());
	}
}
