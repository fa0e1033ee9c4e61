/*
 * Gives the wheel a run of consecutive whole numbers as text. The item count comes from the two
 * bounds, and each index is turned into text by adding it to minValue.
 */
package com.fenretra.android.flightspecials.ui.wheel.adapters;

import android.content.Context;

/**
 * Shows the whole numbers from minValue to maxValue; the item at index i is minValue + i.
 */
public class NumericWheelAdapter extends AbstractWheelTextAdapter {

    private final int minValue;
    private final int maxValue;

    public NumericWheelAdapter(Context context, int minValue, int maxValue) {
        super(context);
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    @Override
    public int getItemsCount() {
        // For 0 to 9 this gives 10. A maxValue below minValue gives zero or fewer, so getItem
        // returns null for every index. Bounds that are very far apart can overflow int.
        return maxValue - minValue + 1;
    }

    @Override
    protected CharSequence getItemText(int index) {
        return String.valueOf(minValue + index);
    }
}
