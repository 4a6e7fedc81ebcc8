/*
 * Builds the password prompt used by CheckoutConfirmationActivity, reusing the account-creation
 * password layout with its helper text hidden. The Set button's handler is attached in onShow, so
 * an entry that is too short keeps the dialog open with an error. A valid entry is handed to the
 * host activity's onPasswordSet before the dialog is dismissed.
 */
package com.velralor.android.ui.checkout;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

public class SetPasswordDialog extends DialogFragment {

  private TextInputLayout passwordLayout;

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    View view = View.inflate(getActivity(), R.layout.fragment_create_account_password, null);
    view.findViewById(R.id.account_helper_text).setVisibility(View.GONE);
    passwordLayout = (TextInputLayout) view.findViewById(R.id.account_edit_text);
    passwordLayout.getEditText().addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // Any edit clears the shown error, so it stays visible only until the user changes the
        // text.
        passwordLayout.setError(null);
      }

      @Override
      public void afterTextChanged(Editable editable) {

      }
    });

    // Null listeners give buttons that dismiss on click. Set's handler is replaced in onShow
    // below, while Nevermind keeps that default and simply closes the dialog.
    final AlertDialog dialog = new AlertDialog.Builder(getActivity())
        .setView(view)
        .setPositiveButton("Set", null)
        .setNegativeButton("Nevermind", null)
        .create();

    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface diag) {
        // The AlertDialog's buttons are fetched only after it is shown, which is why their colours
        // and the Set handler are applied here.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .setTextColor(ContextCompat.getColor(getContext(), R.color.control_activated));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            .setTextColor(ContextCompat.getColor(getContext(), R.color.control_activated));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            final String password = passwordLayout.getEditText().getText().toString();
            // Entries shorter than 8 characters, including an empty one, are rejected in place.
            // For example, a 7-character entry shows password_error and leaves the dialog open.
            if (password.length() < 8) {
              passwordLayout.setError(getString(R.string.password_error));
            } else {
              ((CheckoutConfirmationActivity) getActivity()).onPasswordSet(passwordLayout.getEditText().getText().toString());
              dialog.dismiss();
            }
          }
        });
      }
    });

    return dialog;
  }
}
