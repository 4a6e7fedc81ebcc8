/*
 * Shows the signed-in user's orders in a pull-to-refresh list grouped under section headers. Each
 * load fetches orders from OrderDM and builds header and order cells from them off the main
 * thread. The result then installs either a new list adapter or an error-message adapter on the
 * main thread. A load starts when the activity is created, on pull-to-refresh, and whenever the
 * account's signed-in state flips. The raw order list is kept in a field so a failed refresh can
 * leave existing rows visible.
 */
package com.velralor.android.ui.orders.list;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velralor.android.data.AccountPersist;
import com.velralor.android.data.OrderDM;
import com.velralor.android.models.Order;
import com.velralor.android.pipboy.ui.ourecycler.Cell;
import com.velralor.android.pipboy.ui.ourecycler.HeaderViewHolder;
import com.velralor.android.pipboy.ui.ourecycler.OUErrorRecyclerViewAdapter;
import com.velralor.android.pipboy.ui.ourecycler.OUItemDecorator;
import com.velralor.android.pipboy.ui.ourecycler.OURecyclerViewAdapter;
import com.velralor.android.pipboy.ui.ourecycler.OUViewHolder;
import com.velralor.android.ui.base.BaseNavFragment;
import com.velralor.android.ui.util.ActivityDirector;
import com.velralor.android.utilities.AnalyticsUtil;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class OrdersFragment extends BaseNavFragment {
    /**
     * The view fields are assigned in onActivityCreated and must exist before getOrders runs,
     * since its subscribe and terminate steps touch swipeRefresh.
     */
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private int rrLeftInset;
    private Subscription authSub;
    private Subscription ordersSub;
    /**
     * Last known signed-in state, compared against each auth emission so only an actual change
     * triggers a reload.
     */
    private boolean isAuthed;
    /**
     * Last list emitted by OrderDM, stored before the list is turned into cells; a non-empty value
     * makes a load error show a snackbar instead of replacing the list.
     */
    private List<Order> orders;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_orders, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        super.getBaseUpdateToolbar().updateToolbarTitle("My Orders");
        super.getBaseUpdateToolbar().setToolbarScrimVisible(true);
        super.getBaseUpdateToolbar().updateToolbarColor(ContextCompat.getColor(super.getContext(), R.color.main_color_primary));

        swipeRefresh = (SwipeRefreshLayout) getView().findViewById(R.id.order_recycler_refresh);
        // A pull-to-refresh load is not forced: the layout is already showing its own spinner, so
        // getOrders only hides it when the load ends.
        swipeRefresh.setOnRefreshListener(() -> getOrders(false));

        recyclerView = (RecyclerView) getView().findViewById(R.id.orders_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // An empty adapter holds the list until the first load replaces it.
        recyclerView.setAdapter(new OURecyclerViewAdapter());
        recyclerView.addItemDecoration(new OUItemDecorator(super.getActivity(), this::getInsets));
        recyclerView.setHasFixedSize(false);

        rrLeftInset = super.getResources().getDimensionPixelSize(R.dimen.discovery_rr_left_inset);

        AnalyticsUtil.sendScreenView("Orders List");

        getOrders(true);

        isAuthed = AccountPersist.getInstance().isAuthenticated();
        // isAuthed is read before subscribing, so an emission matching the current state is
        // filtered out and does not cause a second forced load.
        authSub = AccountPersist.getInstance().getAuthChange()
                .observeOn(AndroidSchedulers.mainThread())
                .filter(isAuth -> isAuthed != isAuth)
                .subscribe(isAuth -> {
                    isAuthed = isAuth;
                    getOrders(true);
                });
    }

    @Override
    public void onDestroyView() {
        // Unsubscribing stops an auth change from calling getOrders, and a load in flight from
        // reaching the views, after the views are gone; nulling it prevents a second unsubscribe.
        if (authSub != null) {
            authSub.unsubscribe();
            authSub = null;
        }
        if (ordersSub != null) {
            ordersSub.unsubscribe();
        }

        super.onDestroyView();
    }

    private void getOrders(final boolean forced) {
        // Each call replaces ordersSub with the new load's subscription.
        ordersSub = OrderDM.getInstance()
                .getOrders()
                .doOnNext(o -> this.orders = o)
                .map(this::createOrderData)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(() -> {
                    // A forced load shows the spinner and disables swiping so the user cannot
                    // start a second load over it.
                    if (forced) {
                        swipeRefresh.setRefreshing(true);
                        swipeRefresh.setEnabled(false);
                    }
                })
                .doOnTerminate(() -> {
                    if (forced) {
                        swipeRefresh.setEnabled(true);
                    }

                    // Cleared on both success and error, for forced and swipe loads alike.
                    swipeRefresh.setRefreshing(false);
                })
                .subscribe(this::handleOrdersUpdate, this::handleOrdersUpdateError);
    }

    // 0 opens the delivery tracker, 1 opens the order summary
    final void handleClick(int type, long id, Cell data) {
        switch (type) {
            case OrderViewHolder.TRACKER:
                // The cell's payload is the Order that createOrderData placed in it.
                Order order = (Order) data.getData();
                ActivityDirector.startDeliveryTracker(super.getActivity(), order);
                break;

            case OrderViewHolder.DETAILS:
                ActivityDirector.startOrderSummary(super
                        .getActivity(), (Order) data.getData());

                break;
        }
    }

    // Cell data types: 0 = section header, 1 = order
    final List<Cell> createOrderData(List<Order> orders) {
        List<Cell> data = null;
        if (orders != null && orders.size() > 0) {
            // Negating compareTo puts the most recently fulfilled orders first within every
            // section.
            Collections.sort(orders, (lhs, rhs) ->
                    -lhs.getFulfilledAtDateTime().compareTo(rhs.getFulfilledAtDateTime()));

            // Room for every order plus at most three section headers.
            data = new ArrayList<>(orders.size() + 3);
            List<Cell> activeOrders = new LinkedList<>();
            List<Cell> pastOrders = new LinkedList<>();
            List<Cell> forLaterOrders = new LinkedList<>();

            for (Order order : orders) {
                Cell cell = new Cell(order.id, order, 1);

                // An order with an active delivery goes under Active Orders even if it is also for
                // later.
                if (order.hasActiveDelivery()) {
                    activeOrders.add(cell);
                } else if (order.isForLater()) {
                    forLaterOrders.add(cell);
                } else {
                    pastOrders.add(cell);
                }
            }

            if (activeOrders.size() > 0) {
                String activeOrdersHeader = "Active Orders";
                // Header ids come from the title's hashCode, so a header keeps the same id across
                // reloads. For example, 2 active orders and 1 for-later order give five cells:
                // header, 2 orders, header, 1 order, with no Past Orders header.
                data.add(new Cell(activeOrdersHeader.hashCode(), activeOrdersHeader, 0));
                data.addAll(activeOrders);
            }

            if (forLaterOrders.size() > 0) {
                String forLaterOrdersHeader = "Orders For Later";
                data.add(new Cell(forLaterOrdersHeader.hashCode(), forLaterOrdersHeader, 0));
                data.addAll(forLaterOrders);
            }

            if (pastOrders.size() > 0) {
                String pastOrdersHeader = "Past Orders";
                data.add(new Cell(pastOrdersHeader.hashCode(), pastOrdersHeader, 0));
                data.addAll(pastOrders);
            }
        }

        // Stays null for a null or empty input, which handleOrdersUpdate treats the same as an
        // empty list.
        return data;
    }

    final void handleOrdersUpdateError(Throwable throwable) {
        // If an earlier load delivered orders, the current rows stay and only a short notice
        // appears. Otherwise the list is replaced with a message inviting a swipe to retry.
        if (orders != null && orders.size() > 0) {
            Snackbar.make(getView(), "Whoops, couldn't refresh orders.", Snackbar.LENGTH_SHORT).show();
        } else {
            recyclerView.setAdapter(OUErrorRecyclerViewAdapter.createErrorAdapter(
                    "Well, shucks. We couldn't get your order history. Swipe to try again."));
        }
    }

    final void handleOrdersUpdate(List<Cell> orders) {
        if (orders != null && orders.size() > 0) {
            // The adapter is rebuilt on every load rather than updated, with createViewHolder
            // supplying rows for each cell type.
            recyclerView.setAdapter(new OURecyclerViewAdapter(orders, this::createViewHolder));

        } else {
            // Guests get an extra prompt to log in, since their history may be tied to an account.
            if (isAuthed) {
                recyclerView.setAdapter(OUErrorRecyclerViewAdapter.createErrorAdapter(
                        "Looks like you don't have any order history. Want some? Make an order."));
            } else {
                recyclerView.setAdapter(OUErrorRecyclerViewAdapter.createErrorAdapter(
                        "Looks like you don't have any order history. Want some? Make an order. " +
                        "Login or sign up to view orders from your account and device."));
            }

        }
    }

    final OUViewHolder createViewHolder(ViewGroup parent, Integer viewType) {
        OUViewHolder holder;
        View view;

        // viewType is the Cell data type set in createOrderData, so only 0 and 1 occur for this
        // list.
        switch (viewType) {
            case 0:
                // The header layout comes from the shared recycler library's resources, not the
                // app's.
                view = LayoutInflater.from(parent.getContext()).inflate(com.velralor.android.pipboy.R.layout.item_ourv_header, parent, false);
                holder = new HeaderViewHolder(view);
                break;

            case 1:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_order_details, parent, false);
                // Order rows send their taps back to handleClick.
                holder = new OrderViewHolder(view, this::handleClick);
                break;

            default:
                throw new IllegalArgumentException("Unsupported view type: " + viewType);
        }

        return holder;
    }

    /**
     * Called by the item decorator for each row: order cells fill the insets array with
     * rrLeftInset and 0 and ask for a divider. Header cells leave the array untouched and return
     * false.
     */
    final Boolean getInsets(Integer position, Cell cell, int[] insets) {
        Boolean drawDivider = false;
        switch (cell.getDataType()) {
            case 1:
                insets[0] = rrLeftInset;
                insets[1] = 0;
                drawDivider = true;
                break;
        }

        return drawDivider;
    }

    @Override
    public String getPageType() {
        // Fixed identifier for this screen, returned through the BaseNavFragment override.
        return "orders-list";
    }
}
