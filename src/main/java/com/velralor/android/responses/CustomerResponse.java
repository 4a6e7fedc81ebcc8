package com.velralor.android.responses;

import com.velralor.android.models.Credit;
import com.velralor.android.models.Customer;

/**
 * The customer with its token; on sign-up also the credit granted.
 */
public class CustomerResponse {
    private Customer customer;
    private Credit credit;

    public Customer getCustomer() {
        return customer;
    }

    public Credit getCredit() {
        return credit;
    }
}
