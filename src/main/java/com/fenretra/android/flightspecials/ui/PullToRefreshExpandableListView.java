/*
 * Hands all pull-to-refresh behaviour to a PullToRefreshHeader made at construction. Each touch
 * goes to the header first and reaches the ExpandableListView only when the header declines it.
 * The other methods pass straight through to the header, which holds only a Runnable that calls
 * the listener.
 */
package com.fenretra.android.flightspecials.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ExpandableListView;

/**
 * An ExpandableListView with R.layout.pull_to_refresh_header as its first header. Pulling the
 * list down from its top past the header's height and letting go calls the OnRefreshListener; the
 * header then shows its spinner until onRefreshComplete().
 */
public class PullToRefreshExpandableListView extends ExpandableListView {

    /**
     * Called when the user pulls the list down and lets go to refresh it.
     */
    public static interface OnRefreshListener {
        void onRefresh();
    }

    private PullToRefreshHeader header;

    public PullToRefreshExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Adds the pull-to-refresh header. Subclasses extend it and call it first, so the header's
     * views can be found through findViewById.
     */
    protected void init() {
        header = new PullToRefreshHeader(this);
    }

    public void setOnRefreshListener(final OnRefreshListener listener) {
        // A null listener clears the action, so a later release still shows the spinner but calls
        // nothing, until onRefreshComplete hides it.
        header.setRefreshAction(listener == null ? null : new Runnable() {
            @Override
            public void run() {
                listener.onRefresh();
            }
        });
    }

    /**
     * Shows the refreshing header. The OnRefreshListener is not called.
     */
    public void setRefreshing() {
        header.setRefreshing();
    }

    /**
     * Hides the header again; does nothing when not refreshing.
     */
    public void onRefreshComplete() {
        header.onRefreshComplete();
    }

    public boolean isRefreshing() {
        return header.isRefreshing();
    }

    /**
     * Sets the header's top padding; minus the header's height hides it.
     */
    protected void setHeaderPadding(int padding) {
        header.setHeaderPadding(padding);
    }

    protected void invalidateSpinner() {
        header.invalidateSpinner();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The header sees every event first; while it returns true during a pull,
        // ExpandableListView's own scrolling and clicks never get that event.
        return header.onTouchEvent(ev) || super.onTouchEvent(ev);
    }
}
