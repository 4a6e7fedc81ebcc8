package com.velralor.android.ui.menu;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velralor.android.models.Item;
import com.velralor.android.models.MenuCategory;
import com.velralor.android.pipboy.ui.ourecycler.Cell;
import com.velralor.android.pipboy.ui.ourecycler.HeaderViewHolder;
import com.velralor.android.pipboy.ui.ourecycler.OUErrorRecyclerViewAdapter;
import com.velralor.android.pipboy.ui.ourecycler.OURecyclerViewAdapter;
import com.velralor.android.pipboy.ui.ourecycler.OUViewHolder;
import com.velralor.android.pipboy.util.AndroidUtil;
import com.velralor.android.ui.support.hero.HeroTabsAdapter;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import rx.functions.Func2;

/**
 * Creates tabs for a restaurants menu and shows all available items
 */
public class MenuTabsAdapter extends HeroTabsAdapter {

    public static final int MENU_ITEM_VIEW_HOLDER = 0;
    public static final int SUBCAT_VIEW_HOLDER = 1;

    private List<MenuCategory> categories;
    private boolean hasError;

    //left inset for menu item cells
    private final int menuLeftInset;

    /**
     * A weak reference keeps this adapter from holding the context alive. The context may
     * therefore be gone when it is needed later.
     */
    private final WeakReference<Context> contextRef;

    public MenuTabsAdapter(FragmentManager fm, Context ctx, List<MenuCategory> categories) {
        super(fm);
        // With no context the item inset falls back to 0.
        if (ctx != null) {
            this.menuLeftInset = ctx.getResources().getDimensionPixelSize(R.dimen.menu_item_left_inset);
        } else {
            this.menuLeftInset = 0;
        }

        this.categories = categories;
        //no memory leaks for us
        contextRef = new WeakReference<>(ctx);
    }

    @Override
    public int getCount() {
        // One page is kept when there are no categories, so the error or empty state still has
        // somewhere to show.
        return categories == null ? 1 : categories.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // An empty title matches the single placeholder page.
        return this.categories == null ? "" : this.categories.get(position).name;
    }

    @Override
    public OURecyclerViewAdapter getAdapter(final int pos) {
        //if we are in an error state
        if (hasError) {
            Context ctx = contextRef.get();
            boolean hasConnectivity = true;
            // If the context has been collected, connectivity is assumed and the generic message
            // is shown.
            if (ctx != null) {
                hasConnectivity = AndroidUtil.hasConnectivity(ctx);
            }

            if (hasConnectivity) {
                return OUErrorRecyclerViewAdapter.createErrorAdapter("It seems we\u2019ve encountered a problem loading this menu. Let\u2019s try again by swiping down.");
            } else {
                return OUErrorRecyclerViewAdapter.createErrorAdapter("Looks like your internet isn't connected! Check your settings and let\u2019s try again by swiping down.");
            }
        }

        //if we have no categories, we return an empty adapter
        if (this.categories == null || this.categories.size() == 0 || pos >= this.categories.size()) {
            return new OURecyclerViewAdapter();
        }

        //list of cells to display for this page
        List<Cell> cells = new ArrayList<>(32);

        MenuCategory category = this.categories.get(pos);

        //now we display the description if needed
        if (category.description != null && category.description.trim().length() > 0) {
            // The header id comes from the untrimmed description, while the trimmed text is what
            // gets shown.
            cells.add(new Cell(category.description.hashCode(), category.description.trim(), SUBCAT_VIEW_HOLDER));
        }
        //display items in this menu
        buildCellList(cells, category);

        return new OURecyclerViewAdapter(cells, new Func2<ViewGroup, Integer, OUViewHolder>() {
            @Override
            public OUViewHolder call(ViewGroup parent, Integer viewType) {
                return createViewHolder(parent, viewType);
            }
        });
    }

    /**
     * Inflates the right layout and creates the correct viewholder based on a view type
     *
     * @param parent   the parent view group - usually the recyclerview
     * @param viewType the cell type for our menu adapter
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
                throw new IllegalArgumentException("Unknown view type: " + viewType);
        }
        return holder;
    }

    /**
     * Recursive method to build out menu items and sub categories to cell list
     *
     * @param cells the list of cells we are building out to display
     * @param cat   the menu category to add
     */
    private void buildCellList(final List<Cell> cells, final MenuCategory cat) {
        // Depth-first order: each subcategory's header, then its full contents, and this
        // category's own items last. items must be non-null.
        if (cat.subcategories != null && cat.subcategories.size() > 0) {
            for (final MenuCategory subCat : cat.subcategories) {
                cells.add(new Cell(subCat.id, subCat.name, SUBCAT_VIEW_HOLDER));
                buildCellList(cells, subCat);
            }
        }
        //now we display the items in this menu
        for (final Item item : cat.items) {
            cells.add(new Cell(item.id, item, MENU_ITEM_VIEW_HOLDER));
        }
    }

    @Override
    public Boolean decoratorHelper(Integer pos, Cell data, int[] insets) {
        if (data.getDataType() == MENU_ITEM_VIEW_HOLDER) {
            insets[0] = this.menuLeftInset;
            insets[1] = 0;
            return true;
        }
        return false;
    }

    /**
     * Sets the new categories for this adapter
     *
     * @param categories the new categories to set
     */
    public void setCategories(List<MenuCategory> categories) {
        this.categories = categories;
        // Categories are replaced wholesale and the pager is refreshed, so the page count and
        // titles follow.
        super.notifyDataSetChanged();
    }

    /**
     * Sets the error state; when true, an error screen is displayed
     */
    public void setHasError(boolean hasError) {
        this.hasError = hasError;
    }
}
