/*
 * Gives a CustomisableFastScroller its thumb, overlay and track drawables and their sizes. Sizes
 * are fixed dp values converted to pixels with the display metrics passed in.
 */
package com.fenretra.android.flightspecials.ui;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.CustomisableFastScroller;
import android.widget.CustomisableListView;

import com.telmebex.flightspecials.R;

public class FastScrollerPreHoneycomb extends CustomisableFastScroller {

    private static final String TAG = FastScrollerPreHoneycomb.class.getSimpleName();

    /**
     * Sizes in dp; at a density of 1.5 they become 54, 96 and 162 pixels.
     */
    public static final int DEFAULT_THUMB_WIDTH = 36;
    public static final int DEFAULT_THUMB_HEIGHT = 64;
    public static final int DEFAULT_OVERLAY_SIZE = 108;

    public FastScrollerPreHoneycomb(Context context, CustomisableListView listView) {
        super(context, listView);
    }

    @Override
    protected int getThumbDrawableResId() {
        return R.drawable.scrollbar_thumb_selector;
    }

    @Override
    protected int getThumbWidth(DisplayMetrics dm) {
        // applyDimension returns a float, which the cast truncates toward zero.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_THUMB_WIDTH, dm);
    }

    @Override
    protected int getThumbHeight(DisplayMetrics dm) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_THUMB_HEIGHT, dm);
    }

    @Override
    protected int getOverlayDrawableResId() {
        return R.drawable.fastscroll_label_right;
    }

    @Override
    protected int getOverlaySize(DisplayMetrics dm) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_OVERLAY_SIZE, dm);
    }

    @Override
    protected int getTrackDrawableResId() {
        return R.drawable.scrollbar_track_selector;
    }

    @Override
    protected int getTrackWidth() {
        // FILL_PARENT is a layout constant, not a pixel width.
        return ViewGroup.LayoutParams.FILL_PARENT;
    }
}
