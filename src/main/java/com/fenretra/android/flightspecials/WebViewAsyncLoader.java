package com.fenretra.android.flightspecials;

import android.os.AsyncTask;
import android.webkit.WebView;

public class WebViewAsyncLoader extends AsyncTask<String, Void, Void> {
	private static final String TAG = WebViewAsyncLoader.class.getSimpleName();

	private final WebView webview;
	
	public WebViewAsyncLoader(WebView webview) {
		this.webview = webview;
	}	
	
	@Override
	protected Void doInBackground(String... params) {
		webview.loadUrl(params[0]);
		return null;
	}
	
	@Override
	protected void onCancelled() {
		webview.stopLoading();
		super.onCancelled();
	}
}
