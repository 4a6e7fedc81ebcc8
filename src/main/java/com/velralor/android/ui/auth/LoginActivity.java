/*
 * Email-and-password sign-in screen that also offers a password-reset request. signIn and
 * resetPassword first check that the needed fields are not blank, then subscribe to an AuthDM
 * observable on the main thread. showProgress disables both buttons while a request runs, and
 * hideProgress re-enables them when it ends. A successful sign-in saves the Customer, reports it
 * to analytics and finishes with RESULT_OK, while back and the up arrow finish with
 * RESULT_CANCELED. Sign-in failures appear in a dialog, and reset results appear in a snackbar.
 */
package com.velralor.android.ui.auth;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velralor.android.activities.BaseActivity;
import com.velralor.android.data.AccountPersist;
import com.velralor.android.data.AuthDM;
import com.velralor.android.models.Customer;
import com.velralor.android.models.Errors;
import com.velralor.android.pipboy.RetrofitError;
import com.velralor.android.responses.PasswordResetResponse;
import com.velralor.android.utilities.AnalyticsUtil;
import com.velralor.android.utilities.ErrorUtil;
import com.rey.material.widget.ProgressView;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

import java.util.ArrayList;

import rx.android.schedulers.AndroidSchedulers;

public class LoginActivity extends BaseActivity {
    private AutoCompleteTextView email;
    private EditText password;
    private ProgressView progressView;
    private Button logInButton;
    private Button forgotPasswordBtn;
    private TextInputLayout emailTextInputLayout;
    private TextInputLayout passwordTextInputLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        ActionBar ab = super.getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        emailTextInputLayout = (TextInputLayout)findViewById(R.id.login_email_edit);
        email = (AutoCompleteTextView) emailTextInputLayout.getEditText();
        email.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clears any blank-field error as soon as the user edits the email.
                emailTextInputLayout.setError(null);
            }
        });
        // The dropdown adapter starts with an empty list, so it suggests nothing unless entries
        // are added later.
        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(this,
                        android.R.layout.simple_dropdown_item_1line, new ArrayList<>());
        email.setAdapter(adapter);

        passwordTextInputLayout = (TextInputLayout) findViewById(R.id.login_password_edit);
        password = passwordTextInputLayout.getEditText();
        // Combining the text class with the password variation masks the typed characters.
        password.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                passwordTextInputLayout.setError(null);
            }
        });
        // Enter or Go on the password field submits the form just like the login button does.
        password.setOnEditorActionListener((v, actionId, event) -> {
            if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_GO) {
                signIn(v);
            }
            // Consuming every action keeps the keyboard from running its own default action.
            return true;
        });

        logInButton = (Button) findViewById(R.id.login_button);
        logInButton.setOnClickListener(view -> signIn(view));

        forgotPasswordBtn = (Button) findViewById(R.id.login_forgot_password_btn);
        forgotPasswordBtn.setOnClickListener(view -> resetPassword(view));

        progressView = (ProgressView) findViewById(R.id.login_progress_bar);
    }

    final void signIn(View view) {
        // Both fields are checked before returning, so each blank field shows its own error at the
        // same time.
        boolean canLogin = true;

        if (TextUtils.isEmpty(email.getText())) {
            canLogin = false;
            emailTextInputLayout.setError("Email can't be blank.");
        }

        if (TextUtils.isEmpty(password.getText())) {
            canLogin = false;
            passwordTextInputLayout.setError("Password can't be blank.");
        }

        if (canLogin) {
            // observeOn moves the callbacks onto the main thread so they can touch views, and
            // doOnTerminate hides progress on both success and error.
            AuthDM.getInstance().login(email.getText().toString(), password.getText().toString())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(this::showProgress)
                    .doOnTerminate(this::hideProgress)
                    .subscribe(o -> signInSuccessful(o), throwable -> {
                        // A failure while building the error dialog is reported through
                        // ErrorUtil.notify instead of propagating out of the subscriber.
                        try {
                            handleSignInError(throwable);
                        } catch (Exception e) {
                            ErrorUtil.notify("Error with sign in error handling", e);
                        }
                    });
        }
    }

    final void resetPassword(View view) {
        if (TextUtils.isEmpty(email.getText())) {
            emailTextInputLayout.setError("Email can't be blank.");
        } else {
            // A reset needs only the email, so the password field is not checked.
            AuthDM.getInstance().resetPassword(email.getText().toString())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(this::showProgress)
                    .doOnTerminate(this::hideProgress)
                    .subscribe(o -> showSnackBar(o), throwable -> {
                        try {
                            showSnackBar(throwable);
                        } catch (Exception e) {
                            ErrorUtil.notify("Error with password reset error handling", e);
                        }
                    });
        }
    }

    /**
     * The two overloads are picked by argument type: an error shows the failure text, and a
     * response shows the confirmation. Neither reads its argument's contents.
     */
    private void showSnackBar(Throwable throwable) {
        Snackbar.make(super.findViewById(android.R.id.content), getString(R.string.error_resetting_password), Snackbar.LENGTH_LONG).show();
    }

    private void showSnackBar(PasswordResetResponse passwordResetResponse) {
        Snackbar.make(super.findViewById(android.R.id.content), getString(R.string.password_reset_sent), Snackbar.LENGTH_LONG).show();
    }

    final void hideProgress() {
        logInButton.setEnabled(true);
        forgotPasswordBtn.setEnabled(true);
        progressView.setVisibility(View.GONE);
    }

    final void showProgress() {
        logInButton.setEnabled(false);
        forgotPasswordBtn.setEnabled(false);
        progressView.setVisibility(View.VISIBLE);
    }

    /**
     * The customer is saved and reported to analytics before the activity finishes, so the
     * caller's RESULT_OK comes after the account has been persisted.
     */
    final void signInSuccessful(final Customer customer) {
        AccountPersist.getInstance().save(customer);
        AnalyticsUtil.associateUser(this, customer);
        AnalyticsUtil.signIn(this, customer);
        super.setResult(Activity.RESULT_OK);
        super.finish();
    }

    private void handleSignInError(Throwable throwable) {
        logInButton.setEnabled(true);
        // This generic message remains for non-Retrofit errors and for Retrofit kinds other than
        // HTTP and NETWORK.
        String msg = getString(R.string.error_signing_in);
        if (throwable instanceof RetrofitError) {
            RetrofitError retroFitError = (RetrofitError) throwable;
            // For an HTTP failure, the response body is parsed as Errors. If parsing throws,
            // errors stays null and the generic server message is used; a body carrying error
            // "Invalid password" is shown exactly as sent.
            if (retroFitError.getKind() == RetrofitError.Kind.HTTP) {

                Errors errors = null;
                try {
                    errors = retroFitError.getBodyAs(Errors.class);
                } catch (Exception e) {
                }

                if (errors != null && errors.error != null) {
                    msg = errors.error;
                } else {
                    msg = getString(R.string.problems_with_server);
                }
            }

            // A NETWORK failure replaces the message with a prompt to check the connection
            // settings.
            if (retroFitError.getKind() == RetrofitError.Kind.NETWORK) {
                msg = getString(R.string.lost_connection_check_settings);
            }
        }
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.please_try_again))
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss()).show();
    }

    @Override
    public void onBackPressed() {
        // Leaving without signing in reports RESULT_CANCELED to the caller.
        super.setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        // The action bar's up arrow behaves like back, setting RESULT_CANCELED and finishing,
        // while every other item is passed to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                super.setResult(Activity.RESULT_CANCELED);
                super.finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }
}
