/*
 * Callback contract that receives the NewCreditCard that was added.
 */
package com.velralor.android.interfaces;

import com.velralor.android.models.NewCreditCard;

public interface OnCreditCardAddedListener {
    void creditCardAdded(NewCreditCard newCreditCard);
}
