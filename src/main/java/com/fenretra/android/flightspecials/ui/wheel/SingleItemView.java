package com.fenretra.android.flightspecials.ui.wheel;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.fenretra.android.flightspecials.ui.wheel.adapters.AbstractWheelTextAdapter;

/**
 * A simple adapter that represents a single text string to a view
 */
public class SingleItemView extends AbstractWheelTextAdapter {
    String text;
    final ViewGroup parent;
    
    public SingleItemView(Context context, ViewGroup parent, String text) {
        super(context);
        this.parent = parent;
        this.text = text;
    }
    
    /**
     * Updates the adapter's text
     * 
     * @param text the new text
     */
    public void setText(String text) {
        // The text is assigned before notifying so that observers read the new value.
        this.text = text;
        notifyDataChangedEvent();
    }
    
    @Override
    public int getItemsCount() {
        // There is always exactly one item, and getItemText ignores the index and returns the same
        // text.
        return 1;
    }
    
    @Override
    protected CharSequence getItemText(int index) {
        return text;
    }
    
    /**
     * Creates a view representing the internal adapter's string data.
     * @return the crafted view
     */
    public View getView() {
        // Builds a new view on every call, with no view to reuse and no parent supplied; the
        // stored parent is not passed on.
        return getItem(0, null, null);
    }
}
