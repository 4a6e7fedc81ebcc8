/*
 * Supplies the discovery screen's tabs, one per string in discovery_tab_titles, each backed by a
 * list adapter over the same discovery content. updateRRs and setHasError only store state, which
 * getAdapter reads on each call. getAdapter builds sorted restaurant cells when content is
 * present, an error message when loading failed, or an empty adapter while neither has arrived, so
 * the state must be set before adapters are requested again. filterRRs produces the cells, and
 * createViewHolder and decoratorHelper turn them into views with left insets.
 */
package com.velralor.android.ui.discovery;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velralor.android.data.AccountPersist;
import com.velralor.android.models.DiscoveryContent;
import com.velralor.android.models.v2.Restaurant;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import rx.functions.Func1;

public class DiscoveryTabsAdapter extends HeroTabsAdapter {

    /**
     * View-type numbers stored in each Cell and switched on by createViewHolder and
     * decoratorHelper.
     */
    public final static int RESTAURANT_VIEW_TYPE = 100;
    public final static int HEADER_VIEW_TYPE = 101;

    private final String[] titles;
    /**
     * Held weakly so the adapter does not keep the context alive; it is used only for the
     * connectivity check.
     */
    private final WeakReference<Context> contextRef;
    private final int rrLeftInset;

    private DiscoveryContent discoveryContent;
    private boolean hasError;

    public DiscoveryTabsAdapter(Context context, FragmentManager fm) {
        super(fm);
        hasError = false;
        this.rrLeftInset = context.getResources().getDimensionPixelSize(R.dimen.discovery_rr_left_inset);
        this.titles = context.getResources().getStringArray(R.array.discovery_tab_titles);
        this.contextRef = new WeakReference<>(context);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public OURecyclerViewAdapter getAdapter(int position) {
        // Stays null unless a branch picks an error adapter, which the check after the switch
        // relies on.
        OURecyclerViewAdapter adapter = null;
        if (discoveryContent != null) {
            // Copies, because filterRRs sorts in place and each tab needs its own order without
            // reordering the lists returned by discoveryContent.
            final List<Restaurant> open = new ArrayList<>(discoveryContent.getOpenRestaurants());
            final List<Restaurant> closed = new ArrayList<>(discoveryContent.getClosedRestaurants());
            List<Cell> cells = new ArrayList<>(discoveryContent.getOpenRestaurants().size() + discoveryContent.getClosedRestaurants().size());
            switch (position) {
                // Position 1 sorts by ranking, 2 by recommendation, and 3 keeps favorites in
                // alphabetic order. Position 0 or any other lists all restaurants alphabetically.
                case 1:
                    // by ranking
                    filterRRs(cells, open, closed, Restaurant.RANKING_COMPARATOR, null);
                    break;
                case 2:
                    // by rec
                    filterRRs(cells, open, closed, Restaurant.RECOMMENDED_COMPARATOR, null);
                    break;
                case 3:
                    // favorites
                    filterRRs(cells, open, closed, Restaurant.ALPHABETIC_COMPARATOR, restaurant -> restaurant.isFavorite());
                    if (cells.size() == 0) {
                        // The empty-favorites message depends on sign-in: signed-in users are told
                        // how to add favorites, others are told to sign up or log in.
                        String msg = AccountPersist.getInstance().isAuthenticated() ?
                                "This is where your favorite restaurants will go! Favorite " +
                                "restaurants in the menu, then next time you visit, you'll " +
                                "see all of your favorite restaurants here."
                                :
                                "This is where your favorite restaurants will go! Sign up or log " +
                                "in to start adding!";
                        adapter = OUErrorRecyclerViewAdapter.createErrorAdapter(msg);
                    }
                    break;
                default:
                    // by a-z
                    filterRRs(cells, open, closed, Restaurant.ALPHABETIC_COMPARATOR, null);
                    break;
            }
            // Reached with adapter still null for every tab except an empty favorites tab; an
            // empty list here gets the no-restaurants message instead of an empty list.
            if (adapter == null) {
                if (cells.size() == 0) {
                    adapter = OUErrorRecyclerViewAdapter.createErrorAdapter("No results, eh? Aw shucks, looks like there are no restaurants for your location. We are ever expanding, please check us out online to see if we're coming to you soon!");
                } else {
                    adapter = new OURecyclerViewAdapter(cells,
                            (parent, viewType) -> createViewHolder(parent, viewType));
                }
            }

        } else if (hasError) {
            // Starts as true, so if the context has been collected the generic loading-error
            // message is shown rather than the offline one.
            boolean hasConnectivity = true;
            Context context = contextRef.get();
            if (context != null) {
                hasConnectivity = AndroidUtil.hasConnectivity(context);
            }
            if (hasConnectivity) {
                adapter = OUErrorRecyclerViewAdapter.createErrorAdapter("Welp, that wasn\u2019t supposed to happen. "
                        + "Looks like we had an error loading restaurants for you. Swipe down to retry.");
            } else {
                adapter = OUErrorRecyclerViewAdapter.createErrorAdapter("Uh oh...looks like " +
                        "you\u2019ve lost connection to the web. Check your settings and swipe down to retry.");
            }
        } else {
            // Neither content nor an error has arrived yet, so the tab shows an empty list.
            adapter = new OURecyclerViewAdapter();
        }

        return adapter;
    }

    /**
     * Only the two view types that filterRRs creates are valid; anything else throws.
     */
    final OUViewHolder createViewHolder(ViewGroup parent, int viewType) {
        OUViewHolder holder = null;
        switch (viewType) {
            case RESTAURANT_VIEW_TYPE:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_discovery_rr, parent, false);
                holder = new RestaurantViewHolder(view);
                break;
            case HEADER_VIEW_TYPE:
                view = LayoutInflater.from(parent.getContext()).inflate(com.velralor.android.pipboy.R.layout.item_ourv_header, parent, false);
                holder = new HeaderViewHolder(view);
                break;
            default:
                throw new IllegalArgumentException("Unknown view type: " + viewType);

        }
        return holder;
    }

    /**
     * Stores the content for later getAdapter calls; nothing is rebuilt here.
     */
    public void updateRRs(DiscoveryContent discoveryContent) {
        this.discoveryContent = discoveryContent;
    }

    public void setHasError(boolean hasError) {
        this.hasError = hasError;
    }

    /**
     * Sorts open and then closed in place with the comparator and appends each restaurant the
     * predicate accepts; a null predicate accepts all. The "Closed Restaurants" header is inserted
     * once, before the first accepted closed restaurant. For example, on the favorites tab with
     * two open favorites and no closed ones, cells gets two restaurant cells and no header.
     */
    private void filterRRs(List<Cell> cells, List<Restaurant> open, List<Restaurant> closed, Comparator<Restaurant> comparator, Func1<Restaurant, Boolean> predicate) {
        Collections.sort(open, comparator);
        for (int i = 0; i < open.size(); i++) {
            Restaurant rr = open.get(i);
            if (predicate == null || predicate.call(rr)) {
                cells.add(new Cell(rr.getId(), rr, RESTAURANT_VIEW_TYPE));
            }
        }
        boolean first = true;
        Collections.sort(closed, comparator);
        for (int i = 0; i < closed.size(); i++) {
            Restaurant rr = closed.get(i);
            if (predicate == null || predicate.call(rr)) {
                if (first) {
                    cells.add(new Cell("Closed Restaurants".hashCode(), "Closed Restaurants", HEADER_VIEW_TYPE));
                    first = false;
                }
                cells.add(new Cell(rr.getId(), rr, RESTAURANT_VIEW_TYPE));
            }
        }
    }

    @Override
    public Boolean decoratorHelper(Integer position, Cell cell, int[] insets) {
        // Header cells return false, so only restaurant cells get the left inset here.
        Boolean handled = false;
        switch (cell.getDataType()) {
            case RESTAURANT_VIEW_TYPE:
                insets[0] = rrLeftInset;
                insets[1] = 0;
                handled = true;
                break;
            case HEADER_VIEW_TYPE:
                break;
        }
        return handled;
    }
}
