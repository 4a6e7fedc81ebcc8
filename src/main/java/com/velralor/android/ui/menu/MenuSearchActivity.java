package com.velralor.android.ui.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velronor.metrics.bloodhound.Bloodhound;
import com.velronor.metrics.bloodhound.data.Widget;
import com.velralor.android.data.MenuDM;
import com.velralor.android.models.Item;
import com.velralor.android.models.MenuCategory;
import com.velralor.android.models.Restaurant;
import com.velralor.android.pipboy.ui.ourecycler.Cell;
import com.velralor.android.pipboy.ui.ourecycler.HeaderViewHolder;
import com.velralor.android.pipboy.ui.ourecycler.OUErrorRecyclerViewAdapter;
import com.velralor.android.pipboy.ui.ourecycler.OURecyclerViewAdapter;
import com.velralor.android.pipboy.ui.ourecycler.OUViewHolder;
import com.velralor.android.ui.base.BaseSearchActivity;
import com.velralor.android.ui.util.ActivityDirector;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import rx.functions.Func2;

/**
 * Menu search functionality
 */
public class MenuSearchActivity extends BaseSearchActivity {

    /**
     * These values must match the view types stored in the cells and the switch in
     * createViewHolder.
     */
    public static final int MENU_ITEM_VIEW_HOLDER = 0;
    public static final int SUBCAT_VIEW_HOLDER = 1;

    private Restaurant restaurant;
    private int leftInset;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.searchTxt.setHint(R.string.search_menu);
        this.leftInset = super.getResources().getDimensionPixelSize(R.dimen.menu_item_left_inset);

        // Read once at creation. Every later search uses this restaurant.
        this.restaurant = MenuDM.getInstance().getLastRestaurant();
    }

    @Override
    protected OURecyclerViewAdapter getSearchResultsAdapter(final String searchTxt) {
        // Without a restaurant or its categories there is nothing to search, so an error adapter
        // is returned instead.
        if (this.restaurant == null || this.restaurant.menuCategories == null) {
            //if we got here with no restaurant, display an error and set the text accordingly
            return OUErrorRecyclerViewAdapter.createErrorAdapter("Doh! Looks like you got here under bad circumstances. Try going back to safety and coming back again.");
        }

        //traverse the entire menu tree and collect matching items
        final List<Cell> menuItems = new ArrayList<>(128);
        for (final MenuCategory menuCategory : restaurant.menuCategories) {
            addMenuItems(menuItems, menuCategory, searchTxt);
        }

        // Items are collected once per search text, and a fresh adapter is returned each time.
        return new OURecyclerViewAdapter(menuItems, new Func2<ViewGroup, Integer, OUViewHolder>() {
            @Override
            public OUViewHolder call(final ViewGroup parent, final Integer viewType) {
                return createViewHolder(parent, viewType);
            }
        });
    }

    /**
     * Inflates the right layout and creates the correct viewholder based on a view type
     *
     * @param parent   the parent view group - usually the recyclerview
     * @param viewType the cell type for our our search adapter
     * @return the new view holder
     */
    final OUViewHolder createViewHolder(ViewGroup parent, Integer viewType) {
        OUViewHolder holder;
        View view;
        switch (viewType) {
            case MENU_ITEM_VIEW_HOLDER:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_menu_item, parent, false);
                holder = new MenuItemViewHolder(view);
                break;

            case SUBCAT_VIEW_HOLDER:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(com.velralor.android.pipboy.R.layout.item_ourv_header, parent, false);
                holder = new HeaderViewHolder(view);
                break;

            default:
                // Any view type other than the two constants is rejected rather than shown blank.
                throw new IllegalArgumentException("Unknown view type: " + viewType);
        }
        return holder;
    }

    /**
     * A helper method to recursively add menu {@link MenuCategory}s nested in the argument menuCategory as {@link Cell}s
     *
     * @param foundItems   running list of {@link Item}s  we have found
     * @param menuCategory the current submenu we are traversing
     * @param filterTxt    the user search text
     */
    private void addMenuItems(final List<Cell> foundItems, final MenuCategory menuCategory, final String filterTxt) {
        //if this category is currently hidden, skip it
        if (!menuCategory.visible) {
            // Skipping a hidden category also skips all of its subcategories.
            return;
        }

        //recurse all sub-categories
        if (menuCategory.subcategories != null && menuCategory.subcategories.size() > 0) {
            // Subcategories are searched before this category's own items, so their results appear
            // above this category's header.
            for (final MenuCategory subCat : menuCategory.subcategories) {
                addMenuItems(foundItems, subCat, filterTxt);
            }
        }

        //As long as we found at least 1 item in this category, we will always display the header
        boolean hasFound = false;
        // items must be non-null and every name non-null, while description may be null. Names are
        // lowercased with Locale.US but filterTxt is used as given, so it is expected to be lower
        // case already.
        for (final Item item : menuCategory.items) {
            //check the name and desc for this item, if it contains the text, add it.
            if (item.name.toLowerCase(Locale.US).contains(filterTxt) ||
                    (item.description != null && item.description.toLowerCase(Locale.US).contains(filterTxt))) {
                //add the subcategory since we found atleast one result for it
                if (!hasFound) {
                    // The header is added at most once, and only when something matched. Example:
                    // 2 matches out of 3 items give a header plus 2 item cells.
                    hasFound = true;
                    foundItems.add(new Cell(menuCategory.id, menuCategory.name, SUBCAT_VIEW_HOLDER));
                }
                foundItems.add(new Cell(item.id, item, MENU_ITEM_VIEW_HOLDER));
            }
        }
    }

    @Override
    protected Boolean decoratorHelper(Integer pos, Cell data, int[] insets) {
        // Only item cells get an inset. insets[0] receives the item inset and insets[1] is zeroed.
        if (data.getDataType() == MENU_ITEM_VIEW_HOLDER) {
            insets[0] = this.leftInset;
            insets[1] = 0;
            return true;
        }
        return false;
    }

    @Override
    protected void onResultClicked(final Cell cell) {
        // Clicks on headers are ignored.
        if (cell.getDataType() == MENU_ITEM_VIEW_HOLDER) {
            //blood hound click event
            Widget widget = new Widget("MenuSearchResults");
            // The click is logged with the item id before the customization screen opens.
            Bloodhound.createEvent("CLICK", widget, Long.toString(((Item) cell.getData()).id));
            ActivityDirector.startNewItemCustomization(this, this.restaurant, (Item) cell.getData());
        }
    }
}
