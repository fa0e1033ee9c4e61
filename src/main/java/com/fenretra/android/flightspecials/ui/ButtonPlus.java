package com.fenretra.android.flightspecials.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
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

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ButtonPlus);
        final String font = a.getString(R.styleable.ButtonPlus_customFont);
        if (font != null) {
            final Typeface tf = FontHelper.getTypeface(font);
            if (tf != null) {
                setTypeface(tf);
            }
        }
        a.recycle();
    }
}
