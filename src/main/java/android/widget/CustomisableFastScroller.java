/*
 * Draws and drives a fast-scroll thumb for a CustomisableListView. The list feeds it size changes
 * through onSizeChanged, scroll positions through onScroll, touches through onTouchEvent and a
 * canvas through draw, and all of these share thumbY, visible and dragging. onScroll places the
 * thumb in proportion to the scroll and calls show, which posts startFade. startFade sets
 * fadeStart, and draw then lowers the alpha over FADE_DURATION until it clears visible. A drag on
 * the thumb sets dragging, which holds off both onScroll's repositioning and the fade, while
 * scrollTo maps the thumb's share of the height onto a section or item and selects it.
 */
package android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

/**
 * The fast scroller of a {@link CustomisableListView}: a thumb on a track at the list's right
 * edge that follows the scrolling and can be dragged. While dragged it moves the list to the
 * matching section of the adapter's {@link SectionIndexer} and shows that section's label in an
 * overlay beside the thumb. It fades out when the list has been idle for a while.
 * <p>
 * Subclasses give the drawables and sizes.
 */
public abstract class CustomisableFastScroller {

    /**
     * The list needs this many screens of items before the thumb shows.
     */
    private static final int MIN_PAGES = 4;

    /**
     * Idle time in milliseconds from the last show without a drag until the fade begins;
     * FADE_DURATION is how long the alpha then takes to fall from 255 to 0.
     */
    private static final long FADE_DELAY = 1500;
    private static final long FADE_DURATION = 200;

    /**
     * State sets given to the track and thumb drawables, so they can show a pressed look while
     * dragging; the empty set gives the normal look.
     */
    private static final int[] PRESSED_STATES = new int[] { android.R.attr.state_pressed };
    private static final int[] DEFAULT_STATES = new int[0];

    private final CustomisableListView list;

    private final Drawable thumb;
    private final Drawable track;
    private final Drawable overlay;
    private final int thumbWidth;
    private final int thumbHeight;
    private final int overlaySize;
    private final Paint paint;

    private int listWidth;
    private int listHeight;
    /**
     * Top of the thumb in list pixels; onSizeChanged and scrollTo clamp it to 0..listHeight -
     * thumbHeight.
     */
    private int thumbY;

    private boolean visible;
    private boolean dragging;

    /**
     * When the fade-out started, or 0 when not fading.
     */
    private long fadeStart;

    /**
     * Label of the section chosen by the last scrollTo, or null when the adapter has no sections;
     * draw shows it only while dragging.
     */
    private String sectionLabel;

    /**
     * Posted by show after FADE_DELAY; it checks the state again when it runs and starts the fade
     * only if the thumb is still shown and not being dragged.
     */
    private final Runnable startFade = new Runnable() {
        @Override
        public void run() {
            if (visible && !dragging) {
                fadeStart = SystemClock.uptimeMillis();
                list.invalidate();
            }
        }
    };

    /**
     * The subclass hooks run inside this superclass constructor, before any subclass field
     * initialisers. If the list is already laid out, its size is applied at once; otherwise the
     * list's first onSizeChanged sets the bounds.
     */
    public CustomisableFastScroller(Context context, CustomisableListView listView) {
        list = listView;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        thumb = context.getResources().getDrawable(getThumbDrawableResId());
        track = context.getResources().getDrawable(getTrackDrawableResId());
        overlay = context.getResources().getDrawable(getOverlayDrawableResId());
        thumbWidth = getThumbWidth(dm);
        thumbHeight = getThumbHeight(dm);
        overlaySize = getOverlaySize(dm);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        // Text height is half the overlay's side in integer pixels; for example, a 100 px overlay
        // gives 50 px text.
        paint.setTextSize(overlaySize / 2);
        paint.setColor(0xFFFFFFFF);

        if (listView.getWidth() > 0) {
            onSizeChanged(listView.getWidth(), listView.getHeight(), 0, 0);
        }
    }

    protected abstract int getThumbDrawableResId();

    protected abstract int getThumbWidth(DisplayMetrics dm);

    protected abstract int getThumbHeight(DisplayMetrics dm);

    protected abstract int getOverlayDrawableResId();

    protected abstract int getOverlaySize(DisplayMetrics dm);

    protected abstract int getTrackDrawableResId();

    /**
     * @return the track's width in pixels, or a negative value for the whole width of the
     *         thumb's column
     */
    protected abstract int getTrackWidth();

    /**
     * The list's width as last given to onSizeChanged
     */
    public int getWidth() {
        return listWidth;
    }

    /**
     * The list's height as last given to onSizeChanged
     */
    public int getHeight() {
        return listHeight;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Centres the track in the thumb's column at the right edge. For example, w = 480, thumbWidth
     * = 40 and trackWidth = 8 give trackLeft = 480 - 40 + 16 = 456, so the track spans 456..464. A
     * negative getTrackWidth fills the whole column, and thumbY is pulled up so the thumb stays
     * inside a shorter list.
     */
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        listWidth = w;
        listHeight = h;
        int trackWidth = getTrackWidth() < 0 ? thumbWidth : getTrackWidth();
        int trackLeft = w - thumbWidth + (thumbWidth - trackWidth) / 2;
        track.setBounds(trackLeft, 0, trackLeft + trackWidth, h);
        thumbY = Math.min(thumbY, Math.max(h - thumbHeight, 0));
    }

    /**
     * Hides the thumb when everything fits or there are fewer than MIN_PAGES screens of items; for
     * example, 10 visible of 35 total is hidden because 35 < 40. The first test also keeps the
     * divisor below above zero. Otherwise, unless dragging, listHeight 800, thumbHeight 50, first
     * 60, total 200 and visible 20 give 750 * 60 / 180 = 250.
     */
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (totalItemCount - visibleItemCount <= 0 || totalItemCount < visibleItemCount * MIN_PAGES) {
            if (visible && !dragging) {
                stop();
            }
            return;
        }
        if (!dragging) {
            thumbY = (listHeight - thumbHeight) * firstVisibleItem / (totalItemCount - visibleItemCount);
            show();
        }
    }

    /**
     * Alpha falls linearly during the fade: 50 ms into a 200 ms fade gives 255 * 150 / 200 = 191.
     * Each fading frame invalidates the list so the next frame is drawn. Once FADE_DURATION has
     * passed, nothing is drawn and visible is cleared.
     */
    public void draw(Canvas canvas) {
        if (!visible) {
            return;
        }
        int alpha = 255;
        if (fadeStart != 0) {
            long elapsed = SystemClock.uptimeMillis() - fadeStart;
            if (elapsed >= FADE_DURATION) {
                visible = false;
                fadeStart = 0;
                return;
            }
            alpha = (int) (255 * (FADE_DURATION - elapsed) / FADE_DURATION);
            list.invalidate();
        }

        track.setState(dragging ? PRESSED_STATES : DEFAULT_STATES);
        track.setAlpha(alpha);
        track.draw(canvas);

        thumb.setState(dragging ? PRESSED_STATES : DEFAULT_STATES);
        thumb.setAlpha(alpha);
        // Thumb bounds are set on every draw because thumbY moves; the track's bounds are set only
        // in onSizeChanged.
        thumb.setBounds(listWidth - thumbWidth, thumbY, listWidth, thumbY + thumbHeight);
        thumb.draw(canvas);

        if (dragging && sectionLabel != null && sectionLabel.length() > 0) {
            // Beside the thumb, kept inside the list.
            int left = Math.max(listWidth - thumbWidth - overlaySize, 0);
            // Centres the overlay on the thumb's middle, then clamps it to stay within the list's
            // height.
            int top = thumbY + thumbHeight / 2 - overlaySize / 2;
            top = Math.max(0, Math.min(top, listHeight - overlaySize));
            overlay.setBounds(left, top, left + overlaySize, top + overlaySize);
            overlay.draw(canvas);
            Rect bounds = overlay.getBounds();
            // Ascent is negative, so shifting the baseline by half of descent + ascent centres the
            // glyphs vertically on the overlay.
            canvas.drawText(sectionLabel, bounds.centerX(),
                    bounds.centerY() - (paint.descent() + paint.ascent()) / 2, paint);
        }
    }

    /**
     * @return true when the event belongs to a drag of the thumb, which the list must not handle
     */
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // The list passes each down twice: through onInterceptTouchEvent and onTouchEvent.
                if (dragging) {
                    return true;
                }
                // Only a touch on the shown thumb starts a drag; anywhere else the list keeps the
                // event.
                if (visible && isOnThumb(ev.getX(), ev.getY())) {
                    // Stops a running fling.
                    list.smoothScrollBy(0, 0);
                    dragging = true;
                    show();
                    scrollTo(ev.getY());
                    return true;
                }
                return false;

            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    scrollTo(ev.getY());
                    return true;
                }
                return false;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Calling show after dragging is cleared is what posts the fade timer again.
                if (dragging) {
                    dragging = false;
                    show();
                    return true;
                }
                return false;
        }
        return false;
    }

    /**
     * Hides the thumb at once.
     */
    public void stop() {
        // Cancels both a pending fade start and any fade already running.
        list.removeCallbacks(startFade);
        visible = false;
        dragging = false;
        fadeStart = 0;
        list.invalidate();
    }

    /**
     * Any x right of the thumb's left edge counts, and both ends of the thumb's height are
     * included.
     */
    private boolean isOnThumb(float x, float y) {
        return x > listWidth - thumbWidth && y >= thumbY && y <= thumbY + thumbHeight;
    }

    /**
     * Shows the thumb and restarts the time until it fades out.
     */
    private void show() {
        visible = true;
        fadeStart = 0;
        list.removeCallbacks(startFade);
        if (!dragging) {
            list.postDelayed(startFade, FADE_DELAY);
        }
        list.invalidate();
    }

    /**
     * Puts the thumb's middle at y and moves the list to the same share of its sections (of its
     * items when the adapter has no sections).
     */
    private void scrollTo(float y) {
        // The range is at least 1, so the fraction never divides by zero when the thumb is as tall
        // as the list. For example, with listHeight 800 and thumbHeight 50 the range is 750; y =
        // 400 gives thumbY 375 and fraction 0.5, which picks section 13 of 26.
        int range = Math.max(listHeight - thumbHeight, 1);
        thumbY = (int) Math.max(0, Math.min(y - thumbHeight / 2, range));
        float fraction = thumbY / (float) range;

        ListAdapter adapter = list.getAdapter();
        // Sections come from the wrapped adapter, without the header rows; getHeaderViewsCount is
        // added back when selecting.
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        if (adapter == null) {
            return;
        }
        Object[] sections = adapter instanceof SectionIndexer ? ((SectionIndexer) adapter).getSections() : null;
        int position;
        if (sections != null && sections.length > 0) {
            // The fraction reaches 1.0 at the bottom, so min keeps the index on the last section.
            int section = Math.min((int) (fraction * sections.length), sections.length - 1);
            position = ((SectionIndexer) adapter).getPositionForSection(section);
            sectionLabel = String.valueOf(sections[section]);
        } else {
            // With no sections the fraction maps straight onto adapter items, clamped to the last
            // one.
            position = Math.min((int) (fraction * adapter.getCount()), adapter.getCount() - 1);
            sectionLabel = null;
        }
        // Puts the chosen row at the list's top edge.
        list.setSelectionFromTop(position + list.getHeaderViewsCount(), 0);
        list.invalidate();
    }
}
