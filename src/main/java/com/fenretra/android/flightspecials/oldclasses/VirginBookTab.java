/*
 * EditableTab subclass that defines a "Book" tab by overriding its hooks. On creation the tab is
 * marked as not attached to the bar and not static. It has no small tab icon, and its large book
 * icon also serves the edit state. createTabContent builds the nested BookTabContent fragment with
 * the given params, and that fragment shows a placeholder layout labelled with its own class name.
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
 * A "Book" tab whose content is a placeholder label.
 * 
 */
public class VirginBookTab extends EditableTab {
	
	private static final String TAG = VirginBookTab.class.getSimpleName();
	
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
		return "Book";
	}
	
	@Override
	protected int getTabIconResourceId() {
		// 0 is not a valid resource id, so no small tab icon is supplied.
		return 0;
	}
	
	@Override
	protected int getViewIconResourceId() {
		return R.drawable.book_icon_large;
	}
	
	@Override
	public int getEditStateDrawableResId() {
		return getViewIconResourceId();
	}

	@Override
	protected TabContentFragment createTabContent(Context context, Bundle params) {
		// Fragment.instantiate creates the class by name through reflection, so BookTabContent
		// must stay public and static with a public no-argument constructor.
		return (TabContentFragment) Fragment.instantiate(context, BookTabContent.class.getName(), params);
	}
	
	public static class BookTabContent extends TabContentFragment {
		
		private static final String TAG = BookTabContent.class.getSimpleName();
		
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
