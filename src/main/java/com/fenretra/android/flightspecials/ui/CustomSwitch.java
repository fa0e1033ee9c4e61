/*
 * Builds a Switch from XML and turns focusability off straight after the superclass setup, so a
 * focusable setting in the XML is overridden.
 */
package com.fenretra.android.flightspecials.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * An on/off switch for list rows. Like any CompoundButton it tells its listener of every change,
 * setChecked from code included. It takes no focus, so the row it sits in still gets clicks and
 * long presses.
 */
public class CustomSwitch extends Switch {

    public CustomSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(false);
    }
}
