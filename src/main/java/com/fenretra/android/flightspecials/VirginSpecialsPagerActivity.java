/*
 * Hosts a horizontally paged set of tab fragments, one per Page constant, in a CustomViewPager fed
 * by VirginSpecialsPagerAdapter, and routes launch intents to the Book or Happy Hour page.
 * Fragments call back into the activity to gate their web view loading: setLoadWebViews opens the
 * gate when the first page loads, canLoadWebView hands out load slots from left to right, and
 * pages that were held back are queued and retried on a one-second timer until Specials and Alerts
 * finish. Page selections are reported through a delayed ReportPage runnable, and page-selected
 * and restart events fan out to listener lists that exist only between onCreate and onDestroy. All
 * delayed work is posted to one Handler on the main thread.
 */
package com.fenretra.android.flightspecials;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.appsee.Appsee;
import com.google.android.gcm.GCMRegistrar;
import com.fenretra.android.flightspecials.managedobjects.HappyHourManager;
import com.fenretra.android.flightspecials.managedobjects.ServiceableLocation;
import com.fenretra.android.flightspecials.notifications.LaunchDeciderService;
import com.fenretra.android.flightspecials.notifications.gcm.GCMConstants;
import com.fenretra.android.flightspecials.notifications.local.AlarmHandler;
import com.fenretra.android.flightspecials.reporting.SiteCatalyst;
import com.fenretra.android.flightspecials.subscriptions.SubscriptionManager;
import com.fenretra.android.flightspecials.ui.CustomViewPager;
import com.fenretra.android.flightspecials.ui.Dialogs;
import com.fenretra.android.flightspecials.util.UserPreferences;
import com.lannetia.android.ui.tabs.TabContentFragment;
import com.telmebex.flightspecials.R;

import java.util.ArrayList;
import java.util.Hashtable;

public class VirginSpecialsPagerActivity extends FragmentActivity implements GCMConstants {
	private static final int DIALOG_NO_INTERNET = 0;
	private static final int DIALOG_LIST_RETRIEVAL_FAILED = 1;
	
	/**
	 * Tabs in pager order: each constant's ordinal is its pager position, so reordering the
	 * constants moves tabs and changes which positions the Alerts, Book and Specials special cases
	 * below pick.
	 */
	public enum Page {
		Specials(SpecialsTabContent.class, "Specials"),
		HappyHour(HappyHourTabContent.class, "Happy Hour"),
		Alerts(AlertsTabContent.class, "Alerts"),
		Book(BookTabContent.class, "Book"),
		CheckIn(CheckinTabContent.class, "Check In"),
		Manage(ManageTabContent.class, "Manage"),
		Status(StatusTabContent.class, "Status"),
		About(AboutTabContent.class, "About");

		public Class<? extends TabContentFragment> contentClass;
		public final String title;

        /**
         * Mutable state on an enum constant is shared by every user of that constant for the life
         * of the process; the adapter instantiates fragments with null arguments, not with this
         * Bundle.
         */
        public Bundle args;

		Page(Class<? extends TabContentFragment> contentClass, String contentTitle) {
			this.contentClass = contentClass;
			title = contentTitle;
		}

        public void setArguments(Bundle args) {
            this.args = args;
        }


	}

	/**
	 * For report purposes 
	 */
	private class ReportPage implements Runnable {
		/**
		 * Page to report when run; while it is null, run reports nothing.
		 */
		private Page page;
		
		/**
		 * Returns this so that reportPage can set the page and post in one expression; a single
		 * shared instance is reused, so a new page replaces the one pending.
		 */
		private ReportPage setPage(Page page) {
			this.page = page;
			return this;
		}
		
		@Override
		public void run() {
			if (page != null) {
				reporter.pageHit(page);
			}
		}

	}

	/**
	 * Builds one fragment per Page and keeps a position-to-fragment map so the activity can reach
	 * live pages by position; entries are added when the pager instantiates an item and dropped
	 * when it destroys one.
	 */
	protected class VirginSpecialsPagerAdapter extends FragmentStatePagerAdapter {
		private final String TAG = VirginSpecialsPagerAdapter.class.getSimpleName();
		private final Hashtable<Integer, VirginSpecialsAbsTabContent> pages = 
			new Hashtable<Integer, VirginSpecialsAbsTabContent>();

		public VirginSpecialsPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		public VirginSpecialsAbsTabContent getPage(int pos) {
			return pages.get(pos);
		}

		@Override
		public Fragment getItem(int pos) {
			// pos indexes Page.values(), so it must be within 0..NUM_PAGES-1; the fragment is
			// created from its class name with no arguments.
			final VirginSpecialsAbsTabContent content = (VirginSpecialsAbsTabContent) Fragment.instantiate(VirginSpecialsPagerActivity.this, Page.values()[pos].contentClass.getName(), null);
			pages.put(pos, content);
			// Alerts starts loading as soon as it is created, without the web view gate, because
			// checkLoadingReady waits for Alerts (and Specials) to finish.
			if (pos == Page.Alerts.ordinal()) {
				content.startLoading(pos);
			}
			return content;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// super.instantiateItem can return a fragment restored from saved state instead of one
			// from getItem, so the map is refreshed with the fragment the pager actually attached.
			pages.remove(position);
			pages.put(position, (VirginSpecialsAbsTabContent) super.instantiateItem(container, position));
			return pages.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			// After removal getPage returns null for that position until the pager instantiates it
			// again.
			pages.remove(position);
		}
		
		@Override
		public void destroyItem(View container, int position, Object object) {
			super.destroyItem(container, position, object);
			pages.remove(position);
		}

		@Override
		public int getCount() {
			 // The count is NUM_PAGES, so pager positions map one to one onto Page ordinals.
			 return VirginSpecialsPagerActivity.NUM_PAGES;
		}
		
		@Override
		public CharSequence getPageTitle(int pos) {
			return Page.values()[pos].title;
		}
	}

	/**
	 * onPageSelected fires as soon as a new page is chosen, possibly mid-scroll; onPageIdled fires
	 * with the current item once scrolling has stopped.
	 */
	public interface OnPageSelectedListener {
		public void onPageIdled(int pos);
		public void onPageSelected(int pos);
	}
	
	public interface OnRestartListener {
		public void onRestarted();
	}
	
	public static final int AUTO_WRAP_INDEX = 2;
	public static final int NUM_PAGES = Page.values().length;
	/**
	 * With the eight Page constants, PAGE_COUNT is 8 * 20 = 160 and CENTER_PAGE_MODIFIER is 8 * 10
	 * = 80; the adapter counts NUM_PAGES instead.
	 */
	public static final int PAGE_COUNT = NUM_PAGES * 20;
	public static final int CENTER_PAGE_MODIFIER = NUM_PAGES * 10;
	/**
	 * Static, so it is shared by all instances; onCreate sets it true and onDestroy sets it false.
	 */
	public static boolean running = false;
	
	/** NB: The page must be displayed for this duration before it will be reported
	 * This is to stop us reporting when skipping between pages  */
	private static final long MIN_PAGE_VIEW_DURATION = 2000;

	private static final String TAG = VirginSpecialsPagerActivity.class.getSimpleName();
    public boolean launchedBySpecial = false;

    /** Handler for registration intent **/
    private final BroadcastReceiver handleRegistrationId = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String registrationId = intent.getStringExtra("registration_id");
            // subscriptionManager is assigned in onCreate before this receiver is registered, so
            // it is set whenever a broadcast arrives.
            subscriptionManager.setRegistrationId(registrationId);
        }
    };
	
	private CustomViewPager pager;
	private VirginSpecialsPagerAdapter adapter;
	private ArrayList<OnPageSelectedListener> pageSelectedListeners;
	private ArrayList<OnRestartListener> restartListeners;
	private ReportPage reportPage;
	private Handler handler = new Handler();
	private String bookingUrl = null;
	private boolean launchedFromAlert = false;
	private boolean firstTimeLaunch = false; //set from the launching intent
	private UserPreferences prefs;
	private SiteCatalyst reporter;
	public boolean loadWebViews = false;
	/**
	 * Starting at Book's ordinal (3) lets positions 0 to 3 load once allowed; every granted load
	 * raises the limit by one.
	 */
	private int webViewLoadIndex = Page.Book.ordinal(); //index of latest webview allowed to load
	/**
	 * Stays -1 until onCreate sets it, so setLoadWebViews matches no position before then.
	 */
	private int firstPageIndex = -1;
	/**
	 * Positions queued by addAwaitingWebview, possibly with repeats; emptied only once
	 * checkLoadingReady starts the queued pages.
	 */
	private ArrayList<Integer> webviewAwaitingLoad; 
	private SubscriptionManager subscriptionManager;
	private ServiceableLocation addAlertOrigin;
	private ServiceableLocation addAlertDestination;
	private HappyHourManager happyHourManager;
	
	
	@Override
	protected void onNewIntent(Intent intent) {
		Log.i(TAG, "onNewIntent");
		super.onNewIntent(intent);
		handleIntent(intent);
	}
	
	@Override
	public void setIntent(Intent newIntent) {
		Log.i(TAG, "setIntent");
		super.setIntent(newIntent);
		handleIntent(newIntent);
	}
	
	/**
	 * Returns true only when it has shown a page for the intent's launch_action; onCreate treats
	 * false as "show Specials". Booking extras are removed once used, so handling the same intent
	 * again returns false instead of reopening the booking URL.
	 */
	private boolean handleIntent(Intent intent) {
		int action;
		boolean handled = true;
		
		action = intent.getIntExtra("launch_action", -1);
		Log.i(TAG, "setIntent() : action: " + action);
		switch (action) {
			case LaunchDeciderService.ACTION_SHOW_BOOKING_PAGE: { // show booking page
				String url = intent.getStringExtra("launch_book_url");
				Log.i(TAG, "ACTION_SHOW_BOOKING_PAGE, URL: " + url);
				// A missing or empty URL leaves the extras in place and returns false.
				if (url != null && url.length() > 0) {
					launchBookingUrlFromAlert(url);
					intent.removeExtra("launch_action");
					intent.removeExtra("launch_book_url");
				} else {
					handled = false;
				}
			} break;
			case LaunchDeciderService.ACTION_SHOW_HAPPY_HOUR: { // show happy hour
				Log.i(TAG, "ACTION_SHOW_HAPPY_HOUR");
				
				// Paging is re-enabled first, since a first-time launch may have disabled it and
				// the pager must be free to move to Happy Hour.
				enablePaging();	
				pager.setCurrentItem(Page.HappyHour.ordinal(), true);
			} break;
			default:
				handled = false;
				break;
		}
		
		return handled;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Appsee.start(getString(R.string.appsee_api_key));
		
		running = true;
		happyHourManager = HappyHourManager.getInstance();
		subscriptionManager = SubscriptionManager.getSubscriptionManager(this);
		
		// Asks for a push registration only when none is stored; the id comes back through the
		// broadcast that handleRegistrationId receives.
		if(!subscriptionManager.hasRegistrationId()) {
			GCMRegistrar.register(this, GCMConstants.SENDER_ID);
        }
		// Unregistered in onDestroy; the action string must match the one the registration
		// broadcast is sent with.
		registerReceiver(handleRegistrationId, new IntentFilter("com.fenretra.android.flightspecials.RECEIVED_REGISTRATION_ID"));
       
		prefs = UserPreferences.getPreferences(this);
		
		/* Clean up the notification tray */
	    NotificationManager nm = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
	    nm.cancel(AlarmHandler.NOTIFICATION_ID);
		
		/* Determine launch state */
		firstTimeLaunch = getIntent().getBooleanExtra("first_time_launch", false);
		
		/* Reporting init */
		reporter = SiteCatalyst.getInstance(this);
		// One ReportPage is reused for every report, so reportPage can cancel the pending one by
		// reference.
		reportPage = new ReportPage();
		
		setContentView(R.layout.virgin_specials_pager_activity);
		pageSelectedListeners = new ArrayList<OnPageSelectedListener>();
		restartListeners = new ArrayList<OnRestartListener>();
		webviewAwaitingLoad = new ArrayList<Integer>();
		
		adapter = new VirginSpecialsPagerAdapter(getSupportFragmentManager());
		pager = (CustomViewPager) findViewById(R.id.pager);
		// An offscreen limit of NUM_PAGES - 1 (7) keeps every page attached, so the adapter's map
		// normally holds all positions and getPage returns a fragment for each.
		pager.setOffscreenPageLimit(Page.values().length - 1);
		pager.setPageMargin(8);
		pager.setPageMarginDrawable(R.drawable.view_pager_margin);
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int pos) {
				// The keyboard is hidden on every selection and scroll state change so that a
				// field's keyboard does not carry over to another page.
				hideKeyboard(VirginSpecialsPagerActivity.this);
                    for (OnPageSelectedListener listener : pageSelectedListeners) {
                        listener.onPageSelected(pos);
                    }

                    // Listeners are told at once; the report is only scheduled and may be replaced
                    // by a later selection.
                    reportPage(pos);
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) { }

			@Override
			public void onPageScrollStateChanged(int state) {
				hideKeyboard(VirginSpecialsPagerActivity.this);
				
				// Dragging and settling states also hide the keyboard, but listeners hear only the
				// idle state, with the settled item.
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					for (OnPageSelectedListener listener : pageSelectedListeners) {
						listener.onPageIdled(pager.getCurrentItem());
					}
				}
			}
		});
		
		/* Specials' first load lets the web views load, whichever page the launching intent opens */
		firstPageIndex = Page.Specials.ordinal();
		/* Open the Specials page unless the launching intent already selected a page */
		if (!handleIntent(getIntent())) {
            pager.setCurrentItem(firstPageIndex);

            // On a first launch the user is held on Specials until something calls enablePaging,
            // such as a later happy hour intent.
            if (firstTimeLaunch) {
                disablePaging();
            }
		}
	}
	
	/* *******************************************************************
	 * Page loading controls
	 */
	
	public void setLoadWebViews(int pagePos) {
		// Only the first page's request opens the gate; other positions are ignored, and nothing
		// here ever closes it again.
		if (pagePos == firstPageIndex) {
			loadWebViews = true;
		}
	}
	
	/**
	 * Controls the loading of webviews. Sequentially from left to right. The Book page
	 * may load before webview loading has been enabled.
	 * 
	 * @param pagePos	The page asking to load its webview
	 */
	public boolean canLoadWebView(int pagePos) {
		boolean canLoad = false;
		// Worked case: before the gate opens only Book (3) may load, and since 3 <= 3 it is
		// granted and the limit becomes 4. Once open, a request from position 5 is refused while
		// the limit is 4, and a request from 4 is granted and raises it to 5. A grant to a lower
		// position also raises the limit, so loads left of the limit unlock pages to the right.
		if (loadWebViews || pagePos == Page.Book.ordinal()) {
            if (pagePos <= webViewLoadIndex) {
                canLoad = true;
                webViewLoadIndex++;
            }
		}
		return canLoad;
	}

	public void addAwaitingWebview(int pagePos) {
		webviewAwaitingLoad.add(pagePos);
		// Each call schedules a readiness check one second later; the queue is emptied only by
		// checkLoadingReady.
		handler.postDelayed(checkLoadingReady, 1000);
	}
	
	private final Runnable checkLoadingReady = new Runnable() {
		@Override
		public void run() {
			checkLoadingReady();
		}
	};
	
	/**
	 * Waits until both Specials and Alerts report finishedLoading, then starts every queued page
	 * that has not finished and empties the queue; otherwise it posts itself again one second
	 * later. Both pages must be attached when this runs, as getPage returns null for a detached
	 * position.
	 */
	public synchronized void checkLoadingReady() {
		if (adapter.getPage(Page.Specials.ordinal()).finishedLoading && 
			adapter.getPage(Page.Alerts.ordinal()).finishedLoading) {
			VirginSpecialsAbsTabContent page = null;
			for(Integer pos : webviewAwaitingLoad) {
				//if it corresponds to a page and its not loaded then load it
				page = adapter.getPage(pos);
				// A queued position whose page is detached, or that has already loaded, is
				// skipped.
				if (page != null && !page.finishedLoading) {
					page.startLoading(0);
				}
			}
			//clear the array
			webviewAwaitingLoad.clear();
			
		} else {
			//if not then check again in a second
			handler.postDelayed(checkLoadingReady, 1000);
		}

	}
	
	public void loadFinished(int pos) {
	}
	
	/**
	 * Reports the page change using a runnable to allow us to delay reporting.
	 * We postDelay the reporting until MIN_PAGE_VIEW_DURATION if we are still on the
	 * same page after this duration then we report
	 * @param index
	 */
	private void reportPage(final int index) {
		// Cancelling the pending report before posting means only a page that stays selected for
		// MIN_PAGE_VIEW_DURATION (2000 ms) is reported: choosing Book and then Status 500 ms later
		// reports only Status, 2 s after it was chosen.
		handler.removeCallbacks(reportPage);
		handler.postDelayed(reportPage.setPage(Page.values()[index]), MIN_PAGE_VIEW_DURATION);
	}
	
	@Override
	public void onBackPressed() {
		// The current page gets the first chance to consume back; if it does not, back on Specials
		// leaves the activity and back on any other page returns to Specials.
		if (!adapter.getPage(pager.getCurrentItem()).onBackPressed()) {
			if (pager.getCurrentItem() == Page.Specials.ordinal()) {
				super.onBackPressed();
			} else {
				pager.setCurrentItem(Page.Specials.ordinal(), true);
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Listeners run in the order they were added.
		for (OnRestartListener listener : restartListeners) {
			listener.onRestarted();
		}
	}
	
	@Override
	protected void onDestroy() {

        unregisterReceiver(handleRegistrationId);
        // No pending load check, page report or alert step runs after the activity is gone.
        handler.removeCallbacksAndMessages(null);

        /* clean up the notification tray */
	    NotificationManager nm = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
	    nm.cancel(AlarmHandler.NOTIFICATION_ID);
	    
	    super.onDestroy();
		running = false;
		// With the lists nulled, the add and remove methods check for null, so calls that arrive
		// after destruction are ignored.
		pageSelectedListeners.clear();
		pageSelectedListeners = null;
		restartListeners.clear();
		restartListeners = null;
		// Static, so it acts on managers shared by the application, not only on this activity.
		FlightSpecialsApplication.destroyManagers();
	}
	
	public void disablePaging() {
		pager.setPagingEnabled(false);
	}
	
	public void enablePaging() {
		pager.setPagingEnabled(true);
	}
	
	public boolean pagingEnabled() {
		return pager.enabled();
	}
	
	public boolean isFirstTime() {
		return firstTimeLaunch;
	}

	public void launchBookingUrl(String url) {
		setBookingUrl(url);
		// When Book is already current, selecting it again fires no page change, so Book's
		// onPageSelected is called directly; otherwise the pager's selection change runs the
		// page-selected listeners.
		if (pager.getCurrentItem() == Page.Book.ordinal()) {
			BookTabContent bookPage = (BookTabContent) adapter.getPage(Page.Book.ordinal());
			bookPage.onPageSelected(Page.Book.ordinal());
		} else {
			pager.setCurrentItem(Page.Book.ordinal(), true);
		}
	}

	public void launchBookingUrlFromAlert(String url) {
		// The flag is set before launchBookingUrl stores the URL, and setBookingUrl clears it only
		// when the URL is null.
		launchedFromAlert = true;
		launchBookingUrl(url);
	}
	
	public boolean launchedFromAlert() {
		return launchedFromAlert;
 	}
	
	public void setBookingUrl(String url) {
		bookingUrl = url;
		// Clearing the URL also clears the alert flag, so launchedFromAlert reports true only
		// while a URL from an alert is set.
		if (bookingUrl == null) {
			launchedFromAlert = false;
		}
	}
	
	public String getBookingUrl() {
		return bookingUrl;
	}

	public void createNewAlert(ServiceableLocation origin, ServiceableLocation destination) {
		this.addAlertOrigin = origin;
		this.addAlertDestination = destination;
		// Selects Alerts with animation and runs the alert setup 200 ms later; origin and
		// destination stay in fields until that runnable reads and clears them.
		pager.setCurrentItem(Page.Alerts.ordinal(), true);
		handler.postDelayed(createNewAlert, 200);
	}
	
	private final Runnable createNewAlert = new Runnable() {
		@Override
		public void run() {
			AlertsTabContent alertsPage = (AlertsTabContent) adapter.getPage(Page.Alerts.ordinal());
			alertsPage.onStartCreatingAlert(addAlertOrigin, addAlertDestination);
			alertsPage.launchedFromSpecials(true);
			addAlertOrigin = null;
			addAlertDestination = null;
		}
	};

	public void addPageListener(OnPageSelectedListener listener) {
		// Duplicates are refused, and once onDestroy has nulled the list, adds are ignored.
		if (pageSelectedListeners != null && !pageSelectedListeners.contains(listener)) {
			pageSelectedListeners.add(listener);
		}
	}
	
	public void removePageListeners(OnPageSelectedListener listener) {
		if (pageSelectedListeners != null) {
			// Removes every occurrence, since ArrayList.remove drops only the first match.
			while (pageSelectedListeners.contains(listener)) {
				pageSelectedListeners.remove(listener);
			}
		}
	}
	
	public void addRestartListener(OnRestartListener listener) {
		if (restartListeners != null && !restartListeners.contains(listener)) {
			restartListeners.add(listener);
		}
	}
	
	public void removeRestartListeners(OnRestartListener listener) {
		if (restartListeners != null) {
			while (restartListeners.contains(listener)) {
				restartListeners.remove(listener);
			}
		}
	}

	@Override
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		// Every id, listed or not, is passed on to Dialogs.createDialog.
		switch (id) {
			case Dialogs.DIALOG_NO_INTERNET: {
				dialog = Dialogs.createDialog(this, id);
			} break;
				
			case Dialogs.DIALOG_SERVER_ERROR: {
				dialog = Dialogs.createDialog(this, id);
			} break;

			default:
				dialog = Dialogs.createDialog(this, id);
				break;
		}
		
		return dialog;
	}

	
	/**
	 * Utility that hides the soft keyboard.
	 */
	public void hideKeyboard(Activity activity) {
	    InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE); 
	    View view = activity.getCurrentFocus();
	    // With nothing focused, a new unattached View supplies the token, which is null because
	    // that view is in no window.
	    if (view == null){
	    	view = new View(activity);
	    }
	    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

}
