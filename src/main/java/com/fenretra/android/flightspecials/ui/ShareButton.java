/*
 * Subclasses Button without adding behaviour, offering only the single-context constructor.
 */
package com.fenretra.android.flightspecials.ui;

import android.content.Context;
import android.widget.Button;

/**
 * Plain extended button class.
 */
public class ShareButton extends Button{
    public ShareButton(Context context) {
        super(context);
    }
}
