/*
 * When created, loads the drawable whose resource id the subclass gives and keeps it for the edit
 * state. A null result is only logged.
 */
package com.lannetia.android.ui.tabs;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;

public abstract class EditableTab extends Tab {

	private static final String TAG = EditableTab.class.getSimpleName();
	private Drawable editStateDrawable;

	public Drawable getEditStateDrawable() {
		return editStateDrawable;
	}

	@Override
	protected void onTabCreated(Context context) {
		Resources r = context.getResources();
		editStateDrawable = r.getDrawable(getEditStateDrawableResId());
		if(editStateDrawable == null)
		{
			Log.i(TAG, "The EditStateDrawable is NULL");
		}
		else 
		{
			Log.i(TAG, "EditStateDrawable is NOTNULL");
		}
	}
	
	

	public abstract int getEditStateDrawableResId();
}
