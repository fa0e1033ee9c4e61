/*
 * Shows the production check-in site in the tab's web view. treatUrl pauses Appsee on the
 * added-extras page and adds the tracking code. shouldOverrideUrlLoading sends mailto links to an
 * email intent and boarding-pass addresses to an ACTION_VIEW intent outside the web view, and
 * passes every other address to the inherited handler with the tracking code added.
 */
package com.fenretra.android.flightspecials;

import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.webkit.WebView;

import com.appsee.Appsee;

public class CheckinTabContent extends WebViewTabContent
{
	private static final String PD_URL = "https://check-in.airline.example/checkin/index.html#/login?version=2.0";

	private static final String URL = PD_URL;
	private static final String TEST_URL = "https://check-testin.airline.example/checkin-test/index.html#/login?version=2.0";
	private static final String UAT_URL = "https://check-testin.airline.example/checkin-test/index.html#/login?version=2.0";
	private static final String TAG = CheckinTabContent.class.getSimpleName();

	private static final String BOARDING_TEST_URL = "https://check-testin.airline.example/checkin-test/CheckInApiIntegration/DisplayBoardingPasses?pnr";

	private static final String BOARDING_URL = "https://check-in.airline.example/checkin/CheckInApiIntegration/DisplayBoardingPasses?pnr";

	@Override
	public String getLaunchUrl() {
		return URL;
	}
	
	@Override
	public int getPageIndex() {
		return VirginSpecialsPagerActivity.Page.CheckIn.ordinal();
	}
	
	@Override
	public FlightSpecialsClient getWebViewClient() {
		return new FlightSpecialsClient() {
			
			@Override
			public String treatUrl(String url) {
				if(url.contains("index.html#/added-extras"))
					Appsee.pause();
				else
					Appsee.resume();
				
				// The tracking code is added only when absent, so a treated address gains no
				// second copy.
				if(!url.contains(getTrackingCode()))
					url += getParamPrefix(url) + getTrackingCode();
		        return super.treatUrl(url);
	        }
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// intercept stays true for the mailto and boarding-pass branches, so only the last
				// branch takes its answer from the inherited handler.
				boolean intercept = true;
				// The test boarding-pass branch requires URL to equal TEST_URL; with URL set to
				// PD_URL, only the production boarding prefix is matched.
				if(url.startsWith("mailto:")) {
					MailTo mt = MailTo.parse(url);
					Intent intent = newEmailIntent(activity, mt.getTo());
					startActivity(intent);
					view.reload();
				}else if(URL.equals(TEST_URL) && url.startsWith(BOARDING_TEST_URL)) {
					// Boarding passes open outside the web view
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} else if(url.startsWith(BOARDING_URL)) {
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} else
					intercept = super.shouldOverrideUrlLoading(view, url.contains(getTrackingCode()) ? url : url + getParamPrefix(url) + getTrackingCode());
				return intercept;
			}
		};
	}

	/**
	 * Used to get the tracking code for url(s)
	 */
	private String getTrackingCode() {
		return "cmpid=android-specials-app";
	}
}
