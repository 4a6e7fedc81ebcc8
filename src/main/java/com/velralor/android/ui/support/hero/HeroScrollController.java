/*
 * Drives a collapsing hero header above a tabbed ViewPager. The constructor sizes the pager, tab
 * strip and container from dimensions, then installs a touch-interception listener on the
 * container. For each gesture the listener decides whether the container takes vertical drags; on
 * move it translates the container within a clamped range, and updateFlexibleSpace then moves the
 * hero content, fades the hero text, toggles refresh and notifies the listener. The
 * HeroTabsAdapter is told of down, scroll and up/cancel for the current page, and is asked whether
 * that page can still scroll up.
 */
package com.velralor.android.ui.support.hero;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.github.ksoichiro.android.observablescrollview.TouchInterceptionFrameLayout;
import com.google.samples.apps.iosched.ui.widget.SlidingTabLayout;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

import rx.functions.Func1;

public class HeroScrollController {

  /**
   * Pixel height of the hero area; the pager wrapper is padded by it, and the tab strip's bottom
   * edge sits at it.
   */
  private int mFlexibleSpaceHeight;
  private int mTabHeight;
  private int mSlop;
  /**
   * A quarter of mSlop; vertical travel beyond this lets the container start taking a drag, while
   * mSlop is the bar for reporting a scroll to the adapter.
   */
  private double mTapSlop;
  private int screenHeight;
  private int actionBarSize;
  private HeroScrollUpdateListener listener;

  private View frameHeroContent;
  private TouchInterceptionFrameLayout mInterceptionLayout;
  private View heroText;
  private ViewPager pager;
  private SlidingTabLayout slidingTabLayout;
  private HeroTabsAdapter heroTabsAdapter;

  public HeroScrollController(Context context,
                              final Func1<Integer, View> findViewById,
                              HeroTabsAdapter adapter){
    this(context, findViewById, adapter, false, null);
  }

  public HeroScrollController(Context context,
                              final Func1<Integer, View> findViewById,
                              HeroTabsAdapter adapter,
                              boolean hasBottomBar,
                              HeroScrollUpdateListener listener){

    this.listener = listener;
    mFlexibleSpaceHeight = context.getResources().getDimensionPixelSize(R.dimen.discovery_hero_image_height);
    mTabHeight = context.getResources().getDimensionPixelSize(R.dimen.tab_bar_height);

    screenHeight = context.getResources().getDisplayMetrics().heightPixels;


    TypedValue tv = new TypedValue();
    // Falls back to zero when the theme defines no actionBarSize.
    if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
    {
      actionBarSize = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
    }else{
      actionBarSize = 0;
    }

    int statusBarHeight = 0;
    // getIdentifier returns 0 when the platform dimen is absent, leaving the status bar height at
    // 0.
    int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
    if (resourceId > 0) {
      statusBarHeight =  context.getResources().getDimensionPixelSize(resourceId);
    }

    pager = (ViewPager) findViewById.call(R.id.pager);
    // The pager fills what is left after the action bar, tabs and status bar, minus one more
    // action bar height for a bottom bar; e.g. 1920 - 168 - 144 - 72 = 1536.
    pager.getLayoutParams().height = screenHeight - actionBarSize - mTabHeight - statusBarHeight - (hasBottomBar ? actionBarSize : 0);

    frameHeroContent = findViewById.call(R.id.layout_hero_frame);

    heroText         = findViewById.call(R.id.layout_hero_promo);
    findViewById.call(R.id.pager_wrapper)
      .setPadding(0, mFlexibleSpaceHeight, 0, 0);

    slidingTabLayout = (SlidingTabLayout) findViewById.call(R.id.sliding_tabs);
    slidingTabLayout.setCustomTabView(R.layout.tab_indicator, android.R.id.text1);
    slidingTabLayout.setSelectedIndicatorColors(ContextCompat.getColor(context, R.color.tab_selector_red));
    // The top margin set next puts the tab strip's bottom edge at the hero height, right on top of
    // the padded pager wrapper.
    slidingTabLayout.setViewPager(pager);
    ((FrameLayout.LayoutParams)slidingTabLayout.getLayoutParams()).topMargin = mFlexibleSpaceHeight - mTabHeight;


    ViewConfiguration vc = ViewConfiguration.get(context);
    mSlop = vc.getScaledTouchSlop();
    mTapSlop = mSlop * .25;
    mInterceptionLayout = (TouchInterceptionFrameLayout) findViewById.call(R.id.container);
    mInterceptionLayout.setScrollInterceptionListener(mInterceptionListener);
    // After layout, the container is made screen height plus hero height tall so it still fills
    // the screen when translated up, then the current translation is applied again.
    ScrollUtils.addOnGlobalLayoutListener(mInterceptionLayout, () -> {
      // Extend the clickable area
      FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mInterceptionLayout.getLayoutParams();
      lp.height = screenHeight + mFlexibleSpaceHeight ;
      mInterceptionLayout.requestLayout();

      updateFlexibleSpace();
    });

    this.heroTabsAdapter = adapter;

  }


  /**
   * Swaps the adapter used by the touch logic and rebinds the tab strip to the same pager.
   */
  public void setTabsContoller(HeroTabsAdapter adapter){
    this.heroTabsAdapter = adapter;
    slidingTabLayout.setViewPager(pager);
  }

  private TouchInterceptionFrameLayout.TouchInterceptionListener mInterceptionListener = new TouchInterceptionFrameLayout.TouchInterceptionListener(){

    // Absolute distance travelled since the last ACTION_DOWN, summed from each move's diffs.
    private float scrolledY;
    private float scrolledX;

    @Override
    public boolean shouldInterceptTouchEvent(MotionEvent ev, boolean moving, float diffX, float diffY) {
      boolean intercepted = false;
      int action  = ev.getAction() & MotionEvent.ACTION_MASK;

      // Translate the down event into pager coordinates
      if(action == MotionEvent.ACTION_DOWN){
        scrolledY = 0;
        scrolledX = 0;

        // A copy whose Y is shifted by the pager's top, so the adapter gets the down event in
        // pager coordinates.
        MotionEvent ev2 = MotionEvent.obtain(ev.getDownTime(),
                ev.getEventTime(),
                ev.getAction(),
                ev.getX(),
                ev.getY() - pager.getY(),
                ev.getPressure(),
                ev.getSize(),
                ev.getMetaState(),
                ev.getXPrecision(),
                ev.getYPrecision(),
                ev.getDeviceId(),
                ev.getEdgeFlags());
        heroTabsAdapter.downOccured(pager.getCurrentItem(), ev2);

      }else if (moving){
        scrolledY += Math.abs(diffY);
        scrolledX += Math.abs(diffX);
        if(scrolledY > mSlop || scrolledX > mSlop) {
          heroTabsAdapter.scrollOccured(pager.getCurrentItem());
        }
      }

      // only intercept on y-scroll
      if(mSlop < Math.abs(diffX) && Math.abs(diffY) < Math.abs(diffX)){
        // A move past slop that is more horizontal than vertical is left to the pager for tab
        // swiping.
        return false;
      }else {
        // Lowest container translation: the hero area can shrink until only action bar height plus
        // tab strip remain.
        int minOverlayTransitionY = actionBarSize - mFlexibleSpaceHeight + mTabHeight;
        int ty = (int) mInterceptionLayout.getTranslationY();
        boolean scrollingUp   = 0 < diffY;
        boolean scrollingDown = diffY < 0;

        // Under the tap threshold nothing is intercepted, so taps reach the list.
        if(scrolledY > mTapSlop) {

          // With diffY positive, the page's list keeps the drag while it can still scroll up; only
          // then does the container take it, and only while it is above zero.
          if (scrollingUp) {
            if (heroTabsAdapter.canScollUp(pager.getCurrentItem())) {
              return false;
            } else if (ty < 0) {
              return true;
            }
          } else if (scrollingDown) {
            // With diffY negative, the container takes the drag until it reaches its lowest
            // translation.
            if (minOverlayTransitionY < ty) {
              return true;
            }
          }
        }

      }

      return intercepted;
    }

    @Override
    public void onDownMotionEvent(MotionEvent ev) {
    }

    @Override
    public void onMoveMotionEvent(MotionEvent ev, float diffX, float diffY) {
      // Adds the move delta to the current translation and clamps it to [min, 0]; e.g. min -300,
      // translation -290 and diffY -20 give -310, clamped to -300.
      int minOverlayTransitionY = actionBarSize - mFlexibleSpaceHeight + mTabHeight;
      final float translationY = ScrollUtils.getFloat(
        mInterceptionLayout.getTranslationY() + diffY,
        minOverlayTransitionY,
        0
      );
      updateFlexibleSpace(translationY);

    }

    @Override
    public void onUpOrCancelMotionEvent(MotionEvent ev) {
      heroTabsAdapter.cancelMotion(pager.getCurrentItem());
    }

  };

  private void updateFlexibleSpace(){
    updateFlexibleSpace(
            mInterceptionLayout.getTranslationY()
    );
  }
  private void updateFlexibleSpace(float translationY){

      mInterceptionLayout.setTranslationY(translationY);

      // This lower bound has no tab height term, unlike the one in the touch code.
      int minOverlayTransitionY = actionBarSize - mFlexibleSpaceHeight ;
      // Hero content moves at half the container's speed, in the opposite direction, clamped; e.g.
      // translation -200 gives +100.
      frameHeroContent.setTranslationY(
              ScrollUtils.getFloat(-translationY / 2, minOverlayTransitionY, mFlexibleSpaceHeight + actionBarSize)
      );
      // Pull-to-refresh is allowed only while the container is within 10 px of its resting
      // position.
      heroTabsAdapter.setEnableRefresh(translationY > -10);
      float flexBound = mFlexibleSpaceHeight - actionBarSize - heroText.getHeight() - mTabHeight;
      // Text alpha is (flexBound + translationY) / flexBound clamped to [0, 1]; e.g. flexBound 400
      // and translation -100 give 0.75.
      float textScale = ScrollUtils.getFloat((flexBound + translationY) / flexBound, 0, 1);
      heroText.setAlpha(textScale);

      if (listener != null) {
        listener.heroScale(textScale);
      }

  }

}
