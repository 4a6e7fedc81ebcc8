/*
 * Lets the user turn the cart for the id and name passed as RR_ID and RR_NAME into a group order
 * and share its link. onCreate looks the cart up in CartDM and, if it is already a group order,
 * goes straight to the sharing step. Creating or updating the cart, or finding it already flagged,
 * ends in showShareGroupOrder, which stores the cart, swaps step1 for step2 and rebuilds the menu.
 * The shared cart field then drives the share message, the cancel menu item and the page type.
 */
package com.velralor.android.ui.grouporder;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.velronor.metrics.bloodhound.Bloodhound;
import com.velronor.metrics.bloodhound.data.Widget;
import com.velralor.android.activities.BaseActivity;
import com.velralor.android.data.AccountPersist;
import com.velralor.android.data.CartDM;
import com.velralor.android.models.Cart;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

import rx.android.schedulers.AndroidSchedulers;

public class StartGroupOrderActivity extends BaseActivity {

    public static final String RR_ID = "rrID";
    public static final String RR_NAME = "rrName";
    private LinearLayout step1, step2;
    private EditText groupOrderUrlTxt;
    private String rrName;
    private Cart cart;
    private long rrId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_group_order);

        // Both extras must be present, so the screen never runs with a default id of 0 or a null
        // name.
        if (getIntent().getExtras() == null
                || !getIntent().getExtras().containsKey(RR_ID)
                || !getIntent().getExtras().containsKey(RR_NAME)) {

            throw new IllegalStateException("Stop starting this activity directly please, it's rather " +
                    "annoying for bug reporting");
        }

        Bundle extras = getIntent().getExtras();
        rrId = extras.getLong(RR_ID);
        rrName = extras.getString(RR_NAME);

        // The action bar can be absent, so the up button with its close icon is only set when
        // there is one.
        if (super.getSupportActionBar() != null) {
            super.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            super.getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        }

        step1 = (LinearLayout) findViewById(R.id.group_order_1st_step);
        step2 = (LinearLayout) findViewById(R.id.group_order_2nd_step);
        groupOrderUrlTxt = (EditText) findViewById(R.id.group_order_url_txt);

        super.findViewById(R.id.create_group_order_button)
                .setOnClickListener(view_ -> startGroupOrder());

        super.findViewById(R.id.share_group_order_button)
                .setOnClickListener(view_ -> shareGroupOrderUrl());

        // A cart that is already a group order skips the first step entirely.
        cart = CartDM.getInstance().getCart(rrId);
        if (cart != null && cart.groupOrder) {
            showShareGroupOrder(cart);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_start_group_order, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Recomputed on each invalidateOptionsMenu: cancel shows only for a group-order cart whose
        // organizer is the signed-in customer, which also keeps cancelGroupOrder from running with
        // a null cart.
        menu.findItem(R.id.action_cancel_group_order)
                .setVisible(cart != null && cart.groupOrder && cart.isOrganizer(AccountPersist.getInstance().getCustomer()));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {

            case android.R.id.home:
                // The up/close button behaves like the back button.
                super.onBackPressed();
                handled = true;
                break;


            case R.id.action_cancel_group_order:
                cancelGroupOrder();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void cancelGroupOrder() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Are you sure?");
        builder.setMessage(getString(R.string.cancel_group_order_message));
        builder.setNegativeButton("No", null);
        builder.setPositiveButton("Yes, Cancel It", (dialog, which) -> {
            dialog.dismiss();
            // The cart is deleted only after confirmation. The progress dialog appears on
            // subscribe and is hidden on success or error. Success closes the screen; failure
            // leaves it open with a snackbar.
            CartDM.getInstance().deleteCart(cart.id)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(() -> showProgressDialog("Canceling order..."))
                    .doOnTerminate(this::hideProgressDialog)
                    .subscribe(emptyResponse -> {
                                super.finish();
                            },
                            this::handleCancelOrderFailure
                    );
        });
        builder.show();
    }

    /**
     * Logs the error and keeps the user on the screen with a brief message.
     */
    final void handleCancelOrderFailure(Throwable throwable) {
        throwable.printStackTrace();
        Snackbar.make(super.findViewById(android.R.id.content),
                "Failed to cancel Group Order",
                Snackbar.LENGTH_LONG
        ).show();
    }

    private void shareGroupOrderUrl() {
        Bloodhound.createEvent("CLICK", new Widget("ShareGroupOrder"));
        Intent sendIntent = new Intent();
        // The format string receives the name first, then the cart's share URL.
        String shareMsg = String.format(getString(R.string.group_share_sms_format), rrName, cart.getShareURL());
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.group_order_share_subject));
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
    }

    private void startGroupOrder() {
        Bloodhound.createEvent("CLICK", new Widget("StartGroupOrder"));
        // The cart is re-read from CartDM at click time rather than trusting the field set in
        // onCreate.
        cart = CartDM.getInstance().getCart(rrId);
        if (cart == null) {
            // With no cart yet, a new one is created and the result is shown as the sharing step,
            // with a progress dialog around the request.
            CartDM.getInstance().createCart(rrId, true)
                    .doOnSubscribe(() -> showProgressDialog("Please wait..."))
                    .doOnTerminate(this::hideProgressDialog)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            cart -> showShareGroupOrder(cart),
                            this::handleCartFailure
                    );
        } else {
            // An existing cart is flagged as a group order locally before the update is sent, and
            // unflagged again if the update fails.
            cart.groupOrder = true;
            // No progress dialog is shown for the update path.
            CartDM.getInstance().updateCart(cart)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            cart -> showShareGroupOrder(cart),
                            throwable -> {
                                // Reverting the flag keeps the local cart from claiming
                                // group-order status that the update did not save, since the menu
                                // and getPageType read it.
                                cart.groupOrder = false;
                                handleCartFailure(throwable);
                            }
                    );
        }
    }

    /**
     * Shared failure handler for both the create and update paths.
     */
    final void handleCartFailure(Throwable throwable) {
        throwable.printStackTrace();
        Snackbar.make(super.findViewById(android.R.id.content),
                "Failed to create Group Order",
                Snackbar.LENGTH_LONG
        ).show();
    }

    final void showShareGroupOrder(Cart cart) {
        // The emitted cart replaces the field so sharing, cancelling and the page type use the
        // returned version.
        this.cart = cart;
        groupOrderUrlTxt.setText(cart.getShareURL());
        step1.setVisibility(View.GONE);
        step2.setVisibility(View.VISIBLE);
        // Triggers onPrepareOptionsMenu again so the cancel item reflects the new group-order
        // cart.
        super.invalidateOptionsMenu();
    }

    @Override
    public String getPageType() {
        // For example, a cart with groupOrder true reports "group-order-info"; a null cart or one
        // without the flag reports "start-group-order".
        return cart != null && cart.groupOrder ? "group-order-info" : "start-group-order";
    }
}
