/*
 * Records a timing split with Bloodhound at the fragment lifecycle callbacks from onCreate through
 * onDetach, so a page's lifecycle timings can be followed as it is created, shown, hidden and torn
 * down. Each split is labelled with the concrete subclass name plus the callback name. Subclasses
 * keep this tracking only if their own overrides call super. The class also gives subclasses typed
 * access to the hosting activity's toolbar and a default null page URL postfix.
 */
package com.velralor.android.ui.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velronor.metrics.bloodhound.Bloodhound;
import com.velronor.metrics.bloodhound.BloodhoundTrackablePage;

public abstract class BaseNavFragment extends Fragment implements BloodhoundTrackablePage {
  /**
   * getClass() resolves to the runtime subclass, so splits from different screens get distinct
   * labels rather than all reading BaseNavFragment.
   */
  protected final String TAG = getClass().getSimpleName();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bloodhound.addTimingSplit(TAG, "onCreate");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Bloodhound.addTimingSplit(TAG, "onCreateView");
    // Subclasses that inflate their own layout and skip super here lose this split.
    return super.onCreateView(inflater, container, savedInstanceState);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    Bloodhound.addTimingSplit(TAG, "onViewCreated");
  }

  @Override
  public void onStart() {
    super.onStart();
    Bloodhound.addTimingSplit(TAG, "onStart");
  }

  @Override
  public void onResume() {
    super.onResume();
    Bloodhound.addTimingSplit(TAG, "onResume");
  }

  @Override
  public void onPause() {
    super.onPause();
    Bloodhound.addTimingSplit(TAG, "onPause");
  }

  @Override
  public void onStop() {
    super.onStop();
    Bloodhound.addTimingSplit(TAG, "onStop");
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    Bloodhound.addTimingSplit(TAG, "onDestroy");
  }
  @Override
  public void onDestroyView(){
    super.onDestroyView();
    Bloodhound.addTimingSplit(TAG, "onDestroyView");
  }

  @Override
  public void onDetach() {
    super.onDetach();
    Bloodhound.addTimingSplit(TAG, "onDetach");
  }

  /**
   * Get the BaseUpdateToolbar associated with the parent context of this fragment.
   *
   * @return base update toolbar
   */
  protected BaseUpdateToolbar getBaseUpdateToolbar() {
    // Throws ClassCastException if the host activity does not implement BaseUpdateToolbar, and
    // returns null while the fragment is not attached.
    return (BaseUpdateToolbar) super.getActivity();
  }


  @Override
  public String getPageUrlPostFix() {
    // Returns null; subclasses override this to give the tracked page a postfix.
    return null;
  }
}
