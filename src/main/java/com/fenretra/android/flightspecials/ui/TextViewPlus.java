package com.fenretra.android.flightspecials.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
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

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextViewPlus);
        final String font = a.getString(R.styleable.TextViewPlus_customFont2);
        if (font != null) {
            final Typeface tf = FontHelper.getTypeface(font);
            if (tf != null) {
                setTypeface(tf);
            }
        }
        a.recycle();
    }
}
