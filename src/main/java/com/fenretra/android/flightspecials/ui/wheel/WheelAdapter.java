package com.fenretra.android.flightspecials.ui.wheel;

/**
 * Wheel adapter interface
 */
public interface WheelAdapter {
    /**
     * Gets items count
     * @return the count of wheel items
     */
    int getItemsCount();

    /**
     * Gets a string item by its index
     * @param index the item's index
     * @return the item or null
     */
    String getItem(int index);

    /**
     * Gets maximum item length. It is used to determine the width of wheel
     * @return the maximum item length or -1
     */
    int getMaximumLength();
}
