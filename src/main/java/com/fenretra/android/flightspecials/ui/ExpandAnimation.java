/*
 * Animates a view's left or top margin in a LinearLayout from 0 to a set distance. It requests a
 * layout on each frame, so surrounding views move with it. Margins are set directly and not
 * through the Transformation.
 */
package com.fenretra.android.flightspecials.ui;

import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

public class ExpandAnimation extends Animation {
    
    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int TOP = 2;
    public static final int BOTTOM = 3;
    
    /**
     * Final margin in pixels.
     */
    int distance;

    private View mAnimatedView;
    /**
     * The view's params must be LinearLayout.LayoutParams, or the cast in the constructor throws.
     */
    LinearLayout.LayoutParams layoutParams;

    /**
     * Set after the final margin is applied. With fillAfter the end frame can repeat, and this
     * skips the extra layout passes.
     */
    private boolean mWasEndedAlready = false;
    int direction;

    public ExpandAnimation(View view, int duration, int direction, int distance) {
        this.distance = distance;
        setDuration(duration);
        setFillAfter(true);
        setInterpolator(new AccelerateDecelerateInterpolator());
        // A scale of 1 leaves the duration unchanged.
        scaleCurrentDuration(1);

        this.mAnimatedView = view;
        this.direction = direction;

        layoutParams = ((LinearLayout.LayoutParams) view.getLayoutParams());
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        if (interpolatedTime < 1.0f) {
            // Only LEFT and TOP change a margin. The margin starts from 0 whatever it was before,
            // so with a distance of 200 it is 100 at interpolated time 0.5.
            switch (direction) {
            case LEFT:
                layoutParams.leftMargin = (int) (0 + (distance - 0) * interpolatedTime);
                break;
            case TOP:
                layoutParams.topMargin = (int) (0 + (distance - 0) * interpolatedTime);
                break;
            }
            mAnimatedView.requestLayout();

        }

        else if (!mWasEndedAlready) {
            switch (direction) {
            case LEFT:
                layoutParams.leftMargin = distance;
                break;
            case TOP:
                layoutParams.topMargin = distance;
                break;
            }
            mAnimatedView.requestLayout();
            mWasEndedAlready = true;
        }
    }
}
