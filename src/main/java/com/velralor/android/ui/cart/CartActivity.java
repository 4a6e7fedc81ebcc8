/*
 * Shows the cart for the restaurant passed in the start intent as a list of item, label-header,
 * summary and total rows, and lets the user edit or remove items, go to checkout, or finish, leave
 * or cancel a group order. Every server response (refresh, order-type update, item removal) and
 * every edit result goes through handleCartUpdate, which swaps in a new adapter, the total text
 * and the issue banner. The cart field is the shared state all steps read. createOrderCells also
 * refills orderCells, which decoratorHelper indexes, so both must come from the same build. If
 * onCreate finds no cart it opens the menu and leaves most views unset.
 */
package com.velralor.android.ui.cart;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.util.Pair;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.common.base.Joiner;
import com.velralor.android.activities.GroupOrderActivity;
import com.velralor.android.activities.ItemCustomizationActivity;
import com.velralor.android.data.AccountPersist;
import com.velralor.android.data.AddressDM;
import com.velralor.android.data.CartDM;
import com.velralor.android.data.StateDM;
import com.velralor.android.models.Cart;
import com.velralor.android.models.CartItem;
import com.velralor.android.models.CartParticipant;
import com.velralor.android.models.Customer;
import com.velralor.android.models.Restaurant;
import com.velralor.android.pipboy.ui.ourecycler.Cell;
import com.velralor.android.pipboy.ui.ourecycler.HeaderViewHolder;
import com.velralor.android.pipboy.ui.ourecycler.OUItemDecorator;
import com.velralor.android.pipboy.ui.ourecycler.OURecyclerViewAdapter;
import com.velralor.android.pipboy.ui.ourecycler.OUViewHolder;
import com.velralor.android.pipboy.util.AndroidUtil;
import com.velralor.android.ui.checkout.CheckoutActivity;
import com.velralor.android.ui.menu.MenuActivity;
import com.velralor.android.ui.orders.details.LineItemViewHolder;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;

import rx.android.schedulers.AndroidSchedulers;

/**
 * Extends GroupOrderActivity, which supplies the mRestaurantId field, the groupOrderCartChanged
 * hook overridden below, the event subscribe and unsubscribe calls and the progress dialog helpers
 * used here.
 */
public class CartActivity extends GroupOrderActivity {

    /**
     * Request codes matched in onActivityResult; the edit code is passed to startActivityForResult
     * in handleCartItemAction.
     */
    private static final int REQ_CODE_CHECKOUT = 1;
    private static final int REQ_CODE_EDIT_CART_ITEM = 10;

    private Restaurant restaurant;
    private Customer customer;
    /**
     * Resolved from the cart for this customer and device id, then used to update or delete the
     * participant and passed to each item row holder.
     */
    long cartParticipantId;
    private Cart cart;
    private CartParticipant cartParticipant;
    private RecyclerView recyclerView;

    private View errorLayout;
    private View errorShadow;
    private TextView errorTxt;
    private Button checkoutBtn;
    private TextView cartTotalTxt;
    private View rootView;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Rebuilt on every createOrderCells call; decoratorHelper reads neighbouring cells from it by
     * adapter position.
     */
    private ArrayList<Cell> orderCells;

    /**
     * The restaurant travels as the parcelable extra "rr", which onCreate reads back.
     */
    public static Intent getStartIntent(Context ctx, Restaurant restaurant) {
        Intent intent = new Intent(ctx, CartActivity.class);
        intent.putExtra("rr", restaurant);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart);
        rootView = super.findViewById(R.id.cart_root);
        // Assumes the intent carries extras, as one built by getStartIntent does.
        restaurant = super.getIntent().getExtras().getParcelable("rr");

        if (super.getSupportActionBar() != null) {
            super.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        cartTotalTxt = (TextView)super.findViewById(R.id.cart_order_total);
        customer = AccountPersist.getInstance().getCustomer();
        swipeRefresh = (SwipeRefreshLayout)super.findViewById(R.id.cart_recycler_refresh);
        swipeRefresh.setOnRefreshListener(this::refreshCart);
        recyclerView = (RecyclerView) super.findViewById(R.id.cart_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(false);

        errorLayout = super.findViewById(R.id.cart_error_msg_layout);
        errorShadow = super.findViewById(R.id.cart_error_dropshadow);
        errorTxt = (TextView) super.findViewById(R.id.cart_error_msg);

        // The cart is looked up by restaurant id; with none, the user is sent to the menu and
        // checkoutBtn and the adapter are never set up.
        cart = CartDM.getInstance().getCart(restaurant.id);
        String deviceId = AndroidUtil.getAndroidID(this);
        if(cart == null) {
            goToMenu();
        } else {
            // Both the participant id and record are matched on the customer together with the
            // device id.
            cartParticipantId = cart.getParticipantId(customer, deviceId);
            cartParticipant = cart.getParticipant(customer, deviceId);
            handleCartUpdate(cart);

            checkoutBtn = (Button) super.findViewById(R.id.cart_checkout);
            setUpGroupOrderCheckoutBtn();
            checkoutBtn.setOnClickListener(view -> handleCheckoutBtn());

            // Sets the inherited restaurant id field before the list and decorator are attached.
            mRestaurantId = restaurant.id;
            recyclerView.addItemDecoration(new OUItemDecorator(this, (position, cell, insets) -> decoratorHelper(position, cell, insets), false));
            recyclerView.setAdapter(new OURecyclerViewAdapter(createOrderCells(), (parent, viewType) -> createViewHolder(parent, viewType)));

            // Locale.US keeps the lowercasing independent of the device language; when the cart's
            // stored order type differs from the one currently chosen, updateCart pushes the
            // current one to the server.
            if (!cart.orderType.equals(StateDM.getInstance().getOrderType().toString().toLowerCase(Locale.US))) {
                updateCart();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the stored cart on every resume, including the first after onCreate, so changes
        // saved while away are shown; refreshCart then fetches fresh data.
        cart = CartDM.getInstance().getCart(restaurant.id);
        if(cart != null) {
            refreshCart();
        }
    }

    private void goToMenu() {
        startActivity(MenuActivity.getStartIntent(this, restaurant.name, restaurant.id));
    }

    /**
     * Only the button label changes here; handleCheckoutBtn decides what a tap does.
     */
    private void setUpGroupOrderCheckoutBtn() {
        if (cart.isParticipant(customer)) {
            checkoutBtn.setText(R.string.finish_ordering);
        }
    }

    /**
     * Branches are checked in order: a group-order participant finishes ordering, a visible issue
     * banner blocks checkout with a dialog quoting the issue text, and only otherwise does
     * checkout open. The banner state comes from the last handleCartUpdate.
     */
    private void handleCheckoutBtn() {
        if(cart.groupOrder && cart.isParticipant(customer)) {
            showFinishedDialog();
        }
        else if (errorLayout.getVisibility() == View.VISIBLE) {
            new AlertDialog.Builder(this)
                    .setTitle("Whoops")
                    .setMessage("Looks like there's an issue with this order: " + errorTxt.getText())
                    .setNegativeButton("Got it", null)
                    .show();
        } else {
            CheckoutActivity.start(this, restaurant, cart);
        }
    }

    /**
     * With no participant record, Finish just closes the screen; otherwise the done time is sent
     * to the server first.
     */
    final void showFinishedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Finished Ordering?");
        builder.setMessage("Cool, we'll tell your buddies that you're done. Feel free to go back for seconds!");
        builder.setPositiveButton("Finish", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                if(cartParticipant != null) {
                    cartParticipantDone();
                } else {
                    handleParticipantDoneSuccess();
                }
            }
        });
        builder.show();
    }

    private void cartParticipantDone() {
        // Stamps the current time as an ISO-8601 string in the default time zone.
        cartParticipant.setDoneOrderingAt(DateTime.now().toDateTimeISO().toString());
        // The screen closes only when the server accepts the update; on error a snackbar appears
        // and the user stays here.
        CartDM.getInstance().updateCartParticipant(cartParticipantId, cartParticipant)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(orderCartResponse -> {
                    handleParticipantDoneSuccess();
                }, error -> handleParticipantDoneError(error));
    }

    private void handleParticipantDoneSuccess(){
        finish();
    }

    final void handleParticipantDoneError(Throwable error) {
        Snackbar.make(super.findViewById(android.R.id.content), "Error telling everyone you're done", Snackbar.LENGTH_LONG).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Canceled results are ignored. A checkout result reruns the checkout logic, and an edit
        // result must carry the updated cart under the "cart" extra.
        if(resultCode == Activity.RESULT_OK) {
            switch(requestCode) {
            case REQ_CODE_CHECKOUT:
                handleCheckoutBtn();
                break;
            case REQ_CODE_EDIT_CART_ITEM:
                Bundle extras = data.getExtras();
                handleCartUpdate(extras.<Cart>getParcelable("cart"));
                break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu appears only for group orders; the organizer sees "Cancel Order" and others
        // "Leave Order", and both route to abandonGroupOrder.
        if (cart != null && cart.groupOrder) {
            getMenuInflater().inflate(R.menu.menu_cart_activity, menu);

            MenuItem abandonGroupOrder = menu.findItem(R.id.action_abandon_group_order);
            if(cart.isOrganizer(customer)) {
                abandonGroupOrder.setTitle("Cancel Order");
            } else {
                abandonGroupOrder.setTitle("Leave Order");
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow behaves exactly like the back button.
                super.onBackPressed();
                handled = true;
                break;
            case R.id.action_abandon_group_order:
                abandonGroupOrder();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * The organizer deletes the whole cart; anyone else deletes only their own participant entry.
     */
    private void abandonGroupOrder() {
        if(cart.isOrganizer(customer)) {
            cancelGroupOrder();
        } else {
            leaveGroupOrder();
        }
    }

    private void leaveGroupOrder() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.nothing_for_me));
        builder.setMessage(getString(R.string.dont_want_food));
        builder.setPositiveButton("Leave Group Order", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The group's events stop here: the change that this leave sends could otherwise
                // reload the cart after leaveOrder has dropped it. A failed leave listens again.
                unsubscribeFromPusher();
                CartDM.getInstance().deleteCartParticipant(cartParticipantId)
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe(() -> showProgressDialog("Leaving Group Order..."))
                        .doOnTerminate(() -> hideProgressDialog())
                        .subscribe(response -> leaveOrder(), error -> {
                            subscribeToPusher();
                            handleCancelOrderFailure(error);
                        });
            }
        });
        // The negative button has no listener, so it only dismisses the dialog.
        builder.setNegativeButton("Just kidding", null);
        builder.create();
        builder.show();


    }

    /**
     * The local copy of the cart is removed before closing so it is no longer found in CartDM.
     */
    final void leaveOrder() {
        CartDM.getInstance().removeCart(cart.id);
        finish();
    }

    private void cancelGroupOrder() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Are you sure?");
        builder.setMessage(R.string.cancel_group_order_message);
        builder.setNegativeButton("No", null);
        builder.setPositiveButton("Yes, Cancel It", (dialog, which) -> {
            // The dialog is dismissed before the request so the progress dialog shown on subscribe
            // is not stacked under it.
            dialog.dismiss();
            CartDM.getInstance().deleteCart(cart.id)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(() -> showProgressDialog("Canceling order..."))
                    .doOnTerminate(() -> hideProgressDialog())
                    .subscribe(emptyResponse -> finish(), error -> handleCancelOrderFailure(error));
        });
        builder.show();
    }

    /**
     * Shared by the leave and cancel flows, so both show the same message; the stack trace is
     * printed for diagnosis.
     */
    final void handleCancelOrderFailure(Throwable error) {
        Snackbar.make(super.findViewById(android.R.id.content), "There was an issue leaving the Group Order. Please try again", Snackbar.LENGTH_LONG).show();
        error.printStackTrace();
    }


    private void updateCart() {
        // The address is set first so its id can go with the order-type update. Swiping is
        // disabled meanwhile so a manual refresh cannot overlap. On error, the shown cart is left
        // as it was and the user is told.
        AddressDM.getInstance().setAddress(cart).flatMap(address -> CartDM.getInstance().updateCartOrderType(cart, address.getId(), StateDM.getInstance().getOrderType()))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(() -> {swipeRefresh.setEnabled(false); swipeRefresh.setRefreshing(true);})
                .doOnTerminate(() -> {swipeRefresh.setEnabled(true); swipeRefresh.setRefreshing(false);})
                .subscribe((orderCartResponse)-> {
                    handleCartUpdate(orderCartResponse);
                }, error -> Snackbar.make(rootView, "Couldn't refresh cart. Swipe down to try again.", Snackbar.LENGTH_SHORT).show());
    }

    /**
     * Called by the swipe listener, onResume and group-order change events. The address is set
     * before the cart is fetched. When the user swiped, the layout is already refreshing, so the
     * spinner is only turned on for programmatic calls; doOnTerminate stops it after success or
     * error. Unlike updateCart, swiping stays enabled.
     */
    final void refreshCart() {
        AddressDM.getInstance().setAddress(cart)
                .flatMap(e -> CartDM.getInstance().refreshCart(cart))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnTerminate(() -> swipeRefresh.setRefreshing(false))
                .doOnSubscribe(() -> {
                    if (!swipeRefresh.isRefreshing()) {
                        swipeRefresh.setRefreshing(true);
                    }
                })
                .subscribe(response -> handleCartUpdate(response), error -> {
                    Snackbar.make(rootView, "Couldn't refresh cart. Swipe down to try again.", Snackbar.LENGTH_SHORT).show();
                });
    }

    /**
     * A new adapter is built each time instead of updating the old one, which also rebuilds
     * orderCells. The total is formatted to two decimals with the default locale, so 23.5 shows as
     * "Order Total: $23.50".
     */
    final void handleCartUpdate(Cart newCart) {
        cart = newCart;
        recyclerView.setAdapter(new OURecyclerViewAdapter(createOrderCells(),
                (parent, orderCellType) -> createViewHolder(parent, orderCellType)));
        cartTotalTxt.setText(String.format("Order Total: $%.2f", cart.getTotal()));
        // Null issues are skipped, so if only issue is "Closed" and addressIssue is "Too far" the
        // text is "Closed. Too far"; when all five are null the result has no characters and the
        // banner is hidden.
        String errorMsg = Joiner.on(". ").skipNulls().join(cart.issue, cart.couponIssue, cart.addressIssue, cart.deliveryAvailabilityIssue, cart.takeoutAvailabilityIssue);
        if (errorMsg.length() > 0) {
            errorShadow.setVisibility(View.VISIBLE);
            errorLayout.setVisibility(View.VISIBLE);
            errorTxt.setText(errorMsg);
        } else {
            errorShadow.setVisibility(View.GONE);
            errorLayout.setVisibility(View.GONE);
        }
    }

    /**
     * EDIT opens the item for editing and REMOVE deletes it; any other tag does nothing.
     */
    final void handleCartItemAction(Cell cell, int actionTag) {
        // Only item rows (view type 0) are wired to this handler, so the cell data is always a
        // CartItem here.
        CartItem cartItem = (CartItem) cell.getData();
        switch (actionTag) {
            case CartItemClickListener.EDIT:
                // The edited cart comes back through onActivityResult under
                // REQ_CODE_EDIT_CART_ITEM.
                Intent editIntent = ItemCustomizationActivity.startEditItemActivity(this, restaurant.id, cartItem.menuItemId, cart, cartItem.id);
                startActivityForResult(editIntent, REQ_CODE_EDIT_CART_ITEM);
                break;
            case CartItemClickListener.REMOVE:
                handleRemoveItem(cartItem);
        }
    }

    /**
     * Swiping is disabled while the delete runs so a refresh cannot overlap; the snackbar's Retry
     * calls this method again with the same item.
     */
    private void handleRemoveItem(CartItem cartItem) {
        CartDM.getInstance().deleteCartItem(cartItem)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(() -> {swipeRefresh.setRefreshing(true); swipeRefresh.setEnabled(false);})
                .doOnTerminate(() -> {swipeRefresh.setRefreshing(false); swipeRefresh.setEnabled(true);})
                .subscribe((orderCartResponse)-> {
                    handleCartUpdate(orderCartResponse);
                }, error -> Snackbar.make(rootView, "Something went wrong removing that item.", Snackbar.LENGTH_LONG).setAction("Retry", v -> handleRemoveItem(cartItem)).show());
    }

    @Override
    protected void groupOrderCartChanged() {
        refreshCart();
    }

    // View types: 0 = cart item, 1 = label header, 2 = summary line, 3 = total
    final OUViewHolder createViewHolder(ViewGroup parent, Integer viewType) {
        OUViewHolder viewHolder;
        switch(viewType) {
        case 0:
            View itemView = LayoutInflater.from(this).inflate(R.layout.item_cart_item, parent, false);
            // The row gets the group flag, organizer flag and this participant's id.
            // getAdapter()::expand evaluates getAdapter() now, so each holder is tied to the
            // adapter current when it is created.
            viewHolder = new CartItemViewHolder(itemView, this.cart.groupOrder, this.cart.isOrganizer(customer), this.cartParticipantId, (cell, actionTag) -> {
                handleCartItemAction(cell, actionTag);
            }, getAdapter()::expand);
            break;

        case 1:
            // The header layout comes from the library module's resources, not this app's.
            itemView = LayoutInflater.from(this).inflate(com.velralor.android.pipboy.R.layout.item_ourv_header, parent, false);
            viewHolder = new HeaderViewHolder(itemView);
            break;

        case 2:
            itemView = LayoutInflater.from(this).inflate(R.layout.item_order_summary_line, parent, false);
            viewHolder = new LineItemViewHolder(itemView);
            break;
        case 3:
            itemView = LayoutInflater.from(this).inflate(R.layout.item_order_summary_total, parent, false);
            viewHolder = new LineItemViewHolder(itemView);
            break;

        default:
            // createOrderCells only produces types 0 to 3, so any other value is a programming
            // error.
            throw new IllegalArgumentException("Invalid view type: " + viewType);
        }

        return viewHolder;
    }

    // Draws a divider before a header, or before the first summary line after the items
    final Boolean decoratorHelper(Integer position, Cell cell, int[] margins) {
        // The bounds check keeps the last cell from reading past the end. For cells [item, item,
        // header, item, Subtotal, Tax, Total], positions 1 and 3 get a divider; position 4 does
        // not, since a summary line follows a summary line; position 5 does not, since Total is
        // type 3.
        return position + 1 < orderCells.size()
                && (orderCells.get(position +1).getDataType() == 1
                || (orderCells.get(position + 1).getDataType() == 2 && cell.getDataType() != 2));
    }

    private List<Cell> createOrderCells() {
        // The size is a capacity hint only; headers and summary rows are added on top.
        orderCells = new ArrayList<>(cart.items.size());

        HashMap<String, List<Cell>> itemMap = new HashMap<>();

        for(CartItem cartItem : cart.items) {
            // Null or blank labels fall into the "unlabeled" bucket; labels are trimmed, so " Sam
            // " and "Sam" share a group.
            if(cartItem.labelFor == null || cartItem.labelFor.trim().length() == 0) {
                addToList(itemMap, cartItem, "unlabeled");
                continue;
            }
            String labelFor = cartItem.labelFor.trim();
            addToList(itemMap, cartItem, labelFor);
        }

        // Unlabeled items come first, with no header above them.
        if(itemMap.get("unlabeled") != null) {
            orderCells.addAll(itemMap.get("unlabeled"));
        }
        // HashMap has no defined iteration order, so labeled groups appear in whatever order the
        // map yields.
        for(Map.Entry<String, List<Cell>> entry : itemMap.entrySet()) {
            if(entry.getKey().equals("unlabeled")) {
                continue;
            }

            // Each group gets a header cell of type 1 whose id is the label's hash code.
            orderCells.add(new Cell<String>(entry.getKey().hashCode(), entry.getKey(), 1));
            orderCells.addAll(entry.getValue());
        }

        // Summary rows take sequential ids starting at 10.
        long id = 10;
        if (cart.coupons != null && cart.coupons.size() > 0) {
            for (int i=0; i<cart.coupons.size(); i++) {
                if(cart.coupons.get(i).discountApplied > 0) {
                    // Only coupons that actually discounted are listed, with the amount negated,
                    // so a discountApplied of 3.0 shows as -3.0.
                    orderCells.add(new Cell<>(id++, new Pair<>("Coupon \"" + cart.coupons.get(i).code + "\"", -cart.coupons.get(i).discountApplied), 2));
                }
            }
        }

        // The subtotal row is always added; the fee, tax and total rows below appear only when
        // positive.
        orderCells.add(new Cell<>(id++, new Pair<>("Subtotal", this.cart.getSubtotal()), 2));

        if(cart.processingFee > 0) {
            orderCells.add(new Cell<>(id++, new Pair<>("Processing", cart.processingFee), 2));
        }
        if(cart.deliveryFee > 0) {
            orderCells.add(new Cell<>(id++, new Pair<>("Delivery", cart.deliveryFee), 2));
        }
        if(cart.salesTax > 0) {
            orderCells.add(new Cell<>(id++, new Pair<>("Tax", cart.salesTax), 2));
        }
        if(cart.getTotal() > 0) {
            // The total uses view type 3 and takes the last id without incrementing it.
            orderCells.add(new Cell<>(id, new Pair<>("Total", cart.getTotal()), 3));
        }

        return orderCells;
    }

    /**
     * Creates a label's bucket on first use; items inside a bucket keep their order from
     * cart.items.
     */
    private void addToList(HashMap<String, List<Cell>> itemMap, CartItem cartItem, String label) {
        List<Cell> itemList = itemMap.get(label);
        if(itemList == null) {
            itemList = new LinkedList<>();
            itemMap.put(label, itemList);
        }
        itemList.add(new Cell<>(cartItem.id, cartItem, 0));
    }

    private OURecyclerViewAdapter getAdapter() {
        // Casts whatever adapter is current, which handleCartUpdate replaces on every update.
        return (OURecyclerViewAdapter) recyclerView.getAdapter();
    }

    @Override
    public String getPageUrlPostFix() {
        // Uses the cart id when a cart is loaded, otherwise the inherited postfix.
        return cart != null ? Long.toString(cart.id) : super.getPageUrlPostFix();
    }
}
