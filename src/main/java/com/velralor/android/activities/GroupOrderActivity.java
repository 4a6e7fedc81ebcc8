/*
 * Keeps a screen in sync with its restaurant's group-order cart by listening, between onResume and
 * onPause, to the Pusher channel named after the cart id. mRestaurantId must be set before
 * onResume for the cart lookup to find the right cart. A destroy event ends the subscription and
 * drops the cart locally, and a checkout event drops the cart. After either event, a participant
 * who is not the organizer gets a dialog whose button and cancel both restart discovery. A change
 * event is passed to the subclass through groupOrderCartChanged.
 */
package com.velralor.android.activities;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.velralor.android.data.AccountPersist;
import com.velralor.android.data.CartDM;
import com.velralor.android.models.Cart;
import com.velralor.android.network.pusher.PusherEvent;
import com.velralor.android.network.pusher.RxPusher;
import com.velralor.android.ui.util.ActivityDirector;

import java.util.Locale;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public abstract class GroupOrderActivity extends BaseActivity {

    /* =================
     * Fields
     * =================
     */
    protected long mRestaurantId;
    private Subscription groupOrderSubscription;

    /* =================
     * Pusher
     * =================
     */
    @Override
    protected void onPause() {
        super.onPause();
        unsubscribeFromPusher();
    }

    @Override
    protected void onResume() {
        super.onResume();
        subscribeToPusher();
    }

    protected void unsubscribeFromPusher() {
        if (groupOrderSubscription != null) {
            groupOrderSubscription.unsubscribe();
        }
    }

    protected void subscribeToPusher() {
        // MenuActivity subscribes again on every menu load: the earlier subscription is ended
        // first, so each event is handled once.
        unsubscribeFromPusher();
        // Without a cart, or for a cart that is not a group order, no new subscription is made and
        // the field keeps the one just ended.
        Cart cart = CartDM.getInstance().getCart(mRestaurantId);
        if (cart != null && cart.groupOrder) {
            // Locale.US keeps the digits ASCII; cart id 42 gives the channel cart-42.
            String cartChannel = String.format(Locale.US, "cart-%d", cart.id);

            groupOrderSubscription = RxPusher.subscribe(this, cartChannel, "change", "destroy", "checkout")
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            pusherEvent -> handlePusherEvent(pusherEvent),
                            throwable -> throwable.printStackTrace());
        }
    }

    public final void handlePusherEvent(PusherEvent event) {
        Log.d("PUSHER", event.getEvent());
        // The cart is read again because it may have been removed since subscribing. Once it is
        // removed, later events fall through and are ignored.
        Cart cart = CartDM.getInstance().getCart(mRestaurantId);
        if (cart != null && cart.groupOrder) {
            // Drops events from any other cart's channel, e.g. an event on cart-17 while the
            // current cart is 42.
            if (!event.getChannel().equals("cart-" + String.valueOf(cart.id))) {
                return;
            }

            if (event.getEvent().equals("destroy")) {
                Log.d("PUSHER", "destroy cart");
                // Only destroy ends the subscription here; after checkout it stays until onPause.
                unsubscribeFromPusher();

                CartDM.getInstance().removeCart(cart.id);

                // The organizer gets no dialog and stays on the current screen.
                if (!cart.isOrganizer(AccountPersist.getInstance().getCustomer())) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Womp...");
                    builder.setMessage("The leader has cancelled the Group Order. Why not grab noms on your own?");
                    builder.setPositiveButton("Sounds like a plan!", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityDirector.startDiscoveryFresh(GroupOrderActivity.this);
                        }
                    });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            ActivityDirector.startDiscoveryFresh(GroupOrderActivity.this);
                        }
                    });
                    builder.show();
                }
            } else if (event.getEvent().equals("checkout")) {
                Log.d("PUSHER", "cart checkout");
                CartDM.getInstance().removeCart(cart.id);

                if (!cart.isOrganizer(AccountPersist.getInstance().getCustomer())) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Boom!");
                    builder.setMessage("The group leader placed the order!");
                    builder.setPositiveButton("Yum Yum!", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityDirector.startDiscoveryFresh(GroupOrderActivity.this);
                        }
                    });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            ActivityDirector.startDiscoveryFresh(GroupOrderActivity.this);
                        }
                    });
                    builder.show();
                }
            } else if (event.getEvent().equals("change")) {
                groupOrderCartChanged();
            }
        }
    }

    /* =================
     * Callbacks
     * =================
     */
    protected abstract void groupOrderCartChanged();

}
