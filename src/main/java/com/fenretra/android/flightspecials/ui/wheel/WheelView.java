/*
 * The item height is measured from the adapter's first item, and onDraw lays out the rows above
 * and below the middle row, shifted by scrollingOffset. A drag calls scrollBy directly. Animated
 * moves and flings run a Scroller that scrollStep, posted every FRAME_DELAY ms, turns into deltas
 * for scrollBy. scrollBy is where currentItem changes during motion, through changeCurrentItem,
 * which tells the changing listeners. When the Scroller finishes, justify scrolls out the
 * remaining offset. finishScrolling then ends the started/finished pair that scrollingPerformed
 * guards for the scroll listeners.
 */
package com.fenretra.android.flightspecials.ui.wheel;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Interpolator;
import android.widget.ScrollView;
import android.widget.Scroller;

import com.fenretra.android.flightspecials.ui.wheel.adapters.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical picker showing the items of a WheelViewAdapter, the current item in the middle.
 * Dragged or flung, it settles on an item. In cyclic mode the first item follows the last.
 */
public class WheelView extends View {

    /**
     * Rows shown when the height is not fixed by the layout
     */
    private static final int DEF_VISIBLE_ITEMS = 3;

    private static final int SCROLL_DURATION = 400;
    private static final int JUSTIFY_DURATION = 200;
    private static final int FRAME_DELAY = 16;
    /**
     * Fling bounds so wide that the fling is limited only by its velocity and the Scroller's
     * friction.
     */
    private static final int MAX_FLING_DISTANCE = Integer.MAX_VALUE / 2;

    private static final int[] SHADOW_COLORS = new int[] { 0x99000000, 0x00000000 };

    private WheelViewAdapter viewAdapter;

    /**
     * Always within 0 and the items count - 1
     */
    private int currentItem = 0;

    /**
     * Pixels the items are drawn below their place; within half an item while dragging.
     */
    private int scrollingOffset;

    private boolean cyclic;

    /**
     * 0 means not yet measured; itemsChanged resets it so that new items are measured again.
     */
    private int itemHeight;

    /**
     * The item views drawn, one per row, reused by the adapter.
     */
    private final List<View> itemViews = new ArrayList<View>();

    /**
     * No duplicate check: a listener added twice is told twice.
     */
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

    private Scroller scroller;
    /**
     * The Scroller's Y at the previous step, so each step passes only the change to scrollBy.
     */
    private int lastScrollY;
    /**
     * True from onScrollingStarted until the matching onScrollingFinished.
     */
    private boolean scrollingPerformed;
    private final Handler handler = new Handler();

    private ScrollView scrollView;
    private VelocityTracker velocityTracker;
    private float downY;
    private float lastTouchY;
    private boolean dragging;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;

    private final GradientDrawable topShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, SHADOW_COLORS);
    private final GradientDrawable bottomShadow = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, SHADOW_COLORS);

    /**
     * Both a change and an invalidation rebuild the same way, through itemsChanged.
     */
    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            itemsChanged();
        }

        @Override
        public void onInvalidated() {
            itemsChanged();
        }
    };

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledTouchSlop();
        minFlingVelocity = config.getScaledMinimumFlingVelocity();
        maxFlingVelocity = config.getScaledMaximumFlingVelocity();
    }

    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        // The old adapter is unregistered so that its changes no longer reach this wheel.
        if (this.viewAdapter != null) {
            this.viewAdapter.unregisterDataSetObserver(dataObserver);
        }
        this.viewAdapter = viewAdapter;
        if (viewAdapter != null) {
            viewAdapter.registerDataSetObserver(dataObserver);
        }
        itemsChanged();
    }

    private void itemsChanged() {
        itemHeight = 0;
        // Cached views are dropped because the new items may need different views.
        itemViews.clear();
        int count = getItemsCount();
        // Example: the count falls from 10 to 4 with item 7 current. The scroll stops, the offset
        // is cleared and item 3 becomes current, notifying the changing listeners.
        if (currentItem >= count) {
            stopScrolling();
            scrollingOffset = 0;
            changeCurrentItem(Math.max(count - 1, 0));
        }
        requestLayout();
        invalidate();
    }

    private int getItemsCount() {
        return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /**
     * Makes index the current item, scrolling there with the interpolator when animated (the
     * shortest way round when cyclic). An index out of range is wrapped round when cyclic, and
     * ignored otherwise.
     */
    public void setCurrentItem(int index, boolean animated) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        if (index < 0 || index >= count) {
            if (!cyclic) {
                return;
            }
            // Example: with 10 items, index -1 wraps to 9 and index 12 to 2.
            index = wrap(index);
        }
        if (animated && getItemHeight() > 0) {
            int steps = index - currentItem;
            if (cyclic) {
                // Example: 10 items, current 8, index 1. steps is -7, below -5, so it becomes 3,
                // and the wheel scrolls forward through 9 and 0 instead of back seven rows.
                if (steps > count / 2) {
                    steps -= count;
                } else if (steps < -count / 2) {
                    steps += count;
                }
            }
            // Subtracting the current offset makes the scroll end with the target exactly in the
            // middle. Negative distances move the items up, bringing later items in.
            int distance = -steps * getItemHeight() - scrollingOffset;
            if (distance != 0) {
                scroll(distance, SCROLL_DURATION);
            }
        } else {
            // Without animation, or before any height is known, the item changes at once; a
            // running scroll ends and fires onScrollingFinished.
            stopScrolling();
            scrollingOffset = 0;
            changeCurrentItem(index);
            invalidate();
        }
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    /**
     * Sets the interpolator of the scrolling animations
     */
    public void setInterpolator(Interpolator interpolator) {
        // Stopping first keeps the old Scroller's animation from running on after it is replaced.
        stopScrolling();
        scroller = new Scroller(getContext(), interpolator);
    }

    /**
     * Sets the scroll view holding the wheel, which then leaves the wheel's drags alone.
     */
    public void setScrollView(ScrollView scrollView) {
        this.scrollView = scrollView;
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    private void changeCurrentItem(int index) {
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            for (OnWheelChangedListener listener : changingListeners) {
                listener.onChanged(this, old, index);
            }
        }
    }

    private int wrap(int index) {
        int count = getItemsCount();
        // Java's % keeps the sign of the dividend, hence the second round. Example: -1 % 10 is -1,
        // plus 10 is 9, and 9 % 10 is 9. The count must be above 0.
        return ((index % count) + count) % count;
    }

    private int getItemHeight() {
        // Item 0 is measured without limits and its height cached. When it gives no view or zero
        // height, a third of the wheel's height is used and not cached. Example: a 150 px wheel
        // gives 50.
        if (itemHeight == 0 && getItemsCount() > 0) {
            View item = viewAdapter.getItem(0, null, null);
            if (item != null) {
                item.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                itemHeight = item.getMeasuredHeight();
            }
        }
        return itemHeight > 0 ? itemHeight : getHeight() / DEF_VISIBLE_ITEMS;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        View item = null;
        // Every item is measured, one view reused as convertView, to find the widest; the cost
        // grows with the item count.
        for (int i = 0; i < getItemsCount(); i++) {
            item = viewAdapter.getItem(i, item, null);
            if (item != null) {
                item.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                width = Math.max(width, item.getMeasuredWidth());
            }
        }
        width = Math.max(width + getPaddingLeft() + getPaddingRight(), getSuggestedMinimumWidth());
        // Asks for three rows plus padding; resolveSize lets the parent's spec cap or fix both
        // dimensions.
        int height = Math.max(getItemHeight() * DEF_VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom(),
                getSuggestedMinimumHeight());
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getItemsCount();
        int h = getItemHeight();
        if (count == 0 || h <= 0) {
            return;
        }
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int width = getWidth() - left - getPaddingRight();
        int height = getHeight() - top - getPaddingBottom();
        // Example: inner height 150, h 50, top 0 give centerTop 50. With offset 20, itemsTop is
        // 70, above is 70 / 50 + 1 = 2 and below is (150 - 70 - 50) / 50 + 1 = 1. Rows k = -2 to 1
        // then cover -30 to 170, and the clip trims them.
        int centerTop = top + (height - h) / 2;
        int itemsTop = centerTop + scrollingOffset;

        canvas.save();
        canvas.clipRect(left, top, left + width, top + height);
        int above = (itemsTop - top) / h + 1;
        int below = (top + height - itemsTop - h) / h + 1;
        int row = 0;
        for (int k = -above; k <= below; k++, row++) {
            int index = currentItem + k;
            // Without cycling, positions past either end are drawn with the adapter's empty item.
            boolean exists = cyclic || (index >= 0 && index < count);
            // itemViews is indexed by row on screen, not by item, so each row reuses its view from
            // the previous draw.
            View convertView = row < itemViews.size() ? itemViews.get(row) : null;
            View item = exists ? viewAdapter.getItem(wrap(index), convertView, null)
                    : viewAdapter.getEmptyItem(convertView, null);
            if (item == null) {
                continue;
            }
            while (itemViews.size() <= row) {
                itemViews.add(null);
            }
            itemViews.set(row, item);
            item.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            // Each view is laid out at the origin; the canvas translation puts it on its row.
            item.layout(0, 0, width, h);
            canvas.save();
            canvas.translate(left, itemsTop + k * h);
            item.draw(canvas);
            canvas.restore();
        }
        // The rows above and below the current one are shaded towards the edges.
        topShadow.setBounds(left, top, left + width, centerTop);
        topShadow.draw(canvas);
        bottomShadow.setBounds(left, centerTop + h, left + width, top + height);
        bottomShadow.draw(canvas);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getItemsCount() == 0) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);

        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Keeps an enclosing ScrollView from taking the gesture while the finger is down;
                // up or cancel gives it back.
                disallowScrollViewIntercept(true);
                // A touch holds a running scroll where it is.
                handler.removeCallbacks(scrollStep);
                scroller.forceFinished(true);
                downY = event.getY();
                lastTouchY = downY;
                dragging = false;
                break;

            case MotionEvent.ACTION_MOVE:
                disallowScrollViewIntercept(true);
                // Until the finger moves past the touch slop nothing scrolls, so a tap leaves the
                // wheel where it is.
                if (!dragging && Math.abs(event.getY() - downY) > touchSlop) {
                    dragging = true;
                    startScrolling();
                }
                if (dragging) {
                    int delta = (int) (event.getY() - lastTouchY);
                    if (delta != 0) {
                        // Only the whole pixels used are added, so the fractional rest carries
                        // into the next move.
                        lastTouchY += delta;
                        scrollBy(delta);
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                disallowScrollViewIntercept(false);
                // Velocity in pixels per second, capped at the system's maximum fling velocity.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                int velocity = (int) velocityTracker.getYVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                // A cancel never flings. A slow drag, or a tap that halted a running scroll, ends
                // in justify: the down stopped the scroll without finishScrolling, so
                // scrollingPerformed is still true.
                if (action == MotionEvent.ACTION_UP && dragging && Math.abs(velocity) > minFlingVelocity) {
                    fling(velocity);
                } else if (scrollingPerformed) {
                    justify();
                }
                dragging = false;
                break;
        }
        return true;
    }

    private void disallowScrollViewIntercept(boolean disallow) {
        if (scrollView != null) {
            scrollView.requestDisallowInterceptTouchEvent(disallow);
        }
    }

    /**
     * Moves the items down by delta pixels (up when negative). The current item becomes the one
     * nearest the middle; without cycling the items stop at the first and the last.
     */
    private void scrollBy(int delta) {
        int count = getItemsCount();
        int h = getItemHeight();
        if (count == 0 || h <= 0) {
            return;
        }
        scrollingOffset += delta;
        // Example: h 50 and an offset of 30 round to 1 step. The previous item becomes current and
        // the offset drops to -20, so a drag past half a row changes the item.
        int steps = Math.round((float) scrollingOffset / h);
        int target = currentItem - steps;
        if (!cyclic) {
            // Without cycling the target is clamped, and steps is recomputed so the offset is
            // reduced only by the steps actually taken.
            target = Math.max(0, Math.min(count - 1, target));
            steps = currentItem - target;
        }
        scrollingOffset -= steps * h;
        // At the first item the wheel cannot be pulled further down, and at the last not further
        // up; the excess offset is dropped.
        if (!cyclic && (target == 0 && scrollingOffset > 0 || target == count - 1 && scrollingOffset < 0)) {
            scrollingOffset = 0;
        }
        changeCurrentItem(wrap(target));
        invalidate();
    }

    private final Runnable scrollStep = new Runnable() {
        @Override
        public void run() {
            // Advances the Scroller to the current time before its position is read.
            scroller.computeScrollOffset();
            int y = scroller.getCurrY();
            int delta = y - lastScrollY;
            lastScrollY = y;
            if (delta != 0) {
                scrollBy(delta);
            }
            if (!scroller.isFinished()) {
                handler.postDelayed(this, FRAME_DELAY);
            } else {
                // A finished scroll always ends in justify, which either starts a short scroll to
                // centre the item or calls finishScrolling.
                justify();
            }
        }
    };

    private void scroll(int distance, int duration) {
        handler.removeCallbacks(scrollStep);
        scroller.forceFinished(true);
        // Reset because every new Scroller run starts at Y = 0.
        lastScrollY = 0;
        scroller.startScroll(0, 0, 0, distance, duration);
        startScrolling();
        handler.post(scrollStep);
    }

    private void fling(int velocity) {
        handler.removeCallbacks(scrollStep);
        lastScrollY = 0;
        // Starts at Y = 0 with the finger's velocity; a positive (downward) velocity moves the
        // items down, towards earlier items.
        scroller.fling(0, 0, 0, velocity, 0, 0, -MAX_FLING_DISTANCE, MAX_FLING_DISTANCE);
        handler.post(scrollStep);
    }

    /**
     * Settles the current item in the middle.
     */
    private void justify() {
        if (scrollingOffset != 0) {
            scroll(-scrollingOffset, JUSTIFY_DURATION);
        } else {
            finishScrolling();
        }
    }

    private void stopScrolling() {
        handler.removeCallbacks(scrollStep);
        scroller.forceFinished(true);
        // Also fires onScrollingFinished when a scroll was under way.
        finishScrolling();
    }

    private void startScrolling() {
        if (!scrollingPerformed) {
            scrollingPerformed = true;
            for (OnWheelScrollListener listener : scrollingListeners) {
                listener.onScrollingStarted(this);
            }
        }
    }

    private void finishScrolling() {
        if (scrollingPerformed) {
            scrollingPerformed = false;
            for (OnWheelScrollListener listener : scrollingListeners) {
                listener.onScrollingFinished(this);
            }
        }
        // Redraws even when no scroll was running, so callers need not invalidate afterwards.
        invalidate();
    }
}
