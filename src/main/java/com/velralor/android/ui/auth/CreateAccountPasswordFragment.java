/*
 * Second page: a masked password field, filled in from the activity's stored password, with the
 * error cleared on typing and a keyboard action that behaves like Continue. validate stores the
 * text in the activity before checking it, so even a rejected password comes back when the page is
 * rebuilt. Eight characters is the minimum.
 */
package com.velralor.android.ui.auth;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

public class CreateAccountPasswordFragment extends CreateAccountFragment {

    private EditText passwordText;
    private TextInputLayout passwordTextInputLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_create_account_password, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        passwordTextInputLayout = (TextInputLayout) super.getView().findViewById(R.id.account_edit_text);
        passwordText = passwordTextInputLayout.getEditText();
        passwordText.setText(getCAA().getPassword());
        // Combining the text class with the password variation hides the typed characters.
        passwordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordText.setOnEditorActionListener((view, actionId, event) -> {
            if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_NEXT) {
                if (validate()) {
                    getCAA().goToNext();
                }
            }
            return true;
        });

        passwordText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                passwordTextInputLayout.setError(null);
            }
        });
    }

    @Override
    public String getContinueButtonText() {
        return super.getString(R.string.continue_button);
    }

    @Override
    public boolean validate() {
        String password = passwordText.getText().toString();
        // Stored before the check, so the activity always holds the latest text even when it is
        // too short.
        getCAA().setPassword(password);
        boolean result;
        // Length counts Java chars: "abc12345" (8) passes and "abc1234" (7) fails.
        if (password.length() < 8) {
            passwordTextInputLayout.setError(getString(R.string.password_error));
            result = false;
        } else {
            result = true;
        }
        return result;
    }
}
