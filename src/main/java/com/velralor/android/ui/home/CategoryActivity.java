/*
 * Shows a pull-to-refresh list of restaurants filtered to one category passed in the start intent.
 * On each resume and each swipe it fetches discovery data for the saved address. The result
 * becomes cells: matching open restaurants, then a header and matching closed restaurants, or an
 * error message when nothing matches or the load fails. The field title is overwritten as a side
 * effect of filtering, so it must only be read after getAdapter has run. Tapping a restaurant cell
 * opens its menu.
 */
package com.velralor.android.ui.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velralor.android.activities.BaseActivity;
import com.velralor.android.data.AddressDM;
import com.velralor.android.data.DiscoveryDM;
import com.velralor.android.data.StateDM;
import com.velralor.android.data.models.SuperAddress;
import com.velralor.android.models.DiscoveryContent;
import com.velralor.android.models.v2.Restaurant;
import com.velralor.android.models.v2.RestaurantCategory;
import com.velralor.android.pipboy.ui.NestedTouchListener;
import com.velralor.android.pipboy.ui.ourecycler.Cell;
import com.velralor.android.pipboy.ui.ourecycler.HeaderViewHolder;
import com.velralor.android.pipboy.ui.ourecycler.OUErrorRecyclerViewAdapter;
import com.velralor.android.pipboy.ui.ourecycler.OUItemDecorator;
import com.velralor.android.pipboy.ui.ourecycler.OURecyclerViewAdapter;
import com.velralor.android.pipboy.ui.ourecycler.OUViewHolder;
import com.velralor.android.pipboy.util.AndroidUtil;
import com.velralor.android.ui.discovery.RestaurantViewHolder;
import com.velralor.android.ui.menu.MenuActivity;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class CategoryActivity extends BaseActivity {
  /**
   * These view types also serve as each cell's data type, so onItemClick and decoratorHelper
   * compare getDataType against the same constants that createViewHolder switches on.
   */
  public static final int RESTAURANT_VIEW_TYPE = 100;
  public static final int HEADER_VIEW_TYPE = 101;

  private SwipeRefreshLayout swipeRefresh;
  private int rrLeftInset;
  private RecyclerView recyclerView;
  private NestedTouchListener touchListener;
  private String category;
  /**
   * Fallback title that hasCategory replaces with the matched category name plus " Restaurants".
   * It is never reset, so a later load that matches nothing keeps the earlier title.
   */
  private String title = "Restaurants";
  /**
   * Holds the running load so that a new load or onPause can cancel it before its result replaces
   * the adapter.
   */
  private Subscription discoverySubscription;

  /**
   * The category string is later matched, ignoring case, against each restaurant category's name
   * or slug.
   */
  public static Intent getStartIntent(Context context, String category) {
    Intent intent = new Intent(context, CategoryActivity.class);
    intent.putExtra("category", category);
    return intent;
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.view_swipe_recycler);

    rrLeftInset = getResources().getDimensionPixelSize(R.dimen.discovery_rr_left_inset);

    // Without extras, category stays null; equalsIgnoreCase(null) is false, so no restaurant
    // matches and the empty-result message is shown.
    if (getIntent().getExtras() != null) {
      category = getIntent().getExtras().getString("category");
    }

    recyclerView = (RecyclerView) findViewById(R.id.swipe_recycler_recycler);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    // An empty adapter stands in until the first load replaces it.
    recyclerView.setAdapter(new OURecyclerViewAdapter());
    recyclerView.setHasFixedSize(true);
    recyclerView.addItemDecoration(
        new OUItemDecorator(this, (position, cell, insets) -> decoratorHelper(position, cell, insets), false));

    swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_recycler_refresh);
    swipeRefresh.setOnRefreshListener(() -> getRestaurants());

    touchListener = new NestedTouchListener(recyclerView) {
      @Override
      protected boolean performItemClick(RecyclerView parent, View view, int itemPosition, long id) {
        // Looks up the tapped cell by position in whatever adapter is current; onItemClick ignores
        // anything that is not a restaurant.
        CategoryActivity.this.onItemClick(((OURecyclerViewAdapter) parent.getAdapter()).getCell(itemPosition));
        return true;
      }

      @Override
      protected boolean performItemLongClick(RecyclerView parent, View view, int rrPosition, long id) {
        // Returning false leaves long presses unhandled.
        return false;
      }
    };
    recyclerView.addOnItemTouchListener(touchListener);
  }

  @Override protected void onResume() {
    super.onResume();

    // Loading on every resume pairs with the cancel in onPause, so each return to this screen
    // starts a fresh load.
    getRestaurants();
  }

  @Override protected void onPause() {
    super.onPause();
    // onResume loads again.
    if (discoverySubscription != null) {
      discoverySubscription.unsubscribe();
      discoverySubscription = null;
    }
  }

  final void getRestaurants() {
    SuperAddress address = StateDM.getInstance().getSavedAddress();
    // With no saved address there is nothing to search around, so dismissing the dialog in any way
    // ends the activity.
    if (address == null) {
      new AlertDialog.Builder(this).setTitle("Address needed")
          .setMessage("Sorry, we need an address before we can show you restaurants.")
          .setNegativeButton("Okay", null)
          .setOnDismissListener(dialog -> finish())
          .show();
    } else {
      // Cancelling a load still in flight keeps two results from racing to replace the adapter,
      // for example when the user swipes during the resume load.
      if (discoverySubscription != null) {
        discoverySubscription.unsubscribe();
        discoverySubscription = null;
      }
      // The address is set first, and its latitude and longitude feed the restaurant query
      // together with the saved ready time and order type; results move to the main thread before
      // any view is touched.
      discoverySubscription = AddressDM.getInstance()
          .setAddress()
          .flatMap(address1 -> DiscoveryDM.getInstance()
              .getRestaurants(StateDM.getInstance().getReadyTime(), StateDM.getInstance().getOrderType(),
                  address1.getLatitude(), address1.getLongitude()))
          .observeOn(AndroidSchedulers.mainThread())
          .doOnSubscribe(() -> swipeRefresh.setRefreshing(true))
          .doOnTerminate(() -> swipeRefresh.setRefreshing(false))
          .subscribe(discoveryContent -> setAdapter(discoveryContent), throwable -> handleError(throwable));
    }
  }

  final void setAdapter(DiscoveryContent discoveryContent) {
    recyclerView.setAdapter(getAdapter(discoveryContent));
    // The title is set only after getAdapter, because hasCategory writes it while building cells.
    setTitle(title);
  }

  final void handleError(Throwable throwable) {
    // The message depends on connectivity at the moment of failure, not on the kind of error.
    if (AndroidUtil.hasConnectivity(getApplication())) {
      recyclerView.setAdapter(OUErrorRecyclerViewAdapter.createErrorAdapter(
          "Welp, that wasn’t supposed to happen. Looks like we had an error loading restaurants for you. Swipe down to retry."));
    } else {
      recyclerView.setAdapter(OUErrorRecyclerViewAdapter.createErrorAdapter(
          "Uh oh...looks like you’ve lost connection to the web. Check your settings and swipe down to retry."));
    }
  }

  public OURecyclerViewAdapter getAdapter(DiscoveryContent discoveryData) {
    List<Restaurant> open = new ArrayList<>(discoveryData.getOpenRestaurants());
    List<Restaurant> closed = new ArrayList<>(discoveryData.getClosedRestaurants());
    // Capacity is the unfiltered total of restaurants; a header beyond that simply grows the list.
    List<Cell> cells =
        new ArrayList<>(discoveryData.getOpenRestaurants().size() + discoveryData.getClosedRestaurants().size());
    for (int i = 0; i < open.size(); i++) {
      Restaurant rr = open.get(i);
      if (hasCategory(rr)) cells.add(new Cell(rr.getId(), rr, RESTAURANT_VIEW_TYPE));
    }
    // The header goes in once, just before the first matching closed restaurant, so it appears
    // only if some closed restaurant matches. For example, 2 matching open restaurants and 3
    // closed ones of which 1 matches give four cells: open, open, header, closed.
    boolean first = true;
    for (int i = 0; i < closed.size(); i++) {
      Restaurant rr = closed.get(i);
      if (hasCategory(rr)) {
        if (first) {
          // The header's id is the hash of its fixed text.
          cells.add(new Cell("Closed Restaurants".hashCode(), "Closed Restaurants", HEADER_VIEW_TYPE));
          first = false;
        }
        cells.add(new Cell(rr.getId(), rr, RESTAURANT_VIEW_TYPE));
      }
    }
    // Zero cells means no open or closed restaurant matched.
    if (cells.size() == 0) {
      return OUErrorRecyclerViewAdapter.createErrorAdapter(
          "No results, eh? Aw shucks, looks like there are no restaurants with this category for your location. Feel free to check out our other restaurants!");
    }
    return new OURecyclerViewAdapter(cells, (parent, viewType) -> createViewHolder(parent, viewType));
  }

  private boolean hasCategory(Restaurant rr) {
    for (RestaurantCategory cat : rr.getRestaurantCategories()) {
      // Only visible categories count, and a match on either name or slug ends the search. Each
      // match renames the title, so the last matching restaurant decides it.
      if (cat.isVisible() && (cat.getName().equalsIgnoreCase(category) || cat.getSlug().equalsIgnoreCase(category))) {
        title = cat.getName() + " Restaurants";
        return true;
      }
    }
    return false;
  }

  private void onItemClick(Cell cell) {
    if (cell.getDataType() == RESTAURANT_VIEW_TYPE) {
      startActivity(MenuActivity.getStartIntentFromCategory(this, (Restaurant) cell.getData()));
    }
  }

  final OUViewHolder createViewHolder(ViewGroup parent, int viewType) {
    switch (viewType) {
      case RESTAURANT_VIEW_TYPE: {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_discovery_rr, parent, false);
        return new RestaurantViewHolder(v);
      }
      case HEADER_VIEW_TYPE: {
        View v = LayoutInflater.from(parent.getContext())
            .inflate(com.velralor.android.pipboy.R.layout.item_ourv_header, parent, false);
        return new HeaderViewHolder(v);
      }
      default: {
        // Only the two types built in getAdapter should reach this switch.
        throw new IllegalArgumentException("Unknown view type: " + viewType);
      }
    }
  }

  /**
   * Called per cell by the item decorator. For restaurant cells it writes rrLeftInset into index 0
   * and 0 into index 1 of insets and returns true; for any other cell it returns false to report
   * the cell was not handled.
   */
  public Boolean decoratorHelper(Integer position, Cell cell, int[] insets) {
    boolean handled = true;
    switch (cell.getDataType()) {
      case CategoryActivity.RESTAURANT_VIEW_TYPE: {
        insets[0] = rrLeftInset;
        insets[1] = 0;
        break;
      }
      default: {
        handled = false;
        break;
      }
    }
    return handled;
  }
}
