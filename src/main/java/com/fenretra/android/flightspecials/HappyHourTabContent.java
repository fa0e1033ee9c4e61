/*
 * Supplies one page of the tabbed pager: it loads a fixed happy-hour web page in a WebView. The
 * page asks the site to hide its header and footer. Its WebView client overrides four callbacks,
 * and each one passes straight to FlightSpecialsClient, so behaviour is unchanged from the base
 * client.
 */
package com.fenretra.android.flightspecials;

import android.graphics.Bitmap;
import android.webkit.WebView;

public class HappyHourTabContent extends WebViewTabContent {
    private static final String TAG = HappyHourTabContent.class.getSimpleName();
    public static final String PD_URL = "https://happyhour.airline.example/?header=false&footer=false";
    public static final String UAT_URL = "https://hh-test.vendor.example?header=false&footer=false";
    public static final String TEST_URL = "https://hh-test.vendor.example?header=false&footer=false";
    
    /**
     * The launch URL is fixed to PD_URL; the UAT and test URLs are both defined but not selected
     * here.
     */
    private static final String URL = PD_URL;
    
    @Override
    public int getPageIndex() {
        // Uses the position of HappyHour in the pager's Page enum, so reordering that enum moves
        // this tab.
        return VirginSpecialsPagerActivity.Page.HappyHour.ordinal();
    }

    @Override
    public String getLaunchUrl() {
        return URL;
    }

    @Override
    public FlightSpecialsClient getWebViewClient() {
        // Each override calls only its super method, which keeps the base client's URL treatment
        // and loading decisions.
        return new FlightSpecialsClient() {
            @Override
            public String treatUrl(String url) {
                return super.treatUrl(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        };
    }
}
