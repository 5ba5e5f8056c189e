/*
 * Drives the swipe entirely from touch events. track() records where the finger went down, starts
 * a drag once it has moved past the touch slop, and shifts the surface by translationX on each
 * move. On up or cancel, release() snaps the surface fully open or back to 0. moveTo is the only
 * place that sets translations, so the surface and the pulled-out views always move together.
 * Listeners are called in the order they were added.
 */
package com.tornero.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Its last child, the surface, is dragged sideways and pulls out the view under it: the first
 * child is under the left edge (shown when the surface goes right), the second under the right
 * edge. Let go past a third of the width, the surface opens to that side; short of that it
 * springs back.
 */
public class SwipeLayout extends FrameLayout {

    /**
     * The edge whose view is pulled out.
     */
    public enum DragEdge {
        Left, Right
    }

    /**
     * How the view under the surface shows: it slides in beside the surface.
     */
    public enum ShowMode {
        PullOut
    }

    /**
     * onStartOpen when a drag starts, onUpdate as the surface moves, onHandRelease when it is let
     * go, then onOpen when it opens, or onStartClose and onClose when it springs back closed.
     */
    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int left, int top);

        void onHandRelease(SwipeLayout layout, float leftOffset, float topOffset);

        void onStartClose(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onClose(SwipeLayout layout);
    }

    /**
     * The list allows duplicates, and a listener added twice is called twice for each event.
     */
    private final List<SwipeListener> listeners = new ArrayList<>();
    private final int touchSlop;
    private ShowMode showMode = ShowMode.PullOut;
    /**
     * Stays Left until the first nonzero move. moveTo leaves it unchanged when the surface returns
     * to 0.
     */
    private DragEdge dragEdge = DragEdge.Left;
    /**
     * The finger's x at the last down, in this layout's coordinates.
     */
    private float downX;
    /**
     * The surface's translation at that down, so a drag that starts from an open position
     * continues from there instead of jumping back to 0.
     */
    private float startOffset;
    /**
     * Set once a move passes the slop, and cleared on up or cancel.
     */
    private boolean dragging;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setShowMode(ShowMode mode) {
        showMode = mode;
    }

    public DragEdge getDragEdge() {
        return dragEdge;
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    /**
     * Puts the surface back over the views under it.
     */
    public void close() {
        // Moves straight to 0, with no animation and no listener calls.
        moveTo(0);
    }

    private View getSurface() {
        // Every touch and every move calls this, so the layout needs at least one child.
        return getChildAt(getChildCount() - 1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        track(event);
        // Returns true only after a drag has begun, which takes the gesture from a child such as a
        // button on the surface. Before that point, children still receive their taps.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        track(event);
        // Returns true even without a drag, so that this view keeps receiving the move and up
        // events of the gesture.
        return true;
    }

    private void track(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                startOffset = getSurface().getTranslationX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                // starting is true only on the first move beyond the slop; with a slop of 8, a 9px
                // move starts the drag. Smaller moves in either direction change nothing.
                boolean starting = !dragging && Math.abs(dx) > touchSlop;
                if (starting) {
                    dragging = true;
                    // Stops parents, such as a scrolling list, from taking the rest of the gesture
                    // once the swipe is recognised.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (dragging) {
                    // dx is measured from the down position, so the first move already includes
                    // the slop distance and the surface does not lag behind the finger.
                    moveTo(startOffset + dx);
                    if (starting) {
                        // onStartOpen fires after the first move has been applied. It fires even
                        // when the surface started open and is now being dragged closed.
                        for (SwipeListener listener : listeners) {
                            listener.onStartOpen(this);
                        }
                    }
                    View surface = getSurface();
                    for (SwipeListener listener : listeners) {
                        // Reports the surface's visible left edge, which is its laid-out left plus
                        // the translation that was just applied.
                        listener.onUpdate(this, surface.getLeft() + (int) surface.getTranslationX(), surface.getTop());
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    release();
                }
                break;
        }
    }

    private void release() {
        // moveTo has already clamped this offset to within the layout's width.
        float offset = getSurface().getTranslationX();
        for (SwipeListener listener : listeners) {
            listener.onHandRelease(this, offset, 0f);
        }
        // With a 900px wide layout the threshold is 300. Let go at 350 and the surface opens fully
        // to 900; let go at -200 and it returns to 0.
        if (Math.abs(offset) > getWidth() / 3f) {
            moveTo(offset > 0 ? getWidth() : -getWidth());
            for (SwipeListener listener : listeners) {
                // Opening calls only onOpen, since onStartOpen was already called when the drag
                // started.
                listener.onOpen(this);
            }
        } else {
            for (SwipeListener listener : listeners) {
                listener.onStartClose(this);
            }
            moveTo(0);
            for (SwipeListener listener : listeners) {
                listener.onClose(this);
            }
        }
    }

    /**
     * Puts the surface offset pixels to the side, and the view under the edge it uncovers right
     * beside it (the PullOut mode). The drag edge keeps the last side that was uncovered.
     */
    private void moveTo(float offset) {
        int width = getWidth();
        // Clamped to [-width, width], so the surface never moves more than one full width either
        // way. A positive offset uncovers the left view.
        offset = Math.max(-width, Math.min(width, offset));
        if (offset != 0) {
            dragEdge = offset > 0 ? DragEdge.Left : DragEdge.Right;
        }
        getSurface().setTranslationX(offset);
        if (getChildCount() > 1) {
            // The left view sits one width to the left of the surface's offset, so its right edge
            // meets the surface's left edge. With width 900 and offset 300 it sits at -600,
            // showing its last 300px.
            pullOut(getChildAt(0), offset > 0, offset - width);
        }
        if (getChildCount() > 2) {
            // The right view needs a third child, because with only two children the second one is
            // the surface. It sits one width to the right of the surface's offset.
            pullOut(getChildAt(1), offset < 0, offset + width);
        }
    }

    private void pullOut(View bottom, boolean shown, float translation) {
        // INVISIBLE keeps the view in the layout and only hides its drawing while its side is
        // covered.
        bottom.setVisibility(shown ? VISIBLE : INVISIBLE);
        bottom.setTranslationX(translation);
    }
}
