/*
 * Callback that receives the port picked from a port selection list, together with the mode that
 * list was in.
 */
package com.fenretra.android.flightspecials.ui;

import com.fenretra.android.flightspecials.managedobjects.ServiceableLocation;

public interface PortSelectionDelegate {
    void portSelected(ServiceableLocation port, PortSelectionView.PortSelectionMode mode);
}
