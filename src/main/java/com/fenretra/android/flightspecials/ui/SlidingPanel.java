/*
 * The constructor reads the layout attributes, and onFinishInflate finds the handle and content
 * children, throwing if either is missing. setOpen either sets the end state at once or starts
 * animationStep, a Runnable posted to a Handler every FRAME_DELAY ms. Each step turns elapsed time
 * into openFraction, and applyOffset scrolls the children by it. When time runs out, reachState
 * shows the final look and tells the listener. Touches pass through trackHandleTouch from both
 * onInterceptTouchEvent and onTouchEvent, and a tap on the handle calls setOpen animated.
 * onMeasure gives the content its weighted size before LinearLayout measures.
 */
package com.fenretra.android.flightspecials.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;

import com.telmebex.flightspecials.R;

/**
 * A panel made of a handle and a content view, its children named by the handle and content
 * attributes. The content starts hidden; a tap on the handle slides it open or closed.
 * <p>
 * position tells the edge the panel sits at, and so the order of its children: top (0) and left
 * (2) put the content before the handle, bottom (1) and right (3) after it. weight, when above 0,
 * gives the open content that fraction of the space the panel is given; openedHandle and
 * closedHandle are the handle's backgrounds in each state.
 */
public class SlidingPanel extends LinearLayout {

    /**
     * Told of the panel's state. onPanelOpened and onPanelClosed come once the state is reached,
     * that is after the animation when animated.
     */
    public static interface OnPanelListener {
        void onPanelClosed(SlidingPanel panel);

        void onPanelOpened(SlidingPanel panel);

        void onPanelStartToOpen(SlidingPanel panel);
    }

    public static final int TOP = 0;
    public static final int BOTTOM = 1;
    public static final int LEFT = 2;
    public static final int RIGHT = 3;

    /**
     * Both values are milliseconds; FRAME_DELAY gives about sixty animation steps a second.
     */
    private static final int DEFAULT_DURATION = 250;
    private static final int FRAME_DELAY = 16;

    private final int position;
    private final int duration;
    private final float weight;
    private final int handleId;
    private final int contentId;
    private final Drawable openedHandle;
    private final Drawable closedHandle;

    private View handle;
    private View content;
    private OnPanelListener listener;

    /**
     * The state reached; during an animation, the state it started from.
     */
    private boolean open;

    /**
     * animating is true exactly while animationStep is scheduled or running; animatingToOpen is
     * the state it heads for.
     */
    private boolean animating;
    private boolean animatingToOpen;
    /**
     * Shifted back in time when an animation starts part way, so that elapsed time divided by
     * duration always equals the fraction already covered.
     */
    private long animationStart;

    /**
     * How much of the content shows: 0 closed, 1 open.
     */
    private float openFraction = 1;

    private final Interpolator interpolator = new AccelerateDecelerateInterpolator();
    private final Handler handler = new Handler();
    private final int touchSlop;
    private final Rect hitRect = new Rect();
    private boolean handleTouched;
    private float downX;
    private float downY;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The TypedArray is recycled only after every attribute, including both drawables, has
        // been read from it.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel);
        duration = a.getInteger(R.styleable.SlidingPanel_animationDuration, DEFAULT_DURATION);
        position = a.getInteger(R.styleable.SlidingPanel_position, BOTTOM);
        handleId = a.getResourceId(R.styleable.SlidingPanel_handle, 0);
        contentId = a.getResourceId(R.styleable.SlidingPanel_content, 0);
        // weight may be given as a float (0.5) or a fraction (50%).
        TypedValue value = a.peekValue(R.styleable.SlidingPanel_weight);
        if (value != null && value.type == TypedValue.TYPE_FRACTION) {
            // getFraction(1, 1) turns "50%" into 0.5, the same value as the float form.
            weight = value.getFraction(1, 1);
        } else if (value != null && value.type == TypedValue.TYPE_FLOAT) {
            weight = value.getFloat();
        } else {
            // With no weight, or a value of another type, weight stays 0 and onMeasure leaves the
            // content's own layout size alone.
            weight = 0;
        }
        openedHandle = a.getDrawable(R.styleable.SlidingPanel_openedHandle);
        closedHandle = a.getDrawable(R.styleable.SlidingPanel_closedHandle);
        a.recycle();

        // A panel lacking either id fails during inflation here instead of later in
        // onFinishInflate.
        if (handleId == 0 || contentId == 0) {
            throw new IllegalArgumentException("SlidingPanel needs the handle and content attributes");
        }
        setOrientation(isVertical() ? VERTICAL : HORIZONTAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Looked up here because the children exist only once inflation has finished, not in the
        // constructor.
        handle = findViewById(handleId);
        content = findViewById(contentId);
        if (handle == null || content == null) {
            throw new IllegalArgumentException("SlidingPanel: no child with the handle or content id");
        }
        // The panel always starts closed, whatever visibility the layout gave the content.
        content.setVisibility(GONE);
        showShare();
    }

    public void setOnPanelListener(OnPanelListener listener) {
        this.listener = listener;
    }

    /**
     * Opens or closes the content. Without animation the state is set at once, also during an
     * animation, which is then dropped. Nothing happens, and no listener is called, when the
     * panel is already in (or animating to) that state.
     */
    public void setOpen(boolean open, boolean animate) {
        // A duration of 0 or less also takes this immediate path, so such a panel never animates.
        if (!animate || duration <= 0) {
            boolean wasAnimating = animating;
            // When an opening animation is under way, onPanelStartToOpen has already fired for it
            // and must not fire a second time.
            boolean wasOpening = animating && animatingToOpen;
            stopAnimation();
            if (open == this.open) {
                // Example: closed and animating open, then setOpen(false, false). The state
                // already equals false, so the slide is undone and the content hidden, with no
                // listener call.
                if (wasAnimating) {
                    showState(open);
                }
                return;
            }
            if (open && !wasOpening && listener != null) {
                listener.onPanelStartToOpen(this);
            }
            reachState(open);
            return;
        }

        // While animating, the target is compared; otherwise the reached state. So a repeated
        // request for the same state is ignored.
        if (animating ? animatingToOpen == open : this.open == open) {
            return;
        }
        // A reversed animation goes back from where the running one is.
        float start = animating ? openFraction : (open ? 0 : 1);
        animating = true;
        animatingToOpen = open;
        // Example with duration 250: an opening at openFraction 0.6 is reversed to close. start is
        // 0.6, 1 - start is 0.4, and animationStart is set 100 ms back. The first step then gets t
        // = 0.4 and openFraction 0.6, so the slide goes on from where it was.
        animationStart = SystemClock.uptimeMillis() - (long) (duration * (open ? start : 1 - start));
        // The content must be visible so that it is laid out with a size and can be slid in or
        // out.
        content.setVisibility(VISIBLE);
        if (open && listener != null) {
            listener.onPanelStartToOpen(this);
        }
        // Dropping any pending step before running one now keeps a single chain of posted steps.
        handler.removeCallbacks(animationStep);
        animationStep.run();
    }

    /**
     * Gives the handle its closed look, inviting to share.
     */
    public void showShare() {
        showHandle(closedHandle, R.id.share_button, R.id.close_button);
    }

    /**
     * Gives the handle its open look, inviting to close.
     */
    public void showClose() {
        showHandle(openedHandle, R.id.close_button, R.id.share_button);
    }

    /**
     * The background is replaced only when the attribute gave one. The two buttons are switched
     * only when both ids are found inside the handle.
     */
    private void showHandle(Drawable background, int shownId, int hiddenId) {
        if (background != null) {
            handle.setBackgroundDrawable(background);
        }
        View shown = handle.findViewById(shownId);
        View hidden = handle.findViewById(hiddenId);
        if (shown != null && hidden != null) {
            shown.setVisibility(VISIBLE);
            hidden.setVisibility(GONE);
        }
    }

    private final Runnable animationStep = new Runnable() {
        @Override
        public void run() {
            // t is the fraction of the duration elapsed; once it reaches 1, the animation ends on
            // its target state.
            float t = (SystemClock.uptimeMillis() - animationStart) / (float) duration;
            if (t >= 1) {
                stopAnimation();
                reachState(animatingToOpen);
                return;
            }
            // openFraction grows linearly with time; the easing is added in applyOffset through
            // the interpolator.
            openFraction = animatingToOpen ? t : 1 - t;
            applyOffset();
            // The step posts itself again until t reaches 1 or stopAnimation removes it.
            handler.postDelayed(this, FRAME_DELAY);
        }
    };

    private void stopAnimation() {
        handler.removeCallbacks(animationStep);
        animating = false;
    }

    /**
     * The listener is always called here, even when the state set equals the one before; setOpen
     * avoids that case itself.
     */
    private void reachState(boolean open) {
        this.open = open;
        showState(open);
        if (listener != null) {
            if (open) {
                listener.onPanelOpened(this);
            } else {
                listener.onPanelClosed(this);
            }
        }
    }

    private void showState(boolean open) {
        openFraction = 1;
        content.setVisibility(open ? VISIBLE : GONE);
        // Undoes any slide offset left by applyOffset.
        scrollTo(0, 0);
        if (open) {
            showClose();
        } else {
            showShare();
        }
    }

    /**
     * Slides the children so that openFraction of the content shows, the rest of it hidden
     * beyond the panel's edge.
     */
    private void applyOffset() {
        int size = isVertical() ? content.getHeight() : content.getWidth();
        // Example: content 200 px high and interpolation 0.25 give offset 150. At the top,
        // scrollTo(0, 150) moves the content above the edge. At the bottom, the offset is negated
        // and the content moves below it.
        int offset = (int) ((1 - interpolator.getInterpolation(openFraction)) * size);
        if (position == BOTTOM || position == RIGHT) {
            offset = -offset;
        }
        if (isVertical()) {
            scrollTo(0, offset);
        } else {
            scrollTo(offset, 0);
        }
    }

    private boolean isVertical() {
        return position == TOP || position == BOTTOM;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int spec = isVertical() ? heightMeasureSpec : widthMeasureSpec;
        // Skipped for UNSPECIFIED, whose size means nothing. Example: weight 0.5 and an 800 px
        // height spec set the content's height to 400 before LinearLayout measures it.
        if (weight > 0 && content != null && MeasureSpec.getMode(spec) != MeasureSpec.UNSPECIFIED) {
            ViewGroup.LayoutParams lp = content.getLayoutParams();
            int size = (int) (weight * MeasureSpec.getSize(spec));
            if (isVertical()) {
                lp.height = size;
            } else {
                lp.width = size;
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // A layout during the animation, such as the one that first shows the content, keeps the
        // slide where it is.
        if (animating) {
            applyOffset();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Leaving the window mid-animation jumps to the target state and notifies the listener, so
        // no steps stay posted for a detached view.
        if (animating) {
            stopAnimation();
            reachState(animatingToOpen);
        }
    }

    private boolean isInHandle(MotionEvent ev) {
        // The scroll is added to the touch point because the children's bounds ignore the panel's
        // scrolling, so a handle slid by the animation is hit where it is drawn.
        handle.getDrawingRect(hitRect);
        offsetDescendantRectToMyCoords(handle, hitRect);
        return hitRect.contains((int) ev.getX() + getScrollX(), (int) ev.getY() + getScrollY());
    }

    /**
     * Follows a touch that started on the handle: a tap toggles the panel, a drag is left to
     * others.
     *
     * @return true when the touch was a tap on the handle
     */
    private boolean trackHandleTouch(MotionEvent ev) {
        // ACTION_MASK strips the pointer index so that multi-touch actions match these cases.
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                handleTouched = isInHandle(ev);
                downX = ev.getX();
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Moving past the touch slop on either axis turns the tap into a drag, and lifting
                // then toggles nothing.
                if (Math.abs(ev.getX() - downX) > touchSlop || Math.abs(ev.getY() - downY) > touchSlop) {
                    handleTouched = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (handleTouched) {
                    handleTouched = false;
                    // The opposite of the target is asked for, so a tap during an animation
                    // reverses it.
                    setOpen(!(animating ? animatingToOpen : open), true);
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                handleTouched = false;
                break;
        }
        return false;
    }

    /**
     * The handle's own children (share and close buttons) get the touch and show it pressed, but
     * the tap itself is taken here.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returns true only for the ACTION_UP that ends a tap on the handle. Taking that event
        // gives the child under the finger an ACTION_CANCEL, so the buttons show the press but do
        // not act on it.
        return trackHandleTouch(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        trackHandleTouch(ev);
        // When no child took the down, events arrive here directly; returning true while the
        // handle is touched keeps the rest of the gesture coming.
        return handleTouched || super.onTouchEvent(ev);
    }
}
