/*
 * Shows a two-button error alert whose message and integer code travel in the fragment's
 * arguments, so both survive the framework recreating the dialog. The static showDialog builds and
 * shows the fragment. onCreateDialog reads the arguments back, and each button hands the same code
 * to the hosting activity through AbortTryAgain. That shared code lets one activity tell apart
 * several operations that can fail.
 */
package com.velralor.android.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

public class ErrorAbortDialogFragment extends DialogFragment {

    private static final String ID = "EADF";
    private static final String MSG = "com.velralor.android.EADF.MSG";
    private static final String CODE = "com.velralor.android.EADF.CODE";

    /**
     * Callbacks the hosting activity must implement: the button handlers cast getActivity() to
     * this type, so a host that does not implement it makes a button tap throw ClassCastException.
     */
    public interface AbortTryAgain {
        void abort(int code);
        void tryAgain(int code);
    }

    public static void showDialog(FragmentManager fm, String msg, int code) {
        DialogFragment dialog = new ErrorAbortDialogFragment();
        Bundle args = new Bundle();
        args.putString(MSG, msg);
        args.putInt(CODE, code);
        dialog.setArguments(args);
        dialog.show(fm, ID);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String msg = super.getArguments().getString(MSG);
        builder.setTitle("Welp, Something Went Wrong")
               .setMessage(msg)
               .setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       AbortTryAgain ata = (AbortTryAgain)getActivity();
                       // The code is read from the arguments Bundle at click time rather than
                       // captured when the dialog is built.
                       ata.tryAgain(getArguments().getInt(CODE));
                   }
               })
               .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       AbortTryAgain ata = (AbortTryAgain)getActivity();
                       ata.abort(getArguments().getInt(CODE));
                   }
               });
        // Create the AlertDialog object and return it
        return builder.create();
    }

}
