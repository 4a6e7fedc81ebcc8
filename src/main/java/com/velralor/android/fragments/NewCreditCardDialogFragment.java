/*
 * Collects a new card in an alert dialog and hands it to an OnCreditCardAddedListener. create
 * packs an optional existing card and the saved-card option into arguments. onCreateDialog builds
 * the form, fills month and year spinners, prefills fields from those arguments, and replaces the
 * positive button's click handling once the dialog shows. positivePressed reads every field into a
 * fresh NewCreditCard, picks a brand by number pattern and runs validateFields; only a valid form
 * lets the listener be called and the dialog close.
 */
package com.velralor.android.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import com.velralor.android.interfaces.OnCreditCardAddedListener;
import com.velralor.android.models.NewCreditCard;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;

public class NewCreditCardDialogFragment extends DialogFragment {

    /**
     * String.matches needs the whole number to match, so these accept 13 or 16 digits after a
     * leading 4, 16 digits for 51 to 55 or 6011, and 15 digits for 34 or 37.
     */
    public static final String VISA_REGEX = "^4([0-9]{12}|[0-9]{15})";
    public static final String MC_REGEX = "^5[1-5][0-9]{14}$";
    public static final String DISC_REGEX = "^6011[0-9]{12}$";
    public static final String AMEX_REGEX = "^3[47][0-9]{13}$";

    private OnCreditCardAddedListener mCreditCardAddedListener;
    private NewCreditCard mNewCreditCard;

    /**
     * Spinner positions 0 to 11; a month is stored as its position plus one, e.g. Mar at index 2
     * becomes 3.
     */
    private final List<String> months = Arrays.asList("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec");

    public static NewCreditCardDialogFragment create(NewCreditCard newCard, boolean showSavedCardSwitch) {
        NewCreditCardDialogFragment fragment = new NewCreditCardDialogFragment();

        Bundle args = new Bundle();

        args.putBoolean("accepts_saved_cards", showSavedCardSwitch);

        // save_card is written only with a card, so without one the switch defaults to checked in
        // onCreateDialog.
        if (newCard != null) {
            args.putString("first_name", newCard.firstName);
            args.putString("last_name", newCard.lastName);
            args.putString("number", newCard.number);
            args.putString("cvv_number", newCard.cvvNumber);
            args.putString("expiration_month", newCard.expirationMonth);
            args.putString("expiration_year", newCard.expirationYear);
            args.putBoolean("save_card", newCard.saveCard);
        }

        fragment.setArguments(args);

        return fragment;
    }

    public void setCreditCardAddedListener(OnCreditCardAddedListener creditCardAddedListener) {
        mCreditCardAddedListener = creditCardAddedListener;
    }

    private void creditCardAdded() {
        if (mCreditCardAddedListener != null) {
            mCreditCardAddedListener.creditCardAdded(mNewCreditCard);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DateTime date = new DateTime();
        final View view = View.inflate(getActivity(), R.layout.fragment_checkout_payment_new_card, null);
        final ArrayList<String> years = new ArrayList<>(15);

        // Year choices are the current year and the 14 after it.
        for (int i=0, year=date.getYear(); i<15; i++, year++) {
            years.add(Integer.toString(year));
        }

        final EditText firstName = (EditText) view.findViewById(R.id.first_name);
        final EditText lastName = (EditText) view.findViewById(R.id.last_name);
        final EditText number = (EditText) view.findViewById(R.id.credit_card_number);
        final EditText cvvNumber = (EditText) view.findViewById(R.id.credit_card_cvv);
        final Spinner monthSpinner = (Spinner) view.findViewById(R.id.month);
        final Spinner yearSpinner = (Spinner) view.findViewById(R.id.year);
        final Switch saveCard = (Switch) view.findViewById(R.id.save_card);

        monthSpinner.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, months));
        yearSpinner.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, years));

        Bundle args = getArguments();

        if (args != null) {
            if (args.containsKey("first_name")) {
                firstName.setText(args.getString("first_name"));
            }

            if (args.containsKey("last_name")) {
                lastName.setText(args.getString("last_name"));
            }

            if (args.containsKey("number")) {
                number.setText(args.getString("number"));
            }

            if (args.containsKey("cvv_number")) {
                cvvNumber.setText(args.getString("cvv_number"));
            }

            if (args.containsKey("expiration_month")) {
                // Stored months run 1 to 12, so 3 selects index 2, Mar.
                monthSpinner.setSelection(Integer.parseInt(args.getString("expiration_month")) - 1);
            }

            if (args.containsKey("expiration_year")) {
                // The year is found by its text, so it must be in the generated list to be
                // selected.
                yearSpinner.setSelection(years.indexOf(args.getString("expiration_year")));
            }

            if (args.containsKey("save_card")) {
                saveCard.setChecked(args.getBoolean("save_card"));
            } else {
                saveCard.setChecked(true);
            }

            // Without accepts_saved_cards the switch is hidden and forced off, overriding any
            // saved value.
            if (!args.getBoolean("accepts_saved_cards", false)) {
                saveCard.setVisibility(View.GONE);
                saveCard.setChecked(false);
            }
        }

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.new_credit_card))
                .setView(view)
                .setPositiveButton(getString(R.string.add_credit_card), null)
                .create();

        // Replace the default click handling so the dialog stays open while validation fails.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // getButton returns the button only after the dialog is shown, which is why this
                // runs in onShow.
                Button positive = dialog.getButton(Dialog.BUTTON_POSITIVE);

                positive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        positivePressed(dialog, view);
                    }
                });
            }
        });

        firstName.requestFocus();
        // Opens the keyboard with the dialog so typing can start in the first name field.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return dialog;
    }

    private void positivePressed(AlertDialog dialog, View view) {
        // A new object on every press, so a failed attempt leaves no partial card for the next
        // one.
        mNewCreditCard = new NewCreditCard();

        final EditText firstName = (EditText) view.findViewById(R.id.first_name);
        mNewCreditCard.firstName = firstName.getText().toString();

        final EditText lastName = (EditText) view.findViewById(R.id.last_name);
        mNewCreditCard.lastName = lastName.getText().toString();

        final EditText creditCardNumber = (EditText) view.findViewById(R.id.credit_card_number);
        mNewCreditCard.number = creditCardNumber.getText().toString();

        final EditText creditCardCvv = (EditText) view.findViewById(R.id.credit_card_cvv);
        mNewCreditCard.cvvNumber = creditCardCvv.getText().toString();

        final Spinner month = (Spinner) view.findViewById(R.id.month);
        // Turns the selected month back into 1 to 12, e.g. Dec gives 12.
        mNewCreditCard.expirationMonth = String.valueOf(months.indexOf(month.getSelectedItem()) + 1);

        final Spinner year = (Spinner) view.findViewById(R.id.year);
        mNewCreditCard.expirationYear = (String) year.getSelectedItem();

        Switch saveCard = (Switch) view.findViewById(R.id.save_card);
        mNewCreditCard.saveCard = saveCard.isChecked();

        // brand is null for a number matching no pattern; validateFields does not check it.
        if (mNewCreditCard.number.matches(AMEX_REGEX)) {
            mNewCreditCard.brand = "American Express";
        } else if (mNewCreditCard.number.matches(DISC_REGEX)) {
            mNewCreditCard.brand = "Discover";
        } else if (mNewCreditCard.number.matches(MC_REGEX)) {
            mNewCreditCard.brand = "Master Card";
        } else if (mNewCreditCard.number.matches(VISA_REGEX)) {
            mNewCreditCard.brand = "Visa";
        } else {
            mNewCreditCard.brand = null;
        }

        // The listener is called before dismissing, and the keyboard is hidden first so it does
        // not stay up after the dialog closes.
        if (validateFields(firstName, lastName, creditCardNumber, creditCardCvv)) {
            creditCardAdded();
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            dialog.dismiss();
        }
    }

    /**
     * All checks run, so every bad field shows its error. Each failure overwrites focusView, so
     * focus lands on the last failing field in the order first name, last name, number, CVV.
     */
    private boolean validateFields(final EditText firstName, final EditText lastName, final EditText creditCardNumber, final EditText creditCardCvv) {
        boolean valid = true;
        View focusView = null;

        if (TextUtils.isEmpty(firstName.getText())) {
            firstName.setError(getString(R.string.cannot_be_empty));
            focusView = firstName;
            valid = false;
        }

        if (TextUtils.isEmpty(lastName.getText())) {
            lastName.setError(getString(R.string.cannot_be_empty));
            focusView = lastName;
            valid = false;
        }

        if (TextUtils.isEmpty(creditCardNumber.getText())) {
            creditCardNumber.setError(getString(R.string.cannot_be_empty));
            focusView = creditCardNumber;
            valid = false;
        }

        String creditCardNumberString = creditCardNumber.getText().toString();
        String creditCardCvvString = creditCardCvv.getText().toString();

        // Defaults fit 16-digit cards with 3-digit codes; an Amex number, 15 digits from 34 or 37,
        // expects a 4-digit code instead.
        int cardNumberLength = 16;
        int cvvNumberLength = 3;

        if (creditCardNumberString.matches(AMEX_REGEX)) {
            cardNumberLength = 15;
            cvvNumberLength = 4;
        }

        // For a number not matching the Amex pattern, 17 digits gives card_too_long and 15 gives
        // card_too_short.
        if (creditCardNumberString.length() > cardNumberLength) {
            creditCardNumber.setError(getString(R.string.card_too_long));
            focusView = creditCardNumber;
            valid = false;
        } else if (creditCardNumberString.length() < cardNumberLength) {
            creditCardNumber.setError(getString(R.string.card_too_short));
            focusView = creditCardNumber;
            valid = false;
        }

        if (creditCardCvvString.length() > cvvNumberLength) {
            creditCardCvv.setError(getString(R.string.cvv_too_long));
            focusView = creditCardCvv;
            valid = false;
        } else if (creditCardCvvString.length() < cvvNumberLength) {
            creditCardCvv.setError(getString(R.string.cvv_too_short));
            focusView = creditCardCvv;
            valid = false;
        }

        // Runs after the length check, so an empty code ends with the cannot_be_empty error
        // replacing cvv_too_short.
        if (TextUtils.isEmpty(creditCardCvv.getText())) {
            creditCardCvv.setError(getString(R.string.cannot_be_empty));
            focusView = creditCardCvv;
            valid = false;
        }

        DateTime dateTime = new DateTime();
        // Reads the card built in positivePressed, so this must run after those fields are filled.
        int month = Integer.parseInt(mNewCreditCard.expirationMonth);

        // Only the current year with an earlier month fails, e.g. month 4 when the current month
        // is 5; this failure shows a toast and moves no focus.
        if (mNewCreditCard.expirationYear.equals(String.valueOf(dateTime.getYear()))
                && month < dateTime.getMonthOfYear()) {

            Toast.makeText(getActivity(), getString(R.string.credit_card_expiration_in_future), Toast.LENGTH_LONG).show();
            valid = false;
        }

        if (focusView != null) {
            focusView.requestFocus();
        }

        return valid;
    }
}
