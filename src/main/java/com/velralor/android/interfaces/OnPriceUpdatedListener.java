/*
 * Callback contract asking its implementer to recompute the total price.
 */
package com.velralor.android.interfaces;

public interface OnPriceUpdatedListener {
    void updateTotalPrice();
}
