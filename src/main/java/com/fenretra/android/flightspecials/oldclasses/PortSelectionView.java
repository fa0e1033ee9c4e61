/*
 * Activity whose only work is setting the port selection layout as its content in onCreate.
 */
package com.fenretra.android.flightspecials.oldclasses;

import android.app.Activity;
import android.os.Bundle;

import com.telmebex.flightspecials.R;

/**
 * Port selection view
 *
 */
public class PortSelectionView extends Activity {
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.portselection_view);

    }
}
