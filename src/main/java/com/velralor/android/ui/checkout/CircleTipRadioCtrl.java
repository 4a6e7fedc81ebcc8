/*
 * Manages the tip choices as a single-selection group. Each TextView's FrameLayout parent is
 * tagged with its list index and routes clicks here. select restyles the old choice and the new
 * one. A user click that changes the choice reports the chosen TextView's view id to the listener.
 */
package com.velralor.android.ui.checkout;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velralor.android.pipboy.rx.VoidFunc1;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Facilitates a radio-like grouping of a small collection of {@link TextView} which act like
 * small circle/sticker buttons.
 */
public class CircleTipRadioCtrl implements View.OnClickListener {

  /**
   * Index into tipTextViews of the highlighted choice, or -1 before the first select call.
   */
  private int selected = -1;

  private List<TextView> tipTextViews;
  private final int tipNotSelectedColor;
  private final int tipSelectedColor;
  private final VoidFunc1<Integer> listener;

  /**
   * Finds the TextView's and sets up view listeners
   */
  public CircleTipRadioCtrl(final Context context, final View parent, VoidFunc1<Integer> listener) {
    this.listener = listener;
    tipTextViews = new ArrayList<>(6);
    // The order of these adds fixes the indices 0 to 4 that are stored as tags and passed to
    // select.
    tipTextViews.add((TextView) parent.findViewById(R.id.tippick_notip));
    tipTextViews.add((TextView) parent.findViewById(R.id.tippick_15));
    tipTextViews.add((TextView) parent.findViewById(R.id.tippick_20));
    tipTextViews.add((TextView) parent.findViewById(R.id.tippick_25));
    tipTextViews.add((TextView) parent.findViewById(R.id.tippick_other));

    // Clicks are taken on each parent, so every tip TextView must sit directly inside a
    // FrameLayout or the cast fails. The tag stores the index that onClick reads back.
    for (int i = 0; i < tipTextViews.size(); i++) {
      final FrameLayout container = (FrameLayout) tipTextViews.get(i).getParent();
      container.setTag(i);
      container.setOnClickListener(this);
    }

    // Read before any choice is styled, so it captures the layout's default text colour.
    tipNotSelectedColor = tipTextViews.get(0).getCurrentTextColor();
    tipSelectedColor = ContextCompat.getColor(context, android.R.color.white);
    // Index 2 is tippick_20, and this initial select does not notify the listener.
    select(2); // the middle option, default
  }

  /**
   * Expects idx from 0 to 4. The previous choice's colour and background are cleared first, so
   * only one choice looks selected.
   */
  public void select(int idx) {
    if (selected != -1) {
      tipTextViews.get(selected).setTextColor(tipNotSelectedColor);
      tipTextViews.get(selected).setBackgroundDrawable(null);
    }
    tipTextViews.get(idx).setTextColor(tipSelectedColor);
    tipTextViews.get(idx).setBackgroundResource(R.drawable.tip_words_background);
    selected = idx;
  }

  /**
   * ClickListener
   */
  @Override
  public void onClick(View view) {

    final int idx = (Integer) view.getTag();
    // Re-clicking the current choice does nothing. The listener receives the view id rather than
    // the index, for example R.id.tippick_25 for index 3.
    if (selected != idx) {
      select(idx);
      if (listener != null) {
        listener.call(tipTextViews.get(idx).getId());
      }
    }
  }

  public int getSelectedId() {
    // Returns -1 only if nothing is selected, which the constructor's select(2) rules out once
    // construction is done.
    return selected != -1 ? tipTextViews.get(selected).getId() : -1;
  }

}
