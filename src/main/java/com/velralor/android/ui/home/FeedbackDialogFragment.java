/*
 * Builds a two-choice feedback dialog. The first choice records a click event and opens this app's
 * store listing, falling back to the web page when no app can open the market link. The second
 * choice records a click event and starts a support email through CustomerSupportUtil.
 */
package com.velralor.android.ui.home;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.velronor.metrics.bloodhound.Bloodhound;
import com.velronor.metrics.bloodhound.data.Widget;
import com.velralor.android.utilities.CustomerSupportUtil;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

public class FeedbackDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.feedback)
                .setItems(R.array.feedback_options, (dialog, which) -> {
                    // which is the index into the feedback_options array, so these cases must
                    // follow that array's order; any other index does nothing.
                    switch (which) {
                        case 0:
                            Bloodhound.createEvent("CLICK", new Widget("RateOnPlayStore"));
                            rateOnPlayStore();
                            break;
                        case 1:
                            Bloodhound.createEvent("CLICK", new Widget("EmailSupport"));
                            CustomerSupportUtil.emailSupport(getActivity(), null, null);
                            break;
                    }
                })
                .setPositiveButton(R.string.cancel, null);
        return builder.create();
    }

    private void rateOnPlayStore() {
        // The market scheme targets an installed store app, using this app's package name as the
        // listing id.
        Uri marketUri = Uri.parse("market://details?id=" + super.getActivity().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, marketUri);

        try {
            super.startActivity(goToMarket);

        } catch (ActivityNotFoundException e) {
            // If we couldn't find the play store,
            // fall back to going to the main http version.
            super.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id="
                            + getActivity().getPackageName())));
        }
    }
}
