/*
 * The whole behaviour is a single FontHelper.apply call at construction. It passes the inflating
 * attributes, the TextViewPlus styleable and its customFont2 index. Nothing in this class applies
 * the font again afterwards.
 */
package com.fenretra.android.flightspecials.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.fenretra.android.flightspecials.ui.font.FontHelper;
import com.telmebex.flightspecials.R;

/**
 * A TextView that shows the font named by its customFont2 attribute, an asset path known to
 * FontHelper. With no attribute or an unknown path it keeps the default face.
 */
public class TextViewPlus extends TextView {

    public TextViewPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
        FontHelper.apply(this, attrs, R.styleable.TextViewPlus, R.styleable.TextViewPlus_customFont2);
    }
}
