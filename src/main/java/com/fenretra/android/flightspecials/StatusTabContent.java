/*
 * A web page tab that opens the flight-status page for the chosen environment, takes the Status
 * slot of the pager, and loads pages through a plain AppCodesClient with no per-URL handling of
 * its own.
 */
package com.fenretra.android.flightspecials;

/**
 * Web page showing flight status on the mobile site.
 */
public class StatusTabContent extends WebViewTabContent {

	public static final String PD_URL = "https://mobile.airline.example/airline/status/index.html";
	public static final String UAT_URL = "https://mobile-test.airline.example/airline-uat/status/index.html";
	public static final String TEST_URL = "https://mobile-test.airline.example/airline-test/status/index.html";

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
		// The index is the enum's ordinal, so reordering Page changes which slot this tab takes.
		return VirginSpecialsPagerActivity.Page.Status.ordinal();
	}

	@Override
	public FlightSpecialsClient getWebViewClient() {
		return new AppCodesClient();
	}
}
