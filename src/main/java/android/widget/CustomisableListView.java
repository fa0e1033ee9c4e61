/*
 * Lets a subclass replace the ListView's fast scroller with its own CustomisableFastScroller,
 * created through onCreateFastScroller. Scroll events reach the scroller and the caller's listener
 * through a private hook installed on the parent. Touches go to the scroller before the ListView.
 * The scroller is painted after the children, while the parent's own fast-scroll drawing is
 * switched off during onDraw.
 */
package android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ListView with the following customizations:
 * - Fast scrolling handled and drawn by a {@link CustomisableFastScroller}
 */
public abstract class CustomisableListView extends ListView {
    private static final String TAG = CustomisableListView.class.getSimpleName();

    /**
     * Created by setFastScrollEnabled(true) and set back to null on disable, so each use checks
     * for null.
     */
    protected CustomisableFastScroller fastScroller;

    protected boolean fastScrollEnabled;

    /**
     * The caller's listener, kept here because the parent's listener slot holds
     * scrollListenerHook.
     */
    private OnScrollListener scrollListener;

    private OnScrollListener scrollListenerHook = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Goes through this class's reportScrollStateChange, which drops repeated states.
            reportScrollStateChange(scrollState);
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
            if (fastScroller != null) {
                fastScroller.onScroll(view, firstVisibleItem, visibleItemCount,
                        totalItemCount);
            }
            if (scrollListener != null) {
                scrollListener.onScroll(view, firstVisibleItem,
                        visibleItemCount, totalItemCount);
            }
        }
    };

    public CustomisableListView(Context context) {
        super(context);
    }

    public CustomisableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomisableListView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (fastScroller != null) {
            fastScroller.onSizeChanged(w, h, oldw, oldh);
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean result = true;

        if (isEnabled() == false) {
            // A disabled view still consumes touches if it is clickable
            if (!isClickable() && !isLongClickable()) {
                result = false;
            }
        } else {
            boolean intercepted = false;
            if (fastScroller != null) {
                // When the scroller claims the event the ListView never sees it, and true is
                // returned.
                intercepted = fastScroller.onTouchEvent(ev);
                if (intercepted) {
                    return result;
                }
            }

            if (!intercepted) {
                result = super.onTouchEvent(ev);
            }
        }

        return result;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        if (fastScroller != null) {
            // Returning true here sends the rest of the gesture to this view's onTouchEvent
            // instead of the child rows.
            boolean intercepted = fastScroller.onTouchEvent(ev);
            if (intercepted) {
                return true;
            }
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Disable the super class from doing the fast scroller drawing
        setParentFastScrollEnabled(false);
        super.onDraw(canvas);
        // Restored at once, so the parent's flag is off only while the parent draws.
        setParentFastScrollEnabled(fastScrollEnabled);
    }

    /**
     * Draw the fast scroller after the children
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Let children draw
        super.dispatchDraw(canvas);
        // Let this class draw the fastscroller
        if (fastScroller != null) {
            fastScroller.draw(canvas);
        }
    }

    /**
     * Sets fast scrolling on the parent ListView only.
     */
    protected void setParentFastScrollEnabled(boolean enabled) {
        super.setFastScrollEnabled(enabled);
    }

    @Override
    public boolean isVerticalScrollBarHidden() {
        // Reported hidden whenever the custom scroller is visible.
        return fastScroller != null && fastScroller.isVisible();
    }

    @Override
    public void setFastScrollEnabled(boolean enabled) {
        fastScrollEnabled = enabled;
        if (enabled) {
            if (fastScroller == null) {
                // An existing scroller is reused, so enabling twice calls onCreateFastScroller
                // only once.
                fastScroller = onCreateFastScroller(getContext());
            }
            // Hook so this class gets the scroll events.
            super.setOnScrollListener(scrollListenerHook);
        } else {
            if (fastScroller != null) {
                // Stopped and dropped, so the next enable builds a fresh scroller.
                fastScroller.stop();
                fastScroller = null;
            }
            if (scrollListener == null && fastScroller == null) {
                // The hook is removed only when no caller listener still needs it.
                super.setOnScrollListener(null);
            }
        }

        super.setFastScrollEnabled(enabled);
    }

    @Override
    public boolean isFastScrollEnabled() {
        return fastScrollEnabled;
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        scrollListener = l;
        // The hook stays installed while a caller listener or a scroller exists, since both are
        // fed through it.
        if (scrollListener == null && fastScroller == null) {
            super.setOnScrollListener(null);
        } else {
            super.setOnScrollListener(scrollListenerHook);
        }
    }

    public abstract CustomisableFastScroller onCreateFastScroller(Context context);

    /**
     * Last state passed to scrollListener; it changes only when a listener is set, so without one
     * it stays idle.
     */
    private int mLastScrollState = OnScrollListener.SCROLL_STATE_IDLE;

    @Override
    protected void reportScrollStateChange(int newState) {
        // Example: IDLE to TOUCH_SCROLL is forwarded and stored; a second TOUCH_SCROLL equals the
        // stored value and is dropped.
        if (newState != mLastScrollState) {
            if (scrollListener != null) {
                scrollListener.onScrollStateChanged(this, newState);
                mLastScrollState = newState;
            }
        }
    }

}
