package com.fenretra.android.flightspecials.ui.font;

import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;

/**
 * The application's global font helper.
 */
public class FontHelper {
    /**
     * Each constant carries the asset path of its font file, and getTypeface(String) matches
     * against these paths exactly.
     */
    public enum Font {
        BOLD("fonts/gotham-bold.otf"), 
        BOOK("fonts/gotham-book.otf"), 
        LIGHT("fonts/gotham-light.otf");
        
        protected final String path;
        
        Font(String path) {
            this.path = path;
        }
    }
    
    private static HashMap<Font, Typeface> FONTS;
    
    /**
     * Instantiates the FontHelper
     * 
     * @param assets the application asset manager
     */
    public static void init(AssetManager assets) {
        // init must run before apply or getTypeface, because until then FONTS is null and those
        // calls throw NullPointerException. Calling init again replaces the map and reloads every
        // font.
        FONTS = new HashMap<Font, Typeface>();
        
        FONTS.put(Font.BOLD, Typeface.createFromAsset(assets, Font.BOLD.path));
        FONTS.put(Font.BOOK, Typeface.createFromAsset(assets, Font.BOOK.path));
        FONTS.put(Font.LIGHT, Typeface.createFromAsset(assets, Font.LIGHT.path));
    }
    
    /**
     * Updates the type face of the view with the specified font.
     * 
     * @param v the view to apply the typeface to
     * @param font the font to show the view in
     * @return true if the view is a TextView and the font was applied
     */
    public static boolean apply(View v, Font font) {
        boolean isApplied = false;
        
        // Views that are not TextViews or subclasses are left unchanged and false is returned. A
        // null view also gives false, since isInstance(null) is false.
        if (TextView.class.isInstance(v)) {
            apply((TextView) v, font);
            isApplied = true;
        }
        
        return isApplied;
    }

    /**
     * Applies the font to the specified text view
     * 
     * @param tv the text view to modify
     * @param font the font to use
     */
    public static void apply(TextView tv, Font font) {
        tv.setTypeface(FONTS.get(font));
    }
    
    /**
     * Applies the font that a view's layout attribute names by its asset path. With no attribute
     * or an unknown path the view keeps its face.
     * 
     * @param tv the view being built
     * @param attrs the view's layout attributes
     * @param styleable the view's styleable
     * @param index the position of the font attribute in the styleable
     */
    public static void apply(TextView tv, AttributeSet attrs, int[] styleable, int index) {
        final TypedArray a = tv.getContext().obtainStyledAttributes(attrs, styleable);
        final String font = a.getString(index);
        if (font != null) {
            final Typeface tf = getTypeface(font);
            if (tf != null) {
                tv.setTypeface(tf);
            }
        }
        a.recycle();
    }

    /**
     * Obtains the Typeface associated to the enum value
     * 
     * @param font the enum value
     * @return the Typeface
     */
    public static Typeface getTypeface(Font font) {
        return FONTS.get(font);
    }
    
    /**
     * Obtains the Typeface instance based on the font's path
     * 
     * @param fontUri the path to the file
     * @return the loaded Typeface
     */
    public static Typeface getTypeface(String fontUri) {
        Typeface tf = null;
        
        Font[] fonts = Font.values();
        
        // The comparison is exact and case-sensitive: "fonts/gotham-bold.otf" finds BOLD, but
        // "gotham-bold.otf" returns null.
        for (Font f : fonts) {
            if (f.path.equals(fontUri)) {
                tf = getTypeface(f);
                break;
            }
        }
        
        return tf;
    }
}
