/*
 * Shows one CartItem cell as a recycler row with its quantity, name, price and options. Once
 * expanded, the row also shows special instructions and edit/remove buttons. Button taps send the
 * current cell with EDIT or REMOVE to the CartItemClickListener. A tap on the row itself passes
 * the adapter position and cell to the expand callback. For group orders, items that don't belong
 * to the user get an overlay and never show action buttons. The cart participant id and the group
 * and organizer flags are fixed per holder, so the adapter must build holders with the cart's
 * current values.
 */
package com.velralor.android.ui.cart;

import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velralor.android.models.CartItem;
import com.velralor.android.pipboy.rx.VoidFunc2;
import com.velralor.android.pipboy.ui.ourecycler.Cell;
import com.velralor.android.pipboy.ui.ourecycler.OUViewHolder;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

public class CartItemViewHolder extends OUViewHolder {
  /**
   * The current user's cart participant id; 0 when not set.
   */
  private final long cpid;
  /**
   * Whether this cart is part of a group order.
   */
  private final boolean groupOrder;
  /**
   * Whether the logged in user is the organizer of the cart. Only matters when showing the cart
   * for a group order.
   */
  private final boolean isOrganizer;

  private final TextView quantity;
  private final TextView name;
  private final TextView price;
  private final TextView options;
  private final TextView instructions;
  private final View actionBtns;
  private final View overlay;

  private final int nonExpandedBkgColor;
  private final int expandedBkgColor;

  /**
   * The click lambdas read currentCell when tapped, not when built, so one set of listeners serves
   * every cell this recycled holder is later bound to.
   */
  public CartItemViewHolder(View view, boolean groupOrder, boolean isOrganizer, long cpid, CartItemClickListener callback, VoidFunc2<Integer, Cell> expandCB) {
    super(view);

    this.cpid = cpid;
    this.groupOrder = groupOrder;
    this.isOrganizer = isOrganizer;

    // content
    quantity = (TextView) view.findViewById(R.id.cart_item_quantity);
    name = (TextView) view.findViewById(R.id.cart_item_name);
    price = (TextView) view.findViewById(R.id.cart_item_price);
    options = (TextView) view.findViewById(R.id.cart_item_options);

    overlay = view.findViewById(R.id.cart_item_overlay);

    // action btns
    instructions = (TextView) view.findViewById(R.id.cart_item_instructions);
    actionBtns = view.findViewById(R.id.cart_item_action_btns);
    Button editBtn = (Button) actionBtns.findViewById(R.id.cart_item_edit_btn);
    Button removeBtn = (Button) actionBtns.findViewById(R.id.cart_item_remove_btn);
    editBtn.setOnClickListener(view1 -> callback.onClick(currentCell, CartItemClickListener.EDIT));
    removeBtn.setOnClickListener(view1 -> callback.onClick(currentCell, CartItemClickListener.REMOVE));

    // item click
    rootView.setOnClickListener(view1 -> expandCB.call(super.getAdapterPosition(), currentCell));

    // Both colors are resolved once per holder so bind only swaps them.
    nonExpandedBkgColor = ContextCompat.getColor(view.getContext(), R.color.window_background);
    expandedBkgColor = ContextCompat.getColor(view.getContext(), android.R.color.white);
  }

  @Override
  public void bind(Cell cell) {
    CartItem item = ((CartItem) cell.getData());

    // in a group order, an item belongs to the user only if they are the organizer or the cpids match
    boolean isYours = !groupOrder || isOrganizer || (cpid != 0 && item.cartParticipantId == this.cpid);
    // Ownership check, for example: group order, not organizer, cpid 42 and item id 42 gives
    // yours, no overlay; cpid 0 is never yours, even for an item whose id is 0.
    if (!isYours) {
      overlay.setVisibility(View.VISIBLE);
    } else {
      overlay.setVisibility(View.GONE);
    }

    // set content
    quantity.setText(String.format("%dx", item.quantity));
    name.setText(item.name);
    // Formatted with the default locale, so 3.5 shows as "$3.50" under a US locale.
    price.setText(String.format("$%.2f", item.price));
    String optionsStr = item.getOptionsText();
    // Text and visibility are set in both branches so a recycled row never keeps the previous
    // item's options.
    if (optionsStr != null) {
      options.setText(optionsStr);
      options.setVisibility(View.VISIBLE);
    } else {
      options.setText("");
      options.setVisibility(View.GONE);
    }

    // set action btns
    if (cell.isExpanded()) {
      rootView.setBackgroundColor(expandedBkgColor);
      if (isYours) {
        actionBtns.setVisibility(View.VISIBLE);
      } else {
        actionBtns.setVisibility(View.GONE);
      }

      if (item.specialInstructions != null && !TextUtils.isEmpty(item.specialInstructions)) {
        instructions.setText("Instructions: " + item.specialInstructions);
        instructions.setVisibility(View.VISIBLE);
      } else {
        instructions.setText("");
        instructions.setVisibility(View.GONE);
      }
    } else {
      // normal state
      rootView.setBackgroundColor(nonExpandedBkgColor);
      // Collapsed rows hide buttons and instructions whatever the ownership, and the text is
      // cleared so the next expand can't show stale instructions.
      actionBtns.setVisibility(View.GONE);
      instructions.setText("");
      instructions.setVisibility(View.GONE);
    }
  }
}
