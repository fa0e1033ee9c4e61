package com.fenretra.android.flightspecials;

import android.content.Intent;
import android.net.MailTo;
import android.webkit.WebView;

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
		return VirginSpecialsPagerActivity.Page.Status.ordinal();
	}

	@Override
	public FlightSpecialsClient getWebViewClient() {
		return new FlightSpecialsClient() {

			@Override
			public String treatUrl(String url) {
				// Each code is appended only when absent, so treating a URL twice adds nothing.
				if (!url.contains(HEADER_FOOTER_FALSE_CODE)) {
					url += getParamPrefix(url) + HEADER_FOOTER_FALSE_CODE;
				}
				if (!url.contains(URL_VERSION_CODE)) {
					url += getParamPrefix(url) + URL_VERSION_CODE;
				}
				if (!url.contains(TRACK_CODE_FROM_APP)) {
					url += getParamPrefix(url) + TRACK_CODE_FROM_APP;
				}
				return super.treatUrl(url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Mail links go to an email app; reload keeps the current page in the web view.
				if (url.startsWith("mailto:")) {
					MailTo mt = MailTo.parse(url);
					Intent emailIntent = newEmailIntent(activity, mt.getTo());
					startActivity(emailIntent);
					view.reload();
					return true;
				}
				return super.shouldOverrideUrlLoading(view, url);
			}
		};
	}
}
