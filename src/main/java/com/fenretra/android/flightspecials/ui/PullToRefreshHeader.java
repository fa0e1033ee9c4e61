/*
 * Runs a small state machine, DONE, PULL_TO_REFRESH, RELEASE_TO_REFRESH and REFRESHING, driven by
 * onTouchEvent and shown on screen by showState. A gesture starts tracking only once the list is
 * at its top. The first downward pull then ends the list's own handling of the gesture by feeding
 * it a synthetic cancel, after which the header claims every event and sets its top padding from
 * the pull distance. On release, the state chooses between refreshing and hiding again;
 * onRefreshComplete returns the header to DONE.
 */
package com.fenretra.android.flightspecials.ui;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telmebex.flightspecials.R;

/**
 * The pull-to-refresh header shared by PullToRefreshListView and PullToRefreshExpandableListView.
 * It adds R.layout.pull_to_refresh_header as the list's first header, hidden by a negative top
 * padding, and follows the list's touches: pulling the first row down reveals the header, and
 * letting go once the whole header shows starts a refresh.
 */
class PullToRefreshHeader {

    /**
     * States; showState keeps the header padding, arrow, spinner and label in step with them.
     */
    private static final int DONE = 0;
    private static final int PULL_TO_REFRESH = 1;
    private static final int RELEASE_TO_REFRESH = 2;
    private static final int REFRESHING = 3;

    /**
     * The header moves by half the finger's travel.
     */
    private static final int PULL_RESISTANCE = 2;

    /**
     * Milliseconds for the arrow to turn half a circle; fillAfter keeps it turned until the
     * animation is cleared.
     */
    private static final int ARROW_FLIP_DURATION = 250;

    private static final String PULL_LABEL = "Pull down to refresh...";
    private static final String RELEASE_LABEL = "Release to refresh...";
    private static final String REFRESHING_LABEL = "Loading...";

    private final ListView list;
    private final View header;
    private final ImageView arrow;
    private final ProgressBar spinner;
    private final TextView label;
    /**
     * Measured once in the constructor; the hidden position is a top padding of minus this value.
     */
    private final int headerHeight;

    private final RotateAnimation flipAnimation;
    private final RotateAnimation reverseFlipAnimation;

    private int state = DONE;

    /**
     * The y at which the current gesture found the list at its top, or -1.
     */
    private float pullStartY = -1;

    /**
     * True from the moment a gesture starts pulling the header until that gesture ends.
     */
    private boolean pulling;

    /**
     * Set while the list is sent the cancel that ends its own handling of a pulling gesture.
     */
    private boolean cancelling;

    /**
     * When set, moves during a refresh are swallowed so the list cannot scroll, while other events
     * still reach the list.
     */
    private boolean lockScrollWhileRefreshing;

    private Runnable refreshAction;

    PullToRefreshHeader(ListView list) {
        this.list = list;
        // Inflated with the list as parent for its layout params but not attached, because
        // addHeaderView attaches it.
        header = LayoutInflater.from(list.getContext()).inflate(R.layout.pull_to_refresh_header, list, false);
        arrow = (ImageView) header.findViewById(R.id.image);
        spinner = (ProgressBar) header.findViewById(R.id.spinner);
        label = (TextView) header.findViewById(R.id.release_to_update);

        flipAnimation = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        flipAnimation.setInterpolator(new LinearInterpolator());
        flipAnimation.setDuration(ARROW_FLIP_DURATION);
        flipAnimation.setFillAfter(true);
        reverseFlipAnimation = new RotateAnimation(-180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        reverseFlipAnimation.setInterpolator(new LinearInterpolator());
        reverseFlipAnimation.setDuration(ARROW_FLIP_DURATION);
        reverseFlipAnimation.setFillAfter(true);

        // Measured with no constraints before it is attached, which gives the natural height used
        // to hide it.
        header.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        headerHeight = header.getMeasuredHeight();

        // Added as a header that cannot be selected, so it takes no row click. It is the first
        // header only if no other header was added before this constructor runs.
        list.addHeaderView(header, null, false);
        showState(DONE);
    }

    void setRefreshAction(Runnable refreshAction) {
        this.refreshAction = refreshAction;
    }

    void setLockScrollWhileRefreshing(boolean lock) {
        lockScrollWhileRefreshing = lock;
    }

    boolean isRefreshing() {
        return state == REFRESHING;
    }

    /**
     * Shows the refreshing header without running the refresh action.
     */
    void setRefreshing() {
        showState(REFRESHING);
    }

    void onRefreshComplete() {
        showState(DONE);
    }

    void setHeaderPadding(int padding) {
        header.setPadding(header.getPaddingLeft(), padding, header.getPaddingRight(), header.getPaddingBottom());
    }

    void invalidateSpinner() {
        spinner.invalidate();
    }

    /**
     * Called by the list before its own touch handling.
     *
     * @return true when the header used the event and the list must not see it
     */
    boolean onTouchEvent(MotionEvent ev) {
        // The synthetic cancel sent below comes back here through the list's onTouchEvent;
        // returning false lets the list handle it as its own cancel.
        if (cancelling) {
            return false;
        }
        final int action = ev.getAction() & MotionEvent.ACTION_MASK;
        // A new gesture forgets any earlier pull, even during a refresh.
        if (action == MotionEvent.ACTION_DOWN) {
            pulling = false;
            pullStartY = -1;
        }
        if (state == REFRESHING) {
            return lockScrollWhileRefreshing && action == MotionEvent.ACTION_MOVE;
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // The start point is taken the first time the list is seen at its top, which may
                // happen mid-gesture after the user has scrolled up to it.
                if (pullStartY < 0 && isAtTop()) {
                    pullStartY = ev.getY();
                }
                if (pullStartY < 0) {
                    return false;
                }
                // Example: a finger 300 px below pullStartY with a 120 px header gives a pull of
                // 150 and a padding of 150 - 120 = 30. The whole header then shows with a 30 px
                // gap above it, and the state becomes RELEASE_TO_REFRESH because 150 > 120.
                final int pull = (int) (ev.getY() - pullStartY) / PULL_RESISTANCE;
                if (!pulling) {
                    // Upward or zero movement before a pull has begun leaves the list to scroll as
                    // usual.
                    if (pull <= 0) {
                        return false;
                    }
                    pulling = true;
                    // The list stops its own handling of the gesture, so no row is scrolled,
                    // tapped or long-pressed by it.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    cancelling = true;
                    list.onTouchEvent(cancel);
                    cancelling = false;
                    cancel.recycle();
                }
                // Once pulling has begun, moving back above the start pins the header at fully
                // hidden instead of padding it further up.
                setHeaderPadding(Math.max(pull, 0) - headerHeight);
                showState(pull > headerHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Gestures that never pulled belong to the list.
                if (!pulling) {
                    return false;
                }
                pulling = false;
                if (state == RELEASE_TO_REFRESH) {
                    // The state is REFRESHING before the action runs, so an action that completes
                    // at once and calls onRefreshComplete leaves the header in DONE.
                    showState(REFRESHING);
                    if (refreshAction != null) {
                        refreshAction.run();
                    }
                } else {
                    // Letting go short of the full header hides it again without refreshing.
                    showState(DONE);
                }
                return true;
        }
        return false;
    }

    /**
     * The list shows its first position from its top edge.
     */
    private boolean isAtTop() {
        // Position 0 must be the first visible one, and its top must not be above the padding
        // edge; with no children, the list counts as being at its top.
        return list.getFirstVisiblePosition() == 0
                && (list.getChildCount() == 0 || list.getChildAt(0).getTop() >= list.getPaddingTop());
    }

    private void showState(int newState) {
        final int oldState = state;
        state = newState;
        switch (newState) {
            case DONE:
                // DONE and REFRESHING set the padding themselves; the two pull states leave it to
                // onTouchEvent.
                setHeaderPadding(-headerHeight);
                spinner.setVisibility(View.GONE);
                arrow.clearAnimation();
                arrow.setVisibility(View.VISIBLE);
                label.setText(PULL_LABEL);
                break;
            case PULL_TO_REFRESH:
                // The reverse turn plays only when coming back from RELEASE_TO_REFRESH; repeated
                // PULL_TO_REFRESH calls on every move just set the label again.
                if (oldState == RELEASE_TO_REFRESH) {
                    arrow.clearAnimation();
                    arrow.startAnimation(reverseFlipAnimation);
                }
                label.setText(PULL_LABEL);
                break;
            case RELEASE_TO_REFRESH:
                // Moves keep calling this with RELEASE_TO_REFRESH, and the check makes the flip
                // run once instead of restarting on every move.
                if (oldState != RELEASE_TO_REFRESH) {
                    arrow.clearAnimation();
                    arrow.startAnimation(flipAnimation);
                }
                label.setText(RELEASE_LABEL);
                break;
            case REFRESHING:
                // A padding of 0 shows the whole header in place while the spinner runs.
                setHeaderPadding(0);
                arrow.clearAnimation();
                arrow.setVisibility(View.GONE);
                spinner.setVisibility(View.VISIBLE);
                label.setText(REFRESHING_LABEL);
                break;
        }
    }
}
