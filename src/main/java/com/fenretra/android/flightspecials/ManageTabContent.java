/*
 * A web page tab that opens the booking-management page for the chosen environment and takes the
 * Manage slot of the pager. Its client pauses screen recording while the current URL is a payment
 * page and resumes it for every other URL, before the usual URL handling runs.
 */
package com.fenretra.android.flightspecials;

import com.appsee.Appsee;

/**
 * Web page for managing a booking on the mobile site.
 */
public class ManageTabContent extends WebViewTabContent {

	public static final String PD_URL = "https://mobile.airline.example/airline/manage/index.html";
	public static final String UAT_URL = "https://mobile-test.airline.example/airline-uat/manage/index.html";
	public static final String TEST_URL = "https://mobile-test.airline.example/airline-test/manage/index.html";

	/**
	 * Chooses the environment; point it at UAT_URL or TEST_URL to use those hosts.
	 */
	private static final String URL = PD_URL;

	@Override
	public String getLaunchUrl() {
		return URL;
	}

	@Override
	public int getPageIndex() {
		return VirginSpecialsPagerActivity.Page.Manage.ordinal();
	}

	@Override
	public FlightSpecialsClient getWebViewClient() {
		return new AppCodesClient() {

			@Override
			public String treatUrl(String url) {
				// Recording pauses on payment pages and resumes on all others.
				if (url.contains("/payment.")) {
					Appsee.pause();
				} else {
					Appsee.resume();
				}
				// The parent's treatUrl still runs for every URL, so its result is what the caller
				// gets.
				return super.treatUrl(url);
			}
		};
	}
}
