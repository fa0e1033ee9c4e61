/*
 * Abstract tab that inflates two views, a bar icon and a view icon. Both get the subclass's image
 * and label and are tagged with getTag(). onCreate must run before the icons are used. The content
 * fragment is stored by onCreateTabContent, which the activity calls on first selection; the
 * activity may also set it to a fragment found by tag.
 */
package com.lannetia.android.ui.tabs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telmebex.flightspecials.R;

public abstract class Tab {

	protected static final int DEFAULT_TAB_LAYOUT_RES_ID = R.layout.tab;

	protected static final int DEFAULT_TAB_ICON_RES_ID = R.id.tabicon;

	protected static final int DEFAULT_TAB_LABEL_RES_ID = R.id.tablabel;

	protected static final int DEFAULT_VIEW_LAYOUT_RES_ID = R.layout.view;

	protected static final int DEFAULT_VIEW_ICON_RES_ID = R.id.viewicon;

	protected static final int DEFAULT_VIEW_LABEL_RES_ID = R.id.viewlabel;

	/**
	 * Null until onCreateTabContent runs or the activity restores it by tag.
	 */
	protected TabContentFragment tabContent;

	protected View tabIcon;

	protected View viewIcon;

	private boolean isStaticTab = false;

	private boolean isAttachedToBar = false;

	protected abstract int getTabIconResourceId();
	
	protected abstract int getViewIconResourceId();
	
	protected abstract TabContentFragment createTabContent(Context context, Bundle savedInstanceState);
	
	protected abstract String getTag();
	
	protected abstract String getTabLabel();

	/**
	 * The tag set here lets the activity map a clicked icon back to this tab. onTabCreated runs
	 * after both icons exist.
	 */
	public final Tab onCreate(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		tabIcon = createTabIcon(inflater);
		if (tabIcon != null) {
			tabIcon.setTag(getTag());
		}
		viewIcon = createViewIcon(inflater);
		if (viewIcon != null) {
			viewIcon.setTag(getTag());
		}
		onTabCreated(context);
		return this;
	}

	protected void onTabCreated(Context context) {
		// no-op here - used for any specific on-created operations required
	}

	protected View createTabIcon(LayoutInflater inflater) {
		// Inflated without a parent, so the bar supplies layout params when the icon is added.
		View v = inflater.inflate(DEFAULT_TAB_LAYOUT_RES_ID, null);
		ImageView tabI = (ImageView) v.findViewById(DEFAULT_TAB_ICON_RES_ID);
		tabI.setImageResource(getTabIconResourceId());
		TextView tabT = (TextView) v.findViewById(DEFAULT_TAB_LABEL_RES_ID);
		tabT.setText(getTabLabel());

		return v;
	}

	protected View createViewIcon(LayoutInflater inflater) {
		View v = inflater.inflate(DEFAULT_VIEW_LAYOUT_RES_ID, null);
		ImageView viewI = (ImageView) v.findViewById(DEFAULT_VIEW_ICON_RES_ID);
		viewI.setImageResource(getViewIconResourceId());
		TextView viewT = (TextView) v.findViewById(DEFAULT_VIEW_LABEL_RES_ID);
		viewT.setText(getTabLabel());

		return v;
	}

	public View getTabIcon() {
		return tabIcon;
	}

	public View getViewIcon() {
		return viewIcon;
	}

	public TabContentFragment getTabContent() {
		return tabContent;
	}

	public void setStaticTab(boolean value) {
		isStaticTab = value;
	}

	public boolean isStaticTab() {
		return isStaticTab;
	}

	public void setAttachedToBar(boolean value) {
		isAttachedToBar = value;
	}

	public boolean isAttachedToBar() {
		return isAttachedToBar;
	}

	public TabContentFragment onCreateTabContent(FragmentActivity context, Bundle savedInstanceState) {
		// Each call builds a new fragment and replaces the stored one.
		tabContent = createTabContent(context, savedInstanceState);
		return tabContent;
	}
}
