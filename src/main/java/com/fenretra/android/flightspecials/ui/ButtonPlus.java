/*
 * Sets a custom typeface on a button as it is inflated, by handing its XML attributes and the
 * ButtonPlus styleable to FontHelper. With only the two-argument constructor, it is built from
 * layouts.
 */
package com.fenretra.android.flightspecials.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.fenretra.android.flightspecials.ui.font.FontHelper;
import com.telmebex.flightspecials.R;

/**
 * A Button that shows the font named by its customFont attribute, an asset path known to
 * FontHelper. With no attribute or an unknown path it keeps the default face.
 */
public class ButtonPlus extends Button {

    public ButtonPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
        FontHelper.apply(this, attrs, R.styleable.ButtonPlus, R.styleable.ButtonPlus_customFont);
    }
}
