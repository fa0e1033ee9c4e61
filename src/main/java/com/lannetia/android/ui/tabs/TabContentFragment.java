/*
 * Base fragment for tab content that may handle touches forwarded by the activity. It shows at
 * most one dialog at a time under a fixed tag.
 */
package com.lannetia.android.ui.tabs;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;

public class TabContentFragment extends Fragment {
	
	protected static final String DIALOG_TAG = "tab_content_dialog_tag";
	
	public boolean onTouchEvent(MotionEvent e) {
		// False lets the activity handle the touch; subclasses return true to consume it.
		return false;
	}
	
	protected void showDialog(int dialogId) {
		DialogFragment f = onCreateDialog(dialogId);
		if (f != null) {
		    
		    FragmentTransaction ft = getFragmentManager().beginTransaction();
		    Fragment prev = getFragmentManager().findFragmentByTag(DIALOG_TAG);
		    // A dialog already under the tag is removed in the same transaction, so the new one
		    // replaces it.
		    if (prev != null) {
		        ft.remove(prev);
		    }
		    f.show(ft, DIALOG_TAG);
		}
	}
	
	protected void dismissDialog(int dialogId) {
	    FragmentTransaction ft = getFragmentManager().beginTransaction();
	    // Removes whichever dialog holds DIALOG_TAG and runs the transaction at once.
	    Fragment prev = getFragmentManager().findFragmentByTag(DIALOG_TAG);
	    if (prev != null) {
	        ft.remove(prev);
	    }
	    ft.commit();
	    getFragmentManager().executePendingTransactions();
	}
	
	protected DialogFragment onCreateDialog(int dialogId) {
		return null;
	}
}
