/*
 * Draws a row of page indicators for a ViewPager, one inactive drawable per page plus one active
 * drawable that slides between slots with the pager's scroll offset, and lets taps and drags on
 * the row move the pager. setViewPager must be called before anything is drawn or handled. It
 * makes this view the pager's page change listener, so the scroll callbacks update currentPage and
 * pageOffsetPixels and trigger a redraw. Touch handling reads the same currentPage to pick tap
 * targets and drives the pager through fake drags. Only currentPage survives a save and restore of
 * instance state.
 */
package com.cynotra.notepad.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewConfigurationCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.cynotra.notepad.R;

/**
 * Page indicator that draws one drawable per page and a highlighted drawable
 * for the current page, following the pager's scroll offset.
 */
public class ImagePageIndicator extends View implements ViewPager.OnPageChangeListener {
    /**
     * Reused for every drawable's bounds in onDraw, so drawing a frame allocates no Rect.
     */
    private final Rect bounds = new Rect();
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageListener;
    /**
     * Last state reported by onPageScrollStateChanged; onPageSelected moves the highlight only
     * while this is idle.
     */
    private int scrollState;
    private int currentPage;
    /**
     * Pixels the pager has scrolled past currentPage, as reported by onPageScrolled; onDraw turns
     * it into a fraction of a slot using viewPagerWidth.
     */
    private int pageOffsetPixels;
    /**
     * Zero until the pager has a laid-out width, and in that case onDraw ignores the scroll
     * offset.
     */
    private int viewPagerWidth;

    /**
     * Sizes are raw pixels, and each slot advances by 21 + 15 = 36; onDraw and onMeasure both use
     * this spacing.
     */
    private final int indicatorSize = 21;
    private final int indicatorGap = 15;
    private final Drawable inactiveDrawable;
    private final Drawable activeDrawable;

    private boolean isDragging;
    /**
     * -1 until a first ACTION_DOWN; after that it holds the x from which the next move delta is
     * measured.
     */
    private float lastMotionX = -1;
    private int activePointerId = -1;
    /**
     * Scaled paging slop: horizontal movement must exceed it before the gesture counts as a drag.
     */
    private int touchSlop;

    public ImagePageIndicator(Context context) {
        this(context, null);
    }

    public ImagePageIndicator(Context context, AttributeSet attrs) {
        // Uses the indicator style attribute from the theme as the default style.
        this(context, attrs, R.attr.vpiCirclePageIndicatorStyle);
    }

    public ImagePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Resources res = getResources();
        inactiveDrawable = res.getDrawable(R.drawable.page_indicator);
        activeDrawable = res.getDrawable(R.drawable.page_indicator_active);
        // Read once here, because the slop depends only on the display configuration.
        touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(ViewConfiguration.get(context));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (viewPager == null) {
            return;
        }

        // setViewPager refuses a pager without an adapter, so the count here comes from that
        // adapter.
        final int count = viewPager.getAdapter().getCount();
        if (count == 0) {
            return;
        }

        // If the adapter has shrunk below the current page, this clamps to the last page, moves
        // the pager there and asks for a new frame instead of drawing this one.
        if (currentPage >= count) {
            final int lastPage = count - 1;
            if (viewPager == null) {
                throw new IllegalStateException("ViewPager has not been bound.");
            }
            viewPager.setCurrentItem(lastPage);
            currentPage = lastPage;
            invalidate();
            return;
        }

        for (int i = 0; i < count; i++) {
            // Slot i starts at i * 36 pixels and the drawable's top edge sits at 0; for example,
            // page 3 covers 108 to 129.
            int left = i * (indicatorSize + indicatorGap);

            bounds.left = left;
            bounds.top = 0;
            bounds.right = bounds.left + indicatorSize;
            bounds.bottom = indicatorSize;

            inactiveDrawable.setBounds(bounds);
            inactiveDrawable.draw(canvas);
        }

        // The active drawable starts at its page's slot and slides by the scrolled fraction of a
        // page. For page 2 with 240 of 480 pixels scrolled, the offset is 72 + 0.5 * 36 = 90. The
        // compound assignment truncates the float result to an int.
        int offset = currentPage * (indicatorSize + indicatorGap);
        if (viewPagerWidth != 0) {
            offset += this.pageOffsetPixels * 1.0f / viewPagerWidth * (indicatorSize + indicatorGap);
        }

        bounds.left = offset;
        bounds.top = 0;
        bounds.right = bounds.left + indicatorSize;
        bounds.bottom = indicatorSize;

        activeDrawable.setBounds(bounds);
        activeDrawable.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Gives the base View a chance to consume the event first.
        if (super.onTouchEvent(event)) return true;

        // With no pager or no pages, the event is left unconsumed.
        if ((viewPager == null) || (viewPager.getAdapter().getCount() == 0)) return false;

        // Masking strips the pointer index bits, so secondary pointer down and up events match
        // their base codes.
        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {

            case MotionEvent.ACTION_DOWN:

                // The first finger becomes the pointer whose x is tracked.
                activePointerId = MotionEventCompat.getPointerId(event, 0);
                lastMotionX = event.getX();
                break;

            case MotionEvent.ACTION_MOVE:

                final int activePointerIndex = MotionEventCompat.findPointerIndex(event, activePointerId);
                final float x = MotionEventCompat.getX(event, activePointerIndex);
                final float deltaX = x - lastMotionX;

                if (!isDragging) {
                    // Once movement passes the slop, dragging stays on until the gesture ends.
                    if (Math.abs(deltaX) > touchSlop) {
                        isDragging = true;
                    }
                }

                if (isDragging) {

                    // Drag deltas are passed to the pager as a fake drag, started once per
                    // gesture. The pager refuses one while the user drags it, and the move is
                    // then left out.
                    if (!viewPager.isFakeDragging() && !viewPager.beginFakeDrag()) {
                        break;
                    }

                    // lastMotionX advances only when a delta has been passed on, so a refused move
                    // is folded into the next delta.
                    lastMotionX = x;
                    viewPager.fakeDragBy(deltaX);
                }
                break;

            // Falls through to ACTION_UP and shares its handling, but only an up is a tap.
            case MotionEvent.ACTION_CANCEL:
                
            case MotionEvent.ACTION_UP:

                // A tap away from the middle steps one page. With a width of 300, x below 100 goes
                // back and x above 200 goes forward, each only if such a page exists. Taps in the
                // middle third fall through to the reset below.
                if (!isDragging && action == MotionEvent.ACTION_UP) {
                    
                    final int count = viewPager.getAdapter().getCount();
                    final int width = getWidth();
                    final float halfWidth = width / 2f;
                    final float sixthWidth = width / 6f;

                    if ((currentPage > 0) && (event.getX() < halfWidth - sixthWidth)) {
                        viewPager.setCurrentItem(currentPage - 1);
                        return true;
                    } else if ((currentPage < count - 1) && (event.getX() > halfWidth + sixthWidth)) {
                        viewPager.setCurrentItem(currentPage + 1);
                        return true;
                    }
                }

                isDragging = false;
                activePointerId = -1;
                // Ends the fake drag begun in ACTION_MOVE so the pager settles on a page.
                if (viewPager.isFakeDragging()) {
                    viewPager.endFakeDrag();
                }
                break;

            case MotionEventCompat.ACTION_POINTER_DOWN: {
                // A newly touching finger becomes the active pointer, and its x becomes the base
                // for later deltas.
                final int index = MotionEventCompat.getActionIndex(event);
                lastMotionX = MotionEventCompat.getX(event, index);
                activePointerId = MotionEventCompat.getPointerId(event, index);
                break;
            }

            case MotionEventCompat.ACTION_POINTER_UP:

                final int pointerIndex = MotionEventCompat.getActionIndex(event);
                final int pointerId = MotionEventCompat.getPointerId(event, pointerIndex);

                if (pointerId == activePointerId) {
                    // When the active finger lifts, whichever of the first two pointers remains
                    // takes over.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    activePointerId = MotionEventCompat.getPointerId(event, newPointerIndex);
                }

                // Rebases lastMotionX on the active pointer, so switching fingers does not produce
                // a jump in the drag.
                lastMotionX = MotionEventCompat.getX(event, MotionEventCompat.findPointerIndex(event, activePointerId));
                break;
        }

        return true;
    }

    /**
     * Throws when the pager has no adapter, because drawing, measuring and touch handling all read
     * its count. It replaces any page change listener the pager already had; setPageListener is
     * the way to keep receiving those events.
     */
    public final void setViewPager(ViewPager view) {
        if (view.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }

        viewPager = view;
        viewPager.setOnPageChangeListener(this);
        updateWidth();
        invalidate();
    }

    private void updateWidth() {
        if (viewPager != null)
            viewPagerWidth = viewPager.getWidth();
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
        scrollState = state;

        if (pageListener != null) {
            pageListener.onPageScrollStateChanged(state);
        }
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // During a scroll, position is the page at the left edge of the viewport, so currentPage
        // and pageOffsetPixels together place the highlight.
        currentPage = position;
        pageOffsetPixels = positionOffsetPixels;
        updateWidth();
        invalidate();

        if (pageListener != null) {
            pageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public final void onPageSelected(int position) {
        // While the pager is scrolling, onPageScrolled keeps currentPage in step with the offset;
        // setting it here as well would jump the highlight to the target page before the scroll
        // finishes.
        if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
            currentPage = position;
            invalidate();
        }

        if (pageListener != null) {
            pageListener.onPageSelected(position);
        }
    }

    /**
     * Receives every pager event after this view has handled it; null means no forwarding.
     */
    public final void setPageListener(ViewPager.OnPageChangeListener listener) {
        pageListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredHeight;
        int measuredWidth;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Wraps the slots plus horizontal padding unless the width is exact or no pager is bound.
        // For example, 4 pages need 4 * 21 + 3 * 15 = 129 pixels plus padding, and AT_MOST caps
        // this at the offered size.
        if ((widthMode == MeasureSpec.EXACTLY) || (viewPager == null)) {
            measuredWidth = widthSize;
        } else {
            final int count = viewPager.getAdapter().getCount();
            measuredWidth = getPaddingLeft() + getPaddingRight()
                    + (count * indicatorSize) + (count - 1) * indicatorGap;

            if (widthMode == MeasureSpec.AT_MOST) {
                measuredWidth = Math.min(measuredWidth, widthSize);
            }
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            measuredHeight = heightSize;
        } else {
            // The content is one slot tall.
            measuredHeight = indicatorSize + getPaddingTop() + getPaddingBottom();
            
            if (heightMode == MeasureSpec.AT_MOST) {
                measuredHeight = Math.min(measuredHeight, heightSize);
            }
        }

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Expects the object built by onSaveInstanceState below; any other Parcelable fails this
        // cast.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        currentPage = savedState.currentPage;
        // Requests a layout so the view is measured and drawn again with the restored page.
        requestLayout();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        savedState.currentPage = currentPage;
        return savedState;
    }

    static class SavedState extends BaseSavedState {
        /**
         * The parcel framework finds the creator through this static field named CREATOR.
         */
        public static final Parcelable.Creator CREATOR = new SavedStateCreator();
        
        int currentPage;

        /**
         * Gives SavedStateCreator a package-visible route to the private Parcel constructor; the
         * byte only makes the signature distinct.
         */
        SavedState(Parcel in, byte unused) {
            this(in);
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            // Read after the superclass state, matching the order writeToParcel uses.
            currentPage = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(currentPage);
        }
    }
}
