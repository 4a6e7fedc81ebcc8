/*
 * Holds one page of the hero pager: a pull-to-refresh list whose adapter, refresh state and
 * adapter swaps come from the parent's HeroTabsAdapter at this fragment's POSITION. The parent is
 * the host activity, or else the parent fragment, that implements HeroTabParent. onActivityCreated
 * resolves that parent and wires the list, refresh and item clicks. onDestroyView removes those
 * listeners and subscriptions and drops the references.
 */
package com.velralor.android.ui.support.hero;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView;
import com.velralor.android.pipboy.ui.NestedTouchListener;
import com.velralor.android.pipboy.ui.ourecycler.OUItemDecorator;
import com.velralor.android.pipboy.ui.ourecycler.OURecyclerViewAdapter;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

import rx.Subscription;

public class HeroTabFragment extends Fragment {

  /**
   * Arguments must hold this key; a missing key reads as 0 from Bundle.getInt.
   */
  public static final String POSITION = "POSITION";
  private SwipeRefreshLayout swipeRefresh;
  private ObservableRecyclerView recyclerView;
  private HeroTabParent heroTabParent;
  private int position;
  private HeroTabsAdapter heroTabAdapter;
  private Subscription refreshSub;
  private Subscription refreshEnabledSub;
  private Subscription swapAdapterSub;
  /**
   * The container given to onCreateView, passed to the list as its touch-interception view group.
   */
  private ViewGroup container;
  private NestedTouchListener touchListener;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    this.container = container;
    return inflater.inflate(R.layout.view_swipe_recycler, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // The activity is checked first, so it wins when both it and the parent fragment implement
    // HeroTabParent.
    if (super.getActivity() instanceof HeroTabParent) {
      this.heroTabParent = (HeroTabParent) super.getActivity();
    } else if (super.getParentFragment() instanceof HeroTabParent) {
      this.heroTabParent = (HeroTabParent) super.getParentFragment();
    }

    if (super.getView() == null
      || this.heroTabParent == null) {

      throw new IllegalArgumentException("HeroTabFragment must be a child of a HeroTabParent activity or fragment");
    }

    this.heroTabAdapter = heroTabParent.getHeroTabsAdapter();
    position = super.getArguments().getInt(POSITION);


    recyclerView = (ObservableRecyclerView) super.getView().findViewById(R.id.swipe_recycler_recycler);
    recyclerView.setLayoutManager(new LinearLayoutManager(super.getActivity()));
    recyclerView.setAdapter(heroTabAdapter.getAdapter(position));
    recyclerView.setTouchInterceptionViewGroup(container);

    recyclerView.setHasFixedSize(false);

    recyclerView.addItemDecoration(new OUItemDecorator(super.getActivity(), heroTabAdapter::decoratorHelper, false));

    swipeRefresh = (SwipeRefreshLayout) super.getView().findViewById(R.id.swipe_recycler_refresh);
    swipeRefresh.setOnRefreshListener(heroTabParent::requestRefresh);
    // Applies the adapter's refreshing state, but skips setRefreshing(true) while the spinner is
    // already showing.
    refreshSub = heroTabAdapter.getRefreshingState().subscribe(refreshing -> {
      if( (!refreshing || !swipeRefresh.isRefreshing()) ) {
        swipeRefresh.setRefreshing(refreshing);
      }
    });
    refreshEnabledSub = heroTabAdapter.getRefreshingEnabledState().subscribe(swipeRefresh::setEnabled);

    // Each emission reloads this position's adapter from the HeroTabsAdapter.
    swapAdapterSub = heroTabAdapter.getSwapAdapterState().subscribe(x -> {
      recyclerView.setAdapter(heroTabAdapter.getAdapter(position));
    });

    touchListener = new NestedTouchListener(recyclerView) {

      @Override
      protected boolean performItemClick(RecyclerView parent, View view, int position, long id) {
        HeroTabFragment.this.heroTabParent
          .onItemClick(((OURecyclerViewAdapter)parent.getAdapter()).getCell(position));
        return true;
      }

      @Override
      protected boolean performItemLongClick(RecyclerView parent, View view, int position, long id) {
        // Long clicks are not handled.
        return false;
      }
    };
    recyclerView.addOnItemTouchListener(touchListener);
  }

  public NestedTouchListener getTouchListener(){
    return this.touchListener;
  }

  public boolean canScrollUp(){
    // A negative direction asks whether the list can still scroll toward its top.
    return recyclerView.canScrollVertically(-1);
  }

  @Override
  public void onDestroyView() {

    // Child views are removed before super.onDestroyView.
    if (super.getView() != null
      && super.getView() instanceof  ViewGroup) {
      ((ViewGroup)super.getView()).removeAllViews();
    }

    super.onDestroyView();

    // These fields are set in onActivityCreated, so this teardown relies on that having run.
    swipeRefresh.setOnRefreshListener(null);
    recyclerView.removeOnItemTouchListener(touchListener);

    refreshSub.unsubscribe();
    refreshEnabledSub.unsubscribe();
    swapAdapterSub.unsubscribe();

    recyclerView = null;
    swipeRefresh = null;
    touchListener = null;
    heroTabParent = null;
    heroTabAdapter = null;
    container = null;
  }
}
