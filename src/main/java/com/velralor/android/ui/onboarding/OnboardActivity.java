/*
 * Runs the onboarding screen: a three-page swipe pager of slides with a dot indicator, a login
 * button and a get-started button. Get started leads to sign-up with a promo code from the
 * launching intent, or to the address search. A successful login or sign-up also leads to the
 * address search. When the address search returns OK, onboarding is marked complete in StateDM,
 * discovery starts and this activity finishes.
 */
package com.velralor.android.ui.onboarding;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;

import com.velralor.android.activities.BaseActivity;
import com.velralor.android.data.AccountPersist;
import com.velralor.android.data.StateDM;
import com.velralor.android.fragments.ScreenSlideFragment;
import com.velralor.android.ui.location.SearchAddressActivity;
import com.velralor.android.ui.util.ActivityDirector;
import com.viewpagerindicator.CirclePageIndicator;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

public class OnboardActivity extends BaseActivity {
    public static final String PROMO_CODE = "promoCode";

    /**
     * Promo code from the launching intent; it is null when the extra was absent, which
     * startNextActivity treats the same as empty.
     */
    private String deepLinkCode;
    private View loginBtn;

    /**
     * A null code leaves the extra out, so onCreate then reads null into deepLinkCode.
     */
    public static Intent getStartIntent(Context context, String code) {
        final Intent intent = new Intent(context, OnboardActivity.class);
        if (code != null) {
            intent.putExtra(PROMO_CODE, code);
        }
        return intent;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboard);

        deepLinkCode = super.getIntent().getStringExtra(PROMO_CODE);

        ViewPager mPager = (ViewPager) findViewById(R.id.pager);
        PagerAdapter mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);

        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.titles);
        indicator.setViewPager(mPager);

        loginBtn = super.findViewById(R.id.onboard_login_btn);
        // Signed-in users get no login button; for everyone else it opens the login screen through
        // ActivityDirector.
        if (AccountPersist.getInstance().isAuthenticated()) {
            loginBtn.setVisibility(View.GONE);
        } else {
            loginBtn.setOnClickListener(v -> ActivityDirector.startLogin(OnboardActivity.this));
        }

        super.findViewById(R.id.get_started).setOnClickListener(view -> startNextActivity(view));
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only successful results are acted on; a cancelled login, sign-up or address search
        // leaves the user on the onboarding pages.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case ActivityDirector.LOGIN:
            case ActivityDirector.SIGNUP:
                // Once logged in or signed up, the login button is hidden and the address search
                // is started through this activity's startActivityForResult, so its result lands
                // back in this method.
                loginBtn.setVisibility(View.GONE);
                ActivityDirector.startSearchAddress(OnboardActivity.this, (intent, code) -> startActivityForResult(intent, code), SearchAddressActivity.SET_ADDRESS);
                break;
            case ActivityDirector.SEARCH_ADDRESS:
                // The onboarding flag is set before discovery starts, and finish takes onboarding
                // off the back stack.
                StateDM.getInstance().setCompletedOnboarding(true);
                ActivityDirector.startDiscoveryFresh(this);
                super.finish();
                break;
            }
        }
    }

    /**
     * Click handler for get started: an unauthenticated user with a non-empty promo code goes to
     * sign-up carrying that code; a signed-in user, or one without a code, goes to the address
     * search for a result.
     */
    public void startNextActivity(View view) {
        if (!AccountPersist.getInstance().isAuthenticated() && !TextUtils.isEmpty(deepLinkCode)) {
            ActivityDirector.startSignUp(OnboardActivity.this, deepLinkCode);
        } else {
            ActivityDirector.startSearchAddress(OnboardActivity.this, (intent, requestCode) -> startActivityForResult(intent, requestCode), SearchAddressActivity.SET_ADDRESS);
        }
    }

    @Override
    public String getPageType() {
        return "onboarding";
    }

    /**
     * Supplies one ScreenSlideFragment per page, each given the TITLE, MSG and PIC arguments for
     * its slide.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment f = new ScreenSlideFragment();
            Bundle args = new Bundle();
            // getCount limits positions to 0 through 2, so the pager never asks for the default
            // branch, which would leave the arguments empty.
            switch (position) {
            case 0:
                args.putString("TITLE", "Track Your Order");
                args.putString("MSG", "Know where your food is from the time you checkout to the time your delivery driver pulls up.");
                args.putInt("PIC", R.drawable.onboarding_tracker);
                break;
            case 1:
                args.putString("TITLE", "Order With Friends");
                args.putString("MSG", "Leave no hungry pal behind with Group Ordering. Everyone gets the dishes they want in one, easy order.");
                args.putInt("PIC", R.drawable.onboarding_group_order);
                break;
            case 2:
                args.putString("TITLE", "The Restaurants You Love");
                args.putString("MSG", "Whether your cravings lead you somewhere local, or to a beloved national favorite, we’ll deliver your town’s best eats.");
                args.putInt("PIC", R.drawable.onboarding_restaurants);
                break;
            default:
                break;
            }
            f.setArguments(args);
            return f;
        }

        @Override
        public int getCount() {
            return 3;
        }
    }
}
