/*
 * Fixed "More" tab, marked attached and static once created. It can show another tab's content in
 * the shared area as a back-stack entry, so Back pops that transaction. Unlike setTabSelected,
 * setContent detaches nothing first.
 */
package com.lannetia.android.ui.tabs;

import android.content.Context;
import android.support.v4.app.FragmentTransaction;

public abstract class MoreTab extends Tab {


	private static final String TAG = MoreTab.class.getSimpleName();

	@Override
	protected void onTabCreated(Context context) {
		setAttachedToBar(true);
		setStaticTab(true);
	}

	@Override
	protected String getTag() {
		return TAG;
	}
	
	@Override
	protected String getTabLabel() {
		return "More";
	}

	public void setContent(FragmentTabActivity activity, Tab ct) {
		FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
		if (ct != null) {
			if (ct.getTabContent() == null) {
				ft.add(activity.getContentResId(), ct.onCreateTabContent(activity, null), ct.getTag());
			}
			else {
				ft.attach(ct.getTabContent());
			}
		}
		// The entry is named by this tab's tag.
		ft.addToBackStack(getTag());
		ft.commit();

		activity.getSupportFragmentManager().executePendingTransactions();
	}
}
