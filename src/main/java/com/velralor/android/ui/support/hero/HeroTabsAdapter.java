/*
 * Creates a HeroTabFragment for each pager page, passing the page index under the "POSITION"
 * argument, and keeps a position-to-fragment map so touch and scroll calls from the hosting view
 * reach the page at a given index. Three BehaviorSubjects hold the refresh state, the
 * refresh-enabled state and a swap signal; the setters push values and the getters hand out the
 * subjects, which replay their latest value to each new subscriber. Subclasses supply the per-page
 * recycler adapter and the cell decoration through the abstract methods.
 */
package com.velralor.android.ui.support.hero;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.velralor.android.pipboy.ui.ourecycler.Cell;
import com.velralor.android.pipboy.ui.ourecycler.OURecyclerViewAdapter;

import rx.subjects.BehaviorSubject;

/**
 * Pager adapter that creates a HeroTabFragment for each tab and
 * shares the refresh state with those fragments.
 */
public abstract class HeroTabsAdapter extends FragmentPagerAdapter {
    /**
     * Both state subjects are seeded with false in the constructor, so a subscriber gets false at
     * once even before any setter runs.
     */
    private BehaviorSubject<Boolean> refreshingState = BehaviorSubject.create();
    private BehaviorSubject<Boolean> refreshingEnabledState = BehaviorSubject.create();
    // Used to signal that the tab adapters need to be swapped
    private BehaviorSubject<?> swapAdapterState = BehaviorSubject.create();
    /**
     * Keyed by page position and holding the fragment most recently created or restored for that
     * position.
     */
    private SparseArray<HeroTabFragment> fragments;

    public HeroTabsAdapter(FragmentManager fm) {
        super(fm);
        // The capacity of 16 is only a starting size; the array grows for more pages.
        fragments = new SparseArray<>(16);
        refreshingState.onNext(false);
        refreshingEnabledState.onNext(false);
    }

    @Override
    public Fragment getItem(final int position) {
        Bundle args = new Bundle();
        args.putInt("POSITION", position);

        HeroTabFragment heroFragment = new HeroTabFragment();
        heroFragment.setArguments(args);
        // Touch calls find fragments through this map. A later call for the same position replaces
        // the stored entry.
        fragments.put(position, heroFragment);

        return heroFragment;
    }

    /**
     * Also records the pages that the fragment manager restores without calling getItem.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        HeroTabFragment heroFragment = (HeroTabFragment) super.instantiateItem(container, position);
        // Overwrites the entry getItem stored, so the map matches the fragment the pager actually
        // shows.
        fragments.put(position, heroFragment);
        return heroFragment;
    }

    public abstract Boolean decoratorHelper(Integer position, Cell cell, int[] insets);

    public abstract OURecyclerViewAdapter getAdapter(int position);

    public BehaviorSubject<Boolean> getRefreshingState() {
        return refreshingState;
    }

    public BehaviorSubject<Boolean> getRefreshingEnabledState() {
        return refreshingEnabledState;
    }

    public BehaviorSubject<?> getSwapAdapterState() {
        return swapAdapterState;
    }

    public void swapAdapters() {
        // The emitted value carries no data and only the emission matters; a BehaviorSubject also
        // replays this null to later subscribers.
        swapAdapterState.onNext(null);
    }

    public void setRefreshing(boolean refreshing) {
        refreshingState.onNext(refreshing);
    }

    public void setEnableRefresh(boolean refreshing) {
        refreshingEnabledState.onNext(refreshing);
    }

    public void cancelMotion(int position) {
        // A position with no recorded fragment, or a fragment without a touch listener, is
        // silently ignored, as in the other forwarding methods below.
        HeroTabFragment fragment = fragments.get(position);
        if (fragment != null && fragment.getTouchListener() != null) {
            fragment.getTouchListener().cancelMotion();
        }
    }

    public boolean canScollUp(int position) {
        HeroTabFragment fragment = fragments.get(position);
        if (fragment != null) {
            return fragment.canScrollUp();
        }
        // An unrecorded page reports that it cannot scroll up.
        return false;
    }

    public void downOccured(int position, MotionEvent event) {
        HeroTabFragment fragment = fragments.get(position);
        if (fragment != null && fragment.getTouchListener() != null) {
            fragment.getTouchListener().downOccured(event);
        }
    }

    public void scrollOccured(int position) {
        HeroTabFragment fragment = fragments.get(position);
        if (fragment != null && fragment.getTouchListener() != null) {
            fragment.getTouchListener().scrollOccured();
        }
    }
}
