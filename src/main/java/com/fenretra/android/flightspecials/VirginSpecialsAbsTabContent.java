/*
 * Common state and load signalling for the pager's pages. onAttach casts the hosting activity to
 * the pager activity and fetches the preferences and data manager; onDetach drops only the
 * activity. The pager records a load id through startLoading. A page reports back through
 * loadFinished, which passes the id to the activity if it is attached and then resets it to -1.
 */
package com.fenretra.android.flightspecials;

import android.app.Activity;

import com.fenretra.android.flightspecials.managedobjects.DataManager;
import com.fenretra.android.flightspecials.util.UserPreferences;
import com.lannetia.android.ui.tabs.TabContentFragment;

/**
 * Base of every page of the pager. The activity, preferences and data manager are set when the
 * page is attached, so they are ready before a subclass's onCreate.
 */
public abstract class VirginSpecialsAbsTabContent extends TabContentFragment {

    protected VirginSpecialsPagerActivity activity;
    protected UserPreferences prefs;
    protected DataManager manager;

    /**
     * Read by the activity to know when the page's first load is done.
     */
    protected boolean finishedLoading = false;

    /**
     * The id given to startLoading, or -1 when no load was asked for.
     */
    protected int loadId = -1;

    public VirginSpecialsAbsTabContent() {
        super();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if a page is attached to any other kind of activity.
        this.activity = (VirginSpecialsPagerActivity) activity;
        prefs = UserPreferences.getPreferences(activity);
        manager = DataManager.getDataManager(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // prefs and manager stay set after detach; only the activity reference is cleared, and
        // loadFinished checks it.
        activity = null;
    }

    /**
     * Called by the pager, possibly before the page is attached, so it only keeps the id.
     */
    public void startLoading(int loadId) {
        this.loadId = loadId;
    }

    protected void setLoadingFinished() {
        finishedLoading = true;
    }

    /**
     * Tells the activity that the load asked for by startLoading is done.
     */
    protected void loadFinished() {
        // When detached, the report is dropped, but loadId is reset either way, so a second call
        // passes -1.
        if (activity != null) {
            activity.loadFinished(loadId);
        }
        loadId = -1;
    }

    /**
     * @return true if the page handled the back press; false lets the pager go back to Specials
     *         or finish
     */
    public boolean onBackPressed() {
        return false;
    }
}
