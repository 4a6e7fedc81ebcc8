package com.velralor.android.responses;

import com.velralor.android.models.Order;
import com.velralor.android.models.Transaction;

/**
 * The placed order and the transaction reported to analytics.
 */
public class CheckoutResponse {
    public Order order;
    public Transaction transaction;
}
