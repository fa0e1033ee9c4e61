/*
 * Lets subclasses build their dialog from a no-argument onCreateDialog; the Bundle variant ignores
 * saved state and delegates to it.
 */
package com.lannetia.android.ui.tabs;

import android.app.Dialog;
import android.os.Bundle;

public abstract class DialogFragment extends android.support.v4.app.DialogFragment {

	public abstract Dialog onCreateDialog();

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return onCreateDialog();
	}	
}
