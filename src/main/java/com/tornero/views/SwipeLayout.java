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
    public enum b {
        Left, Right
    }

    /**
     * How the view under the surface shows: it slides in beside the surface.
     */
    public enum f {
        PullOut
    }

    /**
     * a(layout) when a drag starts, a(layout, left, top) as the surface moves, a(layout,
     * leftOffset, topOffset) when it is let go, then c(layout) when it opens, or b(layout) and
     * d(layout) when it springs back closed.
     */
    public interface j {
        void a(SwipeLayout layout);

        void a(SwipeLayout layout, int left, int top);

        void a(SwipeLayout layout, float leftOffset, float topOffset);

        void b(SwipeLayout layout);

        void c(SwipeLayout layout);

        void d(SwipeLayout layout);
    }

    private final List<j> listeners = new ArrayList<>();
    private final int touchSlop;
    private f showMode = f.PullOut;
    private b dragEdge = b.Left;
    private float downX;
    private float startOffset;
    private boolean dragging;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setShowMode(f mode) {
        showMode = mode;
    }

    public b getDragEdge() {
        return dragEdge;
    }

    public void a(j listener) {
        listeners.add(listener);
    }

    /**
     * Puts the surface back over the views under it.
     */
    public void close() {
        moveTo(0);
    }

    private View getSurface() {
        return getChildAt(getChildCount() - 1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        track(event);
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        track(event);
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
                boolean starting = !dragging && Math.abs(dx) > touchSlop;
                if (starting) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (dragging) {
                    moveTo(startOffset + dx);
                    if (starting) {
                        for (j listener : listeners) {
                            listener.a(this);
                        }
                    }
                    View surface = getSurface();
                    for (j listener : listeners) {
                        listener.a(this, surface.getLeft() + (int) surface.getTranslationX(), surface.getTop());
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
        float offset = getSurface().getTranslationX();
        for (j listener : listeners) {
            listener.a(this, offset, 0f);
        }
        if (Math.abs(offset) > getWidth() / 3f) {
            moveTo(offset > 0 ? getWidth() : -getWidth());
            for (j listener : listeners) {
                listener.c(this);
            }
        } else {
            for (j listener : listeners) {
                listener.b(this);
            }
            moveTo(0);
            for (j listener : listeners) {
                listener.d(this);
            }
        }
    }

    /**
     * Puts the surface offset pixels to the side, and the view under the edge it uncovers right
     * beside it (the PullOut mode). The drag edge keeps the last side that was uncovered.
     */
    private void moveTo(float offset) {
        int width = getWidth();
        offset = Math.max(-width, Math.min(width, offset));
        if (offset != 0) {
            dragEdge = offset > 0 ? b.Left : b.Right;
        }
        getSurface().setTranslationX(offset);
        if (getChildCount() > 1) {
            pullOut(getChildAt(0), offset > 0, offset - width);
        }
        if (getChildCount() > 2) {
            pullOut(getChildAt(1), offset < 0, offset + width);
        }
    }

    private void pullOut(View bottom, boolean shown, float translation) {
        bottom.setVisibility(shown ? VISIBLE : INVISIBLE);
        bottom.setTranslationX(translation);
    }
}
