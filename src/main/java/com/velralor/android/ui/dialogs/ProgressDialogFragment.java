/*
 * Shows a spinner dialog that the user cannot cancel, with its message taken from the MESSAGE
 * argument and its spinner tinted with the app's control_activated color. The color is resolved in
 * onCreateDialog and applied in the show listener, because the progress view is looked up only
 * after the dialog is shown and its layout exists.
 */
package com.velralor.android.ui.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.widget.ProgressBar;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

/**
 * A class for showing a modal progress bar.
 */
public class ProgressDialogFragment extends DialogFragment {
    public static final String MESSAGE = "MESSAGE";
    public static final String ID = "pdf";

    private static int colorFilter = Color.BLACK;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Blocks back-press and outside-tap dismissal at the fragment level. The dialog is also
        // set non-cancelable below, so closing it is left to the code that shows it.
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String msg = super.getArguments().getString(MESSAGE);
        final ProgressDialog dialog = new ProgressDialog(getActivity());

        colorFilter = ContextCompat.getColor(getContext(), R.color.control_activated);
        dialog.setMessage(msg);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                final ProgressBar progressBar = (ProgressBar) dialog.findViewById(android.R.id.progress);
                progressBar.getIndeterminateDrawable().setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
            }
        });

        return dialog;
    }
}
