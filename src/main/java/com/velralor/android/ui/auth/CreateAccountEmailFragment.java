/*
 * First page: an autocomplete email field, filled in from the activity's stored email. The field's
 * error clears as soon as the text changes, and a helper line names the promo code when the
 * arguments carry one. validate checks the address against a pattern and stores it in the activity
 * only when it matches. The keyboard's Enter or Next runs validate and then goToNext, the same as
 * the Continue button.
 */
package com.velralor.android.ui.auth;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

import java.util.ArrayList;

public class CreateAccountEmailFragment extends CreateAccountFragment {

    private AutoCompleteTextView emailText;
    private TextInputLayout emailTextInputLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_create_account_email, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Filling the field from the activity brings back the entered email when the pager
        // rebuilds this page.
        emailTextInputLayout = (TextInputLayout) super.getView().findViewById(R.id.account_edit_text);
        emailText = (AutoCompleteTextView) emailTextInputLayout.getEditText();
        emailText.setText(getCAA().getEmail());
        emailText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                emailTextInputLayout.setError(null);
            }
        });

        // The adapter starts with an empty list, so no suggestions appear unless items are added
        // to it.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this.getActivity(), android.R.layout.simple_dropdown_item_1line, new ArrayList<>());
        emailText.setAdapter(adapter);

        emailText.setOnEditorActionListener((view, actionId, event) -> {
            if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_NEXT) {
                if (validate()) {
                    getCAA().goToNext();
                }
            }

            // Returning true consumes every editor action, so the keyboard's default handling
            // never runs, even when validation fails.
            return true;
        });

        // "promoCode" is the same key as CreateAccountActivity.PROMO_CODE; when it is missing or
        // empty, the helper text keeps its layout default.
        String signUpCode = super.getArguments().getString("promoCode");
        if (!TextUtils.isEmpty(signUpCode)) {
            TextView accountHelperText = (TextView) super.getView().findViewById(R.id.account_helper_text);
            accountHelperText.setVisibility(View.VISIBLE);
            accountHelperText.setText(getString(R.string.promo_code_used) + " " + signUpCode);
        }
    }

    @Override
    public String getContinueButtonText() {
        return super.getResources().getString(R.string.continue_button);
    }

    @Override
    public boolean validate() {
        String email = emailText.getText().toString();
        boolean result;
        if (email.matches("(?i)\\A[a-z0-9._%+-]+@[a-z0-9._%+-]+\\.[a-z0-9._%+-]+\\Z")) {
            getCAA().setEmail(email);
            result = true;
        } else {
            emailTextInputLayout.setError(getString(R.string.not_valid_email));
            result = false;
        }
        return result;
    }
}
