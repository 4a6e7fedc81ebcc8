/*
 * Host contract for hero tab pages: adapter, refresh requests, item clicks.
 */
package com.velralor.android.ui.support.hero;

import com.velralor.android.pipboy.ui.ourecycler.Cell;

public interface HeroTabParent {
  HeroTabsAdapter getHeroTabsAdapter();
  void requestRefresh();
  void onItemClick(Cell item);
}
