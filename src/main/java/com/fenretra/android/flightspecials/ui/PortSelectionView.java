package com.fenretra.android.flightspecials.ui;

import com.fenretra.android.flightspecials.managedobjects.ServiceableLocation;

import java.util.List;

/**
 * An interface for display originating and destination port lists.
 */
public interface PortSelectionView {

    /**
     * The mode is passed back with every selection, so one delegate can tell origin picks from
     * destination picks.
     */
    public enum PortSelectionMode {
        ORIGIN_MODE,
        DESTINATION_MODE
    }
    /**
     * Sets the delegate for which to forward port selection events to.
     * @param delegate Delegate for this view.
     */
    public void setDelegate(PortSelectionDelegate delegate);

    /**
     * Sets the mode for this view.
     * @param mode Origin or destination selection mode.
     */
    public void setMode(PortSelectionMode mode);

    /**
     * Displays a list of port data.
     * @param data List of ports.
     */
    public void displayPortData(List<? extends ServiceableLocation> data);

}
