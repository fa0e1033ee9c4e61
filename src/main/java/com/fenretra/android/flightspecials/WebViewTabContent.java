package com.fenretra.android.flightspecials;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.appsee.Appsee;
import com.telmebex.flightspecials.R;

/**
 * Base tab that hosts a WebView in the pager. Subclasses supply the launch URL and the page index,
 * and may supply their own client through getWebViewClient().
 */
public abstract class WebViewTabContent extends VirginSpecialsAbsTabContent implements VirginSpecialsPagerActivity.OnPageSelectedListener {
    public static final String TAG = WebViewTabContent.class.getSimpleName();

    protected static final String URL_VERSION_CODE = "version=1.0";
    protected static final String HEADER_FOOTER_FALSE_CODE = "header=false&footer=false";
    protected static final String TRACK_CODE_FROM_APP = "cmpid=android-specials-app";
    protected static final String TRACK_CODE_FROM_ALERT = "cmpid=android-specials-app-alert";

    protected static final String USER_AGENT_IDENTIFIER = "/FS-android";
    public static final String MSITE_IDENTIFIER = "mobile.airline.example";
    public static final String FULL_SITE_IDENTIFIER = "www.airline.example";
    public static final String FULL_SITE_URL = "https://mobile.airline.example/airline/full.html";
    public static final String NO_HEADER_PARAM = "header=false";

    protected String awaitingLoadUrl;
    protected View loading;

    protected FlightSpecialsClient webviewClient;

    protected WebView webview;

    protected boolean loaded;

    protected WebViewAsyncLoader loader;
    protected String resumeUrl;

    private Handler handler = new Handler();

    private static final long WAIT_TIME = 2000L;
    private static final int MAX_WAIT = 8;
    private int waitCount = 0;
    protected final int pageIndex;
    private Runnable loadAssurance = new Runnable() {
        public void run() {
            if (!finishedLoading) {
                asyncLoad(awaitingLoadUrl);
            }
        }
    };

    /**
     * Stores the page index at construction for convenience.
     *
     * @see WebViewTabContent#getPageIndex()
     */
    public WebViewTabContent() {
        super();
        // getPageIndex() is called from the superclass constructor, before subclass field
        // initializers run. Subclasses must return a value that does not depend on their own
        // instance fields.
        pageIndex = getPageIndex();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Appsee.start(getString(R.string.appsee_api_key));

        webviewClient = getWebViewClient();

        // The resume URL is only restored when present. Otherwise it stays null and onCreateView
        // loads the launch URL instead.
        if (savedInstanceState != null && savedInstanceState.getString("resume") != null) {
            resumeUrl = savedInstanceState.getString("resume");
        }
    }

    /**
     * Handles the WebView back button. If the WebView can go back, it does so,
     * otherwise it triggers the normal action.
     */
    @Override
    public boolean onBackPressed() {
        boolean handled;
        if (webview.canGoBack()) {
            webview.goBack();
            handled = true;
        } else {
            handled = super.onBackPressed();
        }

        return handled;
    }

    /**
     * Loads an url asynchronously
     *
     * @param url the url to load
     */
    protected void asyncLoad(String url) {
        // A null url throws here, before anything is posted.
        final String loadUrl = new String(url);
        Log.i(TAG, "Loading URL: " + loadUrl);

        // Delays the load by posting a runnable to the handler; retries while the activity does not allow loading yet.
        handler.postDelayed(new Runnable() {
            public void run() {
                // With no activity attached, the load is dropped and not retried.
                if (activity != null) {
                    if (!activity.canLoadWebView(pageIndex) && waitCount < MAX_WAIT) {
                        waitCount++;
                        handler.postDelayed(this, (pageIndex * 100));
                    } else {
                        webview.loadUrl(loadUrl);
                        // waitCount is never reset. After the first load, later calls skip the
                        // readiness wait and load after WAIT_TIME.
                        waitCount = MAX_WAIT;
                    }
                }
            }
        }, WAIT_TIME);
    }

    @Override
    public void startLoading(int loadId) {
        super.startLoading(loadId);
        setLoadingFinished();

        if (awaitingLoadUrl != null) {
            asyncLoad(awaitingLoadUrl);
        }
    }

    /**
     * Cancels an ongoing loader
     */
    protected void cancelLoad() {
        if (loader != null) {
            loader.cancel(true);
            loader = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (outState == null) {
            // TODO: verify if bundle should be put later on
            outState = new Bundle();
        }

        // If a resume URL is still pending and no page has loaded, it is saved again so it is not
        // lost. Otherwise the client's last started URL is saved, which is null if no page has
        // started.
        if (loaded || resumeUrl == null) {
            outState.putString("resume", webviewClient.current);
        } else {
            outState.putString("resume", resumeUrl);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each new view starts out not loaded, which affects what onSaveInstanceState saves.
        loaded = false;
        View v = inflater.inflate(R.layout.webview_pages, container, false);

        webview = (WebView) v.findViewById(R.id.webview);

        webview.setClickable(true);
        webview.setEnabled(true);
        webview.setFocusableInTouchMode(true);
        webview.setFocusable(true);

        webview.setWebViewClient(webviewClient);

        // Limits the focus for the webview
        webview.requestFocusFromTouch();
        // Cache and form data are cleared on every view creation, so a recreated tab does not
        // reuse pages or entries from an earlier one.
        webview.clearCache(true);
        webview.setWebViewClient(webviewClient);
        webview.setWebChromeClient(new WebChromeClient());
        webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webview.clearFormData();
        // Appends the app marker to this WebView's default agent, so it is added once per new
        // WebView.
        webview.getSettings().setUserAgentString(webview.getSettings().getUserAgentString() + USER_AGENT_IDENTIFIER);

        webview.requestFocus(View.FOCUS_DOWN);

        // Works around the WebView's focus handling on touch for API levels 7 to 20
        if (Build.VERSION.SDK_INT > 6 && Build.VERSION.SDK_INT < 21) {
            webview.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    boolean imeVisible = imm.isAcceptingText();
                    if (!imeVisible) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                            case MotionEvent.ACTION_UP:
                                // Focus is taken and then dropped only while no input method is
                                // accepting text. Touches during typing leave focus alone.
                                if (!v.hasFocus()) {
                                    v.requestFocus();
                                }
                                v.clearFocus();
                                break;
                        }
                    }
                    // Returning false lets the WebView still receive and handle the touch.
                    return false;
                }
            });
        }

        loading = v.findViewById(R.id.loading_overlay);
        // The overlay stays visible until the client's onPageFinished hides it.
        loading.setVisibility(View.VISIBLE);

        // Paired with removePageListeners in onDestroyView.
        activity.addPageListener(this);

        WebSettings webkitSetting = webview.getSettings();
        webkitSetting.setJavaScriptEnabled(true);
        webkitSetting.setUseWideViewPort(true);
        webkitSetting.setJavaScriptCanOpenWindowsAutomatically(false);
        webkitSetting.setPluginState(WebSettings.PluginState.ON); //Enables the browser to use plugins (video, maps, etc)
        webkitSetting.setDomStorageEnabled(true);

        v.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return false;
            }
        });

        // A resume URL is loaded as saved, without treatUrl, and is used only once.
        if (resumeUrl != null) {
            asyncLoad(resumeUrl);
            resumeUrl = null;
        } else {
            asyncLoad(webviewClient.treatUrl(getLaunchUrl()));
        }

        return v;
    }

    @Override
    public void onDestroyView() {
        activity.removePageListeners(this);
        // Drops pending loads of this web view; a new view posts its own load.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public void onPageSelected(int position) { /* DO NOTHING */ }

    @Override
    public void onPageIdled(int position) { /* DO NOTHING */ }

    /**
     * Returns a FlightSpecialsClient as a default, but can be overwritten, as some webviews
     * require a specific webviewclient for specific behaviours
     *
     * @return FlightSpecialsClient or an extension
     */
    public FlightSpecialsClient getWebViewClient() {

        // Called from onCreate, so the client exists before onCreateView attaches it.
        return new FlightSpecialsClient();
    }

    /**
     * @return the initial launch url of the Webview
     */
    public abstract String getLaunchUrl();

    /**
     * @return the index of the page that contains the WebView
     */
    public abstract int getPageIndex();

    /**
     * <p>
     * The <tt>FlightSpecialsClient</tt> class handles the <tt>WebView</tt> with some
     * <tt>WebViewClient</tt> restrictions.
     * </p>
     * <p>
     * Mainly, it keeps links loading inside the current <tt>WebView</tt>, and uses
     * Android's default browser (or other app) to open full site <tt>URL</tt>s.
     * </p>
     */
    public class FlightSpecialsClient extends WebViewClient {


        /**
         * Last URL whose load started. onSaveInstanceState stores it for restoring the tab.
         */
        public String current = null;

        /**
         * When a page starts loading, save the <tt>URL</tt> to the
         * <tt>current</tt> variable and show the loading progress bar
         *
         * @param view      the webview
         * @param url       the url loading
         * @param favicon   the icon
         */
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Runs for every navigation, including links followed inside the WebView.
            loading.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);

            current = url;
        }

        /**
         * Hides the loading progress bar when the page finishes loading.
         *
         * @param view the webview
         * @param url  the url loaded
         */
        public void onPageFinished(WebView view, String url) {
            loading.setVisibility(View.GONE);
            super.onPageFinished(view, url);
        }

        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.i(TAG, "shouldOverrideUrlLoading: " + url);
            boolean handled;
            // Links on this host are left to the WebView itself, unchanged.
            if (url.startsWith("https://links.airline.example")) {
                handled = false;
            } else if(url.contains(FULL_SITE_IDENTIFIER) || url.equalsIgnoreCase(FULL_SITE_URL)) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(browserIntent);
                handled = true;
            } else {
                // Loading the treated URL and returning true makes every in-app link carry the
                // no-header parameter. treatUrl leaves URLs that already have it unchanged, so the
                // reload does not repeat the append.
                view.loadUrl(treatUrl(url));
                handled = true;
            }

            return handled;
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            // Credentials are supplied only for this exact host.
            if (host.equalsIgnoreCase("mobile-test.airline.example")) {
                try {
                    handler.proceed("USERNAME_PLACEHOLDER", "PASSWORD_PLACEHOLDER");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Checks the url to be loaded for the mobile site and adds the parameter
         * that makes the page load without the header.
         *
         * @param url the url to check
         * @return the url with the no-header parameter where needed
         */
        public String treatUrl(String url) {
            if (url.contains(MSITE_IDENTIFIER) && !url.contains(NO_HEADER_PARAM)) {
                url += getParamPrefix(url) + NO_HEADER_PARAM;
            }
            return url;
        }

        public String getParamPrefix(String url) {
            String prefix = "?";
            // Any "?" in the URL selects "&".
            if (url.contains("?")) {
                prefix = "&";
            }
            return prefix;
        }
    }

    /**
     * Client of the mobile-site pages that add the app's format and tracking codes (Manage and
     * Status), sending mail links to an email app.
     */
    public class AppCodesClient extends FlightSpecialsClient {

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
                try {
                    startActivity(newEmailIntent(activity, mt.getTo()));
                } catch (ActivityNotFoundException e) {
                    // With no email app the mail link does nothing.
                }
                view.reload();
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    /**
     * @return a new Intent with the action to send an email
     */
    public Intent newEmailIntent(Context context, String emailAddress) {
        Intent emailTo = new Intent(Intent.ACTION_SEND);
        emailTo.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
        // The message/rfc822 type narrows the receivers to apps that handle email.
        emailTo.setType("message/rfc822");

        return emailTo;
    }
}
