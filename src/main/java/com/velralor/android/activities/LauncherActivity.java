/*
 * Runs the app's entry screen. On create it wipes the stored referral preferences and tints the
 * spinner white, and on every resume it checks connectivity. Offline, a dialog's every exit calls
 * normalStart. Online, loadSettingsData starts account or ad-id requests and settings loading,
 * then resumeAppLaunch sends any deep link, by its URI authority, to a menu, category, group
 * order, tracker or sign-up screen. Paths that launch nothing call initBranchIO(true), which opens
 * a Branch session only on the first run, tracked by a shared-preferences flag, and otherwise
 * calls normalStart; onStop closes the session only if this activity opened it.
 */
package com.velralor.android.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.AlertDialog;
import android.widget.ProgressBar;

import com.appboy.Appboy;
import com.velralor.android.data.AccountPersist;
import com.velralor.android.data.AuthDM;
import com.velralor.android.data.CartDM;
import com.velralor.android.data.StateDM;
import com.velralor.android.models.Cart;
import com.velralor.android.models.OrderType;
import com.velralor.android.pipboy.RetrofitError;
import com.velralor.android.pipboy.rx.EmptySubscriber;
import com.velralor.android.pipboy.util.AndroidUtil;
import com.velralor.android.ui.home.CategoryActivity;
import com.velralor.android.ui.menu.MenuActivity;
import com.velralor.android.ui.onboarding.OnboardActivity;
import com.velralor.android.ui.util.ActivityDirector;
import com.velralor.android.utilities.AdIdUtil;
import com.velralor.android.utilities.AnalyticsUtil;
import com.velralor.android.utilities.BranchUtil;
import com.velralor.android.utilities.ErrorUtil;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

import java.util.List;
import java.util.Locale;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class LauncherActivity extends BaseActivity {

    /**
     * Set only when this activity opens a Branch session, so onStop closes no session it did not
     * start.
     */
    private boolean closeBranch = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setContentView(R.layout.activity_launcher_splash);

        //remove the referral information
        clearReferralPreferences();

        //set color for progress bar
        ProgressBar pb = ((ProgressBar) super.findViewById(com.velralor.android.pipboy.R.id.progressBar));
        // SRC_IN keeps the spinner drawable's alpha and replaces its color with white.
        pb.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only after onCreate, so coming back from the settings screen
        // or a child activity runs the connectivity check and the routing again.
        checkForInternet();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the address search's RESULT_OK opens discovery. Every other result is passed to the
        // superclass untouched.
        if (requestCode == ActivityDirector.SEARCH_ADDRESS && resultCode == Activity.RESULT_OK) {
            ActivityDirector.startDiscoveryFresh(this);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void checkForInternet() {
        // Offline, the Continue button, the Check Settings button and cancelling the dialog all
        // call normalStart, so settings loading and deep-link routing are skipped for this pass.
        if (!AndroidUtil.hasConnectivity(this)) {
            AlertDialog.Builder builder = AndroidUtil.getNoConnectivityDialog(this, null, null);
            builder.setNegativeButton("Continue", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    normalStart();
                }
            });

            builder.setPositiveButton("Check Settings", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // normalStart runs before the settings screen is opened, so the next app
                    // screen starts even when no wireless settings activity exists.
                    normalStart();
                    try {
                        Intent intentSettingsWifi = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                        startActivity(intentSettingsWifi);
                    } catch (ActivityNotFoundException e) {
                        // Cannot open settings activity
                        // Not much to do, then
                    }
                }
            });
            AlertDialog dialog = builder.create();
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    normalStart();
                }
            });
            dialog.show();
        } else {
            loadSettingsData();
        }
    }

    @SuppressLint("ApplySharedPref")
    private void clearReferralPreferences(){
        // commit() writes synchronously, which the suppressed lint rule flags, so the clear is on
        // disk before handleOUDeepLink writes new utm values.
        SharedPreferences preferences = getSharedPreferences(
                getString(R.string.referral_preferences),
                Context.MODE_PRIVATE);
        // clear the referral preferences
        preferences.edit().clear().commit();
    }

    private void switchOrderType(String orderType){
        // matches() must match the whole string, so any value other than exactly "delivery",
        // "takeout" included, selects TAKEOUT; both callers pass lowercased values already checked
        // against delivery|takeout.
        if(orderType.matches("delivery")){
            StateDM.getInstance().setOrderType(OrderType.DELIVERY);
        } else {
            StateDM.getInstance().setOrderType(OrderType.TAKEOUT);
        }
    }

    private void resumeAppLaunch(){
        Uri uri = super.getIntent().getData();

        Bundle extras = super.getIntent().getExtras();
        //Check for Appboy payload
        if(extras != null && "Appboy".equals(extras.getString("source"))){
            String campaignId = extras.getString("cid");
            if(campaignId != null){
                Appboy.getInstance(this).logPushNotificationOpened(campaignId);
            }
        }

        if(uri != null && uri.getAuthority() != null){
            AnalyticsUtil.trackDeepLink(uri.toString());
            switch (uri.getAuthority()){
                case "velralor.com":
                    handleOUDeepLink(uri);
                    break;
                case "grouporder":
                    goToGroupOrder(uri);
                    break;
                case "restaurants":
                    goToRestaurant(uri);
                    break;
                case "signup":
                    createAccount(uri);
                    break;
                case "tracker":
                    goToTracker(uri);
                    break;
                case "category":
                    goToCategory(uri);
                    break;
                default:
                    initBranchIO(true);
                    break;
            }
        } else {
            //No deep links, just launch
            initBranchIO(true);
        }
    }

    private void goToTracker(Uri uri) {
        // If the link has an order id, the tracker opens and Branch is not started. With no last
        // segment, or one that is not a number, the normal Branch/start path runs instead.
        initBranchIO(!startTracker(uri.getLastPathSegment()));
    }

    /**
     * Only a /code/<value> path yields a referral code: signup/code/ABC passes "ABC", while signup
     * or signup/code/ pass null. With false, initBranchIO starts nothing, since the onboarding
     * screen is already launching.
     */
    private void createAccount(Uri uri){
        if(hasLastPathSegment(uri, "code")){
            startAccountCreation(uri.getLastPathSegment());
        } else {
            startAccountCreation(null);
        }
        initBranchIO(false);
    }

    /**
     * Lowercasing is used only for the delivery|takeout test. restaurants/joes-pizza/Delivery sets
     * DELIVERY and opens the menu for the first segment "joes-pizza"; restaurants/joes-pizza opens
     * "joes-pizza" with its case kept.
     */
    private void goToRestaurant(Uri uri){
        List<String> pathSegments = uri.getPathSegments();
        if(pathSegments.isEmpty()){
            normalStart();
            return;
        }
        String lastOption = uri.getLastPathSegment().toLowerCase(Locale.US);
        if(lastOption.matches("(delivery|takeout)")){
            //set orderType
            switchOrderType(lastOption);
            String slug = pathSegments.get(0);
            startMenu(slug);
        } else {
            startMenu(uri.getLastPathSegment());
        }
        initBranchIO(false);
    }

    /**
     * The trimmed path must start with /token/ and have at least one character after it:
     * grouporder/token/abc123 opens group order "abc123", while grouporder/token/ or any other
     * path takes the normal start.
     */
    private void goToGroupOrder(Uri uri){
        String uriPath = uri.getPath();
        if(uriPath != null && (uriPath = uriPath.trim()).startsWith("/token/") && !uriPath.endsWith("/token/")){
            //start group order -> /token/xxxxxx
            startGroupOrder(uri.getLastPathSegment());
            initBranchIO(false);
        } else {
            initBranchIO(true);
        }
    }

    /**
     * The last path segment names the category, for example category/pizza opens "pizza";
     * initBranchIO(false) opens no session.
     */
    private void goToCategory(Uri uri){
        String uriPath = uri.getPath();
        if(uriPath != null){
            startCategory(uri.getLastPathSegment());
            initBranchIO(false);
        }
    }

    /**
     * Stores the utm_source, utm_campaign and utm_medium query values in the referral preferences
     * cleared in onCreate, then routes by path: /g/<token> to a group order, /some/... to a
     * category, /restaurants/<slug>/... to a menu, anything else to the link-less start.
     */
    private void handleOUDeepLink(Uri uri){
        String uriPath = uri.getPath();

        SharedPreferences referralPrefs = getSharedPreferences(
                getString(R.string.referral_preferences),
                Context.MODE_PRIVATE);
        // Each of the three edits is applied on its own, writing one key asynchronously.
        referralPrefs.edit().putString("utm_source", uri.getQueryParameter("utm_source")).apply();
        referralPrefs.edit().putString("utm_campaign", uri.getQueryParameter("utm_campaign")).apply();
        referralPrefs.edit().putString("utm_medium", uri.getQueryParameter("utm_medium")).apply();

        if(uriPath != null) {
            if ((uriPath = uriPath.trim()).startsWith("/g/") && !uriPath.endsWith("/g/")) {
                //group order link -> /g/
                startGroupOrder(uri.getLastPathSegment());
            } else if ((uriPath).startsWith("/some/") && !uriPath.endsWith("/some/")) {
                //get the last order type segment
                List<String> pathSegments = uri.getPathSegments();
                String lastSegment  = null;
                for (String pathSegment: pathSegments){
                    // Keeps the last delivery/takeout segment, lowercased. For
                    // example, /some/Delivery/pizza sets delivery and opens category "pizza".
                    if(pathSegment.toLowerCase(Locale.US).matches("(delivery|takeout)")){
                        lastSegment = pathSegment.toLowerCase(Locale.US);
                    }
                }

                //set orderType
                if(lastSegment != null){
                    switchOrderType(lastSegment);
                }

                //go to the category, or start normally for "featured"
                if (!uri.getLastPathSegment().equalsIgnoreCase("featured")) {
                    startCategory(uri.getLastPathSegment());
                } else {
                    normalStart();
                }
            } else if ((uriPath).startsWith("/restaurants/") && !uriPath.endsWith("/restaurants/")) {
                List<String> pathSegments = uri.getPathSegments();
                String lastOption = uri.getLastPathSegment().toLowerCase(Locale.US);
                if(lastOption.matches("(delivery|takeout)")){
                    //set orderType
                    switchOrderType(lastOption);
                    // Index 0 is "restaurants", so index 1 is the slug:
                    // /restaurants/joes-pizza/takeout sets TAKEOUT and opens "joes-pizza", and
                    // /restaurants/joes-pizza/items/42 also opens "joes-pizza"; plain
                    // /restaurants/joes-pizza falls through to the last segment.
                    String slug = pathSegments.get(1);
                    startMenu(slug);
                } else if(pathSegments.contains("items")){
                    String slug = pathSegments.get(1);
                    startMenu(slug);
                } else {
                    startMenu(uri.getLastPathSegment());
                }
            } else {
                // Any other page, the home page included, launches as a link-less start does.
                initBranchIO(true);
            }
        }
        // With false, initBranchIO does nothing, so only the fallback branch above can open a
        // Branch session for a velralor.com link.
        initBranchIO(false);
    }

    /**
     * True when the trimmed path starts with "/name/" and does not end with it: /code/ABC is true,
     * /code/ is false, and /code/a/b is also true, in which case the last segment read by the
     * caller is "b".
     */
    private boolean hasLastPathSegment(Uri uri, String lastPathSegment){
        String uriPath = uri.getPath();
        return uriPath != null && (uriPath = uriPath.trim()).startsWith("/" + lastPathSegment + "/") && !uriPath.endsWith("/" + lastPathSegment + "/");
    }

    private void startMenu(String sLink) {
        Intent startIntent = MenuActivity.getStartIntent(this, null, sLink);
        // Building the declared parent stack means Back from the menu goes to its parent screen
        // rather than leaving the app from this launcher.
        TaskStackBuilder.create(this).addNextIntentWithParentStack(startIntent).startActivities();
    }

    /**
     * Package-private so OUBranchListener can call it. Without completed onboarding it opens
     * OnboardActivity; with a saved address it opens discovery; otherwise it starts the address
     * search for a result, and onActivityResult opens discovery on RESULT_OK.
     */
    void normalStart() {
        if (StateDM.getInstance().hasCompletedOnboarding()) {
            if (StateDM.getInstance().hasSavedAddress()) {
                ActivityDirector.startDiscoveryFresh(this);
            } else {
                ActivityDirector.startSearchAddress(this, (intent, requestCode) -> {
                    startActivityForResult(intent, requestCode);
                }, 0);
            }
        } else {
            Intent i = new Intent(this, OnboardActivity.class);
            startActivity(i);
        }
    }

    /**
     * False does nothing. True opens a Branch session only if the "CHECKED_FLAG" in "BRANCHIO"
     * preferences is unset, and sets that flag right after the initSession call, before its
     * listener reports; later launches skip Branch and call normalStart directly.
     */
    private void initBranchIO(boolean startNow) {
        if(startNow) {
            if(!hasInitWithBranchIO()){
                //Init branch.io
                closeBranch = true;
                BranchUtil.getInstance(super.getApplicationContext()).initSession(new OUBranchListener(this));
                super.getApplicationContext().getSharedPreferences("BRANCHIO", Context.MODE_PRIVATE).edit().putBoolean("CHECKED_FLAG", true).apply();
            } else {
                normalStart();
            }
        }
    }

    private boolean hasInitWithBranchIO() {
        return super.getApplicationContext().getSharedPreferences("BRANCHIO", Context.MODE_PRIVATE).getBoolean("CHECKED_FLAG", false);
    }

    /**
     * Package-private so OUBranchListener can start sign-up with a code from Branch; a null code
     * is passed straight to OnboardActivity.getStartIntent.
     */
    void startAccountCreation(String referralCode) {
        Intent startIntent = OnboardActivity.getStartIntent(this, referralCode);
        TaskStackBuilder.create(this).addNextIntentWithParentStack(startIntent).startActivities();
    }

    private boolean startTracker(String sOrderId) {
        boolean hasStartedTracker = false;
        // One to eighteen digits always fits in a long, so Long.valueOf cannot overflow: "12345"
        // opens the tracker for order 12345, while "abc", an empty string or a 19-digit id returns
        // false.
        if (sOrderId != null && sOrderId.matches("[0-9]{1,18}")) {
            ActivityDirector.startDeliveryTrackerWithHistory(this, Long.valueOf(sOrderId));
            hasStartedTracker = true;
        }
        return hasStartedTracker;
    }

    private void startGroupOrder(String sLink) {
        // Results are observed on the main thread because both handlers build and show dialogs on
        // this activity.
        CartDM.getInstance().getCartByToken(sLink)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(cart -> onCartDownloadedByToken(cart),
                        throwable -> onCartDownloadedByTokenError(sLink, throwable));
    }


    private void startCategory(String category) {
        Intent startIntent = CategoryActivity.getStartIntent(this, category);
        TaskStackBuilder.create(this).addNextIntentWithParentStack(startIntent).startActivities();
    }

    /**
     * An HTTP 404 means the group order does not exist and offers no retry; any other
     * RetrofitError shows a server-trouble message with retry; any other throwable keeps the
     * generic message with retry. Retry refetches with the same token, while No, cancel and the
     * no-retry Ok all call normalStart.
     */
    private void onCartDownloadedByTokenError(final String tokenUsed, Throwable t) {
        String errorMessage = "Sorry, we were unable to get your Group Order information. Try again?";
        boolean showRetry = true;
        if (t instanceof RetrofitError) {
            RetrofitError retrofitError = (RetrofitError) t;
            if (retrofitError.getKind() == RetrofitError.Kind.HTTP && retrofitError.getResponse().code() == 404) {
                errorMessage = "Hmm, that Group Order doesn't exist. Perhaps it was already placed!";
                showRetry = false;
            } else {
                errorMessage = "Sorry, it looks like we're having trouble talking to our servers. Try again?";
            }
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                .setTitle("Group order not found :(")
                .setMessage(errorMessage);
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                normalStart();
                dialog.dismiss();
            }
        });
        if (showRetry) {
            dialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    normalStart();
                    dialog.dismiss();
                }
            });
            dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startGroupOrder(tokenUsed);
                }
            });
        } else {
            dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    normalStart();
                    dialog.dismiss();
                }
            });
        }
        dialogBuilder.show();
    }

    /**
     * The welcome dialog's button and its cancel both go to the same GroupOrderLaunch, so either
     * opens the menu of the cart's restaurant.
     */
    final void onCartDownloadedByToken(Cart cart) {
        GroupOrderLaunch goLaunch = new GroupOrderLaunch();
        goLaunch.rrId = cart.restaurantId;
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.group_order_welcome))
                .setMessage(R.string.group_order_welcome_msg)
                .setPositiveButton(R.string.let_me_in, goLaunch)
                .setOnCancelListener(goLaunch)
                .show();
    }

    /**
     * One object serves as both the click and the cancel listener, and rrId holds the restaurant
     * id copied from the downloaded cart; it stays 0 only until onCartDownloadedByToken sets it.
     */
    private class GroupOrderLaunch implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {
        private long rrId = 0;

        @Override
        public void onCancel(DialogInterface dialog) {
            launchMenu();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            launchMenu();
        }

        private void launchMenu() {
            Intent startIntent = MenuActivity.getStartIntent(LauncherActivity.this, null, rrId);
            TaskStackBuilder.create(LauncherActivity.this).addNextIntentWithParentStack(startIntent).startActivities();
        }
    }

    /**
     * Signed in, it fetches the customer and links analytics to that customer, or links analytics
     * without one if the fetch fails. Signed out, it reads the advertising id on a new thread and
     * sends it, ignoring the outcome. Exceptions thrown while setting these up or in loadSettings
     * are reported, and resumeAppLaunch is called after either outcome.
     */
    private void loadSettingsData() {
        try {
            if (AccountPersist.getInstance().isAuthenticated()) {
                //load customer data, so the user id is associated with analytics
                AuthDM.getInstance().getCustomer()
                        .subscribe(customer -> {
                                    AnalyticsUtil.associateUser(this, customer);
                                },
                                throwable -> {
                                    AnalyticsUtil.associateUser(this);
                                });
            } else {
                //send the advertising id to the server
                AdIdUtil.getAdId(this)
                        .subscribeOn(Schedulers.newThread())
                        .flatMap(adIdInfo -> AuthDM.getInstance().captureAdvertisingId(adIdInfo))
                        .subscribe(EmptySubscriber.emptySubscriber());
            }

            //load all settings data
            super.getOUApplication().loadSettings();

        } catch (Exception e) {
            ErrorUtil.notify("Error preloading data", e);
        }

        //continue with launch
        resumeAppLaunch();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closes the Branch session only when this instance opened it in initBranchIO.
        if (closeBranch) {
            BranchUtil.getInstance(super.getApplicationContext()).closeSession();
        }
    }

}
