/*
 * Shows an order as a list: item rows grouped under headers by labelFor, then fee and total rows.
 * A floating button opens delivery tracking, and a menu action emails support. createOrderCells
 * flattens the order into typed Cells, createViewHolder turns each type into a view holder, and
 * decoratorHelper reads the same cell list to decide each position. The cell types are shared: 0
 * item, 1 group header, 2 amount line, 3 total.
 */
package com.velralor.android.ui.orders.details;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.velronor.metrics.bloodhound.Bloodhound;
import com.velronor.metrics.bloodhound.data.Widget;
import com.velralor.android.activities.BaseActivity;
import com.velralor.android.models.CartItem;
import com.velralor.android.models.Order;
import com.velralor.android.pipboy.ui.ourecycler.Cell;
import com.velralor.android.pipboy.ui.ourecycler.HeaderViewHolder;
import com.velralor.android.pipboy.ui.ourecycler.OUItemDecorator;
import com.velralor.android.pipboy.ui.ourecycler.OURecyclerViewAdapter;
import com.velralor.android.pipboy.ui.ourecycler.OUViewHolder;
import com.velralor.android.ui.util.ActivityDirector;
import com.velralor.android.utilities.CustomerSupportUtil;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import rx.functions.Func2;
import rx.functions.Func3;

public class OrderSummaryActivity extends BaseActivity {
    public static final String ORDER = "order";
    public static final String WITH_FAB = "nofab";

    private Order order;
    /**
     * Flattened list behind the adapter, set by createOrderCells; decoratorHelper reads it, so it
     * must be built before the decorator is first asked.
     */
    private ArrayList<Cell> orderCells;

    public static Intent startIntent(final Context context, final Order order) {
        return startIntent(context, order, true);
    }

    /**
     * withFab only permits the tracking button; onCreate also needs the order to have an active
     * delivery before showing it.
     */
    public static Intent startIntent(final Context context, final Order order, final boolean withFab) {
        final Intent intent = new Intent(context, OrderSummaryActivity.class);
        intent.putExtra(ORDER, order);
        intent.putExtra(WITH_FAB, withFab);
        return intent;
    }

    @Override protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_summary);

        final Bundle extras = getIntent().getExtras();
        // Needs an intent built by startIntent, because order is used below without a null check.
        order = extras.getParcelable(ORDER);
        boolean withFab = extras.getBoolean(WITH_FAB);

        if (super.getSupportActionBar() != null) {
            super.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (order.id != 0) {
            setTitle("Order #" + order.id);
        }

        final RecyclerView recyclerView = (RecyclerView) super.findViewById(R.id.order_summary_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        recyclerView.setHasFixedSize(false);

        // The adapter's cells are built inside the setAdapter call just after this, still within
        // onCreate, so orderCells is filled before any layout pass calls decoratorHelper.
        final Func3<Integer, Cell, int[], Boolean> decorator = (itemPosition, cell, outRect) -> decoratorHelper(itemPosition, cell, outRect);
        recyclerView.addItemDecoration(new OUItemDecorator(this, decorator, false));

        final Func2<ViewGroup, Integer, OUViewHolder> viewHolderFactory = (parent, viewType) -> createViewHolder(parent, viewType);
        recyclerView.setAdapter(new OURecyclerViewAdapter(createOrderCells(), viewHolderFactory));

        final FloatingActionButton fab = (FloatingActionButton) super.findViewById(R.id.order_summary_fab);
        fab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.control_activated)));
        fab.setOnClickListener(v -> ActivityDirector.startDeliveryTracker(this, order));
        // The button is only made visible here; otherwise it keeps the visibility given by the
        // layout.
        if (withFab && order.hasActiveDelivery()) {
            fab.setVisibility(View.VISIBLE);
        }
    }

    @Override public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_order_summary_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            super.onBackPressed();
            return true;
        case R.id.action_contact_support:
            Bloodhound.createEvent("CLICK", new Widget("ContactSupport"));
            CustomerSupportUtil.emailSupport(this, order, null);
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Maps the cell types from createOrderCells to layouts: items, the shared header, and two line
     * layouts that both use LineItemViewHolder, the total differing only in layout. Any other type
     * throws.
     */
    final OUViewHolder createViewHolder(final ViewGroup parent, final Integer viewType) {
        OUViewHolder viewHolder;
        switch (viewType) {
        case 0:
            viewHolder = new OrderItemSummaryViewHolder(LayoutInflater.from(this).inflate(R.layout.order_summary_item, parent, false));
            break;
        case 1:
            viewHolder = new HeaderViewHolder(LayoutInflater.from(this).inflate(com.velralor.android.pipboy.R.layout.item_ourv_header, parent, false));
            break;
        case 2:
            viewHolder = new LineItemViewHolder(LayoutInflater.from(this).inflate(R.layout.item_order_summary_line, parent, false));
            break;
        case 3:
            viewHolder = new LineItemViewHolder(LayoutInflater.from(this).inflate(R.layout.item_order_summary_total, parent, false));
            break;
        default:
            throw new IllegalArgumentException("Invalid view type: " + viewType);
        }
        return viewHolder;
    }

    /**
     * Returns true when the next cell is a group header, or when the next cell is an amount line
     * and this one is not. The last position returns false, and so does the step from the last
     * amount line to the total. Example with item, header, item, Subtotal, Tip, Total: positions 0
     * and 2 give true; 3, 4 and 5 give false. outRect is not used.
     */
    final Boolean decoratorHelper(final Integer itemPosition, final Cell cell, final int[] outRect) {
        if (itemPosition + 1 >= orderCells.size()) {
            return false;
        } else if ((orderCells.get(itemPosition + 1).getDataType() == 1) || ((orderCells.get(itemPosition + 1).getDataType() == 2 && cell.getDataType() != 2))) {
            return true;
        } else {
            return false;
        }
    }

    @Override public String getPageType() {
        return "order";
    }

    @Override public String getPageUrlPostFix() {
        return Long.toString(order.id);
    }

    /**
     * Builds cells in order: unlabeled items first, then one header per distinct trimmed label
     * followed by its items, then amount lines and the total. Each cell takes the next id from one
     * counter, so ids are unique. Labeled groups come in HashMap iteration order, not the order in
     * which labels first appear.
     */
    private List<Cell> createOrderCells() {
        this.orderCells = new ArrayList<>(order.items.size());

        long id = 0;
        final HashMap<String, List<Cell>> itemMap = new HashMap<>();

        for (final CartItem item : order.items) {
            // A null or blank labelFor puts the item in the unlabeled group; other items group by
            // trimmed label, so " Bob" and "Bob" share a group.
            if (item.labelFor == null || item.labelFor.trim().length() == 0) {
                addToList(id++, itemMap, item, "unlabeled");
            } else {
                String label = item.labelFor.trim();
                addToList(id++, itemMap, item, label);
            }
        }

        if (itemMap.get("unlabeled") != null) orderCells.addAll(itemMap.get("unlabeled"));

        for (Map.Entry<String, List<Cell>> entry : itemMap.entrySet()) {
            if (!entry.getKey().equals("unlabeled")) {
                this.orderCells.add(new Cell(id++, entry.getKey(), 1));
                this.orderCells.addAll(entry.getValue());
            }
        }

        // Subtotal is always listed, and each other amount appears only when positive. Credit is
        // stored negated, so LineItemViewHolder shows it with a leading minus.
        this.orderCells.add(new Cell(id++, new Pair<>("Subtotal", order.subtotal), 2));
        if (order.deliveryFee > 0) this.orderCells.add(new Cell(id++, new Pair<>("Delivery", order.deliveryFee), 2));
        if (order.processingFee > 0) this.orderCells.add(new Cell(id++, new Pair<>("Processing", order.processingFee), 2));
        if (order.creditUsed > 0) this.orderCells.add(new Cell(id++, new Pair<>("Credit", -order.creditUsed), 2));
        if (order.salesTax > 0) this.orderCells.add(new Cell(id++, new Pair<>("Tax", order.salesTax), 2));
        if (order.tip > 0) {
            this.orderCells.add(new Cell(id++, new Pair<>("Tip", order.tip), 2));
        }
        if (order.total > 0) {
            // The Total row shows total minus creditUsed; for example, total 30.00 with 5.00
            // credit shows $25.00.
            this.orderCells.add(new Cell(id++, new Pair<>("Total", order.total - order.creditUsed), 3));
        }

        return this.orderCells;
    }

    /**
     * Appends the item as a type 0 cell to the list for its label, creating a LinkedList on first
     * use, so items keep their order within a group.
     */
    private void addToList(final long id, final HashMap<String, List<Cell>> itemMap, final CartItem item, final String label) {
        List<Cell> itemList;
        if ((itemList = itemMap.get(label)) == null) {
            itemList = new LinkedList<>();
            itemMap.put(label, itemList);
        }
        itemList.add(new Cell(id, item, 0));
    }
}
