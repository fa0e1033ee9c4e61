/*
 * Shows the page named by the launching intent's "url" extra in a full-screen WebView, with an
 * indeterminate spinner until a page finishes loading. Links the page follows are loaded in the
 * same WebView with header=false added to their query, mailto links are handed to an email app,
 * and back walks the WebView's history before it leaves the activity. Without a url extra the
 * activity finishes at once.
 */
package com.fenretra.android.flightspecials;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.appsee.Appsee;
import com.telmebex.flightspecials.R;

public class WebViewDialogActivity extends Activity {
	private static final String REMOVE_HEADER = "header=false";
	
	protected static final String TAG = WebViewDialogActivity.class.getSimpleName();
	
	private WebView webview;
	private ProgressBar progress;
	private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		Appsee.start(getString(R.string.appsee_api_key));

        // Window features must be requested before any content view is set, and setContentView is
        // called further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
       
        url = getIntent().getStringExtra("url");
		if (url == null) {
			finish();
		} else {
			progress = new ProgressBar(this);
	        progress.setIndeterminate(true);
	        
	        webview = new WebView(this);
	        webview.setWebChromeClient(new WebChromeClient());
	        WebSettings settings = webview.getSettings();
	
			settings.setJavaScriptEnabled(true);
			settings.setPluginState(PluginState.ON);
			settings.setJavaScriptCanOpenWindowsAutomatically(true);
			settings.setDomStorageEnabled(true);
			settings.setAllowFileAccess(true);
	        webview.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                	Log.i(TAG, "URL: " + url);
                	// MailTo.parse pulls the recipient out of the link, and only that address goes
                	// into the send intent.
                	if (url.startsWith("mailto:")) {
                		MailTo mt = MailTo.parse(url);
        		        Intent i = newEmailIntent(WebViewDialogActivity.this, mt.getTo());
        		        try {
        		        	startActivity(i);
        		        } catch (ActivityNotFoundException e) {
        		        	// With no email app the mail link does nothing.
        		        }
        		        view.reload();
            		} else {
            			// The marker is added only if absent: "page" becomes "page?header=false",
            			// "page?a=1" becomes "page?a=1&header=false", and a URL that already
            			// contains the marker loads as it is. The first URL, loaded in onCreate,
            			// is not rewritten.
            			if (!url.contains(REMOVE_HEADER)) {
            				if (!url.contains("?")) {
                				webview.loadUrl(url + "?" + REMOVE_HEADER);
                			} else {
                				webview.loadUrl(url + "&" + REMOVE_HEADER);
                			}
            			} else {
            				webview.loadUrl(url);
            			}
            		}
                    // Returning true stops the WebView from loading the original URL itself; the
                    // explicit loadUrl calls above do the loading.
                    return true;
                }
                @Override  
                public void onPageFinished(WebView view, String url) {
                    // Every finished page swaps the content to the WebView and stretches the
                    // window to full size, so the spinner shows only before the first page
                    // finishes.
                    progress.setVisibility(View.GONE);
                    super.onPageFinished(view, url);
                    setContentView(webview);
                    getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                }  
            });
	        
	        webview.loadUrl(url);
	        setContentView(progress);
		}
    }
    
    public Intent newEmailIntent(Context context, String address) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ address });
        // The message/rfc822 type aims the send intent at apps that handle email messages.
        intent.setType("message/rfc822");
        return intent;
    }
    
    @Override
	public void onBackPressed() {
    	// Back first steps through the WebView's own history and leaves the activity only when
    	// there is no earlier page.
    	if (webview.canGoBack()) {
    		webview.goBack();
    	} else {
        	super.onBackPressed();
        }
    }
}
