/*
 * Base for the sign-up pages: getCAA casts the host activity, so these pages work only inside
 * CreateAccountActivity, and each subclass supplies its button label and validation.
 */
package com.velralor.android.ui.auth;

import android.support.v4.app.Fragment;

public abstract class CreateAccountFragment extends Fragment {

    protected CreateAccountActivity getCAA() {
        return ((CreateAccountActivity)super.getActivity());
    }

    public abstract String getContinueButtonText();
    public abstract boolean validate();
}
