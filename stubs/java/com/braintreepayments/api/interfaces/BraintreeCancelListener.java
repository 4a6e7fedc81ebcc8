// Stand-in for Braintree's cancel listener (see BraintreeFragment). The stand-in has no
// payment screen to cancel, so nothing calls it.
package com.braintreepayments.api.interfaces;

public interface BraintreeCancelListener {
    void onCancel(int requestCode);
}
