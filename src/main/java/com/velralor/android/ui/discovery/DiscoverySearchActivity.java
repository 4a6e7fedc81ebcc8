/*
 * Search screen over the restaurants of the current discovery content. Before any query it lists
 * every visible restaurant category alphabetically; for a query it lists matching open
 * restaurants, then matching closed ones under a header. onCreate snapshots the open and closed
 * lists from DiscoveryDM and builds the category cells, and getSearchResultsAdapter and
 * getEmptyAdapter build adapters from that state. The adapters share createViewHolder and the view
 * types 0 (restaurant), 1 (header) and 2 (category), which decoratorHelper and onResultClicked
 * also switch on. Tapping a category copies its name into the search box instead of navigating.
 */
package com.velralor.android.ui.discovery;

import android.os.Bundle;
import android.text.Selection;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velronor.metrics.bloodhound.Bloodhound;
import com.velronor.metrics.bloodhound.data.Widget;
import com.velralor.android.data.DiscoveryDM;
import com.velralor.android.models.DiscoveryContent;
import com.velralor.android.models.v2.Restaurant;
import com.velralor.android.models.v2.RestaurantCategory;
import com.velralor.android.pipboy.ui.ourecycler.Cell;
import com.velralor.android.pipboy.ui.ourecycler.HeaderViewHolder;
import com.velralor.android.pipboy.ui.ourecycler.OURecyclerViewAdapter;
import com.velralor.android.pipboy.ui.ourecycler.OUViewHolder;
import com.velralor.android.pipboy.util.AndroidUtil;
import com.velralor.android.ui.base.BaseSearchActivity;
import com.velralor.android.ui.util.ActivityDirector;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class DiscoverySearchActivity extends BaseSearchActivity {

    /**
     * Left insets in pixels that decoratorHelper applies to restaurant rows and category rows.
     */
    private int rrLeftInset;
    private int catLeftInset;

    private List<Restaurant> restaurantsOpen;
    private List<Restaurant> restaurantsClosed;
    private List<Cell> restaurantCats;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        searchTxt.setHint(R.string.search_restaurants);

        rrLeftInset = super.getResources().getDimensionPixelSize(R.dimen.discovery_rr_left_inset);
        catLeftInset = super.getResources().getDimensionPixelSize(R.dimen.item_account_left_inset);

        DiscoveryContent dc = DiscoveryDM.getInstance().getCurrentDiscoveryContent();
        // Without both lists there is nothing to search, so the activity closes and the list
        // fields stay unset.
        if (dc == null || dc.getOpenRestaurants() == null || dc.getClosedRestaurants() == null) {
            finish();
        } else {
            restaurantsOpen = dc.getOpenRestaurants();
            restaurantsClosed = dc.getClosedRestaurants();
            // A set, so a category shared by several restaurants, open or closed, appears once;
            // only categories marked visible count.
            HashSet<String> categories = new HashSet<>();
            for (int i = 0; i < restaurantsOpen.size(); i++) {
                Restaurant rr = restaurantsOpen.get(i);
                for (int j = 0; j < rr.getRestaurantCategories().size(); j++) {
                    if (rr.getRestaurantCategories().get(j).isVisible()) {
                        categories.add(rr.getRestaurantCategories().get(j).getName());
                    }
                }
            }
            for (int i = 0; i < restaurantsClosed.size(); i++) {
                Restaurant rr = restaurantsClosed.get(i);
                for (int j = 0; j < rr.getRestaurantCategories().size(); j++) {
                    if (rr.getRestaurantCategories().get(j).isVisible()) {
                        categories.add(rr.getRestaurantCategories().get(j).getName());
                    }
                }
            }
            restaurantCats = new ArrayList<>(categories.size());
            for (String name : categories) {
                // View type 2 marks a category cell; the name's hash serves as the cell id and the
                // name itself as its data.
                restaurantCats.add(new Cell(name.hashCode(), name, 2));
            }
            // Sorts by name with String.compareTo, which is case-sensitive, so for example "Tacos"
            // sorts before "burgers".
            Collections.sort(restaurantCats, (lhs, rhs) -> ((String)lhs.getData()).compareTo((String)rhs.getData()));
            recyclerView.setAdapter(getEmptyAdapter());
        }
    }

    @Override
    protected OURecyclerViewAdapter getSearchResultsAdapter(String query) {
        // Capacity covers every restaurant plus one header cell, the most the two filter calls can
        // add.
        List<Cell> filtered = new ArrayList<>(restaurantsOpen.size() + restaurantsClosed.size() + 1);
        filterRestaurants(query, restaurantsOpen, filtered, null);
        filterRestaurants(query, restaurantsClosed, filtered, "Closed Restaurants");
        return new OURecyclerViewAdapter(filtered, (parent, viewType) -> createViewHolder(parent, viewType));
    }

    /**
     * Appends each restaurant whose name, lowercased with Locale.US, contains query, or failing
     * that, one of whose visible categories does. The query is compared as given, so it must
     * already be lowercase to match. A non-null header is added once, just before the first match,
     * so a list with no matches adds nothing. For example, with query "piz", a closed restaurant
     * named "Joe's" with visible category "Pizza" adds the "Closed Restaurants" header and then
     * Joe's.
     */
    private void filterRestaurants(String query, List<Restaurant> restaurants, List<Cell> filtered, String header) {
        boolean first = true;
        for(Restaurant rr : restaurants) {
            if (rr.getName() != null && rr.getName().toLowerCase(Locale.US).contains(query)) {
                if (header != null && first) {
                    filtered.add(new Cell(header.hashCode(), header, 1));
                    first = false;
                }
                filtered.add(new Cell(rr.getId(), rr, 0));
            } else if (rr.getRestaurantCategories() != null) {
                for (RestaurantCategory category : rr.getRestaurantCategories()) {
                    if (category != null && category.isVisible() && category.getName().toLowerCase(Locale.US).contains(query)) {
                        if (header != null && first) {
                            filtered.add(new Cell(header.hashCode(), header, 1));
                            first = false;
                        }
                        filtered.add(new Cell(rr.getId(), rr, 0));
                        // Stops at the first matching category so a restaurant with several
                        // matches is added only once.
                        break;
                    }
                }
            }
        }
    }

    /**
     * Maps this screen's view types to holders. Header and category cells both use
     * HeaderViewHolder with different layouts, and any other type throws.
     */
    final OUViewHolder createViewHolder(ViewGroup parent, Integer viewType) {
        OUViewHolder holder;
        switch (viewType) {
            case 0: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_discovery_rr, parent, false);
                holder = new RestaurantViewHolder(view);
                break;
            }
            case 1: {
                View view = LayoutInflater.from(parent.getContext()).inflate(com.velralor.android.pipboy.R.layout.item_ourv_header, parent, false);
                holder = new HeaderViewHolder(view);
                break;
            }
            case 2: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ds_category, parent, false);
                holder = new HeaderViewHolder(view);
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid viewtype: " + viewType);
        }
        return holder;
    }

    @Override
    protected OURecyclerViewAdapter getEmptyAdapter() {
        return new OURecyclerViewAdapter(restaurantCats, (parent, viewType) -> createViewHolder(parent, viewType));
    }

    @Override
    public Boolean decoratorHelper(Integer position, Cell cell, int[] insets) {
        // Header cells (type 1) return false, which leaves them without these insets.
        Boolean handled = false;
        switch(cell.getDataType()) {
            case 0:
                insets[0] = rrLeftInset;
                insets[1] = 0;
                handled = true;
                break;
            case 2:
                insets[0] = catLeftInset;
                insets[1] = 0;
                handled = true;
                break;
        }
        return handled;
    }

    @Override
    protected void onResultClicked(Cell cell) {
        // A restaurant tap logs a click event with its slug and opens its menu. A category tap
        // puts the name in the search box with the cursor at the end and hides the keyboard.
        // Header taps do nothing.
        if (cell.getDataType() == 0) {
            Bloodhound.createEvent("CLICK", new Widget("DiscoverySearch"), ((Restaurant)cell.getData()).getSlug());
            ActivityDirector.showMenu(this, (Restaurant)cell.getData());
        } else if (cell.getDataType() == 2) {
            String category = (String)cell.getData();
            searchTxt.setText(category);
            Selection.setSelection(searchTxt.getText(), category.length());
            AndroidUtil.hideKeyboard(this);
        }
    }

}
