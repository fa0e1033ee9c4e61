/*
 * Applies a custom typeface right after the view is built, handing its XML attributes and the
 * customFont4 index of its own styleable to FontHelper. The only constructor takes an
 * AttributeSet, so the view is built from layouts.
 */
package com.fenretra.android.flightspecials.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import com.fenretra.android.flightspecials.ui.font.FontHelper;
import com.telmebex.flightspecials.R;

/**
 * An AutoCompleteTextView that shows the font named by its customFont4 attribute, an asset path
 * known to FontHelper. With no attribute or an unknown path it keeps the default face.
 */
public class AutoCompleteTextViewPlus extends AutoCompleteTextView {

    public AutoCompleteTextViewPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
        FontHelper.apply(this, attrs, R.styleable.AutoCompleteTextViewPlus, R.styleable.AutoCompleteTextViewPlus_customFont4);
    }
}
