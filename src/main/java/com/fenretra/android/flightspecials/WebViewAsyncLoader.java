/*
 * Passes a URL through an AsyncTask so the WebView loads it on the main thread in onPostExecute:
 * doInBackground just returns the first parameter, and if the task is cancelled, onCancelled stops
 * any load instead.
 */
package com.fenretra.android.flightspecials;

import android.os.AsyncTask;
import android.webkit.WebView;

public class WebViewAsyncLoader extends AsyncTask<String, Void, String> {
	private static final String TAG = WebViewAsyncLoader.class.getSimpleName();

	private final WebView webview;
	
	public WebViewAsyncLoader(WebView webview) {
		this.webview = webview;
	}	
	
	@Override
	protected String doInBackground(String... params) {
		return params[0];
	}
	
	@Override
	protected void onPostExecute(String url) {
		// The WebView takes calls only on the main thread.
		webview.loadUrl(url);
	}
	
	@Override
	protected void onCancelled() {
		webview.stopLoading();
		super.onCancelled();
	}
}
