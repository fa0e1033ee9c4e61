/*
 * Gives Facebook dialog listeners default error and cancel handling that only writes to the log
 * under the class's simple name, leaving completion to each subclass.
 */
package com.fenretra.android.commons;

import android.util.Log;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

/**
 * Dialog listener that only logs errors and cancels; subclasses handle completion.
 */
public abstract class BaseDialogListener implements Facebook.DialogListener {

	private static final String TAG = BaseDialogListener.class.getSimpleName();

	public void onFacebookError(FacebookError e)
	{
		Log.e(TAG, e.getMessage(), e);
	}

	public void onError(DialogError e)
	{
		Log.e(TAG, e.getMessage(), e);
	}

	public void onCancel()
	{
		Log.d(TAG, "Dialog cancelled");
	}
}
