/*
 * Shows the booking site in the tab's web view. The launch address is the booking URL the activity
 * held at creation, or the production address when it held none; onPageSelected later loads any
 * booking URL the activity holds and clears it. Every address passes through treatUrl, which
 * pauses Appsee on payment pages and adds the header, version and tracking parameters, while
 * mailto links open an email intent.
 */
package com.fenretra.android.flightspecials;

import android.content.Intent;
import android.net.MailTo;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.appsee.Appsee;

public class BookTabContent extends WebViewTabContent {

	public static final String PD_URL ="https://mobile.airline.example/airline/book/index.html?header=false&footer=false&cmpid=android-specials-app&version=1.0";
	public static final String UAT_URL ="https://mobile-test.airline.example/airline-uat/book/index.html?header=false&footer=false&cmpid=android-specials-app&version=1.0";
	public static final String TEST_URL ="https://mobile-test.airline.example/airline-test/book/index.html?header=false&footer=false&cmpid=android-specials-app&version=1.0";

	private static final String URL = PD_URL;
	private static final String TAG = BookTabContent.class.getSimpleName();
	
	private boolean launchedByAlert = false;
	private String alertedUrl = null;
	private String defaultUrl = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(getArguments() != null) {
			launchedByAlert = getArguments().getBoolean("alert");
			alertedUrl = getArguments().getString("url");
		}
		
		defaultUrl = activity.getBookingUrl();
		
            if(defaultUrl != null)
        		resumeUrl = null;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public String getLaunchUrl() {
		return defaultUrl == null ? URL : defaultUrl;
	}
	
	@Override
	public int getPageIndex() {
		return VirginSpecialsPagerActivity.Page.Book.ordinal();
	}
	
	@Override
	public FlightSpecialsClient getWebViewClient() {
		return new FlightSpecialsClient() {
			
			@Override
	        public String treatUrl(String url) {
	        	if(url.contains("/payment.")) {
					Appsee.pause();
				}
				else {
					Appsee.resume();
				}
				
				// Short links are returned untouched, skipping both the added parameters and
				// super.treatUrl.
				if(url.startsWith("https://short.airline.example"))
					return url;
				
				// Each parameter is appended only when absent, so passing an already treated
				// address through again adds nothing.
				if(!url.contains("header=false&footer=false")) {
					url += getParamPrefix(url) + "header=false&footer=false";
				}
				
				if(!url.contains("version=1.0")) {
					url += getParamPrefix(url) + "version=1.0";
				}
				
				// This is a substring match and the alert code contains the plain code, so an
				// address carrying the alert code never gets the plain one added, but one carrying
				// the plain code still gets the alert code when launched from an alert.
				if(!url.contains(getTrackingCode()))
					url += getParamPrefix(url) + getTrackingCode();
				
		        return super.treatUrl(url);
	        }
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.i(TAG, "URL in booking "+ url);
				if(url.startsWith("mailto:")) {
					MailTo mt = MailTo.parse(url);
					Intent emailIntent = newEmailIntent(activity, mt.getTo());
					startActivity(emailIntent);
					view.reload();
					// Returning true stops the web view from loading the mailto address itself.
					return true;
				}
				
				return super.shouldOverrideUrlLoading(view, url);
			}
		};
	}
	
	/**
	 * Used to get the tracking code for url(s) and may be affected by the launch situation 
	 */
	private String getTrackingCode() {
		return launchedByAlert || activity.launchedFromAlert() ? "cmpid=android-specials-app-alert" : "cmpid=android-specials-app";
	}

	@Override
	public void onPageSelected(int position) {
		if(position == getPageIndex()) {
            Log.i(TAG, "BOOK: " + activity.getBookingUrl());
			if(activity.getBookingUrl() != null) {
				webview.loadUrl(webviewClient.treatUrl(activity.getBookingUrl()));
				// Clearing the booking URL makes it load only once; selecting the tab again
				// afterwards loads nothing new.
				activity.setBookingUrl(null);
			}else{
                Log.i(TAG, "BOOK url : "+ getLaunchUrl());
            }
		}
	}

	@Override
	public boolean onBackPressed() {
		Appsee.resume();
		
		// After a special launch, one back press steps the web view back and returns false instead
		// of using the inherited handling.
		if(activity.launchedBySpecial) {
			activity.launchedBySpecial = false;
			webview.goBack();
		}else {
			return super.onBackPressed();
		}
		
		return false;
	}
}
