/*
 * Runs a three-page sign-up flow in a ViewPager: the email, password and promo pages validate
 * their own input and store it in this activity's email, password and promoCode fields through the
 * setters. Both the shared Continue button and each page's keyboard action call goToNext. goToNext
 * moves forward one page, or on the last page calls signUp. signUp sends the collected fields
 * through AuthDM and passes the result to onSignUpResponse or handleSignUpErrors on the main
 * thread. Back moves one page back and leaves with RESULT_CANCELED only from the first page; a
 * successful sign-up ends with RESULT_OK, sometimes after a credit screen.
 */
package com.velralor.android.ui.auth;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.analytics.HitBuilders;
import com.velralor.android.activities.BaseActivity;
import com.velralor.android.data.AuthDM;
import com.velralor.android.models.Credit;
import com.velralor.android.models.Customer;
import com.velralor.android.models.Errors;
import com.velralor.android.pipboy.RetrofitError;
import com.velralor.android.pipboy.util.AndroidUtil;
import com.velralor.android.responses.CustomerResponse;
import com.velralor.android.ui.util.ActivityDirector;
import com.velralor.android.utilities.AnalyticsUtil;
import com.velralor.android.utilities.ErrorUtil;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

import java.util.List;
import java.util.Map;

import rx.android.schedulers.AndroidSchedulers;

public class CreateAccountActivity extends BaseActivity {

    private ViewPager pager;
    /**
     * Set by the pages' validate calls and read by signUp; stays null until the page that sets it
     * has validated.
     */
    private String email;
    private String password;
    /**
     * Starts from the launching intent's PROMO_CODE extra and is null when that extra is missing;
     * the adapter copies it into each page's arguments when it creates the page.
     */
    private String promoCode;

    /**
     * Used both as the intent extra key and as the fragment argument key for the promo code.
     */
    public static final String PROMO_CODE = "promoCode";
    private Button continueBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_account);

        ActionBar actionbar = super.getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
        }

        pager = (ViewPager) findViewById(R.id.account_pager);
        // The adapter builds every page, and the pages read and write the shared fields through
        // getCAA.
        pager.setAdapter(new ScreenSlidePagerAdapter(getSupportFragmentManager()));

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Relabels the shared button for whichever page is now showing; continueBtn is
                // assigned later in this method, before any page change the user can make.
                continueBtn.setText(CreateAccountActivity.this.getCurrentFragment().getContinueButtonText());
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // With no extras, promoCode keeps its null default and the pages show no promo helper
        // text.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            promoCode = extras.getString(PROMO_CODE);
        }

        continueBtn = (Button) super.findViewById(R.id.account_continue_button);
        // Advances only when the visible page accepts its input; on failure validate has already
        // shown an error on that page's field.
        continueBtn.setOnClickListener(v -> {
            CreateAccountFragment page = getCurrentFragment();
            if (page.validate()) {
                goToNext();
            }
        });
    }

    /**
     * Finds the visible page by the "idx" argument that getItem stores, not by list position.
     * FragmentStatePagerAdapter keeps neighbouring pages alive, and the manager's list can hold
     * null entries, so list order says nothing about the current page. Throws if no attached
     * fragment carries the current index.
     */
    private CreateAccountFragment getCurrentFragment() {
        for (Fragment f : super.getSupportFragmentManager().getFragments()) {
            if (f != null && f.getArguments() != null) {
                if (f.getArguments().getInt("idx") == pager.getCurrentItem()) {
                    return (CreateAccountFragment) f;
                }
            }
        }
        throw new IllegalArgumentException("Can't get fragment for current position, why are you doing this to me");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The action bar Up arrow runs onBackPressed, so it steps back one page instead of
            // leaving the activity.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    public String getPromoCode() {
        return promoCode;
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Builds a new page on every call. The adapter can destroy a page and ask for it again
            // later, and the new instance gets the same "idx". Any position outside 0 to 2 throws.
            Fragment fragment;
            switch (position) {
                case 0:
                    fragment = new CreateAccountEmailFragment();
                    break;

                case 1:
                    fragment = new CreateAccountPasswordFragment();
                    break;

                case 2:
                    fragment = new CreateAccountPromoFragment();
                    break;
                default:
                    throw new IllegalArgumentException("Great scott! Invalid index for pager");
            }

            Bundle bundle = new Bundle();
            bundle.putInt("idx", position);

            // The promo code is captured when the page is created, so a later setPromoCode reaches
            // only pages created after that call.
            if (promoCode != null) {
                bundle.putString(PROMO_CODE, promoCode);
            }

            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public int getCount() {
            // Must match the cases in getItem and the last index 2 that goToNext and onBackPressed
            // depend on.
            return 3;
        }
    }

    @Override
    public void onBackPressed() {
        // Page 0 cancels and closes the activity, and pages 1 and 2 go back one page; no other
        // position exists with three pages.
        int position = pager.getCurrentItem();
        switch (position) {
            case 0:
                super.setResult(RESULT_CANCELED);
                super.onBackPressed();
                break;
            case 1:
                pager.setCurrentItem(0);
                break;
            case 2:
                pager.setCurrentItem(1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the credit received screen
        if (requestCode == ActivityDirector.CREDIT) {
            // The credit screen opens only after the account exists, so any result it returns
            // closes this flow as a success.
            super.setResult(RESULT_OK);
            super.finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public Button getContinueBtn() {
        return continueBtn;
    }

    /**
     * Called after a page validates; for example, from page 1 it shows page 2, and from page 2 it
     * submits.
     */
    public void goToNext() {
        int position = pager.getCurrentItem();
        if (position < 2) {
            pager.setCurrentItem(position + 1);
        } else {
            signUp();
        }
    }

// -------------------- Sign up logic --------------------

    private void signUp() {
        // Hides the keyboard before the progress dialog appears.
        AndroidUtil.hideKeyboard(this);
        // doOnSubscribe disables the button so a second tap cannot submit twice, and doOnTerminate
        // hides the progress dialog after both success and error. Only the error path enables the
        // button again, because success either finishes or opens the credit screen.
        AuthDM.getInstance().signUp(email, password, promoCode)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(() -> {
                    continueBtn.setEnabled(false);
                    super.showProgressDialog("Creating account...");
                })
                .doOnTerminate(() -> {
                    super.hideProgressDialog();
                })
                .subscribe(this::onSignUpResponse, this::handleSignUpErrors);
    }

    /**
     * Links the new customer to analytics and sends an account/create event. Then it either opens
     * the credit screen, whose result returns through onActivityResult with
     * ActivityDirector.CREDIT, or closes with RESULT_OK.
     */
    final void onSignUpResponse(CustomerResponse customerResponse) {

        Customer customer = customerResponse.getCustomer();
        Credit credit = customerResponse.getCredit();

        AnalyticsUtil.associateUser(this, customer);
        AnalyticsUtil.userSignUp(this, customer);

        // The label marks sign-ups that carried any promo code, whether or not the code was
        // accepted.
        String label = "signup";
        if (promoCode != null) {
            label = "newbie code signup";
        }

        AnalyticsUtil.getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("account")
                .setAction("create")
                .setLabel(label).build());

        // Both conditions must hold: an applied credit of amount 0 skips the credit screen and
        // closes directly.
        if (credit.isApplied() && credit.getAmount() > 0) {
            ActivityDirector.startCreditReceived(this, customerResponse.getCredit());
        } else {
            super.setResult(RESULT_OK);
            super.finish();
        }
    }

    /**
     * Joins the server's field errors into one dialog message in a fixed key order, whatever the
     * map order. For example, {"email":["is taken"],"password":["is too short"]} gives "Email is
     * taken \nPassword is too short \n". A key with an empty list still adds its newline.
     */
    final void handleSignUpErrors(Throwable error) {
        continueBtn.setEnabled(true);
        StringBuilder errorMessage = new StringBuilder();
        if (error instanceof RetrofitError) {

            RetrofitError retroFitError = (RetrofitError) error;

            if (retroFitError.getKind() == RetrofitError.Kind.HTTP) {

                Errors errors = null;
                // If the body can't be parsed, errors stays null and the generic message below is
                // used.
                try {
                    errors = retroFitError.getBodyAs(Errors.class);
                } catch (Exception ex) {
                }

                if (errors != null && errors.errors != null) {

                    Map<String, List<String>> allErrors = errors.errors;

                    /** We've Promo Codes in separate tab so be ready to handle this error */
                    if (allErrors.get("signUpReferralCode") != null) {
                        List<String> promoCodeErrors = allErrors.get("signUpReferralCode");
                        for (int i = 0; i < promoCodeErrors.size(); i++) {
                            String errorString = promoCodeErrors.get(i);
                            errorMessage.append("Code ").append(errorString).append(" ");
                        }
                        errorMessage.append("\n");
                    }

                    if (allErrors.get("base") != null) {
                        List<String> listOfbaseErrors = allErrors.get("base");
                        for (int i = 0; i < listOfbaseErrors.size(); i++) {
                            String errorString = listOfbaseErrors.get(i);
                            errorMessage.append(errorString).append(" ");
                        }
                        errorMessage.append("\n");
                    }

                    if (allErrors.get("phone") != null) {
                        List<String> errorsAboutPhone = allErrors.get("phone");
                        for (int i = 0; i < errorsAboutPhone.size(); i++) {
                            String errorString = errorsAboutPhone.get(i);
                            errorMessage.append("Phone ").append(errorString).append(" ");
                        }
                        errorMessage.append("\n");
                    }
                    if (allErrors.get("email") != null) {
                        List<String> errorsAboutEmail = allErrors.get("email");
                        for (int i = 0; i < errorsAboutEmail.size(); i++) {
                            String errorString = errorsAboutEmail.get(i);
                            errorMessage.append("Email ").append(errorString).append(" ");
                        }
                        errorMessage.append("\n");
                    }

                    if (allErrors.get("password") != null) {
                        List<String> passwordErrors = allErrors.get("password");
                        for (int i = 0; i < passwordErrors.size(); i++) {
                            String errorString = passwordErrors.get(i);
                            errorMessage.append("Password ").append(errorString).append(" ");
                        }
                        errorMessage.append("\n");
                    }

                    // The device and referral keys each add a fixed string resource, ignoring the
                    // messages in their lists and adding no newline.
                    if (allErrors.get("device") != null) {
                        errorMessage.append(getString(R.string.only_for_new_users));
                    }

                    if (allErrors.get("referral") != null) {
                        errorMessage.append(getString(R.string.invalid_code));
                    }
                }
            } else if (retroFitError.getKind() == RetrofitError.Kind.NETWORK) {
                errorMessage.append("Sorry, we're having trouble talking to our servers. Check your Internet connection and try again.");
            }
        }

        // When no text was built, for a non-Retrofit error, an unparsed body or only unknown keys,
        // shows the generic text and reports the error. Errors that produced a message are not
        // reported.
        if (errorMessage.length() == 0) {
            errorMessage.append(getString(R.string.something_went_wrong));
            ErrorUtil.notify("Error on customer sign up", error);
        }

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.please_try_again))
                .setMessage(errorMessage.toString())
                .setNegativeButton("Close", (dialog, which) -> dialog.dismiss())
                .show();
    }

    @Override
    public String getPageType() {
        return "signup";
    }
}
