/*
 * Shows a full-screen translucent dialog whose WebView loads Twitter's web tweet intent with the
 * message filled in. The inner WebViewClient watches each URL through handleUrl. It closes the
 * dialog on the completion page and sends sign-up and support pages to an outside viewer. Two
 * shared flags follow an update page, then a session page, then the update page again, and on that
 * last step the saved shareUrl is reloaded. A progress dialog is shown while ordinary pages load
 * and is dismissed when they finish.
 */
package com.lannetia.android.twitter.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telmebex.flightspecials.R;

public class TwitterShareDialog extends Dialog {

	private static final String TAG = TwitterShareDialog.class.getSimpleName();

	private static final String POST_LINK = "https://twitter.com/intent/tweet?status=%s";

	private static final String COMPLETE_URL = "https://twitter.com/intent/tweet/complete";
	private static final String UPDATE_URL = "https://api.twitter.com/intent/tweet/update";
	private static final String SESSION_URL = "https://api.twitter.com/intent/session";

	private static final String UPDATE_POST_URL = "https://api.twitter.com/intent/tweet/update/?status=%s";
	private static final String SIGN_UP_URL = "https://api.twitter.com/signup?context=webintent";

	private static final String SUPPORT_URL = "https://support.twitter.com/";

	private ProgressDialog progressDialog;
	private View contentView;
	private WebView shareWebView;
	private String message;
	private String shareUrl;
	/**
	 * Set when the update URL is visited, and cleared by any other URL.
	 */
	private boolean tweetRequiresUpdate = false;
	/**
	 * Set when the session URL directly follows an update. The next update URL then reloads
	 * shareUrl and resets both flags.
	 */
	private boolean loggedOutOnUpdate = false;

	public TwitterShareDialog(Context context, String message) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);

		this.message = message;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		// Created before any page loads, because onPageStarted and onPageFinished both use it.
		progressDialog = new ProgressDialog(getContext());
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.setMessage("Loading...");

		contentView = LayoutInflater.from(getContext()).inflate(R.layout.twitter_share_dialog, null);
		shareWebView = (WebView) contentView.findViewById(R.id.webview);
		shareWebView.setWebViewClient(new TwitterShareWebViewClient());
		setWebSettings(shareWebView.getSettings());
		addContentView(this.contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

		// The message is encoded into the status parameter. The URL is kept for a reload after
		// login.
		shareUrl = String.format(POST_LINK, Uri.encode(message));
		shareWebView.loadUrl(shareUrl);
	}

	private void setWebSettings(WebSettings settings) {
		settings.setSupportZoom(false);
		settings.setBuiltInZoomControls(false);
		settings.setUseWideViewPort(true);
		settings.setJavaScriptEnabled(true);
		settings.setLoadWithOverviewMode(true);
		settings.setLoadsImagesAutomatically(true);
		settings.setDomStorageEnabled(true);

	}

	private class TwitterShareWebViewClient extends WebViewClient {

		private final String TAG = TwitterShareWebViewClient.class.getSimpleName();

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.i(TAG, "URL: " + url);
			// Always returns true. A URL that isn't handled is loaded into this same WebView by
			// hand.
			if (!handleUrl(view, url)) {
				view.loadUrl(url);
			}

			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// handleUrl runs here as well as in shouldOverrideUrlLoading, so one URL can pass
			// through it twice. Handled URLs never show the progress dialog.
			if (!handleUrl(view, url)) {
				super.onPageStarted(view, url, favicon);
				progressDialog.show();
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			progressDialog.dismiss();
			view.forceLayout();
		}

		/**
		 * Returns true when the URL was consumed: the dialog closed, the page opened outside, or
		 * shareUrl reloaded. It returns false to let the WebView load normally.
		 */
		private boolean handleUrl(WebView view, String url) {
			boolean handled = true;
			if (url.startsWith(COMPLETE_URL)) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				view.stopLoading();
				TwitterShareDialog.this.dismiss();
			} else if (url.equalsIgnoreCase(SIGN_UP_URL) || url.startsWith(SUPPORT_URL)) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				getContext().startActivity(intent);
			} else {

				// Example trace: update (not logged out) sets tweetRequiresUpdate. Session then
				// sets loggedOutOnUpdate, and the check below clears tweetRequiresUpdate. The next
				// update reloads shareUrl and resets both flags.
				if (url.equalsIgnoreCase(UPDATE_URL)) {
					if (loggedOutOnUpdate) {
						view.loadUrl(shareUrl);

						tweetRequiresUpdate = loggedOutOnUpdate = false;

						return handled;
					} else {
						tweetRequiresUpdate = true;
					}
				} else if (url.equalsIgnoreCase(SESSION_URL)) {
					if (tweetRequiresUpdate) {
						loggedOutOnUpdate = true;
					}
				}

				// Any URL other than update clears the flag, so a session page counts only if it
				// comes straight after an update.
				if (!url.equalsIgnoreCase(UPDATE_URL)) {
					tweetRequiresUpdate = false;
				}

				handled = false;
			}

			return handled;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			super.onReceivedSslError(view, handler, error);
		}

	}
}
