/*
 * Stand-in for the old Facebook Android SDK's request runner, which no registry here serves.
 * The Graph API cannot be reached, so every request answers onIOException.
 */
package com.facebook.android;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import android.content.Context;
import android.os.Bundle;

/**
 * Unlike the SDK's runner, which calls listeners from a new background thread, this stub calls
 * them at once on the caller's thread.
 */
public class AsyncFacebookRunner {

	private final Facebook facebook;

	public AsyncFacebookRunner(Facebook facebook) {
		this.facebook = facebook;
	}

	public interface RequestListener {
		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);

		void onFileNotFoundException(FileNotFoundException e, Object state);

		void onMalformedURLException(MalformedURLException e, Object state);

		void onFacebookError(FacebookError e, Object state);
	}

	public void logout(Context context, RequestListener listener) {
		try {
			listener.onComplete(facebook.logout(context), null);
		} catch (IOException e) {
			listener.onIOException(e, null);
		}
	}

	public void request(String graphPath, RequestListener listener) {
		request(graphPath, new Bundle(), "GET", listener, null);
	}

	public void request(String graphPath, Bundle parameters, String httpMethod, RequestListener listener,
			Object state) {
		listener.onIOException(new IOException("Facebook is not reachable"), state);
	}
}
