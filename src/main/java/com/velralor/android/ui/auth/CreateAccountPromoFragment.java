/*
 * Screen in the account-creation flow where the user may enter an optional promo code. Once the
 * activity exists it makes the legal agreement's links clickable and fills the code field from
 * getCAA(). Every edit is then written back to getCAA(), and the continue button's label flips
 * between applying a code and continuing without one. Pressing Enter or Go on the field runs
 * validate(), which returns true here, and then calls goToNext().
 */
package com.velralor.android.ui.auth;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

public class CreateAccountPromoFragment extends CreateAccountFragment {

    private TextView legalAgreement;
    private EditText promoCodeText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_create_account_promo, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        legalAgreement = (TextView) super.getView().findViewById(R.id.create_account_legal_agreement);
        // LinkMovementMethod makes links inside the legal agreement text respond to taps.
        legalAgreement.setMovementMethod(LinkMovementMethod.getInstance());

        promoCodeText = (EditText) super.getView().findViewById(R.id.account_edit_text);
        // Seeds the field with the code getCAA() already holds, so an earlier entry reappears.
        promoCodeText.setText(super.getCAA().getPromoCode());
        promoCodeText.setOnEditorActionListener((v, actionId, event) -> {
            // Soft-keyboard actions arrive with a null event and are matched by actionId, while a
            // hardware Enter key is matched by its key code.
            if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_GO) {
                if (validate()) {
                    getCAA().goToNext();
                }
            }
            // Returns true for every editor action, including ones that matched neither check, so
            // the keyboard's default handling never runs for this field.
            return true;
        });

        promoCodeText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String promoCode = promoCodeText.getText().toString();
                getCAA().setPromoCode(promoCode);
                // An empty field, for example after deleting the last character, restores the
                // "continue without code" label.
                if (promoCode.length() != 0) {
                    getCAA().getContinueBtn().setText(R.string.apply_code);
                } else {
                    getCAA().getContinueBtn().setText(R.string.continue_without_code);
                }
            }
        });
    }
    @Override
    public String getContinueButtonText() {
        // Same label rule applied to the stored code: null or "" gives continue_without_code,
        // while "SAVE10" gives apply_code.
        return super.getCAA().getPromoCode() != null && super.getCAA().getPromoCode().length() > 0 ? super.getString(R.string.apply_code) : super.getString(R.string.continue_without_code);
    }
    @Override
    public boolean validate() {
        return true;
    }
}
