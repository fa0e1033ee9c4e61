/*
 * Base activity that shows a bar of tab icons above one content area and swaps each tab's content
 * as a support-library fragment. onCreate sets the layout, finds the bar, then builds a tab from
 * each class in getTabClasses. Each tab is keyed in the tabs map by its tag, and its icon goes
 * into the bar while slots remain. Icons carry the tab's tag, so clicks and selection resolve a
 * view to its Tab through the map. Subclasses change layout ids, tab count and an optional fixed
 * More tab by overriding the getters.
 */
package com.lannetia.android.ui.tabs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.telmebex.flightspecials.R;

import java.util.HashMap;
import java.util.Map;

public abstract class FragmentTabActivity extends FragmentActivity implements View.OnClickListener {

	private static final String TAG = FragmentTabActivity.class.getSimpleName();

	public static final int DEFAULT_CONTENT_RES_ID = R.id.tabcontent;

	public static final int DEFAULT_TAB_BAR_RES_ID = R.id.tabs;

	public static final int DEFAULT_ACTIVITY_LAYOUT = R.layout.tab_activity;

	public static final int DEFAULT_MAX_TABS_IN_BAR = 5;
	
	/**
	 * Tab whose content is shown; null until the first selection.
	 */
	protected Tab currentTab = null;

	private LinearLayout tabsLayout;

	private MoreTab moreTab;

	/**
	 * Keyed by each tab's getTag(), so a later tab with the same tag replaces an earlier one.
	 */
	protected final HashMap<String, Tab> tabs = new HashMap<String, Tab>();

	/**
	 * Each class needs an accessible no-argument constructor for newInstance; otherwise createTabs
	 * prints the exception and skips that class.
	 */
	protected abstract Class<Tab>[] getTabClasses();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before setTabsLayout looks up the bar, and createTabs needs the
		// bar.
		setContentView(getActivityLayout());

		setTabsLayout(getTabsLayoutResId());

		createTabs();
	}

	@Override
	public void onClick(View v) {

		setTabSelected(v);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The current content fragment sees the touch first; the default handling runs only if it
		// returns false.
		if (currentTab == null || !currentTab.getTabContent().onTouchEvent(event)) {
			return super.onTouchEvent(event);
		}
		return true;
	}
	
	protected void createTabs() {
		for (Class<Tab> clazz : getTabClasses()) {
			Tab tab;
			try {
				tab = clazz.newInstance().onCreate(this);
				Log.i(TAG, "Created " + tab.getTabLabel() + " Tab");
				tabs.put(tab.getTag(), tab);

				// When a More tab is enabled, a slot is kept back for it, so with the default
				// maximum of 5 only four regular icons fit and the rest go to
				// processUnattachedTab.
				if (tab.isAttachedToBar() && getAvailableTabSlots() > 0) {
					addTabIconToBar(tab.getTabIcon());
				}
				else {
					processUnattachedTab(tab);
				}
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			}
		}
		// The More tab is added after the regular tabs, so its icon is last in the bar.
		if (includeStaticMoreTab()) {
			Tab tab = getStaticMoreTab().onCreate(this);
			tabs.put(tab.getTag(), tab);
			addTabIconToBar(tab.getTabIcon());
		}
		// getChildAt returns null for an empty bar, so nothing is selected then.
		if (getTabIcon(0)!= null) {
			setTabSelected(getTabIcon(0));
		}
	}

	public Map<String, Tab> getTabs() {
		return tabs;
	}
	
	// this is only here so subclasses can have a hook to be able to manage a tab that is not attached the bar
	protected void processUnattachedTab(Tab t) {
	}

	protected void addTabIconToBar(View tabIcon, int index) {
		tabsLayout.addView(tabIcon, index);
		tabIcon.setOnClickListener(this);
		if (tabs.containsKey(tabIcon.getTag())) {
			tabs.get(tabIcon.getTag()).setAttachedToBar(true);
		}
		// After addView the icon holds the bar's LinearLayout params, so the cast holds; weight 1
		// gives each icon an equal share of the bar.
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tabIcon.getLayoutParams();
		layoutParams.weight = 1;
		tabIcon.setLayoutParams(layoutParams);
	}
	
	protected void addTabIconToBar(View tabIcon) {
		if (tabIcon == null) {
			Log.i(TAG, "addTabIconToBar: tabIcon is NULL");
		}

		tabsLayout.addView(tabIcon);
		tabIcon.setOnClickListener(this);
		if (tabs.containsKey(tabIcon.getTag())) {
			tabs.get(tabIcon.getTag()).setAttachedToBar(true);
		}
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tabIcon.getLayoutParams();
		layoutParams.weight = 1;
		tabIcon.setLayoutParams(layoutParams);
	}
	
	protected void removeTabIconFromBar(View tabIcon) {
		// Only an icon that is currently in the bar is removed and loses its click listener.
		if (tabIcon != null && tabsLayout.indexOfChild(tabIcon) != -1) {
			tabsLayout.removeView(tabIcon);
			tabIcon.setOnClickListener(null);
			if (tabs.containsKey(tabIcon.getTag())) {
				tabs.get(tabIcon.getTag()).setAttachedToBar(false);
			}
		}
	}

	protected View getTabIcon(int index) {
		return tabsLayout.getChildAt(index);
	}

	protected void setTabsLayout(int layoutId) {
		tabsLayout = (LinearLayout) findViewById(layoutId);

		if (tabsLayout == null) {
			Log.i(TAG, "tabsLayout IS NULL");
		}
	}

	protected LinearLayout getTabsLayout() {
		return tabsLayout;
	}

	public void setTabSelected(View tabIcon) {
		setTabSelected((String)tabIcon.getTag());
	}
	
	public void setTabSelected(String tag) {
		// Reselecting the current tab does nothing.
		if (currentTab == null || !(currentTab.getTag().equals(tag))) {
			FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
			if (currentTab != null) {
				currentTab.getTabIcon().setSelected(false);
				if (currentTab.getTabContent() != null) {
					ft.detach(currentTab.getTabContent());
				}
			} else {
				// After a recreation the fragment manager has restored the content shown before.
				Fragment restored = getSupportFragmentManager().findFragmentById(getContentResId());
				if (restored != null) {
					ft.detach(restored);
				}
			}
			Tab ct = tabs.get(tag);
			if (ct != null) {
				ct.getTabIcon().setSelected(true);
				if (ct.getTabContent() == null) {
					// After a recreation the Tab objects are new and hold no fragment, so the one
					// the fragment manager kept under the tab's tag is reused.
					ct.tabContent = (TabContentFragment) getSupportFragmentManager().findFragmentByTag(ct.getTag());
				}
				if (ct.getTabContent() == null) {
					// The first selection creates the content under the tab's tag; later ones,
					// and the first after a recreation, reattach it.
					ft.add(getContentResId(), ct.onCreateTabContent(this, null), ct.getTag());
				}
				else {
					ft.attach(ct.getTabContent());
				}
			}
	    	
			// An unknown tag leaves currentTab null, with the old content detached and nothing
			// shown.
			currentTab = ct;

			ft.commit();
			// Runs the commit at once, so the new content is in place when this returns.
			getSupportFragmentManager().executePendingTransactions();
		}
	}

	public void setTabContent(FragmentTransaction ft, Tab ct) {
		// empty by default; subclasses may override
	}

	/**
	 * Example with a maximum of 5 and a More tab: an empty bar gives 4. Three regular icons count
	 * as 4, leaving 1. Once the More icon is last, the count is used as it is.
	 */
	public int getAvailableTabSlots() {
		int tabCount = tabsLayout.getChildCount();
		if (tabCount >= getMaxTabs()) {
			return 0;
		}
		else if (includeStaticMoreTab()) {
			if (tabCount == 0) {
				return getMaxTabs() - 1;
			}
			String tabTag = (String) tabsLayout.getChildAt(tabCount-1).getTag();
			if (!(tabs.get(tabTag) instanceof MoreTab)) {
				tabCount += 1;
			}
		}
		return getMaxTabs() - tabCount;
	}

	public Tab getTab(Object tag) {
		return tabs.get(tag);
	}

	/**
	 * True counts bar children, the More icon included; false counts every tab in the map.
	 */
	public int getTabCount(boolean attachedToBar) {
		int count = 0;
		if (attachedToBar) {
			if (tabsLayout != null) {
				count = tabsLayout.getChildCount();
			}
		}
		else {
			if (tabs != null) {
				count = tabs.size();
			}
		}
		return count;
	}
    
    protected boolean includeStaticMoreTab() {
    	return false;
    }
    
    protected MoreTab getStaticMoreTab() {
    	// Created on first request and cached afterwards.
    	if (moreTab == null) {
    		moreTab = onCreateMoreTab(this);
    	}
    	return moreTab;
    }
	
	protected MoreTab onCreateMoreTab(Context context) {
		return null;
	}
    
	public int getMaxTabs() {
		return DEFAULT_MAX_TABS_IN_BAR;
	}

	protected int getContentResId() {
		return DEFAULT_CONTENT_RES_ID;
	}

	protected int getTabsLayoutResId() {
		return DEFAULT_TAB_BAR_RES_ID;
	}
	
	protected int getActivityLayout() {
		return DEFAULT_ACTIVITY_LAYOUT;
	}
}
