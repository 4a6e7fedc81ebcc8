/*
 * Base for the app's activities: each lifecycle callback is logged, timed through Bloodhound and
 * mirrored into an analytics session. A static counter shared by every subclass tracks how many
 * activities are started. When it drops to zero in onStop the app is marked as backgrounded, and
 * the next onStart records an app-resume record and opens a new Bloodhound session. onStart also
 * triggers a settings load while the application has none. The class adds a single tagged progress
 * dialog and derives the analytics page type from the class name.
 */
package com.velralor.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.velronor.metrics.bloodhound.Bloodhound;
import com.velronor.metrics.bloodhound.BloodhoundTrackablePage;
import com.velralor.android.OrderUpApplication;
import com.velralor.android.ui.dialogs.ProgressDialogFragment;
import com.velralor.android.utilities.AnalyticsUtil;
import com.velralor.android.utilities.ErrorUtil;

public abstract class BaseActivity extends AppCompatActivity implements BloodhoundTrackablePage {

    /* =================
     * Fields
     * =================
     */
    private static boolean isAppInBackground = false;
    /**
     * Incremented in each onStart and decremented in each onStop. When activity A opens B,
     * B.onStart runs before A.onStop, so the count goes from 1 to 2 and back to 1 and never hits
     * zero; pressing Home takes it from 1 to 0.
     */
    private static int activitiesInForeground = 0;

    /**
     * Taken from the runtime class, so each subclass logs and times under its own name.
     */
    protected final String TAG = getClass().getSimpleName();

    /* =================
     * Activity Lifecycle Methods
     * =================
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(getClass().getSimpleName(), "onCreate");

        Bloodhound.addTimingSplit(TAG, "onCreate");
    }

    @Override
    protected void onPause() {
        Log.d(getClass().getSimpleName(), "onPause");
        super.onPause();

        AnalyticsUtil.pauseSession(this);

        Bloodhound.addTimingSplit(TAG, "onPause");
    }

    @Override
    protected void onResume() {
        Log.d(getClass().getSimpleName(), "onResume");

        super.onResume();

        Bloodhound.addTimingAboveTheFold(TAG, "onResume");

        AnalyticsUtil.resumeSession(this);
    }

    @Override
    protected void onStart() {
        // The flag starts false and is set only when the counter reaches zero, so this branch runs
        // on a return from background and not on the first launch.
        if (isAppInBackground) {
            Bloodhound.addTimingSplit(TAG, "appResume");
            Bloodhound.createPerformanceRecord(TAG, "appResume");
            Bloodhound.configureNewSession();
        }
        isAppInBackground = false;
        activitiesInForeground++;

        Log.d(getClass().getSimpleName(), "onStart");

        super.onStart();

        // Null means no load has succeeded yet or the last one failed. Each start seen in that
        // state issues a new request.
        if( getOUApplication().getSettings() == null ){
            // Ensures that settings are always loaded and populated
            getOUApplication().loadSettings();
        }

        AnalyticsUtil.startSession(this);

        Bloodhound.addTimingSplit(TAG, "onStart");
    }

    @Override
    protected void onRestart() {
        Log.d(getClass().getSimpleName(), "onRestart");
        super.onRestart();
    }

    @Override
    protected void onStop() {
        Log.d(getClass().getSimpleName(), "onStop");

        AnalyticsUtil.endSession(this);

        super.onStop();

        Bloodhound.addTimingSplit(TAG, "onStop");

        activitiesInForeground--;
        if (activitiesInForeground == 0) {
            Bloodhound.addTimingSplit(TAG, "backgrounding");
            Bloodhound.createPerformanceRecord(TAG, "background");
            isAppInBackground = true;
        }
    }

    @Override
    protected void onDestroy() {
        Bloodhound.addTimingSplit(TAG, "onDestroy");
        Log.d(getClass().getSimpleName(), "onDestroy");

        super.onDestroy();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // A split with the same label is added on both sides of the performance record.
        Bloodhound.addTimingSplit(TAG, "startActivityForResult");
        Bloodhound.createPerformanceRecord(TAG, "startActivity");
        Bloodhound.addTimingSplit(TAG, "startActivityForResult");
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode) {
        Bloodhound.addTimingSplit(TAG, "startActivityFromFragment");
        Bloodhound.createPerformanceRecord(TAG, "startActivity");
        Bloodhound.addTimingSplit(TAG, "startActivityFromFragment");
        super.startActivityFromFragment(fragment, intent, requestCode);
    }

    @Override
    public void finish() {
        Bloodhound.addTimingSplit(TAG, "finish");

        Bloodhound.createPerformanceRecord(TAG, "finishActivity");

        Bloodhound.addTimingSplit(TAG, "finish");
        super.finish();
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        Bloodhound.addTimingSplit(TAG, "onContentChanged");
    }

    @Override
    public void onBackPressed() {
        // If the default back handling throws, the error is reported and the activity is finished
        // instead of letting the exception propagate.
        try {
            super.onBackPressed();
        } catch (Exception e) {
            ErrorUtil.directNotify(new ErrorUtil.BackPressedException(e));
            super.supportFinishAfterTransition();
        }
    }

    /* =================
     * Getters and Setters
     * =================
     */
    public OrderUpApplication getOUApplication() {
        // The cast throws ClassCastException unless the application object is an
        // OrderUpApplication.
        return ((OrderUpApplication) super.getApplication());
    }

    /* =================
     * UI Wrappers
     * =================
     */
    public final void showProgressDialog(String msg) {
        // Removing any existing dialog first keeps at most one fragment tagged pdf in the fragment
        // manager.
        hideProgressDialog();

        ProgressDialogFragment dialog = new ProgressDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putString("MESSAGE", msg);
        dialog.setArguments(bundle);

        dialog.show(super.getSupportFragmentManager(), "pdf");
    }

    public final void hideProgressDialog() {
        DialogFragment dialog = (DialogFragment) super.getSupportFragmentManager().findFragmentByTag("pdf");
        if (dialog != null) {
                // dismissAllowingStateLoss avoids the exception a plain dismiss throws once the
                // activity state has been saved.
                dialog.dismissAllowingStateLoss();
        }
    }

    /* =================
     * Analytics
     * =================
     */

    @Override
    public String getPageType() {
        // Every occurrence of Activity is removed before lowercasing, e.g. GroupOrderActivity
        // becomes grouporder.
        return getClass().getSimpleName().replace("Activity", "").toLowerCase();
    }

    @Override
    public String getPageUrlPostFix() {
        return null;
    }
}
