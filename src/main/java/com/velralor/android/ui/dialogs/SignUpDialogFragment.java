/*
 * Asks a user without an account to sign up or log in, with a caller-supplied message carried in
 * the fragment arguments. showDialog packages the message and shows the fragment under a fixed
 * tag. onCreateDialog builds the alert: the two action buttons hand off to ActivityDirector to
 * start the matching screen, while the neutral button only dismisses.
 */
package com.velralor.android.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.velralor.android.ui.util.ActivityDirector;

public class SignUpDialogFragment extends DialogFragment {
    private static final String ID = "SUDF";
    private static final String MSG = "com.velralor.android.SUDF.MSG";

    public static void showDialog(FragmentManager fm, String msg) {
        DialogFragment dialog = new SignUpDialogFragment();
        Bundle args = new Bundle();
        args.putString(MSG, msg);
        dialog.setArguments(args);
        dialog.show(fm, ID);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String msg = super.getArguments().getString(MSG);
        builder.setTitle("Account Needed").setMessage(msg).setPositiveButton("Sign Up", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // getActivity() is read when the button is tapped, so it is whichever activity
                // hosts the fragment at that moment.
                ActivityDirector.startSignUp(getActivity());
            }
        }).setNegativeButton("Log in", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ActivityDirector.startLogin(getActivity());
            }
        }).setNeutralButton("Nevermind", null);
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
