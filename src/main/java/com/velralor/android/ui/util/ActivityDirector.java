/*
 * Builds intents for app screens and starts them in one of three ways: directly from a Context,
 * through a start-for-result function the caller passes in, or as a synthesized back stack via
 * TaskStackBuilder. The int constants are the request codes for screens started for a result, so
 * the calling component's onActivityResult can tell which screen answered. No method keeps state.
 * Each one builds its intent and hands it off in a single call, so the order of calls does not
 * matter.
 */
package com.velralor.android.ui.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.TaskStackBuilder;

import com.velralor.android.activities.ItemCustomizationActivity;
import com.velralor.android.models.Credit;
import com.velralor.android.models.Item;
import com.velralor.android.models.Order;
import com.velralor.android.models.v2.Restaurant;
import com.velralor.android.pipboy.rx.VoidFunc2;
import com.velralor.android.ui.auth.CreateAccountActivity;
import com.velralor.android.ui.auth.CreditReceivedActivity;
import com.velralor.android.ui.auth.LoginActivity;
import com.velralor.android.ui.cart.CartActivity;
import com.velralor.android.ui.checkout.CheckoutConfirmationActivity;
import com.velralor.android.ui.discovery.PromotedRRActivity;
import com.velralor.android.ui.discovery.orderinfo.OrderInfoActivity;
import com.velralor.android.ui.home.HomeActivity;
import com.velralor.android.ui.location.SearchAddressActivity;
import com.velralor.android.ui.menu.MenuActivity;
import com.velralor.android.ui.orders.details.OrderSummaryActivity;
import com.velralor.android.ui.tracker.DeliveryTrackerActivity;

import java.util.List;

/**
 * Utilities for starting / navigating to different app-wide activities.
 */
public class ActivityDirector {
    /**
     * Request codes for startActivityForResult. Each screen launched for a result uses one of
     * them, and the values must stay distinct or result handlers cannot tell the screens apart.
     */
    public static final int LOGIN = 1;
    public static final int SEARCH_ADDRESS = 2;
    public static final int ORDER_INFO = 3;
    public static final int SIGNUP = 4;
    public static final int CREDIT = 5;

    /**
     * The caller supplies the start-for-result function, so the result goes back to whichever
     * component owns it. The mode travels as the "MODE" extra, and the request code is always
     * SEARCH_ADDRESS.
     */
    public static void startSearchAddress(Context context, VoidFunc2<Intent, Integer> startActivityForResult, int mode) {
        Intent intent = new Intent(context, SearchAddressActivity.class);
        intent.putExtra("MODE", mode);
        startActivityForResult.call(intent, SEARCH_ADDRESS);
    }

    /**
     * Converts the numeric id to its decimal string, so an id of 42 reaches the menu as "42" along
     * the same path a slug takes.
     */
    public static void showMenu(Context context, long rrId) {
        showMenu(context, Long.toString(rrId));
    }

    /**
     * Passes null as the second argument of MenuActivity.getStartIntent and puts the id or slug
     * string in the third position.
     */
    private static void showMenu(Context context, String rrIdOrSlug) {
        showMenu(context, MenuActivity.getStartIntent(context, null, rrIdOrSlug));
    }

    public static void showMenu(Context context, Restaurant restaurant) {
        showMenu(context, MenuActivity.getStartIntent(context, restaurant));
    }

    /**
     * Every showMenu overload ends here with a plain start on top of the current stack.
     */
    private static void showMenu(Context context, Intent intent) {
        context.startActivity(intent);
    }

    /**
     * Takes the older models.Restaurant type, not models.v2.Restaurant. Only the restaurant id and
     * the item id go into the intent.
     */
    public static void startNewItemCustomization(Context context, com.velralor.android.models.Restaurant restaurant, Item menuItem) {
        context.startActivity(
                ItemCustomizationActivity.intentForNewItemActivity(context, restaurant.id, menuItem.id)
        );
    }

    public static void startCart(Context context, com.velralor.android.models.Restaurant editingRestaurant) {
        Intent intent = CartActivity.getStartIntent(context, editingRestaurant);
        context.startActivity(intent);
    }

    /**
     * The result comes back to this activity's onActivityResult under request code LOGIN.
     */
    public static void startLogin(Activity activity) {
        Intent intent = new Intent(activity, LoginActivity.class);
        activity.startActivityForResult(intent, LOGIN);
    }

    public static void startSignUp(Activity activity) {
        Intent intent = new Intent(activity, CreateAccountActivity.class);
        activity.startActivityForResult(intent, SIGNUP);
    }

    /**
     * Same as the overload above, but also adds the code under the "promoCode" extra. Both
     * overloads report back with SIGNUP.
     */
    public static void startSignUp(Activity activity, String signupCode) {

        Intent createAccountIntent = new Intent(activity, CreateAccountActivity.class);
        createAccountIntent.putExtra("promoCode", signupCode);
        activity.startActivityForResult(createAccountIntent, SIGNUP);

    }

    /**
     * NEW_TASK allows the start from a non-Activity context. CLEAR_TOP closes any activities above
     * an existing HomeActivity in the task, so discovery starts over instead of piling a second
     * home screen on the stack.
     */
    public static void startDiscoveryFresh(Context context) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Delivery tracker, preserving back stack
     */
    public static void startDeliveryTrackerWithHistory(Context context, Order order) {
        // Builds a two-level stack: HomeActivity with its declared parents, then the tracker. Back
        // from the tracker lands on home. startActivities launches the whole list as a fresh task.
        TaskStackBuilder.create(context)
                .addNextIntentWithParentStack(HomeActivity.startIntent(context, 1))
                .addNextIntent(DeliveryTrackerActivity.startIntent(context, order))
                .startActivities();
    }

    /**
     * Builds the same stack as the Order overload, but the tracker receives only the order's id.
     */
    public static void startDeliveryTrackerWithHistory(Context context, long order) {
        TaskStackBuilder.create(context)
                .addNextIntentWithParentStack(HomeActivity.startIntent(context, 1))
                .addNextIntent(DeliveryTrackerActivity.startIntent(context, order))
                .startActivities();
    }


    /**
     * Starts the tracker directly on top of the current stack, with no synthesized history, unlike
     * the WithHistory variants.
     */
    public static void startDeliveryTracker(Context context, Order order) {
        Intent intent = DeliveryTrackerActivity.startIntent(context, order);
        context.startActivity(intent);
    }

    /**
     * As with startSearchAddress, the result goes to whoever owns the callback, tagged ORDER_INFO.
     */
    public static void startOrderInfo(Context context, VoidFunc2<Intent, Integer> startActivityForResult) {
        Intent orderInfoIntent = new Intent(context, OrderInfoActivity.class);
        startActivityForResult.call(orderInfoIntent, ORDER_INFO);
    }

    /**
     * The stack is the restaurant's menu (with its parents) under a new-item customization screen,
     * so Back from the item returns to that menu.
     */
    public static void showItem(Activity activity, long rrId, long itemId) {
        TaskStackBuilder.create(activity)
                .addNextIntentWithParentStack(MenuActivity.getStartIntent(activity, null, rrId))
                .addNextIntent(ItemCustomizationActivity.intentForNewItemActivity(activity, rrId, itemId))
                .startActivities();
    }

    public static void showPromoRRs(Context context, List<Long> promoIds) {
        // Unboxes the list into the primitive long[] that PromotedRRActivity.getStartIntent takes.
        // An empty list gives an empty array, and a null element throws NullPointerException
        // during unboxing.
        long[] params = new long[promoIds.size()];
        for (int i = 0; i < promoIds.size(); i++) {
            params[i] = promoIds.get(i);
        }
        context.startActivity(PromotedRRActivity.getStartIntent(context, params));
    }

    /**
     * Same home-then-screen stack as startDeliveryTrackerWithHistory, with the order summary on
     * top.
     */
    public static void startOrderSummaryWithHistory(Context context, Order order) {
        Intent firstIntent = OrderSummaryActivity.startIntent(context, order);
        TaskStackBuilder.create(context)
                .addNextIntentWithParentStack(HomeActivity.startIntent(context, 1))
                .addNextIntent(firstIntent)
                .startActivities();
    }
    
    public static void startOrderSummary(Context context, Order order) {
        context.startActivity(OrderSummaryActivity.startIntent(context, order));
    }
    /**
     * The only difference from startOrderSummary is the extra false argument to
     * OrderSummaryActivity.startIntent.
     */
    public static void startOrderSummaryNoFAB(Context context, Order order) {
       context.startActivity(OrderSummaryActivity.startIntent(context, order, false));
    }

    /**
     * Puts the confirmation on top of a fresh home stack, so Back leads to home rather than to the
     * screens that came before it.
     */
    public static void startCheckoutConfirm(Context context, Order order) {
        TaskStackBuilder.create(context)
                .addNextIntentWithParentStack(HomeActivity.startIntent(context, 1))
                .addNextIntent(CheckoutConfirmationActivity.startIntent(context, order))
                .startActivities();
    }
    /**
     * The credit travels under the "credit" extra, so Credit must be a type that putExtra accepts.
     * The result returns under CREDIT.
     */
    public static void startCreditReceived(Activity activity, Credit credit) {
        Intent creditIntent = new Intent(activity, CreditReceivedActivity.class);
        creditIntent.putExtra("credit", credit);
        activity.startActivityForResult(creditIntent, CREDIT);
    }


}
