/*
 * Shows live tracking for one order: a map fragment on top and a bottom drawer holding a list of
 * status updates. onCreate reads the order or its id from the intent, sets up the map if Play
 * Services allows it, and sizes the update list. Each onResume then fetches the order if needed
 * and loads its delivery, and handleDelivery fills the list, opens a delivery-update stream and,
 * once a driver id is known, a driver-location stream. Incoming updates go through trackerUpdates,
 * which the list adapter, the prep-time timer and the support email all read. onPause cancels the
 * timer, the pending load and both streams, so every resume rebuilds them, while a delivered or
 * canceled status closes the streams and blocks new ones.
 */
package com.velralor.android.ui.tracker;

import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.MapFragment;
import com.google.gson.Gson;
import com.velralor.android.activities.BaseActivity;
import com.velralor.android.data.OrderDM;
import com.velralor.android.models.Delivery;
import com.velralor.android.models.DeliveryUpdate;
import com.velralor.android.models.DriverUpdate;
import com.velralor.android.models.Order;
import com.velralor.android.network.pusher.RxPusher;
import com.velralor.android.pipboy.rx.RetryWithDelay;
import com.velralor.android.pipboy.ui.ourecycler.OURecyclerViewAdapter;
import com.velralor.android.ui.util.ActivityDirector;
import com.velralor.android.utilities.CustomerSupportUtil;
import com.velralor.android.utilities.ErrorUtil;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

import java.util.ArrayList;
import java.util.Locale;

import org.joda.time.Minutes;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class DeliveryTrackerActivity extends BaseActivity {

    /**
     * 60,000 ms, used both as the timer's tick interval and to turn whole minutes into the timer's
     * length.
     */
    private static final int MILLIS_PER_MINUTE = 1000 * 60;

    /**
     * Root layout; its listener keeps expanded in step, and its Y clamp is reset whenever the list
     * top moves.
     */
    private BottomDrawerLayout bottomDrawerLayout;

    /**
     * Null unless the map branch ran in onCreate; onResume returns early while it is null, so the
     * loaders and handlers below only run with a map.
     */
    private DeliveryTrackerMap trackerMap;
    private ObservableRecyclerView recyclerView;

    /**
     * Set from the parcelled order's id or from ORDER_ID, and used for both loads, both channel
     * names and the page postfix.
     */
    private long orderId;
    private Order order;
    /**
     * -1 means no driver seen yet; updateDriverInfo only reopens a driver stream once this holds a
     * real id.
     */
    private long driverId = -1;

    /**
     * The two stream fields are nulled when closed, so null means no open stream.
     */
    private Subscription driverSubscription;
    private Subscription deliverySubscription;
    private Subscription loadSubscription;

    private Gson gson = new Gson();

    private boolean expanded;
    /**
     * Usable height below the action bar and status bar, in pixels, worked out once in onCreate.
     */
    private int screenDisplayHeight;
    private int minUpdateHeight;
    /**
     * Null when no timer is running, including after one finishes.
     */
    private CountDownTimer prepTimeCounter;
    /**
     * Set true on a delivered or canceled status and never cleared, so both subscribe methods do
     * nothing for the rest of this activity's life.
     */
    private boolean deliveryDoneOrCanceled = false;

    private TrackerUpdateList trackerUpdates = new TrackerUpdateList();

    /**
     * Carries the whole order, so onResume skips the fetch and goes straight to the delivery.
     */
    public static Intent startIntent(Context context, Order order) {
        Intent intent = new Intent(context, DeliveryTrackerActivity.class);
        intent.putExtra("ORDER", order);
        return intent;
    }

    /**
     * Carries only the id, so onResume first fetches the order with getOrder.
     */
    public static Intent startIntent(Context context, long orderId) {
        Intent intent = new Intent(context, DeliveryTrackerActivity.class);
        intent.putExtra("ORDER_ID", orderId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delivery_tracker);

        Bundle extras = super.getIntent().getExtras();
        // At least one of the two extras is required; starting without either fails at once.
        if (extras == null || !(extras.containsKey("ORDER") || extras.containsKey("ORDER_ID"))) {
            throw new IllegalStateException("Extras are required");
        }

        if (extras.containsKey("ORDER")) {
            order = extras.getParcelable("ORDER");
            orderId = order.id;
        }

        // If both extras are present, ORDER_ID is read last and decides orderId, while order keeps
        // the parcelled one.
        if (extras.containsKey("ORDER_ID")) {
            orderId = extras.getLong("ORDER_ID");
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        int playServices = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        switch (playServices) {
            // The map can be set up
            case ConnectionResult.SUCCESS:
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
            case ConnectionResult.SERVICE_DISABLED: {
                handleMapSetup();
                break;
            }
            // Anything else shows the Play Services error dialog and leaves
            default: {
                Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(this, playServices, 0);
                // Dismissing leaves through onBackPressed; trackerMap stays null on this branch,
                // so onResume never starts a load.
                dialog.setOnDismissListener(dialogInterface -> onBackPressed());
                dialog.show();
                break;
            }
        }

        recyclerView = (ObservableRecyclerView)super.findViewById(R.id.delivery_tracker_updates_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The list starts with an empty adapter; reconcileDeliveryUpdates swaps in one built over
        // trackerUpdates.
        recyclerView.setAdapter(new OURecyclerViewAdapter());

        bottomDrawerLayout = (BottomDrawerLayout)super.findViewById(R.id.delivery_tracker_root);
        // While expanded the up icon becomes a close icon, and 0 restores the default on dismiss;
        // both paths re-position the list for the new state.
        bottomDrawerLayout.setTarget(recyclerView, new BottomDrawerLayout.BottomDrawerLayoutListener() {
            @Override
            public void expanded() {
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
                expanded = true;
                adjustRecyclerTop();
            }

            @Override
            public void dismissed() {
                getSupportActionBar().setHomeAsUpIndicator(0);
                expanded = false;
                adjustRecyclerTop();
            }
        });

        // the recycler view has to be able to scroll, so it's easier to compensate by making it the
        // size of the whole drawer
        Display display = super.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenDisplayHeight = size.y;
        // since we aren't putting this thing behind the toolbar, we need to offset it
        TypedValue tv = new TypedValue();
        int actionBarHeight = 0;
        if (super.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, super.getResources().getDisplayMetrics());
        }
        int resourceId = super.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int statusBarHeight = 0;
        if (resourceId > 0) {
            statusBarHeight = super.getResources().getDimensionPixelSize(resourceId);
        }
        // Example: a 1920 px display with a 168 px action bar and a 72 px status bar leaves 1680
        // px. Each bar height stays 0 if its attribute or resource is not found.
        screenDisplayHeight = screenDisplayHeight - actionBarHeight - statusBarHeight;

        minUpdateHeight = super.getResources().getDimensionPixelSize(R.dimen.delivery_status_update_height);
        // The drawer starts collapsed with one minimum-height cell showing: with 1680 px and a 200
        // px cell, the clamp is 0 to 1480 and the list top sits at 1480, while its height stays
        // the full 1680 so it can scroll once expanded.
        bottomDrawerLayout.setYClamp(0, screenDisplayHeight - minUpdateHeight);

        FrameLayout.LayoutParams fp = (FrameLayout.LayoutParams)recyclerView.getLayoutParams();
        fp.topMargin = screenDisplayHeight - minUpdateHeight;
        fp.height = screenDisplayHeight;
        recyclerView.setLayoutParams(fp);

    }

    /**
     * Runs from the drawer listener and after the layout that follows each list change. Scrolling
     * to position 0 first makes child 0 the first cell, whose height then sets how much of the
     * list peeks out when collapsed and the drawer's lower clamp.
     */
    final void adjustRecyclerTop() {
        recyclerView.scrollVerticallyToPosition(0);
        int cellHeight = getFirstCellHeight();
        FrameLayout.LayoutParams fp = (FrameLayout.LayoutParams)recyclerView.getLayoutParams();
        fp.topMargin = expanded ? 0 : screenDisplayHeight - cellHeight;
        fp.height = screenDisplayHeight;
        recyclerView.setLayoutParams(fp);
        bottomDrawerLayout.setYClamp(0, screenDisplayHeight - cellHeight);
        recyclerView.requestLayout();
    }

    /**
     * Falls back to minUpdateHeight when no child is laid out yet and never returns less than it;
     * a 150 px first cell with a 200 px minimum gives 200.
     */
    private int getFirstCellHeight() {
        int cellHeight = minUpdateHeight;
        View firstChild = recyclerView.getChildAt(0);
        if (firstChild != null) {
            cellHeight = recyclerView.getChildAt(0).getHeight();
            if (cellHeight < minUpdateHeight) {
                cellHeight = minUpdateHeight;
            }
        }
        return cellHeight;
    }

    /**
     * Adds a new map fragment to the map container and wraps it in DeliveryTrackerMap; this is the
     * only place trackerMap is assigned.
     */
    private void handleMapSetup() {
        MapFragment mapFragment = MapFragment.newInstance();
        FragmentManager fragmentManager = super.getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager
                .beginTransaction();
        fragmentTransaction.add(R.id.delivery_tracker_map_content, mapFragment);
        fragmentTransaction.commit();
        trackerMap = new DeliveryTrackerMap(this, mapFragment);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // trackerMap is assigned only in handleMapSetup, which runs only on the map-setup branch
        // in onCreate. Without it the Play Services dialog is up, and nothing is loaded.
        if (trackerMap == null) {
            return;
        }
        trackerMap.fastForwardDriver();

        // Delivery loading runs on every resume, because onPause drops the load, both streams and
        // the prep timer. handleDelivery re-creates them.
        if (order != null) {
            loadOrderDelivery();
        } else {
            getOrder();
        }
    }

    /**
     * Fetches the order by id behind a progress dialog; success goes to assignOrder, which chains
     * into the delivery load. On failure, retry calls getOrder again, while declining or
     * cancelling leaves through onBackPressed.
     */
    private void getOrder() {
        loadSubscription = OrderDM
                .getInstance()
                .getOrder(orderId)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(() -> showProgressDialog("Grabbing your order..."))
                .doOnTerminate(() -> hideProgressDialog())
                .subscribe((result -> assignOrder(result)),
                        (error -> {
                            // If the dialog cannot be built or shown, the error is reported and
                            // the activity finishes instead.
                            try {
                                new AlertDialog.Builder(this)
                                        .setTitle("Welp, Something Broke")
                                        .setMessage("We're having trouble connecting you to your food. If " +
                                                "at first you don’t succeed, try and try again.")
                                        .setPositiveButton("Again!",
                                                (dialog, which) -> getOrder())
                                        .setNegativeButton("Nope",
                                                (dialog, which) -> onBackPressed())
                                        .setOnCancelListener(dialog -> onBackPressed())
                                        .show();
                            } catch (Exception e) {
                                ErrorUtil.notify("Error in DTA error handler", e);
                                finish();
                            }
                        })
                );
    }

    /**
     * The order is stored before the load because reconcileDeliveryUpdates reads its dates once
     * the delivery arrives.
     */
    final void assignOrder(Order order) {
        this.order = order;
        loadOrderDelivery();
    }

    /**
     * Loads the delivery for orderId and hands it to handleDelivery on the main thread; the error
     * path matches getOrder's, but its retry repeats only this load. It replaces loadSubscription,
     * which onPause cancels.
     */
    private void loadOrderDelivery() {
        loadSubscription = OrderDM
                .getInstance()
                .getOrderDelivery(orderId)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(() -> showProgressDialog("Obtaining real-time food telemetry..."))
                .doOnTerminate(() -> hideProgressDialog())
                .subscribe((delivery ->  handleDelivery(delivery)),
                        (error -> {
                            try {
                                new AlertDialog.Builder(this)
                                        .setTitle("Welp, Something Broke")
                                        .setMessage("We're having trouble connecting you to your food. If " +
                                                "at first you don’t succeed, try and try again.")
                                        .setPositiveButton("Again!",
                                                (dialog, which) -> loadOrderDelivery())
                                        .setNegativeButton("Nope",
                                                (dialog, which) -> onBackPressed())
                                        .setOnCancelListener(dialog -> onBackPressed())
                                        .show();
                            } catch (Exception e) {
                                ErrorUtil.notify("Error in DTA error handler", e);
                                finish();
                            }
                        })
                );
    }


    @Override
    protected void onPause() {
        super.onPause();

        // A cancelled timer is not restarted here; the next resume's reconcile creates a new one
        // if minutes remain.
        if (prepTimeCounter != null) {
            prepTimeCounter.cancel();
        }

        // A load still in flight is dropped too; resume starts a new one.
        if (loadSubscription != null) {
            loadSubscription.unsubscribe();
        }
        unsubscribeFromDeliveryPusher();
        unsubscribeFromDriverPusher();
        // Hides any progress dialog left by a load that was cancelled above.
        super.hideProgressDialog();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_delivery_tracker, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts true, so only the default branch defers to the base class for the result.
        boolean handled = true;

        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // Goes through onBackPressed, so with the drawer expanded this collapses it
                // instead of leaving.
                onBackPressed();
                break;
            case R.id.dt_action_contact_support:
                // Passes the order and latest update as they stand; when started by id, order
                // stays null until the fetch completes.
                CustomerSupportUtil.emailSupport(this, order, trackerUpdates.getTrueMostRecent());
                break;
            case R.id.dt_action_order_summary:
                // The summary opens only once an order is known.
                if (order != null) {
                    ActivityDirector.startOrderSummaryNoFAB(this, order);
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }


    /**
     * Order of steps matters: the map gets the delivery, then the updates are reconciled, which
     * can already mark the delivery finished and make the stream subscribe a no-op, and
     * updateDriverInfo then reads the newest reconciled update.
     */
    public void handleDelivery(Delivery delivery) {
        trackerMap.initDeliveryData(delivery);
        reconcileDeliveryUpdates(delivery.getDeliveryStatusUpdates());
        subscribeToDeliveryPusher();
        updateDriverInfo();
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an expanded drawer and only leaves the screen when it is collapsed.
        if (expanded && bottomDrawerLayout != null) {
            bottomDrawerLayout.dismiss(recyclerView);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * A null list does nothing: no adapter swap, no status check and no timer.
     */
    private void reconcileDeliveryUpdates(ArrayList<DeliveryUpdate> deliveryStatusUpdates) {
        if (deliveryStatusUpdates != null) {
            trackerUpdates.reconcileDeliveryStatusUpdates(deliveryStatusUpdates, order);
            // Builds a new adapter over the reconciled cells, with trackerUpdates creating each
            // view holder.
            recyclerView.setAdapter(new OURecyclerViewAdapter(trackerUpdates.getUpdateCells(), (parent, viewType) -> {
                return trackerUpdates.createViewHolder(this, parent, viewType);
            }));

            // Waits for the next layout so the first cell's height is known when the list top is
            // set.
            ScrollUtils.addOnGlobalLayoutListener(recyclerView, () -> adjustRecyclerTop());

            updateDeliveryStatus();

            // now start a timer to refresh the order prep time view every minute
            int minutesRemaining = Minutes.minutesBetween(
                            order.getCreatedAtDateTime(),
                            order.getShouldDispatchAtDateTime()).getMinutes();
            // Minutes run from the order's creation to its dispatch time. Example: 3 gives a timer
            // of 4 × 60,000 = 240,000 ms ticking every 60,000 ms; 0 or less starts no timer.
            if (minutesRemaining > 0)   {
                prepTimeCounter = new CountDownTimer((minutesRemaining + 1) * MILLIS_PER_MINUTE, MILLIS_PER_MINUTE) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Each tick rebinds only the last cell in the list.
                        recyclerView.getAdapter().notifyItemChanged(trackerUpdates.getUpdateCells().size() - 1);
                    }

                    @Override
                    public void onFinish() {
                        recyclerView.getAdapter().notifyItemChanged(trackerUpdates.getUpdateCells().size() - 1);
                        // Cleared so onPause finds nothing left to cancel.
                        prepTimeCounter = null;
                    }
                };

                prepTimeCounter.start();
            }
        }
    }

    /**
     * Parses a driver payload and moves the driver on the map; null data is ignored, and a parse
     * or map failure is logged and shown as a toast.
     */
    final void handleDriverUpdate(String data) {
        if (data != null) {
            try {
                DriverUpdate driverUpdate = gson.fromJson(data, DriverUpdate.class);

                trackerMap.updateDriver(
                        driverUpdate.getLatitude(),
                        driverUpdate.getLongitude(),
                        driverUpdate.getRecentCoordinates());

            } catch(Exception e) {
                Log.e("DeliveryTracker", "Error parsing Driver JSON response from pusher: " + e.getMessage());
                Toast.makeText(this, "Error parsing driver JSON", Toast.LENGTH_LONG).show();
            }
        }
    }

    final void handleDeliveryUpdate(String data) {
        if (data != null) {
            try {
                // A status message is required; without one the update is only reported, and the
                // list stays as it was.
                DeliveryUpdate deliveryUpdate = gson.fromJson(data, DeliveryUpdate.class);
                if (deliveryUpdate.getStatusMsg() != null) {
                    addDeliveryUpdate(deliveryUpdate);
                    // Driver info is refreshed before the status check, so a delivered or canceled
                    // update still closes any driver stream opened here.
                    updateDriverInfo();
                    // the delivery status is checked on every incoming delivery update
                    updateDeliveryStatus();
                } else {
                    // the status name has no known message
                    Log.e("DeliveryTracker", "Unsupported status name: " + deliveryUpdate.getStatusName());
                    Toast.makeText(this, "Unsupported status name: " + deliveryUpdate.getStatusName(), Toast.LENGTH_LONG).show();
                }
            } catch(Exception e) {
                Log.e("DeliveryTracker", "Error parsing JSON response from pusher: " + e.getMessage());
                Toast.makeText(this, "Error parsing JSON", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Looks only at the most recent update: a driver holding the food is passed to the map, and a
     * delivered or canceled status sets deliveryDoneOrCanceled, closes both streams and tells the
     * map the food arrived.
     */
    private void updateDeliveryStatus() {
        DeliveryUpdate mostRecent = trackerUpdates.getMostRecent();
        if (mostRecent != null) {
            if (mostRecent.doesDriverHaveFood()) {
                trackerMap.driverHasFood();
            }

            switch (mostRecent.getUpdateStatus()) {
                case delivered:
                case canceled:
                    deliveryDoneOrCanceled = true;
                    unsubscribeFromDriverPusher();
                    unsubscribeFromDeliveryPusher();
                    trackerMap.foodDelivered();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Compares the latest update's driver id with driverId. A new or changed id closes the old
     * driver stream, opens one on the new channel and resets the driver on the map. With the same
     * id or no id, a known driver with no open stream, as after onPause, just gets it reopened.
     * Both paths set the profile photo from the latest update.
     */
    private void updateDriverInfo() {
        DeliveryUpdate mostRecent = trackerUpdates.getMostRecent();
        if (mostRecent != null) {
            Long driver = mostRecent.getDriverId();
            // check to see if the driver is either different or being introduced
            if (driver != null && driver != driverId) {
                unsubscribeFromDriverPusher();
                driverId = driver;
                subscribeToDriverPusher();
                trackerMap.changeDriver();
                trackerMap.setDriverProfile(mostRecent.getDriverPhotoUrl());
            } else if (driverSubscription == null && driverId != -1) {
                subscribeToDriverPusher();
                trackerMap.setDriverProfile(mostRecent.getDriverPhotoUrl());
            }
        }
    }

    /**
     * Only an update that trackerUpdates accepts refreshes the first two cells and re-adjusts the
     * list top after the next layout.
     */
    private void addDeliveryUpdate(DeliveryUpdate update) {
        if (trackerUpdates.addDeliveryUpdate(update)) {
            // if we get here, and it's been added, set the notice
            recyclerView.getAdapter().notifyItemRangeChanged(0,2);
            ScrollUtils.addOnGlobalLayoutListener(recyclerView, () -> adjustRecyclerTop());
        }
    }



    /**
     * Nulls the field, so repeat calls do nothing and null checks elsewhere see no stream.
     */
    private void unsubscribeFromDeliveryPusher() {
        if (deliverySubscription != null) {
            deliverySubscription.unsubscribe();
            deliverySubscription = null;
        }
    }

    private void unsubscribeFromDriverPusher() {
        if (driverSubscription != null) {
            driverSubscription.unsubscribe();
            driverSubscription = null;
        }
    }

    /**
     * Skipped after a final status. Both ids go into the channel name, formatted with Locale.US;
     * driver 7 and order 42 give tracker-driver-7-delivery-42. Failures are retried through
     * RetryWithDelay, and any error that gets past it is dropped by the empty handler.
     */
    private void subscribeToDriverPusher() {
        if (!deliveryDoneOrCanceled) {
            String driverChannel = String.format(Locale.US,"tracker-driver-%d-delivery-%d", driverId, orderId);
            driverSubscription = RxPusher.subscribe(this, driverChannel, "update")
                    .subscribeOn(Schedulers.io())
                    .retryWhen(new RetryWithDelay(-1, 5000))
                    .observeOn(AndroidSchedulers.mainThread())
                    .map(event -> event.getData())
                    .subscribe((data -> handleDriverUpdate(data)),
                            (t -> {}));
        }
    }

    /**
     * Channel is delivery- plus the order id, e.g. delivery-42; each event's data reaches
     * handleDeliveryUpdate on the main thread.
     */
    private void subscribeToDeliveryPusher() {
        if (!deliveryDoneOrCanceled) {
            String deliveryChannel = String.format(Locale.US,"delivery-%d", orderId);
            deliverySubscription = RxPusher.subscribe(this, deliveryChannel, "update")
                    .subscribeOn(Schedulers.io())
                    .retryWhen(new RetryWithDelay(-1, 5000))
                    .observeOn(AndroidSchedulers.mainThread())
                    .map(event -> event.getData())
                    .subscribe((data -> handleDeliveryUpdate(data)),
                            (t -> {}));
        }
    }

    @Override
    public String getPageType() {
        return "tracker";
    }

    /**
     * Returns orderId as decimal text for BaseActivity.
     */
    @Override
    public String getPageUrlPostFix() {
        return Long.toString(orderId);
    }
}
