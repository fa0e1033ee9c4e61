/*
 * These tests drive the flight-specials pager activity under Robolectric. Each test first marks
 * the user as returning, then runs the launcher until it starts the pager, and builds the pager
 * from that same intent. Helpers reach each page through the pager's adapter by Page ordinal, read
 * the analytics log, and fake a swipe with touch events. The main looper stays paused, so timed
 * behaviour happens only when idle is called. That includes page reports, web view loads and the
 * launcher's posted results.
 */
package com.fenretra.android.flightspecials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import com.fenretra.android.flightspecials.VirginSpecialsPagerActivity.Page;
import com.fenretra.android.flightspecials.subscriptions.SubscriptionManager;
import com.fenretra.android.flightspecials.ui.CustomViewPager;
import com.fenretra.android.flightspecials.util.UserPreferences;
import com.telmebex.flightspecials.R;

/** The pager as the launch opens it, its web pages and its About page (against the stand-in server). */
@RunWith(RobolectricTestRunner.class)
public class VirginSpecialsPagerActivityTest {
	/**
	 * The query already has a '?', so the pager adds its own parameters with '&', as the Book
	 * assertion shows. The async loader test reuses this URL as an ordinary address.
	 */
	private static final String SPECIAL_URL = "https://mobile.airline.example/airline/book/deal.html?special=42";

	/**
	 * These three fields are set by launch() and stay null in any test that never calls it.
	 */
	private ActivityController<VirginSpecialsPagerActivity> controller;
	private VirginSpecialsPagerActivity activity;
	private CustomViewPager pager;

	/**
	 * Dropping the singletons keeps an earlier test's managers and subscriptions out of this one.
	 * The preferences are seeded so the launch treats the user as an accepted, recent,
	 * tooltip-seen user.
	 */
	@Before
	public void returningUser() {
		FlightSpecialsApplication.destroyManagers();
		SubscriptionManager.destroy();
		UserPreferences prefs = UserPreferences.getPreferences(RuntimeEnvironment.getApplication());
		prefs.acceptAgreement();
		prefs.setTooltipShown();
		prefs.setLastApplicationUse(System.currentTimeMillis());
	}

	/** Runs the launch until it starts the pager, then opens the pager with the launch's intent. */
	private void launch(Intent launchIntent) throws InterruptedException {
		// setup() takes the launcher through create, start and resume. Its loading then runs off
		// the main thread.
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, launchIntent).setup().get();
		Intent started = null;
		// Because the launcher's work finishes on background threads, this polls for up to 60
		// seconds of real time with a 20 ms sleep between rounds. Each round idles the main looper
		// 100 ms so posted results run, then asks whether an activity was started. The loop stops
		// at the first one.
		for (long end = System.currentTimeMillis() + 60000; started == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
			idle(100);
			started = shadowOf(launcher).getNextStartedActivity();
		}
		assertNotNull("the launch opens the pager", started);
		// Building the pager from the started intent carries the launch extras, such as
		// launch_action, into it.
		controller = Robolectric.buildActivity(VirginSpecialsPagerActivity.class, started).setup();
		activity = controller.get();
		pager = (CustomViewPager) activity.findViewById(R.id.pager);
		// This runs whatever the pager posted during setup that is already due.
		idle(0);
	}

	/**
	 * This moves the paused main looper's clock on by ms and runs every task that falls due.
	 * idle(0) runs only what is due now.
	 */
	private static void idle(long ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	/**
	 * This relies on the adapter holding pages in the same order as the Page enum.
	 */
	private VirginSpecialsAbsTabContent page(Page page) {
		return ((VirginSpecialsPagerActivity.VirginSpecialsPagerAdapter) pager.getAdapter()).getPage(page.ordinal());
	}

	/**
	 * This returns true if any message under the analytics tag is exactly the hit text for
	 * pageName.
	 */
	private static boolean reported(String pageName) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SiteCatalyst")) {
			if (item.msg.equals("Sent page hit info " + pageName)) return true;
		}
		return false;
	}

	/**
	 * This fakes a right-to-left drag. The finger goes down at 90% of the width and makes eight
	 * moves 10 ms apart, each 10% further left, then lifts at 10%. With a width of 1000 that is
	 * down at 900, moves at 800 through 100, and up at 100, covering 800 px in 90 ms. The final
	 * idle lets the page settle.
	 */
	private void swipeLeft() {
		long t = SystemClock.uptimeMillis();
		int y = pager.getHeight() / 2, x = pager.getWidth() * 9 / 10;
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 8; i++) {
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * pager.getWidth() / 10, y, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, pager.getWidth() / 10, y, 0));
		idle(1000);
	}

	@Test
	public void opensOnSpecialsWithEightPagesAndMovesBetweenThem() throws Exception {
		launch(new Intent());
		// A launch with no extras lands on Specials. Every page must already have the content
		// class its Page names and a created view.
		assertEquals(Page.Specials.ordinal(), pager.getCurrentItem());
		for (Page p : Page.values()) {
			assertEquals(p.contentClass, page(p).getClass());
			assertNotNull(p + " shows its view", page(p).getView());
		}

		// One swipe moves the pager exactly one page on from Specials.
		swipeLeft();
		assertEquals(Page.HappyHour.ordinal(), pager.getCurrentItem());
		pager.setCurrentItem(Page.About.ordinal());
		// The page report waits 2000 ms. At 1999 ms nothing is sent, and the next millisecond
		// sends it.
		idle(1999);
		assertFalse(reported("about"));
		idle(1);
		assertTrue(reported("about"));
		assertFalse("a page left within two seconds is not reported", reported("happyhour"));

		// The first back press from another page returns to Specials rather than closing. The
		// second, made on Specials, finishes the activity.
		activity.onBackPressed();
		assertEquals(Page.Specials.ordinal(), pager.getCurrentItem());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void launchActionsOpenBookOnItsUrlAndHappyHour() throws Exception {
		// launch_action 1 with a book URL opens the Book page.
		launch(new Intent().putExtra("launch_action", 1).putExtra("launch_book_url", SPECIAL_URL));
		assertEquals(Page.Book.ordinal(), pager.getCurrentItem());
		// The Book web view's load is only checked after two seconds of looper time.
		idle(2000);
		WebView book = page(Page.Book).getView().findViewById(R.id.webview);
		// Because the given URL already has a query, the header, footer, version and alert
		// campaign parameters are appended with '&'.
		assertEquals(SPECIAL_URL + "&header=false&footer=false&version=1.0&cmpid=android-specials-app-alert",
				shadowOf(book).getLastLoadedUrl());
		// This waits up to 30 seconds of real time for Specials to finish its first load. Only
		// after that load is loadWebViews expected to be true.
		for (long end = System.currentTimeMillis() + 30000; !page(Page.Specials).finishedLoading && System.currentTimeMillis() < end; Thread.sleep(20)) {
			idle(100);
		}
		assertTrue("Specials' first load lets the other web pages load", activity.loadWebViews);

		// newIntent hands the intent to the running pager instead of building a new one.
		// launch_action 0 must move it to HappyHour.
		controller.newIntent(new Intent().putExtra("launch_action", 0));
		idle(1000);
		assertEquals(Page.HappyHour.ordinal(), pager.getCurrentItem());
	}

	@Test
	public void webPageLoadsItsUrlKeepsSiteLinksAndGoesBack() throws Exception {
		launch(new Intent());
		pager.setCurrentItem(Page.CheckIn.ordinal());
		WebViewTabContent checkIn = (WebViewTabContent) page(Page.CheckIn);
		WebView web = checkIn.webview;
		idle(6000); // loads once the pager allows it, or after its eight waits at the latest
		assertEquals("https://check-in.airline.example/checkin/index.html#/login?version=2.0&cmpid=android-specials-app",
				shadowOf(web).getLastLoadedUrl());
		shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl()); // the shadow keeps no history itself

		// A link on the booking site's host is taken over and loaded in the same view. The
		// campaign and header=false parameters are added to it.
		assertTrue(checkIn.webviewClient.shouldOverrideUrlLoading(web, "https://mobile.airline.example/airline/info.html"));
		assertEquals("https://mobile.airline.example/airline/info.html?cmpid=android-specials-app&header=false",
				shadowOf(web).getLastLoadedUrl());
		shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());
		// A link to another host is also taken over, but it leaves the app as an ACTION_VIEW
		// intent.
		assertTrue(checkIn.webviewClient.shouldOverrideUrlLoading(web, "https://www.airline.example/deals"));
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
		// A mailto link becomes an email intent, with the address as the first EXTRA_EMAIL entry.
		assertTrue(checkIn.webviewClient.shouldOverrideUrlLoading(web, "mailto:help@airline.example"));
		Intent email = shadowOf(activity).getNextStartedActivity();
		assertEquals("help@airline.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		// With two history entries pushed, the first back press calls goBack on the web view and
		// stays on CheckIn. The second back press returns to Specials.
		activity.onBackPressed();
		assertEquals(Page.CheckIn.ordinal(), pager.getCurrentItem());
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		activity.onBackPressed();
		assertEquals(Page.Specials.ordinal(), pager.getCurrentItem());
	}

	@Test
	public void aboutShowsTheVersionStoredAtLaunchAndOpensItsLinks() throws Exception {
		launch(new Intent());
		android.view.View about = page(Page.About).getView();
		// The last-update field must show today's date in "d MMM yyyy", because the launch stored
		// the time it ran.
		assertEquals("1.0", ((TextView) about.findViewById(R.id.versionNum)).getText().toString());
		assertEquals(new SimpleDateFormat("d MMM yyyy").format(new Date()),
				((TextView) about.findViewById(R.id.lastUpdateTime)).getText().toString());

		// The terms button opens WebViewDialogActivity with the page address in the "url" extra.
		about.findViewById(R.id.touBtn).performClick();
		Intent terms = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebViewDialogActivity.class.getName(), terms.getComponent().getClassName());
		assertEquals("https://mobile.airline.example/airline/info/terms/terms.html", terms.getStringExtra("url"));

		// The opened page follows its links, with or without the no-header flag already on them.
		WebViewDialogActivity termsPage = Robolectric.buildActivity(WebViewDialogActivity.class, terms).setup().get();
		// The dialog's web view is reached by reflection because the test cannot see the field.
		WebView web = ReflectionHelpers.getField(termsPage, "webview");
		// header=false is appended when the link lacks it. A link that already carries it is
		// loaded unchanged, with no second copy.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://mobile.airline.example/airline/fares.html"));
		assertEquals("https://mobile.airline.example/airline/fares.html?header=false", shadowOf(web).getLastLoadedUrl());
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://mobile.airline.example/airline/info.html?header=false"));
		assertEquals("https://mobile.airline.example/airline/info.html?header=false", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void asyncLoaderLoadsItsUrlOnTheMainThread() throws Exception {
		// A one-element array lets the anonymous subclass record the thread it was called on.
		Thread[] loadedOn = new Thread[1];
		WebView web = new WebView(RuntimeEnvironment.getApplication()) {
			@Override
			public void loadUrl(String url) {
				loadedOn[0] = Thread.currentThread();
				super.loadUrl(url);
			}
		};
		// execute runs the task off the main thread. The assertion below requires the loader to
		// hand loadUrl back to the main looper, which runs only when idled here.
		new WebViewAsyncLoader(web).execute(SPECIAL_URL);
		// This polls for up to 10 seconds, idling 100 ms per round, until loadUrl has been called.
		for (long end = System.currentTimeMillis() + 10000; loadedOn[0] == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
			idle(100);
		}
		assertEquals(Looper.getMainLooper().getThread(), loadedOn[0]);
		assertEquals(SPECIAL_URL, shadowOf(web).getLastLoadedUrl());
	}
}
