/*
 * Draws edge shadows over its area: a black strip at the right edge on every draw, plus stretched
 * drawable strips on the left, top and bottom when the matching XML flag is set. The constructor
 * reads the drawable ids and flags from styled attributes once. onDraw decodes each needed
 * drawable and asks getDropShadowArea for the rectangle to fill, sized from the canvas and, for
 * the drawable strips, from the bitmap's width or height.
 */
package com.fenretra.android.flightspecials.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.telmebex.flightspecials.R;

public class ShadowView extends View {

    /**
     * Keys passed to getDropShadowArea to choose which edge's rectangle to build.
     */
    private static final int LOC_LEFT = 0;
    private static final int LOC_TOP = 1;
    private static final int LOC_RIGHT = 2;
    private static final int LOC_BOTTOM = 3;

    private int mDropShadowRightId;
    private int mDropShadowLeftId;
    private int mDropShadowTopId;
    private int mDropShadowBottomId;

    private boolean mDropShadowRight;
    private boolean mDropShadowLeft;
    private boolean mDropShadowTop;
    private boolean mDropShadowBottom;

    public ShadowView(Context context, AttributeSet attr) {
        super(context, attr);
     
        final TypedArray a = this.getContext().obtainStyledAttributes(attr, R.styleable.ShadowView);

        // A missing resource id comes back as -1.
        mDropShadowRightId = a.getResourceId(R.styleable.ShadowView_dropShadowRightSrc, -1);
        mDropShadowLeftId = a.getResourceId(R.styleable.ShadowView_dropShadowLeftSrc, -1);
        mDropShadowTopId = a.getResourceId(R.styleable.ShadowView_dropShadowTopSrc, -1);
        mDropShadowBottomId = a.getResourceId(R.styleable.ShadowView_dropShadowBottomSrc, -1);

        // Flags default to false; when the left, top or bottom flag is set, its Src attribute must
        // name a decodable drawable, because that bitmap is both drawn and measured.
        mDropShadowRight = a.getBoolean(R.styleable.ShadowView_dropShadowRight, false);
        mDropShadowLeft = a.getBoolean(R.styleable.ShadowView_dropShadowLeft, false);
        mDropShadowTop = a.getBoolean(R.styleable.ShadowView_dropShadowTop, false);
        mDropShadowBottom = a.getBoolean(R.styleable.ShadowView_dropShadowBottom, false);
        // All attribute values have been read into fields before the TypedArray is recycled.
        a.recycle();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // the right edge is always drawn as a solid black strip
        Bitmap bm = getBitmap(mDropShadowRightId);
        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.BLACK);
        canvas.translate(-20, 0);
        canvas.drawRect(getDropShadowArea(LOC_RIGHT, canvas, bm), p);
        // Shifting back restores the origin so the other strips sit against the unshifted edges.
        canvas.translate(20, 0);

        // Bitmaps are decoded from resources on every draw, and each is stretched to fill its
        // rectangle.
        if (mDropShadowLeft) {
            bm = getBitmap(mDropShadowLeftId);
            canvas.drawBitmap(bm, null, getDropShadowArea(LOC_LEFT, canvas, bm), null);
        }
        if (mDropShadowTop) {
            bm = getBitmap(mDropShadowTopId);
            canvas.drawBitmap(bm, null, getDropShadowArea(LOC_TOP, canvas, bm), null);
        }
        if (mDropShadowBottom) {
            bm = getBitmap(mDropShadowBottomId);
            canvas.drawBitmap(bm, null, getDropShadowArea(LOC_BOTTOM, canvas, bm), null);
        }
        super.onDraw(canvas);
    }

    private Bitmap getBitmap(int id)
    {
        return BitmapFactory.decodeResource(this.getContext().getResources(), id);
    }

    /**
     * Returns null for an unknown location. Example with a 300 x 100 canvas and a 10 px tall
     * bitmap: bottom gives (0, 90, 300, 100) and top gives (0, 0, 300, 10).
     */
    private Rect getDropShadowArea(int loc, Canvas canvas, Bitmap b)
    {
        Rect result = null;
        switch (loc) {
            case LOC_RIGHT:
                // After onDraw's shift of -20 this spans the last 40 px of the canvas.
                result = new Rect(canvas.getWidth() - 20, 0, canvas.getWidth() + 20, canvas.getHeight());
                break;
            case LOC_LEFT:
                // The left strip is as wide as the bitmap and as tall as the canvas.
                result = new Rect(0, 0, b.getWidth(), canvas.getHeight());
                break;
            case LOC_TOP:
                result = new Rect(0, 0, canvas.getWidth(), b.getHeight());
                break;
            case LOC_BOTTOM:
                result = new Rect(0, canvas.getHeight()-b.getHeight(), canvas.getWidth(), canvas.getHeight());
                break;
        }
        return result;
    }
}
