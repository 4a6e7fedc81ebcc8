package com.velralor.android.ui.cart;

import com.velralor.android.pipboy.ui.ourecycler.Cell;

/**
 * Listener interface for various actions the CartItem can do. Some actions include:
 * <ul>
 * <li>editing the CartItem</li>
 * <li>removing the CartItem</li>
 * </ul>
 */
public interface CartItemClickListener {
  /**
   * Values passed as the action argument of onClick; each button in CartItemViewHolder sends one.
   */
  int EDIT = 0;
  int REMOVE = 1;

  /**
   * Callback implemented by the parent UI for handling interactions on the CartItem.
   *
   * @param cell   The clicked cell.
   * @param action The interaction (EDIT, REMOVE).
   */
  void onClick(Cell cell, int action);
}
