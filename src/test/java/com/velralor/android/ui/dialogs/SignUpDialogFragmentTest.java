/*
 * Drives Home as a guest so that tapping My Account raises the "Account Needed" alert, then checks
 * where each of its two buttons leads. The askForAccount helper reopens the alert before each
 * check, so the negative and positive buttons are each pressed on their own fresh dialog. Each
 * press is expected to start an activity for result: LoginActivity with request code 1, and
 * CreateAccountActivity with request code 4.
 */
package com.velralor.android.ui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.velralor.android.StartApp;
import com.velralor.android.ui.auth.CreateAccountActivity;
import com.velralor.android.ui.auth.LoginActivity;
import com.velralor.android.ui.home.HomeActivity;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * A guest opening My Account is asked for an account and goes on to log in or sign up.
 */
@RunWith(RobolectricTestRunner.class)
public class SignUpDialogFragmentTest {
    /**
     * A JUnit class rule, so the resource from StartApp.backend() is set up once around the whole
     * class rather than around each test.
     */
    @ClassRule
    public static final ExternalResource BACKEND = StartApp.backend();

    /**
     * Opens the account prompt from Home's drawer and returns it. It fails the test if the newest
     * dialog is not the one reading "Account Needed".
     */
    private static AlertDialog askForAccount(HomeActivity home) {
        home.findViewById(R.id.home_nav_restaurants).performClick();
        home.findViewById(R.id.home_nav_my_account).performClick();
        // Runs the work queued on the main looper, so the dialog raised by the click exists before
        // the latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(StartApp.find(dialog.getWindow().getDecorView(), "Account Needed"));
        // The cast is needed because getButton on the support AlertDialog is what the test
        // presses; any other dialog type would throw here.
        return (AlertDialog) dialog;
    }

    @Test
    public void myAccountAsAGuestLeadsToLogInOrSignUp() {
        StartApp.asOnThisHost();
        StartApp.returningUser();
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        askForAccount(home).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // This takes the recorded start off the list, so the read after the positive button
        // returns that button's start and not the login one again.
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1, started.requestCode);

        // The alert is raised a second time because pressing the negative button dismissed the
        // first one.
        askForAccount(home).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(CreateAccountActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(4, started.requestCode);
    }
}
