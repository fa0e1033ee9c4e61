/*
 * EditableTab subclass describing a "Flight Status" tab through the hooks it overrides. On
 * creation it is neither attached to the bar nor static. It has no small icon, and the large
 * flight-status icon doubles as its edit-state drawable. createTabContent builds the nested
 * FlightStatusTabContent fragment with the passed params, and that fragment fills a placeholder
 * layout's label with its own class name.
 */
package com.fenretra.android.flightspecials.oldclasses;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannetia.android.ui.tabs.EditableTab;
import com.lannetia.android.ui.tabs.TabContentFragment;
import com.telmebex.flightspecials.R;

/**
 * A "Flight Status" tab whose content is a placeholder label.
 * 
 */
public class VirginFlightStatusTab extends EditableTab {
	
	private static final String TAG = VirginFlightStatusTab.class.getSimpleName();
	
	@Override
	protected void onTabCreated(Context context) {
		super.onTabCreated(context);
		
		setAttachedToBar(false);
		setStaticTab(false);
	}
	
	@Override
	protected String getTag() {
		return TAG;
	}

	@Override
	protected String getTabLabel() {
		return "Flight Status";
	}
	
	@Override
	protected int getTabIconResourceId() {
		// Returns 0, which is never a valid resource id, so the tab has no small icon.
		return 0;
	}
	
	@Override
	protected int getViewIconResourceId() {
		return R.drawable.flightstatus_icon_large;
	}
	
	@Override
	public int getEditStateDrawableResId() {
		return getViewIconResourceId();
	}

	@Override
	protected TabContentFragment createTabContent(Context context, Bundle params) {
		// Reflective creation by class name requires FlightStatusTabContent to stay a public
		// static class with a public no-argument constructor.
		return (TabContentFragment) Fragment.instantiate(context, FlightStatusTabContent.class.getName(), params);
	}
	
	public static class FlightStatusTabContent extends TabContentFragment {
		private static final String TAG = FlightStatusTabContent.class.getSimpleName();
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View contentView = inflater.inflate(R.layout.dummy_layout, null);
			TextView label = (TextView) contentView.findViewById(R.id.label);
			label.setText(TAG);
			return contentView;
		}
		
	}

}
