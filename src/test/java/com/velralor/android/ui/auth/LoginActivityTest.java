/*
 * Exercises LoginActivity against the backend with a customer created before each test. The
 * @Before method signs up a numbered email and logs out, then opens the activity with that email
 * already typed. logInWith fills in the password and presses the login button, after which the
 * tests wait either for an error dialog or for the activity to finish. Checks cover the server's
 * refusal message, a stored token after the right password, and the confirmation shown after the
 * reset button.
 */
package com.velralor.android.ui.auth;

import static com.velralor.android.StartApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.design.widget.TextInputLayout;
import android.widget.TextView;

import com.velralor.android.StartApp;
import com.velralor.android.data.AccountPersist;
import com.velralor.android.data.AuthDM;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Log-in and password reset of a customer who signed up earlier and signed out.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @ClassRule
    public static final ExternalResource BACKEND = StartApp.backend();
    private static int customers;
    private LoginActivity login;
    private String email;

    @Before
    public void openLogin() {
        StartApp.asOnThisHost();
        email = "lee" + ++customers + "@example.com";
        AuthDM.getInstance().signUp(email, "password123", null).toBlocking().first();
        // The account stays on the server while nothing stays signed in locally, so logging in
        // must go through the server.
        AccountPersist.getInstance().logout();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextInputLayout) login.findViewById(R.id.login_email_edit)).getEditText().setText(email);
    }

    private void logInWith(String password) {
        ((TextInputLayout) login.findViewById(R.id.login_password_edit)).getEditText().setText(password);
        login.findViewById(R.id.login_button).performClick();
    }

    @Test
    public void aWrongPasswordShowsTheServersMessageAndTheRightOneSignsIn() throws Exception {
        logInWith("wrong-password");
        // The error dialog appears only once the server has answered, so the test polls for it.
        until(() -> ShadowDialog.getLatestDialog() != null);
        final Dialog error = ShadowDialog.getLatestDialog();
        assertEquals("Invalid email or password", ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        error.dismiss();

        logInWith("password123");
        // A successful login finishes the activity; the result code and the stored customer and
        // token are checked after that.
        until(login::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(email, AccountPersist.getInstance().getCustomer().email);
        assertNotNull(AccountPersist.getInstance().getCustomer().token);
    }

    @Test
    public void forgotPasswordTellsTheResetWasSent() throws Exception {
        login.findViewById(R.id.login_forgot_password_btn).performClick();
        final String sent = login.getString(R.string.password_reset_sent);
        // The confirmation text appears after the reset request returns for the email already in
        // the field.
        until(() -> StartApp.visibleTexts(login).contains(sent));

        assertTrue(StartApp.visibleTexts(login).contains(sent));
    }
}
