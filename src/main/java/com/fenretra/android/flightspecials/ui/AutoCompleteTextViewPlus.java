package com.fenretra.android.flightspecials.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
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

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AutoCompleteTextViewPlus);
        final String font = a.getString(R.styleable.AutoCompleteTextViewPlus_customFont4);
        if (font != null) {
            final Typeface tf = FontHelper.getTypeface(font);
            if (tf != null) {
                setTypeface(tf);
            }
        }
        a.recycle();
    }
}
