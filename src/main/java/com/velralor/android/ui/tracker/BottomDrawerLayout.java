/*
 * Lets a target ObservableRecyclerView be dragged vertically between minY, the expanded top, and
 * maxY, the dismissed top, through a ViewDragHelper, and lets a tap below maxY expand it while
 * collapsed. setTarget must run before touches arrive, because interception reads mTarget and the
 * listener without null checks. shouldInterceptTouchEvent decides whether this layout takes a
 * gesture, onTouchEvent feeds the taken events to both the gesture detector and the drag helper,
 * the callback chooses expand or dismiss on release, and computeScroll drives the settle
 * animation. overallYScroll tracks the list's own scrolling so a downward drag pulls the drawer
 * only when the list is back at its start.
 */
package com.velralor.android.ui.tracker;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView;
import com.github.ksoichiro.android.observablescrollview.TouchInterceptionFrameLayout;
import com.velralor.android.utilities.ErrorUtil;

/**
 * Layout that lets a target recycler view be dragged between an expanded
 * and a dismissed position.
 */
public class BottomDrawerLayout extends TouchInterceptionFrameLayout implements TouchInterceptionFrameLayout.TouchInterceptionListener {

    public interface BottomDrawerLayoutListener {
        void expanded();
        void dismissed();
    }

    private final GestureDetectorCompat detector;
    private final float MINVEL;
    /**
     * Half the display height in pixels; a slow release with the list's top at or below this point
     * dismisses.
     */
    private final int halfScreenHeight;
    private int[] location = new int[2];
    private int mActivePointerId;
    private ObservableRecyclerView mTarget;
    private ViewDragHelper mDragHelper;
    private int minY;
    private int maxY;
    private BottomDrawerLayoutListener listener;
    /**
     * Sum of the dy values the list reports; it returns to zero when the list scrolls back to
     * where it started.
     */
    private int overallYScroll = 0;
    /**
     * Set by expand and cleared by dismiss; a tap only expands while this is false.
     */
    private boolean expanded;

    public BottomDrawerLayout(Context context) {
        this(context, null);
    }

    public BottomDrawerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public BottomDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // A sensitivity below 1 enlarges the helper's touch slop by 1/0.8, so a drag has to travel
        // 1.25 times the normal slop before it counts.
        mDragHelper = ViewDragHelper.create(this, .8f, new ViewDragCallback());
        // 400 dp per second in pixels, matching the px/s velocities the helper reports; at density
        // 2.0 this is 800 px/s.
        MINVEL = getResources().getDisplayMetrics().density * 400;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        halfScreenHeight = size.y / 2;
        super.setScrollInterceptionListener(this);

        detector = new GestureDetectorCompat(context,
                new GestureDetector.SimpleOnGestureListener() {

                    // True only from a qualifying down until the first tap-up or scroll; a scroll
                    // clears it so a drag is never also taken as a tap.
                    boolean valid = false;

                    @Override
                    public boolean onDown(MotionEvent e) {
                        // A down qualifies only while collapsed, below maxY, and with a target
                        // set.
                        valid = !expanded
                                && e.getY() > maxY
                                && mTarget != null;
                        return valid;
                    }

                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        if(valid) {
                            expand(mTarget);
                            valid = false;
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                        if(valid) {
                            valid = false;
                            return true;
                        }
                        return false;
                    }
        });

    }

    /**
     * Ignoring the child's request keeps this layout able to intercept drags even when the
     * recycler view asks its parents not to.
     */
    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // ignore child
    }

    @Override
    public boolean shouldInterceptTouchEvent(MotionEvent ev, boolean moving, float diffX, float diffY) {

        final int action = MotionEventCompat.getActionMasked(ev);

        if (!isEnabled()) {
            return false; // do not intercept anything
        }

        switch (action) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                // No pointer is tracked now, and later MOVE events are not intercepted.
                mActivePointerId = ViewDragHelper.INVALID_POINTER;
                mDragHelper.cancel();
                return false;
            }
            case MotionEvent.ACTION_DOWN: {
                mActivePointerId = MotionEventCompat.getPointerId(ev, 0);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (mActivePointerId == ViewDragHelper.INVALID_POINTER) {
                    // We are not tracking this motion at all
                    return false;
                }
                // A positive diffY is a downward finger move; capturing only when overallYScroll
                // is 0 means a pull-down at the list's start drags the drawer instead of scrolling
                // the list.
                if (0 < diffY) { // moving down
                    if (overallYScroll == 0) {
                        mDragHelper.captureChildView(mTarget, 0);
                    }
                }
                break;
            }
        }

        // The helper still sees each event so it keeps pointer and velocity state; its return
        // value is ignored. If it throws, tracking is reset and the event is not intercepted.
        try {
            mDragHelper.shouldInterceptTouchEvent(ev);
        } catch (Exception e){
            ErrorUtil.notify("Issue with Drag Helper again, bug in support lib", e);
            mActivePointerId=ViewDragHelper.INVALID_POINTER;
            mDragHelper.cancel();
            return false;
        }

        // Intercepts while the list sits below its expanded top, or on a downward move with the
        // list at its start; with minY 100, a list top of 250 intercepts any move.
        return mTarget.getTop() > minY || (0 < diffY && overallYScroll == 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return super.onTouchEvent(event); // do not consume touch
        } else {
            try {
                detector.onTouchEvent(event);
                mDragHelper.processTouchEvent(event);
            } catch (Exception e) {
                Log.e("BottomDrawerLayout",
                        "Ignored exception occurred: " + e.getMessage());
            }
        }
        // Returning true while enabled keeps the rest of the gesture coming here; exceptions from
        // the detector or helper are only logged.
        return true;
    }

    @Override
    public void computeScroll() {
        // continueSettling stays true while a slide started by smoothSlideViewTo is moving, and
        // each posted invalidate brings computeScroll back on the next frame.
        if (mDragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    public void onDownMotionEvent(MotionEvent motionEvent) {

    }

    @Override
    public void onMoveMotionEvent(MotionEvent motionEvent, float diffX, float diffY) {

    }

    @Override
    public void onUpOrCancelMotionEvent(MotionEvent motionEvent) {

    }

    private class ViewDragCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(View view, int pointerId) {
            return view == mTarget;
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            // A fast downward fling dismisses wherever the list is; otherwise its on-screen top
            // decides: with a 1920 px display, a top at 1000 dismisses and one at 900 expands.
            if(yvel > MINVEL) {
                dismiss(releasedChild);
            } else {
                releasedChild.getLocationOnScreen(location);
                //if we are below half way dismiss
                if(location[1] >= halfScreenHeight) {
                    dismiss(releasedChild);
                } else {
                    expand(releasedChild);
                }
            }
            ViewCompat.postInvalidateOnAnimation(BottomDrawerLayout.this);
        }

        @Override
        public void onViewPositionChanged(View changedView, final int left, final int top,
                                          final int dx, final int dy) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                invalidate();
            }
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            // Keeps the top within minY and maxY: with 100 and 800, a top of 50 becomes 100 and
            // 900 becomes 800.
            return Math.min(Math.max(top, minY), maxY);
        }
    }

    public void setTarget(ObservableRecyclerView mTarget,
                          BottomDrawerLayoutListener listener) {
        this.listener = listener;
        this.mTarget = mTarget;
        this.mTarget.setTouchInterceptionViewGroup(this);
        this.mTarget.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // dy is positive when scrolling toward later items, so the sum falls back to 0
                // when the list returns to its start.
                overallYScroll += dy;
            }
        });
    }

    /**
     * Both are child top positions in this layout's coordinates, the same space the clamp and the
     * tap test in onDown use.
     */
    public void setYClamp(int minY, int maxY) {
        this.minY = minY;
        this.maxY = maxY;
    }

    public void expand(View releasedChild) {
        // Set before the slide, so a tap during the animation no longer qualifies; the listener is
        // told at once, not when the slide ends.
        expanded = true;
        mDragHelper.smoothSlideViewTo(releasedChild, 0, minY);
        listener.expanded();
    }

    public void dismiss(View view) {
        expanded = false;
        mDragHelper.smoothSlideViewTo(
                view, 0, maxY);
        // cancel clears pointer and velocity tracking but leaves the settle just started running;
        // the posted invalidate drives it through computeScroll.
        mDragHelper.cancel();
        ViewCompat.postInvalidateOnAnimation(this);
        listener.dismissed();
    }
}
