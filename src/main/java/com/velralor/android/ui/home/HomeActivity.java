/*
 * Hosts the main screen: a toolbar with a burger icon, a side drawer run by HomeNavController, and
 * a content frame that shows one of three tab fragments (discovery, orders, account). Drawer
 * clicks come back as view IDs through the controller's callback into navSelected. It either swaps
 * the fragment, starts another screen or shows a dialog, and then closes the drawer. The selected
 * tab index is the shared state: it is set on the controller, saved under STARTING_IDX when state
 * is saved, and read back in onCreate. While the screen is resumed, an auth-change subscription
 * keeps the drawer header in step with login state. Fragments restyle the toolbar through the
 * BaseUpdateToolbar methods.
 */
package com.velralor.android.ui.home;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.velronor.metrics.bloodhound.Bloodhound;
import com.velronor.metrics.bloodhound.data.Widget;
import com.velralor.android.activities.BaseActivity;
import com.velralor.android.data.AccountPersist;
import com.velralor.android.pipboy.util.AndroidUtil;
import com.velralor.android.ui.account.AccountFragment;
import com.velralor.android.ui.base.BaseNavFragment;
import com.velralor.android.ui.base.BaseUpdateToolbar;
import com.velralor.android.ui.dialogs.SignUpDialogFragment;
import com.velralor.android.ui.discovery.DiscoveryFragment;
import com.velralor.android.ui.orders.list.OrdersFragment;
import com.velralor.android.ui.util.ActivityDirector;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class HomeActivity extends BaseActivity implements BaseUpdateToolbar {
    /**
     * Extra key for the starting tab index (0 discovery, 1 orders, 2 account); the same key holds
     * the selected index in saved state.
     */
    public static final String STARTING_IDX = "startingindex";

    private Toolbar toolbar;
    /**
     * Set only between onResume and onPause, and null otherwise.
     */
    private Subscription authSub;
    private DrawerLayout drawerLayout;
    private HomeNavController navViewCtrl;
    private FrameLayout abContentFrame;
    private View toolbarScrim;

    /**
     * Builds the intent that opens this screen on a given tab; idx follows the primary drawer
     * order, so startIntent(ctx, 1) opens orders with its drawer item highlighted.
     */
    public static Intent startIntent(Context context, final int idx) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra(STARTING_IDX, idx);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // Setup Action Bar
        toolbar = (Toolbar) super.findViewById(R.id.home_toolbar);
        super.setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setHomeAsUpIndicator(R.drawable.burger_drawer_icon);
            ab.setDisplayHomeAsUpEnabled(true);
        }
        // Slot inside the toolbar where fragments can inflate custom content in place of the
        // title; see updateToolbarContent.
        abContentFrame = (FrameLayout) toolbar.findViewById(R.id.home_toolbar_content);
        toolbarScrim = super.findViewById(R.id.home_toolbar_scrim);

        // Setup Navigation Drawer
        drawerLayout = (DrawerLayout) super.findViewById(R.id.home_layout_drawer);
        View navViewRoot = super.findViewById(R.id.home_nav_root);
        // The controller reports clicks as view IDs, or as -1 when the already selected tab is
        // tapped again; both go to navSelected.
        navViewCtrl = new HomeNavController(navViewRoot, new HomeNavController.Callback() {
            @Override
            public void click(int id) {
                navSelected(id);
            }
        });

        // Setup Initial Fragment
        Bundle extras = super.getIntent().getExtras();
        // There are three start paths: restored state re-highlights the saved tab without adding a
        // fragment, an explicit STARTING_IDX extra opens that tab, and otherwise discovery is
        // shown.
        if (savedInstanceState != null) {
            // Recreated: the fragment manager restores the shown tab, and the drawer its selection.
            navViewCtrl.select(savedInstanceState.getInt(STARTING_IDX));
        } else if (extras != null && extras.containsKey(STARTING_IDX)) {
            // Indices follow HomeNavController's primary order; select(idx) runs afterwards so the
            // highlight and prevSelection match the fragment shown.
            final int idx = extras.getInt(STARTING_IDX);
            switch (idx) {
                case 0:
                    switchFragment(new DiscoveryFragment());
                    break;
                case 1:
                    switchFragment(new OrdersFragment());
                    break;
                case 2:
                    switchFragment(new AccountFragment());
                    break;
                default:
            }
            navViewCtrl.select(idx);

        } else {
            // Just display Discocery on init start.
            switchFragment(new DiscoveryFragment());
            navViewCtrl.select(0);

        }

        // Asks users if they want marketing pushes.
        if (!AccountPersist.getInstance().hasSeenMarketingPushDialog()) {

            // Counts each creation of this activity, recreations such as rotation included, until
            // the dialog has been seen.
            AccountPersist.getInstance().incrementOpenCount();

            // Once the count reaches 3, the flag is set before showing, so the dialog appears at
            // most once and later creations skip both the increment and this check.
            if (AccountPersist.getInstance().getOpenCount() >= 3) {

                AccountPersist.getInstance().setSeenMarketingPushDialog(true);

                new AlertDialog.Builder(this)
                        .setTitle("Fun! You’re Getting Notifications")
                        .setMessage("You’ll be notified when we have deals and promotions. Psst...you can always change your preference under 'My Account.'")
                        .setNegativeButton("Go to My Account", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens the account tab directly and highlights index 2; unlike
                                // the drawer path, no sign-up prompt is shown here.
                                switchFragment(new AccountFragment());
                                navViewCtrl.select(2);
                            }
                        })
                        .setPositiveButton("Cool!", null)
                        .show();

            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Register for changes in auth.
        authSub = AccountPersist.getInstance().getAuthChange()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1() {
                    @Override
                    public void call(Object isAuth) {
                        // Results are delivered on the main thread because they change drawer
                        // views; the emitted value is ignored and the header is rebuilt from the
                        // current customer.
                        navViewCtrl.prepareForShow(AccountPersist.getInstance().getCustomer());
                    }
                });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onResume, so no subscription outlives the foreground state and a fresh one
        // is made on each resume.
        if (authSub != null) {
            authSub.unsubscribe();
            authSub = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the launch key so that the restore branch in onCreate reads it back with
        // the same getInt.
        outState.putInt(STARTING_IDX, navViewCtrl.getSelected());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful return from login refreshes the drawer header at once; other request and
        // result codes only reach the superclass.
        if (requestCode == ActivityDirector.LOGIN && resultCode == RESULT_OK) {
            navViewCtrl.prepareForShow(AccountPersist.getInstance().getCustomer());
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles drawer clicks by view ID. The three primary IDs swap the tab fragment; the rest log
     * a click event with the metrics tracker and open a screen, link or dialog. Unknown IDs,
     * including -1 for a repeated tab tap, fall to default and only close the drawer.
     */
    final void navSelected(final int id) {
        switch (id) {
            case R.id.home_nav_restaurants:
                switchFragment(new DiscoveryFragment());
                break;
            case R.id.home_nav_my_orders:
                switchFragment(new OrdersFragment());
                break;
            case R.id.home_nav_my_account:
                switchFragment(new AccountFragment());
                // The account fragment is shown even when logged out, and the sign-up dialog then
                // sits on top of it.
                if (!AccountPersist.getInstance().isAuthenticated()) {
                    SignUpDialogFragment.showDialog(super.getSupportFragmentManager(),
                            "Edit your information. Manage your credit cards and addresses. Just need to log in or sign up!");
                }
                break;
            case R.id.home_nav_login_btn:
                Bloodhound.createEvent("CLICK", new Widget("SideNavLogin"));
                ActivityDirector.startLogin(this);
                break;
            case R.id.home_nav_signup_btn:
                Bloodhound.createEvent("CLICK", new Widget("SideNavSignUp"));
                ActivityDirector.startSignUp(this);
                break;
            case R.id.home_nav_logout_btn:
                Bloodhound.createEvent("CLICK", new Widget("SideNavLogout"));
                // Logout runs before the dialog appears; the dialog's Log in button starts the
                // login flow from this activity.
                AccountPersist.getInstance().logout();
                new AlertDialog.Builder(this)
                        .setTitle(null)
                        .setMessage("You've been logged out")
                        .setNeutralButton("Log in", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityDirector.startLogin(HomeActivity.this);
                            }
                        })
                        .setPositiveButton("Okie doke", null)
                        .show();
                break;
            case R.id.home_nav_faq:
                Bloodhound.createEvent("CLICK", new Widget("SideNavFAQ"));
                goToFAQ();
                break;
            case R.id.home_nav_help:
                Bloodhound.createEvent("CLICK", new Widget("SideNavHelp"));
                showHelpDialog();
                break;
            case R.id.home_nav_free_food:
                Bloodhound.createEvent("CLICK", new Widget("SideNavReferral"));
                showReferralDialog();
                break;
            case R.id.home_nav_become_driver:
                Bloodhound.createEvent("CLICK", new Widget("SideNavDriver"));
                goToDriverLandingPage();
                break;
            case R.id.home_legal_agreement:
                Bloodhound.createEvent("CLICK", new Widget("SideNavLegal"));
                goToLegalAgreements();
                break;
            default:
        }
        drawerLayout.closeDrawers();
    }

    private void showHelpDialog() {

        DialogFragment feedbackDialog = new FeedbackDialogFragment();
        feedbackDialog.show(super.getSupportFragmentManager(), "FeedbackDialogFragment");

    }

    private void goToFAQ() {
        Intent faqIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/faq"));
        super.startActivity(faqIntent);
    }

    private void showReferralDialog() {
        // Logged-in users get the share screen, which reads the current customer's referral
        // fields; others get a sign-up prompt instead.
        if(AccountPersist.getInstance().isAuthenticated()) {
            Intent referralIntent = new Intent(this, ShareReferralCodeActivity.class);
            super.startActivity(referralIntent);
        } else {
            SignUpDialogFragment.showDialog(super.getSupportFragmentManager(),
                    "You and your friends earn credit when they join with your referral code. Log in or sign up to start raking in the credit!");
        }
    }

    private void goToDriverLandingPage() {
        Intent driverIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://delivery.shop.example"));
        super.startActivity(driverIntent);
    }

    private void goToLegalAgreements() {
        Intent legalIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://policies.shop.example/"));
        super.startActivity(legalIntent);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button is the burger icon: the keyboard is hidden and the header is
                // refreshed from the current customer just before the drawer opens.
                AndroidUtil.hideKeyboard(this);
                navViewCtrl.prepareForShow(AccountPersist.getInstance().getCustomer());
                drawerLayout.openDrawer(GravityCompat.START);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        // Back unwinds in steps. An open drawer closes first; then any tab other than discovery
        // returns to discovery; only from discovery does default back handling run.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        } else if (navViewCtrl.getSelected() != 0) {
            // We'll show Discovery on back press. Not exit.
            navViewCtrl.select(0);
            switchFragment(new DiscoveryFragment());
        } else {
            super.onBackPressed();
        }
    }

    /*
     ** Navigation Control
     */

    public void replaceFragment(final BaseNavFragment redirectFragment) {
        // Public path for other screens to swap the content. It does not change the drawer
        // highlight, so the selected index can differ from the fragment shown.
        switchFragment(redirectFragment);
    }

    private void switchFragment(BaseNavFragment fragment) {
        FragmentManager fragmentManager = super.getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.home_content_frame, fragment);
        // Allowing state loss lets this run after state has been saved, as from dialog callbacks,
        // but the replacement can then be dropped if the activity is recreated.
        ft.commitAllowingStateLoss();

        // Starts metrics tracking for each fragment switched in.
        Bloodhound.createTrackingInit(fragment);
    }

    /*
     ** BaseUpdateToolbar implementation
     */

    @Override
    public void updateToolbarBackground(@DrawableRes int drawableId) {
        toolbar.setBackgroundResource(drawableId);
    }

    @Override
    public void updateToolbarColor(@ColorInt int color) {
        toolbar.setBackgroundColor(color);
    }

    @Override
    public View updateToolbarContent(@LayoutRes int viewId) {
        abContentFrame.removeAllViews();
        abContentFrame.setVisibility(View.VISIBLE);
        // Inflated with attachToRoot false so the frame's layout params apply, then added by hand.
        // The frame was cleared first, so it holds a single child, which is returned for the
        // caller to bind.
        View view = LayoutInflater.from(this).inflate(viewId, abContentFrame, false);
        abContentFrame.addView(view);
        return view;
    }

    @Override
    public void updateToolbarTitle(String title) {
        abContentFrame.removeAllViews();
        // Hiding the custom frame lets the standard title show again.
        abContentFrame.setVisibility(View.GONE);
        super.setTitle(title);
    }

    @Override
    public void setToolbarScrimVisible(boolean visible) {
        // GONE rather than INVISIBLE, so a hidden scrim takes no layout space.
        toolbarScrim.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
