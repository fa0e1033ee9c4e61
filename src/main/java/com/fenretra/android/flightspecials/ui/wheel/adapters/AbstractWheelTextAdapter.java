/*
 * Turns item indices into single-line, centred, bold TextViews for a wheel. getItem checks the
 * index against the subclass's getItemsCount, reuses a convertView that is already a TextView or
 * builds a fresh styled one, and writes the subclass's getItemText into it. Observers registered
 * through the adapter are kept in one list and are told of changes only when a subclass calls
 * notifyDataChangedEvent.
 */
package com.fenretra.android.flightspecials.ui.wheel.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel adapter showing each item as one line of text, all items in the same style.
 */
public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {

    /**
     * Opaque ARGB colour given to every TextView that createTextView builds.
     */
    public static final int TEXT_COLOR = 0xFF333333;

    /**
     * Text size in sp
     */
    public static final int TEXT_SIZE = 24;

    protected final Context context;

    /**
     * Registration order is kept, and the same observer added twice is stored and notified twice.
     */
    private final List<DataSetObserver> observers = new ArrayList<DataSetObserver>();

    protected AbstractWheelTextAdapter(Context context) {
        this.context = context;
    }

    /**
     * Gets the text of an item
     * 
     * @param index the item's index, within 0 and getItemsCount() - 1
     * @return the text, or null for none
     */
    protected abstract CharSequence getItemText(int index);

    /**
     * Returns a TextView showing the item's text, convertView itself when it is a TextView. The
     * parent may be null.
     */
    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        // An out-of-range index gives null rather than a view, and so does every index when the
        // count is zero or negative.
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        // A reused TextView keeps the style createTextView gave it. A convertView of any other
        // kind is dropped and a new view is made.
        TextView view = convertView instanceof TextView ? (TextView) convertView : createTextView();
        CharSequence text = getItemText(index);
        // Null text becomes empty, so a reused view never keeps the text of the item it showed
        // before.
        view.setText(text == null ? "" : text);
        return view;
    }

    /**
     * Places with no item stay blank.
     */
    @Override
    public View getEmptyItem(View convertView, ViewGroup parent) {
        return null;
    }

    private TextView createTextView() {
        TextView view = new TextView(context);
        // A TextView drawn by the wheel outside any parent still needs layout params to be given
        // new text.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        view.setGravity(Gravity.CENTER);
        view.setLines(1);
        view.setTextColor(TEXT_COLOR);
        // The size is in scaled pixels, so it follows the user's font-size setting.
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        observers.add(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        observers.remove(observer);
    }

    /**
     * Tells the registered observers that the items changed.
     */
    protected void notifyDataChangedEvent() {
        // Looping over a copy lets an observer unregister itself, or register another one, inside
        // onChanged without a ConcurrentModificationException.
        for (DataSetObserver observer : new ArrayList<DataSetObserver>(observers)) {
            observer.onChanged();
        }
    }
}
