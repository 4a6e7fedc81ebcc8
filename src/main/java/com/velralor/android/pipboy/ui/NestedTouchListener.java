package com.velralor.android.pipboy.ui;

import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns taps and long presses on a RecyclerView's rows into performItemClick and
 * performItemLongClick. The list never consumes the touches itself, so it still scrolls.
 *
 * A parent that watches the same gesture (the hero scroll controller) can drive it too: it hands
 * over the DOWN it saw (downOccured), says when the gesture turned into a scroll (scrollOccured),
 * and ends the gesture when it took it over (cancelMotion). A row is only clicked while the
 * gesture is still a tap on it.
 */
public abstract class NestedTouchListener implements RecyclerView.OnItemTouchListener {

    private final RecyclerView recyclerView;
    private final GestureDetector gestureDetector;
    /**
     * The row under the gesture's DOWN, or null once the gesture can no longer be a click on it.
     */
    private View targetChild;

    public NestedTouchListener(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        this.gestureDetector = new GestureDetector(recyclerView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                downOccured(event);
                return targetChild != null;
            }

            @Override
            public void onShowPress(MotionEvent event) {
                if (targetChild != null) {
                    targetChild.setPressed(true);
                }
            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                return clickTarget();
            }

            @Override
            public boolean onScroll(MotionEvent down, MotionEvent move, float distanceX, float distanceY) {
                scrollOccured();
                return false;
            }

            @Override
            public void onLongPress(MotionEvent event) {
                final int position = targetPosition();
                // A long press that is not handled keeps the target, so the UP still clicks it.
                if (position != RecyclerView.NO_POSITION && performItemLongClick(NestedTouchListener.this.recyclerView,
                        targetChild, position, NestedTouchListener.this.recyclerView.getAdapter().getItemId(position))) {
                    cancelMotion();
                }
            }
        });
    }

    protected abstract boolean performItemClick(RecyclerView parent, View view, int position, long id);

    protected abstract boolean performItemLongClick(RecyclerView parent, View view, int position, long id);

    /**
     * A gesture starts: the row under the event (in the list's coordinates) becomes its target.
     */
    public void downOccured(MotionEvent event) {
        cancelMotion();
        targetChild = recyclerView.findChildViewUnder(event.getX(), event.getY());
    }

    /**
     * The gesture moved past the touch slop: it is a scroll, not a click.
     */
    public void scrollOccured() {
        cancelMotion();
    }

    /**
     * Ends the current gesture without a click and clears the row's pressed state.
     */
    public void cancelMotion() {
        if (targetChild != null) {
            targetChild.setPressed(false);
            targetChild = null;
        }
    }

    private int targetPosition() {
        return targetChild == null ? RecyclerView.NO_POSITION : recyclerView.getChildAdapterPosition(targetChild);
    }

    private boolean clickTarget() {
        final View child = targetChild;
        final int position = targetPosition();
        cancelMotion();
        return position != RecyclerView.NO_POSITION
                && performItemClick(recyclerView, child, position, recyclerView.getAdapter().getItemId(position));
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
        if (recyclerView.getAdapter() != null) {
            gestureDetector.onTouchEvent(event);
            final int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_UP && targetChild != null) {
                // Only after a long press that was not handled: a plain tap was clicked above.
                clickTarget();
            } else if (action == MotionEvent.ACTION_CANCEL) {
                cancelMotion();
            }
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent event) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
