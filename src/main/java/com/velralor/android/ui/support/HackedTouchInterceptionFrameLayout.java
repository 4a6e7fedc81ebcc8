/*
 * A TouchInterceptionFrameLayout whose onTouchEvent catches any Exception thrown by the parent's
 * touch handling and reports the event as unhandled. The constructors pass their arguments
 * straight to the matching super constructors.
 */
package com.velralor.android.ui.support;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.ksoichiro.android.observablescrollview.TouchInterceptionFrameLayout;

public class HackedTouchInterceptionFrameLayout extends TouchInterceptionFrameLayout {
  public HackedTouchInterceptionFrameLayout(final Context context) {
    super(context);
  }

  public HackedTouchInterceptionFrameLayout(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  public HackedTouchInterceptionFrameLayout(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * The four-argument View constructor exists only from API 21, hence the annotation.
   */
  @TargetApi(21)
  public HackedTouchInterceptionFrameLayout(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Starts false so that a thrown exception makes the method return false.
    boolean didHandle = false;
    try {
      didHandle = super.onTouchEvent(event);
    }catch(Exception err){
      // Exceptions from the parent's touch handling are swallowed; the event counts as unhandled
    }
    return didHandle;
  }
}
