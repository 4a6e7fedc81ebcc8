/*
 * Shows a vertical list of restaurants chosen by an ID array passed in the start intent, keeping
 * only those that are also in the current discovery content's open restaurants. getStartIntent
 * packs the IDs, and onCreate reads them back, builds one cell per matching open restaurant and
 * swaps in a populated adapter whose rows open the tapped restaurant's menu. With no discovery
 * content or no open restaurants the activity finishes, and when none of the IDs match an error
 * adapter shows a message instead. Every row gets the same left inset through decoratorHelper.
 */
package com.velralor.android.ui.discovery;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velralor.android.activities.BaseActivity;
import com.velralor.android.data.DiscoveryDM;
import com.velralor.android.models.DiscoveryContent;
import com.velralor.android.models.v2.Restaurant;
import com.velralor.android.pipboy.ui.ourecycler.Cell;
import com.velralor.android.pipboy.ui.ourecycler.OUErrorRecyclerViewAdapter;
import com.velralor.android.pipboy.ui.ourecycler.OUItemDecorator;
import com.velralor.android.pipboy.ui.ourecycler.OURecyclerViewAdapter;
import com.velralor.android.pipboy.ui.ourecycler.OUViewHolder;
import com.velralor.android.ui.util.ActivityDirector;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

import java.util.ArrayList;
import java.util.List;

import org.lucasr.twowayview.ItemClickSupport;

public class PromotedRRActivity extends BaseActivity {

    /**
     * Extra key shared by getStartIntent, which writes the ID array, and onCreate, which reads it.
     */
    public static final String RR_IDS = "RR_IDS";
    private RecyclerView recyclerView;
    /**
     * Pixel inset read from resources in onCreate before any decoration runs, so decoratorHelper
     * can use it.
     */
    private int rrLeftInset;

    public static Intent getStartIntent(Context context, final long[] rrIds) {
        Intent i = new Intent(context, PromotedRRActivity.class);
        i.putExtra(RR_IDS, rrIds);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promoted_rr);

        rrLeftInset = super.getResources().getDimensionPixelSize(R.dimen.discovery_rr_left_inset);

        recyclerView = (RecyclerView) super.findViewById(R.id.promo_rr_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // An empty adapter is attached first; it stays only if the activity finishes below,
        // otherwise the populated or error adapter replaces it.
        recyclerView.setAdapter(new OURecyclerViewAdapter());
        recyclerView.addItemDecoration(new OUItemDecorator(this, (position, cell, insets) -> decoratorHelper(position, cell, insets)));

        long[] rrIds = super.getIntent().getLongArrayExtra(RR_IDS);

        // grab promoted rr's from DM
        DiscoveryContent dc = DiscoveryDM.getInstance().getCurrentDiscoveryContent();

        if (dc == null || dc.getOpenRestaurants() == null || dc.getOpenRestaurants().size() <= 0) {
            finish();
        } else {

            // Cells follow the order of the open-restaurant list, not the ID array: IDs {9, 3}
            // with open restaurants 3 then 9 give rows 3, 9. The capacity is only a size hint; IDs
            // with no open match add nothing.
            List<Cell> cells = new ArrayList<>(rrIds.length);
            List<Restaurant> openRRs = dc.getOpenRestaurants();
            for (int i = 0; i < openRRs.size(); i++) {
                final Restaurant rr = openRRs.get(i);

                // Linear lookup per restaurant, so the cost is open restaurants times requested
                // IDs.
                if (has(rrIds, openRRs.get(i).getId())) {
                    // The restaurant is stored as the cell data with view type 0;
                    // RestaurantViewHolder and the click listener both cast it back to Restaurant.
                    cells.add(new Cell(rr.getId(), rr, 0));
                }
            }

            if (cells.size() > 0) {
                recyclerView.setAdapter(new OURecyclerViewAdapter(
                        cells,
                        (parent, viewType) -> createViewHolder(parent, viewType)
                ));

                // The click handler reads the cell from the adapter currently on the view, so it
                // relies on the populated adapter set just above still being attached.
                ItemClickSupport itemClick = ItemClickSupport.addTo(recyclerView);
                itemClick.setOnItemClickListener(
                        (RecyclerView parent, View child, final int rrPosition, long id)
                                -> ActivityDirector.showMenu(PromotedRRActivity.this,
                                ((Restaurant) ((OURecyclerViewAdapter) recyclerView.getAdapter()).getCell(rrPosition).getData()))
                );
            } else {
                recyclerView.setAdapter(OUErrorRecyclerViewAdapter.createErrorAdapter("Sorry, but none of the featured restaurants are currently available."));
            }
        }
    }

    /**
     * Returns true on the first equal ID; an empty array gives false, and duplicate IDs change
     * nothing.
     */
    private boolean has(final long[] rrIds, final long id) {
        boolean has = false;
        for (long promoId : rrIds) {
            if (id == promoId) {
                has = true;
                break;
            }
        }
        return has;
    }

    /**
     * viewType is ignored, so every row inflates the same layout into a RestaurantViewHolder.
     */
    final OUViewHolder createViewHolder(final ViewGroup parent, final Integer viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_discovery_rr, parent, false);

        return new RestaurantViewHolder(v);
    }

    /**
     * Writes the left inset into insets[0] and zero into insets[1] for every position, regardless
     * of the cell.
     */
    final Boolean decoratorHelper(final Integer position, final Cell cell, final int[] insets) {
        insets[0] = rrLeftInset;
        insets[1] = 0;

        return true;
    }

    @Override
    public String getPageType() {
        return "promoted-content";
    }
}
