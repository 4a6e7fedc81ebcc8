package com.velralor.android.ui.base;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jakewharton.rxbinding.widget.RxTextView;
import com.velralor.android.activities.BaseActivity;
import com.velralor.android.pipboy.ui.ourecycler.Cell;
import com.velralor.android.pipboy.ui.ourecycler.OUItemDecorator;
import com.velralor.android.pipboy.ui.ourecycler.OURecyclerViewAdapter;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.lucasr.twowayview.ItemClickSupport;

import rx.android.schedulers.AndroidSchedulers;

public abstract class BaseSearchActivity extends BaseActivity {
  protected EditText searchTxt;
  protected RecyclerView recyclerView;
  private TextView msgTxt;
  private ObjectAnimator msgFade;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The layout must be set before the findViewById calls below, which would otherwise return
    // null.
    super.setContentView(R.layout.activity_base_search);

    // setup toolbar
    Toolbar toolbar = (Toolbar) super.findViewById(R.id.search_toolbar);
    super.setSupportActionBar(toolbar);

    // setup actionbar
    ActionBar actionBar = super.getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    // set search bar
    searchTxt = (EditText) super.findViewById(R.id.search_query_txt);
    searchTxt.requestFocus();

    // toggle msg visibility
    msgTxt = (TextView) super.findViewById(R.id.search_error_msg);

    // set search results
    recyclerView = (RecyclerView) super.findViewById(R.id.search_recycler);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    recyclerView.setAdapter(getEmptyAdapter());
    recyclerView.addItemDecoration(new OUItemDecorator(this, (pos, cell, insets) -> decoratorHelper(pos, cell, insets)));

    ItemClickSupport itemClick = ItemClickSupport.addTo(recyclerView);
    // The adapter is looked up when the click happens, because search swaps in a new adapter for
    // each query.
    itemClick.setOnItemClickListener((parent, view, position, id) -> onResultClicked(((OURecyclerViewAdapter) recyclerView.getAdapter()).getCell(position)));

    // only emit when text is not null
    // add delay for when text is changing
    // only emit on the main thread
    RxTextView.afterTextChangeEvents(searchTxt)
        .filter(event -> event.editable() != null)
        .debounce(100, TimeUnit.MILLISECONDS)
        .observeOn(AndroidSchedulers.mainThread())
        .map(event -> event.editable()
            .toString()
            .toLowerCase(Locale.US))
        .subscribe(query -> search(query));
  }

  /**
   * Search + populate the content (recycler) view. Toggle the message appropriately. For example,
   * show the NO RESULTS message when there are no results.
   *
   * @param query Search string.
   */
  protected void search(String query) {
    // A fade still running from an earlier query is stopped, so it cannot show the message again.
    if (msgFade != null) {
      msgFade.cancel();
    }
    // An empty query resets to an empty list and hides the message at once, with no fade.
    if (TextUtils.isEmpty(query)) {
      recyclerView.setAdapter(getEmptyAdapter());
      msgTxt.setAlpha(0);
    } else {
      // The adapter must not be null; its item count decides whether the no-results message fades
      // in.
      OURecyclerViewAdapter adapter = getSearchResultsAdapter(query);
      recyclerView.setAdapter(adapter);
      if (adapter.getItemCount() == 0) {
        // Fade time scales with the remaining alpha so the fade speed stays the same: alpha 0
        // gives 500 ms, 0.4 gives 300 ms, 1 gives 0 ms.
        final long time = (long) (500 * (1 - msgTxt.getAlpha()));
        msgFade = ObjectAnimator.ofFloat(msgTxt, "alpha", msgTxt.getAlpha(), 1).setDuration(time);
        msgFade.start();
        msgTxt.setText(R.string.search_discovery_no_results);
      } else if (msgTxt.getAlpha() > 0) {
        // There are results, so hide the message immediately if it was showing.
        msgTxt.setAlpha(0);
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean isHandled;
    switch (item.getItemId()) {
      case android.R.id.home:
        // The Up arrow behaves the same as Back.
        super.onBackPressed();
        isHandled = true;
        break;
      default:
        isHandled = super.onOptionsItemSelected(item);
        break;
    }
    return isHandled;
  }

  /**
   * Shown before any query and after the query is cleared; subclasses may override this.
   */
  protected OURecyclerViewAdapter getEmptyAdapter() {
    return new OURecyclerViewAdapter();
  }

  /**
   * Decides how the item decorator treats the cell at the given position.
   *
   * @param pos   Adapter position.
   * @param cell  The cell at that position.
   * @param insets Left and right insets for the row, filled in here.
   * @return Result for the decorator.
   */
  protected abstract Boolean decoratorHelper(Integer pos, Cell cell, int[] insets);

  /**
   * Handle searching + creating + returning adapter.
   *
   * @param query Search string.
   * @return Populated adapter.
   */
  protected abstract OURecyclerViewAdapter getSearchResultsAdapter(String query);

  /**
   * Callback for whenever a search result has been clicked.
   *
   * @param cell The selected cell.
   */
  protected abstract void onResultClicked(Cell cell);
}
