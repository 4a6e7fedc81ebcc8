/*
 * Runs the app under Robolectric against a test backend to check the support email that Home's
 * help menu builds: a signed-up customer opens Home, taps help, picks the dialog's second entry,
 * and the resulting mail intent must carry their details and the app version.
 */
package com.velralor.android.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.velralor.android.StartApp;
import com.velralor.android.data.AuthDM;
import com.velralor.android.models.Customer;
import com.velralor.android.ui.home.HomeActivity;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Support by email from Home's help, for a signed-in returning user at 42 Main Street.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomerSupportUtilTest {
    /**
     * A class rule is set up once before the first test and torn down after the last, so the
     * backend is shared by the class.
     */
    @ClassRule
    public static final ExternalResource BACKEND = StartApp.backend();

    @Test
    public void homesHelpMailsSupportTheCustomerAndAddress() {
        StartApp.asOnThisHost();
        StartApp.returningUser();
        // toBlocking().first() waits for sign-up to finish, so the customer exists before Home
        // starts and its id is known for the body.
        final Customer pat = AuthDM.getInstance().signUp("pat@example.com", "password123", null).toBlocking().first().getCustomer();
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                HomeActivity.startIntent(RuntimeEnvironment.getApplication(), 1)).setup().get();

        home.findViewById(R.id.home_nav_help).performClick();
        // Runs what the click posted to the main looper, so the dialog fragment is added before it
        // is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        // Position 1 is the dialog's second entry, which the checks below expect to give the
        // general help subject.
        final DialogFragment help = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("FeedbackDialogFragment");
        ((AlertDialog) help.getDialog()).getListView().performItemClick(null, 1, 1);

        final Intent mail = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:"), mail.getData());
        assertEquals("help@foodapp.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("General Help & Support", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        final String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // Only the start and end of the body are pinned, so the Android version between them is
        // not checked.
        assertTrue(body, body.startsWith("\nCustomer Name: pat@example.com\nEmail: pat@example.com\nCustomer ID: " + pat.id
                + "\nCurrent Address: 42 Main Street\nAndroid version: "));
        assertTrue(body, body.endsWith("\nApp Version: 3.2.4"));
        assertFalse(body, body.contains("Order"));
    }
}
