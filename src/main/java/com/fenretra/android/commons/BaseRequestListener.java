/*
 * Default failure callbacks for asynchronous Facebook requests: every failure kind is logged as an
 * error with its stack trace, and the request's state object is ignored. The class is abstract and
 * implements no completion callback here, so each concrete listener must handle the response
 * itself.
 */
package com.fenretra.android.commons;

import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Request listener that only logs failures; subclasses handle the response.
 */
public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {

	private static final String TAG = BaseRequestListener.class.getSimpleName();

	public void onFacebookError(FacebookError e, final Object state)
	{
		Log.e(TAG, e.getMessage(), e);
	}

	public void onFileNotFoundException(FileNotFoundException e, final Object state)
	{
		Log.e(TAG, e.getMessage(), e);
	}

	public void onIOException(IOException e, final Object state)
	{
		Log.e(TAG, e.getMessage(), e);
	}

	public void onMalformedURLException(MalformedURLException e, final Object state)
	{
		Log.e(TAG, e.getMessage(), e);
	}
}
